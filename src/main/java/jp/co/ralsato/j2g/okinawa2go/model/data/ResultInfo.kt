/*
 * Holds seven mutable String fields of a result; implementing Serializable lets instances go
 * through Java serialization.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

import java.io.Serializable

data class ResultInfo(
        var Count: String,
        var Total: String,
        var Start: String,
        var Status: String,
        var Description: String,
        var Copyright: String,
        var Latency: String
) : Serializable
