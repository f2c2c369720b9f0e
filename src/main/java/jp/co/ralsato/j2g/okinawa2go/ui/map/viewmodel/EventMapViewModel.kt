/*
 * Uses the same cancel-and-relaunch search pattern as the disaster map, but queries events instead
 * of spots. Each search reads the language code and an event cap from resources. It then fetches
 * events around the camera centre for the given condition and publishes them as the contents list.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.map.viewmodel

import android.app.Application

import com.google.android.gms.maps.GoogleMap

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class EventMapViewModel(application: Application) : BaseMapViewModel(application) {

    /**
     * This is public, so code outside the class can also cancel or replace the running search.
     */
    var eventSearchJob: Job? = null

    override fun searchSpot(searchCondition: SearchCondition, googleMap: GoogleMap) {

        // すでに実行している処理があればキャンセル
        eventSearchJob?.cancel()

        eventSearchJob = GlobalScope.launch(Dispatchers.Main) {

            val list = ArrayList<ContentsListData>()

            val appEnvironment = AppEnvironment(getApplication())

            val mapLimitCount =
                getApplication<Application>().resources.getInteger(R.integer.eventinfo_map_event_limit).toLong()
            // The camera target is read inside the coroutine on Main, at the moment the query
            // starts.
            val result = RepositoryLocator.getInstance().getEventRepository().getEventListDataAsync(
                appEnvironment.langCode,
                0,
                mapLimitCount,
                googleMap.cameraPosition.target.latitude,
                googleMap.cameraPosition.target.longitude,
                searchCondition
            ).await()

            // A null result still publishes an empty list, which clears the previous events for
            // observers.
            if(result != null) {
                list.addAll(result)
            }

            _contentsListData.value = list
        }
    }
}
