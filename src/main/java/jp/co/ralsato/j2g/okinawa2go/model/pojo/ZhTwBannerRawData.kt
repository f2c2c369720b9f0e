/*
 * Wraps a list of BannerInfo entries as one value, compared by that list.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

import jp.co.ralsato.j2g.okinawa2go.model.files.BannerInfo

data class ZhTwBannerRawData(
    val bannerInfo: List<BannerInfo>
)
