package jp.co.ralsato.j2g.okinawa2go.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.net.Uri

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.twitter.TwitterCreator
import jp.co.ralsato.j2g.okinawa2go.j2g.twitter.TwitterForActivityProcessUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DatabaseUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.Enquete
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.j2g.util.rss.RSSListActivity
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity
import jp.co.ralsato.j2g.okinawa2go.ui.camera.QRActivity
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.DetailActivity
import jp.co.ralsato.j2g.okinawa2go.ui.map.activity.EventMapActivity
import jp.co.ralsato.j2g.okinawa2go.ui.map.activity.SpotMapActivity
import jp.co.ralsato.j2g.okinawa2go.ui.modelcourse.ModelCourseDetailActivity
import jp.co.ralsato.j2g.okinawa2go.ui.notice.NoticeHistoryActivity
import jp.co.ralsato.j2g.okinawa2go.ui.notice.NoticeOverlayWebViewActivity
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemCategory
import jp.co.ralsato.j2g.okinawa2go.ui.stamprally.StampRallyDetailActivity
import jp.co.ralsato.j2g.okinawa2go.ui.tool.ToolWebViewActivity
import jp.co.ralsato.j2g.okinawa2go.ui.top.TopActivity
import jp.co.ralsato.j2g.okinawa2go.ui.top.home.HomeFragment
import jp.co.ralsato.j2g.okinawa2go.ui.wifi.WifiPortalActivity

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.xmlpull.v1.XmlPullParser

import twitter4j.Twitter

/**
 * Has no instance state; everything lives in the companion object and is shared by all callers on
 * the process.
 */
class URLSchemeAnalysis {


