package jp.co.ralsato.j2g.okinawa2go.model.repository

import jp.co.ralsato.j2g.okinawa2go.model.data.FreeWiFiSpotData

/**
 * Passes lang and uid through unchanged, including nulls.
 */
suspend fun SpotRepositoryImpl.createRequestFreeWiFiSpotDetail(lang: String?, uid: String?): FreeWiFiSpotData? {
    return RepositoryLocator.getInstance().freeWiFiRepository.getFreeWiFiSpotDetail(lang, uid)
}
