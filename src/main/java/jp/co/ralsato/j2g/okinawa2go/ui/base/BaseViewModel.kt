package jp.co.ralsato.j2g.okinawa2go.ui.base

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/**
 * ViewModel共通クラス
 *
 * application : アプリケーションクラス
 */
open class BaseViewModel(
        application: Application,
): AndroidViewModel(application) {

}
