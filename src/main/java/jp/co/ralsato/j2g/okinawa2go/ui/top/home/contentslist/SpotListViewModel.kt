/*
 * Runs spot searches for the home content list and publishes merged, distance-sorted results
 * through LiveData. initSearch resets the paging offsets and bumps a generation counter, then
 * queries the DB in parallel with each external source that the current SearchCondition's
 * categories ask for. nextSearch advances the offsets and appends the next page of DB, Wi-Fi and
 * season results to allResultData. Each background job records the generation when it starts and
 * drops its results on the main thread if a newer initSearch has begun since. setup must run
 * before any search, because every query dereferences the search condition with !!.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemCategory

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

import kotlin.math.acos

/**
 * Keeps paged spot search results for the home list. Page 1 merges DB, Jalan, free Wi-Fi, season
 * and restaurant results. Later pages add DB, Wi-Fi and season results to everything fetched so far. The list is ordered
 * nearest first.
 */
class SpotListViewModel(application: Application) : BaseContentListViewModel(application) {
    protected val _spotListAdapter: MutableLiveData<SpotListAdapter> = MutableLiveData()
    val spotListAdapter: LiveData<SpotListAdapter> = _spotListAdapter
    protected val _contentListData: MutableLiveData<List<ContentsListData>> = MutableLiveData()
    val contentListData: LiveData<List<ContentsListData>> = _contentListData
    protected val _searchCondition: MutableLiveData<SearchCondition> = MutableLiveData()
    val searchCondition: LiveData<SearchCondition> = _searchCondition

    /**
     * Paging cursors read by the search jobs. initSearch zeroes all three, and nextSearch advances
     * them by dbLimit, freeWiFiLimit and seasonLimit respectively.
     */
    var offset: Int = 0
    var wifiOffset: Int = 0
    var seasonOffset: Int = 0
    val context: Application = getApplication()

    /**
     * Page sizes come from integer resources. The season limit is kept as Long because it is
     * passed straight to the season query.
     */
    val dbLimit = context.resources.getInteger(R.integer.app_function_list_paging_limit)
    val seasonLimit = context.resources.getInteger(R.integer.app_function_list_paging_limit_for_seasons).toLong()
    val jalanLimit = context.resources.getInteger(R.integer.app_function_list_paging_limit_for_jalan).toLong()
    val gurunaviLimit = context.resources.getInteger(R.integer.app_function_list_paging_limit_for_gurunavi)

    /**
     * Step added to wifiOffset on each nextSearch. The Wi-Fi request itself receives wifiOffset +
     * 1, not this limit.
     */
    val freeWiFiLimit = 50
    /**
     * Passed as a string to every season query, on both the first and later pages.
     */
    val defaultSeasonSearchRadius = "1000000"

    /**
     * Raw results from every page of the current search, kept in fetch order and possibly with
     * duplicate itemIds. nextSearchImpl rebuilds the published list from this.
     */
    private var allResultData = ArrayList<ContentsListData>()
    /**
     * Incremented only by initSearch. Jobs compare their captured copy against it so that a slow
     * response from an older search cannot overwrite a newer one.
     */
    private var searchGeneration = 0

    /**
     * Must run before any search or favorite update. Both the adapter and the condition are
     * dereferenced with !! later.
     */
    override fun setup() {
        _spotListAdapter.value = SpotListAdapter(getApplication())
        _searchCondition.value = SearchCondition(listOf())
    }

    fun updateSearchCondition(searchCondition: SearchCondition) {
        _searchCondition.value = searchCondition
    }

    /**
     * Ignores a condition with no items, so the previous condition stays in effect.
     */
    fun updateSearchConditionForExTab(searchCondition: SearchCondition) {
        if (searchCondition.searchItems.size > 0) {
            _searchCondition.value = searchCondition
        }
    }

    fun updateFavoriteState() {
        // 表示中アイテムのお気に入り状態を更新する
        for(holder in spotListAdapter.value!!.viewHolderList) {
            // One coroutine is launched per visible view holder. Each one checks that holder's
            // stored favorite flag.
            val repository = RepositoryLocator.getInstance().favoriteRepository
            GlobalScope.launch {
                val favoriteState = repository.checkFootPrint(holder.itemId, 2)

                // cancel() marks this coroutine cancelled but does not return. The child launched
                // below therefore starts cancelled and its UI body never runs, so the button is
                // left unchanged.
                if (holder.isFootPrint == favoriteState) {
                    // 状態が変化していなければ何もしない
                    cancel()
                }

                // UIの更新はUIスレッドで行う
                launch(Dispatchers.Main) {
                    if (favoriteState) {
                        holder.favoriteButton.background = context.resources.getDrawable(R.drawable.icon_home_like_on)
                    } else {
                        holder.favoriteButton.background = context.resources.getDrawable(R.drawable.icon_home_like_off)
                    }
                    // Keeps the cached flag in step with the drawable, so the next call skips
                    // unchanged holders.
                    holder.isFootPrint = favoriteState
                }
            }
        }
    }

