/*
 * Holds four integer codes and five name strings, all mutable; unlike ResultInfo it does not
 * implement Serializable.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

data class ResultMunicipality(
        var region_code: Int,
        var prefecture_code: Int,
        var city_code: Int,
        var village_code: Int,
        var name_ja: String,
        var name_en: String,
        var name_ko: String,
        var name_zhs: String,
        var name_zht: String

)
