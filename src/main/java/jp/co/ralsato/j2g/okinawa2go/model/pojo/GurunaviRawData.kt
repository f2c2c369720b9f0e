/*
 * Holds one page of Gurunavi restaurant search results and converts each restaurant into a
 * ContentsListData row with an attached GurunaviDetailData. convertToContentsListDataArray fills
 * the list fields and computes distcos against the user's selected area read from
 * RepositoryLocator. It then calls the companion's createGurunaviDetailData for the detail data.
 * The paging fields hit_per_page, page_offset and total_hit_count are carried but not read by the
 * conversion.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.GurunaviDetailData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator

data class GurunaviRawData(
    val attributes: Attributes,
    val hit_per_page: Int,
    val page_offset: Int,
    val rest: List<Rest>,
    val total_hit_count: Int
) {
    /**
     * Returns one row per element of rest, in order, and an empty list when rest is empty. Every
     * row gets searchableType 3.
     */
    fun convertToContentsListDataArray(): ArrayList<ContentsListData> {
        val dataArray = ArrayList<ContentsListData>()
        for (rest in this.rest) {
            val contentsListData = ContentsListData().apply{
                itemId = rest.id
                searchableType = 3
                title = rest.name.name
                address = rest.contacts.address
                // when (true) takes the first branch whose condition holds, so the short PR text
                // wins when it has at least two characters, and a one-character text counts as
                // absent. Example: pr_short "x" and pr_long "abc" give "abc".
                detail = when (true) {
                    (rest.sales_points.pr_short.length > 1) -> rest.sales_points.pr_short
                    (rest.sales_points.pr_long.length > 1) -> rest.sales_points.pr_long
                    else -> ""
                }
                // removeSuffix drops a trailing "g=80" only when it is present; the detail data
                // keeps the unmodified thumbnail URL.
                photo1 = rest.image_url.thumbnail.removeSuffix("g=80")
                lastModified = rest.update_date
                // Inside apply, latitude and longitude are the row's own properties; they must be
                // assigned here before the distcos lines below read them.
                latitude = rest.location.latitude_wgs84.toDouble()
                longitude = rest.location.longitude_wgs84.toDouble()
                // コンテンツの座標と選択地域の座標から二点間の距離を算出
                val selectedArea = RepositoryLocator.getInstance()
                    .userSettingRepository
                    .selectedArea
                // The selected area is fetched and converted again for every restaurant.
                val selectedLatitudeRadians = Math.toRadians(selectedArea.latitude)
                val selectedLongitudeRadians = Math.toRadians(selectedArea.longitude)
                val selectedLatitudeSin = kotlin.math.sin(selectedLatitudeRadians)
                val selectedLatitudeCos = kotlin.math.cos(selectedLatitudeRadians)
                val selectedLongitudeSin = kotlin.math.sin(selectedLongitudeRadians)
                val selectedLongitudeCos = kotlin.math.cos(selectedLongitudeRadians)
                val latitudeRadians = Math.toRadians(latitude)
                val longitudeRadians = Math.toRadians(longitude)
                val latitudeSin = kotlin.math.sin(latitudeRadians)
                val latitudeCos = kotlin.math.cos(latitudeRadians)
                val longitudeSin = kotlin.math.sin(longitudeRadians)
                val longitudeCos = kotlin.math.cos(longitudeRadians)
                // Spherical law of cosines: sin × sin + cos × cos × cos(longitude difference),
                // which is 1.0 at the selected area itself.
                distcos = latitudeSin * selectedLatitudeSin + latitudeCos * selectedLatitudeCos *
                    (longitudeSin * selectedLongitudeSin + longitudeCos * selectedLongitudeCos)
                showDetailDate = rest.business_hour
                // The detail object is built from the same rest entry as this row.
                gurunaviDetailData = createGurunaviDetailData(rest)
            }
            dataArray.add(contentsListData)
        }
        return dataArray
    }

    companion object {
        /**
         * Maps one rest entry into GurunaviDetailData and sets the address parts, extra photos and
         * parking to empty strings. Unlike the list row, it prefers the long PR text.
         */
        private fun createGurunaviDetailData(rest: Rest): GurunaviDetailData {
            val gurunaviDetailData = GurunaviDetailData()
            gurunaviDetailData.id = rest.id
            gurunaviDetailData.itemid = rest.id
            gurunaviDetailData.language = ""
            gurunaviDetailData.category1 = ""
            // first() throws NoSuchElementException when category_name_l is empty, which aborts
            // the whole conversion.
            gurunaviDetailData.category2 = rest.categories.category_name_l.first()
            gurunaviDetailData.spotname = rest.name.name
            gurunaviDetailData.spotname_sub = ""
            gurunaviDetailData.latitude = rest.location.latitude_wgs84.toDouble()
            gurunaviDetailData.longitude = rest.location.longitude_wgs84.toDouble()
            gurunaviDetailData.photo1 = rest.image_url.thumbnail
            gurunaviDetailData.photo2 = ""
            gurunaviDetailData.photo3 = ""
            gurunaviDetailData.photo4 = ""
            gurunaviDetailData.photo5 = ""
            // Uses the same first-match rule as the list row, but pr_long is checked first; texts
            // of length zero or one are skipped.
            gurunaviDetailData.spotexplain = when (true) {
                (rest.sales_points.pr_long.length > 1) -> rest.sales_points.pr_long
                (rest.sales_points.pr_short.length > 1) -> rest.sales_points.pr_short
                else -> ""
            }
            gurunaviDetailData.administrative_area_name = rest.contacts.address
            gurunaviDetailData.sub_administrative_area_name = ""
            gurunaviDetailData.locality_name = ""
            gurunaviDetailData.dependent_locality_name = ""
            gurunaviDetailData.thoroughfare_name = ""
            gurunaviDetailData.building_name = ""
            gurunaviDetailData.telno = rest.contacts.tel
            // label1 is assigned only for URLs longer than eight characters, otherwise it keeps
            // GurunaviDetailData's default; site1 below is set either way, even to a short URL.
            if (rest.url.length > 8) {
                gurunaviDetailData.label1 = "GURUNAVI"
            }
            gurunaviDetailData.site1 = rest.url
            gurunaviDetailData.businesshour = rest.business_hour
            gurunaviDetailData.access = rest.access
            gurunaviDetailData.cards = rest.credit_card
            gurunaviDetailData.parking = ""
            gurunaviDetailData.note = if (rest.holiday.isNotEmpty()) rest.holiday else ""
            return gurunaviDetailData
        }
    }
}
