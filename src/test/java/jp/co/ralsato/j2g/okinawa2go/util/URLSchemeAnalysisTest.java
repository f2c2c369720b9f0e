/*
 * Robolectric test that feeds link strings to URLSchemeAnalysis.Companion.selector, the way the
 * Tool tab passes them on, and checks which screen each link opens. setUp readies the environment,
 * launches TopActivity and drains every screen started at launch, so the started-activity queue is
 * empty before the first link. open calls selector, runs the main looper, takes the single started
 * intent and cycles TopActivity back to resumed. assertOpens compares the started component class,
 * and assertHomeShown checks that no screen opened and the Home tab was selected instead.
 */
package jp.co.ralsato.j2g.okinawa2go.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.InitializeData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.rss.RSSListActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.camera.QRActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.DetailActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.map.activity.EventMapActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.map.activity.SpotMapActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.modelcourse.ModelCourseDetailActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.notice.NoticeHistoryActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.tool.ToolWebViewActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.top.TopActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.wifi.WifiPortalActivity;

@RunWith(RobolectricTestRunner.class)
public class URLSchemeAnalysisTest {
    private Application app;
    private ActivityController<TopActivity> controller;
    private TopActivity top;

    @Before
    public void setUp() throws Exception {
        // Runs first, before any data or activity is set up.
        stubs.StubServers.start();
        // lifecycle's static view-model factory would keep an earlier test's Application
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // The progress callback is a no-op; initializeEnvironment must finish before TopActivity
        // is built.
        new InitializeData(app, new InitializeData.ProgressHandler() {
            @Override
            public void onProgressed(int current, int total) {
            }
        }).initializeEnvironment();
        controller = Robolectric.buildActivity(TopActivity.class).setup();
        top = controller.get();
        settle();
        // getNextStartedActivity removes each intent as it returns it, so this loop empties the
        // queue and later checks see only intents that a link started.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens the first run opens by itself
        }
    }

    /**
     * Gives the main looper 12 rounds of 250 ms (3 s of virtual time), and the 50 ms real sleeps
     * between rounds let work on other threads post its results back to the looper.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
    }

    /** The link as the Tool tab hands it over; the screen it opens (null for none). */
    Intent open(String url) throws InterruptedException {
        // Passes a one-entry map keyed by the scheme key, with top as both trailing arguments.
        URLSchemeAnalysis.Companion.selector(Collections.singletonMap(URLSchemeAnalysis.Companion.getMAP_KEY_URL_SCHEME(), url), top, top);
        settle();
        Intent started = shadowOf(app).getNextStartedActivity();
        // A link may start at most one screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        if (started != null) {
            // Brings TopActivity back to resumed so that the next link starts from the same state.
            controller.pause().stop().restart().start().resume(); // the user comes back
        }
        return started;
    }

    void assertOpens(Class<? extends Activity> screen, String url) throws InterruptedException {
        Intent started = open(url);
        // The url serves as the failure message, and a missing intent or component yields null,
        // which can never equal the class name.
        assertEquals(url, screen.getName(), started == null || started.getComponent() == null ? null : started.getComponent().getClassName());
    }

    void assertHomeShown(String url) throws InterruptedException {
        // Switches to the Tool tab first, so the later checks prove the link moved the view back
        // to Home rather than Home never being left.
        top.findViewById(R.id.tab_item_tool).performClick();
        assertNull(url, open(url));
        // Home is pager page 0, and its tab title takes the checked colour.
        assertEquals(url, 0, ((ViewPager) top.findViewById(R.id.top_view_pager)).getCurrentItem());
        assertEquals(url, top.getColor(R.color.toolbar_text_checked_color), ((TextView) top.findViewById(R.id.tab_item_home_title)).getCurrentTextColor());
    }

    @Test
    public void eachLinkOpensItsScreen() throws Exception {
        assertOpens(DetailActivity.class, "ogapp://contents/2001");
        assertOpens(DetailActivity.class, "ogapp://spot/2002");
        assertOpens(DetailActivity.class, "ogapp://eventdetail/E1002");
        assertOpens(ModelCourseDetailActivity.class, "ogapp://modeldetail/4001");
        assertOpens(ModelCourseDetailActivity.class, "ogapp://stampdetail/4003");
        assertOpens(WifiPortalActivity.class, "ogapp://wifi");
        assertOpens(EventMapActivity.class, "ogapp://eventinfomap");
        assertOpens(QRActivity.class, "ogapp://qrcodereader");
        assertOpens(NoticeHistoryActivity.class, "ogapp://noticehistory");
        assertOpens(SpotMapActivity.class, "ogmap://category/1001");
        // A plain http link under /rss/ opens the RSS list rather than a web view.
        assertOpens(RSSListActivity.class, "http://127.0.0.1:18080/rss/news");
        for (String home : new String[] {"ogapp://category/1002", "ogapp://eventinfolist", "ogapp://modellist", "ogapp://recommend"}) {
            assertHomeShown(home);
        }

        // The enq: prefix opens ToolWebViewActivity with user fields appended; the pattern
        // requires id and lang to have values but lets sex, age, country and prefecture be empty.
        Intent survey = open("enq:http://127.0.0.1:18080/tool/enquete.html");
        assertEquals(ToolWebViewActivity.class.getName(), survey.getComponent().getClassName());
        assertTrue(survey.getDataString(), survey.getDataString().matches("http://127\\.0\\.0\\.1:18080/tool/enquete\\.html\\?id=.+&lang=.+&sex=.*&age=.*&country=.*&prefecture=.*"));
        // A PDF opens through the Google Docs viewer, with its address appended unencoded.
        assertEquals("https://docs.google.com/viewer?url=http://127.0.0.1:18080/tool/busmap.pdf",
                open("http://127.0.0.1:18080/tool/busmap.pdf").getDataString());
        // The url: prefix is stripped and the nb parameter removed, so ?lang=en&nb=int becomes
        // ?lang=en.
        assertEquals("http://127.0.0.1:18080/tool/ferry.html?lang=en", open("url:http://127.0.0.1:18080/tool/ferry.html?lang=en&nb=int").getDataString());
        // A link outside the test host goes to ACTION_VIEW with its address unchanged.
        Intent outside = open("url:https://guide.example/index.html");
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://guide.example/index.html", outside.getDataString());
        // extapp links open the Play Store page for the package named in a; b and c are not
        // carried over.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.ferry",
                open("ogapp://extapp/a=com.example.ferry&b=x&c=y").getDataString());
        // A valueless b parameter is tolerated as well.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.ferry",
                open("ogapp://extapp/a=com.example.ferry&b&c=y").getDataString());
    }

    @Test
    public void linksToWhatIsNotThereOpenNothingOrTheListInstead() throws Exception {
        // Unknown spot and model course ids fall back to the Home tab.
        assertHomeShown("ogapp://spot/9999");
        assertHomeShown("ogapp://modeldetail/9999");
        // An unknown contents id, or an extapp link with only a, opens nothing.
        assertNull(open("ogapp://contents/9999"));
        assertNull(open("ogapp://extapp/a=com.example.ferry"));
    }
}
