/*
 * Holds one disaster-prevention list row's title, two info texts, the first text's container and
 * the dot between them, looked up once per row; ItemClickListener declares a tap callback with the
 * view and position.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.co.ralsato.j2g.okinawa2go.R

class DisasterPreventionListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    val titleTextView: TextView = view.findViewById(R.id.titleText)
    val info1Base: LinearLayout = view.findViewById(R.id.disasterInfo1Base)
    val info1TextView: TextView = view.findViewById(R.id.disasterInfo1Text)
    val dot: View = view.findViewById(R.id.dotDisaster)
    val info2TextView: TextView = view.findViewById(R.id.disasterInfo2Text)
}
