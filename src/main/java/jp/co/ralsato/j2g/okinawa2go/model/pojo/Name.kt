/*
 * Pairs the name and name_kana strings as one immutable, value-compared record.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

data class Name(
    val name: String,
    val name_kana: String
)
