/*
 * Holds a single mutable integer optType as a value object.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

data class OptType(var optType : Int)
