/*
 * Opens the URL from the launching intent's data in the base web view with built-in zoom controls,
 * and reports fixed function, data-type and screen IDs to the base activity.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.tool

import android.os.Bundle
import jp.co.ralsato.j2g.okinawa2go.ui.webviewer.WebViewBaseActivity

class ToolWebViewActivity : WebViewBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.webView.settings.setBuiltInZoomControls(true)
        this.webView.setWebViewClient(BaseWebViewClient(this))
        this.loadURL(intent.data.toString())
    }

    override fun getFunctionID(): Int {
        return 117
    }

    override fun getDataType(): Int {
        return 117;
    }

    override fun getScreenID(): Int {
        return 1861;
    }

}
