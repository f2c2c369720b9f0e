/*
 * Maps one place record from JSON whose keys are capitalized, such as CassetteId. Being
 * Serializable lets it pass through Java serialization, but only if its nested Country, Genre,
 * Area and Station values are serializable too.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * All twelve fields are var and all feed equals and hashCode, so editing any one changes equality.
 */
data class Property(
    @SerializedName("Uid") var uid:String,
    @SerializedName("CassetteId") var cassetteId:String,
    @SerializedName("Yomi") var yomi :String,
    @SerializedName("Country") var country: Country,
    @SerializedName("Address") var address: String,
    @SerializedName("GovernmentCode") var governmentCode: String,
    @SerializedName("AddressMatchingLevel") var addressMatchingLevel: String,
    @SerializedName("Tel1") var tel1: String,
    @SerializedName("Genre") var genre: List<Genre>,
    @SerializedName("Area") var area: List<Area>,
    @SerializedName("Station") var station: List<Station>,
    @SerializedName("SmartPhoneCouponFlag") var smartPhoneCouponFlag: String
) : Serializable
