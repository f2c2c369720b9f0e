/*
 * Immutable holder of a single integer order value, with value-based equality.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

data class AttributesX(
    val order: Int
)
