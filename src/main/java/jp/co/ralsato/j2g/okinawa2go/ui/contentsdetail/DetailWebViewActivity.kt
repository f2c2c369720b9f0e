/*
 * Screen that shows a web page inside the shared web-view base screen.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail

import android.os.Bundle
import jp.co.ralsato.j2g.okinawa2go.ui.webviewer.WebViewBaseActivity

/**
 * 詳細画面Webview処理
 */
class DetailWebViewActivity : WebViewBaseActivity() {
    override fun getScreenID(): Int = 1861
    override fun getFunctionID(): Int = 117
    override fun getDataType(): Int = 117

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The page address comes from the launching Intent's data URI.
        loadURL(intent.data.toString())
    }
}
