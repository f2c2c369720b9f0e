/*
 * Declares the area and disaster settings the app reads: selectable areas and their central cities
 * by language, the default area, weather-warning municipalities per area, disaster tool and tab
 * data, and the tab layout.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import jp.co.ralsato.j2g.okinawa2go.model.data.AreaData
import jp.co.ralsato.j2g.okinawa2go.model.data.DisasterTabs
import jp.co.ralsato.j2g.okinawa2go.model.data.DisasterToolInfo
import jp.co.ralsato.j2g.okinawa2go.model.data.Municipality
import jp.co.ralsato.j2g.okinawa2go.model.tab.TabEntity

interface LocalizationRepository {

    // エリア設定がすべての場合はtrue
    fun isAllOverJapan(): Boolean

    // エリアリストを取得する
    fun getAreaNameArray(lang: String): List<String>

    // エリアの各設定を取得する
    val areaData: AreaData

    // エリアのサイズを取得する
    val areaSize: Int

    // 現在のエリアリストの中心市を言語別に取得する
    fun getCentralCityNameArray(lang: String): List<String>

    // デフォルトのエリアID
    val defaultAreaId: Int

    // 気象警報・注意報情報をエリア別に取得
    fun getWeatherWarningArea(areaId: Int): List<Municipality>

    // 防災ツール情報を取得
    val disasterToolInfoData: DisasterToolInfo

    // 防災メニューのタブ情報を取得
    val disasterTabInfoData: DisasterTabs

    // 防災ツールの数を言語別に取得
    fun getDisasterToolCount(language: String): Int

    /**
     * Returns the tab configuration as a TabEntity; unlike most members here, it takes no
     * language.
     */
    fun getTabInfoData(): TabEntity
}
