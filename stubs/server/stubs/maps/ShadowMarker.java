// Stands in for a marker the Google Play services maps host keeps (behind Marker).
package stubs.maps;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = Marker.class, isInAndroidSdk = false)
public class ShadowMarker {
    @RealObject Marker realMarker;

    ShadowGoogleMap map;
    String id;
    LatLng position;
    String title;
    String snippet;
    BitmapDescriptor icon;
    float anchorU;
    float anchorV;
    float infoWindowAnchorU;
    float infoWindowAnchorV;
    boolean visible;
    boolean draggable;
    boolean flat;
    float rotation;
    float alpha;
    float zIndex;
    Object tag;

    void init(ShadowGoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        infoWindowAnchorU = options.getInfoWindowAnchorU();
        infoWindowAnchorV = options.getInfoWindowAnchorV();
        visible = options.isVisible();
        draggable = options.isDraggable();
        flat = options.isFlat();
        rotation = options.getRotation();
        alpha = options.getAlpha();
        zIndex = options.getZIndex();
    }

    private void changed() {
        MapsHost.checkMainThread();
        map.redraw();
    }

    @Implementation
    protected String getId() {
        return id;
    }

    @Implementation
    protected LatLng getPosition() {
        return position;
    }

    @Implementation
    protected void setPosition(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        position = latLng;
        changed();
    }

    @Implementation
    protected String getTitle() {
        return title;
    }

    @Implementation
    protected void setTitle(String value) {
        title = value;
        changed();
    }

    @Implementation
    protected String getSnippet() {
        return snippet;
    }

    @Implementation
    protected void setSnippet(String value) {
        snippet = value;
        changed();
    }

    @Implementation
    protected void setIcon(BitmapDescriptor value) {
        icon = value;
        changed();
    }

    @Implementation
    protected void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        changed();
    }

    @Implementation
    protected void setInfoWindowAnchor(float u, float v) {
        infoWindowAnchorU = u;
        infoWindowAnchorV = v;
        changed();
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }

    @Implementation
    protected void setVisible(boolean value) {
        visible = value;
        if (!value && map.infoWindowMarker == realMarker) {
            map.infoWindowMarker = null;
        }
        changed();
    }

    @Implementation
    protected boolean isDraggable() {
        return draggable;
    }

    @Implementation
    protected void setDraggable(boolean value) {
        draggable = value;
    }

    @Implementation
    protected boolean isFlat() {
        return flat;
    }

    @Implementation
    protected void setFlat(boolean value) {
        flat = value;
    }

    @Implementation
    protected float getRotation() {
        return rotation;
    }

    @Implementation
    protected void setRotation(float value) {
        rotation = value;
        changed();
    }

    @Implementation
    protected float getAlpha() {
        return alpha;
    }

    @Implementation
    protected void setAlpha(float value) {
        alpha = value;
        changed();
    }

    @Implementation
    protected float getZIndex() {
        return zIndex;
    }

    @Implementation
    protected void setZIndex(float value) {
        zIndex = value;
        changed();
    }

    @Implementation
    protected Object getTag() {
        return tag;
    }

    @Implementation
    protected void setTag(Object value) {
        tag = value;
    }

    @Implementation
    protected void remove() {
        MapsHost.checkMainThread();
        map.markers.remove(realMarker);
        if (map.infoWindowMarker == realMarker) {
            map.infoWindowMarker = null;
        }
        map.redraw();
    }

    @Implementation
    protected void showInfoWindow() {
        MapsHost.checkMainThread();
        if (visible && map.markers.contains(realMarker)) {
            map.infoWindowMarker = realMarker;
            map.redraw();
        }
    }

    @Implementation
    protected void hideInfoWindow() {
        MapsHost.checkMainThread();
        if (map.infoWindowMarker == realMarker) {
            map.infoWindowMarker = null;
            map.redraw();
        }
    }

    @Implementation
    protected boolean isInfoWindowShown() {
        return map.infoWindowMarker == realMarker;
    }

    /**
     * This is equal only to this very Marker object; the real Marker compares the underlying map
     * marker, so two Marker wrappers of one marker are equal there.
     */
    @Implementation
    public boolean equals(Object other) {
        return other == realMarker;
    }

    @Implementation
    public int hashCode() {
        return System.identityHashCode(realMarker);
    }
}
