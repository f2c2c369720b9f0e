package jp.co.ralsato.j2g.okinawa2go.model.repository

import jp.co.ralsato.j2g.okinawa2go.model.SelectedArea

interface UserSettingRepository {
    /**
     * The chosen area. Reads may fill in coordinates from the current location.
     */
    var selectedArea: SelectedArea

    fun getPermissionIsGranted(permission: String): Boolean

}
