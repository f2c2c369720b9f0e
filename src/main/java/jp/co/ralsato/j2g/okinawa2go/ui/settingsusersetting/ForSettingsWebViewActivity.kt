/*
 * Shows a settings web page: it installs the normal web client, sets the title from the optional
 * DISPLAY_TITLE extra, and loads the intent's data string if one is given.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.settingsusersetting

import android.os.Bundle
import jp.co.ralsato.j2g.okinawa2go.ui.webviewer.WebViewBaseActivity

class ForSettingsWebViewActivity : WebViewBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setNormalWebViewClient()

        intent.getStringExtra("DISPLAY_TITLE")?.let {
            setDisplayTitle(it)
        }

        intent.dataString?.let {
            loadURL(it)
        }
    }

}
