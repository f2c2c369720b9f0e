/*
 * Groups an Area with four coordinate values, all kept as unparsed strings.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

data class Location(
    val area: Area,
    val latitude: String,
    val latitude_wgs84: String,
    val longitude: String,
    val longitude_wgs84: String
)
