// Stands in for the map the Google Play services app hosts behind GoogleMap: it keeps markers, polylines, tile overlays, camera, listeners and the my-location layer.
package stubs.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/**
 * The map: what it holds and how it answers, as the real host does. Camera changes report to the camera
 * listeners on the main thread after the call (moveCamera at once, animateCamera after its duration,
 * stopAnimation cancels); a marker tap calls the marker-click listener and, unless it consumes the tap,
 * centres the marker and opens its info window; the my-location layer takes fixes from the LocationSource
 * set, else from the device (LocationManager, GPS then network). Drawing and taps are MapStandInView's.
 * Tile overlays are kept but their tiles are not fetched.
 */
@Implements(value = GoogleMap.class, isInAndroidSdk = false)
public class ShadowGoogleMap {
    static final int DEFAULT_ANIMATION_MS = 300;

    @RealObject GoogleMap realMap;

    CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    float minZoom = 2f;
    float maxZoom = 21f;
    LatLngBounds targetBounds;
    final int[] padding = new int[4];
    int mapType = GoogleMap.MAP_TYPE_NORMAL;
    boolean buildingsEnabled = true;
    boolean indoorEnabled = true;
    boolean trafficEnabled;
    String contentDescription;
    UiSettings uiSettings;

    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    final List<TileOverlay> tileOverlays = new ArrayList<>();
    private int nextMarkerId;
    private int nextPolylineId;
    private int nextTileOverlayId;
    Marker infoWindowMarker;

    GoogleMap.OnCameraIdleListener cameraIdleListener;
    GoogleMap.OnCameraMoveListener cameraMoveListener;
    GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener;
    GoogleMap.OnCameraMoveCanceledListener cameraMoveCanceledListener;
    @SuppressWarnings("deprecation") GoogleMap.OnCameraChangeListener cameraChangeListener;
    GoogleMap.OnMarkerClickListener markerClickListener;
    GoogleMap.OnMapClickListener mapClickListener;
    GoogleMap.OnMapLongClickListener mapLongClickListener;
    GoogleMap.OnInfoWindowClickListener infoWindowClickListener;
    GoogleMap.InfoWindowAdapter infoWindowAdapter;
    GoogleMap.OnMyLocationButtonClickListener myLocationButtonClickListener;
    @SuppressWarnings("deprecation") GoogleMap.OnMyLocationChangeListener myLocationChangeListener;
    GoogleMap.OnPolylineClickListener polylineClickListener;

    boolean myLocationEnabled;
    private LocationSource locationSource;
    private LocationSource activeSource;
    Location myLocation;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable runningAnimation;
    private GoogleMap.CancelableCallback runningCallback;

    MapStandInView view;

    /** The map shadow behind a GoogleMap. */
    public static ShadowGoogleMap of(GoogleMap map) {
        return Shadow.extract(map);
    }

    static GoogleMap create() {
        return MapsHost.wrapper(GoogleMap.class);
    }

    // ---- size and projection ----

