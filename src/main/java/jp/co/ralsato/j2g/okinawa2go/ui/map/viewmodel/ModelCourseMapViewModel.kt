/*
 * Holds the state of a model course map screen: the course details, whether the map or the spot
 * list is shown, and the spots found near the map centre. setup loads the course from the
 * repository, starts on the map view and sets an empty search condition. searchSpot reads the
 * camera centre, cancels any earlier search, queries the spot database in the background and posts
 * the result list on the main thread. Call setup before switchIsDisplayingSpot.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.map.viewmodel

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.android.gms.maps.GoogleMap

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.model.data.ModelCourseData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ModelCourseMapViewModel(context: Application) : BaseMapViewModel(context) {
    /**
     * Keeps the running search so that the next searchSpot call can cancel it and drop its pending
     * result.
     */
    var spotSearchJob: Job? =null

    // モデルコース詳細オブジェクト
    protected val _modelCourseData : MutableLiveData<ModelCourseData> = MutableLiveData()
    val modelCourseData : LiveData<ModelCourseData> = _modelCourseData

    // スポット一覧オブジェクト
    protected val _contentsListDataDb : MutableLiveData<List<ContentsListData>> = MutableLiveData()
    val contentsListDataDb : LiveData<List<ContentsListData>> = _contentsListDataDb

    // マップとリストを表示切替
    protected val _isDisplayingSpot : MutableLiveData<Boolean> = MutableLiveData()
    val isDisplayingSpot : LiveData<Boolean> = _isDisplayingSpot

    // 初期化
    fun setup(modelCourseId: String) {
        setup()
        // モデルコース詳細データを取得
        val modelCourseData = RepositoryLocator.getInstance().getModelCourseRepository().getModelCourseData(modelCourseId)
        _modelCourseData.value = modelCourseData
        _isDisplayingSpot.value = false // 初期時マップ表示
        _searchCondition.value = SearchCondition(emptyList())
    }

    // マップとリストを切替
    fun switchIsDisplayingSpot() {
        // This throws if setup has not run, because the value stays null until then.
        _isDisplayingSpot.value = !_isDisplayingSpot.value!!
    }

    // モデルコース特化のスポット検索
    override fun searchSpot(searchCondition: SearchCondition, googleMap: GoogleMap) {
        spotSearchJob?.cancel()
        // The camera is read here on the calling thread, before the coroutine starts, because
        // GoogleMap must be used on the main thread.
        val cameraPosition = googleMap.cameraPosition
        val latitude = cameraPosition.target.latitude
        val longitude = cameraPosition.target.longitude
        spotSearchJob = GlobalScope.launch {
            val spotRepository = RepositoryLocator.getInstance().getSpotRepository()
            val spotListAsync = spotRepository.getContentListDataFromDbAsync(latitude, longitude, 0, 30, searchCondition)
            // This child launch belongs to the outer job, so cancelling spotSearchJob also cancels
            // it. The LiveData value is set on Main because setValue needs the main thread.
            launch(Dispatchers.Main) {
                val contentListData = spotListAsync.await()
                _contentsListDataDb.value = contentListData.toMutableList()
            }
        }
    }

}
