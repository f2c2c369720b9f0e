/*
 * Reads the fused provider's last known location and hands it to a callback. The callback gets
 * null when fine-location permission is missing or no location is cached.
 */
package jp.co.ralsato.j2g.okinawa2go.background

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices

class BackgroundLocationManager(val context:Context) {
    @SuppressLint("MissingPermission")
    public fun getUpdatedLocation(block:(Location?) -> Unit):Unit {
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The callback runs later, only if the task succeeds. If the task fails, block is
            // never called.
            LocationServices.getFusedLocationProviderClient(context).lastLocation.addOnSuccessListener { location ->
                if(location != null) {

                    block(location)
                } else {
                    block(null)
                }
            }
        } else {
            block(null)
        }
    }
}
