// Stands in for the Google Play services app's watch on the device's position: the fixes its location, geofencing and activity services work from.
package stubs.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.function.Consumer;

/** The newest fix of the device (GPS, else network) and a listener on each new one, on the main thread. */
final class DeviceFixes {
    private DeviceFixes() {
    }

    static LocationManager device(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static Location last(Context context) {
        Location gps = device(context).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = device(context).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        return gps == null || (network != null && network.getTime() > gps.getTime()) ? network : gps;
    }

    /** Hears every new fix of the enabled providers until stop(). */
    static LocationListener watch(Context context, Consumer<Location> onFix) {
        LocationListener listener = onFix::accept;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (device(context).isProviderEnabled(provider)) {
                device(context).requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
            }
        }
        return listener;
    }

    static void stop(Context context, LocationListener listener) {
        if (listener != null) {
            device(context).removeUpdates(listener);
        }
    }
}
