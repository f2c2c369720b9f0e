package jp.co.ralsato.j2g.okinawa2go.model.data

import java.io.Serializable

// FreeWiFiスポットデータ
data class FreeWiFiSpotData(
        // 検索結果情報
        var ResultInfo: ResultInfo,
        // featureのリスト
        var Feature: List<Feature>
) : Serializable
