/*
 * Connects fetching a location to storing it: getLocation asks BackgroundLocationManager for a
 * location, and each non-null result is saved through DatabaseUtilLocation in a coroutine on the
 * given scope.
 */
package jp.co.ralsato.j2g.okinawa2go.background

import android.location.Location
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DatabaseUtilLocation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class LocationRepository(val env:AppEnvironment, val locationManager:BackgroundLocationManager, val scope:CoroutineScope) {
    internal fun onLocationReceived(location:Location?): Job {
        return scope.launch {
            // A null location launches a job that saves nothing.
            location?.also {
                saveLocation(location)
            }
        }
    }
    /**
     * Returns once the request is registered, before any location arrives or is saved.
     */
    suspend fun getLocation() {
        locationManager.getUpdatedLocation { onLocationReceived(it) }
    }
    suspend fun saveLocation(location:Location) {
        DatabaseUtilLocation.setLocation(env, location)
    }
}
