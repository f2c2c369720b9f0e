package jp.co.ralsato.j2g.okinawa2go.model.data

import java.io.Serializable

/**
 * Serializable, so Country, Genre, Area and Station must be Serializable too, or writing this
 * fails at runtime.
 */
data class Property(
    var Uid:String,
    var CassetteId:String,
    var Yomi :String,
    var Country: Country,
    var Address: String,
    var GovernmentCode: String,
    var AddressMatchingLevel: String,
    var Tel1: String,
    var Genre: List<Genre>,
    var Area: List<Area>,
    var Station: List<Station>,
    var SmartPhoneCouponFlag: String
) : Serializable
