package jp.co.ralsato.j2g.okinawa2go;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start command (mvn -B test -Pstart): starts the app from the manifest's launcher activity under
 * Robolectric, with the stub servers up, and follows each screen the app opens by itself, printing the
 * screen's class and its visible texts and saving a PNG of it under target/screens. It does the host's part
 * and nothing more; what a user does is given with -Dstart.clicks. The Application is made lazily, so that
 * the stub servers are up before it starts its downloads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStart {
    private static final int MAX_SCREENS = Integer.getInteger("start.max", 40);
    private static final java.util.Set<Notification> SHOWN_NOTIFICATIONS = new java.util.HashSet<>();
    private static final java.util.Map<String, ServiceController<? extends Service>> RUNNING = new java.util.HashMap<>();
    private static int startId;

    @Test
    public void start() throws Exception {
        stubs.StubServers.start();
        Application app = RuntimeEnvironment.getApplication();
        // the device's state that the host gives: the battery level (-Dstart.battery, percent)
        charge(app, Integer.getInteger("start.battery", 80));
        // and its location (-Dstart.location=<lat>,<lng>, or off)
        String location = System.getProperty("start.location", "26.2124,127.6792");
        if (!location.equals("off")) {
            locate(app, location);
        }
        // and the Wi-Fi network it is connected to (-Dstart.wifi=<SSID>)
        if (System.getProperty("start.wifi") != null) {
            android.net.wifi.WifiInfo wifi = org.robolectric.shadows.ShadowWifiInfo.newInstance();
            shadowOf(wifi).setSSID(System.getProperty("start.wifi"));
            shadowOf(wifi).setNetworkId(1);
            shadowOf(app.getSystemService(android.net.wifi.WifiManager.class)).setConnectionInfo(wifi);
            shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        }
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        new File("target/screens").mkdirs();
        // what a user does, given on the command line:
        // -Dstart.clicks=<view id name>|text=<label>|tap=<view id name>|link=<text>|back|allow|deny|notification|push=<screen>;<kbn>;<alert>;<msg>|moveto=<lat>;<lng>|battery=<percent>|wait,...
        String[] clicks = System.getProperty("start.clicks", "").isEmpty() ? new String[0] : System.getProperty("start.clicks").split(",");
        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        Deque<Intent> starters = new ArrayDeque<>();
        ActivityController<? extends Activity> controller = null;
        Activity activity = null;
        int step = 0;
        for (int click = 0; step < MAX_SCREENS; ) {
            if (next != null) {
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                try {
                    // the screen below is paused, the new one shown, then the one below stopped (or destroyed)
                    if (activity != null) {
                        controller.pause();
                    }
                    ActivityController<? extends Activity> opening = Robolectric.buildActivity(screen, next).setup();
                    if (activity != null && !activity.isFinishing()) {
                        controller.stop();
                        stack.push(controller);
                    } else if (activity != null) {
                        controller.stop().destroy();
                    }
                    starters.push(next);
                    controller = opening;
                    activity = opening.get();
                    showOnTop(app, activity);
                } catch (Throwable t) {
                    System.out.println("[" + (step + 1) + "] " + screen.getName() + " could not open: " + t);
                    t.printStackTrace(System.out);
                    break;
                }
                next = settle(app);
                report(++step, activity);
            } else if (activity != null && activity.isFinishing() && !stack.isEmpty()) {
                // back to the screen below, with the result the finished one set
                ActivityController<? extends Activity> finished = controller.pause();
                controller = stack.pop();
                activity = controller.get();
                showOnTop(app, activity);
                controller.restart();
                shadowOf(activity).receiveResult(starters.pop(), shadowOf(finished.get()).getResultCode(), shadowOf(finished.get()).getResultIntent());
                controller.resume();
                finished.stop().destroy();
                next = settle(app);
                report(++step, activity);
            } else if (activity != null && activity.isFinishing() && stack.isEmpty()) {
                // the app's last screen closed: the device shows its home screen, the app is in the background
                controller.pause().stop().destroy();
                activity = null;
                System.out.println("  (the app's last screen closed)");
            } else if (controller != null && click < clicks.length) {
                System.out.println("  > " + clicks[click]);
                act(app, controller, clicks[click++]);
                next = settle(app);
                if (next == null && activity != null) {
                    report(++step, activity);
                }
            } else {
                break;
            }
        }
        System.out.println(next == null ? "No further screen was opened." : "Stopped after " + MAX_SCREENS + " screens.");
    }

    /**
     * One user action on the screen (or its dialog): a click on a view by id name or by its text, a touch
     * (tap=<id> or tap=text=<label>), a link of the page shown (link=<text>), back, the answer to the last
     * permission request (allow, deny), a tap on the newest notification, a push the push service delivers
     * (push=<screen>;<kbn>;<alert>;<msg>), the device moving (moveto=<lat>;<lng>), its battery level changing
     * (battery=<percent>), or waiting.
     */
    static void act(Application app, ActivityController<? extends Activity> controller, String action) throws Exception {
        Activity activity = controller.get();
        if (action.equals("wait")) {
            return;
        }
        if (action.equals("back")) {
            activity.onBackPressed();
            return;
        }
        if (action.startsWith("moveto=")) {
            locate(app, action.substring(7).replace(';', ','));
            return;
        }
        if (action.startsWith("battery=")) {
            charge(app, Integer.parseInt(action.substring(8)));
            return;
        }
        if (action.equals("notification")) {
            List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
            if (posted.isEmpty()) {
                System.out.println("    (no notification)");
            } else {
                posted.get(posted.size() - 1).contentIntent.send();
            }
            return;
        }
        if (action.startsWith("push=")) {
            // the push service's delivery to the phone: Parse's RECEIVE broadcast with the push's data
            String[] push = (action.substring(5) + ";;;").split(";", -1);
            org.json.JSONObject data = new org.json.JSONObject().put("screen", push[0]).put("kbn", push[1])
                    .put("alert", push[2]).put("msg", push[3]);
            app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                    .putExtra("com.parse.Data", data.toString()));
            return;
        }
        if (activity.isDestroyed()) {
            System.out.println("    (no app screen is shown)");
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
            // the system's permission dialog covers the screen while it asks
            controller.pause();
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            controller.resume();
            return;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> roots = new ArrayList<>();
        if (shownOn(dialog, activity)) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            if (action.startsWith("link=")) {
                WebView web = find(root, WebView.class);
                if (web != null) {
                    followLink(web, action.substring(5));
                    return;
                }
                continue;
            }
            String id = action.startsWith("tap=") ? action.substring(4) : action;
            View view = id.startsWith("text=") ? findByText(root, id.substring(5))
                    : root.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
            if (view != null && action.startsWith("tap=")) {
                // tap=text=<label> touches the window where the label is shown (what lies on top there gets it)
                View touched = id.startsWith("text=") ? root : view;
                int[] at = new int[2];
                if (touched == root) {
                    view.getLocationInWindow(at);
                }
                float x = at[0] + view.getWidth() / 2f;
                float y = at[1] + view.getHeight() / 2f;
                long now = android.os.SystemClock.uptimeMillis();
                touched.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                touched.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
            if (view != null) {
                click(root, view);
                return;
            }
        }
        System.out.println("    (no such view on this screen)");
    }

    /** Whether the dialog is showing over this screen (a dialog of a screen below is hidden by it). */
    static boolean shownOn(Dialog dialog, Activity activity) {
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        android.content.Context context = dialog.getContext();
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context == activity || !(context instanceof Activity);
    }

    /** The battery's level changes (percent): the system's sticky broadcast. */
    static void charge(Application app, int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** The device's location fix from both providers. */
    static void locate(Application app, String position) {
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            locations.setProviderEnabled(provider, true);
            Location fix = new Location(provider);
            fix.setLatitude(Double.parseDouble(position.split(",")[0]));
            fix.setLongitude(Double.parseDouble(position.split(",")[1]));
            fix.setAccuracy(10f);
            fix.setTime(System.currentTimeMillis());
            locations.simulateLocation(fix);
        }
    }

    /** A tap on a link of the page the web view shows: its client is asked first, as the web view does. */
    static void followLink(WebView web, String text) throws Exception {
        String page = shadowOf(web).getLastLoadedUrl();
        Matcher link = Pattern.compile("<a\\s[^>]*href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                .matcher(page == null ? "" : fetch(page));
        while (link.find()) {
            if (link.group(2).replaceAll("<[^>]*>", "").trim().equalsIgnoreCase(text)) {
                Uri url = Uri.parse(URI.create(page).resolve(link.group(1).trim()).toString());
                WebResourceRequest request = new WebResourceRequest() {
                    public Uri getUrl() { return url; }
                    public boolean isForMainFrame() { return true; }
                    public boolean isRedirect() { return false; }
                    public boolean hasGesture() { return true; }
                    public String getMethod() { return "GET"; }
                    public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
                };
                WebViewClient client = shadowOf(web).getWebViewClient();
                if (client == null || !client.shouldOverrideUrlLoading(web, request)) {
                    shadowOf(web).performSuccessfulPageLoadClientCallbacks(); // the page's start and end reach the app
                    web.loadUrl(url.toString());
                }
                return;
            }
        }
        System.out.println("    (no such link on the page " + page + ")");
    }

    /** The text of an http(s) page, as the web view would load it. */
    static String fetch(String page) {
        try (java.io.InputStream in = new java.net.URL(page).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The device keeps the app task's top activity: the screen shown. */
    static void showOnTop(Application app, Activity activity) {
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.topActivity = activity.getComponentName();
        ActivityManager.AppTask appTask = ShadowAppTask.newInstance();
        shadowOf(appTask).setTaskInfo(task);
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(List.of(appTask));
    }

    /**
     * A click as a finger gives it on the label, scrolled into sight: on the clickable view under its middle
     * within its row or group (a clickable parent, or a clickable view laid over it), on a list row through
     * the list's item click, else on whatever clickable view is on top there.
     */
    static void click(View root, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (at[1] + view.getHeight() / 2 >= root.getHeight() || at[1] < 0 || at[0] + view.getWidth() / 2 >= root.getWidth() || at[0] < 0) {
            view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
            shadowOf(Looper.getMainLooper()).idle();
            view.getLocationInWindow(at);
        }
        int x = at[0] + view.getWidth() / 2;
        int y = at[1] + view.getHeight() / 2;
        View hit = null;
        for (View group = view; hit == null && group.getParent() instanceof View; ) {
            group = (View) group.getParent();
            if (group instanceof AdapterView || group instanceof androidx.recyclerview.widget.RecyclerView
                    || group instanceof android.widget.ScrollView || group instanceof androidx.viewpager.widget.ViewPager) {
                break;
            }
            hit = hit(group, x, y);
        }
        for (View row = view; hit == null && row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        if (hit == null) {
            hit = hit(root, x, y);
        }
        if (hit == null || hit instanceof AdapterView) {
            hit = view;
        }
        if (!hit.isEnabled()) {
            System.out.println("    (not enabled)");
            return;
        }
        hit.performClick();
    }

    /** The view a touch at (x, y) of the window goes to: the topmost clickable one, children before parents. */
    static View hit(View view, int x, int y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (view.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = hit(((ViewGroup) view).getChildAt(i), x, y);
                if (found != null) {
                    return found;
                }
            }
        }
        return view.isClickable() ? view : null;
    }

    /** The label with this text that the user sees: one in sight first, then one the user can scroll to. */
    static View findByText(View root, String text) {
        List<View> found = new ArrayList<>();
        collectByText(root, text, found);
        View best = null;
        int bestRank = 3;
        for (View view : found) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            int x = at[0] + view.getWidth() / 2;
            int rank = view.getGlobalVisibleRect(new android.graphics.Rect()) ? 0 : x >= 0 && x < root.getWidth() ? 1 : 2;
            if (rank < bestRank) {
                best = view;
                bestRank = rank;
            }
        }
        return best;
    }

    static void collectByText(View view, String text, List<View> found) {
        if (view instanceof TextView && view.isShown() && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectByText(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /**
     * Lets the main looper and background work run until a screen is started: 10 s of app time, and longer
     * (up to 60 s of real time) while the app's code is still at work on other threads. Services the app
     * starts are run as the system does.
     */
    static Intent settle(Application app) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        for (int i = 0; i < 40 || (appBusy() && System.currentTimeMillis() < end); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            runServices(app);
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                return started;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Services run as the system runs them: made once, started for each startService, destroyed when stopped. */
    static void runServices(Application app) {
        for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService()) {
            if (service.getComponent() == null || !service.getComponent().getPackageName().equals(app.getPackageName())) {
                continue; // another app's service (Play services), which this device doesn't have
            }
            try {
                String name = service.getComponent().getClassName();
                if (!RUNNING.containsKey(name)) {
                    RUNNING.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), service).create());
                }
                RUNNING.get(name).withIntent(service).startCommand(0, ++startId);
            } catch (Throwable t) {
                System.out.println("    (service " + service.getComponent().getShortClassName() + " failed: " + t + ")");
            }
        }
        for (Intent service = shadowOf(app).getNextStoppedService(); service != null; service = shadowOf(app).getNextStoppedService()) {
            ServiceController<? extends Service> stopped = RUNNING.remove(service.getComponent().getClassName());
            if (stopped != null) {
                stopped.destroy();
            }
        }
        RUNNING.values().removeIf(running -> shadowOf(running.get()).isStoppedBySelf() && running.destroy() != null);
    }

    /** Whether a thread other than this one is running the app's code. */
    static boolean appBusy() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread() || thread.getKey().getState() == Thread.State.WAITING) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("jp.co.ralsato.")) {
                    return true;
                }
            }
        }
        return false;
    }

    static void report(int step, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (shownOn(dialog, activity)) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("[" + step + "] " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        for (String text : texts) {
            System.out.println("      " + text);
        }
        WebView web = find(root, WebView.class);
        String page = web == null ? null : shadowOf(web).getLastLoadedUrl();
        if (page != null && page.startsWith("http")) {
            String text = fetch(page).replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>|<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            System.out.println("      [page " + page + "] " + text.substring(0, Math.min(text.length(), 400)));
        }
        for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (SHOWN_NOTIFICATIONS.add(n)) {
                System.out.println("      [notification] " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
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
