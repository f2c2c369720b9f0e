package jp.co.ralsato.j2g.okinawa2go;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * The start command (mvn -B test -Pstart): starts the app from the manifest's launcher activity under
 * Robolectric, with the stub servers up, and follows each screen the app opens by itself, printing the
 * screen's class and its visible texts and saving a PNG of it under target/screens. It does the host's part
 * and nothing more; what a user does is given with -Dstart.clicks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final int MAX_SCREENS = 12;

    @Test
    public void start() throws Exception {
        stubs.StubServers.start();
        Application app = RuntimeEnvironment.getApplication();
        // the device's state that the host gives: the battery level (-Dstart.battery, percent)
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, Integer.getInteger("start.battery", 80))
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        // and its location (-Dstart.location=<lat>,<lng>, or off)
        String location = System.getProperty("start.location", "26.2124,127.6792");
        if (!location.equals("off")) {
            ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                locations.setProviderEnabled(provider, true);
                Location fix = new Location(provider);
                fix.setLatitude(Double.parseDouble(location.split(",")[0]));
                fix.setLongitude(Double.parseDouble(location.split(",")[1]));
                fix.setAccuracy(10f);
                fix.setTime(System.currentTimeMillis());
                locations.simulateLocation(fix);
            }
        }
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        new File("target/screens").mkdirs();
        // what a user does, given on the command line:
        // -Dstart.clicks=<view id name>|text=<label>|back|allow|deny,...  (allow/deny: the last permission request)
        String[] clicks = System.getProperty("start.clicks", "").isEmpty() ? new String[0] : System.getProperty("start.clicks").split(",");
        Deque<Activity> stack = new ArrayDeque<>();
        Deque<Intent> starters = new ArrayDeque<>();
        Activity activity = null;
        int step = 0;
        for (int click = 0; step < MAX_SCREENS; ) {
            if (next != null) {
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                try {
                    Activity opened = Robolectric.buildActivity(screen, next).setup().get();
                    if (activity != null && !activity.isFinishing()) {
                        stack.push(activity);
                    }
                    starters.push(next);
                    activity = opened;
                } catch (Throwable t) {
                    System.out.println("[" + (step + 1) + "] " + screen.getName() + " could not open: " + t);
                    t.printStackTrace(System.out);
                    break;
                }
                next = settle(app);
                report(++step, activity);
            } else if (activity != null && activity.isFinishing() && !stack.isEmpty()) {
                // back to the screen below, with the result the finished one set
                Activity finished = activity;
                activity = stack.pop();
                shadowOf(activity).receiveResult(starters.pop(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                next = settle(app);
                report(++step, activity);
            } else if (activity != null && click < clicks.length) {
                System.out.println("  > " + clicks[click]);
                act(app, activity, clicks[click++]);
                next = settle(app);
                if (next == null) {
                    report(++step, activity);
                }
            } else {
                break;
            }
        }
        System.out.println(next == null ? "No further screen was opened." : "Stopped after " + MAX_SCREENS + " screens.");
    }

    /** One user action on the screen (or its dialog): a click on a view by id name or by its text, or back. */
    static void act(Application app, Activity activity, String action) {
        if (action.equals("back")) {
            activity.onBackPressed();
            return;
        }
        if (action.equals("allow") || action.equals("deny")) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request == null) {
                System.out.println("    (no permission was asked for)");
                return;
            }
            int[] results = new int[request.requestedPermissions.length];
            if (action.equals("allow")) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            } else {
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            return;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> roots = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            View view = action.startsWith("text=") ? findByText(root, action.substring(5))
                    : root.findViewById(activity.getResources().getIdentifier(action, "id", activity.getPackageName()));
            if (view != null) {
                click(view);
                return;
            }
        }
        System.out.println("    (no such view on this screen)");
    }

    /** A click as a finger gives it: on a row of a list, through the list's item click. */
    static void click(View view) {
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        view.performClick();
    }

    static View findByText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the main looper and background work run (up to 10 s of app time) until a screen is started. */
    static Intent settle(Application app) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                return started;
            }
            Thread.sleep(50);
        }
        return null;
    }

    static void report(int step, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("[" + step + "] " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        for (String text : texts) {
            System.out.println("      " + text);
        }
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens", String.format("%02d-%s.png", step, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
