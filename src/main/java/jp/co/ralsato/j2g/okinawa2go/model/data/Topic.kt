/*
 * Simple XML binding for a non-strict item element whose direct children fill list.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "item", strict = false)
class Topic {
    @get:ElementList(inline = true)
    @set:ElementList(inline = true)
    var list: List<TopicItem>? = null
}
