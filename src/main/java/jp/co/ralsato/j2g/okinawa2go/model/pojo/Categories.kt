/*
 * Holds a category string plus two string lists, all non-null and read-only.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

data class Categories(
    val category: String,
    val category_name_l: List<String>,
    val category_name_s: List<String>
)
