package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.ralsato.j2g.okinawa2go.R;

/** The web screen for a page opened from a content list: internal sites stay in it, others go to the browser. */
@RunWith(RobolectricTestRunner.class)
public class FromContentListWebViewActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The local servers must be running before the activity loads its page.
        stubs.StubServers.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void internalSitesStayInTheViewAndOtherSitesOpenInTheBrowser() {
        Intent open = new Intent(app, FromContentListWebViewActivity.class).setData(Uri.parse("http://www.okinawa2go.test/guide/"));
        FromContentListWebViewActivity activity = Robolectric.buildActivity(FromContentListWebViewActivity.class, open).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        assertEquals("http://www.okinawa2go.test/guide/", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(web, HomeListsTest.request("http://www.okinawa2go.test/guide/ferries.html")));
        // False means the WebView handles the link itself, so nothing may have been started.
        assertNull(shadowOf(app).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(web, HomeListsTest.request("https://www.example.com/ferries")));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/ferries", browser.getDataString());

        // A one-element array lets the anonymous handler record which callback ran: proceed stores
        // the user name, cancel stores the marker "cancelled".
        String[] answer = new String[1];
        HttpAuthHandler handler = new HttpAuthHandler() {
            public void proceed(String username, String password) { answer[0] = username; }
            public void cancel() { answer[0] = "cancelled"; }
        };
        client.onReceivedHttpAuthRequest(web, handler, "www.example.com", "guide");
        assertEquals("cancelled", answer[0]); // the app's credentials stay with its own servers
        client.onReceivedHttpAuthRequest(web, handler, "127.0.0.1", "guide");
        assertEquals(app.getString(R.string.server_basicauth_user), answer[0]);
    }
}
