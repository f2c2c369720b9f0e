/*
 * Starts Jalan spot requests chosen from the search categories, waits for all of them and
 * concatenates their results in request order. Each request comes from createRequestJalanImpl as a
 * Deferred, and all requests use the app's language code and the free-text search string.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemCategory

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun SpotRepositoryImpl.requestJalan(
        searchCondition: SearchCondition, latitude: Double, longitude: Double): List<ContentsListData> = coroutineScope {

    val requestList = mutableListOf<Deferred<List<ContentsListData>>>()
    // With no categories selected, a single request without a category filter is made.
    if (searchCondition.category.isEmpty()) {
        requestList.add(createRequestJalanImpl(latitude, longitude, "", appEnvironment.langCode, searchCondition.searchStringAsFreeText))
    } else {
        // カテゴリ指定あり、カテゴリを生成し条件毎に取得する
        val searchConditionCategoryList = searchCondition.category.filter { categoryData -> categoryData.type == SearchItemCategory.SearchItemCategoryType.JALAN }
        // If categories are selected but none has the JALAN type, no request is made and the
        // result is an empty list.
        if (searchConditionCategoryList.isNotEmpty()) {
            // Selecting the general "JALAN" entry means one unfiltered request, even if specific
            // Jalan categories are also selected.
            val searchConditionDetailCategoryList = searchConditionCategoryList.filter { categoryData -> categoryData.categoryId == "JALAN" }
            if (searchConditionDetailCategoryList.isNotEmpty()) {
                requestList.add(createRequestJalanImpl(latitude, longitude, "", appEnvironment.langCode, searchCondition.searchStringAsFreeText))
            } else {
                for (searchItemCategory in searchConditionCategoryList) {
                    requestList.add(createRequestJalanImpl(latitude, longitude, searchItemCategory.categoryId, appEnvironment.langCode, searchCondition.searchStringAsFreeText))
                }
            }
        }
    }
    // Results are merged in the order the requests were added, not the order in which they finish.
    requestList.awaitAll().fold(mutableListOf()) { result, list -> result.addAll(list); result }
}
