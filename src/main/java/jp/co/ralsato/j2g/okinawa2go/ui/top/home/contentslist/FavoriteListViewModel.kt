/*
 * Holds the favorites list screen state as LiveData: an adapter, the item list and a search
 * condition, each exposed read-only and written only through this class. setup must run first,
 * creating the adapter and an empty search condition. initLoad then fetches all stored favorites
 * and publishes them to contentListData. updateContentListData and updateSearchCondition let
 * callers replace the list or the condition directly.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FavoriteListViewModel(application: Application): BaseContentListViewModel(application) {

    protected val _favoriteListAdapter = MutableLiveData<FavoriteListAdapter>()
    val favoriteListAdapter: LiveData<FavoriteListAdapter> = _favoriteListAdapter

    protected val _contentListData = MutableLiveData<List<ContentsListData>>()
    val contentListData: LiveData<List<ContentsListData>> = _contentListData

    protected val _searchCondition = MutableLiveData<SearchCondition>()
    val searchCondition: LiveData<SearchCondition> = _searchCondition

    fun updateSearchCondition(searchCondition: SearchCondition) {
        _searchCondition.value = searchCondition
    }

    override fun setup() {
        _favoriteListAdapter.value = FavoriteListAdapter(getApplication())
        // Starts with a condition built from an empty list, so observers see a non-null condition
        // before any search is made.
        _searchCondition.value = SearchCondition(listOf())
    }

    fun updateContentListData(contentsListData: List<ContentsListData>) {
        _contentListData.value = contentsListData
    }

    fun initLoad() {
        GlobalScope.launch(Dispatchers.Main) {
            // The coroutine runs on Dispatchers.Main, so the awaited result is assigned on the
            // main thread as LiveData.value requires, replacing any earlier list.
            _contentListData.value = RepositoryLocator.getInstance().favoriteRepository.getAll().await()
        }
    }

    fun nextLoad() {
    }
}
