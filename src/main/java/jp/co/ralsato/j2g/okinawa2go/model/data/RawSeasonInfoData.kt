/*
 * Holds season Content entries with two Int counts, count and totalcount. Nothing here ties either
 * count to the list's size.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

data class RawSeasonInfoData(
    val contents: List<Content>,
    val count: Int,
    val totalcount: Int
)
