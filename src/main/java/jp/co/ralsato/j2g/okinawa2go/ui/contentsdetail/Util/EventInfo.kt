/*
 * Serializable model of one event's details, with contact data in a nested ContactInfo and one
 * DateInfo per date entry. Every field starts null or 0.0 and is set after creation.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.Util

import java.io.Serializable

/**
 * 詳細情報クラス
 */
class EventInfo : Serializable {
    var address: String? = null
    var categoryid: String? = null
    var categoryname: String? = null
    /**
     * Both nested types implement Serializable because serializing this object also writes these
     * fields, and Java serialization would fail on a non-serializable value.
     */
    var contactInfo: ContactInfo? = null
    var dateinfo: Array<DateInfo>? = null
    var equipmentinfo: Array<String>? = null
    var eventid: String? = null
    var eventname: String? = null
    var explain: String? = null
    /**
     * GPS values default to 0.0, so an absent position reads as a real coordinate.
     */
    var gpslatitude = 0.0
    var gpslongitude = 0.0
    var parking: String? = null
    var photo1: String? = null
    var photo2: String? = null
    var photo3: String? = null
    var photo4: String? = null
    var photo5: String? = null
    var photothumbnail: String? = null
    var prefecture: String? = null
    var price: String? = null
    var route: String? = null

    /**
     * 連絡先情報クラス
     */
    class ContactInfo : Serializable {
        var cantactfax: String? = null
        var cantacttel: String? = null
        var contactaddress: String? = null
        var contactmail: String? = null
        var contactname: String? = null
        var contacturl: String? = null
    }

    /**
     * 日付時間の情報クラス
     */
    class DateInfo : Serializable {
        var date: String? = null
        var eventdate: String? = null
        var remarks: String? = null
        var time: String? = null
        var week: String? = null
    }
}
