/*
 * Holds one earthquake report as a single value object. Each label and localized value is stored
 * once per language suffix (ja, en, ko, zhs, zht), while the occurrence time and the numeric
 * magnitude are stored once for all languages. Tsunami information is split into three lists, one
 * per alert level, each with its own set of localized headings. A numeric cancel flag and
 * localized cancel text complete the report.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

/**
 * Every property is a non-null var with no default, so a caller must supply all of them, with an
 * empty list for an alert level that has no entries. Reading text for one language means picking
 * the field with that suffix, for example epicenter_value_en for English. The generated equals,
 * hashCode and copy cover every property, so changing any var after storing an instance in a
 * hash-based collection changes its hash.
 */
data class EarthquakeDetail(
    // 地震コード
    var code: String,
    var occurred_title_ja : String,
    var occurred_title_en : String,
    var occurred_title_ko : String,
    var occurred_title_zhs: String,
    var occurred_title_zht: String,
    //発生日時
    var occurred_value : String,
    //地震規模
    var magnitude_title_ja  : String,
    var magnitude_title_en  : String,
    var magnitude_title_ko  : String,
    var magnitude_title_zhs : String,
    var magnitude_title_zht : String,
    var magnitude_value : Double,
    //震源地
    var epicenter_title_ja  : String,
    var epicenter_title_en  : String,
    var epicenter_title_ko  : String,
    var epicenter_title_zhs : String,
    var epicenter_title_zht : String,
    var epicenter_value_ja  : String,
    var epicenter_value_en  : String,
    var epicenter_value_ko  : String,
    var epicenter_value_zhs : String,
    var epicenter_value_zht  : String,
    //震源の深さ
    var depth_title_ja  : String,
    var depth_title_en  : String,
    var depth_title_ko  : String,
    var depth_title_zhs : String,
    var depth_title_zht : String,
    var depth_value_ja  : String,
    var depth_value_en  : String,
    var depth_value_ko  : String,
    var depth_value_zhs : String,
    var depth_value_zht : String,
    //地震の最大震度
    var max_title_ja    : String,
    var max_title_en    : String,
    var max_title_ko    : String,
    var max_title_zhs   : String,
    var max_title_zht   : String,
    var max_value_ja    : String,
    var max_value_en    : String,
    var max_value_ko    : String,
    var max_value_zhs   : String,
    var max_value_zht   : String,
    //津波
    var tsunami_message_ja  : String,
    var tsunami_message_en  : String,
    var tsunami_message_ko  : String,
    var tsunami_message_zhs : String,
    var tsunami_message_zht : String,
    //大津波警報タイトル
    var major_warning_title_ja  : String,
    var major_warning_title_en  : String,
    var major_warning_title_ko  : String,
    var major_warning_title_zhs : String,
    var major_warning_title_zht : String,
    //津波警報タイトル
    var warning_title_ja        : String,
    var warning_title_en        : String,
    var warning_title_ko        : String,
    var warning_title_zhs       : String,
    var warning_title_zht       : String,
    //津波注意報（津波予報）タイトル
    var advisory_title_ja       : String,
    var advisory_title_en       : String,
    var advisory_title_ko       : String,
    var advisory_title_zhs      : String,
    var advisory_title_zht      : String,
    //大津波警報
    var major_warnings          : List<MajorWarnings>,
    //津波警報
    var warnings                : List<NormalWarnings>,
    //津波注意報
    var advisories              : List<Advisories>,
    // キャンセルフラグ
    var is_cancel               : Int,
    //キャンセル文言
    var cancel_ja               : String,
    var cancel_en               : String,
    var cancel_ko               : String,
    var cancel_zhs              : String,
    var cancel_zht              : String

)
