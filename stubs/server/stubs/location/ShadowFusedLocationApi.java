// Stands in for the Google Play services app's fused location provider behind LocationServices.FusedLocationApi (play-services-location 17.0.0's implementation class).
package stubs.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fixes come from the device (its LocationManager: GPS, else network), as the fused provider's do.
 * requestLocationUpdates needs a connected client and the location permission (SecurityException otherwise,
 * as the real API). A LocationListener hears the last fix at once and each new one, on its looper, until
 * removeLocationUpdates or the client disconnects. A PendingIntent is sent each fix (extras
 * KEY_LOCATION_CHANGED and LocationResult) once the device moved the request's smallest displacement, until
 * removeLocationUpdates with an equal PendingIntent; it outlives the client, as with the real host.
 * getLastLocation gives the newest device fix.
 */
@Implements(className = "com.google.android.gms.internal.location.zzq", isInAndroidSdk = false)
public class ShadowFusedLocationApi {
    private static final List<Registration> REGISTRATIONS = new ArrayList<>();

    private static final class Registration {
        final Context context;
        final GoogleApiClient client;
        final LocationListener listener;
        final PendingIntent pendingIntent;
        final LocationRequest request;
        android.location.LocationListener watch;
        Location delivered;

        Registration(GoogleApiClient client, LocationListener listener, PendingIntent pendingIntent, LocationRequest request) {
            this.context = client.getContext();
            this.client = client;
            this.listener = listener;
            this.pendingIntent = pendingIntent;
            this.request = request;
        }

        void deliver(Location fix) {
            if (!REGISTRATIONS.contains(this)) {
                return;
            }
            // Every device fix goes straight to a listener, and the request's smallest
            // displacement is checked only on the PendingIntent path below. The real fused
            // provider applies the LocationRequest's settings to listener updates as well.
            if (listener != null) {
                listener.onLocationChanged(fix);
                return;
            }
            if (delivered != null && fix.distanceTo(delivered) < request.getSmallestDisplacement()) {
                return;
            }
            delivered = fix;
            try {
                pendingIntent.send(context, 0, new Intent()
                        .putExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED, fix)
                        .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(fix))));
            } catch (PendingIntent.CanceledException e) {
                drop(this);
            }
        }
    }

    @Resetter
    public static void reset() {
        REGISTRATIONS.clear();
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
        return DeviceFixes.last(client.getContext());
    }

    @Implementation
    protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        return requestLocationUpdates(client, request, listener, Looper.getMainLooper());
    }

    @Implementation
    protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener, Looper looper) {
        check(client);
        removeLocationUpdates(client, listener);
        return start(new Registration(client, listener, null, request), looper == null ? Looper.getMainLooper() : looper);
    }

    @Implementation
    protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent pendingIntent) {
        check(client);
        removeLocationUpdates(client, pendingIntent);
        return start(new Registration(client, null, pendingIntent, request), Looper.getMainLooper());
    }

    private static PendingResult<Status> start(Registration registration, Looper looper) {
        // a new run of the app (Robolectric does not reset a custom shadow's statics)
        REGISTRATIONS.removeIf(old -> old.context.getApplicationContext() != RuntimeEnvironment.getApplication());
        REGISTRATIONS.add(registration);
        Handler handler = new Handler(looper);
        // Device fixes are passed on as they arrive, so the request's interval, priority, number
        // of updates and expiration never pace or end delivery in this stub. The fused provider,
        // unlike this stub, follows these settings.
        registration.watch = DeviceFixes.watch(registration.context, fix -> handler.post(() -> registration.deliver(fix)));
        Location last = DeviceFixes.last(registration.context);
        if (last != null) {
            handler.post(() -> registration.deliver(last));
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    @Implementation
    protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        for (Registration registration : new ArrayList<>(REGISTRATIONS)) {
            if (registration.listener != null && registration.listener == listener) {
                drop(registration);
            }
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    @Implementation
    protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent pendingIntent) {
        for (Registration registration : new ArrayList<>(REGISTRATIONS)) {
            if (registration.pendingIntent != null && registration.pendingIntent.equals(pendingIntent)) {
                drop(registration);
            }
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    /** A disconnecting client ends its listeners' updates; PendingIntent updates stay with the host. */
    static void dropAll(GoogleApiClient client) {
        for (Registration registration : new ArrayList<>(REGISTRATIONS)) {
            if (registration.client == client && registration.listener != null) {
                drop(registration);
            }
        }
    }

    private static void drop(Registration registration) {
        REGISTRATIONS.remove(registration);
        DeviceFixes.stop(registration.context, registration.watch);
    }
}
