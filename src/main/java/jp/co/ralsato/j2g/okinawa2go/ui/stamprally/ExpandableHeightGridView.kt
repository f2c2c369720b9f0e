/*
 * A GridView that, when the expanded flag is set, measures itself tall enough to show every row
 * instead of scrolling inside its own bounds; otherwise it measures like a plain GridView.
 * setExpanded only stores the flag, so a change takes effect at the next measure pass.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.stamprally

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

/**
 * ScrollView の中で全行分の高さに広がる GridView (setExpanded(true) のとき).
 */
class ExpandableHeightGridView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : GridView(context, attrs, defStyleAttr) {

    private var expanded = false

    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (expanded) {
            // 最大の高さで測って、全行を表示する
            val expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST)
            super.onMeasure(widthMeasureSpec, expandSpec)
            // The full measured height is also written into the layout params so the parent lays
            // the grid out at that height.
            layoutParams.height = measuredHeight
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
