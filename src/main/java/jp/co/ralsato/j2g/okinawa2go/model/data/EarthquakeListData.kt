/*
 * Wraps a list of Earthquake records under the earthquakes field.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

data class EarthquakeListData(
    var earthquakes: List<Earthquake>
)
