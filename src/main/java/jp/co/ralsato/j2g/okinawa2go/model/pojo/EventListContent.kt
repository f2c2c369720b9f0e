/*
 * Immutable record for one event entry: category, date list, name, description, coordinates and
 * photo reference.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

data class EventListContent(
    val category_id: String,
    val category_name: String,
    val date_info: List<DateInfo>,
    val event_id: String,
    val event_name: String,
    val explain: String,
    val gps_latitude: Double,
    val gps_longitude: Double,
    val photo: String
)
