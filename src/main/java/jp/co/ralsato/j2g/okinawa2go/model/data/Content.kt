/*
 * Holds one spot record as flat, read-only fields (address parts, contacts, photos, categories and
 * GPS coordinates kept as text) and maps it into the app's SpotDetailData. convertToSpotDetailData
 * builds a new SpotDetailData on each call and copies most fields one-to-one. Along the way it
 * renames some fields, parses the coordinates into doubles, turns the numeric fields into strings,
 * and fills fields that Content lacks with fixed blank or null values.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.SpotDetailData

/**
 * Every property is a non-null val, so each value must be supplied when the record is built. As a
 * data class it also gets value-based equals, hashCode and copy.
 */
data class Content(

    // 都道府県名英字
    val AdministrativeAreaName : String,

    // 建物名
    val BuildingName : String,

    // 国名英字
    val CountryName : String,

    // 丁目
    val DependentLocalityName : String,

    // 番地英字
    val LocalityName : String,

    // 市区町村
    val SubAdministrativeAreaName : String,

    // 番地
    val ThoroughfareName : String,

    // アクセス
    val access : String,

    // 営業時間
    val business_hour : String,

    // カード
    val cards : String,

    // カテゴリID１
    val categoryid1 : Int,

    // カテゴリID２
    val categoryid2 : Int,

    // カテゴリ名1
    val categoryname1 : String,

    // カテゴリ名2
    val categoryname2 : String,

    // contentsid
    val contentsid : Int,

    // 緯度
    val gps_latitude : String,

    // 経度
    val gps_longitude : String,

    // GPS Message
    val gpsmessage : String,

    // GPS Notice
    val gpsnotice : Int,

    // Hash tag
    val hashtag : String,

    // id
    val id : String,

    // ラベル1
    val label1 : String,

    // ラベル2
    val label2 : String,

    // ラベル3
    val label3 : String,

    // 言語コード
    val language : String,

    // lastmodified
    val lastmodified : String,

    // メールアドレス
    val mailaddress : String,

    // 備考
    val note : String,

    // 駐車場
    val parking : String,

    // 写真１
    val photo1 : String,

    // 写真２
    val photo2 : String,

    // 写真３
    val photo3 : String,

    // 写真４
    val photo4 : String,

    // 写真５
    val photo5 : String,

    // 郵便番号
    val postalcode : String,

    // 検索キーワード
    val searchkeyword : String,

    // サービスメニュー
    val servicemenu : String,

    // サイト1
    val site1 : String,

    // サイト2
    val site2 : String,

    // サイト3
    val site3 : String,

    // SNS URL
    val snsurl : String,

    // スポット説明
    val spotexplain : String,

    // スポット名
    val spotname : String,

    // Tag id.
    val tagid : String,

    // 予約電話番号
    val tel_reserve : String,

    // 電話番号
    val telno : String,

    // 予約URL
    val url_reserve : String,

    // 写真集
    val videoname : String
) {

    // Converts this object to [SpotDetailData] instance.
    fun convertToSpotDetailData() : SpotDetailData {
        val data = SpotDetailData()
        // The type is fixed at 6 for every converted Content, whatever its field values.
        data.searchableType = 6
        data.id = id
        // Content has no app id, so this is set blank rather than left at whatever SpotDetailData
        // starts with.
        data.appid = ""
        // The Int id is stored as text, e.g. 1024 becomes "1024". The separate string id above is
        // copied unchanged.
        data.itemid = contentsid.toString()
        data.language = language
        data.category1 = categoryname1
        data.category2 = categoryname2
        data.spotname = spotname
        data.latitude = gps_latitude.toDouble()
        data.longitude = gps_longitude.toDouble()
        data.photo1 = photo1
        data.photo2 = photo2
        data.photo3 = photo3
        data.photo4 = photo4
        data.photo5 = photo5
        data.spotexplain = spotexplain
        data.videoname = videoname
        data.servicemenu = servicemenu
        data.postalcode = postalcode
        data.countryName = CountryName
        data.administrativeAreaName = AdministrativeAreaName
        data.subAdministrativeAreaName = SubAdministrativeAreaName
        data.localityName = LocalityName
        data.dependentLocalityName = DependentLocalityName
        data.thoroughfareName = ThoroughfareName
        data.buildingName = BuildingName
        data.telno = telno
        data.label1 = label1
        data.label2 = label2
        data.label3 = label3
        data.site1 = site1
        data.site2 = site2
        data.site3 = site3
        data.searchkeyword = searchkeyword
        data.businesshour = business_hour

        data.access = access
        data.cards = cards
        data.parking = parking
        data.note = note
        data.mailaddress = mailaddress
        data.telreserve = tel_reserve
        data.urlreserve = url_reserve
        // Content carries no publishing period, so both bounds are set blank.
        data.publishingbegin = ""
        data.publishingcomplete = ""
        data.snsurl = snsurl
        // These fields have no source in Content and are explicitly set to null.
        data.cssid = null
        data.tagid = tagid
        data.hashtag = hashtag
        data.subcolumn5 = null
        data.seqid = null
        data.course = null
        // The Int flag becomes its decimal text, e.g. 1 becomes "1".
        data.gpsnotice = gpsnotice.toString()
        data.radius = null
        data.accuracy = null
        data.gpsmessage = gpsmessage
        data.lastmodified = lastmodified
        return data
    }
}