    /**
     * The fields here persist across calls, which is what lets twitterResult finish a tweet list
     * request that selector started.
     */
    companion object {
        /**
         * Rewritten on every selector call that carries a URL, so it only reflects whether the
         * most recent URL was a tweet list link.
         */
        var requestTwitter = false
        /**
         * Created lazily by selector and recreated by twitterResult after an auth round trip, so
         * it may be null before the first tweet list link.
         */
        internal var twitter: Twitter? = null
        /** 選択したハッシュタグを保持する  */
        private var twitterHashTag: String = ""

        /**
         * Keys callers use in the map passed to selector; only the URL key is required, and the
         * other two are read only by the RSS fallback.
         */
        val MAP_KEY_URL_SCHEME: String = "URL_SCHEME"
        val MAP_KEY_TOPIC_NAME: String = "TOPIC_NAME"
        val MAP_KEY_ITEM_ID: String = "ITEM_ID"

        /**
         * The activity starts every screen and decides the fallback for list links: TopActivity
         * switches to its first fragment, NoticeOverlayWebViewActivity forwards the URL to
         * gotoTop, and any other activity gets no fallback. The context is used for Twitter
         * creation and local lookups.
         */
        fun selector(param: Map<String, String>, activity: Activity, context: Context) {
            // With no URL entry the method returns at once and leaves requestTwitter and the other
            // shared state unchanged.
            val url = param[MAP_KEY_URL_SCHEME] ?: return

            //お知らせ履歴の投稿のURLSchemeHandle
            // Twitterリスト
            requestTwitter = url.toLowerCase().startsWith("ogapp://tweetlist")
            if (url.toLowerCase().startsWith("ogapp://tweetlist")) {
                // Twitter処理サービスを使用する
                if (twitter == null) {
                    // Twitterインスタンス生成
                    twitter = TwitterCreator.createTwitter(context)
                }
                // 選択したハッシュタグを保持
                twitterHashTag = url.substring(18)

                // An authorized instance goes straight to the search timeline; otherwise auth is
                // started and the answer comes back through twitterResult.
                twitter?.let {
                    // 認証済かチェックする
                    if (it.authorization.isEnabled) {
                        // タイムラインを表示する
                        TwitterForActivityProcessUtil.gotoSearchTimeline(activity, twitterHashTag, null)
                    } else {
                        // 認証画面を開く
                        TwitterForActivityProcessUtil.doTwitterAuth(activity, twitter)
                    }
                }

            } else if ((url.toLowerCase()).indexOf("nemesis://")!=-1){//イングレス遷移用
                // Matched anywhere in the string rather than as a prefix, and it is checked before
                // every ogapp rule. The intent names a fixed activity in another package, and
                // startOtherAppFromTopic opens the store page instead when that package is not
                // installed.
                val intent = Intent(Intent.ACTION_MAIN, null)
                intent.setClassName("com.nianticproject.ingress", "com.nianticproject.ingress.NemesisActivity")
                startOtherAppFromTopic("com.nianticproject.ingress", intent, "market://details?id=com.nianticproject.ingress", activity)
            } else if (url.toLowerCase().startsWith("ogapp://contents")) {
                val itemId = url.substring(17)
                val intent = Intent(activity, DetailActivity::class.java)
                var sql = "SELECT searchable_type FROM searchable "
                sql += "WHERE itemid=? "
                // The item id is bound as a query argument. The searchable_type of the first row
                // becomes the search type extra, and when no row matches nothing is started at
                // all.
                val cursor = DatabaseUtil.getDataBase(AppEnvironment(activity)).rawQuery(sql, arrayOf(itemId))
                cursor.moveToFirst()
                if (cursor.count > 0) {
                    intent.putExtra("extraContentsItemId", itemId)
                    intent.putExtra("extraContentsSearchType", cursor.getInt(0))
                    activity.startActivity(intent)
                }
                // Closed on both paths, including the no-match case, once the search type has been
                // read.
                cursor.close()
            } else if (url.toLowerCase().startsWith("ogapp://qrcodereader")) {
                val intent = Intent(activity, QRActivity::class.java)
                activity.startActivity(intent)
            } else if (url.toLowerCase().startsWith("ogapp://noticehistory")) {
                val intent = Intent(activity, NoticeHistoryActivity::class.java)
                activity.startActivity(intent)
            } else if (url.toLowerCase().startsWith("ogapp://")) {
                // urlscheme
                if (url.toLowerCase().startsWith("ogapp://extapp/")) {
                    // The LinkedHashMap preserves parameter order. A repeated key keeps its last
                    // value.
                    val params = LinkedHashMap<String, String>()
                    val paramArray = url.removePrefix("ogapp://extapp/").split("&")
                    // The rest of the URL must split into at least three &-separated parts, for
                    // example "a=pkg&b=1&c=2"; with fewer parts nothing happens.
                    if (paramArray.size < 3) {
                        return
                    }
                    for (str in paramArray) {
                        // Pieces without "=" are skipped. Only the first two pieces of a split are
                        // used, so "a=x=y" stores "x" for key "a".
                        val keyAndValue = str.split("=")
                        if (keyAndValue.size < 2) {
                            continue
                        }
                        params[keyAndValue[0]] = keyAndValue[1]
                    }
                    // Only parameter "a" is used, as a package name: it is launched if installed,
                    // otherwise its store details page is opened. Without an "a" parameter the
                    // link does nothing.
                    params["a"]?.let { paramA ->
                        val intent = activity.packageManager.getLaunchIntentForPackage(paramA)
                        if (intent != null) {
                            activity.startActivity(intent)
                        } else {
                            val uri = Uri.parse("https://play.google.com/store/apps/details?id=${paramA}")
                            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                        }
                    }

                    // Returns so that extapp links never reach the other ogapp rules below.
                    return
                }
                if (url.toLowerCase().startsWith("ogapp://spot")) {
                    // The helper starts the detail screen only when the item exists locally. On a
                    // miss the user lands on the category list instead.
                    if (!gotoDetailActivity(url, context, activity)) {
                        if (activity is TopActivity) {
                            // トップ画面
                            val topActivity = activity
                            topActivity.showFragment(0)
                            topActivity.actionByUrl("ogapp://category")
                        } else if (activity is NoticeOverlayWebViewActivity) {
                            activity.gotoTop(url)
                        }
                    }
                } else if (url.toLowerCase().startsWith("ogapp://eventdetail")) {
                    val eventid = url.substring(20)
                    val appEnvironment = AppEnvironment(activity)
                    // The lookup runs in GlobalScope, so it is not tied to the activity's
                    // lifecycle. Nothing opens if the repository returns null or an event without
                    // an id.
                    GlobalScope.launch {
                        val eventRepository = RepositoryLocator.getInstance().eventRepository
                        val eventInfoEventData =
                                eventRepository.getEventDetailDataAsync(appEnvironment.langCode, eventid).await()
                        if (eventInfoEventData != null && eventInfoEventData.eventid != null) {
                            val intent = Intent(activity, DetailActivity::class.java)
                            intent.putExtra("extraEventInfoEventData", eventInfoEventData)
                            activity.startActivity(intent)
                        }
                    }
                } else if (url.toLowerCase().startsWith("ogapp://modeldetail")) {
                    // モデルコース詳細への遷移、無ければ一覧へフォールバック
                    if (!gotoModelCourseDetailActivity(url.toLowerCase(), false, context, activity)) {
                        if (activity is TopActivity) {
                            // トップ画面
                            val topActivity = activity
                            topActivity.showFragment(0)
                            topActivity.actionByUrl("ogapp://modellist")
                        } else if (activity is NoticeOverlayWebViewActivity) {
                            activity.gotoTop(url)
                        }
                    }
                } else if (url.toLowerCase().startsWith("ogapp://stampdetail")) {
                    // スタンプラリー詳細への遷移、無ければ一覧へフォールバック
                    if (!gotoStamprallyDetailActivity(url, activity)) {
                        if (activity is TopActivity) {
                            // トップ画面
                            val topActivity = activity
                            topActivity.showFragment(0)
                            topActivity.actionByUrl("ogapp://stamplist")
                        } else if (activity is NoticeOverlayWebViewActivity) {
                            activity.gotoTop(url)
                        }
                    }
                } else if (url.toLowerCase().startsWith("ogapp://category")) {
                    // バナー
                    if (activity is TopActivity) {
                        // トップ画面
                        val topActivity = activity
                        topActivity.showFragment(0)
                        topActivity.actionByUrl(url)
                    } else if (activity is NoticeOverlayWebViewActivity) {
                        activity.gotoTop(url)
                    }
                } else if (url.toLowerCase().startsWith("ogapp://eventinfolist")) {
                    // メニュー イベント・特集リスト
                    if (activity is TopActivity) {
                        // トップ画面
                        val topActivity = activity
                        topActivity.showFragment(0)
                        topActivity.actionByUrl(url)
                    } else if (activity is NoticeOverlayWebViewActivity) {
                        activity.gotoTop(url)
                    }
                } else if (url.toLowerCase().startsWith("ogapp://seasonsinfo")) {
                    // メニュー イベント・特集[シーズンのお過ごし方]リスト
                    if (activity is TopActivity) {
                        // トップ画面
                        val topActivity = activity
                        topActivity.showFragment(0)
                        topActivity.actionByUrl(url)
                    } else if (activity is NoticeOverlayWebViewActivity) {
                        activity.gotoTop(url)
                    }
                } else if (url.toLowerCase().startsWith("ogapp://modellist")) {
                    // 「モデルコース」ボタン
                    // バナー モデルコースリスト
                    if (activity is TopActivity) {
                        // トップ画面
                        val topActivity = activity
                        topActivity.showFragment(0)
                        topActivity.actionByUrl(url)
                    } else if (activity is NoticeOverlayWebViewActivity) {
                        activity.gotoTop(url)
                    }
                } else if (url.toLowerCase().startsWith("ogapp://wifi")) {
                    // 「無料Wi-Fi」ボタン
                    val intent = Intent(activity, WifiPortalActivity::class.java)
                    // Marks the Wi-Fi portal as opened from the top screen.
                    intent.putExtra("extraFromScreen", "screenTop")
                    activity.startActivity(intent)
                } else if (url.toLowerCase().startsWith("ogapp://eventinfomap")) {
                    // イベントマップ(イベント・特集or沖縄シーズン)
                    val intent = Intent(activity, EventMapActivity::class.java)

                    // When no category can be derived from the URL, the map opens without a search
                    // condition.
                    ActionUrlUtil.getInstance().getEventSearchItemCategoryFromUrl(url)?.let {
                        valueSearchItemCategory ->
                        val sc = SearchCondition(listOf<SearchItemCategory>(valueSearchItemCategory))
                        intent.putExtra("key_search_condition", sc)
                    }
                    // Started for a result with the home map request code, so the outcome returns
                    // to the calling activity.
                    activity.startActivityForResult(intent, HomeFragment.REQUEST_CODE_TO_MAP)
                } else if (!url.toLowerCase().startsWith("ogapp://stamplist")) {
                    // スタンプラリー一覧はここでは処理しない
                    if (url.toLowerCase().startsWith("ogapp://webview")) {
                        var targetUrl = url.replace("ogapp://webview/", "http://")
                        browserSelection(activity, targetUrl)
                    } else if (url.toLowerCase().startsWith("ogapp://recommend")) {
                        // おすすめコース バナー
                        if (activity is TopActivity) {
                            // トップ画面
                            val topActivity = activity
                            topActivity.showFragment(0)
                            topActivity.actionByUrl(url)
                        } else if (activity is NoticeOverlayWebViewActivity) {
                            activity.gotoTop(url)
                        }
                    }
                }
            } else if (url.toLowerCase().startsWith("ogmap://")) {
                // The free Wi-Fi portal prefix is itself a category prefix, so it is tested first
                // inside this branch; it also needs the subcategory string array to resolve its
                // category.
                if (url.toLowerCase().startsWith("ogmap://category")) {
                    // マップ スポット、フリーWi-Fiポータル、沿線・特集なら考慮する。
                    if (url.toLowerCase().startsWith("ogmap://category/freewifipassport")) {
                        // フリーWi-Fiポータル
                        val intentSpotMap = Intent(activity, SpotMapActivity::class.java)
                        ActionUrlUtil.getInstance().getFreeWiFiSpotSearchItemCategoryFromUrl(url,
                                activity.resources.getStringArray(R.array.free_wifi_sub_category_list))?.let {
                            valueSearchItemCategory ->
                            val sc = SearchCondition(listOf<SearchItemCategory>(valueSearchItemCategory))
                            intentSpotMap.putExtra("key_search_condition", sc)
                        }
                        activity.startActivityForResult(intentSpotMap, HomeFragment.REQUEST_CODE_TO_MAP)
                    } else {
                        // スポット、沿線・特集
                        val intentSpotMap = Intent(activity, SpotMapActivity::class.java)
                        ActionUrlUtil.getInstance().getSpotSearchItemCategoryFromUrl(url)?.let {
                            valueSearchItemCategory ->
                            val sc = SearchCondition(listOf<SearchItemCategory>(valueSearchItemCategory))
                            intentSpotMap.putExtra("key_search_condition", sc)
                        }
                        activity.startActivityForResult(intentSpotMap, HomeFragment.REQUEST_CODE_TO_MAP)
                    }
                } else if (url.toLowerCase().startsWith("ogmap://seasonsinfo")) {
                    // 沖縄シーズン
                    val intentSpotMap = Intent(activity, SpotMapActivity::class.java)
                    // The same pattern as the category maps: an optional search condition, then a
                    // map started for a result.
                    ActionUrlUtil.getInstance().getSeasonInfoSearchItemCategoryFromUrl(url)?.let {
                        valueSearchItemCategory ->
                        val sc = SearchCondition(listOf<SearchItemCategory>(valueSearchItemCategory))
                        intentSpotMap.putExtra("key_search_condition", sc)
                    }
                    activity.startActivityForResult(intentSpotMap, HomeFragment.REQUEST_CODE_TO_MAP)
                }
            } else if (url.toLowerCase().startsWith("url:")) {
                // Drops the four-character "url:" tag; "url:host/page" becomes "host/page" and
                // goes to browser selection.
                val targetUrl = url.substring(4)
                browserSelection(activity, targetUrl)
            } else if (url.toLowerCase().startsWith("ogapp://webview/")) {
                val targetUrl = url.substring(4)
                browserSelection(activity, targetUrl)
            } else if (url.toLowerCase().startsWith("enq:")) {
                //アンケート

                val intent = Intent(activity, ToolWebViewActivity::class.java)
                // Drops the four-character "enq:" tag. The survey parameters are then appended
                // with "?" when the URL has no query yet and with "&" when it does, for example
                // "host/form" becomes "host/form?id=...&lang=...".
                var targetUrl = url.substring(4)
                val sb = StringBuilder(targetUrl)

                if (targetUrl.indexOf("?") == -1) {
                    sb.append("?")
                } else {
                    sb.append("&")
                }

                // The user's survey profile supplies each appended value. The values are inserted
                // through String.format without URL encoding.
                val enq = Enquete.getInstance(activity.applicationContext)
                sb.append(String.format("id=%s", enq.uniqueID))
                sb.append(String.format("&lang=%s", enq.language))
                sb.append(String.format("&sex=%s", enq.gender))
                sb.append(String.format("&age=%s", enq.generation))
                sb.append(String.format("&country=%s", enq.country))
                sb.append(String.format("&prefecture=%s", enq.prefecture))

                targetUrl = sb.toString()
                intent.data = Uri.parse(targetUrl)
                activity.startActivity(intent)
            } else if (url.endsWith(".pdf")) {
                val intent = Intent(activity, ToolWebViewActivity::class.java)
                // The PDF URL is appended as-is to a document viewer address and shown in the
                // in-app web view.
                intent.data = Uri.parse("https://docs.google.com/viewer?url=" + url)
                activity.startActivity(intent)
            } else {
                // RSSリスト
                val intent = Intent(activity, RSSListActivity::class.java)
                // Every URL no other rule matched is treated as an RSS feed address. The topic
                // name and item id extras are added only when present in the map.
                intent.data = Uri.parse(url)
                param[MAP_KEY_TOPIC_NAME]?.let{
                    intent.putExtra("extraTopicName", it)
                }
                param[MAP_KEY_ITEM_ID]?.let{
                    intent.putExtra("extraTopicID", it)
                }
                activity.startActivity(intent)
            }
        }

        fun twitterResult(requestCode: Int, resultCode: Int, data: Intent?) {

        }

        /**
         * Acts only on request code 301. With an existing instance and result code 401, the
         * post-auth step runs with the stored hashtag, and a fresh instance is created if that
         * step fails. Every other result just replaces the instance. The cast needs act to be a
         * BaseActivity.
         */
        fun twitterResult(requestCode: Int, resultCode: Int, act: Activity) {
            // 結果に応じて処理を分ける

            if (requestCode == 301) {
                if (twitter != null && resultCode == 401) {
                    // 認証完了後処理（エラー版）
                    TwitterForActivityProcessUtil.afterAuthProcess(
                        act as BaseActivity, twitter!!, twitterHashTag, null,
                        object : TwitterForActivityProcessUtil.AfterAuthProcessFailedHandler {
                            override fun onAfterAuthProcessFailed() {
                                // Twitterインスタンス生成
                                twitter = TwitterCreator.createTwitter(act)
                            }
                        })
                } else {

                    // Twitterインスタンス生成
                    twitter = TwitterCreator.createTwitter(act)
                }
            }
        }

        private fun gotoDetailActivity(url: String, context: Context, activity: Activity): Boolean {


            val itemid = url.substring(13)
            val searchType = DatabaseUtil.checkExistenceContents(AppEnvironment(context), itemid)
            if (searchType != -1) {

                val intent = Intent(activity, DetailActivity::class.java)
                intent.putExtra("extraContentsItemId", itemid)
                intent.putExtra("extraContentsSearchType", searchType)
                activity.startActivity(intent)
                return true
            }
            return false

        }

        /**
         * The lookup signals a missing course with the title "none_title". Any other title opens
         * the detail screen and returns true.
         */
        private fun gotoModelCourseDetailActivity(url: String, isStampRally: Boolean, context: Context, activity: Activity): Boolean {
            val itemId = url.substring("ogapp://modeldetail/".length/*= 20*/)
            val title = DatabaseUtil.checkExistenceModelCourseContents(AppEnvironment(context), itemId)

            if (!"none_title".equals(title)) {

                val intent = Intent(activity, ModelCourseDetailActivity::class.java)
                intent.putExtra("extraContentsIsStampRally", isStampRally)
                intent.putExtra("extraTitle", title)
                intent.putExtra("extraContentsItemId", itemId)
                activity.startActivity(intent)
                return true

            }
            return false
        }

        /**
         * Returns true whenever a course entity exists, whatever its map mode; only a missing
         * entity returns false. The id starts after the 20-character prefix.
         */
        private fun gotoStamprallyDetailActivity(url: String, activity: Activity): Boolean {
            val itemId = url.substring("ogapp://stampdetail/".length/*= 20*/)

            val entity = RepositoryLocator.getInstance().modelCourseRepository.getModelCourseData(itemId)

            entity?.let {
                // スタンプラリー関連テーマの選択
                if (it.mapmode == null || it.mapmode != 11) {

                    if (it.mapmode != null && it.mapmode == 12) {

                        // スタンプラリー詳細
                        val intent = Intent(activity, StampRallyDetailActivity::class.java)
                        intent.putExtra("extraTitle", it.courseName)
                        intent.putExtra("extraContentsItemId", it.modelCourseId)
                        intent.putExtra("extraContentsIsStampRally", true)
                        intent.putExtra("extraContentsIsYurucharaStampRally", true)

                        activity.startActivity(intent)
                    } else {
                        // ModelCourse(オールスル)詳細
                        val intent = Intent(activity, ModelCourseDetailActivity::class.java)
                        intent.putExtra("extraTitle", it.courseName)
                        intent.putExtra("extraContentsItemId", it.modelCourseId)
                        intent.putExtra("extraContentsIsStampRally", true)

                        activity.startActivity(intent)
                    }

                } else {
                    // スタンプラリー詳細
                    val intent = Intent(activity, StampRallyDetailActivity::class.java)
                    intent.putExtra("extraTitle", it.courseName)
                    intent.putExtra("extraContentsItemId", it.modelCourseId)
                    intent.putExtra("extraContentsIsStampRally", true)

                    activity.startActivity(intent)
                }
                return true
            }

            return false
        }

        /**
         * The installed-package check decides between launching the prepared intent and viewing
         * the given store URL.
         */
        private fun startOtherAppFromTopic(packageName: String, startAppIntent: Intent, storeUrl: String, activity: Activity) {
            val viewIntent = Intent(Intent.ACTION_VIEW, null)
            if (!(AppEnvironment.chkInstallApp(activity.packageManager, viewIntent, packageName))) {
                val uri = Uri.parse(storeUrl)
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } else {
                activity.startActivity(startAppIntent)
            }
        }

        /**
         * Checks run in a fixed order: the three listed login pages first, then the nb=ext and
         * nb=int markers, then the site list, and otherwise the external browser. A URL that
         * matches an earlier check never reaches the later ones.
         */
        fun browserSelection(activity: Activity, url: String) {

            var paramUrl = url
            if (paramUrl.contains("https://entry.example/f/9994/event2024/login") ||
                    paramUrl.contains("https://entry-test.example/f/6101/test/login") ||
                    paramUrl.contains("https://guide.example/resources/1/doc/help/JP/event_map/apply_campaign.html")) {
                // ログインURLの場合、引数にappとappidを追加する
                val appId: String = AppLogger.getInstance(activity).installID
                // The query is appended with "?" even if the URL already has one. The app id is
                // the logger's install ID.
                paramUrl += "?app=okinawa2go&appid=$appId"
                openExternalBrowser(activity, paramUrl)
                return
            }

            if (paramUrl.contains("nb=ext")) {
                // removeSuffix strips only a trailing "&nb=ext". A marker elsewhere in the URL
                // still selects the external browser but stays in the URL.
                paramUrl = paramUrl.removeSuffix("&nb=ext")
                openExternalBrowser(activity, paramUrl)
                return
            }
            if (paramUrl.contains("nb=int")) {
                // The same applies to "&nb=int": only a trailing marker is removed before the
                // in-app web view loads the URL.
                paramUrl = paramUrl.removeSuffix("&nb=int")
                val intent = Intent(activity, ToolWebViewActivity::class.java)
                intent.data = Uri.parse(paramUrl)
                activity.startActivity(intent)
                return
            }

            // The XML resource is parsed again on every call. An entry matches when it appears
            // anywhere in the URL, so "example.jp" also matches a URL on "sub.example.jp".
            for (item: String in getInternalBrowserSiteList(activity.resources)) {
                // 部分一致で判定する
                if (paramUrl.indexOf(item) > -1) {
                    //内部ブラウザで開く
                    val intent = Intent(activity, ToolWebViewActivity::class.java)
                    // url and paramUrl are still equal at this point, since paramUrl has only
                    // changed in branches that have already returned.
                    intent.data = Uri.parse(url)
                    activity.startActivity(intent)
                    return
                }
            }

            //外部ブラウザで開く
            openExternalBrowser(activity, paramUrl)
        }

        /**
         * Packages are collected from the activities that can view the URL, and duplicates
         * collapse into one map entry. The stock browser package wins, then the second listed
         * package. If neither is present the intent has no package and the system resolves it.
         */
        fun openExternalBrowser(activity: Activity, url: String) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            val activities = activity.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            val packageMap = HashMap<String, ResolveInfo>()
            for (info: ResolveInfo in activities) {
                packageMap[info.activityInfo.packageName] = info
            }
            // 標準ブラウザアプリを優先し、無ければChromeで開く
            if (packageMap.containsKey("com.android.browser")) {
                intent.`package` = "com.android.browser"
            } else if (packageMap.containsKey("com.android.chrome")) {
                intent.`package` = "com.android.chrome"
            }
            activity.startActivity(intent)
        }

