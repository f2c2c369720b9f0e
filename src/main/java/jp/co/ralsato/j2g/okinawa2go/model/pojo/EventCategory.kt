/*
 * Bundles EventContent entries with count and totalcount; neither is checked against the list.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

data class EventCategory(
    val contents: List<EventContent>,
    val count: Int,
    val totalcount: Int
)