    /**
     * Starts a fresh search from page one. The visible list is cleared immediately, before any
     * results arrive.
     */
    fun initSearch() {
        offset = 0
        seasonOffset = 0
        wifiOffset = 0
        _contentListData.value = listOf()
        // Invalidates every job still running for the previous search. Their results are discarded
        // when they reach the main thread.
        searchGeneration++

        initSearchImpl()
    }

    /**
     * Does not change searchGeneration, so results from several overlapping next-page requests are
     * all appended. For example, if dbLimit were 20, the second call would query the DB at offset
     * 40.
     */
    fun nextSearch() {
        offset += dbLimit
        wifiOffset += freeWiFiLimit
        seasonOffset += seasonLimit.toInt()

        nextSearchImpl()
    }

    private fun nextSearchImpl() {
        // Offsets are copied before launching, so a later nextSearch changing the fields cannot
        // alter the page this job requests.
        val generation = searchGeneration
        val pageOffset = offset
        val pageWifiOffset = wifiOffset
        val pageSeasonOffset = seasonOffset
        GlobalScope.launch {
                val selectedArea =
                    RepositoryLocator.getInstance().userSettingRepository.getSelectedArea()

                val spotListData = ArrayList<ContentsListData>()
                val dbDataAsync = ArrayList<Deferred<List<ContentsListData>>>()
                //データベースは常に検索
                val db =
                    RepositoryLocator.getInstance().spotRepository.getContentListDataFromDbAsync(
                        selectedArea.latitude,
                        selectedArea.longitude,
                        pageOffset,
                        dbLimit,
                        searchCondition.value!!
                    )
                dbDataAsync.add(db)

                //無料無線LANカテゴリが選択されている場合，無料無線LANスポットを検索
                if (needFreeWiFiSearch()) {
                    // The Wi-Fi query takes a 1-based start position. The first page passes 1, and
                    // after one nextSearch wifiOffset is 50, so 51 is passed.
                    val wifiDataFromWifiAPIAsync =
                        RepositoryLocator.getInstance().spotRepository.getFreeWiFiDataAsync(
                            pageWifiOffset + 1,
                            selectedArea.latitude,
                            selectedArea.longitude,
                            env.getLangCode(),
                            searchCondition.value!!
                        )
                    dbDataAsync.add(wifiDataFromWifiAPIAsync)
                }

                //季節情報カテゴリが選択されている場合，季節情報の次のページを検索
                if (needSeasonInfoSearch()) {
                    // Season results continue from pageSeasonOffset. Jalan and Gurunavi are
                    // queried only in initSearchImpl, so they never page.
                    dbDataAsync.add(
                        RepositoryLocator.getInstance().spotRepository.getSeasonInfoDataAsync(
                            selectedArea.latitude,
                            selectedArea.longitude,
                            env.getLangCode(),
                            1,
                            5,
                            pageSeasonOffset.toLong(),
                            seasonLimit,
                            defaultSeasonSearchRadius,
                            searchCondition.value!!
                        )
                    )
                }

                // All requests run concurrently. If any one fails, awaitAll throws, and nothing
                // from this page is published.
                val getDataAwait = dbDataAsync.awaitAll()

                for (data in getDataAwait) {
                    spotListData.addAll(data)
                }

                GlobalScope.launch(Dispatchers.Main) {
                    // Skips publishing when initSearch has started a newer search. A null list is
                    // also skipped.
                    if (_contentListData.value != null && generation == searchGeneration) {
                        val preList = allResultData.toMutableList()
                        preList.addAll(spotListData)
                        // The new page is stored undeduplicated after the earlier pages. Dedup and
                        // sorting apply only to the published copy.
                        allResultData = ArrayList<ContentsListData>(preList.toList())

                        // distinctBy keeps the first occurrence, which is the earlier-fetched
                        // item. If itemId 7 appears on page one and again on page two, the
                        // page-one entry is shown. The sort then reorders the merged list nearest
                        // first.
                        _contentListData.value = preList.distinctBy { it.itemId }.sortedByDescending { it.distcos }
                    }
                }
        }
    }

