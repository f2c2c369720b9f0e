/*
 * Binds model course entries to rows of the shared content list layout. Each row gets a title, a
 * distance and a thumbnail, and its footprint button is hidden. The owner assigns
 * contentsListDataArray and then notifies the adapter, and the item count follows that list. Taps
 * on the thumbnail overlay go to listener.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData

class ModelCourseListAdapter(context: Context) : BaseContentListAdapter(context) {
    /**
     * Replaced wholesale by the owning fragment. getItemCount reads it directly, so a notify call
     * is needed after each reassignment.
     */
    var contentsListDataArray: List<ContentsListData> = mutableListOf()
    var listener: ThumbnailOnClickListener? = null

    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        if (position < 0 || position > this.contentsListDataArray.size) {
            return
        }

        val data = contentsListDataArray[position]
        val textviewTitle: TextView = holder.view.findViewById(R.id.text_view_content_name)
        val textviewDistance: TextView = holder.view.findViewById(R.id.text_view_content_distance)
        val imageViewThumbnail: ImageView = holder.view.findViewById(R.id.image_view_thumbnail)
        val thumbnailOverlay: View = holder.view.findViewById(R.id.view_overlay_contents_thumbnail)
        val footprintBtn: TextView = holder.view.findViewById(R.id.button_foot_print)

        footprintBtn.visibility = View.GONE

        textviewTitle.text = data.title
        textviewDistance.text = getDistance(data.distcos)
        // getDistance still runs first, then a distcos of exactly -1.0 overwrites its text with
        // "---".
        if (data.distcos == -1.0) {
            textviewDistance.text = "---"
        }

        val img = data.photo1
        if (img != null) {
            // fit and centerCrop scale the image to fill the view's measured size, cropping
            // whatever overflows.
            picasso.load(img)
                .fit()
                .centerCrop()
                .into(imageViewThumbnail)
        }
        // listener is read at click time, so a listener set after binding still gets taps, and a
        // null listener makes the tap do nothing.
        thumbnailOverlay.setOnClickListener {
            listener?.onClickThumbnail(data)
        }
    }

    override fun getItemCount(): Int {
        return contentsListDataArray.size
    }
}
