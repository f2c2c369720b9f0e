/*
 * Holds six contact fields as non-nullable strings, so every one must be supplied.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

data class EventDetailRawContactInfo(
    val contact_address: String,
    val contact_fax: String,
    val contact_mail: String,
    val contact_name: String,
    val contact_tel: String,
    val contact_url: String
)
