/*
 * Searches for map spots around the map's current camera centre, querying several repository
 * sources in parallel and publishing each source's results through its own LiveData. A call to
 * searchSpot cancels the previous search job, reads the camera target, and starts requests for
 * database, Gnavi, Jalan and season data. It also starts a free Wi-Fi request in some cases. Each
 * result is awaited in its own main-thread coroutine, so every source publishes as soon as it
 * finishes, independently of the others.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.map.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.maps.GoogleMap
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemCategory
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SpotMapViewModel(application: Application) : BaseMapViewModel(application) {

    /**
     * Holds the most recent search coroutine so that the next searchSpot call can cancel it. It is
     * null until the first search.
     */
    var spotSearchJob: Job? = null

    /**
     * Each protected backing field pairs with a read-only public getter. In this class only
     * searchSpot writes them, always from Dispatchers.Main.
     */
    protected val _contentsListDataDb = MutableLiveData<List<ContentsListData>>()
    val contentsListDataDb: LiveData<List<ContentsListData>>
        get() = _contentsListDataDb

    protected val _contentsListDataGnavi = MutableLiveData<List<ContentsListData>>()
    val contentsListDataGnavi: LiveData<List<ContentsListData>>
        get() = _contentsListDataGnavi

    protected val _contentsListDataJalan = MutableLiveData<List<ContentsListData>>()
    val contentsListDataJalan: LiveData<List<ContentsListData>>
        get() = _contentsListDataJalan

    protected val _contentsListDataSeason = MutableLiveData<List<ContentsListData>>()
    val contentsListDataSeason: LiveData<List<ContentsListData>>
        get() = _contentsListDataSeason

    /**
     * Gets a new value only on searches that issue the free Wi-Fi request.
     */
    private val _freeWiFiSpotData = MutableLiveData<List<ContentsListData>>()
    val freeWiFiSpotData: LiveData<List<ContentsListData>>
        get() = _freeWiFiSpotData

    override fun searchSpot(searchCondition: SearchCondition, googleMap: GoogleMap) {
        val appEnvironment = AppEnvironment(getApplication())

        // Cancelling the old job also cancels its child main-thread coroutines, which are
        // suspended in await. This keeps an earlier camera position's results from being assigned
        // after the cancellation takes effect.
        if (spotSearchJob != null) {
            spotSearchJob!!.cancel()
        }

        // The camera target is read before launching, on the calling thread, because GoogleMap
        // must be accessed from the main thread and the coroutine body runs elsewhere.
        val latitude = googleMap.cameraPosition.target.latitude
        val longitude = googleMap.cameraPosition.target.longitude
        // The repository calls return Deferred values without suspending, so every request is
        // already running before the first await.
        spotSearchJob = GlobalScope.launch {

            val reqDb =
                RepositoryLocator.getInstance().spotRepository.getContentListDataFromDbAsync(
                    latitude,
                    longitude,
                    0,
                    30,
                    searchCondition
                )

            val reqGnavi =
                RepositoryLocator.getInstance().spotRepository.getGurunaviListDataAsync(
                    latitude,
                    longitude,
                    5,
                    appEnvironment.getLangCode(),
                    30,
                    0,
                    searchCondition
                )

            val reqJalan =
                RepositoryLocator.getInstance().spotRepository.getJalanListDataAsync(
                    latitude,
                    longitude,
                    appEnvironment.getLangCode(),
                    searchCondition
                )

            val reqSeasonInfo =
                RepositoryLocator.getInstance().spotRepository.getSeasonInfoDataAsync(
                    latitude,
                    longitude,
                    appEnvironment.getLangCode(),
                    1,
                    5,
                    0,
                    30,
                    "100000",
                    searchCondition
                )

            // Free Wi-Fi spots are requested only without search items or when the first category is Free Wi-Fi
            var reqFreeWiFiSpot:  Deferred<List<ContentsListData>>? = null
            // For example, with no search items the Wi-Fi request always runs. With items, it runs
            // only if the first category is FREEWIFI, so a FREEWIFI category at index 1 gets no
            // request.
            if (searchCondition.getSearchItems().isEmpty()) {
                reqFreeWiFiSpot =
                    RepositoryLocator.getInstance().spotRepository.getFreeWiFiDataAsync(
                        0,
                        latitude,
                        longitude,
                        appEnvironment.getLangCode(),
                        searchCondition
                    )
            } else {
                if (searchCondition.getCategory().isNotEmpty()) {
                    if (searchCondition.getCategory().get(0).type == SearchItemCategory.SearchItemCategoryType.FREEWIFI) {
                        reqFreeWiFiSpot =
                            RepositoryLocator.getInstance().spotRepository.getFreeWiFiDataAsync(
                                0,
                                latitude,
                                longitude,
                                appEnvironment.getLangCode(),
                                searchCondition
                            )
                    }
                }
            }

            // Awaiting each source in a separate child coroutine lets a fast source update its
            // LiveData without waiting for a slower one. toMutableList publishes a new list
            // instance.
            launch(Dispatchers.Main) {
                _contentsListDataDb.value = reqDb.await().toMutableList()
            }
            launch(Dispatchers.Main) {
                _contentsListDataGnavi.value = reqGnavi.await().toMutableList()
            }
            launch(Dispatchers.Main) {
                _contentsListDataJalan.value = reqJalan.await().toMutableList()
            }
            launch(Dispatchers.Main) {
                _contentsListDataSeason.value = reqSeasonInfo.await().toMutableList()
            }

            // When no Wi-Fi request was made, freeWiFiSpotData keeps its previous value rather
            // than being cleared.
            if (reqFreeWiFiSpot != null) {
                launch(Dispatchers.Main) {
                    _freeWiFiSpotData.value = reqFreeWiFiSpot.await().toMutableList()
                }
            }
        }
    }
}
