/*
 * Represents a date-range search tag whose optional start and end are turned into compact yyyyMMdd
 * strings, with an empty string for a missing end; the functions and the properties share one
 * formatter.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.search.util

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class SearchItemDate(
    override val itemId: String,
    override val displayText: String,
    val fromDate: Date?,
    val toDate: Date?
) : ISearchItem, Serializable {

    fun getToDateAsString(): String = if (toDate != null) {
        getYMDValue(toDate)
    } else {
        ""
    }

    fun getFromDateAsString(): String = if (fromDate != null) {
        getYMDValue(fromDate)
    } else {
        ""
    }

    // Callers also read both values as properties; JvmName keeps them apart from the functions.
    val toDateAsString: String
        @JvmName("toDateAsStringValue") get() = getToDateAsString()
    val fromDateAsString: String
        @JvmName("fromDateAsStringValue") get() = getFromDateAsString()

    /**
     * Locale.ROOT keeps the digits independent of the device locale; a new formatter is built on
     * each call and uses the default time zone.
     */
    private fun getYMDValue(date: Date): String =
        SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(date)

}
