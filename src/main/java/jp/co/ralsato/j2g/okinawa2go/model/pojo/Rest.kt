/*
 * Bundles one record's nested detail objects and text fields into a single immutable value.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

/**
 * budget is the only Int; every other plain field, dates and URLs included, is a String.
 */
data class Rest(
    val attributes: AttributesX,
    val access: String,
    val budget: Int,
    val business_hour: String,
    val categories: Categories,
    val contacts: Contacts,
    val credit_card: String,
    val flags: Flags,
    val holiday: String,
    val id: String,
    val image_url: ImageUrl,
    val location: Location,
    val name: Name,
    val sales_points: SalesPoints,
    val update_date: String,
    val url: String,
    val url_mobile: String
)
