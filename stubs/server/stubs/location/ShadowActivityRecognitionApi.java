// Stands in for the Google Play services app's activity recognition behind ActivityRecognition.ActivityRecognitionApi (play-services-location 17.0.0's implementation class).
package stubs.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is read from the device's movement: the speed of its fix (or, without one, the distance from
 * the previous fix over the time between them): under 0.5 m/s STILL, under 2.5 WALKING (ON_FOOT), under 7
 * ON_BICYCLE, else IN_VEHICLE. requestActivityUpdates (connected client) sends the PendingIntent a result
 * (extra EXTRA_ACTIVITY_RESULT) at once from the last fix and then on each new fix, until
 * removeActivityUpdates with an equal PendingIntent.
 */
@Implements(className = "com.google.android.gms.internal.location.zze", isInAndroidSdk = false)
public class ShadowActivityRecognitionApi {
    private static final List<Registration> REGISTRATIONS = new ArrayList<>();

    private static final class Registration {
        final Context context;
        final PendingIntent pendingIntent;
        android.location.LocationListener watch;
        Location previous;

        Registration(Context context, PendingIntent pendingIntent) {
            this.context = context;
            this.pendingIntent = pendingIntent;
        }

        void deliver(Location fix) {
            if (!REGISTRATIONS.contains(this)) {
                return;
            }
            float speed = fix.hasSpeed() ? fix.getSpeed()
                    : previous == null || fix.getTime() <= previous.getTime() ? 0f : fix.distanceTo(previous) * 1000f / (fix.getTime() - previous.getTime());
            previous = fix;
            int type = speed < 0.5f ? DetectedActivity.STILL : speed < 2.5f ? DetectedActivity.WALKING
                    : speed < 7f ? DetectedActivity.ON_BICYCLE : DetectedActivity.IN_VEHICLE;
            List<DetectedActivity> activities = new ArrayList<>();
            activities.add(new DetectedActivity(type, 90));
            if (type == DetectedActivity.WALKING) {
                activities.add(new DetectedActivity(DetectedActivity.ON_FOOT, 90));
            }
            try {
                pendingIntent.send(context, 0, new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                        new ActivityRecognitionResult(activities, System.currentTimeMillis(), SystemClock.elapsedRealtime())));
            } catch (PendingIntent.CanceledException e) {
                drop(this);
            }
        }
    }

    @Resetter
    public static void reset() {
        REGISTRATIONS.clear();
    }

    @Implementation
    protected PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent pendingIntent) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        removeActivityUpdates(client, pendingIntent);
        // a new run of the app (Robolectric does not reset a custom shadow's statics)
        REGISTRATIONS.removeIf(old -> old.context.getApplicationContext() != RuntimeEnvironment.getApplication());
        Registration registration = new Registration(client.getContext(), pendingIntent);
        REGISTRATIONS.add(registration);
        Handler main = new Handler(Looper.getMainLooper());
        registration.watch = DeviceFixes.watch(registration.context, fix -> main.post(() -> registration.deliver(fix)));
        Location last = DeviceFixes.last(registration.context);
        if (last != null) {
            main.post(() -> registration.deliver(last));
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    @Implementation
    protected PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent pendingIntent) {
        for (Registration registration : new ArrayList<>(REGISTRATIONS)) {
            if (registration.pendingIntent.equals(pendingIntent)) {
                drop(registration);
            }
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    private static void drop(Registration registration) {
        REGISTRATIONS.remove(registration);
        DeviceFixes.stop(registration.context, registration.watch);
    }
}
