/*
 * Refreshes the stored country map banners in the background by sending the last-modified value of
 * the locally held set, along with the app version, and saving whatever newer set the repository
 * returns. The call returns at once, and the work runs in a GlobalScope coroutine that is not tied
 * to the caller's lifecycle.
 */
package jp.co.ralsato.j2g.okinawa2go.util

import android.content.Context
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 地図バナーの更新チェック
 */
class BannerUpdateChecker
{
    companion object {
        /**
         * 地図バナーの更新チェック
         *
         * @param context
         * @param appVersion アプリバージョン
         */
        fun updateCountryBannerIfNeeded(context: Context, appVersion: Int) {
            GlobalScope.launch {
                val repository = RepositoryLocator.instance.getBannerRepository()
                val latest = repository.getLatestCountryBannerAsync().await()
                // When no banner set is stored yet, lm stays 0, so the fetch below sends "0" as
                // the last-modified value.
                var lm = 0
                if (latest != null) {
                    lm = latest.lastmodified
                }

                val bannerInfoEntity = repository.fetchCountryBannerAsync(appVersion.toString(), lm.toString()).await()
                if (bannerInfoEntity != null) {
                    repository.updateCountryBanner(bannerInfoEntity)
                }
            }
        }
    }
}
