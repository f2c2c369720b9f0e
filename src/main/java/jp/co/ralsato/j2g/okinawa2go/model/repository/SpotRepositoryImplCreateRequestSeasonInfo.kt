/*
 * Starts seasonal-information requests chosen from the search categories, waits for all of them
 * and concatenates their results in request order. Each request comes from
 * createRequestSeasonInfoImpl as a Deferred and receives the same location, language, season flag,
 * sort, offset, limit and range. The only thing that differs between requests is the category ID.
 * Because every category request gets the same offset and limit, this function does not cap the
 * merged list at limit.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemCategory

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun SpotRepositoryImpl.requestSeasonInfo(
        searchCondition: SearchCondition, latitude: Double, longitude: Double,
        lang: String, onSeason: Int, sort: Int,
        offset: Long, limit: Long, range: String): List<ContentsListData> = coroutineScope {

    val requestList = mutableListOf<Deferred<List<ContentsListData>>>()
    // With no categories selected, a single request with an empty category ID is made.
    if (searchCondition.category.isEmpty()) {
        requestList.add(createRequestSeasonInfoImpl(
                latitude, longitude, lang, onSeason, sort,
                offset, limit, range, "", searchCondition.searchStringAsFreeText)
        )
    } else {
        // カテゴリ指定あり、カテゴリを生成し条件毎に取得する
        val searchConditionCategoryList = searchCondition.category.filter { categoryData -> categoryData.type == SearchItemCategory.SearchItemCategoryType.SEASON }
        // If categories are selected but none has the SEASON type, nothing is requested and an
        // empty list is returned.
        if (searchConditionCategoryList.isNotEmpty()) {
            val searchConditionDetailCategoryList = searchConditionCategoryList.filter { categoryData -> categoryData.categoryId == "SEASONINFO" }
            // The general "SEASONINFO" entry overrides any specific season categories and causes
            // one unfiltered request.
            if (searchConditionDetailCategoryList.isNotEmpty()) {
                requestList.add(createRequestSeasonInfoImpl(
                        latitude, longitude, lang, onSeason, sort,
                        offset, limit, range, "", searchCondition.searchStringAsFreeText)
                )
            } else {
                // Otherwise one request is made per SEASON category, for example three selected
                // categories lead to three requests.
                for (searchItemCategory in searchConditionCategoryList) {
                    requestList.add(createRequestSeasonInfoImpl(
                            latitude, longitude, lang, onSeason, sort,
                            offset, limit, range, searchItemCategory.categoryId, searchCondition.searchStringAsFreeText)
                    )
                }
            }
        }
    }
    requestList.awaitAll().fold(mutableListOf()) { result, list -> result.addAll(list); result }
}
