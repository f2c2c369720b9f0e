/*
 * Holds the adapter a list screen shows as LiveData, exposing its mutable form only to subclasses,
 * plus an AppEnvironment built from the application; setup and updateInfo are empty hooks.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseViewModel

open class BaseContentListViewModel (application: Application): BaseViewModel(application) {
    protected val _recyclerAdapter = MutableLiveData<BaseContentListAdapter>()
    val recyclerAdapterBase: LiveData<BaseContentListAdapter> = _recyclerAdapter
    val env = AppEnvironment(application)

    open fun setup(){}
    open fun updateInfo(){}
}
