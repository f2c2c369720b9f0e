/*
 * Groups a Municipality value, a lang string and an integer type.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

data class WeatherWarningRequestMunicipality (
    var municipality: Municipality,
    var lang: String,
    var type: Int
) {
}
