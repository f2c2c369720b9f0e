/*
 * Groups a ShortMunicipality value, a lang string and an integer type.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

data class WeatherWarningRequestShortMunicipality (
    var municipality: ShortMunicipality,
    var lang: String,
    var type: Int
) {
}
