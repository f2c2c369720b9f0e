/*
 * Checks the data update against the stub servers. setUp forgets earlier updates, reopens the
 * database instance and loads the initial content with InitializeData. update then runs
 * DataUpdateChecker.checkDataUpdate and waits for its completion handler. The first test reads the
 * local database for added, changed and deleted spots and for the update logs. The second removes
 * the network and expects the initial content unchanged.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.ralsato.j2g.okinawa2go.TestHost;

@RunWith(RobolectricTestRunner.class)
public class DataUpdateCheckerTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        stubs.StubServers.start();
        TestHost.forgetEarlierUpdates();
        context = RuntimeEnvironment.getApplication();
        DatabaseUtil.initializeDatabaseInstance();
        // Both tests compare against the initial content, so loading it must succeed; the progress
        // handler ignores its calls.
        assertTrue(new InitializeData(context, new InitializeData.ProgressHandler() {
            @Override
            public void onProgressed(int current, int total) {
            }
        }).initializeEnvironment());
    }

    /** Runs one update as the alarms do and waits for its end. */
    private void update() throws InterruptedException {
        // An AtomicBoolean carries the flag that the completion handler sets, because the handler
        // may run off the test thread.
        final AtomicBoolean done = new AtomicBoolean();
        DataUpdateChecker.checkDataUpdate(context, 0, true, new DataUpdateChecker.CompletionHandler() {
            @Override
            public void onCompleted() {
                done.set(true);
            }
        }, null, "50");
        // Runs up to 400 rounds of 100 ms looper time and 25 ms real sleep, at least 10 s of real
        // time, before the assertion fails the test.
        for (int i = 0; i < 400 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        assertTrue(done.get());
    }

    private static String one(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        // Every value comes back as a String, so counts compare as "0" or "1"; a query with no row
        // gives null.
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    @Test
    public void updateBringsTheServersAddedChangedAndDeletedSpotsIntoTheLocalDatabase() throws Exception {
        update();

        SQLiteDatabase db = DatabaseUtil.getDataBase(new AppEnvironment(context));
        assertEquals("Tamaudun Royal Mausoleum", one(db, "SELECT title FROM searchable WHERE itemid = ?", "2009"));
        assertTrue(one(db, "SELECT spotexplain FROM spot WHERE itemid = ?", "2003").contains("closed to cars"));
        // Spot 2005 is gone after the update, while the offline test shows it present in the
        // initial content.
        assertEquals("0", one(db, "SELECT count(*) FROM spot WHERE itemid = ?", "2005"));
        assertEquals("2024-06-04 09:00:00", one(db, "SELECT lastmodified FROM latest_update_log"));
        // The update_log table is expected to be empty once an update has completed.
        assertEquals("0", one(db, "SELECT count(*) FROM update_log"));
    }

    @Test
    public void offlineTheUpdateEndsAtOnceAndChangesNothing() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        update();

        SQLiteDatabase db = DatabaseUtil.getDataBase(new AppEnvironment(context));
        // Spot 2009 is absent here, so its title in the first test must have come from the update.
        assertEquals("0", one(db, "SELECT count(*) FROM spot WHERE itemid = ?", "2009"));
        assertEquals("1", one(db, "SELECT count(*) FROM spot WHERE itemid = ?", "2005"));
    }
}
