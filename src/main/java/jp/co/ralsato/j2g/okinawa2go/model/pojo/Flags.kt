/*
 * Three integer flags: mobile_coupon, mobile_site and pc_coupon.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

data class Flags(
    val mobile_coupon: Int,
    val mobile_site: Int,
    val pc_coupon: Int
)
