/*
 * Once a view has a nonzero size, unregisters itself and asks the detail screen to set up its
 * description text.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail

import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView

class OnCreateAfterMeasuredListener(
    private val view: View,
    private val activity: DetailActivity
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        if (view.measuredWidth > 0 && view.measuredHeight > 0) {
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            (view as TextView).let {
                activity.setUpDescriptionTextView()
            }
        }
    }

}
