/*
 * A ConstraintLayout that inflates the view_tag_info_card layout into itself, so it can be used
 * from code or XML as a ready-made tag view.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import androidx.constraintlayout.widget.ConstraintLayout

import jp.co.ralsato.j2g.okinawa2go.R

class InfoCardTagView : ConstraintLayout {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * The shorter constructors chain here, so the layout is inflated however the view is created.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        // attachToRoot true adds the inflated children straight into this view.
        LayoutInflater.from(context).inflate(R.layout.view_tag_info_card, this, true)
    }
}
