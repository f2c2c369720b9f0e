/*
 * Exposes disaster tool info as read-only LiveData backed by a private mutable copy, so only this
 * view model can change it; prepareDisasterToolInfo fills it from the localization repository.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import jp.co.ralsato.j2g.okinawa2go.model.data.DisasterToolInfo
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseViewModel

class DisasterPreventionToolsViewModel(application: Application) : BaseViewModel(application) {

    private val _disasterToolsInfo: MutableLiveData<DisasterToolInfo>
    val disasterToolsInfo: LiveData<DisasterToolInfo>
    init {
        _disasterToolsInfo = MutableLiveData()
        disasterToolsInfo = _disasterToolsInfo
    }

    /**
     * Sets the value directly with no background work, so it is meant to be called on the main
     * thread, as LiveData.setValue requires.
     */
    fun prepareDisasterToolInfo() {
        _disasterToolsInfo.value =  RepositoryLocator.instance.localizationRepository.disasterToolInfoData
    }
}
