/*
 * Custom ConstraintLayout that fills itself from the view_tag_model_course_map layout, whichever
 * constructor builds it.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.modelcourse

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import jp.co.ralsato.j2g.okinawa2go.R

class ModelCourseTagView : ConstraintLayout {

    /**
     * The shorter constructors chain to the three-argument one, so inflation happens exactly once.
     */
    constructor(context: Context)
            : this(context, null)

    constructor(context: Context, attributeSet: AttributeSet?)
            : this(context, attributeSet, 0)

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int)
            :super(context, attributeSet, defStyle) {

        // attachToRoot true adds the inflated views as children of this view.
        LayoutInflater.from(context).inflate(R.layout.view_tag_model_course_map, this, true)
    }
}
