/*
 * Turns a push notification into a screen change: the companion's fields hold the notification's
 * values, `getNextIntent` maps the screen kind and `kbn` to a target Intent plus a top flag and a
 * screen id, and `onCreate` acts on that result. The companion fields must be set before this
 * activity starts, because `onCreate` reads `screen`, `kbn`, `msg`, `alert` and `foregroundFlg`
 * from there rather than from its own intent. When `foregroundFlg` is true, an AlertDialog asks
 * whether to open the target. Otherwise the target is started at once, or kept on ApplicationShare
 * while the app is launched from its entry screen. Each path ends by finishing this activity.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.dialogactivity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import java.io.Serializable

import jp.co.ralsato.j2g.okinawa2go.ApplicationShare
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DatabaseUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.DetailActivity
import jp.co.ralsato.j2g.okinawa2go.ui.map.activity.SpotMapActivity
import jp.co.ralsato.j2g.okinawa2go.ui.modelcourse.ModelCourseDetailActivity
import jp.co.ralsato.j2g.okinawa2go.ui.notice.NoticeHistoryActivity
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.stamprally.StampRallyDetailActivity
import jp.co.ralsato.j2g.okinawa2go.ui.top.TopActivity
import jp.co.ralsato.j2g.okinawa2go.util.ActionUrlUtil

/**
 * @description プッシュ通知ダイアログアクティビティ
 */
