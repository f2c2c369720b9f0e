/*
 * Covers the app's scheduled background work under Robolectric: boot re-arms the alarms, the
 * error-log alarm uploads the log, and the data-update alarm sends stored locations. setUp marks
 * the user as agreed with data initialized, places the device, and gives AsyncTask a new
 * single-thread executor. Tests fire receivers or PendingIntents directly. They then poll with
 * waitFor until the stub AppLogServer has recorded the expected request or the device state has
 * changed.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import jp.co.ralsato.j2g.okinawa2go.TestHost;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;
import stubs.AppLogServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        stubs.StubServers.start();
        app = RuntimeEnvironment.getApplication();
        // a user in Naha who has agreed and whose data is set up (the logs are sent only then)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("keyIsReadUserPolicy", 2)
                .putBoolean("keyIsDataInitialized", true).commit();
        TestHost.locateDevice(app, 26.2124, 127.6809);
        // AsyncTask's shared pool can still hold earlier tests' tasks; this test's uploads get their own thread
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
    }

    /**
     * Each of up to 200 rounds advances the main looper 100 ms and sleeps 100 ms of real time. The
     * assertion after the loop fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100); // the upload runs on a real thread: up to 20 s, for a loaded full run
        }
        assertTrue(done.getAsBoolean());
    }

    private List<String> alarmTargets() {
        List<String> targets = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The saved intent of each alarm's PendingIntent names the receiver it will run, so
            // the list holds one receiver class name per scheduled alarm.
            targets.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        return targets;
    }

    @Test
    public void bootReArmsTheThreeAlarmsAndTheErrorLogAlarmUploadsTheZippedLog() throws Exception {
        // Writing a line first gives the log directory something to zip and upload.
        OGLogUtility.OGLog("test: something went wrong");
        File logDir = new File(app.getFilesDir(), "oglog");

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the receivers of the boot broadcast before the alarms are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> targets = alarmTargets();
        assertTrue(targets.contains(DataUpdateCheckReceiver.class.getName()));
        assertTrue(targets.contains(DataUpdateCheckReceiverOneday.class.getName()));
        assertTrue(targets.contains(SendErrorLogCheckReceiver.class.getName()));

        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(SendErrorLogCheckReceiver.class.getName())) {
                // Only the error-log alarm is fired, by sending its PendingIntent as the alarm
                // manager would.
                alarm.operation.send();
            }
        }
        // The stub server keeps one line per request, and the expected line starts with errorlog
        // and a name beginning error_1_android_.
        waitFor(() -> AppLogServer.received().stream().anyMatch(r -> r.startsWith("errorlog error_1_android_")));
        // the uploaded zip and its log are removed (other code may already have logged anew)
        waitFor(() -> logDir.list((dir, name) -> name.startsWith("error_")).length == 0);
    }

    @Test
    public void dataUpdateAlarmSendsTheStoredLocationsAndForgetsThemOnSuccess() throws Exception {
        AppEnvironment env = new AppEnvironment(app);
        Location point = new Location(LocationManager.GPS_PROVIDER);
        // One Location object is stored twice with different latitudes, giving the two rows this
        // test expects to be sent.
        point.setLatitude(26.2170);
        point.setLongitude(127.7195);
        DatabaseUtilLocation.setLocation(env, point);
        point.setLatitude(26.2140);
        DatabaseUtilLocation.setLocation(env, point);
        // The server's record list keeps earlier requests, so only entries after this index are
        // searched.
        int before = AppLogServer.received().size();

        new DataUpdateCheckReceiver().onReceive(app, new Intent(app, DataUpdateCheckReceiver.class));

        // The expected location record ends with " 2", matching the two stored points.
        waitFor(() -> AppLogServer.received().stream().skip(before).anyMatch(r -> r.startsWith("location ") && r.endsWith(" 2")));
        waitFor(() -> {
            Cursor c = DatabaseUtilLocation.getDataBase(env).rawQuery("SELECT count(*) FROM location", null);
            c.moveToFirst();
            boolean empty = c.getInt(0) == 0;
            c.close();
            return empty;
        });
    }

    @Test
    public void withoutAKnownLocationTheLogRuleKeepsTheLocationsOnTheDevice() throws Exception {
        // Only the permission is taken away; the stored Location keeps its default coordinates.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppEnvironment env = new AppEnvironment(app);
        DatabaseUtilLocation.setLocation(env, new Location(LocationManager.GPS_PROVIDER));

        new DataUpdateCheckReceiver().onReceive(app, new Intent(app, DataUpdateCheckReceiver.class));
        // Only looper time passes here, 2 s with no real sleep, and the single row must still be
        // marked as not uploaded afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Cursor c = DatabaseUtilLocation.getDataBase(env).rawQuery("SELECT count(*) FROM location WHERE uploaded = 0", null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
    }
}
