/*
 * Immutable holder of three non-null strings describing an area, compared by value.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

data class Area(
    val areaname_s: String,
    val district: String,
    val prefname: String
)
