package jp.co.ralsato.j2g.okinawa2go.model.repository

import jp.co.ralsato.j2g.okinawa2go.model.files.BannerEntity
import kotlinx.coroutines.Deferred

/**
 * バナー情報を提供するインターフェース
 */
interface BannerRepository {
    /**
     * 国向けバナー情報をサーバから取得する。失敗時はnull
     */
    fun fetchCountryBannerAsync(appVersion: String, lastmodified: String): Deferred<BannerEntity?>

    /**
     * 地域向けバナー情報をサーバから取得する。失敗時はnull
     */
    fun fetchRegionBannerInfoAsync(appVersion: String, latitude: String, longitude: String): Deferred<BannerEntity?>

    /**
     * 保存済みの最新の国向けバナー情報を取得する。未保存の場合はnull
     */
    fun getLatestCountryBannerAsync(): Deferred<BannerEntity?>

    /**
     * 保存済みの国向けバナー情報を置き換える
     */
    fun updateCountryBanner(bannerEntity: BannerEntity)
}
