/*
 * Holds one name per language suffix: ja, en, ko, zhs and zht.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

data class NormalWarnings(
    var name_ja: String,
    var name_en: String,
    var name_ko: String,
    var name_zhs: String,
    var name_zht: String
)
