/*
 * Wraps a single event date, kept as an unparsed string.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

data class DateInfo(
    val event_date: String
)
