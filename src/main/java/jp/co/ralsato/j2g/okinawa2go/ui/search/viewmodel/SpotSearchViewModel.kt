/*
 * Builds the category tree for the spot search screen and publishes it as an expandable list
 * adapter. A coroutine on the main dispatcher first drops the repository's category cache if it
 * was filled in another language. It then picks the category sources by language and appends
 * parent rows and their pending child requests in step. Finally it waits for every child list,
 * sets the adapter and syncs tags from the search condition.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.search.viewmodel

import android.app.Application
import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListPopupData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchExpandableListAdapter
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.CategoryLoader

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class SpotSearchViewModel(application: Application, val context: Context) : BaseSearchViewModel(application) {

    val env = AppEnvironment(application)

    override fun setup(searchCondition: SearchCondition) {

        // Search items are emptied at once, before the coroutine loads any categories.
        _searchItems.value = arrayListOf()

        GlobalScope.launch(Dispatchers.Main) {
            //キャッシュの言語が現在の言語と異なる場合はカテゴリキャッシュをクリア
            if (RepositoryLocator.instance.spotRepository.langOfCategoryCache != env.langCode) {
                RepositoryLocator.instance.spotRepository.clearAllCategoryCache()
            }
            val types: MutableMap<CategoryLoader.SearchType, Boolean> = mutableMapOf()

            // Only the language code "JP" adds the Jalan group; for example, a language code of
            // "EN" keeps only the database and free Wi-Fi groups.
            if ("JP" == env.langCode) {
                types[CategoryLoader.SearchType.TYPE_DB] = true
                types[CategoryLoader.SearchType.TYPE_JALAN] = true
                types[CategoryLoader.SearchType.TYPE_SEASON] = true
                types[CategoryLoader.SearchType.TYPE_FREE_WIFI] = true
            } else {
                types[CategoryLoader.SearchType.TYPE_DB] = true
                types[CategoryLoader.SearchType.TYPE_JALAN] = false
                types[CategoryLoader.SearchType.TYPE_SEASON] = false
                types[CategoryLoader.SearchType.TYPE_FREE_WIFI] = true
            }

            // Each parent row is added together with exactly one deferred child list, so index i
            // of children belongs to index i of parents.
            val parents: MutableList<ContentsListPopupData> = mutableListOf()
            val children: MutableList<List<ContentsListPopupData>> = mutableListOf()
            val deferredList = mutableListOf<Deferred<List<ContentsListPopupData>>>()
            // All four keys are set in both branches above, so these non-null reads always find a
            // value.
            if (types[CategoryLoader.SearchType.TYPE_DB]!!) {

                // The top categories must be awaited first, because each subcategory request needs
                // its parent's name and itemid.
                val topCategories: MutableList<ContentsListPopupData> = RepositoryLocator.instance.spotRepository.getCategoriesAsync().await().toMutableList()
                parents.addAll(topCategories)

                for (data in topCategories) {
                    // Added in the same order as topCategories, one subcategory request per
                    // parent.
                    deferredList.add(RepositoryLocator.instance.spotRepository.getSubCategoriesAsync(data.name, data.itemid))
                }
            }
            if (types[CategoryLoader.SearchType.TYPE_JALAN]!!) {
                //じゃらん
                val jalanHeader = ContentsListPopupData()
                jalanHeader.displayName = ""
                jalanHeader.itemid = ""
                jalanHeader.parentid = ""


                jalanHeader.name = context.resources.getString(R.string.jalan_category_name)
                parents.add(jalanHeader)

                deferredList.add(RepositoryLocator.instance.spotRepository.getJalanCategoriesAsync(env.langCode))

            }

            if (types[CategoryLoader.SearchType.TYPE_FREE_WIFI]!!) {
                //freewifi
                val freeWifiHeader = ContentsListPopupData()
                freeWifiHeader.displayName = ""
                freeWifiHeader.itemid = ""
                freeWifiHeader.parentid = ""
                freeWifiHeader.name = context.resources.getString(R.string.free_wifi_passport)
                parents.add(freeWifiHeader)
                deferredList.add(RepositoryLocator.instance.spotRepository.getFreeWiFiCategoriesAsync(env.langCode))
            }


            runBlocking {
                // awaitAll returns the results in the order of deferredList and throws if any
                // request fails, in which case no adapter is set.
                val secondCategoryList = deferredList.awaitAll()
                children.addAll(secondCategoryList)

                val adapter = SearchExpandableListAdapter(context, parents, children)
                _searchExpandableListAdapter.value = adapter

                // Tags are synced only after the adapter is published, so they are applied to the
                // finished category list.
                addTagsAndSync(searchCondition.searchItems)

            }
        }
    }

    class Factory(private val application: Application, private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // The requested modelClass is not checked, and a SpotSearchViewModel is always
            // returned through an unchecked cast.
            return SpotSearchViewModel(application, context) as T
        }
    }
}
