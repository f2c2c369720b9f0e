package jp.co.ralsato.j2g.okinawa2go.model.data

/**
 * jsonデータ： name_zht 中国語（繁体字）名称
 * jsonデータ： name_zhs 中国語（簡体字）名称
 * jsonデータ： name_ko 韓国語名称
 * jsonデータ： name_ja 日本語名称
 * jsonデータ： name_en 英語名称
 */
data class MajorWarnings ( var name_ja: String
                         , var name_en: String
                         , var name_ko: String
                         , var name_zhs: String
                         , var name_zht: String
)
