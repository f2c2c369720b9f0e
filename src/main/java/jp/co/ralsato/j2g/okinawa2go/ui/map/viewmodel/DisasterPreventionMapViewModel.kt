/*
 * Replaces any running search with a new main-thread coroutine. The coroutine first loads the
 * disaster categories, picks the one whose itemid is "8425", and publishes its subcategories as an
 * itemid-to-display-name map. It then queries content around the map camera's centre, using the
 * caller's condition or a default category, and publishes the list. Every await resumes on Main,
 * so the LiveData values can be assigned directly.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.map.viewmodel

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.android.gms.maps.GoogleMap

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListPopupData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemCategory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DisasterPreventionMapViewModel(
    application: Application
) : BaseMapViewModel(application) {

    /**
     * This is set only when the parent category is found; otherwise observers keep the previous
     * map.
     */
    private val _bousaiCategoryNameMap = MutableLiveData<Map<String, String>>()
    val bousaiCategoryNameMap: LiveData<Map<String, String>>
        get() = _bousaiCategoryNameMap

    /**
     * Cancelling this job at the start of each search stops an older search at its next await, so
     * its stale results are never published.
     */
    private var searchJob: Job? = null

    override fun searchSpot(searchCondition: SearchCondition, googleMap: GoogleMap) {

        searchJob?.cancel()
        searchJob = GlobalScope.launch(Dispatchers.Main) {

            // 避難所のカテゴリー名取得
            // 親カテゴリーの取得
            var parent: List<ContentsListPopupData> = RepositoryLocator.getInstance().getSpotRepository()
                .getCategoriesForDisasterAsync().await().toMutableList()

            // If several entries share this itemid, only the first is used for the subcategory
            // lookup.
            parent = parent.filter { it.itemid == "8425" }.toList()
            if (parent.isNotEmpty()) {
                // サブカテゴリーの取得
                val bousaiCategoryList = RepositoryLocator.getInstance().getSpotRepository()
                    .getSubCategoriesAsync(parent.first().name, parent.first().itemid).await()

                // If subcategory itemids repeat, the later entry's display name wins.
                val bousaiCategoryMap = mutableMapOf<String, String>()
                bousaiCategoryList.forEach {
                    bousaiCategoryMap[it.itemid] = it.displayName
                }
                _bousaiCategoryNameMap.value = bousaiCategoryMap
            }

            // カテゴリ未選択時は避難所情報をデフォルトカテゴリとする
            val resultSearchCondition = if (searchCondition.searchItems.isEmpty()) {
                // This default uses the same "8425" id that the parent-category filter selects.
                SearchCondition(
                    listOf(
                        SearchItemCategory(
                            "8425",
                            "避難所情報",
                            "8425",
                            "0",
                            SearchItemCategory.SearchItemCategoryType.NONE
                        )
                    )
                )
            } else {
                searchCondition
            }

            val list = ArrayList<ContentsListData>()

            // The camera target is read here, after the category awaits, so it reflects where the
            // map is then, not when searchSpot was called.
            val result = RepositoryLocator.getInstance()
                .getSpotRepository()
                .getContentListDataFromDbForDisasterAsync(
                    googleMap.cameraPosition.target.latitude,
                    googleMap.cameraPosition.target.longitude,
                    0,
                    30,
                    resultSearchCondition
                ).await()

            list.addAll(result)
            // The whole list is replaced, so an empty result clears the previous spots.
            _contentsListData.value = list
        }

    }
}
