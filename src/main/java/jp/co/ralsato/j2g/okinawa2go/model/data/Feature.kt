/*
 * Describes one spot record read by Gson, binding each property to a capitalized JSON key through
 * @SerializedName, so Kotlin names may change but the annotation strings must match the data.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Java serialization of a Feature also requires the nested Geometory and Property to be
 * Serializable.
 */
data class Feature(
        // スポット識別情報
        @SerializedName("Id") var id: String,
        // GID
        @SerializedName("Gid") var gid: String,
        // 名称
        @SerializedName("Name") var name: String,
        // 地物情報
        @SerializedName("Geometry") var geometry: Geometory,
        // カテゴリ
        @SerializedName("Category") var category: List<String>,
        // 解説
        @SerializedName("Description") var description: String,
        // スタイル情報
        @SerializedName("Style") var style: List<String>,
        // 属性情報
        @SerializedName("Property") var property: Property
) : Serializable
