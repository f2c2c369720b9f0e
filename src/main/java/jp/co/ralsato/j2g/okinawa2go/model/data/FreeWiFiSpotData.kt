package jp.co.ralsato.j2g.okinawa2go.model.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

// FreeWiFiスポットデータ
data class FreeWiFiSpotData(
        // 検索結果情報
        @SerializedName("ResultInfo") var resultInfo: ResultInfo,
        // featureのリスト
        @SerializedName("Feature") var feature: List<Feature>
) : Serializable
