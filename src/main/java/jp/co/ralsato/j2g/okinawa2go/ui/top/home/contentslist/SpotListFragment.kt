/*
 * Shows a searchable list of spots inside a home tab, optionally scoped to one category or season
 * tab given by the creation arguments. onCreateView reads those arguments, gets the
 * SpotListViewModel and observes its search condition, adapter and result data, then sets the
 * starting search condition. Any change to the search condition reruns initSearch, and new result
 * data is pushed into the adapter. Thumbnail taps are logged, recorded with insertFoortprintTable
 * and turned into a DetailActivity intent whose extras depend on the item's searchableType; types
 * 5 and 6 first load their detail data in a coroutine.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import java.io.Serializable
import java.util.ArrayList
import java.util.LinkedHashMap

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.DetailActivity
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemCategory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SpotListFragment : BaseContentListFragment(), ISearchable,
    ThumbnailOnClickListener {
    /**
     * Assigned in onCreateView; every other member that touches it must run after that.
     */
    private lateinit var spotListViewModel: SpotListViewModel
    /**
     * An empty string means no category tab, which is what hasExTabInfo checks.
     */
    private var exTabCategoryID = ""
    private var isSeason = false
    private var isSeasonChild = false
    /**
     * Set from isSeasonChild and as a side effect of makeExTabSearchCondition, so its value
     * depends on which branch last ran.
     */
    private var isChildCategory = false
    /**
     * toString() on a constant returns its declared name, e.g. "Gurunavi" or "Season", not the
     * constructor argument; getParamsForLog logs that name.
     */
    enum class SearchCategoryName(name: String){
        Gurunavi("Gurunavi"),
        Jalan("Jalan"),
        Season("季節情報")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        // Read back from arguments so the values survive when the fragment is recreated from its
        // saved Bundle; getBoolean gives false for a missing key.
        arguments?.getString("exTabCategoryID")?.let { exTabCategoryID = it }
        arguments?.getBoolean("isSeason")?.let { isSeason = it }
        arguments?.getBoolean("isSeasonChild")?.let {
            isSeasonChild = it
            if (it)isChildCategory = true
        }
        spotListViewModel = ViewModelProviders.of(this).get(SpotListViewModel::class.java).apply {
            setup()
        }

        // Each new search condition, including the initial one set below, restarts the search.
        spotListViewModel.searchCondition.observe(viewLifecycleOwner, Observer {
            spotListViewModel.initSearch()
        })

        spotListViewModel.spotListAdapter.observe(viewLifecycleOwner, Observer { listAdapter ->
            super.recyclerView.adapter = listAdapter
        })

        // Swaps the adapter's data array and redraws the whole list, so the adapter must already
        // be a SpotListAdapter when data arrives.
        spotListViewModel.contentListData.observe(viewLifecycleOwner, Observer {
            with(spotListViewModel.spotListAdapter.value as SpotListAdapter){
                contentsListDataArray = it
                recyclerView.adapter?.notifyDataSetChanged()
            }
        })
        // Makes this fragment receive onClickThumbnail and onClickFootprint from the adapter.
        spotListViewModel.spotListAdapter.value?.listener = this
        // A category tab starts with its own condition; a plain list starts with an empty one.
        if(hasExTabInfo()) spotListViewModel.updateSearchConditionForExTab(makeExTabSearchCondition())
        else spotListViewModel.updateSearchCondition(SearchCondition(listOf()))

        return v
    }

    override fun onResume() {
        super.onResume()
        // Refreshes favorite state each time the fragment becomes visible again, such as after
        // returning from DetailActivity.
        spotListViewModel.updateFavoriteState()
    }

    override fun onChangeSearchCondition(searchCondition: SearchCondition) {
        // On a category tab, an empty incoming condition (filters cleared) rebuilds the tab's own
        // default condition instead of searching with no filter.
        if(hasExTabInfo() && searchCondition.searchItems.isEmpty())updateSearchConditionForExTab()
        else spotListViewModel.updateSearchCondition(searchCondition)
    }

    override fun notifyScrollToBottom() {
        // Called when the list is scrolled to its end; nextSearch extends the current search.
        spotListViewModel.nextSearch()
    }

    override fun hasExTabInfo(): Boolean{
        return exTabCategoryID.isNotEmpty()
    }

    fun getExTabCategoryID() = this.exTabCategoryID
    override fun isChildCategory() = this.isChildCategory

    /**
     * Branch order matters: seasonal child, then seasonal, then parent category, then child
     * category. For example, a season tab with ID "12" yields one SEASON item with "12" as both
     * IDs and "0" in the fourth slot, while a seasonal child puts "SEASONINFO" there.
     */
    private fun makeExTabSearchCondition() : SearchCondition{
        when{
            isSeasonChild -> {
                isChildCategory = true
                return SearchCondition(
                    listOf(
                        SearchItemCategory(
                            exTabCategoryID,
                            "",
                            exTabCategoryID,
                            "SEASONINFO",
                            SearchItemCategory.SearchItemCategoryType.SEASON
                        )
                    )
                )
            }
            isSeason -> {
                return SearchCondition(
                    listOf(
                        SearchItemCategory(
                            exTabCategoryID,
                            "",
                            exTabCategoryID,
                            "0",
                            SearchItemCategory.SearchItemCategoryType.SEASON
                        )
                    )
                )
            }
            // The repository decides whether the ID is a parent category; if so the fourth
            // argument is "0" and the type is NONE.
            RepositoryLocator.getInstance().spotRepository.isParentCategoryID(exTabCategoryID) -> {
                return SearchCondition(
                    listOf(
                        SearchItemCategory(
                            exTabCategoryID,
                            "",
                            exTabCategoryID,
                            "0",
                            SearchItemCategory.SearchItemCategoryType.NONE
                        )
                    )
                )
            }
            else -> {
                // Any ID that is neither seasonal nor a parent is treated as a child category.
                isChildCategory = true
                // If the repository returns a parent ID, e.g. "P" for child "C", the item carries
                // "P" in the fourth slot; an empty parent ID gives an empty condition.
                return if (RepositoryLocator.getInstance().spotRepository.getParentCategoryID(
                        exTabCategoryID
                    ).isNotEmpty()
                ) {
                    SearchCondition(
                        listOf(
                            SearchItemCategory(
                                exTabCategoryID,
                                "",
                                exTabCategoryID,
                                RepositoryLocator.getInstance().spotRepository.getParentCategoryID(
                                    exTabCategoryID
                                ),
                                SearchItemCategory.SearchItemCategoryType.NONE
                            )
                        )
                    )
                } else {
                    SearchCondition(
                            listOf()
                    )
                }

            }
        }
    }

    /**
     * Season tabs rebuild their single-item condition synchronously; other tabs replace it with
     * every subcategory of the tab's category, loaded from the repository.
     */
    fun updateSearchConditionForExTab(){
        if(isSeason || isSeasonChild){
            spotListViewModel.updateSearchConditionForExTab(makeExTabSearchCondition())
        }else {
            // Runs on the main thread, suspending at each await, so the result is applied on the
            // main thread.
            GlobalScope.launch(Dispatchers.Main) {
                val dbParentCategory =
                    RepositoryLocator.getInstance().spotRepository.getSpecificCategoryAsync(
                        exTabCategoryID
                    ).await().toMutableList()

                // No category record for the ID means nothing is changed and the current condition
                // stays.
                if (dbParentCategory.isEmpty()) return@launch

                // The lookup uses the first record's name together with the tab's category ID.
                val dbSubCategories =
                    RepositoryLocator.getInstance().spotRepository.getSimpleSubCategoriesAsync(
                        dbParentCategory[0].name,
                        exTabCategoryID
                    ).await()

                // One NONE item per subcategory; an empty subcategory list produces an empty
                // condition.
                val searchList = ArrayList<SearchItemCategory>().apply {
                    dbSubCategories.forEach {
                        add(
                            SearchItemCategory(
                                it.itemid,
                                it.displayName,
                                it.itemid,
                                it.parentid,
                                SearchItemCategory.SearchItemCategoryType.NONE
                            )
                        )
                    }
                }
                spotListViewModel.updateSearchCondition(SearchCondition(searchList))
            }
        }
    }

    override fun onClickThumbnail(data: ContentsListData) {
        // Logged before navigation with event 1016 and the parameters built for this item's
        // searchableType.
        AppLogger.getInstance(baseActivity as Context)
            .log(
                baseActivity.functionID,
                baseActivity.screenID,
                1016,
                1,
                baseActivity.getDataType(),
                baseActivity.screenID,
                null,
                getParamsForLog(data))

        // Recorded for every tap, before any type-specific branch and before any async lookup
        // completes.
        RepositoryLocator.getInstance().favoriteRepository.insertFoortprintTable(data)

        val intent = Intent(activity as Context, DetailActivity::class.java)
        intent.putExtra("extraContentsItemId", data.itemId)
        intent.putExtra("extraContentsSearchType", data.searchableType)
        intent.putExtra("extraContentsSearchText", data.searchText)

        when{
            // Types 3 and 7 already carry their detail data on the list item, so the activity
            // starts at once.
            data.searchableType == 3 -> {
                intent.putExtra("extraGurunaviList", data.gurunaviDetailData as Serializable?)
                startActivity(intent)
            }
            data.searchableType == 7 -> {
                intent.putExtra("extraJalanList", data.jalanDetailData as Serializable?)
                startActivity(intent)
            }
            data.searchableType == 6 -> {
                // Runs on Main; the detail screen opens only when the lookup returns non-null
                // and the fragment is still attached.
                val langCode = AppEnvironment(requireActivity() as Context).langCode
                // The language code is read before launching, so the fragment must be attached
                // when the tap arrives.
                GlobalScope.launch(Dispatchers.Main) {
                    RepositoryLocator.getInstance().spotRepository.getSeasonInfoDetailDataAsyc(
                        langCode,
                        data.itemId).await()?.let {
                        intent.putExtra("extraSeasonsInfoList", it as Serializable)
                        if (isAdded) startActivity(intent)
                    }
                }
            }
            data.searchableType == 5 -> {
                val langCode = AppEnvironment(requireActivity() as Context).langCode
                // Same flow as type 6: load free Wi-Fi detail for the item, and start only on a
                // non-null result while still added.
                GlobalScope.launch(Dispatchers.Main) {
                    RepositoryLocator.getInstance().spotRepository.getFreeWiFiDetailDataAsync(
                        langCode,
                        data.itemId).await()?.let {
                        intent.putExtra("extraFreeWiFiPassportList", it as Serializable)
                        if (isAdded) startActivity(intent)
                    }
                }
            }
          else -> startActivity(intent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returning from the area selection screen with this result code reruns the search with
        // the current condition.
        if (resultCode == RESULT_CODE_FROM_SELECT_AREA) {
            spotListViewModel.initSearch()
        }
    }

    /**
     * お気に入り登録ボタンのクリック
     * @param isFootprint 現在のお気に入り登録状態
     * @param data お気に入りにするかどうかを問い合わせしたいデータ
     */
    override fun onClickFootprint(isFootprint: Boolean, data: ContentsListData) {
        // Only the logged event differs: 1019 when isFootprint is true, 1018 otherwise; no state
        // is changed here.
        if (isFootprint) {
            AppLogger.getInstance(baseActivity as Context)
                .log(
                    baseActivity.functionID,
                    baseActivity.screenID,
                    1019,
                    1,
                    baseActivity.getDataType(),
                    baseActivity.screenID,
                    null,
                    getParamsForLog(data))
        } else {
            AppLogger.getInstance(baseActivity as Context)
                .log(
                    baseActivity.functionID,
                    baseActivity.screenID,
                    1018,
                    1,
                    baseActivity.getDataType(),
                    baseActivity.screenID,
                    null,
                    getParamsForLog(data))
        }
    }

    /**
     * LinkedHashMap keeps insertion order, so parameters reach the logger in the order added.
     * Types other than 1, 3, 7 and 6 (for example 5) give an empty map.
     */
    private fun getParamsForLog(data: ContentsListData) : Map<String, String>{
        val logParams = LinkedHashMap<String, String>()
        when(data.searchableType){
            1 -> {
                // The free-word entry is added only when a search condition has been set.
                spotListViewModel.searchCondition.value?.let {
                    logParams["SEARCH_FREEWORD"] = it.searchStringAsFreeText}
                logParams["CONTENT_NAME"] = data.title
                logParams["SPOT_ID"] = data.itemId
            }
            3 -> {
                logParams["REMARKS_INFO"] = data.title
                spotListViewModel.searchCondition.value?.let {
                    logParams["SEARCH_FREEWORD"] = it.searchStringAsFreeText}
                logParams["CATEGORY_NAME1"] = SearchCategoryName.Gurunavi.toString()
                logParams["REMARKS_CODE"] = data.itemId
                // For external and seasonal items the item ID goes under REMARKS_CODE and SPOT_ID
                // is fixed at "0".
                logParams["SPOT_ID"] = "0"
            }
            7 -> {
                logParams["REMARKS_INFO"] = data.title
                spotListViewModel.searchCondition.value?.let {
                    logParams["SEARCH_FREEWORD"] = it.searchStringAsFreeText}
                logParams["CATEGORY_NAME1"] = SearchCategoryName.Jalan.toString()
                logParams["REMARKS_CODE"] = data.itemId
                logParams["SPOT_ID"] = "0"
            }
            6 -> {
                logParams["REMARKS_INFO"] = data.title
                spotListViewModel.searchCondition.value?.let {
                    logParams["SEARCH_FREEWORD"] = it.searchStringAsFreeText}
                logParams["CATEGORY_NAME1"] = SearchCategoryName.Season.toString()
                logParams["REMARKS_CODE"] = data.itemId
                logParams["SPOT_ID"] = "0"
            }
        }
        return logParams
    }

    companion object {
        /**
         * Values are written both into arguments, for recreation, and straight into the fields, so
         * getters such as getExTabCategoryID work before onCreateView runs.
         */
        fun newInstance(exTabCID: String, isSeason: Boolean, isSeasonChild: Boolean) =
            SpotListFragment().apply {
                arguments = Bundle().apply {
                    putString("exTabCategoryID", exTabCID)
                    putBoolean("isSeason", isSeason)
                    putBoolean("isSeasonChild", isSeasonChild)
                    if(isSeasonChild) putBoolean("isChildCategory", true)
                }
                exTabCategoryID = exTabCID
                this.isSeason = isSeason
                this.isSeasonChild = isSeasonChild
            }
    }
}
