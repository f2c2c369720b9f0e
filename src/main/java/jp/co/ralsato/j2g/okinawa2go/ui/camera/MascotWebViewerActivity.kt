/*
 * Loads the page named by the launching Intent's data URI into the inherited web view.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.camera

import android.os.Bundle
import jp.co.ralsato.j2g.okinawa2go.ui.webviewer.WebViewBaseActivity

/**
 * Intentのデータで指定されたURLを表示するActivity
 *
 */
class MascotWebViewerActivity : WebViewBaseActivity() {

    /*
     * ------------------------------------------------------------------------
     * Activityのライフサイクルメソッド
     * ------------------------------------------------------------------------
     */

    /**
     * {@inheritDoc}
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setNormalWebViewClient()
        // The client is set before this call, so this first load already goes through it.
        loadURL(intent.data.toString())
    }

}
