/*
 * Wraps a list of WeatherWarning entries as one object.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

data class WeatherWarningListData (
    var warnings: List<WeatherWarning>
) {
}
