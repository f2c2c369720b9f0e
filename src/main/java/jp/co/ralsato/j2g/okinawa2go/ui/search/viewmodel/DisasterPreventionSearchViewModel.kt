/*
 * Builds the disaster-prevention search list by waiting on the repository's disaster categories,
 * keeping only the category with one fixed item id, loading that category's subcategories and
 * publishing them as an expandable-list adapter. The held tags are synced afterwards. At most one
 * group and one child list are produced, and both lists stay empty when no category matches.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.search.viewmodel

import android.app.Application

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListPopupData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchExpandableListAdapter

import kotlinx.coroutines.runBlocking

/**
 *
 * 災害防止情報モードの検索ViewModel
 *
 *
 * @param application アプリケーションクラスのインスタンス
 */
class DisasterPreventionSearchViewModel(
    application: Application
) : BaseSearchViewModel(application) {

    /**
     * 条件選択用リスト、項目を設定します。
     *
     * @param searchCondition 選択したタグ {@link SearchCondition }
     *
     */
    override fun setup(searchCondition: SearchCondition) {
        // ExpandableListの項目を設定
        _searchItems.value = ArrayList()
        // runBlocking holds the calling thread until both repository calls finish, so the adapter
        // is already set when setup returns.
        runBlocking {
            // カテゴリーと紐づくサブカテゴリーの意味のタイトルリスト(groupPopupList)
            // カテゴリーと紐づくサブカテゴリーのリスト(childrenPopupList)

            // カテゴリー(coroutine)
            val groupPopupList = RepositoryLocator.instance.spotRepository.getCategoriesForDisasterAsync().await()
                .filter {
                    // Only an exact string match on itemid is kept, so an unknown id leaves
                    // groupPopupList empty and the subcategory fetch is skipped.
                    it.itemid == "8425" // 8425は防災・気象情報系
                }

            // サブカテゴリーコンテンツ用
            val childrenPopupList: MutableList<List<ContentsListPopupData>> = ArrayList()
            // カテゴリーに紐づくサブカテゴリー検索(coroutine)
            if (groupPopupList.isNotEmpty()) {
                // Only the first matching category is queried, so childrenPopupList holds one
                // entry when there is a match and none otherwise.
                childrenPopupList.add(RepositoryLocator.instance.spotRepository.getSubCategoriesAsync(
                    groupPopupList.first().name,
                    groupPopupList.first().itemid).await())
            }

            // adapter生成
            val context = getApplication<Application>()
            // Group i of the adapter pairs with childrenPopupList[i], so both lists must stay the
            // same length.
            val adapter = SearchExpandableListAdapter(context, groupPopupList, childrenPopupList)
            _searchExpandableListAdapter.value = adapter
            // 所持するタグと同期
            addTagsAndSync(searchCondition.searchItems)
        }
    }
}
