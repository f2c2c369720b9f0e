package jp.co.ralsato.j2g.okinawa2go.model.repository

import jp.co.ralsato.j2g.okinawa2go.model.SelectedArea

abstract class UserSettingRepository {
    /**
     * The chosen area. Reads may fill in coordinates from the current location.
     */
    abstract var selectedArea: SelectedArea

    // Callers also use the getter/setter form; JvmName keeps these apart from the property accessors.
    @JvmName("selectedAreaOf") fun getSelectedArea(): SelectedArea = selectedArea
    @JvmName("selectedAreaTo") fun setSelectedArea(area: SelectedArea) { selectedArea = area }

    abstract fun getPermissionIsGranted(permission: String): Boolean

}
