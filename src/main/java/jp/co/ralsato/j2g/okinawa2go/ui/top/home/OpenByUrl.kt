/*
 * Routes a URL that launched the app to a home screen content, choosing by prefix. Each recognised
 * prefix builds an ordered argument map with a "type" key and, when the URL yields a search item,
 * a JSON "categoryItem". It then passes that map to changeContent. The prefixes cannot overlap, so
 * at most one branch runs, and an unrecognised URL changes nothing.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home

import com.google.gson.Gson

import java.util.LinkedHashMap

import jp.co.ralsato.j2g.okinawa2go.util.ActionUrlUtil
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps the suspend handler as a CoroutineScope block so that a caller can launch it for a given
 * fragment.
 */
fun openByUrlCoroutine(url: String, homeFragment: HomeFragment): suspend CoroutineScope.() -> Unit = { homeFragment.openByUrlSuspend(url) }

/**
 * 外部アプリ或いは他のアプリから本アプリが起動された場合に引数の機能へ遷移させる
 *
 * @param url
 */
    private suspend fun HomeFragment.openByUrlSuspend(url: String) {
        var args: MutableMap<String, String>
        // Each branch starts a fresh map, so no keys carry over between branches; a null item just
        // omits categoryItem and leaves only the type.
        if (url.startsWith("ogapp://category")) {
            args = LinkedHashMap()
            args["type"] = "spotlist"
            val categoryItem = ActionUrlUtil.getInstance().getSpotSearchItemCategoryFromUrl(url)
            if (categoryItem != null) {
                args["categoryItem"] = Gson().toJson(categoryItem)
            }
            changeContent(args)
        }
        if (url.startsWith("ogmap://category")) {
            args = LinkedHashMap()
            args["type"] = "spotmap"
            val categoryItem = ActionUrlUtil.getInstance().getEventSearchItemCategoryFromUrl(url)
            if (categoryItem != null) {
                args["categoryItem"] = Gson().toJson(categoryItem)
            }
            changeContent(args)
        }
        if (url.startsWith("ogapp://eventinfolist")) {
            args = LinkedHashMap()
            args["type"] = "eventlist"
            val categoryItem = ActionUrlUtil.getInstance().getEventSearchItemCategoryFromUrl(url)
            if (categoryItem != null) {
                args["categoryItem"] = Gson().toJson(categoryItem)
            }
            changeContent(args)
        }
        // Model and stamp rally lists take no category, so only the type is sent.
        if (url.startsWith("ogapp://modellist")) {
            args = LinkedHashMap()
            args["type"] = "modellist"
            changeContent(args)
        }
        // Season URLs open the same spotlist type as category URLs and differ only in how the item
        // is extracted.
        if (url.startsWith("ogapp://seasonsinfo")) {
            args = LinkedHashMap()
            args["type"] = "spotlist"
            val categoryItem = ActionUrlUtil.getInstance().getSeasonInfoSearchItemCategoryFromUrl(url)
            if (categoryItem != null) {
                args["categoryItem"] = Gson().toJson(categoryItem)
            }
            changeContent(args)
        }
        if (url.startsWith("ogapp://stamplist")) {
            args = LinkedHashMap()
            args["type"] = "stamprallylist"
            changeContent(args)
        }
        if (url.startsWith("ogapp://recommend")) {
            args = LinkedHashMap()
            args["type"] = "recommend"
            val categoryItem = ActionUrlUtil.getInstance().getRecommendSearchItemCategoryFromUrl(url)
            if (categoryItem != null) {
                args["categoryItem"] = Gson().toJson(categoryItem)
            }
            changeContent(args)
        }
    }
