/*
 * Two image URL strings, qrcode and thumbnail; the photo fields read thumbnail.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

data class ImageUrl(
    val qrcode: String,
    val thumbnail: String
)
