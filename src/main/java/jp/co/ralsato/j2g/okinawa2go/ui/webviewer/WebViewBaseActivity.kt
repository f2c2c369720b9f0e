/*
 * Hosts a WebView screen with a title bar, a close button, back and forward buttons and an error
 * panel, and lets subclasses install a client that keeps these in step with page loads. onCreate
 * must run before any other member is used, because it binds the lateinit views. BaseWebViewClient
 * works directly on the activity's views: onPageStarted clears a failure flag, and a main-frame
 * error sets it and swaps the page for the error panel. onPageFinished restores the page and title
 * only when no such error arrived, then refreshes both navigation buttons.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.webviewer

import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ServerURLUtil
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity

open class WebViewBaseActivity : BaseActivity() {
    protected lateinit var webView: WebView
    protected lateinit var errorInfoView: View

    lateinit var webViewPageBackButton: Button
    lateinit var webViewPageForwardButton: Button

    /**
     * Holds the last title passed to setDisplayTitle, so onPageFinished can put it back after an
     * error title has been shown.
     */
    private var displayTitle = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_webview)
        webView = findViewById(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        findViewById<Button>(R.id.webview_close_button).setOnClickListener {
            onClickCloseButton()
        }

        errorInfoView = findViewById(R.id.page_not_found_info)

        webViewPageBackButton = findViewById(R.id.page_back_button)
        // Both buttons start disabled with the disabled icon. Only BaseWebViewClient, or a
        // subclass of it, updates them afterwards.
        webViewPageBackButton.isEnabled = false
        webViewPageBackButton.background = ContextCompat.getDrawable(this, R.drawable.icon_webview_prev_disabled)
        webViewPageBackButton.setOnClickListener {
            if (webView.canGoBack()) {
                webView.goBack()
            }
        }

        webViewPageForwardButton = findViewById(R.id.page_forward_button)
        webViewPageForwardButton.isEnabled = false
        webViewPageForwardButton.background =
                ContextCompat.getDrawable(this, R.drawable.icon_webview_next_disabled)
        webViewPageForwardButton.setOnClickListener {
            if (webView.canGoForward()) {
                webView.goForward()
            }
        }
    }

    open fun onClickCloseButton() {
        finish()
    }

    fun loadURL(urlString: String) {
        webView.loadUrl(urlString)
    }

    fun setWebViewClient(client: WebViewClient) {
        this.webView.webViewClient = client
    }

    fun setNormalWebViewClient() {
        // A plain WebViewClient keeps link navigation inside the web view, but it does none of the
        // button, title or error-panel updates that BaseWebViewClient does.
        this.webView.webViewClient = WebViewClient()
    }

    fun setDisplayTitle(title: String) {
        findViewById<TextView>(R.id.title_text_view).text = title
        this.displayTitle = title
    }

    /**
     * Leaves displayTitle untouched, so the next successful onPageFinished replaces this text with
     * the saved title.
     */
    fun setTemporaryDisplayTitle(tempTitle: String) {
        findViewById<TextView>(R.id.title_text_view).text = tempTitle
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key steps through web history first. Only when there is no history does it fall
        // through to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    open class BaseWebViewClient(activity: WebViewBaseActivity) : WebViewClient() {

        var isPageLoadFailed = false
        val activity: WebViewBaseActivity = activity

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            isPageLoadFailed = false
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // For a failed load, onReceivedError arrives before onPageFinished. For example, an
            // unreachable host runs started (flag false), then error (flag true, panel shown),
            // then finished, which skips the restore but still refreshes the buttons.
            if(!isPageLoadFailed) {
                activity.webView.visibility = View.VISIBLE
                activity.errorInfoView.visibility = View.GONE

                activity.setDisplayTitle(activity.displayTitle)
            }

            // Runs after every finish, success or failure, and sets each button's enabled state
            // and drawable together so they always match.
            activity.webViewPageBackButton.isEnabled = activity.webView.canGoBack()
            if (activity.webViewPageBackButton.isEnabled) {
                activity.webViewPageBackButton.background =
                        ContextCompat.getDrawable(activity, R.drawable.xml_button_webview_back)
            } else {
                activity.webViewPageBackButton.background =
                        ContextCompat.getDrawable(activity, R.drawable.icon_webview_prev_disabled)}

            activity.webViewPageForwardButton.isEnabled = activity.webView.canGoForward()
            if (activity.webViewPageForwardButton.isEnabled) {
                activity.webViewPageForwardButton.background =
                        ContextCompat.getDrawable(activity, R.drawable.xml_button_webview_next)
            } else {
                activity.webViewPageForwardButton.background =
                        ContextCompat.getDrawable(activity, R.drawable.icon_webview_next_disabled)}
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)

            // Errors for sub-resources such as images or scripts are ignored. Only a failure of
            // the main document replaces the page with the error panel.
            if(request!!.isForMainFrame) {
                isPageLoadFailed = true
                activity.webView.visibility = View.GONE
                activity.errorInfoView.visibility = View.VISIBLE

                activity.setTemporaryDisplayTitle("エラー")

                // Each main-frame error sets a new listener, replacing the previous one. The
                // reload also fires onPageStarted, which clears the flag again.
                activity.findViewById<Button>(R.id.web_view_reload_button).setOnClickListener {
                    activity.webView.reload()
                    isPageLoadFailed = false
                }
            }
        }

        override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
            var basicAuthUser: String = activity.resources.getString(R.string.server_basicauth_user)
            var basicAuthPassword: String = activity.resources.getString(R.string.server_basicauth_password)

            val vcrmServerName: String = activity.resources.getString(R.string.server_basicauth_srvname_vcrm)

            // The VCRM server uses its own credentials. Any host other than it and the app's own
            // servers is given none.
            if (host == vcrmServerName) {
                basicAuthUser = activity.resources.getString(R.string.server_basicauth_user_vcrm)
                basicAuthPassword = activity.resources.getString(R.string.server_basicauth_password_vcrm)
            } else if (!ServerURLUtil.isAppServerHost(activity, host)) {
                handler.cancel()
                return
            }

            // Each request gets either proceed or cancel, never both, because the cancel branch
            // returns early.
            handler.proceed(basicAuthUser, basicAuthPassword)
        }
    }
}