class PushNotifyDialogActivity : BaseActivity() {
    /**
     * These fields live in the companion, so they are shared by the whole process; nothing in this
     * class clears them, so they keep their last values until they are reassigned.
     */
    companion object {
        var foregroundFlg: Boolean = false// プッシュを受けた時の状態
        var alert: String = ""// 通知画面に表示する文字列
        var msg: String = ""// ダイアログに表示する文字列
        var screen: String = ""// 画面種別
        var kbn: String = ""// リストの場合はカテゴリ

        /**
         * 通知が来た時の状態によってアクションを分けるため,
         * 認識している項目から遷移先を決定する.
         */
        fun getNextIntent(packageContext: Context, baseContext: Context, screen: String, kbn: String): Triple<Intent, Boolean, Int> {
            // Stays false unless a branch opens TopActivity with a deep-link URI; those branches
            // set it to true inside `apply`, and because `apply` runs at once, the value is set
            // before the Triple is built.
            var topFlg = false
            // Only the "recommended" branch assigns no id, so it returns 0.
            var screenId = 0

            // Plain, case-sensitive string matching on `screen`; any value not listed here,
            // including an empty one, falls through to the final else.
            val nextIntent = if (screen == "list") {
                // 商品一覧画面
                Intent(packageContext, TopActivity::class.java).apply {
                    putExtra("extraPushNotifyDialog", true)

                    if(kbn.isEmpty()){
                        // 無ければカテゴリ一覧へ
                        data = Uri.parse("ogapp://category")
                        screenId = 7
                    }else if(!DatabaseUtil.existCategory(AppEnvironment(baseContext), kbn)){
                        // 存在しなければカテゴリ一覧へ
                        data = Uri.parse("ogapp://category")
                        screenId = 7
                    }else{
                        data = Uri.parse("ogapp://category/" + kbn)
                        screenId = 9
                    }
                }
            } else if (screen == "recommended") {
                // おすすめ画面
                topFlg = false
                Intent(packageContext, TopActivity::class.java).apply {
                    putExtra("extraPushNotifyDialog", true)
                    data = Uri.parse("ogapp://eventinfolist")
                    topFlg = true
                }
            } else if (screen == "spot") {
                // スポット詳細確認
                if (kbn.isEmpty()) {
                    // 無ければトップへ
                    screenId = 6
                    topFlg = false
                    Intent(packageContext, TopActivity::class.java).apply {
                        putExtra("extraPushNotifyDialog", true)
                        data = Uri.parse("ogapp://eventinfolist")
                        topFlg = true
                    }
                } else if (DatabaseUtil.existSpot(AppEnvironment(baseContext), kbn)) {
                    // DB上に存在するか確認
                    screenId = 10
                    // Opens the detail screen directly, so `topFlg` stays false; the search type
                    // comes from a second database lookup on the same `kbn`.
                    Intent(packageContext, DetailActivity::class.java).apply {
                        putExtra("extraContentsItemId", kbn)
                        putExtra(
                            "extraContentsSearchType",
                            DatabaseUtil.checkExistenceContents(AppEnvironment(baseContext), kbn)
                        )
                    }
                } else {
                    // 存在しなければトップへ
                    screenId = 6
                    topFlg = false
                    Intent(packageContext, TopActivity::class.java).apply {
                        putExtra("extraPushNotifyDialog", true)
                        data = Uri.parse("ogapp://eventinfolist")
                        topFlg = true
                    }
                }
            } else if (screen == "map") {
                // マップ画面
                screenId = 13
                topFlg = false
                Intent(packageContext, SpotMapActivity::class.java).apply {
                    // An empty or unknown category leaves the map intent without a search
                    // condition and keeps id 13.
                    if (kbn.isEmpty()) return@apply
                    if (!DatabaseUtil.existCategory(AppEnvironment(baseContext), kbn)) return@apply
                    val findSpotSearchItemCategory =
                        ActionUrlUtil.getInstance().getSpotSearchItemCategoryFromUrl("ogmap://category/" + kbn)
                    findSpotSearchItemCategory?.let {
                        putExtra("key_search_condition",
                            SearchCondition(listOf(it)) as Serializable
                        )
                    }
                    // This is set once the category exists, even when the URL lookup returned null
                    // and no condition was added, so the id can be 14 while the map opens
                    // unfiltered.
                    screenId = 14
                }
            } else if (screen == "model") {
                // モデルコース
                if (kbn.isEmpty()) {
                    // 無ければトップへ
                    topFlg = false
                    Intent(packageContext, TopActivity::class.java).apply {
                        putExtra("extraContentsIsStampRally", false)
                        putExtra("extraPushNotifyDialog", true)
                        data = Uri.parse("ogapp://modellist")
                        topFlg = true
                    }
                } else {
                    // DB上に存在するか確認
                    val courseTitle = DatabaseUtil.getCourseTitle(AppEnvironment(baseContext), kbn)
                    // The course title doubles as the existence check; a null or empty title sends
                    // the user to the model course list instead.
                    if (!courseTitle.isNullOrEmpty()) {
                        screenId = 20
                        Intent(packageContext, ModelCourseDetailActivity::class.java).apply {
                            putExtra("extraContentsIsStampRally", false)
                            putExtra("extraTitle", courseTitle)
                            putExtra("extraContentsItemId", kbn)
                        }
                    } else {
                        topFlg = false
                        Intent(packageContext, TopActivity::class.java).apply {
                            putExtra(
                                "extraContentsIsStampRally",
                                false
                            )
                            putExtra("extraPushNotifyDialog", true)
                            data = Uri.parse("ogapp://modellist")
                            topFlg = true
                        }
                    }
                }
            } else if (screen == "stamp") {
                // スタンプラリー
                if (kbn.isEmpty()) {
                    // 無ければトップへ
                    screenId = 46
                    topFlg = false
                    Intent(packageContext, TopActivity::class.java).apply {
                        putExtra("extraContentsIsStampRally", false)
                        putExtra("extraPushNotifyDialog", true)
                        data = Uri.parse("ogapp://modellist")
                    }
                } else {
                    // DB上に存在するか確認
                    val courseTitle = DatabaseUtil.getCourseTitle(AppEnvironment(baseContext), kbn)
                    if (!courseTitle.isNullOrEmpty()) {
                        screenId = 46
                        // Unlike the model course branch, this one passes true for
                        // "extraContentsIsStampRally" and opens the stamp rally detail screen.
                        Intent(packageContext, StampRallyDetailActivity::class.java).apply {
                            putExtra(
                                "extraContentsIsStampRally",
                                true
                            )
                            putExtra("extraTitle", courseTitle)
                            putExtra("extraContentsItemId", kbn)
                        }
                    } else {
                        // 存在しなければトップへ
                        screenId = 46
                        topFlg = false
                        Intent(packageContext, TopActivity::class.java).apply {
                            putExtra(
                                "extraContentsIsStampRally",
                                false
                            )
                            putExtra("extraPushNotifyDialog", true)
                            data = Uri.parse("ogapp://modellist")
                        }
                    }
                }
            } else if (screen == "info") {
                // 運営からのお知らせ画面
                screenId = 121
                topFlg = false
                // Opens the notice history with no extras and no URI.
                Intent(packageContext, NoticeHistoryActivity::class.java)
            } else if (screen == "eventinfolist") {
                // 期間限定お得情報画面
                screenId = 131
                topFlg = false
                Intent(packageContext, TopActivity::class.java).apply {
                    putExtra("extraPushNotifyDialog", true)
                    if (kbn.isEmpty()) {
                        data = Uri.parse("ogapp://eventinfolist")
                        screenId = 131
                    } else {
                        data = Uri.parse("ogapp://eventinfolist/" + kbn)
                        screenId = 132
                    }
                    topFlg = true
                }
            } else if (screen == "eventinfomap") {
                // 期間限定お得情報マップ画面
                screenId = 133
                topFlg = false
                Intent(packageContext, SpotMapActivity::class.java).apply {
                    // An empty `kbn` keeps id 133 and adds no condition. Any other `kbn` moves to
                    // 134 without a database check, whether or not the URL lookup finds a
                    // category.
                    if (kbn.isEmpty()) return@apply
                    val findEventSearchItemCategory =
                        ActionUrlUtil.getInstance().getEventSearchItemCategoryFromUrl("ogapp://eventinfomap/" + kbn)
                    screenId = 134
                    topFlg = false
                    findEventSearchItemCategory?.let {
                        putExtra(
                            "key_search_condition",
                            SearchCondition(listOf(it)) as Serializable
                        )
                    }
                }
            } else {
                // ここでは使用しない場合
                screenId = 6
                topFlg = false
                Intent(packageContext, TopActivity::class.java).apply {
                    putExtra("extraPushNotifyDialog", true)
                    data = Uri.parse("ogapp://eventinfolist")
                    topFlg = true
                }
            }
            // Callers destructure this Triple in order: the target intent, whether the top screen
            // should handle it, and the screen id that is logged when the dialog closes.
            return Triple(nextIntent, topFlg, screenId)
        }
    }

