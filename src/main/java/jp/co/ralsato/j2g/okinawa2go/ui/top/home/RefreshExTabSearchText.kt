/*
 * Builds a suspend block that refreshes the home fragment's search text for the selected extra tab
 * when it is launched in a coroutine scope. The tab's category is looked up first. An empty result
 * selects the child-category text, and otherwise the text is given the tab's sub-category count.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home

import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist.ISearchable
import jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist.SpotListFragment
import kotlinx.coroutines.CoroutineScope

fun pageScrollStateCoroutine(searchable: ISearchable, homeFragment: HomeFragment): suspend CoroutineScope.() -> Unit = { refreshExTabSearchText(searchable, homeFragment) }

private suspend fun refreshExTabSearchText(searchable: ISearchable, homeFragment: HomeFragment)
{
    // The cast requires searchable to be a SpotListFragment; any other ISearchable throws
    // ClassCastException.
    var categoryID = (searchable as SpotListFragment).getExTabCategoryID()

    // この categoryID の小カテゴリを取得する
    val dbParentCategories = RepositoryLocator.instance.spotRepository.getSpecificCategoryAsync(categoryID).await()

    // 子カテゴリだったらデータは無い
    if (dbParentCategories.isEmpty()) {
        // 例)「最新のお役立ち情報」のタブが選択されている時のテキスト
        homeFragment.updateSearchTextFieldForExTabForChildCategory(homeFragment.exTabSearchConditions[categoryID]!!)
        // Returning here keeps the sub-category query, which reads dbParentCategories[0], from
        // running on an empty list.
        return
    }
    // この category の sub category を取得する
    val subCategories = RepositoryLocator.instance.spotRepository.getSimpleSubCategoriesAsync(dbParentCategories[0].name, categoryID).await()

    // 例)「グルメ」のタブが選択されている時の「すべてのグルメ」みたいなテキスト
    homeFragment.updateSearchTextFieldForExTab(homeFragment.exTabSearchConditions[categoryID]!!, subCategories.size);

}
