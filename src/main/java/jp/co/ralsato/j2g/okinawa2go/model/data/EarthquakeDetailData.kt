/*
 * Wraps a single EarthquakeDetail under the earthquake_detail field.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

data class EarthquakeDetailData(
    var earthquake_detail: EarthquakeDetail
)
