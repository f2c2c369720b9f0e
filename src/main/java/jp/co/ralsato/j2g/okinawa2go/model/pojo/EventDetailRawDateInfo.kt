/*
 * Holds one raw date entry, copied field by field into EventInfo.DateInfo.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

data class EventDetailRawDateInfo(
    val date: String,
    val event_date: String,
    val remarks: String,
    val time: String,
    val week: String
)
