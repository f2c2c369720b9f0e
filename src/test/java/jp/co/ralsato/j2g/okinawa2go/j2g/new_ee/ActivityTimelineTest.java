/*
 * Checks, under Robolectric, that the app's background services turn simulated GPS locations into
 * timeline rows and that a low battery report switches that recording off. setUp resets shared
 * state (stub servers, the database instance and a static location helper), then gives the app
 * location permission, enabled providers and a first location. Each test starts the services with
 * ServiceUtil.checkAllService and calls settle again and again so that the started services
 * actually run. moveTo feeds locations between those calls, and recordedActivities reads back what
 * was stored.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.new_ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.BatteryStatusReceiver;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppSettingUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ServiceUtil;
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil;

@RunWith(RobolectricTestRunner.class)
public class ActivityTimelineTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        stubs.StubServers.start();
        app = RuntimeEnvironment.getApplication();
        DatabaseUtilNewEE.initializeDatabaseInstance();
        // The static locationUtilCore is set back to null by reflection, so whatever an earlier
        // test left there is dropped before this test's services start.
        Field core = LocationUtil.class.getDeclaredField("locationUtilCore");
        core.setAccessible(true);
        core.set(null, null);
        // the user has the footprint (timeline) recording on and has allowed location
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("keyAppSettingFootprintService", 0).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Every test starts from this stationary location, with speed 0.
        moveTo(26.2124, 127.6792, 0f);
    }

    /**
     * Each location gets the current wall-clock time and a 10 m accuracy, and simulateLocation
     * hands it to the listeners the app has registered with the shadow LocationManager.
     */
    private void moveTo(double latitude, double longitude, float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10f);
        fix.setSpeed(speed);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Lets the main thread and the app's worker threads run, starting the services the app asks for as the system does. */
    private void settle() throws Exception {
        // Twenty rounds give about 2 s of main-looper time and at least 400 ms of real time for
        // worker threads. Service intents are drained in every round because running the looper or
        // a service can queue new starts.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Robolectric only records startService calls. Each recorded intent therefore becomes
            // a new service instance of the class named in its explicit component, which then gets
            // create and one startCommand with flags 0 and start id 1.
            for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService()) {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().startCommand(0, 1);
            }
            Thread.sleep(20);
        }
    }

    private List<Integer> recordedActivities() {
        List<Integer> activities = new ArrayList<>();
        // Only the activity1 column is read, in id order.
        Cursor cursor = DatabaseUtilNewEE.getDataBase(app).rawQuery("SELECT activity1 FROM activity ORDER BY id", null);
        while (cursor.moveToNext()) {
            activities.add(cursor.getInt(0));
        }
        cursor.close();
        return activities;
    }

    @Test
    public void theRecognizedActivitiesAndPlacesAreRecordedForTheTimeline() throws Exception {
        ServiceUtil.checkAllService(app);
        settle();
        // A move of about 0.0001 degree with speed 0 stays near the first location, for which the
        // test expects STILL. The later location is several hundred metres away and carries 1.5
        // m/s, for which it expects WALKING.
        moveTo(26.2125, 127.6793, 0f);
        settle();
        moveTo(26.2135, 127.6830, 1.5f);
        settle();

        List<Integer> activities = recordedActivities();
        // The list is passed as the message, so a failure shows every recorded activity code.
        assertTrue(activities.toString(), activities.contains(DetectedActivity.STILL));
        assertTrue(activities.toString(), activities.contains(DetectedActivity.WALKING));
        Cursor places = DatabaseUtilNewEE.getDataBase(app).rawQuery("SELECT count(*) FROM location", null);
        places.moveToFirst();
        // A lower bound is checked rather than an exact count.
        assertTrue(places.getInt(0) >= 2);
        places.close();
    }

    @Test
    public void aLowBatteryTurnsTheRecordingOffAndStopsTheRecognition() throws Exception {
        ServiceUtil.checkAllService(app);
        settle();

        // The receiver is called directly, not through a broadcast, with a battery-changed intent
        // whose level extra is 10.
        new BatteryStatusReceiver().onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10));

        assertFalse(AppSettingUtil.isUseServiceEmotionalExperience(app));
        Intent stopped = shadowOf(app).getNextStoppedService();
        // Stop intents for other services are skipped until the one for
        // ActivityRecognitionService. If none matches, stopped ends as null and the assertion line
        // throws a NullPointerException.
        while (stopped != null && !stopped.getComponent().getClassName().equals(ActivityRecognitionService.class.getName())) {
            stopped = shadowOf(app).getNextStoppedService();
        }
        assertEquals(ActivityRecognitionService.class.getName(), stopped.getComponent().getClassName());
    }
}
