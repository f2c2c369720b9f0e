package jp.co.ralsato.j2g.okinawa2go.model.data

import java.io.Serializable

// 地物情報
data class Geometory(
        // 地物属性
        var Type: String,
        // 座標
        var Coordinates: String
) : Serializable
