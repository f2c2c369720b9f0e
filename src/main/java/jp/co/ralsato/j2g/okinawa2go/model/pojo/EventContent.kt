/*
 * Describes one event category by string id, name and integer count.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

data class EventContent(
    val category_id: String,
    val category_name: String,
    val count: Int
)
