/*
 * Accepts Jalan list query parameters but reads none of them, so callers get an empty result
 * regardless of location, offset, category or language.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData

suspend fun SpotRepositoryImpl.getJalanListDataAsync(
        latitude: Double,
        longitude: Double,
        offset: Int,
        category: String,
        lang: String,
        searchStringAsFreeText: String
): List<ContentsListData> {
    // 取得処理は行わず常に空のリストを返す
    return emptyList()
}
