/*
 * Builds a new search condition for the selected extra tab and then refreshes the home fragment's
 * search text, running as a suspend block in a coroutine scope. The tab's category is looked up
 * first, with season-info parent categories as a fallback. If both lookups are empty, the tab is
 * handled as a child category. Otherwise its sub-categories are loaded. The result goes back
 * through the ObjectRef holder because the block itself returns Unit.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home

import android.content.Context

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.ISearchItem
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemCategory
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemCategory.SearchItemCategoryType
import jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist.ISearchable
import jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist.SpotListFragment

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

fun updateSearchConditionCoroutine(searchable: ISearchable, homeFragment: HomeFragment, curSearchCondition: SearchCondition, newSearchCondition: Ref.ObjectRef<SearchCondition>): suspend CoroutineScope.() -> Unit = { updateExTabSearchCondition(searchable, homeFragment, curSearchCondition, newSearchCondition) }

private suspend fun updateExTabSearchCondition(
    searchable: ISearchable,
    homeFragment: HomeFragment,
    curSearchCondition: SearchCondition,
    newSearchCondition: Ref.ObjectRef<SearchCondition>
)
{
    // The cast requires searchable to be a SpotListFragment, and the category ID is used later as
    // a key into homeFragment.exTabSearchConditions.
    var categoryID = (searchable as SpotListFragment).getExTabCategoryID()

    // 例えば「グルメ」とかのカテゴリーのタブが選択されている時は category の sub category を取得する
    var dbParentCategories = RepositoryLocator.instance.spotRepository.getSpecificCategoryAsync(categoryID).await()

    // 「季節のお役立ち情報」タブが選択されている時の処理
    if (dbParentCategories.isEmpty())
    {
        // 「旅行時期」カテゴリーを取得して入れる
        val env = AppEnvironment(homeFragment.activity as Context?)
        // The language code comes from an AppEnvironment built on the fragment's activity, so the
        // fallback parents depend on the current language.
        dbParentCategories = RepositoryLocator.instance.spotRepository.getSeasonInfoParentCategoriesAsync(env.langCode).await()
    }
    // Reached only when both the category lookup and the season-info lookup returned nothing.
    if (dbParentCategories.isEmpty())
    {
        // Items are kept in a fixed order: free-text items first, then the current category, then
        // its parent.
        var newSearchItems = arrayListOf<ISearchItem>()

        // Free Text
        for (searchItem in curSearchCondition.freeText)
        {
            newSearchItems.add(searchItem)
        }

        // Current Category
        val currentCategory = RepositoryLocator.instance.spotRepository.getSpecificChildCategoryAsync(categoryID).await()
        // The current category is added only when it has a non-empty itemid, and its own parentid
        // is kept on the item.
        if (!currentCategory.itemid.isNullOrEmpty())
        {
            newSearchItems.add(
                SearchItemCategory(
                currentCategory.itemid,
                currentCategory.displayName,
                currentCategory.itemid,
                currentCategory.parentid,
                SearchItemCategoryType.NONE
                )
            )
        }

        // Parent Category
        if (currentCategory.parentid != null)
        {
            // Only the first category returned for the parent ID is used, and it is added only if
            // its itemid is non-empty.
            val parentCategory = RepositoryLocator.instance.spotRepository.getSpecificCategoryAsync(currentCategory.parentid).await()
            if (!parentCategory.isEmpty())
            {
                val parent = parentCategory[0]
                if (!parent.itemid.isNullOrEmpty())
                {
                    newSearchItems.add(
                        SearchItemCategory(
                        parent.itemid,
                        parent.name,
                        parent.itemid,
                        "0",
                        SearchItemCategoryType.NONE
                        )
                    )
                }
            }
        }

        // This branch does not write to exTabSearchConditions, so the text update below still
        // reads the previously stored condition for this tab, and the map lookup throws if no
        // entry exists.
        newSearchCondition.element = SearchCondition(newSearchItems)

        // 現状の状態にする
        homeFragment.updateSearchTextFieldForExTabForChildCategory(homeFragment.exTabSearchConditions[categoryID]!!)
        return
    }
    // この category の sub category を取得する
    val subCategories = RepositoryLocator.instance.spotRepository.getSimpleSubCategoriesAsync(dbParentCategories[0].name, categoryID).await()

    // 例)「グルメ」のタブが選択されている時の
    // 「すべてのグルメ」みたいなテキスト
    var searchConditionWithAllCategory = curSearchCondition

    // sub category が選択されていない場合は
    // とりあえず全部入れた新しい検索条件とする
    if (searchConditionWithAllCategory.category.size == 0)
    {
        // すべてのグルメ

        var subCategoriesWithSameCheckState = arrayListOf<ISearchItem>()
        // 現在の検索項目
        for (searchItem in curSearchCondition.searchItems)
        {
            // Runs only when the current condition has no category items. For example, two current
            // search items and three sub-categories yield a five-item condition.
            subCategoriesWithSameCheckState.add(searchItem)
        }

        // 子カテゴリを入れる
        for (subCategory in subCategories)
        {
            subCategoriesWithSameCheckState.add(
                SearchItemCategory(
                subCategory.itemid,
                subCategory.displayName,
                subCategory.itemid,
                subCategory.parentid,
                SearchItemCategoryType.NONE
                )
            )
        }
        newSearchCondition.element = SearchCondition(subCategoriesWithSameCheckState)
        // Storing the condition before the text update lets that update read the new condition
        // from the map. When a category item is already selected, neither the holder nor the map
        // changes.
        homeFragment.exTabSearchConditions.put(categoryID, newSearchCondition.element)
    }
    // 現状の状態にする
    homeFragment.updateSearchTextFieldForExTab(homeFragment.exTabSearchConditions[categoryID]!!, subCategories.size);
}
