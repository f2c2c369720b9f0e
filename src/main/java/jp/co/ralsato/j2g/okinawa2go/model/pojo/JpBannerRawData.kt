/*
 * Wraps a list of BannerInfo entries in one immutable, value-compared object.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

import jp.co.ralsato.j2g.okinawa2go.model.files.BannerInfo

data class JpBannerRawData(
    val bannerInfo: List<BannerInfo>
)
