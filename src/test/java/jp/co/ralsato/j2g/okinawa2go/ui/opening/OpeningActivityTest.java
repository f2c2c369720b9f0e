/*
 * Checks that the opening screen, on a first start with the stub servers running, builds the local
 * data from the bundle and then opens the top screen. The test pumps the main looper in 100 ms
 * steps until the application records a started activity. A short real sleep follows each step so
 * background work can move forward. It then checks the data-initialized flag in the default
 * preferences and reads one bundled row back from the local database.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.opening;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DatabaseUtil;
import jp.co.ralsato.j2g.okinawa2go.ui.top.TopActivity;

@RunWith(RobolectricTestRunner.class)
public class OpeningActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        stubs.StubServers.start();
        app = RuntimeEnvironment.getApplication();
        // The policy preference is written with commit, so it is on disk before setup builds the
        // activity and reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("keyIsReadUserPolicy", 2).commit();
    }

    @Test
    public void firstStartBuildsTheLocalDataFromTheBundleAndOpensTop() throws Exception {
        Robolectric.buildActivity(OpeningActivity.class).setup();

        Intent next = null;
        // At most 300 rounds of 100 ms looper time and 50 ms real sleep, about 30 s of app time;
        // if nothing starts, next stays null and assertNotNull fails.
        for (int i = 0; i < 300 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(app).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull(next);
        assertEquals(TopActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("keyIsDataInitialized", false));
        // The row must also have a non-null cosLatitude, so the check shows the position data was
        // filled in along with the title.
        Cursor c = DatabaseUtil.getDataBase(new AppEnvironment(app)).rawQuery(
                "SELECT title FROM searchable WHERE itemid = ? AND cosLatitude IS NOT NULL", new String[]{"2001"});
        assertTrue(c.moveToFirst());
        assertEquals("Shurijo Castle Park", c.getString(0));
        c.close();
    }
}
