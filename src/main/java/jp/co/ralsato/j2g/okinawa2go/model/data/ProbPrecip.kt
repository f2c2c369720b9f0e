/*
 * Groups the time, code and prob of one entry, all kept as unparsed strings.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

data class ProbPrecip(
    var time: String,
    var code: String,
    var prob: String
)
