/*
 * Holds one earthquake record, with the epicenter, max and cancel text repeated for each language
 * suffix, and with_tsunami and is_cancel stored as Int values.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

data class Earthquake(
    var code: String,
    var occurred_value: String,
    var epicenter_ja: String,
    var epicenter_en: String,
    var epicenter_ko: String,
    var epicenter_zhs: String,
    var epicenter_zht: String,
    var max_ja: String,
    var max_en: String,
    var max_ko: String,
    var max_zhs: String,
    var max_zht: String,
    var with_tsunami: Int,
    var is_cancel: Int,
    var cancel_ja: String,
    var cancel_en: String,
    var cancel_ko: String,
    var cancel_zhs: String,
    var cancel_zht: String
)
