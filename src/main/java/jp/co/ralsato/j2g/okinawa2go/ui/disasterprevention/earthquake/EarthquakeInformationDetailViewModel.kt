/*
 * Fetches the detail record for one earthquake code in a coroutine and exposes it through
 * LiveData. getEarthquakeDetailData starts the work and keeps its Job, and onCleared cancels that
 * Job so that a late result is not assigned. setUp has an empty body.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.earthquake

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import jp.co.ralsato.j2g.okinawa2go.model.data.EarthquakeDetailData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 地震情報詳細ビューモデル.
 */
class EarthquakeInformationDetailViewModel(application: Application) : BaseViewModel(application) {


    /* 内部データ */
    protected val _earthquakeDetailData: MutableLiveData<EarthquakeDetailData> = MutableLiveData()

    /* 対外向けのデータ */
    val earthquakeDetailData: LiveData<EarthquakeDetailData> = _earthquakeDetailData

    /**
     * Holds only the most recently launched job, because each call replaces this reference.
     */
    private var job: Job? = null


    /**
     * Get earthquake detail data(非同期).
     */
    fun getEarthquakeDetailData(code: String) {
        // The main dispatcher lets the LiveData value be assigned directly, and because
        // GlobalScope is not tied to this ViewModel, only onCleared's cancel stops it.
        job = GlobalScope.launch(Dispatchers.Main) {
            try {
                // Any exception, cancellation included, is swallowed, so the previous value stays
                // and observers hear nothing.
                _earthquakeDetailData.value =
                    RepositoryLocator.getInstance().getDisasterPreventionRepository()
                        .getEarthquakeDetailDataAsync(
                            code,
                            "ja,en,ko,zhs,zht"
                        ).await()
            } catch (e: Exception) {
            }
        }

    }


    /**
     * セットアップ.
     */
    fun setUp() {
    }

    override fun onCleared() {
        job?.cancel()
        super.onCleared()
    }


}