        /**
         * Walks the plist-style XML and collects the text after each key tag at the third dict
         * level, keeping only texts that contain a dot. If nothing matches, the list is empty and
         * browserSelection opens every remaining URL externally.
         */
        fun getInternalBrowserSiteList(resources: Resources): List<String> {
            // Omotenashi Plistリソースを読み込む
            val parser = resources.getXml(R.xml.omotenashi_info_plist)
            val siteList = ArrayList<String>()
            var eventType = parser.eventType

            // 末尾まで繰り返す
            while (eventType != XmlPullParser.END_DOCUMENT) {

                // dictタグまで読み飛ばし
                val baseTag = parser.name
                // Each loop compares a tag name read once before it starts, so an entered loop
                // keeps advancing the parser. Only the END_DOCUMENT checks inside end it, after
                // which the outer loop stops too.
                while (!baseTag.isNullOrEmpty() && baseTag == "dict") {
                    // Dict内でkeyタグまで読み飛ばし
                    parser.next()
                    val dictTag = parser.name
                    while (!dictTag.isNullOrEmpty() && dictTag == "dict") {
                        // Dict内でkeyタグまで読み飛ばし
                        parser.next()
                        val innerDictTag = parser.name
                        while (!innerDictTag.isNullOrEmpty() && innerDictTag == "dict") {
                            // Dict内でkeyタグまで読み飛ばし
                            parser.next()
                            val keyTag = parser.name
                            // A key start tag counts only when the very next event is TEXT; any
                            // other event there is skipped.
                            if (!keyTag.isNullOrEmpty() && keyTag == "key") {
                                // string開始タグまで読み飛ばし
                                if (parser.next() == XmlPullParser.TEXT) {
                                    // テキストを取得
                                    val text = parser.text

                                    // 「.」を含むものだけを追加する
                                    val srcUrl = parser.text
                                    // text and srcUrl hold the same value, so the dot check
                                    // filters exactly what is added.
                                    if (text.indexOf(".") != -1) {
                                        siteList.add(srcUrl)
                                    }
                                }
                            }

                            // 末尾の場合は抜ける
                            if (parser.eventType == XmlPullParser.END_DOCUMENT) {
                                // Each nesting level rechecks END_DOCUMENT so that the loops above
                                // stop once the document ends.
                                break
                            }
                        }
                        if (parser.eventType == XmlPullParser.END_DOCUMENT) {
                            break
                        }
                    }
                    if (parser.eventType == XmlPullParser.END_DOCUMENT) {
                        break
                    }
                }

                // 次のタグへ読み進める
                eventType = parser.next()
            }

            // リソース解放
            parser.close()

            // The parser is closed before returning, and the list keeps document order.
            return siteList
        }
    }
}
