/*
 * Holds one model course: its id, name, photos, explanation, display mode, course spots, a spot id
 * list used for checks, and the map area to show.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

import com.google.android.gms.maps.model.LatLngBounds

import java.io.Serializable

/**
 * Every field has a default, so an instance can be created empty and filled in step by step.
 */
class ModelCourseData : Serializable {
    /** モデルコースID */
    var modelCourseId: String = ""
    /** コース名称 */
    var courseName: String = ""
    /**
     * photo1 through photo5 hold up to five photo values, each empty by default.
     */
    var photo1: String = ""
    var photo2: String = ""
    var photo3: String = ""
    var photo4: String = ""
    var photo5: String = ""
    /** 文字列 - 解説 */
    var eexplain: String = ""
    /** 表示モード */
    var mapmode: Int? = 0
    /** modelCourseSpot一覧 */
    var modelCourseSpotList = ArrayList<ModelCourseSpot>()
    /** modelCourseSpot一覧でのチェック用 */
    var modelCourseSpotIdList4Chk = ArrayList<String>()
    /** マップの表示エリア */
    var modelCourseSpotLatLngBounds: LatLngBounds? = null
}
