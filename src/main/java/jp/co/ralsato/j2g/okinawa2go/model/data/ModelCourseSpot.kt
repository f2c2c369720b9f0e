/*
 * Holds one spot of a model course as mutable, Java-serializable properties, and maps a subset of
 * them onto a new ContentsListData item in convertToContentsListData.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

import java.io.Serializable

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData

class ModelCourseSpot : Serializable {
    var spotId: String = ""
    var spotName: String = ""
    var spotAddress: String = ""
    var course: Int? = 0
    var latitude: Float? = 0.0f
    var longitude: Float? = 0.0f
    var spotEexplain: String = ""
    var photo1: String = ""
    var photo2: String = ""
    var photo3: String = ""
    var photo4: String = ""
    var photo5: String = ""
    var tagid: String = ""

    fun convertToContentsListData(): ContentsListData {
        val contentsListData = ContentsListData()
        contentsListData.searchableType = 1
        contentsListData.itemId = spotId
        contentsListData.title = spotName
        contentsListData.address = spotAddress
        contentsListData.photo1 = photo1
        // The Float coordinates are widened to Double; the !! throws a NullPointerException if
        // latitude or longitude was set to null, although both default to 0.0f.
        contentsListData.latitude = latitude!!.toDouble()
        contentsListData.longitude = longitude!!.toDouble()
        return contentsListData
    }
}
