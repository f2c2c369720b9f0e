package jp.co.ralsato.j2g.okinawa2go.model.data

import java.io.Serializable

/**
 * Serializing a Feature also writes its Geometry and Property, so those types must stay
 * Serializable.
 */
data class Feature(
        // スポット識別情報
        var Id: String,
        // GID
        var Gid: String,
        // 名称
        var Name: String,
        // 地物情報
        var Geometry: Geometory,
        // カテゴリ
        var Category: List<String>,
        // 解説
        var Description: String,
        // スタイル情報
        var Style: List<String>,
        // 属性情報
        var Property: Property
) : Serializable
