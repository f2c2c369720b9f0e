/*
 * Binds stamp-rally entries from contentsListDataArray into the same cell layout as the spot list,
 * showing only the name, distance and thumbnail; it forwards thumbnail taps to the listener, and
 * it hides the footprint button without giving it a handler.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData

class StamprallyListAdapter(context: Context) : BaseContentListAdapter(context) {

    var listener: ThumbnailOnClickListener? = null
    /**
     * Must be replaced by the caller and followed by a notify, because getItemCount reads this
     * list.
     */
    var contentsListDataArray: List<ContentsListData> = mutableListOf()

    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        if (position in 0..contentsListDataArray.size) {
            val data = contentsListDataArray[position]
            val name = holder.view.findViewById<TextView>(R.id.text_view_content_name)
            val distance = holder.view.findViewById<TextView>(R.id.text_view_content_distance)
            val thumbnail = holder.view.findViewById<ImageView>(R.id.image_view_thumbnail)
            val thumbOverlay = holder.view.findViewById<View>(R.id.view_overlay_contents_thumbnail)
            val button = holder.view.findViewById<TextView>(R.id.button_foot_print)
            button.visibility = View.GONE

            name.text = data.title
            distance.text = getDistance(data.distcos)

            // A distcos of -1.0 shows "---" instead of the formatted distance.
            if (data.distcos == -1.0) {
                distance.text = "---"
            }
            // A thumbnail is loaded only when photo1 is non-null.
            data.photo1?.let {
                picasso.load(it).fit().centerCrop().into(thumbnail)
            }

            thumbOverlay.setOnClickListener {
                listener?.onClickThumbnail(data)
            }
        }
    }

    override fun getItemCount(): Int {
        return contentsListDataArray.size
    }
}
