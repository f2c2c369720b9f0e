/*
 * Groups one device's push notification setting: old and new destinations, language, municipality
 * and position, with is_push and is_debug held as Int.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

data class PushNotificationSetting(
    var old_destination: String,
    var new_destination: String,
    var number: Int,
    var device : String,
    var lang: String,
    var is_push: Int,
    var is_debug: Int,
    var municipality: Municipality,
    var lat_lon: Lat_lon
)
