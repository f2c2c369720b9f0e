/*
 * Holds the state of one search result or list row while a search is in progress, as a mutable bag
 * of fields that start at zero or null and are filled in piecemeal. Implementing Serializable lets
 * an instance be written with Java serialization, so every field here is a primitive or a String.
 * The kind field says which of the companion constants applies to the entry.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.data

import java.io.Serializable

/**
 * 検索途中のスポット情報を保存するためのデータクラス
 */
class SpotDetailData: Serializable{
    var searchableType = 0
    var kind = KIND_SPOT
    /**
     * Coordinates default to 0.0, which is a real position, so an unset location cannot be told
     * apart from one at zero by value alone.
     */
    var latitude = 0.0
    var longitude = 0.0

    // 地点検索用
    var accuracy: String? = null
    var access: String? = null
    var administrativeAreaName: String? = null
    var buildingName: String? = null
    var businesshour: String? = null
    var cards: String? = null
    var category1: String? = null
    var category2: String? = null
    var countryName: String? = null
    var course: String? = null
    var dependentLocalityName: String? = null
    var gpsmessage: String? = null
    var gpsnotice: String? = null
    var gurunaviPhoto: String? = null
    var hashtag: String? = null
    var label1: String? = null
    var label2: String? = null
    var label3: String? = null
    var language: String? = null
    var lastmodified: String? = null
    var localityName: String? = null
    var mailaddress: String? = null
    var note: String? = null
    var parking: String? = null
    var photo1: String? = null
    var photo2: String? = null
    var photo3: String? = null
    var photo4: String? = null
    var photo5: String? = null
    var postalcode: String? = null
    var publishingbegin: String? = null
    var publishingcomplete: String? = null
    var subAdministrativeAreaName: String? = null
    var site1: String? = null
    var site2: String? = null
    var site3: String? = null
    var snsurl: String? = null
    var spotexplain: String? = null
    var spotname: String? = null
    var spotnameSub: String? = null
    var subcolumn5: String? = null
    var telno: String? = null
    var telreserve: String? = null
    var thoroughfareName: String? = null
    var urlreserve: String? = null
    var videoname: String? = null

    // 周辺検索用
    var appid: String? = null
    var itemid: String? = null
    /**
     * Radius is kept as text like the other search fields, so any arithmetic on it needs the
     * caller to parse it first.
     */
    var radius: String? = null
    var searchkeyword: String? = null
    var tags: String? = null
    var tagid: String? = null
    var cssid: String? = null
    var id: String? = null
    var seqid: String? = null
    var servicemenu: String? = null

    companion object {
        const val KIND_SPOT = 0
        const val KIND_HEADING = 1
        const val KIND_GEODECODE = 2 // 逆ジオ名
    }
}
