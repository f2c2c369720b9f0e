/*
 * Simple XML binds one notice item element field by field; the annotations go on both the getter
 * and the setter, and because every element is optional, a missing tag leaves that property at its
 * default.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * お知らせアイテムデータ
 */
@Root(name = "item", strict = false)
class NoticeItem {
    @get:Element(required = false)
    @set:Element(required = false)
    var appid: String = ""

    @get:Element(required = false)
    @set:Element(required = false)
    var language: String = ""

    @get:Element(required = false)
    @set:Element(required = false)
    var id: String = ""

    @get:Element(required = false)
    @set:Element(required = false)
    var title: String = ""

    @get:Element(required = false)
    @set:Element(required = false)
    var url: String = ""

    /**
     * limit_fr and limit_to are stored exactly as received, with no date parsing or range check in
     * this class.
     */
    @get:Element(required = false)
    @set:Element(required = false)
    var limit_fr: String = ""

    @get:Element(required = false)
    @set:Element(required = false)
    var limit_to: String = ""
}