    private fun initSearchImpl() {
        val generation = searchGeneration
        val pageOffset = offset
        val pageSeasonOffset = seasonOffset
        GlobalScope.launch {
            // Clears the holders that updateFavoriteState iterates, so state from the previous
            // search's rows is not touched.
            spotListAdapter.value?.viewHolderList = ArrayList()
            val spotListData = ArrayList<ContentsListData>()

            val selectedArea =
                RepositoryLocator.getInstance().userSettingRepository.getSelectedArea()

            val dbDataAsync = ArrayList<Deferred<List<ContentsListData>>>()
            //データベースは常に検索
            val db =
                RepositoryLocator.getInstance().spotRepository.getContentListDataFromDbAsync(
                    selectedArea.latitude,
                    selectedArea.longitude,
                    pageOffset,
                    dbLimit,
                    searchCondition.value!!
                )
            dbDataAsync.add(db)

            //Jalanカテゴリが選択されている場合，Jalanスポットを検索
            if (needJalanSearch()) {
                val jalanDataFromJalanAPIAsync =
                    RepositoryLocator.getInstance().spotRepository.getJalanListDataAsync(
                        selectedArea.latitude,
                        selectedArea.longitude,
                        env.getLangCode(),
                        searchCondition.value!!
                    )
                dbDataAsync.add(jalanDataFromJalanAPIAsync)
            }

            //無料無線LANカテゴリが選択されている場合，無料無線LANスポットを検索
            if (needFreeWiFiSearch()) {
                val wifiDataFromWifiAPIAsync =
                    RepositoryLocator.getInstance().spotRepository.getFreeWiFiDataAsync(
                        1,
                        selectedArea.latitude,
                        selectedArea.longitude,
                        env.getLangCode(),
                        searchCondition.value!!
                    )
                dbDataAsync.add(wifiDataFromWifiAPIAsync)
            }

            //季節情報カテゴリが選択されている場合，季節情報を検索
            if (needSeasonInfoSearch()) {
                dbDataAsync.add(
                    RepositoryLocator.getInstance().spotRepository.getSeasonInfoDataAsync(
                        selectedArea.latitude,
                        selectedArea.longitude,
                        env.getLangCode(),
                        1,
                        5,
                        pageSeasonOffset.toLong(),
                        seasonLimit,
                        defaultSeasonSearchRadius,
                        searchCondition.value!!
                    )
                )
            }

            //ぐるなびカテゴリが選択されている場合，ぐるなびを検索
            if (needGurunaviSearch()) {
                // Gurunavi is always requested from offset 0 with gurunaviLimit rows, so it
                // contributes only to the first page.
                dbDataAsync.add(
                    RepositoryLocator.getInstance().spotRepository.getGurunaviListDataAsync(
                        selectedArea.latitude,
                        selectedArea.longitude,
                        5,
                        env.getLangCode(),
                        gurunaviLimit,
                        0,
                        searchCondition.value!!
                    )
                )
            }

            // Unlike next pages, these results are not deduplicated by itemId before being
            // published.
            val getDataAwait = dbDataAsync.awaitAll()

            var apiResultData = ArrayList<ContentsListData>()
            for (data in getDataAwait) {
                apiResultData.addAll(data)
            }
            spotListData.addAll(apiResultData)

            // Sort by distance
            if (spotListData.size > 1) {
                spotListData.sortByDescending { spotData -> spotData.distcos }
            }

            launch(Dispatchers.Main) {
                // Only the latest initSearch may replace allResultData. Later nextSearch pages
                // then append to this list.
                if (generation == searchGeneration) {
                    // This is the same list object as spotListData, so the in-place sort above also
                    // orders allResultData.
                    allResultData = spotListData
                    _contentListData.value = spotListData
                }
            }
        }
    }

    private fun getDistanceForSeasonInfoAPI(distcos: Double): String {
        val distance =
            acos(distcos) * 6371.0 * 1000 + 0.1f

        return distance.toString()
    }

    /**
     * Returns true if any selected category has the SEASON type. An empty category list yields
     * false.
     */
    private fun needSeasonInfoSearch(): Boolean {
        var needSeasonInfoSearch = false
            for (category in searchCondition.value!!.getCategory()) {
                if (category.type == SearchItemCategory.SearchItemCategoryType.SEASON) {
                    needSeasonInfoSearch = true
                }
            }
        return needSeasonInfoSearch
    }

    /**
     * Same scan as needSeasonInfoSearch, but for FREEWIFI. It gates the Wi-Fi request on both the
     * first and later pages.
     */
    private fun needFreeWiFiSearch(): Boolean {
        var needFreeWiFiSearch = false
        for (category in searchCondition.value!!.getCategory()) {
            if (category.type == SearchItemCategory.SearchItemCategoryType.FREEWIFI) {
                needFreeWiFiSearch = true
            }
        }
        return needFreeWiFiSearch
    }

    /**
     * Same scan, for JALAN. It is consulted only by initSearchImpl.
     */
    private fun needJalanSearch(): Boolean {
        var needJalanSearch = false
        for (category in searchCondition.value!!.getCategory()) {
            if (category.type == SearchItemCategory.SearchItemCategoryType.JALAN) {
                needJalanSearch = true
            }
        }
        return needJalanSearch
    }

    /**
     * Same scan, for GURUNAVI. It is consulted only by initSearchImpl.
     */
    private fun needGurunaviSearch(): Boolean {
        var needGurunaviSearch = false
        for (category in searchCondition.value!!.getCategory()) {
            if (category.type == SearchItemCategory.SearchItemCategoryType.GURUNAVI) {
                needGurunaviSearch = true
            }
        }
        return needGurunaviSearch
    }
}
