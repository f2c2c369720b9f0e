/*
 * Checks which topics the Tool tab of TopActivity lists, online and offline. Online, the topics
 * come from the topic API, and clicking the first opens RSSListActivity with the feed as data and
 * the topic name as an extra. Offline, after every launcher item is registered and the active
 * network removed, only registered topics remain visible. shownTopics reads the labels of the
 * visible grid cells only, which is what separates the two cases.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top;

import static org.junit.Assert.assertEquals;
import static jp.co.ralsato.j2g.okinawa2go.TestHost.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.TestHost;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.rss.RSSListActivity;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.toplauncher.LauncherItem;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.toplauncher.LauncherItemDataUtil;

@RunWith(RobolectricTestRunner.class)
public class ToolFragmentTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestHost.prepare();
    }

    /**
     * Only VISIBLE children count because the grid keeps hidden cells. Offline it still has 4
     * children but only 2 are shown.
     */
    static List<String> shownTopics(TopActivity top) {
        ViewGroup grid = top.findViewById(R.id.topic_grid);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).getVisibility() == View.VISIBLE) {
                names.add(((TextView) grid.getChildAt(i).findViewById(R.id.tool_text)).getText().toString());
            }
        }
        return names;
    }

    @Test
    public void topicsComeFromTheTopicApiOnlineAndFromTheRegisteredLauncherItemsOffline() throws Exception {
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        settle();
        // Draining these intents first means the getNextStartedActivity after the topic click
        // returns the RSS screen rather than one of them.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens the first run opens by itself
        }
        top.findViewById(R.id.tab_item_tool).performClick();
        settle();
        assertEquals(Arrays.asList("Okinawa news", "Island events", "#Okinawa tweets", "App notices", "Free Wi-Fi",
                "Visitor survey", "Ferry timetable", "Model courses", "Bus map (PDF)"), shownTopics(top));

        ((ViewGroup) top.findViewById(R.id.topic_grid)).getChildAt(0).performClick();
        // The first visible cell is the news topic. Its intent targets RSSListActivity, with the
        // feed address as data and the topic label passed as extraTopicName.
        Intent rss = shadowOf(app).getNextStartedActivity();
        assertEquals(RSSListActivity.class.getName(), rss.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/rss/news", rss.getDataString());
        assertEquals("Okinawa news", rss.getStringExtra("extraTopicName"));

        // offline: the topics registered at the first start (as OpeningActivity registers them)
        for (LauncherItem item : LauncherItemDataUtil.getLauncherItemList(app, true)) {
            // Every item from getLauncherItemList(app, true) is marked registered, giving the
            // offline path a list to show.
            LauncherItemDataUtil.updateRegistered(app, item, true);
        }
        // A null active network makes the tab take its offline path. Switching to Home and back
        // makes the Tool tab rebuild its grid under that condition.
        shadowOf((ConnectivityManager) top.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        top.findViewById(R.id.tab_item_home).performClick();
        top.findViewById(R.id.tab_item_tool).performClick();
        settle();
        assertEquals(Arrays.asList("Model courses", "Stamp rally"), shownTopics(top));
        // Two of the four cells are visible, so the offline list is a filtered view of a larger
        // grid.
        assertEquals(4, ((ViewGroup) top.findViewById(R.id.topic_grid)).getChildCount());
    }
}
