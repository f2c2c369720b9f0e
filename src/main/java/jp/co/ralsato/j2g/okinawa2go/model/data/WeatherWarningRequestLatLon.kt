/*
 * Groups a Lat_lon value, a lang string and an integer type.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

data class WeatherWarningRequestLatLon (
    var lat_lon: Lat_lon,
    var lang: String,
    var type: Int
) {
}
