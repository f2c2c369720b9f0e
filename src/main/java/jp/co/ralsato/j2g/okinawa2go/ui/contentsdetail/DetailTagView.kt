/*
 * Compound view that fills itself from a tag layout when constructed, with @JvmOverloads providing
 * the constructors that XML inflation needs.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import jp.co.ralsato.j2g.okinawa2go.R

/**
 * 詳細タグクラス
 */
class DetailTagView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    init {
        // Attaching to this makes the inflated views children of this ConstraintLayout.
        LayoutInflater.from(context).inflate(R.layout.view_tag_on_detail, this, true)
    }
}
