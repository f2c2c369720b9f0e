/*
 * Holds the pr_long and pr_short texts as one immutable, value-compared pair.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

data class SalesPoints(
    val pr_long: String,
    val pr_short: String
)
