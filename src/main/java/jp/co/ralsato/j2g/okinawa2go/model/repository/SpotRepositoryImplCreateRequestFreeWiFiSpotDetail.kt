/*
 * Fetches one free Wi-Fi spot's detail from the free Wi-Fi repository held by the repository
 * locator and returns its nullable result as is.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import jp.co.ralsato.j2g.okinawa2go.model.data.FreeWiFiSpotData

/**
 * Passes lang and uid through unchanged.
 */
suspend fun SpotRepositoryImpl.requestFreeWiFiSpotDetail(lang: String, uid: String): FreeWiFiSpotData? {
    return RepositoryLocator.getInstance().freeWiFiRepository.getFreeWiFiSpotDetail(lang, uid)
}
