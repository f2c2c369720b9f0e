// Stands in for the Google Play services app's maps host (the part of play-services-maps that runs in Google's app): shared helpers of the shadows.
package stubs.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Looper;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

/**
 * What the maps host does besides the map itself: the wrapper objects (GoogleMap, Marker, CameraUpdate…
 * hold a binder to the host; here they hold an inert one, every public method being shadowed), the camera
 * moves a CameraUpdate carries, the images a BitmapDescriptor names, and the Web Mercator maths
 * (256 dp tiles, as the real map) that turns a camera into screen points.
 */
final class MapsHost {
    private MapsHost() {}

    /** A host object of the given wrapper class, built on an inert delegate. */
    static <T> T wrapper(Class<T> type) {
        return wrapper(type, null);
    }

    static <T> T wrapper(Class<T> type, Object argument) {
        try {
            for (Constructor<?> constructor : type.getDeclaredConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                if (params.length == 1 && params[0].isInterface()) {
                    constructor.setAccessible(true);
                    Object delegate = argument != null ? argument : Proxy.newProxyInstance(type.getClassLoader(),
                            new Class<?>[]{params[0]}, (proxy, method, args) -> inert(method.getReturnType()));
                    return type.cast(constructor.newInstance(delegate));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no delegate constructor in " + type);
    }

    private static Object inert(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == long.class) return 0L;
        return null;
    }

    /** What a CameraUpdate / BitmapDescriptor carries (its IObjectWrapper, read back here). */
    static Object unwrap(Object holder) {
        try {
            for (Field field : holder.getClass().getDeclaredFields()) {
                if (IObjectWrapper.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    return ObjectWrapper.unwrap((IObjectWrapper) field.get(holder));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread");
        }
    }

    /** A camera move, as a CameraUpdate holds it: the new camera from the map's present one. */
    interface CameraMove {
        CameraPosition apply(ShadowGoogleMap map);
    }

    /** An image, as a BitmapDescriptor names it. */
    static final class Icon {
        final Bitmap bitmap;
        final int resource;
        final String asset;
        final String file;
        final float hue;

        Icon(Bitmap bitmap, int resource, String asset, String file, float hue) {
            this.bitmap = bitmap;
            this.resource = resource;
            this.asset = asset;
            this.file = file;
            this.hue = hue;
        }

        Bitmap load(Context context) {
            try {
                if (bitmap != null) return bitmap;
                if (resource != 0) return BitmapFactory.decodeResource(context.getResources(), resource);
                if (asset != null) {
                    try (InputStream in = context.getAssets().open(asset)) {
                        return BitmapFactory.decodeStream(in);
                    }
                }
                if (file != null) return BitmapFactory.decodeFile(file.startsWith("/") ? file : context.getFileStreamPath(file).getPath());
            } catch (Exception e) {
                // a missing image: the default pin below
            }
            float density = context.getResources().getDisplayMetrics().density;
            int size = (int) (20 * density);
            Bitmap pin = Bitmap.createBitmap(size, (int) (size * 1.4f), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.HSVToColor(new float[]{hue < 0 ? 0 : hue, 0.85f, 0.9f}));
            Canvas canvas = new Canvas(pin);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            canvas.drawRect(size * 0.4f, size / 2f, size * 0.6f, size * 1.4f, paint);
            return pin;
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    // ---- Web Mercator: world pixels at a zoom, as the real map (256 dp tiles) ----

    static double worldSize(float zoom) {
        return 256.0 * context().getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    static double x(double longitude, double world) {
        return (longitude + 180.0) / 360.0 * world;
    }

    static double y(double latitude, double world) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    static double longitude(double x, double world) {
        double lng = x / world * 360.0 - 180.0;
        return ((lng + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }

    static double latitude(double y, double world) {
        double n = Math.PI - 2.0 * Math.PI * y / world;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    /** The camera that shows bounds inside width x height less padding on each side. */
    static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, CameraPosition from, float minZoom, float maxZoom) {
        double world = worldSize(0);
        double west = x(bounds.southwest.longitude, world);
        double east = x(bounds.northeast.longitude, world);
        if (east < west) east += world;
        double north = y(bounds.northeast.latitude, world);
        double south = y(bounds.southwest.latitude, world);
        double spanX = east - west;
        double spanY = south - north;
        double roomX = Math.max(1, width - 2 * padding);
        double roomY = Math.max(1, height - 2 * padding);
        float zoom = maxZoom;
        if (spanX > 0 || spanY > 0) {
            double scale = Math.min(spanX > 0 ? roomX / spanX : Double.MAX_VALUE, spanY > 0 ? roomY / spanY : Double.MAX_VALUE);
            zoom = (float) Math.max(minZoom, Math.min(maxZoom, Math.log(scale) / Math.log(2)));
        }
        LatLng center = new LatLng(latitude((north + south) / 2, world), longitude((west + east) / 2, world));
        return new CameraPosition(center, zoom, 0, from.bearing);
    }

    /** Screen point of a position for a camera on a map of the given size (padding shifts the centre). */
    static Point toScreen(LatLng position, CameraPosition camera, int width, int height, int[] padding) {
        double world = worldSize(camera.zoom);
        double dx = x(position.longitude, world) - x(camera.target.longitude, world);
        if (dx > world / 2) dx -= world;
        if (dx < -world / 2) dx += world;
        double dy = y(position.latitude, world) - y(camera.target.latitude, world);
        return new Point((int) Math.round(centerX(width, padding) + dx), (int) Math.round(centerY(height, padding) + dy));
    }

    static LatLng fromScreen(int px, int py, CameraPosition camera, int width, int height, int[] padding) {
        double world = worldSize(camera.zoom);
        double x = x(camera.target.longitude, world) + px - centerX(width, padding);
        double y = y(camera.target.latitude, world) + py - centerY(height, padding);
        return new LatLng(latitude(y, world), longitude(x, world));
    }

    static double centerX(int width, int[] padding) {
        return padding[0] + (width - padding[0] - padding[2]) / 2.0;
    }

    static double centerY(int height, int[] padding) {
        return padding[1] + (height - padding[1] - padding[3]) / 2.0;
    }
}
