/*
 * Follows a spot from its detail screen into StreetViewActivity and checks that the panorama and
 * the small map agree. The test opens spot 2003's detail and picks the fourth menu entry to start
 * Street View. It builds that screen from the captured intent, then reads the panorama and
 * GoogleMap through the shadow fragment helpers. The map must carry exactly one marker titled with
 * the spot name. Its camera must be centred on the panorama's position and turned to the
 * panorama's bearing.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.streetview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.TestHost;
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.DetailActivity;
import stubs.maps.ShadowGoogleMap;
import stubs.maps.ShadowStreetViewPanoramaFragment;
import stubs.maps.ShadowSupportMapFragment;

@RunWith(RobolectricTestRunner.class)
public class StreetViewActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestHost.prepare();
    }

    @Test
    public void streetViewOfASpotShowsTheNearestPanoramaTurnedToTheSpotWithTheMapFollowing() throws Exception {
        Intent intent = new Intent(app, DetailActivity.class)
                .putExtra("extraContentsItemId", "2003").putExtra("extraContentsSearchType", 1);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // One second of looper time lets the detail screen load item 2003 before its menu is
        // opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        detail.findViewById(R.id.detailMenuButton).performClick();
        detail.findViewById(R.id.detailMenu4).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(StreetViewActivity.class.getName(), next.getComponent().getClassName());

        StreetViewActivity activity = Robolectric.buildActivity(StreetViewActivity.class, next).setup().get();
        // Three seconds of looper time give the panorama and map callbacks time to run, so the
        // location and camera are set before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The panorama fragment is looked up through the platform FragmentManager and the map
        // through the support one, matching the two fragment classes being cast to.
        StreetViewPanorama panorama = ShadowStreetViewPanoramaFragment.panoramaOf(
                (StreetViewPanoramaFragment) activity.getFragmentManager().findFragmentById(R.id.streetviewpanorama));
        GoogleMap map = ShadowSupportMapFragment.mapOf(
                (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.streetviewmap));
        assertEquals("PANO-KOKUSAI-1", panorama.getLocation().panoId);
        List<Marker> markers = ShadowGoogleMap.of(map).getMarkers();
        assertEquals(1, markers.size());
        assertEquals("Kokusai Street", markers.get(0).getTitle());
        // The map follows the panorama: same target position, and a bearing equal within 0.01
        // degrees because the values are floats.
        assertEquals(panorama.getLocation().position, map.getCameraPosition().target);
        assertEquals(panorama.getPanoramaCamera().bearing, map.getCameraPosition().bearing, 0.01);
    }
}
