/*
 * Holds the map screen's state as LiveData pairs: a protected mutable backing field that
 * subclasses write to, and a read-only view for observers. setup seeds the display mode with
 * north-up, and updateMapMode toggles it from there. updateSearchCondition publishes the current
 * condition. searchSpot does nothing here; subclasses override it to fill the contents list.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.map.viewmodel

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.android.gms.maps.GoogleMap

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseViewModel
import jp.co.ralsato.j2g.okinawa2go.ui.map.MarkerWithData
import jp.co.ralsato.j2g.okinawa2go.ui.map.activity.BaseMapActivity
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition

open class BaseMapViewModel(application: Application) :
    BaseViewModel(application) {

    protected val _markersWithData = MutableLiveData<List<MarkerWithData>>()
    val markersWithData: LiveData<List<MarkerWithData>>
        get() = _markersWithData

    protected val _contentsListData = MutableLiveData<List<ContentsListData>>()
    val contentsListData: LiveData<List<ContentsListData>>
        get() = _contentsListData

    protected val _searchCondition = MutableLiveData<SearchCondition>()
    val searchCondition: LiveData<SearchCondition>
        get() = _searchCondition

    protected val _mapMode = MutableLiveData<Int>()
    val mapMode: LiveData<Int>
        get() = _mapMode

    /**
     * MapActivity初期化時に実行する
     */
    open fun setup() {
        // Call this before updateMapMode; until then the mode value is null, which matches no
        // branch, so toggling leaves it unset.
        _mapMode.value = BaseMapActivity.MAP_MODE_NORTHUP
    }

    /**
     * 検索条件が変更されたときの処理
     */
    open fun updateSearchCondition(searchCondition: SearchCondition) {
        // Assigning value directly requires the main thread.
        _searchCondition.value = searchCondition
    }

    /**
     * フリックして地図の表示位置を移動したときに地図内のスポット情報を検索する処理
     */
    open fun searchSpot(searchCondition: SearchCondition, googleMap: GoogleMap) {

    }

    /**
     * 地図の表示モードを変更する
     */
    open fun updateMapMode() {
        // Tapping twice from north-up gives head-up, then north-up again. Head-up with the sensor
        // off also returns to north-up, so that state is never re-entered from here. A null or
        // unknown value is left as it is.
        when (_mapMode.value) {
            BaseMapActivity.MAP_MODE_NORTHUP -> {
                _mapMode.value = BaseMapActivity.MAP_MODE_HEADUP
            }
            BaseMapActivity.MAP_MODE_HEADUP -> {
                _mapMode.value = BaseMapActivity.MAP_MODE_NORTHUP
            }
            BaseMapActivity.MAP_MODE_HEADUP_SENSOR_OFF -> {
                _mapMode.value = BaseMapActivity.MAP_MODE_NORTHUP
            }
        }
    }
}
