/*
 * Simple XML binding for a single topic entry, with each property filled from the child element of
 * the same name. Strict is off, so unrecognised child elements are skipped instead of failing the
 * read.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "item", strict = false)
class TopicItem {
    /**
     * Every element is optional; when one is absent its setter is never called and the field keeps
     * the empty string.
     */
    @get:Element(required = false)
    @set:Element(required = false)
    var apptableid:String = ""
    @get:Element(required = false)
    @set:Element(required = false)
    var appid: String = ""
    @get:Element(required = false)
    @set:Element(required = false)
    var id:String = ""
    @get:Element(required = false)
    @set:Element(required = false)
    var language: String = ""
    @get:Element(required = false)
    @set:Element(required = false)
    var group:String = ""
    @get:Element(required = false)
    @set:Element(required = false)
    var topicname:String = ""
    @get:Element(required = false)
    @set:Element(required = false)
    var topicicon: String = ""
    @get:Element(required = false)
    @set:Element(required = false)
    var rssurl: String = ""
    /**
     * Stored as text, so a plain string sort puts "10" before "9".
     */
    @get:Element(required = false)
    @set:Element(required = false)
    var groupsortid: String = ""
    @get:Element(required = false)
    @set:Element(required = false)
    var topicsortid: String = ""
    @get:Element(required = false)
    @set:Element(required = false)
    var defaultflg: String = ""
    @get:Element(required = false)
    @set:Element(required = false)
    var lastmodified: String = ""
}
