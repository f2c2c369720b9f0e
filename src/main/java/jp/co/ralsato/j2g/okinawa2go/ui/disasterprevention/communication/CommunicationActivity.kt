/*
 * Loads a web page whose address CommunicationViewModel computes. onCreate may retitle the screen
 * from the DISPLAY_TITLE extra, observes the view model's URL so every published value goes to
 * loadURL, and then asks for the URL.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.communication

import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import jp.co.ralsato.j2g.okinawa2go.ui.webviewer.WebViewBaseActivity

/**
 * コミュニケーションWebView画面 アクティビティ
 */
class CommunicationActivity : WebViewBaseActivity() {

    /** 内部のviewModel */
    lateinit var communicationViewModel: CommunicationViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // タイトルの変更
        intent.getStringExtra("DISPLAY_TITLE")?.let {
            setDisplayTitle(it)
        }


        communicationViewModel = ViewModelProviders.of(this).get(CommunicationViewModel::class.java)
        communicationViewModel.phrasebookUrlString.observe(this) {
            loadURL(it)
        }
        // Publishes the URL synchronously, and the observer above passes it to the web view.
        communicationViewModel.getPhraseBookURL()
    }

    override fun onClickCloseButton() {
        // Closing runs back navigation first and then the base class's own close handling.
        super.onBackPressed()
        super.onClickCloseButton()
    }

    override fun getFunctionID(): Int {
        return 127
    }

    override fun getScreenID(): Int {
        return 1712
    }

    override fun getDataType(): Int {
        return 127
    }
}
