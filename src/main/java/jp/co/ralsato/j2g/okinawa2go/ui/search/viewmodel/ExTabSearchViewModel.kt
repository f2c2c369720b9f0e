/*
 * Builds the expandable category list shown for an external tab identified by a category ID, then
 * syncs the selected search tags with it. Call setExTabSearchCategoryID before setup, because
 * setup reads that ID on every step. setup first tries to resolve the ID as a parent category,
 * then as a child through its parent, and finally falls back to season info categories. It
 * collects one subcategory request per parent and waits for all of them. It then publishes a
 * SearchExpandableListAdapter and passes either the original search items or the tab category's
 * expanded children to addTagsAndSync.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.search.viewmodel

import android.app.Application
import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListPopupData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchExpandableListAdapter
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemCategory
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemCategory.SearchItemCategoryType

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ExTabSearchViewModel(
    application: Application,
    val context: Context
) : BaseSearchViewModel(application) {

    /**
     * Set to true by setup when the ID only resolves through its parent, and set back to false
     * when the season fallback finds parents; it decides whether the tab category may be expanded
     * into its children.
     */
    private var exTabCategoryIsChild: Boolean = false
    /**
     * Starts empty, and setup uses it in the category lookups and in the search item comparisons.
     */
    private var exTabCategoryID: String = ""
    val env: AppEnvironment = AppEnvironment(application)

    /**
     * 外部タブのカテゴリID設定
     *
     * @param categoryID 外部タブのカテゴリID
     */
    fun setExTabSearchCategoryID(categoryID: String) {
        this.exTabCategoryID = categoryID
    }

    /**
     * Clears the items, then does all lookups in a coroutine on the main dispatcher, so the
     * adapter and tags are published asynchronously after this returns.
     */
    override fun setup(searchCondition: SearchCondition) {
        _searchItems.value = ArrayList()

        GlobalScope.launch(Dispatchers.Main) {

            val repo = RepositoryLocator.getInstance().spotRepository
            // Drops cached categories when they were cached for a language other than the current
            // one.
            if (repo.langOfCategoryCache != env.langCode) {
                repo.clearAllCategoryCache()
            }

            val allParentCategories = ArrayList<ContentsListPopupData>()
            val allSubCategories = ArrayList<List<ContentsListPopupData>>()
            // Holds one entry per parent, in the same order as allParentCategories, so the adapter
            // can pair each parent with its child list by position.
            val subDataDeferred = ArrayList<Deferred<List<ContentsListPopupData>>>()
            var searchItemCategoryType: SearchItemCategoryType? = null
            var parentCategories =
                RepositoryLocator.getInstance().spotRepository.getSpecificCategoryAsync(exTabCategoryID)
                    .await().toMutableList()
            // No category for this ID: treat it as a child and look up its parent instead
            if (parentCategories.isEmpty()) {
                parentCategories =
                    RepositoryLocator.getInstance().spotRepository.getParentCategoryFromChildCategoryAsync(
                        exTabCategoryID
                    ).await().toMutableList()
                exTabCategoryIsChild = true
            }
            allParentCategories.addAll(parentCategories)
            parentCategories.forEach { categoryData ->
                subDataDeferred.add(
                    RepositoryLocator.getInstance().spotRepository.getSimpleSubCategoriesAsync(categoryData.name, categoryData.itemid)
                )
            }
            // Fall back to season info categories when nothing was found
            if (subDataDeferred.isEmpty()) {
                val parentCategory = RepositoryLocator.getInstance().spotRepository.getSeasonInfoParentCategoriesAsync(env.langCode).await()
                if (!parentCategory.isEmpty()) {
                    exTabCategoryIsChild = false
                }
                allParentCategories.addAll(parentCategory)
                // The list is empty at this point, so inserting at index behaves like appending
                // and keeps the order in step with the parents.
                parentCategory.forEachIndexed { index, _ ->
                    subDataDeferred.add(
                        index,
                        RepositoryLocator.getInstance().spotRepository.getSimpleSeasonInfoCategoriesAsync(
                            env.langCode, parentCategory[index].itemid)
                    )
                }
                searchItemCategoryType = SearchItemCategoryType.SEASON
            } else {
                searchItemCategoryType = SearchItemCategoryType.NONE
            }
            // Waits for every subcategory request before building the adapter.
            runBlocking {
                var tempCondition: SearchCondition = searchCondition
                val adapterSearchItemList = ArrayList<SearchItemCategory>()
                val secondarySubCategory = subDataDeferred.awaitAll()
                // Example: the condition is [X], X equals the tab's ID, and X was found directly
                // with children A and B; then the tags become [A, B], built from the first
                // parent's child list.
                if (searchCondition.searchItems.size == 1 && !exTabCategoryIsChild
                    && searchCondition.searchItems[0].itemId == exTabCategoryID) {
                    secondarySubCategory[0].forEach { item ->
                        adapterSearchItemList.add(
                            SearchItemCategory(
                                item.itemid,
                                item.displayName,
                                item.itemid,
                                item.parentid,
                                searchItemCategoryType
                            ))
                    }
                    tempCondition = SearchCondition(adapterSearchItemList)
                }
                allSubCategories.addAll(secondarySubCategory)
                SearchExpandableListAdapter(context, allParentCategories, allSubCategories).run {
                    _searchExpandableListAdapter.value = this
                }

                // If the condition is still the single tab category, the expansion did not run and
                // adapterSearchItemList is empty, so an empty list is passed.
                if (tempCondition.searchItems.size == 1 && tempCondition.searchItems[0].itemId == exTabCategoryID) {
                    addTagsAndSync(adapterSearchItemList)
                } else {
                    addTagsAndSync(tempCondition.searchItems)
                }
            }
        }

    }

    class Factory(
        private val application: Application,
        private val context: Context)
        : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds an ExTabSearchViewModel from the stored application
         * and context.
         */
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ExTabSearchViewModel(application, context) as T
        }
    }

}
