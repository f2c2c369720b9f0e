/*
 * Holds one raw event record; EventDetailRawData.convertToEventInfo copies each field, plus its
 * nested contact and date entries, into a single EventInfo.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

/**
 * Every field is non-null, so the conversion reads each one with no null checks.
 */
data class EventDetailRawContent(
    val address: String,
    val category_id: String,
    val category_name: String,
    val contact_info: EventDetailRawContactInfo,
    val date_info: List<EventDetailRawDateInfo>,
    val equipment_info: List<String>,
    val event_id: String,
    val event_name: String,
    val explain: String,
    val gps_latitude: Double,
    val gps_longitude: Double,
    val parking: String,
    val photo1: String,
    val photo2: String,
    val photo3: String,
    val photo4: String,
    val photo5: String,
    val photo_thumbnail: String,
    val prefecture: String,
    val price: String,
    val route: String
)
