/*
 * Turns the app's current language code into the address of a language-specific phrase-book page
 * and publishes it through LiveData for the activity to load.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.communication

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseViewModel

/**
 * コミュニケーションWebView画面 ViewModel
 */
class CommunicationViewModel(application: Application) :
    BaseViewModel(application) {

    // 現在選択中の言語に応じてURLを読み分けする。
    private val _phrasebookUrlString = MutableLiveData<String>()
    val phrasebookUrlString: LiveData<String> = _phrasebookUrlString

    private companion object {
        /** 外部ファイルへのアクセスURL。 */
        const val PHRASE_BOOK_URL = "https://guide.example/resources/81/doc/help/JP/phrase_book/"
        const val INDEX_HTML = "/emergency.html"
    }

    /**
     * Maps the AppEnvironment code to a lowercase path segment, for example "zh-TW" becomes "tw",
     * giving PHRASE_BOOK_URL + "tw" + "/emergency.html"; any code not listed falls back to "en".
     */
    fun getPhraseBookURL() {
        val langCode: String?

        when (AppEnvironment(getApplication()).langCode) {
            "JP" -> {
                langCode = "jp"
            }
            "EN" -> {
                langCode = "en"
            }
            "KR" -> {
                langCode = "kr"
            }
            "zh-CN" -> {
                langCode = "cn"
            }
            "zh-TW" -> {
                langCode = "tw"
            }
            "TH" -> {
                langCode = "th"
            }
            else -> {
                langCode = "en"
            }
        }

        val url = "$PHRASE_BOOK_URL$langCode$INDEX_HTML"
        // Assigning value directly must happen on the main thread, and the activity calls this
        // from onCreate; each call notifies observers again, even when the URL is the same.
        _phrasebookUrlString.value = url
    }
}
