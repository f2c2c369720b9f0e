// Stands in for the Google Play services app's geofencing behind LocationServices.GeofencingApi (play-services-location 17.0.0's implementation class).
package stubs.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the fences the app adds (with their PendingIntent; an added id replaces the fence of that id) and
 * watches the device's fixes: when a fix crosses a fence's circle, the fence's PendingIntent is sent with the
 * extras GeofencingEvent reads (transition, triggering fences, triggering fix), one intent per PendingIntent and
 * transition, on the main thread. A fence added while the device is already inside (or outside) gives the
 * request's initial trigger (the list form: ENTER). Fences stay with the host until removed, also after the
 * client disconnects. Adding needs a connected client and ACCESS_FINE_LOCATION (SecurityException otherwise).
 */
@Implements(className = "com.google.android.gms.internal.location.zzaf", isInAndroidSdk = false)
public class ShadowGeofencingApi {
    private static final List<Fence> FENCES = new ArrayList<>();
    private static Context watched;
    private static android.location.LocationListener watch;

    private static final class Fence {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        Boolean inside;

        Fence(Geofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
        }

        double field(String name) {
            return ((Number) ReflectionHelpers.getField(geofence, name)).doubleValue();
        }

        /** ENTER or EXIT when this fix crosses the circle (or gives the initial trigger), else 0. */
        int transition(Location fix) {
            float[] distance = new float[1];
            Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), field("zzah"), field("zzai"), distance);
            boolean now = distance[0] <= field("zzaj");
            // Only ENTER and EXIT are produced here. A fence's expiration duration, loitering
            // delay and DWELL transition type are never read, and neither is the request's DWELL
            // initial trigger. Play services drops a fence once it expires and reports DWELL after
            // the loitering delay.
            int types = (int) field("zzae");
            Boolean before = inside;
            inside = now;
            int transition = now ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if (before == null) {
                int trigger = now ? GeofencingRequest.INITIAL_TRIGGER_ENTER : GeofencingRequest.INITIAL_TRIGGER_EXIT;
                return (initialTrigger & trigger) != 0 && (types & transition) != 0 ? transition : 0;
            }
            return before != now && (types & transition) != 0 ? transition : 0;
        }
    }

    @Resetter
    public static void reset() {
        FENCES.clear();
        watched = null;
        watch = null;
    }

    @Implementation
    protected PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
        return add(client, geofences, GeofencingRequest.INITIAL_TRIGGER_ENTER, pendingIntent);
    }

    @Implementation
    protected PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        return add(client, request.getGeofences(), request.getInitialTrigger(), pendingIntent);
    }

    private static PendingResult<Status> add(GoogleApiClient client, List<Geofence> geofences, int initialTrigger, PendingIntent pendingIntent) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        Context context = client.getContext();
        // Only ACCESS_FINE_LOCATION is checked. Play services on Android 10 and later also
        // requires ACCESS_BACKGROUND_LOCATION before it adds geofences.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Geofencing requires ACCESS_FINE_LOCATION.");
        }
        synchronized (FENCES) {
            if (watched != RuntimeEnvironment.getApplication()) {
                // a new run of the app (Robolectric does not reset a custom shadow's statics)
                FENCES.clear();
                watched = RuntimeEnvironment.getApplication();
                watch = DeviceFixes.watch(watched, ShadowGeofencingApi::onFix);
            }
            // Any number of fences is kept. Play services refuses to register more than 100
            // geofences per app.
            for (Geofence geofence : geofences) {
                FENCES.removeIf(fence -> fence.geofence.getRequestId().equals(geofence.getRequestId()));
                FENCES.add(new Fence(geofence, pendingIntent, initialTrigger));
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            Location last = DeviceFixes.last(watched);
            if (last != null) {
                onFix(last);
            }
        });
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    @Implementation
    protected PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        remove(pendingIntent);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    private static void remove(PendingIntent pendingIntent) {
        synchronized (FENCES) {
            FENCES.removeIf(fence -> fence.pendingIntent.equals(pendingIntent));
        }
    }

    @Implementation
    protected PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        synchronized (FENCES) {
            FENCES.removeIf(fence -> requestIds.contains(fence.geofence.getRequestId()));
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    private static void onFix(Location fix) {
        Map<PendingIntent, Map<Integer, ArrayList<byte[]>>> events = new LinkedHashMap<>();
        synchronized (FENCES) {
            for (Fence fence : FENCES) {
                int transition = fence.transition(fix);
                if (transition != 0) {
                    events.computeIfAbsent(fence.pendingIntent, key -> new LinkedHashMap<>())
                            .computeIfAbsent(transition, key -> new ArrayList<>()).add(bytes(fence.geofence));
                }
            }
        }
        for (Map.Entry<PendingIntent, Map<Integer, ArrayList<byte[]>>> event : events.entrySet()) {
            for (Map.Entry<Integer, ArrayList<byte[]>> transition : event.getValue().entrySet()) {
                try {
                    event.getKey().send(watched, 0, new Intent()
                            .putExtra("com.google.android.location.intent.extra.transition", (int) transition.getKey())
                            .putExtra("com.google.android.location.intent.extra.geofence_list", transition.getValue())
                            .putExtra("com.google.android.location.intent.extra.triggering_location", fix));
                } catch (PendingIntent.CanceledException e) {
                    remove(event.getKey());
                }
            }
        }
    }

    private static byte[] bytes(Geofence geofence) {
        Parcel parcel = Parcel.obtain();
        ((android.os.Parcelable) geofence).writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }
}
