package jp.co.ralsato.j2g.okinawa2go.ui.top;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.robolectric.Robolectric;

import java.time.Duration;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.TestHost;
import jp.co.ralsato.j2g.okinawa2go.ui.top.home.HomeFragment;
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil;

/** What the top-screen tests share: the installed data, a started Top screen, the device's position. */
public final class TopScreens {
    private TopScreens() {}

    /**
     * TestHost's application and installed data, on a device without a position fix yet. LocationUtil's
     * reader and WorkManager are statics kept from an earlier test's application: cleared first.
     */
    public static Application installData() throws Exception {
        for (java.lang.reflect.Field kept : new java.lang.reflect.Field[]{LocationUtil.class.getDeclaredField("locationUtilCore"),
                androidx.work.impl.WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                androidx.work.impl.WorkManagerImpl.class.getDeclaredField("sDelegatedInstance")}) {
            kept.setAccessible(true);
            kept.set(null, null);
        }
        return TestHost.prepare();
    }

    /** Lets the main looper and the background requests run for about 4 s of app time. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 16; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
    }

    /** The Top screen of a user who has been through the first-start settings and the location dialog. */
    public static TopActivity openTop(Application app) throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("keyIsStartupUserSettingAlreadyDisplayed", true)
                .putBoolean("keyIsDisplayedLocationInformationAcquisitionPurpose", true).commit();
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        settle();
        return top;
    }

    /** The screens started since the last call (runtime-permission requests left out). */
    public static java.util.List<String> startedScreens(Application app) {
        java.util.List<String> screens = new java.util.ArrayList<>();
        for (android.content.Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null) {
                screens.add(started.getComponent().getClassName());
            }
        }
        return screens;
    }

    public static HomeFragment home(TopActivity top) {
        return ((TopActivity.TopPagerAdapter) ((TopActivity.TopViewPager) top.findViewById(R.id.top_view_pager)).getAdapter()).getHomeFragment();
    }

    /** The device's position (a GPS fix; the geocoder stand-in names its area); LocationUtil keeps one reader for the whole run. */
    public static void placeDevice(Application app, double latitude, double longitude) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        LocationUtil.getCore(app);
    }
}
