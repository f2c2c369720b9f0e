/*
 * Fetches eruption warning details for a volcano code from the disaster prevention repository and
 * publishes them through LiveData that the detail activity observes. Each fetch runs as a child of
 * detailJob, and onCleared cancels that job.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.eruption

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import jp.co.ralsato.j2g.okinawa2go.model.data.EruptionDetailData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class EruptionWarningDetailViewModel(application: Application) :
    BaseViewModel(application) {

    protected val _eruptionWarningDetailData = MutableLiveData<EruptionDetailData>()
    val eruptionWarningDetailData: LiveData<EruptionDetailData> = _eruptionWarningDetailData
    private val detailJob = Job()
    fun setUp() {
    }

    override fun onCleared() {
        detailJob.cancel()
        super.onCleared()
    }


    fun getEruptionWarningDetailData(volcanoCode: Int) {
        // Each call launches a new coroutine on the main dispatcher, so value is set on the main
        // thread; when calls overlap, the last to finish wins.
        CoroutineScope(Dispatchers.Main + detailJob).launch {
            val disasterDataAsync =
                RepositoryLocator.getInstance().disasterPreventionRepository
                    .getEruptionDetailDataAsync(
                        volcanoCode, "ja,en,ko,zhs,zht"
                    )
            _eruptionWarningDetailData.value = disasterDataAsync.await()
        }

    }
}
