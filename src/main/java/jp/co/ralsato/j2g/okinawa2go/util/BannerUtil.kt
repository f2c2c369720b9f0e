/*
 * Filters a country banner entity by dropping every banner whose image URL equals one fixed value,
 * then builds a new entity from the banners that remain. The six language sections (JP, EN, KR,
 * zhTW, zhCN, TH) use identical loops, so any change to the rule has to be made in all six.
 */
package jp.co.ralsato.j2g.okinawa2go.util

import jp.co.ralsato.j2g.okinawa2go.model.files.BannerEntity
import jp.co.ralsato.j2g.okinawa2go.model.files.BannerInfo

class BannerUtil
{
    companion object {
        /**
         * A banner whose imageurl matches this string exactly is treated as not scheduled for
         * display and is removed by deleteUnregisteredBannerInfo.
         */
        private const val EXCLUDED_BANNER_IMAGE_URL = "https://banner.example/"

        /**
         * バナーインフォから表示予定でないバナーを削除する
         *
         * @param entity 地図バナー情報のエンティティ
         * @return 地図バナー情報のエンティティ（表示予定のバナーのみ）
         */
        fun deleteUnregisteredBannerInfo(entity: BannerEntity): BannerEntity {

            // Each language gets its own new list that is filled from the input and passed into
            // the result, so the lists of the input entity are only read and never modified.
            var jpList = mutableListOf<BannerInfo>()
            var enList = mutableListOf<BannerInfo>()
            var krList = mutableListOf<BannerInfo>()
            var zhtwList = mutableListOf<BannerInfo>()
            var zhcnList = mutableListOf<BannerInfo>()
            var thList = mutableListOf<BannerInfo>()


            // 日本語
            for (banner in entity.JP.bannerinfo) {
                // Only banners whose imageurl exactly equals EXCLUDED_BANNER_IMAGE_URL are dropped.
                // Any difference in the string, such as a missing trailing slash, keeps the banner.
                // Order is preserved, and an empty language list stays empty.
                if (banner.imageurl != EXCLUDED_BANNER_IMAGE_URL) {
                    jpList.add(banner)
                }
            }

            // 英語
            for (banner in entity.EN.bannerinfo) {
                if (banner.imageurl != EXCLUDED_BANNER_IMAGE_URL) {
                    enList.add(banner)
                }
            }

            // 韓国語
            for (banner in entity.KR.bannerinfo) {
                if (banner.imageurl != EXCLUDED_BANNER_IMAGE_URL) {
                    krList.add(banner)
                }
            }

            // 中国語（繁体）
            for (banner in entity.zhTW.bannerinfo) {
                if (banner.imageurl != EXCLUDED_BANNER_IMAGE_URL) {
                    zhtwList.add(banner)
                }
            }

            // 中国語（簡体）
            for (banner in entity.zhCN.bannerinfo) {
                if (banner.imageurl != EXCLUDED_BANNER_IMAGE_URL) {
                    zhcnList.add(banner)
                }
            }

            // タイ語
            for (banner in entity.TH.bannerinfo) {
                if (banner.imageurl != EXCLUDED_BANNER_IMAGE_URL) {
                    thList.add(banner)
                }
            }


            // The lastmodified value is carried over unchanged, and only the six banner lists
            // differ from the input. For example, a JP list of three banners where the second has
            // the excluded URL comes back as the first and third, in their original order.
            return BannerEntity(
                lastmodified = entity.lastmodified,
                JP = BannerEntity.BannerJP(bannerinfo = jpList),
                EN = BannerEntity.BannerEN(bannerinfo = enList),
                KR = BannerEntity.BannerKR(bannerinfo = krList),
                zhTW = BannerEntity.BannerZHTW(bannerinfo = zhtwList),
                zhCN = BannerEntity.BannerZHCN(bannerinfo = zhcnList),
                TH = BannerEntity.BannerTH(bannerinfo = thList)
            )
        }
    }
}
