/*
 * Covers the spot map opened with an empty search condition. One test follows a spot marker's
 * popup to the DetailActivity it opens. The other presses the location button, which should turn
 * the camera to the device's position and compass heading, and then back to north on a second
 * press. openMap is the shared entry point and waits until the Kokusai Street marker is placed, so
 * both tests begin with markers loaded. The compass test feeds accelerometer and magnetic readings
 * through the sensor shadow with sense, after the activity has registered its listeners.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.mapOf;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.markerAt;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.markerPlaces;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.settle;
import static jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport.waitFor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.Collections;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.DetailActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.map.activity.SpotMapActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition;
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTestSupport;
import stubs.maps.ShadowGoogleMap;

@RunWith(RobolectricTestRunner.class)
public class SpotMapActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = SearchTestSupport.start();
    }

    private SpotMapActivity openMap() throws InterruptedException {
        Intent start = new Intent(app, SpotMapActivity.class).putExtra("key_search_condition", new SearchCondition(Collections.emptyList()));
        SpotMapActivity activity = Robolectric.buildActivity(SpotMapActivity.class, start).setup().get();
        // Markers load after setup, so this polls for the marker the first test taps rather than
        // handing back an empty map.
        waitFor(() -> markerPlaces(mapOf(activity)).contains("26.215,127.687"));
        return activity;
    }

    @Test
    public void aSpotMarkerOpensItsPopupAndThePopupItsDetail() throws Exception {
        SpotMapActivity activity = openMap();
        GoogleMap map = mapOf(activity);

        ShadowGoogleMap.of(map).tapMarker(markerAt(map, 26.2150, 127.6870));
        settle();
        assertEquals("Kokusai Street", ((TextView) activity.findViewById(R.id.text_view_title_popup)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.text_view_address_popup)).getText().toString().contains("Makishi"));

        activity.findViewById(R.id.layout_frame_touch_overlay_popup).performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2003", detail.getStringExtra("extraContentsItemId"));
        // getIntExtra falls back to 0 here, so a missing "extraContentsSearchType" fails the check
        // just as a wrong value does.
        assertEquals(1, detail.getIntExtra("extraContentsSearchType", 0));
    }

    @Test
    public void theLocationButtonTurnsTheMapToTheCompassAtTheDeviceAndBackNorth() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(26.2125);
        here.setLongitude(127.6811);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // This last known GPS fix is where the camera is expected to centre after the location
        // button is pressed.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Both sensor types are added so that getDefaultSensor returns them, which sense relies on
        // to pick the sensor it sends from.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        SpotMapActivity activity = openMap();
        GoogleMap map = mapOf(activity);
        // setupView registers a listener that is still null: a device refuses it, the shadow keeps it
        sensors.unregisterListener((SensorEventListener) null);

        activity.findViewById(R.id.button_map_location).performClick();
        // the phone lies flat, its top towards the east
        sense(sensors, Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        sense(sensors, Sensor.TYPE_MAGNETIC_FIELD, -22f, 0f, -40f);
        settle();
        CameraPosition heading = map.getCameraPosition();
        assertEquals(90f, heading.bearing, 0.01f);
        // Following the heading is also expected to tilt the camera to 30 degrees and centre it on
        // the last known fix.
        assertEquals(30f, heading.tilt, 0.01f);
        assertEquals(26.2125, heading.target.latitude, 1e-6);
        assertEquals(127.6811, heading.target.longitude, 1e-6);

        activity.findViewById(R.id.button_map_location).performClick();
        settle();
        // A second press is expected to undo both bearing and tilt, leaving the map north up and
        // flat.
        assertEquals(0f, map.getCameraPosition().bearing, 0.01f);
        assertEquals(0f, map.getCameraPosition().tilt, 0.01f);
    }

    /**
     * Builds one event with the three values for the default sensor of the type and delivers it to
     * the listeners the shadow holds for that sensor. The type must already have been added with
     * addSensor, or getDefaultSensor gives null.
     */
    private static void sense(SensorManager sensors, int type, float x, float y, float z) {
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{x, y, z}).build(), sensor);
    }
}
