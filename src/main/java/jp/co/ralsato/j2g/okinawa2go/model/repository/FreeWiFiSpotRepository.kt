/*
 * Declares the Free Wi-Fi spot lookups: a paged search around a coordinate and a single-spot
 * detail fetch, both of which can return null.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import jp.co.ralsato.j2g.okinawa2go.model.data.FreeWiFiSpotData

interface FreeWiFiSpotRepository {

    fun getFreeWiFiSpotList(
        start: Int,
        dist: Int,
        lat: Double,
        lon: Double,
        result: Int,
        lang: String,
        query: String,
        gc: String
    ): FreeWiFiSpotData?

    fun getFreeWiFiSpotDetail(lang: String, uid: String): FreeWiFiSpotData?
}
