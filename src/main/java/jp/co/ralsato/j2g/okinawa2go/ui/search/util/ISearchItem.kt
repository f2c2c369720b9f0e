/*
 * Serializable search item: an id plus its display text.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.search.util

import java.io.Serializable

interface ISearchItem : Serializable {
    val itemId: String
    val displayText: String
}
