/*
 * Shows the page at the URL in the intent's data inside the shared web view screen. It uses the
 * intent's optional DISPLAY_TITLE extra as the title and reports fixed data, function and screen
 * IDs.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.webview

import android.os.Bundle
import jp.co.ralsato.j2g.okinawa2go.ui.webviewer.WebViewBaseActivity

class DisasterPreventionWebViewActivity: WebViewBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView.webViewClient = BaseWebViewClient(this)
        val title = intent.getStringExtra("DISPLAY_TITLE")
        // Without the extra, any title the base class set stays in place.
        if (title != null) {
            setDisplayTitle(title)
        }
        loadURL(intent.data.toString())
    }

    override fun getDataType(): Int {
        return 117
    }

    override fun getFunctionID(): Int {
        return 117
    }

    override fun getScreenID(): Int {
        return 1861
    }
}
