/*
 * Checks that launching the Application, with a user country stored in the default preferences,
 * writes the entry-restriction file and the embassy file to the paths that AppEnvironment gives.
 * setUp starts the stub servers, takes the Robolectric application and sets to null each field of
 * the three manager classes whose type is that class itself, so each manager is built again with
 * this test's application. The test stores the country, runs onCreate, then reads each file
 * through waitForFile once it has appeared.
 */
package jp.co.ralsato.j2g.okinawa2go;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.CountryInfoManager;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.EmbassyManager;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.IngressManager;

@RunWith(RobolectricTestRunner.class)
public class ApplicationShareTest {
    private ApplicationShare app;

    @Before
    public void setUp() throws Exception {
        stubs.StubServers.start();
        app = (ApplicationShare) RuntimeEnvironment.getApplication();
        // the managers keep the first context of the process: start them afresh for this app
        for (Class<?> type : new Class<?>[]{IngressManager.class, EmbassyManager.class, CountryInfoManager.class}) {
            for (Field f : type.getDeclaredFields()) {
                // Only fields typed as their own class are cleared; set(null, null) needs them to
                // be static, because an instance field with a null owner throws.
                if (f.getType() == type) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /**
     * Polls at most 100 rounds, each moving the main looper 100 ms and sleeping 25 ms so
     * background threads can write; if the file never appears, readAllBytes throws and the test
     * fails.
     */
    private static String waitForFile(File file) throws Exception {
        for (int i = 0; i < 100 && !file.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void launchStoresTheEntryRestrictionsAndTheEmbassiesOfTheUsersCountry() throws Exception {
        // a user from the United States (index 1 of array_country_codes)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("keyUserSettingCountry", 1)
                .putString("keyUserSettingCountryCode", "US").commit();

        // Robolectric ran onCreate before the preferences were written, so it is called again to
        // launch with the US setting in place.
        app.onCreate();

        AppEnvironment env = new AppEnvironment(app);
        // The files are read as text and only checked for a key each must hold.
        assertTrue(waitForFile(new File(env.getIngressRestrictFilePath())).contains("\"spotcategory\""));
        assertTrue(waitForFile(new File(env.getEmbassyFilePath())).contains("\"count\""));
    }
}
