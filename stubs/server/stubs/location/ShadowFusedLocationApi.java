// Stands in for the Google Play services app's fused location provider behind LocationServices.FusedLocationApi (play-services-location 17.0.0's implementation class).
package stubs.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * The fixes come from the device (its LocationManager: GPS, else network), as the fused provider's do.
 * requestLocationUpdates(client, request, LocationListener) needs a connected client and the location
 * permission (SecurityException otherwise, as the real API); the listener hears the last fix at once and
 * each new one, on the main thread, until removeLocationUpdates or the client disconnects.
 * getLastLocation gives the newest device fix.
 */
@Implements(className = "com.google.android.gms.internal.location.zzq", isInAndroidSdk = false)
public class ShadowFusedLocationApi {
    private static final List<Registration> REGISTRATIONS = new ArrayList<>();

    private static final class Registration implements android.location.LocationListener {
        final GoogleApiClient client;
        final LocationListener listener;

        Registration(GoogleApiClient client, LocationListener listener) {
            this.client = client;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(location);
        }
    }

    @Resetter
    public static void reset() {
        REGISTRATIONS.clear();
    }

    static LocationManager device(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    static void check(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        Context context = client.getContext();
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to perform any location operations.");
        }
    }

    @Implementation
    protected Location getLastLocation(GoogleApiClient client) {
        check(client);
        Location gps = device(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = device(client).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        return gps == null || (network != null && network.getTime() > gps.getTime()) ? network : gps;
    }

    @Implementation
    protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        return requestLocationUpdates(client, request, listener, Looper.getMainLooper());
    }

    @Implementation
    protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener, Looper looper) {
        check(client);
        removeLocationUpdates(client, listener);
        Registration registration = new Registration(client, listener);
        REGISTRATIONS.add(registration);
        LocationManager device = device(client);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (device.isProviderEnabled(provider)) {
                device.requestLocationUpdates(provider, request.getInterval(), 0f, registration, looper == null ? Looper.getMainLooper() : looper);
            }
        }
        Location last = getLastLocation(client);
        if (last != null) {
            new android.os.Handler(looper == null ? Looper.getMainLooper() : looper).post(() -> {
                if (REGISTRATIONS.contains(registration)) {
                    listener.onLocationChanged(last);
                }
            });
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    @Implementation
    protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        for (Registration registration : new ArrayList<>(REGISTRATIONS)) {
            if (registration.listener == listener) {
                drop(registration);
            }
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    static void dropAll(GoogleApiClient client) {
        for (Registration registration : new ArrayList<>(REGISTRATIONS)) {
            if (registration.client == client) {
                drop(registration);
            }
        }
    }

    private static void drop(Registration registration) {
        REGISTRATIONS.remove(registration);
        device(registration.client).removeUpdates(registration);
    }
}
