/*
 * Fills the spot repository's category caches in the background for the current app language. It
 * first clears every cached category when the cache language differs from the app's. It then
 * fetches the top-level categories and starts one sub-category fetch for each of them; for the
 * "JP" language it also starts the Jalan category fetch. The launched coroutine waits on all
 * started fetches, while loadSearchCategories returns as soon as it has launched it.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.search.util

import android.app.Application
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListPopupData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

class CategoryLoader {
    /**
     * Keys for choosing which category sources to load; only TYPE_DB, TYPE_JALAN and TYPE_SEASON
     * are set below.
     */
    enum class SearchType {
        TYPE_DB,
        TYPE_GURUNAVI,
        TYPE_JALAN,
        TYPE_SEASON,
        TYPE_FREE_WIFI,
        TYPE_HOT_PEPPER,
    }

    companion object {
        fun loadSearchCategories(application: Application) {
            val appEnvironment = AppEnvironment(application)
            // Launched in GlobalScope on the main dispatcher, so it is tied to no screen, and
            // callers cannot count on the caches being filled when this returns.
            GlobalScope.launch(Dispatchers.Main) {
                // Runs before any fetch, so cached entries in another language are dropped rather
                // than reused.
                if (RepositoryLocator.instance.spotRepository.langOfCategoryCache != appEnvironment.langCode) {
                    RepositoryLocator.instance.spotRepository.clearAllCategoryCache()
                }
                var searchTypes: MutableMap<SearchType, Boolean?> = mutableMapOf<SearchType, Boolean?>()
                // Only "JP" enables the Jalan source; any other language code loads the DB
                // categories alone.
                if (appEnvironment.langCode == "JP") {
                    searchTypes.put(SearchType.TYPE_DB, true)
                    searchTypes.put(SearchType.TYPE_JALAN, true)
                    searchTypes.put(SearchType.TYPE_SEASON, true)
                } else {
                    searchTypes.put(SearchType.TYPE_DB, true)
                    searchTypes.put(SearchType.TYPE_JALAN, false)
                    searchTypes.put(SearchType.TYPE_SEASON, false)
                }

                val categories: MutableList<ContentsListPopupData?> = ArrayList()
                val deferredList = mutableListOf<Deferred<List<ContentsListPopupData?>>>()

                // The !! holds because both branches above put TYPE_DB and TYPE_JALAN.
                if (searchTypes[SearchType.TYPE_DB]!!) {
                    // カテゴリ検索
                    val data = RepositoryLocator.instance.spotRepository.getCategoriesAsync().await()
                    val firstCategories = data.toMutableList()
                    // The sub-category requests below start without being awaited, so they run
                    // together; five top-level items start five requests.
                    categories.addAll(firstCategories)

                    // 第1階層のカテゴリに対し第2階層のカテゴリを取得
                    firstCategories.forEach { first ->

                        deferredList.add(
                            RepositoryLocator.instance.spotRepository.getSubCategoriesAsync(
                                first.name,
                                first.itemid
                            )
                        )
                    }
                }

                if (searchTypes[SearchType.TYPE_JALAN]!!) {
                    // jalan検索の追加
                    val jalan = ContentsListPopupData()
                    jalan.displayName = ""
                    jalan.itemid = ""
                    jalan.parentid = ""
                    jalan.name = application.getString(R.string.jalan_category_name)
                    categories.add(jalan)

                    // カテゴリ検索
                    deferredList.add(RepositoryLocator.instance.spotRepository.getJalanCategoriesAsync(appEnvironment.langCode))
                }

                // 全ての取得を待つ
                deferredList.awaitAll()
            }
        }
    }
}
