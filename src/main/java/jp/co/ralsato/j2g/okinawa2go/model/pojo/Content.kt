/*
 * Holds one content record as an immutable value whose equality and copy cover all fifteen
 * properties.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

/**
 * Distance and GPS coordinates are strings, so callers must parse them.
 */
data class Content (
    val category1: Int,
    val category2: Int,
    val contentsid: Int,
    val distance: String,
    val gps_latitude: String,
    val gps_longitude: String,
    val gpsmessage: String,
    val gpsnotice: Int,
    val id: String,
    val language: String,
    val lastmodified: String,
    val photo: String,
    val spotexplain: String,
    val spotname: String,
    val tagid: String
)
