/*
 * Shows the terms of use in an embedded web viewer and records the user's answer. Agreeing stores
 * the terms version from resources under keyIsReadUserPolicy, writes log events through AppLogger
 * and opens OpeningActivity. Disagreeing stores 0, stops two background services and shows a
 * notice dialog, leaving the user on this screen. setupView creates the buttons and fragments, so
 * onResume and showTosToast reach them through null-safe calls. When AgreeToTermsOfUseUtil reports
 * the terms as agreed, setupView creates a toast fragment that onResume shows for five seconds
 * while the page and both buttons are disabled.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.agreetoterms

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AgreeToTermsOfUseUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.NotificationChannelUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.RegalUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ServiceUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ViewEnabledUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ViewScaleUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity
import jp.co.ralsato.j2g.okinawa2go.ui.opening.OpeningActivity
import jp.co.ralsato.j2g.okinawa2go.ui.webviewer.WebViewerFragment

class AgreeToTermsOfUseActivity: BaseActivity() {

    val TAG = "AgreeToTermsOfUseActivity: "

    /**
     * 利用規約画面フラグメント
     */
    var webViewerFragment: WebViewerFragment? = null

    /**
     * 同意するボタン
     */
    var buttonAgree: Button? = null

    /**
     * 同意しないボタン
     */
    var buttonDisagree: Button? = null

    /**
     * 同意しないダイアログ
     */
    var dialogDisagree: AlertDialog? = null

    /**
     * 利用規約更新トースト画面フラグメント
     */
    var tosToastFragment: AgreeToTermsOfUseToastFragment? = null

    /**
     * These IDs are passed as the leading arguments of the agreement log event in the agree button
     * handler.
     */
    override fun getFunctionID(): Int = 0

    override fun getScreenID(): Int = 1900

    override fun getDataType(): Int = 0

    /*
     * ------------------------------------------------------------------------
     * Activityのライフサイクルメソッド
     * ------------------------------------------------------------------------
     */

    /**
     * onCreateメソッド
     *
     * @param savedInstanceState Bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isSuppressBackButtonPressedLog = true
    }

    /**
     * onResume
     */
    override fun onResume() {
        super.onResume()

        // This runs on every resume, so the scrollbar and zoom settings are applied again each
        // time; the safe calls cover a fragment or web view that does not exist yet.
        webViewerFragment?.apply {
            webView?.isVerticalScrollBarEnabled = false
            webView?.isHorizontalScrollBarEnabled = false
            // 拡大・縮小ボタン非表示指定
            @Suppress("DEPRECATION")
            webView?.settings?.builtInZoomControls = false
        }

        // 規約に同意済みの場合
        if(AgreeToTermsOfUseUtil.isTermsOfUseAgreed(this)){
            // Nothing appears unless setupView created tosToastFragment under the same check,
            // because showTosToast returns early when that field is null.
            showTosToast()
        }
    }

    override fun setupView() {
        super.setupView()

        setContentView(R.layout.activity_agree_to_terms_of_use)

        // 同意するボタン
        buttonAgree = findViewById<View>(R.id.buttonAgree) as Button
        buttonAgree!!.setOnClickListener {
            val editor = prefs.edit()
            // The stored value is the terms version number rather than a boolean, and it is the
            // value the disagree button overwrites with 0.
            val version = resources.getInteger(R.integer.terms_of_service_version)
            editor.putInt("keyIsReadUserPolicy", version)
            editor.apply()

            // アプリ起動イベントログ
            val lastScreenID = AppLogger.getInstance(this@AgreeToTermsOfUseActivity).prevScreenID

            // The start-up event is logged only when AppLogger holds no earlier screen ID or holds
            // one of 0 or less, with APP_ACTIVE_MODE overridden to "1".
            if (lastScreenID == null || lastScreenID <= 0) {
                val overWriteMap = mutableMapOf<String, String>()
                overWriteMap[AppLogger.APP_ACTIVE_MODE] = "1"
                AppLogger.getInstance(this@AgreeToTermsOfUseActivity)
                    .log(
                        0, 0, 0,
                        3, 9, 0,
                        null, overWriteMap
                    )
            }

            // 利用規約同意
            val overWriteMap = mutableMapOf<String, String>()
            overWriteMap[AppLogger.AGREE_TOS_VERSION] = version.toString()
            AppLogger.getInstance(this@AgreeToTermsOfUseActivity)
                .log(
                    functionID, screenID, 1800,
                    1, dataType, screenID,
                    null, overWriteMap
                )

            // This call finishes the activity, so it comes after the preference write and both log
            // calls.
            goToNextActivity()
        }

        // 同意しないボタン
        buttonDisagree = findViewById<View>(R.id.buttonDisagree) as Button
        buttonDisagree!!.setOnClickListener {
            // Repeated taps do not stack a second dialog, and they also skip the preference write
            // and service stops while the first dialog is open.
            if (dialogDisagree != null && dialogDisagree!!.isShowing) {
                // すでにダイアログ表示済み
                return@setOnClickListener
            }

            // 規約プリファレンス設定
            val editor = prefs.edit()
            // The stored version is reset to 0 before the dialog appears; the OK handler is empty,
            // so the user stays on this screen.
            editor.putInt("keyIsReadUserPolicy", 0)
            editor.apply()

            ServiceUtil.stopGpsNotifyServiceForced(this@AgreeToTermsOfUseActivity)
            ServiceUtil.stopEmotionalExperienceServiceForced(this@AgreeToTermsOfUseActivity)

            // ダイアログ表示
            val builder = AlertDialog.Builder(this@AgreeToTermsOfUseActivity)
            builder.setMessage(R.string.agree_to_term_of_use_message_disagree)
            builder.setPositiveButton(R.string.ok) { dialog, which ->
                // OK押下時
            }
            dialogDisagree = builder.create()
            dialogDisagree?.show()
        }

        // 利用規約画面同意済の場合はトーストを表示する
        if(AgreeToTermsOfUseUtil.isTermsOfUseAgreed(this)){
            //位置情報を取得しない場合は通知を停止
            if(resources.getInteger(R.integer.location_log_enabled_before_re_agreement) == 0){
                ServiceUtil.stopGpsNotifyServiceForced(this)
            }

            // Creating the fragment here is what lets showTosToast run later; when the terms are
            // not agreed, the field stays null and no toast appears.
            tosToastFragment = AgreeToTermsOfUseToastFragment()
        }


        // 「利用規約」画面
        webViewerFragment = WebViewerFragment()
        webViewerFragment!!.setWebPageURL(RegalUtil.getTermsOfUseURL(this))
        val manager = supportFragmentManager
        val transaction = manager.beginTransaction()
        // commit() is asynchronous, so the fragment's webView may not exist yet when onResume
        // first runs.
        transaction.add(R.id.fragmentContainer, webViewerFragment!!)
        transaction.commit()

        // 通知チャネル登録
        NotificationChannelUtil.createDefaultChannels(
            this,
            NotificationChannelUtil.DEFAULT
        )
    }

    /**
     * 表示倍率調整
     */
    override fun adjustViewScale(rootView: View?) {
        super.adjustViewScale(rootView)
        ViewScaleUtil.getInstance(this).changeViewMinimumSize(buttonAgree)
        ViewScaleUtil.getInstance(this).changeViewMinimumSize(buttonDisagree)
    }

    /**
     * 次画面表示.
     */
    private fun goToNextActivity() {
        val intent = Intent(this, OpeningActivity::class.java)
        startActivity(intent)

        // finish removes this screen, so navigating back from OpeningActivity does not return to
        // the terms.
        finish()
    }

    /**
     * 利用規約更新トースト画面の表示
     */
    private fun showTosToast(){

        if(tosToastFragment == null){
            return
        }

        val manager = supportFragmentManager
        val transaction = manager.beginTransaction()
        // This copies the field into a non-null local for replace; the null check above already
        // returns early on the same condition.
        val tosToastFragment = tosToastFragment ?: return
        transaction.replace(R.id.tos_toast_fragment_container, tosToastFragment, "_tosToast_")
        // commitAllowingStateLoss lets the transaction go through even after the activity state
        // has been saved, instead of throwing.
        transaction.commitAllowingStateLoss()

        // The page and both buttons stay disabled while the toast is shown, so the user cannot
        // agree or decline during that time; closeTosToast enables them again.
        webViewerFragment?.let { ViewEnabledUtil.setWebViewEnabled(it.webView, false) }
        buttonAgree?.let { ViewEnabledUtil.setViewEnabled(it, false) }
        buttonDisagree?.let { ViewEnabledUtil.setViewEnabled(it, false) }

        //5秒後非表示
        closeTosToast()
    }

    /**
     * トーストを非表示にする
     */
    private fun closeTosToast() {
        // Handler() binds to the calling thread's Looper, so the removal runs on that thread after
        // 5000 ms.
        val delayHandler = Handler()
        val delayRunnable = object : Runnable {

            override fun run() {
                val toastFragment = supportFragmentManager.findFragmentByTag("_tosToast_")
                // If the tagged fragment is no longer found, this runnable does not enable the
                // page and buttons again.
                if(toastFragment != null){
                    supportFragmentManager.beginTransaction().remove(toastFragment).commitAllowingStateLoss()
                    webViewerFragment?.let { ViewEnabledUtil.setWebViewEnabled(it.webView, true) }
                    buttonAgree?.let { ViewEnabledUtil.setViewEnabled(it, true) }
                    buttonDisagree?.let { ViewEnabledUtil.setViewEnabled(it, true) }
                }
            }
        }
        delayHandler.postDelayed(delayRunnable, 5000L)
    }

}
