/*
 * Intercepts link taps in a notice web page hosted by NoticeOverlayWebViewActivity. Each tap is
 * logged with its URL. Links starting with "http" go to URLSchemeAnalysis.browserSelection, and
 * any other scheme goes to its selector. Returning true keeps the WebView from loading the link
 * itself.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.notice

import android.webkit.WebView

import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.ui.webviewer.WebViewerFragment
import jp.co.ralsato.j2g.okinawa2go.util.URLSchemeAnalysis

class NoticeWebViewFragment : WebViewerFragment() {

    override fun shouldOverrideUrlLoadingInjectionForStartActivity(view: WebView, url: String): Boolean {
        // This cast throws if the fragment is hosted by any other activity type.
        val activity = (activity as NoticeOverlayWebViewActivity)

        // ログ送信
        val extInfo: MutableMap<String, String> = hashMapOf()
        extInfo[AppLogger.REMARKS_URL] = url
        AppLogger.getInstance(activity).log(activity.functionID, activity.screenID, 1614, 1, activity.dataType, activity.screenID, null, extInfo)

        //遷移先がHTTPから始まる場合は、外部ブラウザで開く
        if (url.startsWith("http")) {
            URLSchemeAnalysis.browserSelection(requireActivity(), url)
        } else {
            URLSchemeAnalysis.selector(mapOf(URLSchemeAnalysis.MAP_KEY_URL_SCHEME to url), requireActivity(), requireContext())
        }
        return true
    }
}
