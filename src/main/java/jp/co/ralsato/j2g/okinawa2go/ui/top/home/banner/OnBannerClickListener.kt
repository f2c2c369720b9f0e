/*
 * Callback that receives the BannerInfo of a tapped banner page.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.banner

import jp.co.ralsato.j2g.okinawa2go.model.files.BannerInfo

interface OnBannerClickListener {
    fun onClickBanner(bannerInfo: BannerInfo)
}
