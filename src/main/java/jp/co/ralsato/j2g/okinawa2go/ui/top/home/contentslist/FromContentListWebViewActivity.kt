/*
 * Loads the URL carried in the launching intent's data into a web view and decides for each
 * navigation whether it stays in the app. Redirects, and URLs containing any entry of the internal
 * browser site list, load in place. Every other URL is handed to the external browser and blocked
 * here.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist

import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView

import jp.co.ralsato.j2g.okinawa2go.ui.webviewer.WebViewBaseActivity
import jp.co.ralsato.j2g.okinawa2go.util.URLSchemeAnalysis

class FromContentListWebViewActivity : WebViewBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView.webViewClient = FromContentListWebViewClient(this)
        // The client is installed before loading, so the first navigation already passes through
        // shouldOverrideUrlLoading.
        loadURL("${this.intent.data}")
    }

    class FromContentListWebViewClient(private val webBaseActivity: WebViewBaseActivity): BaseWebViewClient(webBaseActivity) {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            if (request != null) {
                if (request.isRedirect) {
                    return false
                } else {
                    val internalBrowserSiteList = URLSchemeAnalysis.getInternalBrowserSiteList(webBaseActivity.resources)
                    for (siteStr in internalBrowserSiteList) {
                        // This is a substring test anywhere in the full URL, so a listed site that
                        // appears only in a query parameter also keeps the page in the web view.
                        if (request.url.toString().indexOf(siteStr) > -1) {
                            return false
                        }
                    }
                    URLSchemeAnalysis.openExternalBrowser(webBaseActivity, request.url.toString())
                    return true
                }
            }
            // A null request returns true, which cancels the load without opening anything.
            return true
        }
    }
}
