/*
 * One banner entry with its priority, link and image URLs, and from and to dates.
 */
package jp.co.ralsato.j2g.okinawa2go.model.files

data class BannerInfo(
    val priority: Int,
    val url: String,
    val imageurl: String,
    val fromdate: String,
    val todate: String
)
