package jp.co.ralsato.j2g.okinawa2go.model.data

import java.io.Serializable

// スポットジャンル情報
data class Genre(
        // スポットジャンルコード
        var Code: String,
        // スポットジャンル名
        var Name: String
) : Serializable
