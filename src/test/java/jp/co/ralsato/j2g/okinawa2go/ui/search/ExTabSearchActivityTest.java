/*
 * Opens the spot map as a feature tab for one category. It checks the tab's own markers, then
 * narrows them from that tab's search screen. The tab category id and an empty condition go in
 * through the start intent. The search screen is built from the intent the map's search field
 * starts for result. Its result is handed back with code 100, and the test then polls the map
 * until the narrowed markers are shown and reads the label above the map.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.mapOf;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.markerPlaces;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.settle;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.tapCategory;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.waitFor;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.ui.map.activity.SpotMapActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.search.activity.ExTabSearchActivity;

@RunWith(RobolectricTestRunner.class)
public class ExTabSearchActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = SearchTestSupport.start();
    }

    @Test
    public void featureTabMapShowsItsCategoryAndItsSearchNarrowsToASubCategory() throws Exception {
        // Besides the empty condition, the start intent carries the tab's category id; this alone
        // limits the first markers to that category.
        Intent start = new Intent(app, SpotMapActivity.class)
                .putExtra("key_ex_tab_category_id", "1001")
                .putExtra("key_search_condition", new SearchCondition(Arrays.asList()));
        SpotMapActivity map = Robolectric.buildActivity(SpotMapActivity.class, start).setup().get();
        GoogleMap googleMap = mapOf(map);
        waitFor(() -> markerPlaces(googleMap).size() == 4);   // the four sightseeing spots around Naha

        map.findViewById(R.id.search_field).performClick();
        Intent toSearch = shadowOf(map).getNextStartedActivityForResult().intent;
        // The extra-tab search screen is built from the recorded intent, so it receives the tab
        // category the map passed on.
        ExTabSearchActivity search = Robolectric.buildActivity(ExTabSearchActivity.class, toSearch).setup().get();
        settle();
        // the tab's category comes in as both its sub-categories; the user drops one
        tapCategory(search, "Sightseeing", "Castles and history");
        search.findViewById(R.id.button_search_confirm).performClick();
        // Code 100 is passed straight back with the search's result intent; the test does not
        // check the search screen's own result code here.
        shadowOf(map).receiveResult(toSearch, 100, shadowOf(search).getResultIntent());
        // Polled until the map has reloaded with the narrowed condition, which takes it from four
        // markers to two.
        waitFor(() -> markerPlaces(googleMap).size() == 2);
        // Okinawa Prefectural Museum and Tsuboya Pottery Street
        assertEquals(new HashSet<>(Arrays.asList("26.227,127.695", "26.213,127.692")), new HashSet<>(markerPlaces(googleMap)));
        // The label above the map names the one sub-category left after the tap, so the returned
        // condition holds just that entry.
        assertEquals("Museums and crafts", ((TextView) map.findViewById(R.id.search_text_on_map)).getText().toString());
    }
}
