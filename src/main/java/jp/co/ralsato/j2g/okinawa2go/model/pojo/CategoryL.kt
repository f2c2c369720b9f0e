/*
 * Pairs a code string with a name string; equality compares both fields.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

data class CategoryL(
    val category_l_code: String,
    val category_l_name: String
)
