package jp.co.ralsato.j2g.okinawa2go;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.DataUpdateChecker;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.InitializeData;
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil;

/** What the screen tests share: the app with its stub servers and local data, and letting it run. */
public final class TestHost {
    private TestHost() {}

    /** The stub servers up, this test's Application, and the local data built from the bundle. */
    public static Application prepare() throws Exception {
        stubs.StubServers.start();
        // lifecycle's static view-model factory would keep an earlier test's Application
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        forgetEarlierUpdates();
        Application app = RuntimeEnvironment.getApplication();
        new InitializeData(app, new InitializeData.ProgressHandler() {
            @Override
            public void onProgressed(int current, int total) {
            }
        }).initializeEnvironment();
        return app;
    }

    /**
     * DataUpdateChecker keeps its running or waiting update in statics; an earlier test's update whose
     * looper messages were dropped at its end would make every later check wait for it.
     */
    public static void forgetEarlierUpdates() throws Exception {
        for (String name : new String[] {"sTask", "sPendingStart"}) {
            Field field = DataUpdateChecker.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field handlers = DataUpdateChecker.class.getDeclaredField("sCompletionHandlers");
        handlers.setAccessible(true);
        ((List<?>) handlers.get(null)).clear();
    }

    /** The device at lat, lng with fine location granted, as LocationUtil finds it anew. */
    public static void locateDevice(Application app, double lat, double lng) throws Exception {
        Field core = LocationUtil.class.getDeclaredField("locationUtilCore");
        core.setAccessible(true);
        core.set(null, null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /** The texts shown in a view and its children, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Lets the main looper and the app's background work run for 5 s of app time. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
    }
}
