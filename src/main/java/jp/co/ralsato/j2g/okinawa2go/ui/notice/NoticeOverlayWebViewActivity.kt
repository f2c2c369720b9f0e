/*
 * Shows a single notice page in a NoticeWebViewFragment inside an overlay activity. It takes the
 * URL from the "extraNoticeInfo" extra on first setup and again from each new intent. It closes on
 * the close button, on back, and whenever its window loses focus. outputCloseLog records that a
 * close was already handled, so focus loss does not call logBackToPrev a second time. gotoTop
 * hands a URL back to the caller as an OK result.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.notice

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ErrorDialogUtil
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity

class NoticeOverlayWebViewActivity : BaseActivity() {
    companion object {
        const val NOTICE_URL = "url"
        const val DISPLAY_CODE = "display_code"
        const val TOP_HOME = 0
        const val TOP_HOME_EVENT = 1
        const val TOP_HOME_SIGHTSEEING = 2
        const val TOP_HOME_MODEL_COURSE = 3
        const val TOP_HOME_FAVORITE = 4
        const val TOP_QR = 10
        const val TOP_DISASTER = 20
        const val TOP_TOOL = 30
    }

    lateinit var webViewFragment: NoticeWebViewFragment
    /**
     * Set once a close is handled by the close button, a back press or leaving the app; it is
     * checked when focus is lost.
     */
    var outputCloseLog = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Only on API 26 exactly, targetSdkVersion is set to O while super.onCreate runs and is
        // restored right after, so the framework's setup sees O as the target.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            val oldSDKLevel = applicationInfo.targetSdkVersion
            applicationInfo.targetSdkVersion = Build.VERSION_CODES.O
            super.onCreate(savedInstanceState)
            applicationInfo.targetSdkVersion = oldSDKLevel
        } else {
            super.onCreate(savedInstanceState)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Losing focus, for example to another window over the overlay, finishes the activity. The
        // log call is skipped if a close was already recorded.
        if (!hasFocus) {
            finish()
            if (!outputCloseLog) {
                logBackToPrev()
            }
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // ユーザー操作で画面を離れた場合は閉じるログを出力済みとして扱う
        outputCloseLog = true
    }

    override fun onPause() {
        super.onPause()
        // Suppresses the exit animation and dismisses any ErrorDialogUtil dialog before the
        // activity leaves the foreground.
        overridePendingTransition(0, 0)

        ErrorDialogUtil.cancel()
    }

    /**
     * Reached when the history screen relaunches this activity with SINGLE_TOP while it is on top.
     * A new URL replaces the current fragment, and a missing URL keeps the page as it is.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            val infoUrl = intent.getStringExtra("extraNoticeInfo")
            if (infoUrl != null) {
                setupWebViewerFragment(infoUrl)
            }
        }
    }

    override fun setupView() {
        super.setupView()

        setContentView(R.layout.activity_notice_overlay_webview)

        val noticeUrl = intent.getStringExtra("extraNoticeInfo")

        val closeButton = findViewById<Button>(R.id.close_button)
        // Sets outputCloseLog after logging, so the focus loss caused by finishing does not log
        // again.
        closeButton.setOnClickListener {
            super.onBackPressed()
            logBackToPrev()
            outputCloseLog = true
            finish()
        }

        if (noticeUrl != null) {
            setupWebViewerFragment(noticeUrl)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        logBackToPrev()
        outputCloseLog = true
    }

    /**
     * Creates a fresh fragment for every URL. commitAllowingStateLoss lets the replace go through
     * even after instance state was saved, but then the transaction is not kept in that saved
     * state.
     */
    private fun setupWebViewerFragment(url: String) {
        webViewFragment = NoticeWebViewFragment()
        webViewFragment.setWebPageURL(url)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, webViewFragment)
            .commitAllowingStateLoss()
    }

    /**
     * Sizes the fragment container from dimension resources, truncating the pixel values toward
     * zero.
     */
    private fun adjustNoticeArea() {
        val widthPixel = resources.getDimension(R.dimen.notice_area_width)
        val heightPixel = resources.getDimension(R.dimen.notice_area_height)

        val container = findViewById<LinearLayout>(R.id.fragment_container)
        val layoutParams = container.layoutParams
        layoutParams.width = widthPixel.toInt()
        layoutParams.height = heightPixel.toInt()
        container.layoutParams = layoutParams
    }

    /**
     * Returns the URL under NOTICE_URL with RESULT_OK. NoticeHistoryActivity forwards such a
     * result to its own caller when the request code is 100.
     */
    fun gotoTop(url: String) {
        val intent = Intent().apply {
            putExtra(NOTICE_URL, url)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Has no body, so outputCloseLog only prevents repeated calls to it.
     */
    private fun logBackToPrev() {
        // 処理なし
    }

    override fun getDataType(): Int {
        // データタイプ：お知らせ
        return 113
    }

    override fun getFunctionID(): Int {
        return 113
    }

    override fun getScreenID(): Int {
        // 1821: お知らせ履歴詳細
        return 1821
    }

}
