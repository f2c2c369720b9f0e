/*
 * Carries the WeatherData entries for the range from fromDate to toDate.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

data class Weekly(
    var fromDate: String,
    var toDate: String,
    var weather: List<WeatherData>
)
