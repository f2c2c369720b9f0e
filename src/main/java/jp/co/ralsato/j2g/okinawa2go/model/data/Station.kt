package jp.co.ralsato.j2g.okinawa2go.model.data

import java.io.Serializable

/**
 * Serializable, so Geometory must be Serializable too, or writing a Station throws.
 */
data class Station(
    var Id: String // ID
    , var SubId: String //SubId
    , var Name: String // 駅名
    , var Railway: String // 路線名
    , var Exit : String // 出口名
    , var ExitId : String //出口情報
    , var Distance : String //距離
    , var Time: String //徒歩所要時間
    , var Geometry: Geometory
) : Serializable {

}
