/*
 * Shows one removable search tag inflated from view_tag and reports taps on its remove button to
 * delegate, along with the tag's id and name. The two shorter constructors pass a null attribute
 * set and a default style of 0 on to the full one.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.search

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import jp.co.ralsato.j2g.okinawa2go.R

class SearchTagView(context: Context, attr: AttributeSet?, defStyle: Int) : ConstraintLayout(context, attr, defStyle) {

    interface SearchTagViewDelegate {
        fun onClickedRemoveButton(v: SearchTagView, tagId:String, tagName:String)
    }

    constructor(context: Context): this(context, null)

    constructor(context: Context, attr: AttributeSet?): this(context, attr, 0)

    var tagId: String = ""
    var tagName: String = ""
    var delegate: SearchTagViewDelegate? = null

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_tag, this, true).run {
            // タグ削除
            this.findViewById<Button>(R.id.button_tag_remove).setOnClickListener {
                // tagId and tagName are read when the button is tapped, so values set after
                // construction are the ones reported; with no delegate the tap does nothing.
                delegate?.onClickedRemoveButton(this@SearchTagView, tagId, tagName)
           }
        }
    }
}
