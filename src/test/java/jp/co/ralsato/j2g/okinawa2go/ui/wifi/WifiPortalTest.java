/*
 * Exercises the free Wi-Fi portal screen against the local Wi-Fi servers: guidance pages,
 * registration through the registration page and its JavaScript bridge, the account API that hands
 * out an account once the mail is confirmed, and login and logoff through WifiLoginService. setUp
 * starts the servers, grants fine location and clears stored accounts; storeAccount and connectTo
 * set the stored account and the connected network before openPortal, since the screen reads both
 * when it opens. register and login play the system's part: they post the form, feed the page's
 * result back and run the started service, and dialogText reads any error dialog.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.wifi;

import static jp.co.ralsato.j2g.okinawa2go.TestHost.settle;
import static jp.co.ralsato.j2g.okinawa2go.TestHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi.WifiAPIAccessor;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi.WifiAccountUtil;
import jp.co.ralsato.j2g.okinawa2go.ui.top.TopActivity;

/** The free Wi-Fi portal: guidance, registration through the registration page, the account API, WISPr login. */
@RunWith(RobolectricTestRunner.class)
public class WifiPortalTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        stubs.StubServers.start();
        app = RuntimeEnvironment.getApplication();
        // the user lets the portal use the location (the SSID needs it); Robolectric answers no permission dialog
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Clears every stored account so each test starts with none.
        WifiAccountUtil.getInstance(app).clearAllAccountInfo();
    }

    /**
     * A non-null form is written as the body, which makes HttpURLConnection send a POST; null
     * sends a GET. The whole body is read and decoded as UTF-8, and an error status makes
     * getInputStream throw, failing the test.
     */
    static String http(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(body);
        }
        return body.toString("UTF-8");
    }

    WifiPortalActivity openPortal() throws Exception {
        // The screen it was opened from travels in extraFromScreen, as it does for the
        // registration page.
        Intent intent = new Intent(app, WifiPortalActivity.class).putExtra("extraFromScreen", "screenTop");
        WifiPortalActivity portal = Robolectric.buildActivity(WifiPortalActivity.class, intent).setup().get();
        settle();
        return portal;
    }

    /** The registration page opened from the portal, as the WebView shows it: the page the server answers to the form. */
    String register(WifiPortalActivity portal, String mail) throws Exception {
        portal.findViewById(R.id.register_button).performClick();
        // The register button starts the registration page for a result; that intent builds the
        // page here and later carries the result back to the portal.
        ShadowActivity.IntentForResult started = shadowOf(portal).getNextStartedActivityForResult();
        WifiUserRegistrationActivity page = Robolectric.buildActivity(WifiUserRegistrationActivity.class, started.intent).setup().get();
        WebView web = page.findViewById(R.id.webView);
        // The registration address is the Wi-Fi server address plus the path from resources;
        // posting the API key, platform, install ID and locale returns the form, which must
        // contain the mail field.
        String registrationUrl = WifiAPIAccessor.getWifiServerURL(app) + app.getString(R.string.wifi_registration_url_path);
        String uuid = AppLogger.getInstance(app).getInstallID();
        String form = http(registrationUrl, "APIKey=" + WifiAPIAccessor.getAPIKey(app) + "&PlatformID=android&UUID=" + uuid + "&Locale=EN");
        assertTrue(form.contains("name=\"mail\""));
        // Submitting the install ID and address returns the page the WebView would show after the
        // form; the page itself is never loaded into the WebView.
        String answer = http("https://wifi.example/portal/register/submit", "uuid=" + uuid + "&mail=" + mail);
        // the page's script hands the account over through the bridge once the page has loaded
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://wifi.example/portal/register/submit", null);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://wifi.example/portal/register/submit");
        // The non-greedy group stops at the first object closed right before the end of the
        // script, capturing the JSON the page assigns to its global variable.
        Matcher info = Pattern.compile("__j2g_wifi_account_info__ = (\\{.*?\\});</script>").matcher(answer);
        assertTrue(answer, info.find());
        ((WifiUserRegistrationActivity.__J2G_WIFI_IF__) shadowOf(web).getJavascriptInterface("__J2G_WIFI_IF__")).sendValueToNative(info.group(1));
        assertTrue(page.isFinishing());
        // The page's result code and intent are delivered to the portal under the intent the
        // portal started, as the system would do.
        shadowOf(portal).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        settle();
        return answer;
    }

    static void connectTo(Application app, String ssid) {
        // A connected Wi-Fi with this SSID and network id 1, reported both by WifiManager and as
        // the active network by ConnectivityManager, so both ways of asking agree.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(1);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    static void storeAccount(Application app, String id, String password, long expiration) {
        WifiAccountUtil.WifiAccountInfo account = new WifiAccountUtil.WifiAccountInfo();
        account.userName = id;
        account.password = password;
        // expiration is in milliseconds and compared with System.currentTimeMillis(); a past value
        // makes the account expired.
        account.expiration = expiration;
        WifiAccountUtil.getInstance(app).setSBAccountInfo(account);
    }

    /** Taps Connect: the login service the screen starts runs (as the system would run it) and reports back. */
    void login(WifiPortalActivity portal) throws Exception {
        portal.findViewById(R.id.login_button).performClick();
        // The started service is only recorded, so the test builds it from the recorded intent and
        // runs one start command itself.
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(WifiLoginService.class, service).create().startCommand(0, 1);
        // Four settle rounds let the login requests and the service's report reach the screen.
        for (int i = 0; i < 4; i++) {
            settle();
        }
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Empty when no dialog was shown or the latest one is no longer showing, so tests can
        // compare with "".
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()).toString() : "";
    }

    @Test
    public void guidanceThenRegistrationWithAnAddressThatHasAnAccount() throws Exception {
        WifiPortalActivity portal = openPortal();
        ViewPager slider = portal.findViewById(R.id.viewPager);
        // Five guidance pages; the use button then shows the important notice.
        assertEquals(5, slider.getAdapter().getCount());
        portal.findViewById(R.id.use_button).performClick();
        settle();
        assertTrue(texts(portal.findViewById(R.id.fragmentContainer)).contains(portal.getString(R.string.wifi_str_important_notice_text)));

        String page = register(portal, "traveller@mail.example");
        // This address already has an account, so the page says no mail check is needed and the
        // portal stores the account at once.
        assertTrue(page.contains("\"MailVerifyRequired\":false"));
        assertEquals("o2g-0001", WifiAccountUtil.getInstance(app).getSBAccountInfo().userName);
        assertTrue(WifiAccountUtil.getInstance(app).hasValidSBAccountInfo());
        assertTrue(texts(portal.findViewById(R.id.fragmentContainer)).toString().contains("Registration is complete."));
    }

    @Test
    public void newAddressWaitsForItsConfirmationThenTheAccountApiHandsTheAccount() throws Exception {
        WifiPortalActivity portal = openPortal();
        portal.findViewById(R.id.use_button).performClick();
        settle();
        register(portal, "new.visitor@mail.example");
        // A new address gets no account yet, and the portal says the mail confirmation is pending.
        assertNull(WifiAccountUtil.getInstance(app).getSBAccountInfo());
        assertTrue(texts(portal.findViewById(R.id.fragmentContainer)).contains(portal.getString(R.string.wifi_str_msg_mail_confirmation_pending)));

        // opened again before the mail's link: the account API says the address isn't confirmed yet
        openPortal();
        // dialogText is passed as the message so a failure shows what the dialog said.
        assertTrue(dialogText(), dialogText().contains("(Code: 5102)"));

        String mail = http("https://wifi.example/mail/outbox?to=new.visitor@mail.example", null);
        http(mail.substring(mail.indexOf("https://")).trim(), null);
        WifiPortalActivity again = openPortal();
        // Once the address is confirmed, the account API hands over an account the next time the
        // portal opens.
        assertTrue(texts(again.findViewById(R.id.fragmentContainer)).toString().contains("Registration is complete."));
        assertTrue(WifiAccountUtil.getInstance(app).getSBAccountInfo().userName.startsWith("o2g-"));
        assertTrue(WifiAccountUtil.getInstance(app).hasValidSBAccountInfo());
    }

    @Test
    public void cancelOnTheRegistrationPageGoesBackToTheTopScreen() throws Exception {
        Intent intent = new Intent(app, WifiUserRegistrationActivity.class).putExtra("extraFromScreen", "screenTop");
        WifiUserRegistrationActivity page = Robolectric.buildActivity(WifiUserRegistrationActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.webView);
        // The client takes over the page's cancel address (true) and starts the top screen
        // instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://wifi.example/portal/__RegisterCanceled__"));
        assertEquals(TopActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginOnTheSupportedHotspotThenLogoff() throws Exception {
        // Valid for one more hour: 3600_000 ms ahead of now.
        storeAccount(app, "o2g-0001", "sunny-beach-7", System.currentTimeMillis() + 3600_000L);
        connectTo(app, "Okinawa_Free_Wi-Fi");
        WifiPortalActivity portal = openPortal();
        Button login = portal.findViewById(R.id.login_button);
        assertEquals(portal.getString(R.string.wifi_str_btn_wifi_connect), login.getText().toString());

        login(portal);
        assertEquals(portal.getString(R.string.wifi_str_btn_wifi_reconnect), login.getText().toString());
        assertEquals("", dialogText());
        // A successful login stores the gateway's logoff address in the account; logoff clears it
        // and the button reads Connect again.
        assertEquals("https://wispr-gateway.example/logoff", WifiAccountUtil.getInstance(app).getSBAccountInfo().logoffURL);

        portal.findViewById(R.id.logoff_button).performClick();
        settle();
        assertEquals(portal.getString(R.string.wifi_str_btn_wifi_connect), login.getText().toString());
        assertNull(WifiAccountUtil.getInstance(app).getSBAccountInfo().logoffURL);
    }

    @Test
    public void wrongPasswordIsRefusedAndAnExpiredAccountMustRegisterAgain() throws Exception {
        storeAccount(app, "o2g-0001", "wrong-password", System.currentTimeMillis() + 3600_000L);
        connectTo(app, "Okinawa_Free_Wi-Fi");
        ActivityController<WifiPortalActivity> screen = Robolectric.buildActivity(WifiPortalActivity.class,
                new Intent(app, WifiPortalActivity.class).putExtra("extraFromScreen", "screenTop")).setup();
        settle();
        login(screen.get());
        assertTrue(dialogText(), dialogText().contains("(Code: 100)"));
        // recreate destroys and rebuilds the activity as a rotation does; the dialog must come
        // back with the same code.
        screen.recreate(); // the device turns: the dialog comes back with its message
        settle();
        assertTrue(dialogText(), dialogText().contains("(Code: 100)"));
        WifiPortalActivity portal = screen.get();

        // Expired one second ago, so the next tap shows the expired notice and removes the stored
        // account.
        storeAccount(app, "o2g-0002", "shisa-lion-3", System.currentTimeMillis() - 1000L);
        portal.findViewById(R.id.login_button).performClick();
        settle();
        assertTrue(texts(portal.findViewById(R.id.fragmentContainer)).contains(portal.getString(R.string.wifi_str_msg_account_expired)));
        assertNull(WifiAccountUtil.getInstance(app).getSBAccountInfo());
    }

    @Test
    public void aSecondStartOfTheLoginServiceReplacesItsWifiReceiver() throws Exception {
        // Two start commands on one instance must leave exactly one registered receiver whose
        // class name ends in WiFiStatusReceiver, and destroy must unregister it.
        ServiceController<WifiLoginService> service = Robolectric.buildService(WifiLoginService.class).create();
        service.startCommand(0, 1);
        service.startCommand(0, 2);
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.getBroadcastReceiver().getClass().getName().endsWith("WiFiStatusReceiver")).count());
        service.destroy();
        assertEquals(0, shadowOf(app).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.getBroadcastReceiver().getClass().getName().endsWith("WiFiStatusReceiver")).count());
    }

    @Test
    public void withoutASupportedNetworkTheScreenAsksForTheSsid() throws Exception {
        storeAccount(app, "o2g-0001", "sunny-beach-7", System.currentTimeMillis() + 3600_000L);
        // An SSID the portal does not support: no login service starts and the SSID selection
        // dialog appears.
        connectTo(app, "Cafe_Guest");
        WifiPortalActivity portal = openPortal();
        portal.findViewById(R.id.login_button).performClick();
        settle();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(dialogText(), dialogText().contains("Select SSID"));
    }

    @Test
    public void aGatewayTimeoutIsRetriedAsTheCommentSays() throws Exception {
        storeAccount(app, "o2g-0001", "sunny-beach-7", System.currentTimeMillis() + 3600_000L);
        connectTo(app, "Japan2Go_Free_Wi-Fi");
        WifiPortalActivity portal = openPortal();
        // The BUSY counter of the Wi-Fi servers is set to 1 before login; the test still expects
        // the login to end connected.
        stubs.WifiServices.BUSY.set(1);
        login(portal);
        Button button = portal.findViewById(R.id.login_button);
        // Waits up to 30 settle rounds until a dialog shows or the button reads Reconnect; if a
        // dialog ended the wait, the next assertion fails with its text as the message.
        for (int i = 0; i < 30 && dialogText().isEmpty() && !button.getText().toString().equals(portal.getString(R.string.wifi_str_btn_wifi_reconnect)); i++) {
            settle();
        }
        assertEquals(dialogText(), portal.getString(R.string.wifi_str_btn_wifi_reconnect), ((Button) portal.findViewById(R.id.login_button)).getText().toString());
        portal.findViewById(R.id.logoff_button).performClick();
        settle();
    }
}
