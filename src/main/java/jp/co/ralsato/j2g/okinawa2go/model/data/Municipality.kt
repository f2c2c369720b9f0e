/*
 * Bundles region, prefecture, city and village code strings with value-based equality.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

data class Municipality(
    var region_code: String,
    var prefecture_code: String,
    var city_code: String,
    var village_code: String
)
