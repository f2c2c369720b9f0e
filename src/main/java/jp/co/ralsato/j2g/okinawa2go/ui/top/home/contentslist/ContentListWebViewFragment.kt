/*
 * Shows a web page in a content tab instead of the card grid: the URL given to newInstance is read
 * back from the arguments and loaded into a JavaScript-enabled WebView. Link taps leave the
 * WebView for a browser or an app scheme handler, while redirects stay inside it. A basic-auth
 * challenge uses a stored username and password pair when one exists; otherwise it uses the app's
 * credentials for the app's own server hosts and is cancelled for any other host.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ServerURLUtil
import jp.co.ralsato.j2g.okinawa2go.util.URLSchemeAnalysis

class ContentListWebViewFragment : BaseContentListFragment() {
    companion object {
        /**
         * Passes the URL through the fragment arguments, which the framework restores when it
         * recreates the fragment, unlike a constructor parameter.
         */
        fun newInstance(url: String): ContentListWebViewFragment {
            val fragment = ContentListWebViewFragment()
            val bundle = Bundle()
            bundle.putString("WebURL", url)
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var webView: WebView
    private var urlString: String =""
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reuses the base layout, so the grid and its scroll listener still exist; only the
        // no-favorite view is hidden and the WebView shown.
        val layout = super.onCreateView(inflater, container, savedInstanceState)
        if(layout != null) {
            val noFavoriteLayout = layout.findViewById<View>(R.id.scrollview_no_favorite)
            noFavoriteLayout.visibility = View.GONE
            webView = layout.findViewById<WebView>(R.id.tab_webview)
            // Without arguments or without the key, urlString keeps its initial value.
            arguments?.let {
                if (it.getString("WebURL") != null) {
                    urlString = it.getString("WebURL")!!
                }
            }
            webView.visibility = View.VISIBLE
            webView.settings.javaScriptEnabled = true
            // Captured so the client callbacks can reach its context and resources.
            val thisWebView = webView
            webView.webViewClient = object : WebViewClient() {
                @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    // Redirects return false so the WebView follows them itself. Other requests
                    // are handed to openByUrl and return true, which stops the load inside the
                    // view, but only while the fragment has an activity; otherwise the method
                    // returns false.
                    request?.run {
                        if (this.isRedirect) {
                            return false
                        }
                        activity?.let {
                            openByUrl(request.url.toString())
                            return true
                        }
                    }
                    return false
                }

                // Receives only links that shouldOverrideUrlLoading has already taken from the
                // WebView; the activity is checked again before it is used as the context.
                @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
                private fun openByUrl(openUrl: String) {
                    activity?.let {
                        // The check matches only as a prefix. Anything else is treated as an app
                        // URL scheme.
                        if (openUrl.startsWith("https://") || openUrl.startsWith("http://")) {
                            URLSchemeAnalysis.browserSelection(it, openUrl)
                        } else {
                            val urlSchemeParams = mapOf(URLSchemeAnalysis.MAP_KEY_URL_SCHEME to openUrl)
                            URLSchemeAnalysis.selector(urlSchemeParams, it, it)
                        }
                    }
                }
                override fun onReceivedHttpAuthRequest(
                    view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                    // are there any http credentials for this host and realm? (none: the defaults below)
                    val credentials = view.getHttpAuthUsernamePassword(host, realm) ?: arrayOf()
                    // A null lookup becomes an empty array, so a size of 0 falls to the else
                    // branch like any result that is not a pair. For example, a first challenge
                    // from the app server host gets the defaults, while one from any other host is
                    // cancelled.
                    when (credentials.size) {
                        2 -> // use the http credentials entered by the user
                            handler.proceed(credentials[0], credentials[1])
                        else -> if (!ServerURLUtil.isAppServerHost(thisWebView.context, host)) {
                            // The app's credentials go to its own servers only.
                            handler.cancel()
                        } else { // use a default set of http credentials
                            // No stored pair, or any other stored shape, is replaced with the app's
                            // basic-auth credentials, then used for this request.
                            view.setHttpAuthUsernamePassword(
                                host,
                                realm,
                                thisWebView.resources.getString(R.string.server_basicauth_user),
                                thisWebView.resources.getString(R.string.server_basicauth_password))
                            // Because the pair was stored just before this call, a later challenge
                            // for the same host and realm finds two entries and takes the first
                            // branch.
                            handler.proceed(thisWebView.resources.getString(R.string.server_basicauth_user), thisWebView.resources.getString(R.string.server_basicauth_password))
                        }
                    }
                }
            }
            webView.loadUrl(urlString)

        }
        return layout
    }
}
