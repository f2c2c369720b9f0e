/*
 * Holds a page of event entries with count and totalcount, and turns each entry into a
 * ContentsListData for shared list display. Conversion copies fields and tags every item with
 * searchableType 8. It also reads the user's selected area from RepositoryLocator to store
 * distcos, so results depend on that setting at call time.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator

data class EventListData(
    val contents: List<EventListContent>,
    val count: Int,
    val totalcount: Int
) {
    /**
     * Builds one ContentsListData per element of contents, keeping their order, and an empty
     * contents list yields an empty array. The selected area is looked up again for every item.
     */
    fun convertToContentListData(): Array<ContentsListData> {
        val contentsListDataArray = mutableListOf<ContentsListData>()
        for (content in contents) {
            val contentsListData = ContentsListData()
            contentsListData.itemId = content.event_id
            // Every event item gets this same fixed type code.
            contentsListData.searchableType = 8
            contentsListData.categoryName = content.category_name
            contentsListData.category1 = content.category_id
            contentsListData.title = content.event_name
            contentsListData.photo1 = content.photo
            // latitude and longitude must be set before the distcos step, which reads them back
            // from contentsListData rather than from content.
            contentsListData.latitude = content.gps_latitude
            contentsListData.longitude = content.gps_longitude
            contentsListData.detail = content.explain
            // コンテンツの座標と選択地域の座標から二点間の距離を算出
            val selectedArea = RepositoryLocator.getInstance()
                .userSettingRepository
                .selectedArea
            // Only the selected area's angles are converted here; they are the same for every item
            // but recomputed on each pass.
            val selectedLatitudeRadians = Math.toRadians(selectedArea.latitude)
            val selectedLongitudeRadians = Math.toRadians(selectedArea.longitude)
            val selectedLatitudeSin = kotlin.math.sin(selectedLatitudeRadians)
            val selectedLatitudeCos = kotlin.math.cos(selectedLatitudeRadians)
            val selectedLongitudeSin = kotlin.math.sin(selectedLongitudeRadians)
            val selectedLongitudeCos = kotlin.math.cos(selectedLongitudeRadians)
            val latitudeRadians = Math.toRadians(contentsListData.latitude)
            val longitudeRadians = Math.toRadians(contentsListData.longitude)
            val latitudeSin = kotlin.math.sin(latitudeRadians)
            val latitudeCos = kotlin.math.cos(latitudeRadians)
            val longitudeSin = kotlin.math.sin(longitudeRadians)
            val longitudeCos = kotlin.math.cos(longitudeRadians)
            // The value is the cosine of the great-circle angle between the point and the selected
            // area. It is 1.0 when the point equals the selected area. Example: both on the equator
            // and 60° apart in longitude gives 0.5.
            contentsListData.distcos =
                latitudeSin * selectedLatitudeSin + latitudeCos * selectedLatitudeCos *
                (longitudeSin * selectedLongitudeSin + longitudeCos * selectedLongitudeCos)
            contentsListDataArray.add(contentsListData)
        }
        return contentsListDataArray.toTypedArray()
    }
}
