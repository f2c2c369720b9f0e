package jp.co.ralsato.j2g.okinawa2go.model.data

/**
 * advisoriesデータクラス
 */
data class Advisories(var name_ja: String,
                      var name_en: String,
                      var name_ko: String,
                      var name_zhs: String,
                      var name_zht: String
)
