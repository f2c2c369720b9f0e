/*
 * Holds address, fax and tel strings; none may be null when constructed.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

data class Contacts(
    val address: String,
    val fax: String,
    val tel: String
)
