/*
 * Holds region, prefecture and city codes; equality compares all three.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

data class ShortMunicipality(var region_code: String, var prefecture_code: String, var city_code: String) {
}
