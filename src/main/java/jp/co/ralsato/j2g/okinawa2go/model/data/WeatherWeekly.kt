/*
 * Bundles an area code and date and time strings with a Weekly forecast.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

data class WeatherWeekly(
    var areaCode: String,
    var date: String,
    var time: String,
    var weekly: Weekly,
)
