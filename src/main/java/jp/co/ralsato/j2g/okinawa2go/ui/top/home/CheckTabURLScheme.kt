/*
 * Decides whether a URL scheme, already split into parts, names a known category, writing the
 * answer into the caller's BooleanRef because the launched block returns only Unit.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home

import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

fun checkTabURLSchemeCoroutine(splitURLScheme: List<String>, judge: Ref.BooleanRef): suspend CoroutineScope.() -> Unit = { checkTabURLScheme(splitURLScheme, judge) }

/**
 * 渡されたカテゴリが登録可能かどうかのチェック
 *
 * @param splitURLScheme
 */
private suspend fun checkTabURLScheme(splitURLScheme: List<String>, judge: Ref.BooleanRef) {
    // Only a four-part scheme is checked; the fourth part is the category name, and any other
    // length gives false.
    if(splitURLScheme.size == 4){

        //引数のカテゴリが完全一致で存在するカテゴリかチェック
        val categoryInfo = RepositoryLocator.getInstance().getSpotRepository().getSpecificCategoryAsync(splitURLScheme[3]).await()

        // An exact category match wins at once; otherwise the name still counts if it resolves to
        // a parent category.
        judge.element = if (categoryInfo.isNotEmpty()) {
            true
        }else {
            //引数のカテゴリが子カテゴリかチェック
            val parentCategory = RepositoryLocator.getInstance().getSpotRepository().getParentCategoryFromChildCategoryAsync(splitURLScheme[3]).await()

            parentCategory.isNotEmpty()
        }
    }
    else {
        judge.element = false
    }
}
