/*
 * Bundles a last-modified string with six separately typed banner records, every field non-null.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

data class BannerRawData(
    val lastmodified: String,
    val jp: JpBannerRawData,
    val en: EnBannerRawData,
    val kr: KrBannerRawData,
    val zhtw: ZhTwBannerRawData,
    val zhcn: ZhCnBannerRawData,
    val th: ThBannerRawData
)
