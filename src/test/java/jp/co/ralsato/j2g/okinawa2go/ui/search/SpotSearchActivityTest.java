/*
 * Narrows the spot map from its search screen by a sub-category and a keyword. It checks both the
 * returned condition and the markers left on the map. The map starts with an empty condition, and
 * its search field starts the spot search screen for result. The test reads the SearchCondition
 * out of that screen's result intent, then hands the same intent back to the map. The map must
 * then keep a spot matching both filters and drop one that matches neither.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.mapOf;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.markerPlaces;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.settle;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.tapCategory;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.ui.map.activity.SpotMapActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.search.activity.SpotSearchActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemCategory;

@RunWith(RobolectricTestRunner.class)
public class SpotSearchActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = SearchTestSupport.start();
    }

    @Test
    public void searchFromTheMapNarrowsItsSpotsToTheChosenCategoryAndKeyword() throws Exception {
        Intent start = new Intent(app, SpotMapActivity.class).putExtra("key_search_condition", new SearchCondition(Collections.emptyList()));
        SpotMapActivity map = Robolectric.buildActivity(SpotMapActivity.class, start).setup().get();
        // settle runs 12 rounds of 250 ms looper time and 50 ms sleep, 3 s of app time; the marker
        // checks right after need the first load done by then.
        settle();
        GoogleMap googleMap = mapOf(map);
        assertTrue(markerPlaces(googleMap).contains("26.215,127.687"));   // Kokusai Street
        assertTrue(markerPlaces(googleMap).contains("26.214,127.69"));    // Makishi Public Market

        map.findViewById(R.id.search_field).performClick();
        Intent toSearch = shadowOf(map).getNextStartedActivityForResult().intent;
        // The map's search field must lead to the spot search screen, not to another kind of
        // search.
        assertEquals(SpotSearchActivity.class.getName(), toSearch.getComponent().getClassName());
        SpotSearchActivity search = Robolectric.buildActivity(SpotSearchActivity.class, toSearch).setup().get();
        settle();
        tapCategory(search, "Food and drink", "Okinawan food");
        ((EditText) search.findViewById(R.id.edit_text_search)).setText("market");
        search.findViewById(R.id.button_search_confirm).performClick();

        // 100 is the result code the map is handed later; the search screen must set it when
        // confirm is tapped.
        assertEquals(100, shadowOf(search).getResultCode());
        // The condition is read from the result intent under the same key the map was started
        // with, before the map ever sees it.
        SearchCondition condition = (SearchCondition) shadowOf(search).getResultIntent().getSerializableExtra("key_search_condition");
        SearchItemCategory category = condition.getCategory().get(0);
        // The tapped sub-category is carried as its id; "Okinawan food" under "Food and drink"
        // must come back as 1201.
        assertEquals("1201", category.getCategoryId());
        // The typed keyword comes back as free text exactly as entered.
        assertEquals("market", condition.getSearchStringAsFreeText());

        shadowOf(map).receiveResult(toSearch, 100, shadowOf(search).getResultIntent());
        settle();
        // After the reload, Makishi Public Market stays, since it passes both the category and
        // "market", while Kokusai Street is filtered out.
        assertTrue(markerPlaces(googleMap).contains("26.214,127.69"));
        assertTrue(!markerPlaces(googleMap).contains("26.215,127.687"));
    }
}
