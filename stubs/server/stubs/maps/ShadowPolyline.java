// Stands in for a polyline the Google Play services maps host keeps and draws (behind Polyline).
package stubs.maps;

import com.google.android.gms.maps.model.Cap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

@Implements(value = Polyline.class, isInAndroidSdk = false)
public class ShadowPolyline {
    @RealObject Polyline realPolyline;

    ShadowGoogleMap map;
    String id;
    List<LatLng> points;
    int color;
    float width;
    boolean visible;
    boolean geodesic;
    boolean clickable;
    float zIndex;
    int jointType;
    List<PatternItem> pattern;
    Cap startCap;
    Cap endCap;
    Object tag;

    void init(ShadowGoogleMap map, String id, PolylineOptions options) {
        this.map = map;
        this.id = id;
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
        visible = options.isVisible();
        geodesic = options.isGeodesic();
        clickable = options.isClickable();
        zIndex = options.getZIndex();
        jointType = options.getJointType();
        pattern = options.getPattern();
        startCap = options.getStartCap();
        endCap = options.getEndCap();
    }

    private void changed() {
        MapsHost.checkMainThread();
        map.redraw();
    }

    @Implementation protected String getId() { return id; }
    @Implementation protected List<LatLng> getPoints() { return new ArrayList<>(points); }
    @Implementation protected void setPoints(List<LatLng> value) { points = new ArrayList<>(value); changed(); }
    @Implementation protected int getColor() { return color; }
    @Implementation protected void setColor(int value) { color = value; changed(); }
    @Implementation protected float getWidth() { return width; }
    @Implementation protected void setWidth(float value) { width = value; changed(); }
    @Implementation protected boolean isVisible() { return visible; }
    @Implementation protected void setVisible(boolean value) { visible = value; changed(); }
    @Implementation protected boolean isGeodesic() { return geodesic; }
    @Implementation protected void setGeodesic(boolean value) { geodesic = value; changed(); }
    @Implementation protected boolean isClickable() { return clickable; }
    @Implementation protected void setClickable(boolean value) { clickable = value; }
    @Implementation protected float getZIndex() { return zIndex; }
    @Implementation protected void setZIndex(float value) { zIndex = value; changed(); }
    @Implementation protected int getJointType() { return jointType; }
    @Implementation protected void setJointType(int value) { jointType = value; }
    @Implementation protected List<PatternItem> getPattern() { return pattern; }
    @Implementation protected void setPattern(List<PatternItem> value) { pattern = value; changed(); }
    @Implementation protected Cap getStartCap() { return startCap; }
    @Implementation protected void setStartCap(Cap value) { startCap = value; }
    @Implementation protected Cap getEndCap() { return endCap; }
    @Implementation protected void setEndCap(Cap value) { endCap = value; }
    @Implementation protected Object getTag() { return tag; }
    @Implementation protected void setTag(Object value) { tag = value; }

    @Implementation
    protected void remove() {
        MapsHost.checkMainThread();
        map.polylines.remove(realPolyline);
        map.redraw();
    }

    /**
     * This is equal only to this very Polyline object; the real Polyline compares the underlying
     * map polyline, so two wrappers of one polyline are equal there.
     */
    @Implementation
    public boolean equals(Object other) {
        return other == realPolyline;
    }

    @Implementation
    public int hashCode() {
        return System.identityHashCode(realPolyline);
    }
}
