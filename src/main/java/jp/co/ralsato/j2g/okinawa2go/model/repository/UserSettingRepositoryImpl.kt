/*
 * Keeps the user's selected area id in the default SharedPreferences and rebuilds the area from it
 * on every read. It also checks runtime permissions through ContextCompat.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import android.content.Context
import android.content.pm.PackageManager
import android.preference.PreferenceManager

import androidx.core.content.ContextCompat

import jp.co.ralsato.j2g.okinawa2go.model.SelectedArea
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil

class UserSettingRepositoryImpl(val context: Context) : UserSettingRepository() {

    override var selectedArea: SelectedArea
        get() {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            // When no id is stored, the default area id comes from the localization repository,
            // reached through RepositoryLocator.
            val areaId = sharedPreferences.getInt(
                KEY_SELECTED_AREA,
                RepositoryLocator.getInstance().localizationRepository.defaultAreaId
            )
            val area = SelectedArea.getFromId(areaId, context)
            // Area id CURRENT_LOCATION_ID follows the device's current location when available
            if (areaId == SelectedArea.CURRENT_LOCATION_ID) {
                val location = LocationUtil.getCurrentLocation(context)
                // A null location leaves whatever coordinates getFromId produced.
                if (location != null) {
                    area.latitude = location.latitude
                    area.longitude = location.longitude
                }

            }
            return area
        }
        set(value) {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            sharedPreferences.edit().let {
                // Only the id is saved. Coordinates are not persisted; the getter recomputes them.
                // commit() writes synchronously, and its result is ignored.
                it.putInt(KEY_SELECTED_AREA, value.id)
                it.commit()
            }
        }

    /**
     * Returns true only when the permission is currently PERMISSION_GRANTED; a denied permission
     * gives false.
     */
    override fun getPermissionIsGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    companion object {
        const val KEY_SELECTED_AREA = "keySelectedArea"
    }
}
