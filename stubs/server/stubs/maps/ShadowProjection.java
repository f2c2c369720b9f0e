// Stands in for the map projection the Google Play services maps host computes (behind Projection): Web Mercator for the camera when it was taken.
package stubs.maps;

import android.graphics.Point;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Answers projection queries for the camera, view size and padding stored by set, converting
 * through MapsHost; the visible region is built from the four full-view corners.
 */
@Implements(value = Projection.class, isInAndroidSdk = false)
public class ShadowProjection {
    private CameraPosition camera;
    private int width;
    private int height;
    private int[] padding;

    void set(CameraPosition camera, int width, int height, int[] padding) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    @Implementation
    protected Point toScreenLocation(LatLng location) {
        return MapsHost.toScreen(location, camera, width, height, padding);
    }

    @Implementation
    protected LatLng fromScreenLocation(Point point) {
        return MapsHost.fromScreen(point.x, point.y, camera, width, height, padding);
    }

    @Implementation
    protected VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLngBounds bounds = LatLngBounds.builder().include(nearLeft).include(nearRight).include(farLeft).include(farRight).build();
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
