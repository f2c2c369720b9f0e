/*
 * Wraps an OptType in a property named maasAppId, with value equality and copy.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

data class OptState(var maasAppId : OptType)
