/*
 * Tests RSSListActivity against the stub feed server: a feed loads into the list and a row opens
 * its page in WebViewerActivity. That viewer's web view client is then checked for HTTP auth
 * requests and phone links, and a missing feed or an offline device must each show the connection
 * error. setUp clears any error overlay. settle and the polling loops give the worker thread real
 * time while they advance the main looper.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ErrorDialogUtil;
import jp.co.ralsato.j2g.okinawa2go.ui.webviewer.WebViewerActivity;

@RunWith(RobolectricTestRunner.class)
public class RSSListActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        stubs.StubServers.start();
        app = RuntimeEnvironment.getApplication();
        ErrorDialogUtil.cancel(); // an error overlay left by an earlier test would hide this test's one
        // A short real sleep and a looper idle follow the cancel before the test builds its
        // screen.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Twenty rounds of 250 ms looper time and 50 ms real sleep give 5 s of looper time and at
     * least 1 s of real time.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
    }

    /**
     * The feed URL is the intent data, and the topic name extra becomes the screen title, as the
     * first test checks.
     */
    static Intent feed(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), RSSListActivity.class).setData(Uri.parse(url))
                .putExtra("extraTopicName", "Okinawa news").putExtra("extraTopicID", "1");
    }

    @Test
    public void feedItemsAreListedAndARowOpensItsPageInTheWebViewer() throws Exception {
        RSSListActivity activity = Robolectric.buildActivity(RSSListActivity.class, feed("http://127.0.0.1:18080/rss/news")).setup().get();
        settle();
        assertEquals("Okinawa news", ((TextView) activity.findViewById(R.id.textViewTitle)).getText().toString());
        ListView list = activity.findViewById(R.id.listViewContent);
        // The stub news feed holds three items, and the progress bar is gone once they are listed.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.rssListProgressBar).getVisibility());

        // The second row, at position 1 with id 1, is clicked, and its page URL is expected as the
        // viewer's data.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewerActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/rss/pages/news2.html", page.getDataString());
        WebViewerActivity viewer = Robolectric.buildActivity(WebViewerActivity.class, page).setup().get();
        settle();
        WebView web = viewer.findViewById(R.id.webViewContent);
        assertEquals("http://127.0.0.1:18080/rss/pages/news2.html", shadowOf(web).getLastLoadedUrl());
        String[] answer = new String[1];
        // The handler records the client's choice: the user name on proceed, or "cancelled" on
        // cancel.
        HttpAuthHandler handler = new HttpAuthHandler() {
            public void proceed(String username, String password) { answer[0] = username; }
            public void cancel() { answer[0] = "cancelled"; }
        };
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "www.example.com", "news");
        assertEquals("cancelled", answer[0]); // the app's credentials are not sent to another host
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "127.0.0.1", "news");
        // For the local host the client proceeds with the app's basic-auth user name from the
        // resources.
        assertEquals(app.getString(R.string.server_basicauth_user), answer[0]);
        shadowOf(app).checkActivities(true); // no dialler on this device: a phone link is taken and nothing opens
        // shouldOverrideUrlLoading returns true for the tel link.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:0988661111"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aFeedThatFailsToLoadShowsTheConnectionError() throws Exception {
        RSSListActivity activity = Robolectric.buildActivity(RSSListActivity.class, feed("http://127.0.0.1:18080/rss/nosuchfeed")).setup().get();
        // Polls until the progress bar is no longer VISIBLE, for up to 200 rounds with 25 ms
        // sleeps, so the failed load has ended before the error is read.
        for (int i = 0; i < 200 && activity.findViewById(R.id.rssListProgressBar).getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // The error overlay is the first child of viewErrorDialogContainer, and its message must
        // be str24_1.
        TextView message = ((ViewGroup) activity.findViewById(R.id.viewErrorDialogContainer)).getChildAt(0).findViewById(R.id.textViewDialogMessage);
        assertEquals(activity.getString(R.string.str24_1), message.getText().toString());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listViewContent)).getAdapter().getCount());
    }

    @Test
    public void offlineShowsTheConnectionErrorAndFetchesNothing() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RSSListActivity activity = Robolectric.buildActivity(RSSListActivity.class, feed("http://127.0.0.1:18080/rss/news")).setup().get();
        // This is checked right after setup, without settling: offline, the progress bar is
        // already gone.
        assertEquals(View.GONE, activity.findViewById(R.id.rssListProgressBar).getVisibility());
        TextView message = ((ViewGroup) activity.findViewById(R.id.viewErrorDialogContainer)).getChildAt(0).findViewById(R.id.textViewDialogMessage);
        assertEquals(activity.getString(R.string.str24_1), message.getText().toString());
        // Offline, no adapter is set at all, while the failed feed leaves an empty one.
        assertEquals(null, ((ListView) activity.findViewById(R.id.listViewContent)).getAdapter());
    }
}
