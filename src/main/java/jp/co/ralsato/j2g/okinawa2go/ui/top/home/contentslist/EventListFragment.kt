/*
 * Shows a searchable list of events and connects it to EventListViewModel through LiveData
 * observers. One observer puts the adapter on the RecyclerView, another pushes each new list into
 * it and redraws, and a third restarts the search when the condition changes. Reaching the bottom
 * of the list asks for the next page. Acting as the adapter's click listener, it logs thumbnail
 * and footprint taps. A thumbnail tap also records a footprint, fetches the event detail and opens
 * DetailActivity.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.DetailActivity

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class EventListFragment : BaseContentListFragment(), ISearchable, ThumbnailOnClickListener {
    private lateinit var eventListViewModel: EventListViewModel

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val root = super.onCreateView(inflater, container, savedInstanceState)

        eventListViewModel = ViewModelProviders.of(this).get(EventListViewModel::class.java)
        // setup() runs before any LiveData is read, because the observers and the listener
        // assignment below depend on what it prepares.
        eventListViewModel.setup()
        eventListViewModel.eventListAdapter.observe(viewLifecycleOwner, Observer {
            recyclerView.adapter = it
        })
        eventListViewModel.eventListData.observe(viewLifecycleOwner, Observer {
            // The !! requires the adapter LiveData to hold an adapter by the time the first list
            // arrives.
            eventListViewModel.eventListAdapter.value!!.eventListData = it
            recyclerView.adapter?.notifyDataSetChanged()
        })
        // Applied once, to whatever adapter is present at this moment.
        eventListViewModel.eventListAdapter.value?.listener = this

        eventListViewModel.searchCondition.observe(viewLifecycleOwner, Observer {
            // SearchCondition has changed
            eventListViewModel.initSearch()
        })
        // The searchCondition observer is registered before this call, so a condition set here can
        // reach initSearch.
        eventListViewModel.updateSearchCondition(SearchCondition(emptyList()))
        return root
    }

    override fun onChangeSearchCondition(searchCondition: SearchCondition) {
        eventListViewModel.updateSearchCondition(searchCondition)
    }

    override fun notifyScrollToBottom() {
        // Each call to nextSearch() requests the following page for the current condition.
        eventListViewModel.nextSearch()
    }

    override fun onResume() {
        super.onResume()

        // Refresh the favorite state of the listed items
        eventListViewModel.updateFavoriteState()
    }

    /**
     * The order is: write a log entry, store a footprint record, then start the detail fetch. A
     * null detail result opens nothing.
     */
    override fun onClickThumbnail(data: ContentsListData) {
        val map = getParamsForLog(data)
        val logger = AppLogger.getInstance(baseActivity)
        logger.log(baseActivity.functionID,
                baseActivity.screenID,
                1017, 1,
                125,
                baseActivity.screenID, null, map)
        val appEnvironment = AppEnvironment(activity)
        RepositoryLocator.getInstance().favoriteRepository.insertFoortprintTable(data)
        // GlobalScope is not tied to this fragment, so the fetch still runs if the fragment goes
        // away first; the detail screen opens only while an activity is still attached.
        GlobalScope.launch {
            val eventRepository = RepositoryLocator.getInstance().eventRepository
            val eventDetailInfo = eventRepository.getEventDetailDataAsync(appEnvironment.langCode, data.itemId).await()
            if (eventDetailInfo != null) {
                val currentActivity = activity ?: return@launch
                val intent = Intent(currentActivity, DetailActivity::class.java)
                intent.putExtra("extraEventInfoEventData", eventDetailInfo)
                currentActivity.startActivity(intent)
            }
        }
    }

    /**
     * isFootprint is the state before the toggle: true, meaning the footprint is being removed,
     * logs 1019, and false logs 1018.
     */
    override fun onClickFootprint(isFootprint: Boolean, data: ContentsListData) {
        val map = getParamsForLog(data)
        if (isFootprint) {
            AppLogger.getInstance(baseActivity).log(baseActivity.functionID, baseActivity.screenID,
                    1019, 1,
                    baseActivity.dataType,
                    baseActivity.screenID, null, map)
        } else {
            AppLogger.getInstance(baseActivity).log(baseActivity.functionID, baseActivity.screenID,
                    1018, 1,
                    baseActivity.dataType,
                    baseActivity.screenID, null, map)
        }
    }

    /**
     * LinkedHashMap keeps the keys in insertion order. SEARCH_FREEWORD is left out when there is
     * no condition. With free text "beach" and no date range, it becomes "beach/t-t", where t is
     * todayAsString. With a range from f to g, it becomes "beach/f-g".
     */
    private fun getParamsForLog(data: ContentsListData): Map<String, String> {
        val logParams = LinkedHashMap<String, String>()
        logParams["CATEGORY_NAME1"] = data.categoryName
        logParams["REMARKS_INFO"] = data.itemId
        val searchCondition = eventListViewModel.searchCondition.value
        if (searchCondition != null) {
            val todayStr = searchCondition.todayAsString + "-" + searchCondition.todayAsString
            val dateStr = searchCondition.date
                    ?.let { "${it.fromDateAsString}-${it.toDateAsString}" } ?: todayStr
            logParams["SEARCH_FREEWORD"] = searchCondition.searchStringAsFreeText + "/" + dateStr
        }
        logParams["CONTENT_NAME"] = data.title

        logParams["REMARKS_CODE"] = data.category1
        // These two keys always hold "0" for event rows.
        logParams["CATEGORY_ID"] = "0"
        logParams["SPOT_ID"] = "0"
        return logParams
    }
}
