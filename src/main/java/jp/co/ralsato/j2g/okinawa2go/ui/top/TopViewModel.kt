/*
 * Drives the top screen through LiveData events and state. setup checks a flag in the default
 * shared preferences and, if it is unset, emits an Intent for the initial user-setting activity,
 * which the observing view is expected to start. updateInfo publishes the selected area read from
 * the user-setting repository. getNotice fetches a Notice for the current language in GlobalScope
 * on the main thread.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top

import android.app.Application
import android.content.Intent

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.model.SelectedArea
import jp.co.ralsato.j2g.okinawa2go.model.data.Notice
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseViewModel
import jp.co.ralsato.j2g.okinawa2go.ui.settingsusersetting.SettingsUserSettingInitialActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TopViewModel(application: Application) : BaseViewModel(application) {
    private val _startActivityEvent = MutableLiveData<Intent>()
    val startActivityEvent : LiveData<Intent>
        get() = _startActivityEvent

    private val _areaInfo = MutableLiveData<SelectedArea>()
    val areaInfo: LiveData<SelectedArea>
        get() = _areaInfo

    private val _tabContents = MutableLiveData<String>()
    val tabContents: LiveData<String>
        get() = _tabContents

    private val _noticeListData = MutableLiveData<Notice>()
    val noticeListData: LiveData<Notice>
        get() = _noticeListData


    /**
     * 最初の処理
     */
    fun setup() {
        displayUserSettingIfNeeded()

    }

    private fun displayUserSettingIfNeeded() {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplication())
        // A missing key reads as false, so a first launch with no stored flag requests the initial
        // setting screen; this class reads the flag but never writes it.
        val isUserSettingDisplayed = defaultSharedPreferences.getBoolean("keyIsStartupUserSettingAlreadyDisplayed", false)
        if (!isUserSettingDisplayed) {
            notifyStartActivity(Intent(getApplication(), SettingsUserSettingInitialActivity::class.java))
        }
    }

    /**
     * The intent stays as the LiveData value, so an observer that attaches later receives the last
     * intent again.
     */
    fun notifyStartActivity(intent: Intent) {
        _startActivityEvent.value = intent
    }

    /**
     * 情報更新
     */
    fun updateInfo() {
        // This is a synchronous read from the repository, published as is; callers trigger it
        // whenever the area shown should refresh.
        _areaInfo.value = RepositoryLocator.getInstance().userSettingRepository.selectedArea
    }

    fun getNotice() {
        val langCode = AppEnvironment(getApplication()).getLangCode()
        GlobalScope.launch(Dispatchers.Main) {
            val deferred =
                RepositoryLocator.getInstance().noticeRepository.getNotice(langCode)
            // Each completed fetch replaces the previous Notice, and a failed await leaves it
            // unchanged.
            _noticeListData.value = deferred.await()
        }
    }
}
