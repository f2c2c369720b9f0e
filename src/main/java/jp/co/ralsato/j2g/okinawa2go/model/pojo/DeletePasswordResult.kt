/*
 * Pairs a Boolean status with a sid string as one immutable result.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

data class DeletePasswordResult(
    val sid: String,
    val status: Boolean
)
