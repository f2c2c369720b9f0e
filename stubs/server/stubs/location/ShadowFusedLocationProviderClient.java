// Stands in for the Google Play services app's fused location provider behind LocationServices.getFusedLocationProviderClient (its last-location Task).
package stubs.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** getLastLocation: a Task with the newest device fix (null if none); without location permission it fails with SecurityException. */
@Implements(value = FusedLocationProviderClient.class, isInAndroidSdk = false)
public class ShadowFusedLocationProviderClient {
    @RealObject FusedLocationProviderClient realClient;

    @Implementation
    protected Task<Location> getLastLocation() {
        Context context = realClient.getApplicationContext();
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to perform any location operations."));
        }
        return Tasks.forResult(DeviceFixes.last(context));
    }
}
