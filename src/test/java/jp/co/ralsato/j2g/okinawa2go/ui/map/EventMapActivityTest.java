/*
 * Opens the event map with an empty search condition, taps one event's marker and checks its
 * popup, then checks that touching the popup opens DetailActivity carrying that event. Markers and
 * popup text arrive asynchronously, so each step waits through SearchTestSupport.waitFor for what
 * it needs instead of asserting at once.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.mapOf;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.markerAt;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.markerPlaces;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.settle;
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

import java.util.Collections;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.DetailActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.Util.EventInfo;
import jp.co.ralsato.j2g.okinawa2go.ui.map.activity.EventMapActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition;
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport;
import stubs.maps.ShadowGoogleMap;

@RunWith(RobolectricTestRunner.class)
public class EventMapActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = SearchTestSupport.start();
    }

    @Test
    public void anEventMarkerOpensItsPopupAndThePopupTheEvent() throws Exception {
        Intent start = new Intent(app, EventMapActivity.class).putExtra("key_search_condition", new SearchCondition(Collections.emptyList()));
        EventMapActivity activity = Robolectric.buildActivity(EventMapActivity.class, start).setup().get();
        GoogleMap map = mapOf(activity);
        // Markers are placed after setup returns, so the test polls until one sits at the
        // concert's place before looking it up by its coordinates.
        waitFor(() -> markerPlaces(map).contains("26.221,127.671"));

        ShadowGoogleMap.of(map).tapMarker(markerAt(map, 26.2210, 127.6710));
        TextView address = activity.findViewById(R.id.text_view_address_popup);
        // The popup's address fills in after the tap, so its text is awaited before the title and
        // the address are compared.
        waitFor(() -> address.getText().length() > 0);
        assertEquals("Sunset Sanshin Concert", ((TextView) activity.findViewById(R.id.text_view_title_popup)).getText().toString());
        assertEquals("1-25 Wakasa, Naha", address.getText().toString());

        activity.findViewById(R.id.layout_frame_touch_overlay_popup).performClick();
        settle();
        // getNextStartedActivity takes the next recorded start off Robolectric's queue, so this is
        // the Intent the overlay click fired once settle had run the pending work.
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The event travels as a Serializable EventInfo under "extraEventInfoEventData", so it has
        // to be cast back before its name can be read.
        assertEquals("Sunset Sanshin Concert", ((EventInfo) detail.getSerializableExtra("extraEventInfoEventData")).getEventname());
    }
}
