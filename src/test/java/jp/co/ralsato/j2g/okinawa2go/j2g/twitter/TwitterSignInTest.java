/*
 * Drives the Twitter sign-in flow from the top screen's tool tab under Robolectric. Tapping the
 * tweet topic starts the sign-in screen for a result, and the test passes that screen's result
 * back to the top screen itself with receiveResult. setUp builds the top screen, empties the queue
 * of started activities and sets up a task stack, so later getNextStartedActivity calls see only
 * what the test's own taps start. tapTweetTopic and followLink are shared steps. The tests cover
 * closing the sign-in screen, allowing access through to searching and replying, and denying
 * access.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static jp.co.ralsato.j2g.okinawa2go.TestHost.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.TestHost;
import jp.co.ralsato.j2g.okinawa2go.ui.top.TopActivity;

@RunWith(RobolectricTestRunner.class)
public class TwitterSignInTest {
    private Application app;
    private TopActivity top;

    @Before
    public void setUp() throws Exception {
        app = TestHost.prepare();
        top = Robolectric.buildActivity(TopActivity.class).setup().get();
        settle();
        // Pops and discards every activity the first run started, so later checks of the next
        // started activity see only those the test's taps cause.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens the first run opens by itself
        }
        // the device's task stack: the top screen is in front
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        // The shadow ActivityManager reports one app task whose top activity is TopActivity.
        task.topActivity = new ComponentName(app, TopActivity.class);
        ActivityManager.AppTask appTask = ShadowAppTask.newInstance();
        shadowOf(appTask).setTaskInfo(task);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(Collections.singletonList(appTask));
        top.findViewById(R.id.tab_item_tool).performClick();
        settle();
    }

    /** Taps the tweet topic; the sign-in screen opens for request 301 on the authorization page. */
    ShadowActivity.IntentForResult tapTweetTopic() throws Exception {
        ViewGroup grid = top.findViewById(R.id.topic_grid);
        // Every child whose label matches is clicked, because the loop does not stop at the first
        // match. A grid without the label clicks nothing, and the next assertion then gets a null
        // result.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if ("#Okinawa tweets".equals(((TextView) grid.getChildAt(i).findViewById(R.id.tool_text)).getText().toString())) {
                grid.getChildAt(i).performClick();
            }
        }
        settle();
        // The record started for a result is compared with the head of the plain started-activity
        // queue. This checks that both are the same launch and also removes it from that queue, so
        // later null checks do not see it.
        ShadowActivity.IntentForResult auth = shadowOf(top).getNextStartedActivityForResult();
        assertEquals(auth.intent, shadowOf(app).getNextStartedActivity());
        assertEquals(TwitterAuthActivity.class.getName(), auth.intent.getComponent().getClassName());
        assertEquals(301, auth.requestCode);
        // Only the prefix of the authorization URL is checked, because the test does not fix the
        // token value after it.
        assertTrue(auth.intent.getDataString().startsWith("https://api.twitter.com/oauth/authorize?oauth_token="));
        return auth;
    }

    /** Taps the link with this id on the authorization page shown in the sign-in screen's web view. */
    static void followLink(ShadowActivity.IntentForResult auth, WebView web, String id) throws Exception {
        String page;
        // The authorization page is fetched over a real HTTP connection from the intent's data
        // URL, because the shadow web view only records loads.
        try (InputStream in = new URL(auth.intent.getDataString()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The pattern needs the id attribute directly followed by href, both in double quotes, and
        // captures the href. The id goes into the pattern unescaped, which works for plain words
        // such as allow and deny.
        Matcher link = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(page);
        assertTrue(link.find());
        // The shadow web view will now run its client's page-load callbacks on loads, so loading
        // the link reaches the sign-in screen's WebViewClient as a real page load would. Idling
        // the main looper then runs whatever those callbacks posted.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(link.group(1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tweetTopicSignsInThenSearchesTheHashtagAndSendsAReply() throws Exception {
        // closing the sign-in screen opens no timeline
        ShadowActivity.IntentForResult auth = tapTweetTopic();
        TwitterAuthActivity signIn = Robolectric.buildActivity(TwitterAuthActivity.class, auth.intent).setup().get();
        signIn.findViewById(R.id.twitterAuthTitleBarButton).performClick();
        // Robolectric does not hand a finished activity's result to its caller, so the sign-in
        // screen's result code and intent are passed to the top screen for the same request.
        shadowOf(top).receiveResult(auth.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());

        auth = tapTweetTopic();
        signIn = Robolectric.buildActivity(TwitterAuthActivity.class, auth.intent).setup().get();
        WebView web = signIn.findViewById(R.id.webViewContent);
        // The sign-in screen loads exactly the URL it was started with.
        assertEquals(auth.intent.getDataString(), shadowOf(web).getLastLoadedUrl());
        // the user taps "Authorize app" on that page; the web view goes to the callback
        followLink(auth, web, "allow");
        // Following the allow link is enough on its own to finish the sign-in screen, before any
        // result is passed back.
        assertTrue(signIn.isFinishing());
        shadowOf(top).receiveResult(auth.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        settle();

        Intent toTimeline = shadowOf(app).getNextStartedActivity();
        assertEquals(TwitterSearchTimelineActivity.class.getName(), toTimeline.getComponent().getClassName());
        // The hashtag search query arrives in the extraTwitterSearchQuery extra.
        assertEquals("#okinawa", toTimeline.getStringExtra("extraTwitterSearchQuery"));
        TwitterSearchTimelineActivity timeline = Robolectric.buildActivity(TwitterSearchTimelineActivity.class, toTimeline).setup().get();
        settle();
        ListView list = timeline.findViewById(R.id.listViewContent);
        assertEquals(5 + 1, list.getAdapter().getCount()); // a page of tweets and the "more" row
        // getChildAt(0) is the first laid-out row, which exists only because setup and settle have
        // run.
        View first = list.getChildAt(0);
        assertEquals("Naha Walker @naha_walker", ((TextView) first.findViewById(R.id.textViewNames)).getText().toString());

        first.findViewById(R.id.buttonReply).performClick();
        // The reply screen is built from the intent the reply button started, and its text field
        // must already hold the handle followed by a space.
        Intent toReply = shadowOf(app).getNextStartedActivity();
        TwitterTweetActivity reply = Robolectric.buildActivity(TwitterTweetActivity.class, toReply).setup().get();
        EditText text = reply.findViewById(R.id.editTextTweet);
        assertEquals("@naha_walker ", text.getText().toString());
        text.append("Thanks for the tip!");
        reply.findViewById(R.id.buttonExecTweet).performClick();
        // The progress dialog is captured right after the tap and before settle. It must be
        // dismissed once the success toast appears.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        settle();
        assertEquals(reply.getString(R.string.twitter_tweet_msg_update_succeeded), ShadowToast.getTextOfLatestToast());
        assertTrue(reply.isFinishing());
        assertFalse(progress.isShowing());
    }

    @Test
    public void cancellingOnTheAuthorizationPageSignsNotInAndOpensNoTimeline() throws Exception {
        ShadowActivity.IntentForResult auth = tapTweetTopic();
        TwitterAuthActivity signIn = Robolectric.buildActivity(TwitterAuthActivity.class, auth.intent).setup().get();
        followLink(auth, signIn.findViewById(R.id.webViewContent), "deny");
        assertTrue(signIn.isFinishing());
        // Unlike closing the screen, deny makes the sign-in screen finish by itself with
        // RESULT_CANCELED, which is checked before the result is passed back.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn).getResultCode());
        shadowOf(top).receiveResult(auth.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
