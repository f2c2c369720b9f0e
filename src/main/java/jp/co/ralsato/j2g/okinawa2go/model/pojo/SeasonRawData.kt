/*
 * Holds the decoded season-info list response and turns it into display list entries. The
 * conversion walks contents once in response order and copies and cleans each spot's fields into a
 * ContentsListData. Icons come from a category map that the spot repository supplies once per
 * call.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator

/**
 * 四季折々情報一覧（target=spotlist）のレスポンス
 */
data class SeasonRawData(
    val contents: List<Content>,
    val count: Int,
    val totalcount: Int
) {
    /**
     * Builds one list entry per spot in response order, as searchableType 6.
     */
    fun convertToContentsListDataArray(): ArrayList<ContentsListData> {
        val dataArray = ArrayList<ContentsListData>()
        val iconMap = RepositoryLocator.getInstance().spotRepository.fetchSeasonInfoCategoryIconMap()
        for (content in contents) {
            val contentsListData = ContentsListData().apply {
                searchableId = content.contentsid.toString()
                itemId = content.id
                searchableType = 6
                // 先頭行のみ
                title = content.spotname.split("\n")[0]
                category1 = content.category1.toString()
                category2 = content.category2.toString()
                // removePrefix and removeSuffix each strip at most one brace from their end, so
                // braces inside the text stay.
                detail = content.spotexplain.removePrefix("{").removeSuffix("}")
                // Drops the braces and the query string, so "{img/a.jpg?v=2}" becomes "img/a.jpg".
                photo1 = content.photo.removePrefix("{").removeSuffix("}").substringBefore("?")
                tags = content.tagid
                lastModified = content.lastmodified
                // Empty or unparseable numbers become 0.0 instead of throwing; for example, "" for
                // gps_latitude gives a latitude of 0.0.
                distcos = content.distance.toDoubleOrNull() ?: 0.0
                latitude = content.gps_latitude.toDoubleOrNull() ?: 0.0
                longitude = content.gps_longitude.toDoubleOrNull() ?: 0.0
                // Inside apply, category2 is the entry's own field set a few lines above, so this
                // lookup must stay after that assignment. A category missing from the map gives
                // null.
                icon = iconMap[category2]
                // Search text is the first-line title, so searches match only the first line of
                // the spot name.
                searchText = title
            }
            dataArray.add(contentsListData)
        }
        return dataArray
    }
}
