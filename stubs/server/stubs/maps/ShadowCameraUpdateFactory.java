// Stands in for the maps host's camera-update factory (Google Play services maps): each CameraUpdate carries the move it names.
package stubs.maps;

import android.graphics.Point;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CameraUpdateFactory.class, isInAndroidSdk = false)
public class ShadowCameraUpdateFactory {

    /**
     * The real factory throws until the maps library has been initialized; here an update can be
     * made at any time.
     */
    static CameraUpdate update(MapsHost.CameraMove move) {
        return MapsHost.wrapper(CameraUpdate.class, ObjectWrapper.wrap(move));
    }

    @Implementation
    protected static CameraUpdate newCameraPosition(CameraPosition position) {
        return update(map -> position);
    }

    @Implementation
    protected static CameraUpdate newLatLng(LatLng target) {
        return update(map -> new CameraPosition(target, map.camera.zoom, map.camera.tilt, map.camera.bearing));
    }

    @Implementation
    protected static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return update(map -> new CameraPosition(target, zoom, map.camera.tilt, map.camera.bearing));
    }

    @Implementation
    protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // The real map throws when it has not been laid out yet; this uses the display size
        // instead. The fitted camera also keeps its bearing, where the real one has bearing 0.
        return update(map -> MapsHost.fit(bounds, map.width(), map.height(), padding, map.camera, map.minZoom, map.maxZoom));
    }

    @Implementation
    protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return update(map -> MapsHost.fit(bounds, width, height, padding, map.camera, map.minZoom, map.maxZoom));
    }

    @Implementation
    protected static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return update(map -> {
            Point center = map.toScreen(map.camera.target);
            LatLng target = map.fromScreen(Math.round(center.x + xPixel), Math.round(center.y + yPixel));
            return new CameraPosition(target, map.camera.zoom, map.camera.tilt, map.camera.bearing);
        });
    }

    @Implementation
    protected static CameraUpdate zoomBy(float amount) {
        return update(map -> new CameraPosition(map.camera.target, map.camera.zoom + amount, map.camera.tilt, map.camera.bearing));
    }

    @Implementation
    protected static CameraUpdate zoomBy(float amount, Point focus) {
        return update(map -> {
            // the position under focus stays under it
            LatLng under = map.fromScreen(focus.x, focus.y);
            CameraPosition zoomed = new CameraPosition(map.camera.target, map.camera.zoom + amount, map.camera.tilt, map.camera.bearing);
            Point moved = MapsHost.toScreen(under, zoomed, map.width(), map.height(), map.padding);
            Point center = MapsHost.toScreen(zoomed.target, zoomed, map.width(), map.height(), map.padding);
            LatLng target = MapsHost.fromScreen(center.x + moved.x - focus.x, center.y + moved.y - focus.y, zoomed, map.width(), map.height(), map.padding);
            return new CameraPosition(target, zoomed.zoom, zoomed.tilt, zoomed.bearing);
        });
    }

    @Implementation
    protected static CameraUpdate zoomIn() {
        return zoomBy(1);
    }

    @Implementation
    protected static CameraUpdate zoomOut() {
        return zoomBy(-1);
    }

    @Implementation
    protected static CameraUpdate zoomTo(float zoom) {
        return update(map -> new CameraPosition(map.camera.target, zoom, map.camera.tilt, map.camera.bearing));
    }
}
