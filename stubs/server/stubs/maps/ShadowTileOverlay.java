// Stands in for a tile overlay the Google Play services maps host keeps (behind TileOverlay); its tiles are not fetched.
package stubs.maps;

import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Copies the overlay's options into plain fields in init, which must run first because remove
 * reads the map.
 */
@Implements(value = TileOverlay.class, isInAndroidSdk = false)
public class ShadowTileOverlay {
    @RealObject TileOverlay realOverlay;

    ShadowGoogleMap map;
    String id;
    boolean visible;
    boolean fadeIn;
    float transparency;
    float zIndex;

    void init(ShadowGoogleMap map, String id, TileOverlayOptions options) {
        this.map = map;
        this.id = id;
        visible = options.isVisible();
        fadeIn = options.getFadeIn();
        transparency = options.getTransparency();
        zIndex = options.getZIndex();
    }

    @Implementation protected String getId() { return id; }
    @Implementation protected boolean isVisible() { return visible; }
    @Implementation protected void setVisible(boolean value) { visible = value; }
    @Implementation protected boolean getFadeIn() { return fadeIn; }
    @Implementation protected void setFadeIn(boolean value) { fadeIn = value; }
    @Implementation protected float getTransparency() { return transparency; }
    @Implementation protected void setTransparency(float value) { transparency = value; }
    @Implementation protected float getZIndex() { return zIndex; }
    @Implementation protected void setZIndex(float value) { zIndex = value; }
    /**
     * Does nothing here, while the real overlay drops its cached tiles so they are requested
     * again.
     */
    @Implementation protected void clearTileCache() {}

    @Implementation
    protected void remove() {
        map.tileOverlays.remove(realOverlay);
    }

    @Implementation
    public boolean equals(Object other) {
        return other == realOverlay;
    }

    @Implementation
    public int hashCode() {
        return System.identityHashCode(realOverlay);
    }
}
