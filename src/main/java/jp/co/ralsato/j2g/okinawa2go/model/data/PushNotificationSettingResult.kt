/*
 * Wraps the one municipality value, of type ResultMunicipality, that a push notification setting
 * result carries.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

data class PushNotificationSettingResult(
    var municipality: ResultMunicipality
)
