/*
 * Holds one eruption detail record as a plain data class with mutable properties and no behaviour
 * of its own. Each item carries a title in five language variants (ja, en, ko, zhs, zht). The
 * volcano name, type and level text also vary by language, while the occurred value, the level
 * value and the coordinates are single values.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

/**
 * As a data class, equals, hashCode, toString and copy cover every constructor property. All
 * properties are required and non-null, so a caller must supply a string for each language
 * variant. Because the properties are var, changing one after the object is stored in a hash-based
 * collection changes its hashCode, and lookups can then miss it.
 */
data class EruptionDetail(
    var volcano_code: String,                         //火山コード
    var occurred_title_ja: String,
    var occurred_title_en: String,
    var occurred_title_ko: String,
    var occurred_title_zhs: String,
    var occurred_title_zht: String,               //発生日時
    var occurred_value: String,                       //発生日時
    var volcano_name_title_ja: String,
    var volcano_name_title_en: String,
    var volcano_name_title_ko: String,
    var volcano_name_title_zhs: String,
    var volcano_name_title_zht: String,               //火山名
    var volcano_name_value_ja: String,
    var volcano_name_value_en: String,
    var volcano_name_value_ko : String,
    var volcano_name_value_zhs: String,
    var volcano_name_value_zht: String,                           //火山名
    var type_title_ja: String,
    var type_title_en: String,
    var type_title_ko: String,
    var type_title_zhs: String,
    var type_title_zht: String,              //火山警報区分
    var type_value_ja: String,
    var type_value_en: String,
    var type_value_ko: String,
    var type_value_zhs: String,
    var type_value_zht: String,
    var level_title_ja: String,
    var level_title_en: String,
    var level_title_ko: String,
    var level_title_zhs: String,
    var level_title_zht: String,
    var level_value: String,
    var level_text_ja: String,
    var level_text_en: String,
    var level_text_ko : String,
    var level_text_zhs: String,
    var level_text_zht: String,
    var volcano_latitude: Double,
    var volcano_longitude: Double
)
