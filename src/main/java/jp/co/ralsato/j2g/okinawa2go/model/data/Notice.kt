/*
 * Simple XML maps the response root onto NoticeItem children; strict = false skips unknown
 * elements, and a missing list stays null.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * お知らせ取得レスポンスデータ
 */
@Root(name = "item", strict = false)
class Notice {
    @get:ElementList(inline = true, required = false)
    @set:ElementList(inline = true, required = false)
    var list: List<NoticeItem>? = null
}
