/*
 * Holds the state for a tools screen as two read-only LiveData streams: a Topic fetched in the
 * background for the app's current language, and a list of launcher items built directly from the
 * given context. The topic fetch runs in a private coroutine scope on the main thread, and
 * onCleared cancels that scope, which also stops any await still pending.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top

import android.app.Application
import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.toplauncher.LauncherItem
import jp.co.ralsato.j2g.okinawa2go.j2g.util.toplauncher.LauncherItemDataUtil
import jp.co.ralsato.j2g.okinawa2go.model.data.Topic
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ToolViewModel(application: Application) : BaseViewModel(application) {
    private val _topicListData = MutableLiveData<Topic>()
    val topicListData: LiveData<Topic>
        get() = _topicListData

    private val _launcherItemList = MutableLiveData<List<LauncherItem>>()
    val launcherItemList: LiveData<List<LauncherItem>>
        get() = _launcherItemList

    /**
     * SupervisorJob stops one failed fetch from cancelling the scope, so later calls to
     * fetchTopicListData can still launch.
     */
    private val requestScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCleared() {
        super.onCleared()
        requestScope.cancel()
    }

    fun fetchTopicListData() {
        // The language code is read on every call, so each fetch uses the language set at that
        // moment.
        val langCode = AppEnvironment(getApplication()).getLangCode()
        // Main dispatcher lets the result be assigned with value directly; the request scope is
        // cancelled when this view model is cleared.
        requestScope.launch(Dispatchers.Main) {
            val deferred =
                RepositoryLocator.getInstance().topicRepository.getTopic(langCode)
            // Each completed fetch replaces the previous Topic; if await throws, the old value
            // stays.
            _topicListData.value = deferred.await()
        }
    }

    fun getLauncherItemList(context: Context) {
        // setValue must be called on the main thread, and the list is built on the caller's thread
        // before it is published.
        _launcherItemList.value =
            LauncherItemDataUtil.getLauncherItemList(context, false, true)
    }
}
