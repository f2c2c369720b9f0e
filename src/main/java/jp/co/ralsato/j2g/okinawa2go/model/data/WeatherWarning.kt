/*
 * Holds one weather warning: an integer type plus a warning name and a municipality name, each
 * stored in five suffixed variants.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

data class WeatherWarning (
    var type: Int,
    var warning_name_ja: String,
    var warning_name_en: String,
    var warning_name_ko: String,
    var warning_name_zhs: String,
    var warning_name_zht: String,
    var municipality_name_ja: String,
    var municipality_name_en: String,
    var municipality_name_ko: String,
    var municipality_name_zhs: String,
    var municipality_name_zht: String
) {
}