    int width() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : MapsHost.context().getResources().getDisplayMetrics().widthPixels;
    }

    int height() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : MapsHost.context().getResources().getDisplayMetrics().heightPixels;
    }

    Point toScreen(LatLng position) {
        return MapsHost.toScreen(position, camera, width(), height(), padding);
    }

    LatLng fromScreen(int x, int y) {
        return MapsHost.fromScreen(x, y, camera, width(), height(), padding);
    }

    // ---- camera ----

    @Implementation
    protected CameraPosition getCameraPosition() {
        MapsHost.checkMainThread();
        return camera;
    }

    @Implementation
    protected void moveCamera(CameraUpdate update) {
        MapsHost.checkMainThread();
        cancelAnimation();
        // the move is instantaneous: getCameraPosition shows it at once; the listeners hear of it after
        camera = target(update);
        redraw();
        startMove(GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        handler.post(() -> moved(null));
    }

    @Implementation
    protected void animateCamera(CameraUpdate update) {
        animateCamera(update, DEFAULT_ANIMATION_MS, null);
    }

    @Implementation
    protected void animateCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {
        animateCamera(update, DEFAULT_ANIMATION_MS, callback);
    }

    @Implementation
    protected void animateCamera(CameraUpdate update, int durationMs, GoogleMap.CancelableCallback callback) {
        MapsHost.checkMainThread();
        if (durationMs <= 0) {
            throw new IllegalArgumentException("durationMs must be positive");
        }
        cancelAnimation();
        animate(target(update), durationMs, callback, GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    @Implementation
    protected void stopAnimation() {
        MapsHost.checkMainThread();
        cancelAnimation();
    }

    private CameraPosition target(CameraUpdate update) {
        MapsHost.CameraMove move = (MapsHost.CameraMove) MapsHost.unwrap(update);
        return clamp(move.apply(this));
    }

    void animate(CameraPosition next, int durationMs, GoogleMap.CancelableCallback callback, int reason) {
        startMove(reason);
        runningCallback = callback;
        // The real map moves the camera in steps through an animation and reports each step to the
        // move listener. Here the camera, getCameraPosition included, stays where it was until the
        // whole duration has passed, then jumps to the end.
        runningAnimation = () -> {
            runningAnimation = null;
            runningCallback = null;
            finishMove(next, callback);
        };
        handler.postDelayed(runningAnimation, durationMs);
    }

    private void startMove(int reason) {
        handler.post(() -> {
            if (cameraMoveStartedListener != null) {
                cameraMoveStartedListener.onCameraMoveStarted(reason);
            }
        });
    }

    private void finishMove(CameraPosition next, GoogleMap.CancelableCallback callback) {
        camera = next;
        redraw();
        moved(callback);
    }

    @SuppressWarnings("deprecation")
    private void moved(GoogleMap.CancelableCallback callback) {
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
        if (callback != null) {
            callback.onFinish();
        }
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    private void cancelAnimation() {
        if (runningAnimation != null) {
            handler.removeCallbacks(runningAnimation);
            GoogleMap.CancelableCallback callback = runningCallback;
            runningAnimation = null;
            runningCallback = null;
            if (callback != null) {
                callback.onCancel();
            }
            if (cameraMoveCanceledListener != null) {
                cameraMoveCanceledListener.onCameraMoveCanceled();
            }
        }
    }

    /** A drag on the map (MapStandInView): the camera follows the finger at once. */
    void gestureStarted() {
        cancelAnimation();
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        }
    }

    void gestureScroll(float dx, float dy) {
        Point center = toScreen(camera.target);
        camera = clamp(new CameraPosition(fromScreen(Math.round(center.x + dx), Math.round(center.y + dy)), camera.zoom, camera.tilt, camera.bearing));
        redraw();
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }

    void gestureEnded() {
        handler.post(() -> moved(null));
    }

    private CameraPosition clamp(CameraPosition position) {
        LatLng target = position.target;
        if (targetBounds != null && !targetBounds.contains(target)) {
            target = new LatLng(Math.max(targetBounds.southwest.latitude, Math.min(targetBounds.northeast.latitude, target.latitude)),
                    Math.max(targetBounds.southwest.longitude, Math.min(targetBounds.northeast.longitude, target.longitude)));
        }
        float zoom = Math.max(minZoom, Math.min(maxZoom, position.zoom));
        float bearing = ((position.bearing % 360) + 360) % 360;
        float tilt = Math.max(0, Math.min(67.5f, position.tilt));
        return new CameraPosition(target, zoom, tilt, bearing);
    }

    @Implementation
    protected float getMaxZoomLevel() {
        // The real map gives the highest zoom that the map type and the place allow; this gives
        // the preference as set, which is 21 by default.
        return maxZoom;
    }

    @Implementation
    protected float getMinZoomLevel() {
        return minZoom;
    }

    @Implementation
    protected void setMaxZoomPreference(float zoom) {
        maxZoom = Math.max(minZoom, Math.min(21f, zoom));
    }

    @Implementation
    protected void setMinZoomPreference(float zoom) {
        minZoom = Math.min(maxZoom, Math.max(2f, zoom));
    }

    @Implementation
    protected void resetMinMaxZoomPreference() {
        minZoom = 2f;
        maxZoom = 21f;
    }

    @Implementation
    protected void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        targetBounds = bounds;
    }

    @Implementation
    protected void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        redraw();
    }

    @Implementation
    protected Projection getProjection() {
        MapsHost.checkMainThread();
        Projection projection = MapsHost.wrapper(Projection.class);
        ShadowProjection shadow = Shadow.extract(projection);
        shadow.set(camera, width(), height(), padding.clone());
        return projection;
    }

    @Implementation
    protected UiSettings getUiSettings() {
        MapsHost.checkMainThread();
        if (uiSettings == null) {
            uiSettings = MapsHost.wrapper(UiSettings.class);
            ((ShadowUiSettings) Shadow.extract(uiSettings)).map = this;
        }
        return uiSettings;
    }

    // ---- markers, lines, overlays ----

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        MapsHost.checkMainThread();
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        Marker marker = MapsHost.wrapper(Marker.class);
        ShadowMarker shadow = Shadow.extract(marker);
        shadow.init(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        redraw();
        return marker;
    }

    @Implementation
    protected Polyline addPolyline(PolylineOptions options) {
        MapsHost.checkMainThread();
        Polyline polyline = MapsHost.wrapper(Polyline.class);
        ((ShadowPolyline) Shadow.extract(polyline)).init(this, "pl" + nextPolylineId++, options);
        polylines.add(polyline);
        redraw();
        return polyline;
    }

    @Implementation
    protected TileOverlay addTileOverlay(TileOverlayOptions options) {
        MapsHost.checkMainThread();
        if (options.getTileProvider() == null) {
            throw new IllegalArgumentException("TileOverlay.Options must specify a TileProvider");
        }
        TileOverlay overlay = MapsHost.wrapper(TileOverlay.class);
        ((ShadowTileOverlay) Shadow.extract(overlay)).init(this, "to" + nextTileOverlayId++, options);
        tileOverlays.add(overlay);
        return overlay;
    }

    @Implementation
    protected void clear() {
        MapsHost.checkMainThread();
        markers.clear();
        polylines.clear();
        tileOverlays.clear();
        infoWindowMarker = null;
        redraw();
    }

    /** The markers on the map now, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** A tap on a marker, as the map takes it. */
    public void tapMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        animate(clamp(new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing)), DEFAULT_ANIMATION_MS, null,
                GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION);
        if (marker.getTitle() != null || infoWindowAdapter != null) {
            marker.showInfoWindow();
        }
    }

    /** A tap on the map away from markers. */
    public void tapMap(int x, int y) {
        if (infoWindowMarker != null) {
            infoWindowMarker = null;
            redraw();
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    /** A drag by the user that moves the camera to target (as MapStandInView does for a swipe). */
    public void swipeTo(LatLng target) {
        gestureStarted();
        Point from = toScreen(camera.target);
        Point to = toScreen(target);
        gestureScroll(to.x - from.x, to.y - from.y);
        gestureEnded();
    }

    void redraw() {
        if (view != null) {
            view.refresh();
        }
    }

    // ---- listeners and settings ----

    @Implementation
    protected void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    @Implementation
    protected void setOnCameraMoveListener(GoogleMap.OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    @Implementation
    protected void setOnCameraMoveStartedListener(GoogleMap.OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    @Implementation
    protected void setOnCameraMoveCanceledListener(GoogleMap.OnCameraMoveCanceledListener listener) {
        cameraMoveCanceledListener = listener;
    }

    @Implementation
    @SuppressWarnings("deprecation")
    protected void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    @Implementation
    protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    @Implementation
    protected void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        mapClickListener = listener;
    }

    @Implementation
    protected void setOnMapLongClickListener(GoogleMap.OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    @Implementation
    protected void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    @Implementation
    protected void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    @Implementation
    protected void setOnPolylineClickListener(GoogleMap.OnPolylineClickListener listener) {
        polylineClickListener = listener;
    }

    @Implementation
    protected void setOnMyLocationButtonClickListener(GoogleMap.OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    @Implementation
    @SuppressWarnings("deprecation")
    protected void setOnMyLocationChangeListener(GoogleMap.OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    @Implementation
    protected void setOnMapLoadedCallback(GoogleMap.OnMapLoadedCallback callback) {
        if (callback != null) {
            // The real map waits until its tiles have been drawn; this posts the callback at once,
            // whether or not there is a view.
            handler.post(callback::onMapLoaded);
        }
    }

    @Implementation
    protected void setMapType(int type) {
        mapType = type;
        redraw();
    }

    @Implementation
    protected int getMapType() {
        return mapType;
    }

    @Implementation
    protected void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    @Implementation
    protected boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    @Implementation
    protected boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        return enabled;
    }

    @Implementation
    protected boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    @Implementation
    protected void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    @Implementation
    protected boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    @Implementation
    protected void setContentDescription(String description) {
        contentDescription = description;
    }

    @Implementation
    protected boolean setMapStyle(MapStyleOptions style) {
        // The style is ignored and always reported as parsed, where the real map returns false for
        // a style it cannot parse.
        return true;
    }

    @Implementation
    protected void snapshot(GoogleMap.SnapshotReadyCallback callback) {
        snapshot(callback, null);
    }

    @Implementation
    protected void snapshot(GoogleMap.SnapshotReadyCallback callback, Bitmap bitmap) {
        // Without a view the snapshot is a blank bitmap of the map's size, not a picture of the
        // map.
        Bitmap image = bitmap != null ? bitmap : Bitmap.createBitmap(Math.max(1, width()), Math.max(1, height()), Bitmap.Config.ARGB_8888);
        if (view != null) {
            view.draw(new Canvas(image));
        }
        handler.post(() -> callback.onSnapshotReady(image));
    }

    // ---- my location ----

    @Implementation
    protected void setMyLocationEnabled(boolean enabled) {
        MapsHost.checkMainThread();
        if (enabled && locationSource == null) {
            Context context = MapsHost.context();
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
            }
        }
        myLocationEnabled = enabled;
        updateLocationLayer();
        redraw();
    }

    @Implementation
    protected boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    @Implementation
    protected void setLocationSource(LocationSource source) {
        MapsHost.checkMainThread();
        locationSource = source;
        updateLocationLayer();
    }

    @Implementation
    protected Location getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    /** Starts or stops the source of fixes, as the layer and the map view come and go. */
    void updateLocationLayer() {
        LocationSource wanted = myLocationEnabled && view != null && view.attached
                ? (locationSource != null ? locationSource : deviceSource()) : null;
        if (wanted == activeSource) {
            return;
        }
        if (activeSource != null) {
            activeSource.deactivate();
        }
        activeSource = wanted;
        if (wanted != null) {
            wanted.activate(this::onLocation);
        }
    }

    private LocationSource deviceSource;

    private LocationSource deviceSource() {
        if (deviceSource == null) {
            deviceSource = new DeviceLocationSource();
        }
        return deviceSource;
    }

    @SuppressWarnings("deprecation")
    void onLocation(Location location) {
        myLocation = location;
        if (myLocationChangeListener != null) {
            myLocationChangeListener.onMyLocationChange(location);
        }
        redraw();
    }

    /** The my-location button (shown when the layer and the button are on). */
    void myLocationButtonClicked() {
        if (myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick()) {
            return;
        }
        if (myLocation != null) {
            cancelAnimation();
            animate(clamp(new CameraPosition(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), camera.zoom, camera.tilt, camera.bearing)),
                    DEFAULT_ANIMATION_MS, null, GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION);
        }
    }

    /** The host's own source when the app sets none: the device's GPS and network fixes. */
    static final class DeviceLocationSource implements LocationSource {
        private LocationListener listener;

        @Override
        @SuppressWarnings("MissingPermission")
        public void activate(OnLocationChangedListener changed) {
            LocationManager manager = (LocationManager) MapsHost.context().getSystemService(Context.LOCATION_SERVICE);
            listener = changed::onLocationChanged;
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                if (manager.getAllProviders().contains(provider)) {
                    Location last = manager.getLastKnownLocation(provider);
                    if (last != null) {
                        changed.onLocationChanged(last);
                    }
                    manager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
                }
            }
        }

        @Override
        public void deactivate() {
            if (listener != null) {
                ((LocationManager) MapsHost.context().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
                listener = null;
            }
        }
    }
}
