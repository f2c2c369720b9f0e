package jp.co.ralsato.j2g.okinawa2go.model.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

// 地物情報
data class Geometory(
        // 地物属性
        @SerializedName("Type") var type: String,
        // 座標
        @SerializedName("Coordinates") var coordinates: String
) : Serializable
