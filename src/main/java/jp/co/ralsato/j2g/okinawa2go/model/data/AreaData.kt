/*
 * Holds the area list loaded from the local catalogue, a default area id and a flag. The companion
 * constants JP to TW (0 to 5) are the indexes into each area's areaName list.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

/**
 * エリア設定をクラス化
 * @param ollOverJapan J2Go都道府県エリア設定
 * @param defaultAreaId アプリのデフォルトエリアID
 * @param areaDatas ローカルカタログより取り込んだエリア設定
 */
class AreaData(val ollOverJapan: Boolean, val defaultAreaId: Int, val areaDatas: List<Area>) {
    companion object {
        const val JP = 0
        const val EN = 1
        const val KR = 2
        const val TH = 3
        const val CN = 4
        const val TW = 5
    }


    class Area(val index: Int, val areaName: List<String>, val centralCity: List<String>, val latitude: Double,
               val longitude: Double, val areaCode: Int, val municipality: List<Municipality>
    )

}
