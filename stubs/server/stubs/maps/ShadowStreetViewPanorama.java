// Stands in for the Street View panorama the Google Play services app hosts behind StreetViewPanorama: the panoramas of a small data set, the one shown, its links and its camera.
package stubs.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLink;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.StreetViewSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The panoramas are those of stubs/data/streetview/panoramas.tsv. setPosition(LatLng[, radius]) shows the
 * nearest one within the radius (50 m when not given, as the real service), setPosition(id) that one; none
 * found: the location becomes null. A panorama links to the others within 100 m (with their bearing). The
 * change listener hears of each new location, the camera listener of each camera animateTo sets (after
 * its duration), both on the main thread.
 */
@Implements(value = StreetViewPanorama.class, isInAndroidSdk = false)
public class ShadowStreetViewPanorama {
    static final int DEFAULT_RADIUS_M = 50;
    static final int LINK_RADIUS_M = 100;

    StreetViewPanoramaLocation location;
    StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0f, 0f, 0f);
    StreetViewPanorama.OnStreetViewPanoramaChangeListener changeListener;
    StreetViewPanorama.OnStreetViewPanoramaCameraChangeListener cameraListener;
    StreetViewPanorama.OnStreetViewPanoramaClickListener clickListener;
    StreetViewPanorama.OnStreetViewPanoramaLongClickListener longClickListener;
    boolean userNavigation = true;
    boolean zoomGestures = true;
    boolean panningGestures = true;
    boolean streetNames = true;
    private TextView view;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The panorama shadow behind a StreetViewPanorama. */
    public static ShadowStreetViewPanorama of(StreetViewPanorama panorama) {
        return Shadow.extract(panorama);
    }

    void attach(TextView view) {
        this.view = view;
        redraw();
    }

    private void redraw() {
        if (view == null) {
            return;
        }
        view.setText(location == null ? "No Street View here"
                : String.format(Locale.US, "Street View %s (%.4f, %.4f), heading %.0f°", location.panoId,
                        location.position.latitude, location.position.longitude, camera.bearing));
    }

    static List<String[]> panoramas() {
        List<String[]> list = new ArrayList<>();
        try {
            for (String line : stubs.StubServers.lines("streetview/panoramas.tsv")) {
                if (!line.startsWith("#") && !line.isEmpty()) {
                    list.add(line.split("\t"));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    static LatLng at(String[] row) {
        return new LatLng(Double.parseDouble(row[1]), Double.parseDouble(row[2]));
    }

    static float[] distance(LatLng from, LatLng to) {
        float[] result = new float[2];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result);
        return result;
    }

    private void show(String[] row) {
        StreetViewPanoramaLocation next = null;
        if (row != null) {
            LatLng here = at(row);
            List<StreetViewPanoramaLink> links = new ArrayList<>();
            for (String[] other : panoramas()) {
                float[] d = distance(here, at(other));
                if (!other[0].equals(row[0]) && d[0] <= LINK_RADIUS_M) {
                    links.add(new StreetViewPanoramaLink(other[0], (d[1] + 360f) % 360f));
                }
            }
            next = new StreetViewPanoramaLocation(links.toArray(new StreetViewPanoramaLink[0]), here, row[0]);
        }
        location = next;
        redraw();
        StreetViewPanoramaLocation reported = next;
        handler.post(() -> {
            if (changeListener != null) {
                changeListener.onStreetViewPanoramaChange(reported);
            }
        });
    }

    @Implementation
    protected void setPosition(LatLng position) {
        setPosition(position, DEFAULT_RADIUS_M);
    }

    @Implementation
    protected void setPosition(LatLng position, int radius) {
        MapsHost.checkMainThread();
        String[] nearest = null;
        float best = Float.MAX_VALUE;
        for (String[] row : panoramas()) {
            float d = distance(position, at(row))[0];
            if (d <= radius && d < best) {
                best = d;
                nearest = row;
            }
        }
        show(nearest);
    }

    @Implementation
    protected void setPosition(LatLng position, StreetViewSource source) {
        // The source is ignored, so every panorama in the data set qualifies; the real service
        // given StreetViewSource.OUTDOOR picks outdoor panoramas only.
        setPosition(position, DEFAULT_RADIUS_M);
    }

    @Implementation
    protected void setPosition(LatLng position, int radius, StreetViewSource source) {
        // Here too the source argument has no effect on which panorama is found.
        setPosition(position, radius);
    }

    @Implementation
    protected void setPosition(String panoId) {
        MapsHost.checkMainThread();
        String[] found = null;
        for (String[] row : panoramas()) {
            if (row[0].equals(panoId)) {
                found = row;
            }
        }
        show(found);
    }

    @Implementation
    protected StreetViewPanoramaLocation getLocation() {
        MapsHost.checkMainThread();
        return location;
    }

    @Implementation
    protected StreetViewPanoramaCamera getPanoramaCamera() {
        MapsHost.checkMainThread();
        return camera;
    }

    @Implementation
    protected void animateTo(StreetViewPanoramaCamera next, long duration) {
        MapsHost.checkMainThread();
        // The camera jumps to the new value in one step once the duration has passed, while the
        // real panorama moves the camera gradually over the duration.
        handler.postDelayed(() -> {
            camera = next;
            redraw();
            if (cameraListener != null) {
                cameraListener.onStreetViewPanoramaCameraChange(next);
            }
        }, Math.max(0, duration));
    }

    @Implementation
    protected void setOnStreetViewPanoramaChangeListener(StreetViewPanorama.OnStreetViewPanoramaChangeListener listener) {
        changeListener = listener;
    }

    @Implementation
    protected void setOnStreetViewPanoramaCameraChangeListener(StreetViewPanorama.OnStreetViewPanoramaCameraChangeListener listener) {
        cameraListener = listener;
    }

    @Implementation
    protected void setOnStreetViewPanoramaClickListener(StreetViewPanorama.OnStreetViewPanoramaClickListener listener) {
        clickListener = listener;
    }

    @Implementation
    protected void setOnStreetViewPanoramaLongClickListener(StreetViewPanorama.OnStreetViewPanoramaLongClickListener listener) {
        longClickListener = listener;
    }

    @Implementation
    protected void setUserNavigationEnabled(boolean enabled) {
        userNavigation = enabled;
    }

    @Implementation
    protected boolean isUserNavigationEnabled() {
        return userNavigation;
    }

    @Implementation
    protected void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    @Implementation
    protected boolean isZoomGesturesEnabled() {
        return zoomGestures;
    }

    @Implementation
    protected void setPanningGesturesEnabled(boolean enabled) {
        panningGestures = enabled;
    }

    @Implementation
    protected boolean isPanningGesturesEnabled() {
        return panningGestures;
    }

    @Implementation
    protected void setStreetNamesEnabled(boolean enabled) {
        streetNames = enabled;
    }

    @Implementation
    protected boolean isStreetNamesEnabled() {
        return streetNames;
    }
}
