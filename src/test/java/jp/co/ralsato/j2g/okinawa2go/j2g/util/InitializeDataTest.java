/*
 * Checks that an app update reloads the bundled content but keeps the user's footprints. The test
 * initializes the environment, deletes a spot, adds a footprint in the attached user database,
 * stores an older previous version code and then runs updateEnvironment.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitializeDataTest {
    private Context context;
    /**
     * A progress handler that ignores its calls, shared by both environment steps.
     */
    private final InitializeData.ProgressHandler noProgress = new InitializeData.ProgressHandler() {
        @Override
        public void onProgressed(int current, int total) {
        }
    };

    @Before
    public void setUp() throws Exception {
        stubs.StubServers.start();
        context = RuntimeEnvironment.getApplication();
        DatabaseUtil.initializeDatabaseInstance();
    }

    /**
     * Returns the first column of the first row as an int, assuming the query always yields a row,
     * as a count does.
     */
    private static int count(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void appUpdateReplacesTheContentButKeepsTheUsersFootprints() {
        assertTrue(new InitializeData(context, noProgress).initializeEnvironment());
        AppEnvironment env = new AppEnvironment(context);
        SQLiteDatabase db = DatabaseUtil.getDataBase(env);
        // With spot 2004 deleted, its return after the update shows that the content was replaced.
        db.execSQL("DELETE FROM spot WHERE itemid = ?", new Object[]{"2004"});
        // user_db is the schema name of a second database attached to the same connection, and the
        // footprint rows live there.
        db.execSQL("INSERT INTO user_db.foot_print (itemid, item_type, foot_print_type, created) VALUES (?, 1, 2, ?)",
                new Object[]{"2001", "2024-05-01 10:00:00"});
        // an older app version was installed before
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("keyPrevisousVersionCode", 40).commit();

        assertTrue(new InitializeData(context, noProgress).updateEnvironment());

        // The database is fetched again after the update rather than reusing the earlier handle.
        db = DatabaseUtil.getDataBase(env);
        assertEquals(1, count(db, "SELECT count(*) FROM spot WHERE itemid = ?", "2004"));
        assertEquals(1, count(db, "SELECT count(*) FROM user_db.foot_print WHERE itemid = ? AND foot_print_type = 2", "2001"));
        // every listed spot is searchable again, with the position terms the distance search uses
        assertEquals(count(db, "SELECT count(*) FROM spot WHERE course = 0 OR course IS NULL"),
                count(db, "SELECT count(*) FROM searchable WHERE searchable_type = 1 AND sinLatitude IS NOT NULL"));
    }
}