    /**
     * Read by both dialog button listeners when they are clicked, so it must hold the value from
     * `getNextIntent` by then.
     */
    private var screenId = 0
    /**
     * Its type is `Nothing?`, so it can only ever hold null.
     */
    private var extraItemId: Nothing? = null
    private lateinit var currentIntent: Intent
    /**
     * This is assigned in `onCreate` before the dialog is built, so the OK listener never reads it
     * uninitialised.
     */
    private lateinit var nextIntent: Intent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.currentIntent = intent
        // An interim value only; the assignment after `getNextIntent` replaces it.
        this.screenId = 6

        // フラグリセット
        val applicationShare = application as ApplicationShare
        // Any intent kept from an earlier notification is cleared first, so a stale target cannot
        // be opened alongside the new one.
        applicationShare.intent = null

        applicationShare.mTopFlg = false

        // `this` is used as the Intent's package context, and `baseContext` is used for the
        // database checks.
        val (_nextIntent, topFlg, screenId) = getNextIntent(this,
            baseContext,
            screen,
            kbn
        )

        nextIntent = _nextIntent
        applicationShare.mTopFlg = topFlg
        this.screenId = screenId // アプリ画面ID

        // 本プロセスを知らせる
        nextIntent.putExtra("extraIsStartupViaNotification", false)

        // True means the notification arrived while the app was in use, so the user is asked in a
        // dialog instead of being moved straight away.
        if (foregroundFlg) {
            // The message is shown in the dialog, so nothing is left pending for the startup
            // screen.
            applicationShare.setPushMessage("")

            // アプリが起動中の時
            val dialogBuilder = AlertDialog.Builder(this)

            AppLogger.getInstance(this).log(90, 81, 1, 2, 9, null, 81, null)

            // `msg` takes priority and `alert` is the fallback; if both are empty, the dialog
            // shows an empty message.
            if (msg.isNotEmpty()) {
                dialogBuilder.setMessage(msg)
            } else {
                dialogBuilder.setMessage(alert)
            }

            // Cancel logs the refusal and the end of handling, then finishes without starting
            // `nextIntent`.
            dialogBuilder.setNegativeButton(
                getString(R.string.cancel)
            ) { dialog, which ->
                dialog?.cancel()

                // 画面遷移阻止ログ
                AppLogger.getInstance(this@PushNotifyDialogActivity).log(90, 81, 521, 1, 9, null, null, null)

                // 通知を受けて終わったときのログ
                AppLogger.getInstance(this@PushNotifyDialogActivity).log(90, 81, 2, 2, 9, 81, this@PushNotifyDialogActivity.screenId, null)

                finish()
            }

            // OK starts the target first and only then logs and finishes, so the log records this
            // instance's `screenId` as it stands at click time.
            dialogBuilder.setPositiveButton(
                getString(R.string.ok)
            ) { dialog, which ->
                startActivity(nextIntent)

                // 画面遷移ログ
                AppLogger.getInstance(this@PushNotifyDialogActivity).log(90, 81, 520, 1, 9, null, null, null)

                // 通知を受けて終わったときのログ
                AppLogger.getInstance(this@PushNotifyDialogActivity).log(90, 81, 2, 2, 9, 81, this@PushNotifyDialogActivity.screenId, null)

                finish()
            }

            val dialog = dialogBuilder.create()
            // Closing with back reaches this listener; finishing here stops the activity from
            // staying open with no dialog.
            dialog.setOnCancelListener {
                finish()
            }
            // Tapping outside does not dismiss the dialog, so only the buttons or back can close
            // it.
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()

        } else {
            // アプリ起動時に渡したい情報があれば保持しておく
            if (msg.isNotEmpty()) {
                // The message is kept so the screen opened next can show it; otherwise it is set
                // to an empty string, so an earlier message does not carry over.
                applicationShare.setPushMessage(msg)
            } else {
                applicationShare.setPushMessage("")
            }

            // アプリ外の場合
            // 起動中の画面が複数あれば直接遷移する
            if (baseActivityInstansNum > 1) {
                // With more than one instance counted, the intent starts now. Otherwise it is kept
                // on applicationShare, the app starts from its launcher screen as Parse's open does,
                // and TopActivity opens the kept screen when it comes up.
                startActivity(nextIntent)
            } else {
                applicationShare.setIntent(nextIntent)
                startActivity(packageManager.getLaunchIntentForPackage(packageName))
            }
            // Runs after either launch choice, so this activity never stays on the back stack when
            // the app is in the background.
            finish()
        }
    }
}
