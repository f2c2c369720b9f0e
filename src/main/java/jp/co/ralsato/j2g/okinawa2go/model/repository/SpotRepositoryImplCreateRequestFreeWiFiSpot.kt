/*
 * Gathers free Wi-Fi spots for a search. It turns the first selected category into a code, then
 * makes five paged calls to the free Wi-Fi repository and converts and appends each response in
 * call order.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition

suspend fun SpotRepositoryImpl.requestFreeWiFiSpot(
        searchCondition: SearchCondition, freeWiFiOffset: Int, latitude: Double, longitude: Double, lang: String): List<ContentsListData> {
    var categoryCode = ""
    if (searchCondition.category.isNotEmpty()) {
        if (searchCondition.category[0].categoryId.startsWith("FREEWIFI")) {
            // Drops the eight-character "FREEWIFI" prefix and zero-pads the remainder, so
            // "FREEWIFI3" becomes "03", while "FREEWIFI0" becomes "" for no filter; a non-numeric
            // suffix makes parseInt throw.
            categoryCode = searchCondition.category[0].categoryId.substring(8)
            categoryCode = if (categoryCode == "0") "" else String.format("%02d", Integer.parseInt(categoryCode))
        } else {
            categoryCode = ""
        }
    }
    val list = ArrayList<ContentsListData>()

    // 開始位置を10件ずつずらして最大5回取得する。
    for (i in 0..4) {
        var offset = freeWiFiOffset
        if (i > 0) {
            // With freeWiFiOffset 0 the offsets are 0, 10, 20, 30 and 40, and each call requests
            // 20 items.
            offset = freeWiFiOffset + i * 10
        }
        val spotData = RepositoryLocator.getInstance().freeWiFiRepository.getFreeWiFiSpotList(
                offset, 20, latitude, longitude,
                50, lang, searchCondition.searchStringAsFreeText, categoryCode)
        // A null response is skipped, and the remaining pages are still appended.
        if (spotData != null) {
            list.addAll(convertFreeWiFiSpotDataToContentsListData(spotData))
        }
    }
    return list
}
