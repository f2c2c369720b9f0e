// Stands in for the map's UI settings the Google Play services maps host keeps (behind UiSettings).
package stubs.maps;

import com.google.android.gms.maps.UiSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps each setting as a field, starting from the defaults set below, and each getter reads back
 * its own field.
 */
@Implements(value = UiSettings.class, isInAndroidSdk = false)
public class ShadowUiSettings {
    ShadowGoogleMap map;
    boolean compass = true;
    boolean myLocationButton = true;
    boolean zoomControls;
    boolean mapToolbar = true;
    boolean indoorLevelPicker = true;
    boolean scrollGestures = true;
    boolean scrollDuringRotateOrZoom = true;
    boolean zoomGestures = true;
    boolean tiltGestures = true;
    boolean rotateGestures = true;

    @Implementation protected void setCompassEnabled(boolean value) { compass = value; }
    @Implementation protected boolean isCompassEnabled() { return compass; }
    /**
     * Only this setter asks the map to redraw; the other setters just store the flag, so no
     * control is shown or hidden on screen, unlike a real map.
     */
    @Implementation protected void setMyLocationButtonEnabled(boolean value) { myLocationButton = value; map.redraw(); }
    @Implementation protected boolean isMyLocationButtonEnabled() { return myLocationButton; }
    @Implementation protected void setZoomControlsEnabled(boolean value) { zoomControls = value; }
    @Implementation protected boolean isZoomControlsEnabled() { return zoomControls; }
    @Implementation protected void setMapToolbarEnabled(boolean value) { mapToolbar = value; }
    @Implementation protected boolean isMapToolbarEnabled() { return mapToolbar; }
    @Implementation protected void setIndoorLevelPickerEnabled(boolean value) { indoorLevelPicker = value; }
    @Implementation protected boolean isIndoorLevelPickerEnabled() { return indoorLevelPicker; }
    @Implementation protected void setScrollGesturesEnabled(boolean value) { scrollGestures = value; }
    @Implementation protected boolean isScrollGesturesEnabled() { return scrollGestures; }
    @Implementation protected void setScrollGesturesEnabledDuringRotateOrZoom(boolean value) { scrollDuringRotateOrZoom = value; }
    @Implementation protected boolean isScrollGesturesEnabledDuringRotateOrZoom() { return scrollDuringRotateOrZoom; }
    @Implementation protected void setZoomGesturesEnabled(boolean value) { zoomGestures = value; }
    @Implementation protected boolean isZoomGesturesEnabled() { return zoomGestures; }
    @Implementation protected void setTiltGesturesEnabled(boolean value) { tiltGestures = value; }
    @Implementation protected boolean isTiltGesturesEnabled() { return tiltGestures; }
    @Implementation protected void setRotateGesturesEnabled(boolean value) { rotateGestures = value; }
    @Implementation protected boolean isRotateGesturesEnabled() { return rotateGestures; }

    @Implementation
    protected void setAllGesturesEnabled(boolean value) {
        scrollGestures = zoomGestures = tiltGestures = rotateGestures = value;
    }
}
