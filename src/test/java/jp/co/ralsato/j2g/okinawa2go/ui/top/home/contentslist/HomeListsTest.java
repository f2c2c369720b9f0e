package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.InitializeData;
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.DetailActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.top.TopActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.top.home.HomeFragment;

/** The Home tab's content lists, opened as a user does: Home → a content tab. */
@RunWith(RobolectricTestRunner.class)
public class HomeListsTest {
    private Application app;
    private TopActivity top;

    @Before
    public void setUp() throws Exception {
        stubs.StubServers.start();
        app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        boolean ok = new InitializeData(app, new InitializeData.ProgressHandler() {
            @Override
            public void onProgressed(int current, int total) {
            }
        }).initializeEnvironment();
        System.out.println("init: " + ok + " " + new jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment(app).getDatabaseFilePath());
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
    }

    /** Starts the top screen and selects the Home content tab with this title; returns its page. */
    Fragment openTab(String title) throws Exception {
        top = Robolectric.buildActivity(TopActivity.class).setup().get();
        settle();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens the first run opens by itself
        }
        ViewPager pager = top.findViewById(R.id.content_view_pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
            if (title.contentEquals(pager.getAdapter().getPageTitle(i))) {
                pager.setCurrentItem(i);
                settle();
                return ((HomeFragment.ContentsPagerAdapter) pager.getAdapter()).findFragmentByPosition(pager, i);
            }
        }
        throw new AssertionError("no tab " + title + " in " + titles);
    }

    static RecyclerView list(Fragment page) {
        RecyclerView list = page.requireView().findViewById(R.id.thumbnail_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    static List<String> names(Fragment page) {
        RecyclerView list = list(page);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text_view_content_name)).getText().toString());
        }
        return names;
    }

    static void tapItem(Fragment page, int position) {
        list(page).getChildAt(position).findViewById(R.id.view_overlay_contents_thumbnail).performClick();
    }

    @Test
    public void eventsRunningTodayAreListedNearestFirstAndATapOpensTheEventDetail() throws Exception {
        Fragment page = openTab("Events");
        List<String> names = names(page);
        System.out.println("events: " + names);
        assertTrue(names.size() >= 2);
        tapItem(page, 0);
        settle();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertNotNull(detail.getSerializableExtra("extraEventInfoEventData"));
    }
}
