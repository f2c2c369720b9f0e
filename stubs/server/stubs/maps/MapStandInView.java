// Stands in for the map view the Google Play services app draws inside SupportMapFragment: a plain drawing of the map's camera, lines, markers and info window, taking taps and drags.
package stubs.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.robolectric.shadow.api.Shadow;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * No tiles: a plain ground with the tile grid, the polylines, the my-location dot and a caption with the
 * camera. Each visible marker is a small view (its icon over its title, or its id when it has no title) that
 * a tap (or a click by text) hands to the map; the open info window is a view that takes its click; a tap
 * elsewhere is a map click at that point (a click on the view itself: at the centre); a drag pans the map
 * as a user's gesture. The my-location button shows while the layer and the button are on.
 */
public class MapStandInView extends FrameLayout {
    private ShadowGoogleMap map;
    private final Map<Marker, TextView> markerViews = new LinkedHashMap<>();
    private View infoWindow;
    private Marker infoWindowFor;
    private final Button myLocationButton;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private float downX = -1;
    private float downY = -1;
    private float lastX;
    private float lastY;
    private boolean dragging;
    boolean attached;

    public MapStandInView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        myLocationButton = new Button(context);
        myLocationButton.setText("Go to my location");
        myLocationButton.setOnClickListener(v -> map.myLocationButtonClicked());
        addView(myLocationButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    void attach(ShadowGoogleMap map) {
        if (map.view != null && map.view != this) {
            map.view.map = null;
        }
        this.map = map;
        map.view = this;
        refresh();
    }

    /** Brings the child views in line with the map's markers and info window, and redraws. */
    void refresh() {
        if (map == null) {
            return;
        }
        for (Marker gone : markerViews.keySet().toArray(new Marker[0])) {
            if (!map.markers.contains(gone)) {
                removeView(markerViews.remove(gone));
            }
        }
        for (Marker marker : map.markers) {
            ShadowMarker shadow = Shadow.extract(marker);
            TextView view = markerViews.get(marker);
            if (view == null) {
                view = new TextView(getContext());
                view.setGravity(Gravity.CENTER_HORIZONTAL);
                view.setTextSize(10);
                view.setOnClickListener(v -> map.tapMarker(marker));
                markerViews.put(marker, view);
                addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            // Each marker carries its title, or its id, as a text label under the icon. Google
            // Maps draws no such label and shows the title only in the info window. Marker
            // rotation and z-index are not applied: children stack in the order they were added.
            view.setText(shadow.title != null ? shadow.title : shadow.id);
            Bitmap icon = shadow.icon != null ? ((MapsHost.Icon) MapsHost.unwrap(shadow.icon)).load(getContext())
                    : new MapsHost.Icon(null, 0, null, null, 0).load(getContext());
            BitmapDrawable drawable = new BitmapDrawable(getResources(), icon);
            drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
            view.setCompoundDrawables(null, drawable, null, null);
            view.setAlpha(shadow.alpha);
            view.setTag(icon);
            view.setVisibility(shadow.visible ? VISIBLE : GONE);
        }
        if (infoWindowFor != map.infoWindowMarker) {
            if (infoWindow != null) {
                removeView(infoWindow);
                infoWindow = null;
            }
            infoWindowFor = map.infoWindowMarker;
            if (infoWindowFor != null) {
                infoWindow = infoWindow(infoWindowFor);
                if (infoWindow != null) {
                    Marker marker = infoWindowFor;
                    infoWindow.setOnClickListener(v -> {
                        if (map.infoWindowClickListener != null) {
                            map.infoWindowClickListener.onInfoWindowClick(marker);
                        }
                    });
                    // The info window is a live child view, so its children can take touches and
                    // change later. Google Maps draws the adapter's view once as an image and
                    // reports only clicks on the whole window.
                    addView(infoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }
            }
        }
        myLocationButton.setVisibility(map.myLocationEnabled && (map.uiSettings == null
                || ((ShadowUiSettings) Shadow.extract(map.uiSettings)).myLocationButton) ? VISIBLE : GONE);
        myLocationButton.bringToFront();
        requestLayout();
        invalidate();
    }

    private View infoWindow(Marker marker) {
        GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
        if (adapter != null) {
            View window = adapter.getInfoWindow(marker);
            if (window != null) {
                return window;
            }
        }
        View contents = adapter != null ? adapter.getInfoContents(marker) : null;
        if (contents == null) {
            if (marker.getTitle() == null) {
                return null;
            }
            LinearLayout text = new LinearLayout(getContext());
            text.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(getContext());
            title.setText(marker.getTitle());
            title.setTextColor(Color.BLACK);
            text.addView(title);
            if (marker.getSnippet() != null) {
                TextView snippet = new TextView(getContext());
                snippet.setText(marker.getSnippet());
                snippet.setTextColor(Color.DKGRAY);
                text.addView(snippet);
            }
            contents = text;
        }
        FrameLayout frame = new FrameLayout(getContext());
        frame.setBackgroundColor(Color.WHITE);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        frame.setPadding(pad, pad, pad, pad);
        frame.addView(contents);
        return frame;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (map == null) {
            return;
        }
        for (Map.Entry<Marker, TextView> entry : markerViews.entrySet()) {
            ShadowMarker shadow = Shadow.extract(entry.getKey());
            TextView view = entry.getValue();
            Bitmap icon = (Bitmap) view.getTag();
            Point point = map.toScreen(shadow.position);
            int w = view.getMeasuredWidth();
            int h = view.getMeasuredHeight();
            int x = Math.round(point.x - (w / 2f + (shadow.anchorU - 0.5f) * icon.getWidth()));
            int y = Math.round(point.y - view.getPaddingTop() - shadow.anchorV * icon.getHeight());
            view.layout(x, y, x + w, y + h);
            if (entry.getKey() == infoWindowFor && infoWindow != null) {
                int iw = infoWindow.getMeasuredWidth();
                int ih = infoWindow.getMeasuredHeight();
                int ix = Math.round(x + w / 2f + (shadow.infoWindowAnchorU - 0.5f) * icon.getWidth() - iw / 2f);
                int iy = Math.round(y + view.getPaddingTop() + shadow.infoWindowAnchorV * icon.getHeight()) - ih;
                infoWindow.layout(ix, iy, ix + iw, iy + ih);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        canvas.drawColor(map.mapType == GoogleMap.MAP_TYPE_NONE ? Color.LTGRAY
                : map.mapType == GoogleMap.MAP_TYPE_SATELLITE || map.mapType == GoogleMap.MAP_TYPE_HYBRID ? Color.rgb(70, 100, 70) : Color.rgb(234, 230, 220));
        // the tile grid, so that moves show
        double tile = 256.0 * getResources().getDisplayMetrics().density;
        Point origin = map.toScreen(new LatLng(0, 0));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.rgb(210, 205, 195));
        for (double x = ((origin.x % tile) + tile) % tile; x < width; x += tile) {
            canvas.drawLine((float) x, 0, (float) x, height, paint);
        }
        for (double y = ((origin.y % tile) + tile) % tile; y < height; y += tile) {
            canvas.drawLine(0, (float) y, width, (float) y, paint);
        }
        for (Polyline polyline : map.polylines) {
            ShadowPolyline line = Shadow.extract(polyline);
            if (!line.visible || line.points.size() < 2) {
                continue;
            }
            // Lines are joined straight between projected points, with only colour and width
            // applied. The real map bends geodesic polylines along great circles and applies
            // patterns and joint types.
            Path path = new Path();
            for (int i = 0; i < line.points.size(); i++) {
                Point p = map.toScreen(line.points.get(i));
                if (i == 0) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
            }
            paint.setColor(line.color);
            paint.setStrokeWidth(line.width);
            canvas.drawPath(path, paint);
        }
        // Only the dot is drawn. The real my-location layer also draws the accuracy circle around
        // the fix and the bearing.
        if (map.myLocationEnabled && map.myLocation != null) {
            Point p = map.toScreen(new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude()));
            float r = 7 * getResources().getDisplayMetrics().density;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(p.x, p.y, r + 3, paint);
            paint.setColor(Color.rgb(66, 133, 244));
            canvas.drawCircle(p.x, p.y, r, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(11 * getResources().getDisplayMetrics().density);
        canvas.drawText(String.format(Locale.US, "map stand-in  %.5f, %.5f  zoom %.1f", map.camera.target.latitude,
                map.camera.target.longitude, map.camera.zoom), 8, height - 8, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) {
            return false;
        }
        // Only one-finger drags and taps are handled. Pinch and double-tap zoom, rotate, tilt and
        // fling, which the real map handles when their UiSettings flags are on, have no effect
        // here.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop
                        && (map.uiSettings == null || ((ShadowUiSettings) Shadow.extract(map.uiSettings)).scrollGestures)) {
                    dragging = true;
                    map.gestureStarted();
                }
                if (dragging) {
                    map.gestureScroll(lastX - event.getX(), lastY - event.getY());
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    map.gestureEnded();
                } else {
                    performClick();
                }
                downX = downY = -1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    map.gestureEnded();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (map != null) {
            int x = downX >= 0 ? Math.round(downX) : getWidth() / 2;
            int y = downY >= 0 ? Math.round(downY) : getHeight() / 2;
            map.tapMap(x, y);
        }
        return handled;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (map != null) {
            map.updateLocationLayer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        if (map != null) {
            map.updateLocationLayer();
        }
    }
}
