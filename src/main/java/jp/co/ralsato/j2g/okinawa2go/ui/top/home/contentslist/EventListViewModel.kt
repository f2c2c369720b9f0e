/*
 * Keeps the state behind a paged event list: an adapter, the accumulated event list and the active
 * search condition, all exposed as read-only LiveData. setup() must run before
 * updateFavoriteState(), which reads the adapter with !!. initSearch() clears the list and starts
 * at offset 0, and nextSearch() moves forward one page of limit items. Both call searchImpl(),
 * which fetches a page in the background near the user's selected area and merges it into
 * eventListData with duplicates dropped.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class EventListViewModel(application: Application) : BaseContentListViewModel(application) {

    protected val _eventListAdapter = MutableLiveData<EventListAdapter>()
    val eventListAdapter: LiveData<EventListAdapter> = _eventListAdapter

    protected val _eventListData = MutableLiveData<List<ContentsListData>>()
    val eventListData: LiveData<List<ContentsListData>> = _eventListData

    protected val _searchCondition = MutableLiveData<SearchCondition>()
    val searchCondition: LiveData<SearchCondition> = _searchCondition

    var offset: Long = 0
    /**
     * Page size comes from an integer resource, and nextSearch adds it to offset.
     */
    var limit: Long = getApplication<Application>().resources.getInteger(R.integer.eventinfo_list_event_limit).toLong()

    /**
     * Holds the latest search so that nextSearch can wait for it and updateSearchCondition can
     * cancel it.
     */
    var searchJob: Job? = null

    override fun setup() {
        _eventListAdapter.value = EventListAdapter(getApplication<Application>())
    }

    fun updateSearchCondition(searchCondition: SearchCondition) {
        // Cancellation is cooperative, so a search still running for the old condition stops at
        // its next suspension point, such as await().
        searchJob?.cancel()
        _searchCondition.value = searchCondition
    }

    fun updateFavoriteState() {
        // Throws if setup() has not run yet.
        val adapter = _eventListAdapter.value!!

        // 表示されているCardのお気に入り状態を更新
        for (holder in adapter.viewHolderList) {
            GlobalScope.launch {
                // Each visible holder is checked in its own coroutine, always passing 2 as the
                // second argument.
                val isFootPrint = RepositoryLocator.getInstance().favoriteRepository.checkFootPrint(holder.itemId, 2)
                if (holder.isFootPrint == isFootPrint) {
                    // cancel() cancels this coroutine, so the child launched below starts
                    // cancelled and its view update does not run.
                    cancel()
                }

                // Button backgrounds must be changed on the main thread.
                this.launch(Dispatchers.Main) {
                    if (isFootPrint) {
                        holder.favoriteButton.background = getApplication<Application>().resources.getDrawable(R.drawable.icon_home_like_on)
                        holder.isFootPrint = true
                    } else {
                        holder.favoriteButton.background = getApplication<Application>().resources.getDrawable(R.drawable.icon_home_like_off)
                        holder.isFootPrint = false
                    }
                }
            }
        }
    }

    fun initSearch() {
        offset = 0
        _eventListData.value = listOf()

        searchImpl()
    }

    fun nextSearch() {
        // Returns while a search is running, and also when no search has ever started, because
        // null is not true.
        if (searchJob?.isCompleted != true) return

        // With a limit of 20, offset goes 0, 20, 40 on successive calls.
        offset += limit

        searchImpl()
    }

    private fun searchImpl() {
        // とりあえずViewHolderデータを初期化
        _eventListAdapter.value?.viewHolderList = arrayListOf()

        searchJob = GlobalScope.launch {
            val selectedArea = RepositoryLocator.getInstance().userSettingRepository.getSelectedArea()
            // With no condition set, the search uses an empty condition.
            val sCond = _searchCondition.value ?: SearchCondition(listOf())

            val result = RepositoryLocator.getInstance().eventRepository.getEventListDataAsync(env.langCode, offset, limit,
                    selectedArea.latitude, selectedArea.longitude, sCond).await()?.toList()

            if (_eventListData.value != null) {
                // Appends the new page to the current list. distinctBy keeps the first item for
                // each itemId, so [1,2] plus [2,3] gives [1,2,3].
                val mergedList = _eventListData.value!!.toMutableList().also {
                    if (result != null) {
                        it.addAll(result)
                    }
                }

                // The merged list is published on the main thread.
                this.launch(Dispatchers.Main) {
                    _eventListData.value = mergedList.distinctBy { it.itemId }.toList()
                }
            }
            else {
                _eventListData.value = result
            }
        }
    }

}
