/*
 * One tab entry: an index, url and name, all strings.
 */
package jp.co.ralsato.j2g.okinawa2go.model.tab

data class TabInfo(
    val index: String = "",
    val url: String = "",
    val name: String = ""
) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore both flags.
     */
    var season = false
    var seasonChild = false
}
