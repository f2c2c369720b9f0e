/*
 * Runs a callback once on a view after a global layout pass gives it a positive measured width and
 * height, then removes its own listener so later layouts do not call it again.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.util

import android.view.View
import android.view.ViewTreeObserver

/**
 * ViewのwidthとheightがGlobalなレイアウトで測定された後に処理を実行する拡張関数
 */
inline fun <T : View> T.afterMeasured(crossinline f: (T) -> Unit) {
    this.viewTreeObserver.addOnGlobalLayoutListener(object :
        ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (this@afterMeasured.measuredWidth > 0 && this@afterMeasured.measuredHeight > 0) {
                this@afterMeasured.viewTreeObserver.removeOnGlobalLayoutListener(this)
                f(this@afterMeasured)
            }
        }
    })
}
