/*
 * Runs a callback once a view has a real size after layout.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail

import android.view.View
import android.view.ViewTreeObserver

/**
 * 画面描画後に呼び出すClassクラス
 *
 * @param view　計測を待つView
 * @param function 画面が描画サレタタイミングで呼び出し
 */
class AfterMeasuredListener(private val view: View, private val function: (view: View) -> Unit) : ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * 画面描画後に呼び出される
     */
    override fun onGlobalLayout() {

        // Layout passes where the view still has zero size are ignored, and removing itself before
        // calling the function keeps the callback to a single run.
        if (view.measuredWidth > 0 && view.measuredHeight > 0) {
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            function(view)
        }
    }
}
