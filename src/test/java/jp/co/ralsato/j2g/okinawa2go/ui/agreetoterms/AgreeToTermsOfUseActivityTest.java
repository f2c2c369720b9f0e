/*
 * Tests the terms-of-use screen in Robolectric, reaching it the way the app does.
 * openTermsThroughRestart launches RestartAppActivity with its restart flag set, then builds
 * AgreeToTermsOfUseActivity from the intent that screen started. Before each test, setUp starts
 * the local stub servers, so the URL the WebView loads can also be fetched over real HTTP. The
 * tests share state through the default SharedPreferences key keyIsReadUserPolicy, which holds the
 * terms version the user accepted. One test seeds that key before the screen opens; the others
 * read it after a button click.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.agreetoterms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.ui.opening.OpeningActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.restartapp.RestartAppActivity;

@RunWith(RobolectricTestRunner.class)
public class AgreeToTermsOfUseActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        stubs.StubServers.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** RestartAppActivity routes to the terms screen; its next screen is returned. */
    private AgreeToTermsOfUseActivity openTermsThroughRestart() {
        // The static flag is read when RestartAppActivity is created, so it has to be set before
        // buildActivity. It also stays set for later tests in the same process.
        RestartAppActivity.isRestartApp = true;
        Robolectric.buildActivity(RestartAppActivity.class).setup();
        // Takes the intent RestartAppActivity queued on the application, so the terms screen is
        // built with the same extras the app would pass.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AgreeToTermsOfUseActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AgreeToTermsOfUseActivity.class, next).setup().get();
    }

    @Test
    public void agreeOnTheServedTermsPageStoresTheVersionAndOpensOpening() throws Exception {
        AgreeToTermsOfUseActivity activity = openTermsThroughRestart();
        WebView web = activity.findViewById(R.id.webViewContent);
        // The WebView in Robolectric does not render. Reading the last loaded URL shows which
        // terms document and version the screen chose.
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:18080/regaldocs/1/2/regal_EN.html", url);
        // Fetches the same URL from the stub server, which ties the version number in the path (2)
        // to the page text "version 2".
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Terms of Use (version 2)"));
        }

        activity.findViewById(R.id.buttonAgree).performClick();

        // Agreeing stores the served version, 2, the same number that appears in the URL path.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("keyIsReadUserPolicy", 0));
        assertEquals(OpeningActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disagreeKeepsTheUserOnTheTermsWithADialog() {
        AgreeToTermsOfUseActivity activity = openTermsThroughRestart();

        activity.findViewById(R.id.buttonDisagree).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.agree_to_term_of_use_message_disagree),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        // The default here is -1, so getting 0 back means the key holds 0. Disagreeing leaves no
        // accepted version recorded.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("keyIsReadUserPolicy", -1));
    }

    @Test
    public void userOfAnOlderTermsVersionSeesTheTermsAgainWithTheUpdateToast() {
        // commit() writes synchronously, so the stored version 1, older than the served 2, is in
        // place before the screen reads it during setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("keyIsReadUserPolicy", 1).commit();

        AgreeToTermsOfUseActivity activity = openTermsThroughRestart();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("_tosToast_"));
        assertFalse(activity.findViewById(R.id.buttonAgree).isEnabled());
        // Moves the main looper's clock 6 seconds ahead, so any delayed task that re-enables Agree
        // after the update toast gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(activity.findViewById(R.id.buttonAgree).isEnabled());
    }
}
