/*
 * Opens the map of model course "4001" and checks that its pins and its line follow the course's
 * spots in order, that a pin's popup leads to that spot's DetailActivity, and that the Spots
 * button adds the surrounding spots and takes them away again. Markers and the polyline are read
 * through ShadowGoogleMap.of(map). The course is drawn by the time settle returns, while the extra
 * spots load later and are polled for.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.mapOf;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.markerPlaces;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.settle;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.waitFor;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.DetailActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.map.activity.ModelCourseMapActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport;
import stubs.maps.ShadowGoogleMap;

@RunWith(RobolectricTestRunner.class)
public class ModelCourseMapActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = SearchTestSupport.start();
    }

    @Test
    public void theCoursePinsAndLineFollowItsSpotsInOrderAndAPinOpensItsSpot() throws Exception {
        Intent start = new Intent(app, ModelCourseMapActivity.class)
                .putExtra("extraContentsItemId", "4001").putExtra("extraTitle", "A day in Naha");
        ModelCourseMapActivity activity = Robolectric.buildActivity(ModelCourseMapActivity.class, start).setup().get();
        settle();
        GoogleMap map = mapOf(activity);
        ShadowGoogleMap host = ShadowGoogleMap.of(map);

        // Titles are collected in the order the map holds the markers, and the assertion requires
        // that order to be the course order.
        List<String> pins = new ArrayList<>();
        for (Marker marker : host.getMarkers()) {
            pins.add(marker.getTitle());
        }
        assertEquals(Arrays.asList("Shurijo Castle Park", "Okinawa Prefectural Museum", "Makishi Public Market"), pins);
        // the course's spots keep their places as Float
        List<String> line = new ArrayList<>();
        for (LatLng point : host.getPolylines().get(0).getPoints()) {
            // Narrowing back to float makes the text match the literals: a float such as 26.217f,
            // once widened to double, prints with trailing digits that are not in the literal,
            // while the float itself prints as 26.217.
            line.add((float) point.latitude + "," + (float) point.longitude);
        }
        assertEquals(Arrays.asList("26.217,127.7195", "26.227,127.695", "26.214,127.69"), line);

        // Index 1 is the middle spot, so its popup and its detail are expected to be the museum
        // and item "2002".
        host.tapMarker(host.getMarkers().get(1));
        settle();
        assertEquals("Okinawa Prefectural Museum", ((TextView) activity.findViewById(R.id.text_view_title_popup)).getText().toString());
        activity.findViewById(R.id.layout_frame_touch_overlay_popup).performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2002", detail.getStringExtra("extraContentsItemId"));

        // the spots around the course come and go with the Spots button; the course stays
        activity.findViewById(R.id.button_spot_display).performClick();
        // The first press adds 8 surrounding spots to the 3 course pins, 11 markers in all, and
        // they arrive asynchronously.
        waitFor(() -> markerPlaces(map).size() == 11);
        assertEquals(11, markerPlaces(map).size());
        activity.findViewById(R.id.button_spot_display).performClick();
        settle();
        assertEquals(3, markerPlaces(map).size());
    }
}
