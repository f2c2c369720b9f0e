/*
 * Sorts the category named in a four-part URL scheme into a HomeFragment.RegistType, handed back
 * through an ObjectRef. Lookups run in a fixed order: exact category, then child-to-parent, then
 * the JP season categories. The first hit decides, so reordering them changes the result for names
 * found in more than one source.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home

import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

fun checkTabURLSchemeCategoryCoroutine(splitURLScheme: List<String>, judge: Ref.ObjectRef<HomeFragment.RegistType>): suspend CoroutineScope.() -> Unit = { checkTabURLSchemeCategory(splitURLScheme, judge) }

/**
 * 渡されたカテゴリを種別毎に分類する(URLスキーム用)
 *
 * @param splitURLScheme
 */
private suspend fun checkTabURLSchemeCategory(splitURLScheme: List<String>, judge: Ref.ObjectRef<HomeFragment.RegistType>) {

    if (splitURLScheme.size == 4) {
        //引数のカテゴリが完全一致で存在するカテゴリかチェック
        val categoryInfo = RepositoryLocator.getInstance().getSpotRepository().getSpecificCategoryAsync(splitURLScheme[3]).await()

        // 該当したカテゴリが存在した場合は「引数のカテゴリは親カテゴリ」とする
        if (categoryInfo.isNotEmpty()) {
            judge.element = HomeFragment.RegistType.EX_PARENT_CATEGORY
            return
        }

        // 引数のカテゴリが子カテゴリかチェック
        val parentCategory = RepositoryLocator.getInstance().getSpotRepository().getParentCategoryFromChildCategoryAsync(splitURLScheme[3]).await()
        if (parentCategory.isNotEmpty()) {
            judge.element = HomeFragment.RegistType.EX_CHILD_CATEGORY
            return
        }

        // 引数のカテゴリが親カテゴリ且つ特集カテゴリ
        val categories = RepositoryLocator.getInstance().getSpotRepository().getSeasonCategory("JP").await()
        // Only the first season entry can mark a season parent, and matching is by suffix, so for
        // the name "beach" an entry "summer_beach" matches.
        if (categories.isNotEmpty() && categories[0].endsWith(splitURLScheme[3])) {
            judge.element = HomeFragment.RegistType.EX_SEASON_PARENT_CATEGORY
        } else {
            //　SeasonInfoにもカテゴリ情報が一致しない場合
            //　無効なカテゴリ扱いとなる。
            judge.element = HomeFragment.RegistType.ILLEGAL
            // Seasonとして引数が一致しているかチェック
            // 一致していればtabに入れれる
            for (category in categories) {
                // ILLEGAL stays unless some entry ends with the name; the loop never stops early,
                // but every match writes the same EX_SEASON_CHILD_CATEGORY.
                if (category.endsWith(splitURLScheme[3])) {
                    judge.element = HomeFragment.RegistType.EX_SEASON_CHILD_CATEGORY
                }
            }
        }
    } else {
        judge.element = HomeFragment.RegistType.ILLEGAL
    }
}
