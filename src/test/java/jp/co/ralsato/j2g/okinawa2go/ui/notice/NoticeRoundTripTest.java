/*
 * Follows notices through the app. One test goes from the tool tab to the notice history and into
 * a notice shown in the overlay web view; a link in the page then makes each screen finish in
 * turn, and the top screen ends on the home tab. The other checks that the newest notice opens by
 * itself only once, and that the notice tab lists every notice. Robolectric records started
 * activities without running them, so each screen is built from the Intent its caller recorded,
 * and results are handed back by hand with receiveResult.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static jp.co.ralsato.j2g.okinawa2go.TestHost.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.TestHost;
import jp.co.ralsato.j2g.okinawa2go.ui.top.TopActivity;

@RunWith(RobolectricTestRunner.class)
public class NoticeRoundTripTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestHost.prepare();
    }

    /**
     * Depth-first search that returns the first TextView, in child order, whose text equals text
     * exactly, or null when none does. The loop condition re-checks ViewGroup, so a leaf view ends
     * its branch at once.
     */
    static View byText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void noticeLinkOpenedFromTheToolTabBringsHomeBackWithItsUrl() throws Exception {
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        settle();
        // Each call removes one Intent, so the empty loop drains the starts the first run made,
        // leaving the queue clear for the tool tab click.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens the first run opens by itself
        }
        top.findViewById(R.id.tab_item_tool).performClick();
        settle();
        ((View) byText(top.findViewById(R.id.tool_grid), "Notices from the app").getParent()).performClick();
        Intent toHistory = shadowOf(app).getNextStartedActivity();
        assertEquals(NoticeHistoryActivity.class.getName(), toHistory.getComponent().getClassName());

        NoticeHistoryActivity history = Robolectric.buildActivity(NoticeHistoryActivity.class, toHistory).setup().get();
        settle();
        RecyclerView list = history.findViewById(R.id.notice_history_list);
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(byText(list, "Summer festival guide is out") != null);
        list.getChildAt(0).performClick();
        Intent toOverlay = shadowOf(app).getNextStartedActivity();
        assertEquals("http://127.0.0.1:18080/notice/EN/103.html", toOverlay.getStringExtra("extraNoticeInfo"));

        // a link in the notice page hands its URL back to the screen that opened the overlay
        NoticeOverlayWebViewActivity overlay = Robolectric.buildActivity(NoticeOverlayWebViewActivity.class, toOverlay).setup().get();
        settle();
        WebView page = overlay.findViewById(R.id.webViewContent);
        assertEquals("http://127.0.0.1:18080/notice/EN/103.html", shadowOf(page).getLastLoadedUrl());
        // A link with the ogapp scheme is fed straight to the page's WebViewClient, as if it had
        // been followed in the loaded page.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "ogapp://eventinfolist");
        assertTrue(overlay.isFinishing());
        // The overlay's result code and Intent reach the history as the answer to toOverlay. The
        // history then finishes with RESULT_OK, which is passed on to the top screen the same way.
        shadowOf(history).receiveResult(toOverlay, shadowOf(overlay).getResultCode(), shadowOf(overlay).getResultIntent());
        assertTrue(history.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());

        shadowOf(top).receiveResult(toHistory, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        settle();
        assertEquals(TopActivity.TopFragments.HOME.getIndex(), ((ViewPager) top.findViewById(R.id.top_view_pager)).getCurrentItem());
        assertEquals(top.getColor(R.color.toolbar_text_checked_color), ((TextView) top.findViewById(R.id.tab_item_home_title)).getCurrentTextColor());
        assertEquals(top.getColor(R.color.common_button_disable_color), ((TextView) top.findViewById(R.id.tab_item_tool_title)).getCurrentTextColor());
    }

    @Test
    public void newestNoticeOpensByItselfOnceAndTheNoticeTabListsThemAll() throws Exception {
        // The automatic opening of the newest notice in this test rests on initial setup being
        // marked as saved before the top screen starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("save_init_setting", true).commit();
        ActivityController<TopActivity> controller = Robolectric.buildActivity(TopActivity.class).setup();
        TopActivity top = controller.get();
        settle();
        Intent toOverlay = shadowOf(app).getNextStartedActivity();
        // Other starts may come before the overlay, so they are skipped; if none is the overlay,
        // the loop ends on null and the next line fails.
        while (toOverlay != null && !NoticeOverlayWebViewActivity.class.getName().equals(toOverlay.getComponent().getClassName())) {
            toOverlay = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("http://127.0.0.1:18080/notice/EN/103.html", toOverlay.getStringExtra("extraNoticeInfo"));
        NoticeOverlayWebViewActivity overlay = Robolectric.buildActivity(NoticeOverlayWebViewActivity.class, toOverlay).setup().get();
        overlay.findViewById(R.id.close_button).performClick();
        assertTrue(overlay.isFinishing());
        shadowOf(top).receiveResult(toOverlay, shadowOf(overlay).getResultCode(), shadowOf(overlay).getResultIntent());
        // Pausing and resuming gives the top screen another chance to open the newest notice, and
        // the loop below requires that it does not.
        controller.pause().resume();
        settle();
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNotEquals(NoticeOverlayWebViewActivity.class.getName(), started.getComponent().getClassName()); // shown once
        }

        top.findViewById(R.id.tab_item_notice).performClick();
        settle();
        RecyclerView list = top.findViewById(R.id.notice_history_list);
        assertEquals(3, list.getAdapter().getItemCount());
        // Row 2 leads to notice 101 while row 0 led to 103 in the other test, so the list runs
        // from 103 down to 101.
        list.getChildAt(2).performClick();
        assertEquals("http://127.0.0.1:18080/notice/EN/101.html", shadowOf(app).getNextStartedActivity().getStringExtra("extraNoticeInfo"));
    }
}
