/*
 * Builds and holds the current area as a mutable id, display name, coordinates and area GPS code.
 * getFromId looks the id up in the repository's area list and falls back to a fixed entry when the
 * id is past the end of that list. It then picks the area name that matches the app's language
 * code.
 */
package jp.co.ralsato.j2g.okinawa2go.model

import android.content.Context

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.model.data.AreaData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator

/**
 * カレントエリアをクラス化
 */
class SelectedArea (id : Int, name : String, latitude : Double, longitude : Double, areaCode: Int) {

    var id: Int = id                    // エリア選択ID
    var name: String = name             // エリア名
    var latitude: Double = latitude     // 緯度
    var longitude: Double = longitude   // 経度
    var areaCode: Int = areaCode        // エリアGPSコード

    companion object {
        // 現在地表示時のカレントエリア数値
        val CURRENT_LOCATION_ID = 0
        // 初期設定時のデフォルトカレントエリア数値
        val DEFAULT_LOCATION_ID = 13
        // IDに対応するエリア設定が存在しない場合のデフォルトエリア数値
        val DEFAULT_LOCAL_LOCATION_ID = 2

        /**
         * エリア選択IDよりインスタンスを作成
         * IDに対応するエリア設定が存在しない場合はデフォルトエリアを使用する
         * @param id エリア選択ID
         * @param context Context
         * @return SelectedArea
         */
        fun getFromId(id: Int, context: Context): SelectedArea {

            val area: AreaData.Area
            val areaData = RepositoryLocator.getInstance().localizationRepository.areaData.areaDatas
            // シェアード保存時のエリア設定が存在しているか確認
            area = when {
                // Ids from 0 to size-1 read their own entry. With 10 areas, id 12 goes to the else
                // branch. That branch reads index DEFAULT_LOCAL_LOCATION_ID (2), so the list needs
                // at least three entries.
                id < areaData.size -> {
                    areaData[id]
                }
                else -> {
                    areaData[DEFAULT_LOCAL_LOCATION_ID]
                }
            }

            // 現在表示しているアプリの言語に応じたエリア名を設定
            val name = when (AppEnvironment(context).getLangCode()) {
                "JP" -> {
                    // 日本語
                    area.areaName[AreaData.JP]
                }
                "KR" -> {
                    // 韓国
                    area.areaName[AreaData.KR]
                }
                "TH" -> {
                    // タイ
                    area.areaName[AreaData.TH]
                }
                "zh-CN" -> {
                    // 中国語
                    area.areaName[AreaData.CN]
                }
                "zh-TW" -> {
                    // 中国語台湾
                    area.areaName[AreaData.TW]
                }
                else -> {
                    // Any language code not matched above gets the English name.
                    area.areaName[AreaData.EN]
                }
            }

            // The requested id is kept even when the fallback entry supplied the name and
            // coordinates, so the two can refer to different areas.
            return SelectedArea(id = id, name = name, latitude = area.latitude, longitude = area.longitude, areaCode = area.areaCode)
        }
    }
}
