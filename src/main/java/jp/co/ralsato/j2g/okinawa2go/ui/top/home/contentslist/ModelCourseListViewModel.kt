/*
 * Supplies the model course list screen with its adapter and course data through LiveData. setup
 * creates the adapter from the application context. updateInfo fetches the course list from the
 * repository inside a coroutine and publishes a copy of it as contentListData.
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

class ModelCourseListViewModel(application: Application) : BaseContentListViewModel(application) {

    protected val _modelCourseListAdapter = MutableLiveData<ModelCourseListAdapter>()
    val modelCourseListAdapter: LiveData<ModelCourseListAdapter> = _modelCourseListAdapter

    protected val _contentListData = MutableLiveData<List<ContentsListData>>()
    val contentListData: LiveData<List<ContentsListData>> = _contentListData

    override fun setup() {
        _modelCourseListAdapter.value = ModelCourseListAdapter(getApplication())
    }

    override fun updateInfo() {
        // Both this launch and the inner one use the main dispatcher, so the value assignment runs
        // on the main thread after getModelCourseList returns.
        GlobalScope.launch(Dispatchers.Main) {
            val modelCourseList = RepositoryLocator.getInstance().modelCourseRepository.getModelCourseList()
            launch(Dispatchers.Main) {
                // toMutableList publishes a new list, so later changes to the repository's list do
                // not alter the value observers hold.
                _contentListData.value = modelCourseList.toMutableList()
            }
        }
    }
}
