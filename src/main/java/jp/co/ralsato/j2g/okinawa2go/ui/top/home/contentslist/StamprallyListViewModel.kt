/*
 * Holds the stamp-rally list adapter and its rows for StamprallyListFragment. setup() creates the
 * adapter, and updateInfo() fetches model-course list 1 from the repository on a coroutine and
 * publishes the rows through contentListData.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class StamprallyListViewModel(application: Application) : BaseContentListViewModel(application) {

    /**
     * Stores the adapter in the ViewModel, so it is tied to the ViewModel's scope; it stays null
     * until setup() runs.
     */
    protected val _stamprallyListAdapter = MutableLiveData<StamprallyListAdapter>()
    val stamprallyListAdapter: LiveData<StamprallyListAdapter> = _stamprallyListAdapter

    protected val _contentListData = MutableLiveData<List<ContentsListData>>()
    val contentListData: LiveData<List<ContentsListData>> = _contentListData

    override fun setup() {
        _stamprallyListAdapter.value = StamprallyListAdapter(getApplication<Application>())
    }

    /**
     * Runs on GlobalScope rather than a ViewModel-bound scope, so the fetch is not cancelled when
     * the ViewModel is cleared.
     */
    override fun updateInfo() {
        GlobalScope.launch(Dispatchers.Main) {
            val data = RepositoryLocator
                .getInstance()
                .modelCourseRepository
                .getModelCourseList(1)
            // Sets the LiveData from a child coroutine on the main dispatcher, because setValue
            // must be called on the main thread.
            launch(Dispatchers.Main) {
                _contentListData.value = data.toMutableList()
            }
        }
    }

}
