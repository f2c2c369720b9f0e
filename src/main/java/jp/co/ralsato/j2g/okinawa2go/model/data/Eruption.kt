package jp.co.ralsato.j2g.okinawa2go.model.data

/**
 * 噴火警戒レベル
 *
 * @property volcano_code （必須）火山識別コード
 * @property occurred_value 発生値
 * @property volcano_name_ja 火山名（日本）
 * @property volcano_name_en 火山名（英語）
 * @property type_ja 種別（日本）
 * @property type_en 種別（英語）
 * @property level_ja レベル（日本）
 * @property level_en レベル（英語）
 * @property volcano_name_ko 火山名（韓国）
 * @property volcano_name_zhs 火山名（簡体）
 * @property volcano_name_zht 火山名（繁体）
 * @property type_ko 種別（韓国）
 * @property type_zhs 種別（簡体）
 * @property type_zht 種別（繁体）
 * @property level_ko レベル（韓国）
 * @property level_zhs レベル（簡体）
 * @property level_zht レベル（繁体）

 */
data class Eruption (
    var volcano_code:Int,
    var occurred_value:String,
    var volcano_name_ja:String,
    var volcano_name_en:String,
    var volcano_name_ko:String,
    var volcano_name_zhs:String,
    var volcano_name_zht: String,
    var type_ja:String,
    var type_en:String,
    var type_ko:String,
    var type_zhs:String,
    var type_zht: String,
    var level_ja:String,
    var level_en:String,
    var level_ko:String,
    var level_zhs:String,
    var level_zht: String
)
