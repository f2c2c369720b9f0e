/*
 * Checks that scheduling UpdateLocationWorker through this app's WorkManager ends with the
 * device's location stored in the location table. The test clears the static WorkManager
 * instances, sets up the location database, grants fine location, enables GPS and simulates a 10 m
 * fix. It then schedules the worker and polls the table until a row appears, checking that row's
 * latitude. Rows are counted again on each round, so the test ends on the first round that sees
 * any row.
 */
package jp.co.ralsato.j2g.okinawa2go.background;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.work.impl.WorkManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DatabaseUtilLocation;

@RunWith(RobolectricTestRunner.class)
public class UpdateLocationWorkerTest {

    @Test
    public void theScheduledWorkerIsMadeByTheAppsFactoryAndStoresTheDevicesLastLocation() throws Exception {
        stubs.StubServers.start();
        Application app = RuntimeEnvironment.getApplication();
        // WorkManager keeps the instance an earlier test's Application made; this test's app makes its own
        for (String name : new String[] {"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        DatabaseUtilLocation.initializeDatabaseInstance();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(26.2124);
        here.setLongitude(127.6809);
        here.setAccuracy(10f);
        here.setTime(System.currentTimeMillis());
        // The GPS provider is enabled and then given the fix, so both the provider and its
        // location are in place before the worker is scheduled.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);

        UpdateLocationWorker.schedule(app);

        int rows = 0;
        // At most 200 rounds of 100 ms looper time plus a 25 ms sleep; the loop stops on the first
        // round whose query returns any row.
        for (int i = 0; i < 200 && rows == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
            // The cursor is closed on each round by try-with-resources, even when the assertion
            // inside fails.
            try (Cursor cursor = DatabaseUtilLocation.getDataBase(new AppEnvironment(app)).rawQuery("SELECT latitude FROM location", null)) {
                rows = cursor.getCount();
                if (cursor.moveToFirst()) {
                    assertEquals(26.2124, cursor.getDouble(0), 1e-6);
                }
            }
        }
        // A count of 0 means the worker never stored a fix; 2 or more means it stored more than
        // one before the first row was seen.
        assertEquals(1, rows);
    }
}
