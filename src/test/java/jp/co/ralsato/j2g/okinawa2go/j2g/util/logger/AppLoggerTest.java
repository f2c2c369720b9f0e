/*
 * Checks that AppLogger sends a screen log to the stub log server only once the terms are agreed.
 * The device is placed first, and received polls the server's records for a log line containing a
 * given part.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

import jp.co.ralsato.j2g.okinawa2go.TestHost;
import stubs.AppLogServer;

@RunWith(RobolectricTestRunner.class)
public class AppLoggerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        stubs.StubServers.start();
        app = RuntimeEnvironment.getApplication();
        TestHost.locateDevice(app, 26.2124, 127.6809);
    }

    /**
     * Polls up to 80 rounds of 100 ms looper time and 25 ms real sleep, returning true at the
     * first record that starts with "log " and contains the part. A false result therefore costs
     * the full wait of at least 2 s.
     */
    private static boolean received(String part) throws InterruptedException {
        for (int i = 0; i < 80; i++) {
            if (AppLogServer.received().stream().anyMatch(r -> r.startsWith("log ") && r.contains(part))) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        return false;
    }

    @Test
    public void screenLogReachesTheLogServerOnceTheTermsAreAgreed() throws Exception {
        // Only this test sets keyIsReadUserPolicy; the second test leaves it unset.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("keyIsReadUserPolicy", 2).commit();

        // Screen id 2000 and the extras map go into the log, and received then looks for
        // SCREEN_ID=2000 in the sent record.
        AppLogger.getInstance(app).log(0, 2000, 1, 2, 0, null, null, Collections.singletonMap("APP_ACTIVE_MODE", "1"));

        assertTrue(received("SCREEN_ID=2000"));
    }

    @Test
    public void beforeTheTermsAreAgreedNoLogIsSent() throws Exception {
        // Screen id 2100 differs from the first test's, so a record left by that test cannot
        // satisfy this negative check.
        AppLogger.getInstance(app).log(0, 2100, 1, 2, 0, null, null, null);

        assertFalse(received("SCREEN_ID=2100"));
    }
}
