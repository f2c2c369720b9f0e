/*
 * Immutable one-field holder for an API version string, compared by value.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

data class Attributes(
    val api_version: String
)
