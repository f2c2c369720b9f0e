/*
 * Binds each ContentsListData in eventListData to a recycled row, showing its title, distance,
 * thumbnail and a footprint toggle whose first state comes from favoriteRepository.
 * holder.isFootPrint holds the row's current toggle state, so the click handler knows which way to
 * flip it. Thumbnail and footprint clicks are passed to listener, which the fragment sets to
 * itself. The footprint click also writes the change to the repository itself. Every bound holder
 * is kept in viewHolderList along with its button and item id.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class EventListAdapter(context: Context) : BaseContentListAdapter(context) {
    /**
     * Set from outside, after which the list must be refreshed; while it is null, getItemCount
     * reports zero rows and binding returns early.
     */
    var eventListData: List<ContentsListData>? = null
    var listener: ThumbnailOnClickListener? = null

    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Returns before any view is touched, so a row bound while no data is set keeps whatever
        // its base class gave it.
        if (eventListData == null || position < 0 || position > eventListData!!.size) return
        val data = eventListData!![position]
        val titleView = holder.view.findViewById<TextView>(R.id.text_view_content_name)
        val distanceView = holder.view.findViewById<TextView>(R.id.text_view_content_distance)
        val hozonButton = holder.view.findViewById<Button>(R.id.button_foot_print)
        val overlayThumbnailView = holder.view.findViewById<View>(R.id.view_overlay_contents_thumbnail)
        val footPrintButton = holder.view.findViewById<Button>(R.id.button_foot_print)

        titleView.text = data.title
        distanceView.text = getDistance(data.distcos)
        hozonButton.visibility = View.VISIBLE

        val repositoryLocator = RepositoryLocator.getInstance()
        val favoriteRepository = repositoryLocator.favoriteRepository
        // The repository is checked on every bind, not cached, so a recycled row shows the state
        // for its new item.
        if (favoriteRepository.checkFootPrint(data.itemId, data.searchableType)) {
            footPrintButton.background = context.resources.getDrawable(R.drawable.icon_home_like_on)
            holder.isFootPrint = true
        } else {
            footPrintButton.background = context.resources.getDrawable(R.drawable.icon_home_like_off)
            holder.isFootPrint = false
        }

        // Thumbnail picture
        val imageView = holder.view.findViewById<ImageView>(R.id.image_view_thumbnail)
        val photo1 = data.photo1
        // An empty photo1 gets the no-image thumbnail, so a recycled row keeps no old picture. The
        // error drawable covers loads that fail.
        if (photo1.isNotEmpty()) {
            // fit() and centerCrop() scale the picture to the ImageView's measured size, cropping
            // any overflow.
            picasso.load(photo1)
                    .error(R.drawable.thumbnail_home_noimage)
                    .fit()
                    .centerCrop()
                    .into(imageView)
        } else {
            picasso.load(R.drawable.thumbnail_home_noimage).fit().centerCrop().into(imageView)
        }

        // On a finger release anywhere on the row, the event detail is fetched in GlobalScope and
        // the result is not used. Returning true reports every touch on the row view as consumed.
        holder.view.setOnTouchListener { _, motionEvent ->
            val appEnvironment = AppEnvironment(context)
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                GlobalScope.launch {
                    RepositoryLocator.getInstance()
                            .eventRepository
                            .getEventDetailDataAsync(appEnvironment.langCode, data.itemId)
                            .await()
                }
            }
            true
        }

        overlayThumbnailView.setOnClickListener {
            if (listener != null) {
                listener!!.onClickThumbnail(data)
            }
        }

        // The listener gets the state before the toggle, then the repository, icon and flag are
        // flipped. For example, a row with a footprint sends true, calls deleteFootPrint, shows
        // the off icon and sets the flag to false.
        footPrintButton.setOnClickListener { view ->
            if (listener != null) {
                listener!!.onClickFootprint(holder.isFootPrint, data)
            }
            if (holder.isFootPrint) {
                RepositoryLocator.getInstance().favoriteRepository.deleteFootPrint(data.itemId, data.searchableType)
                (view as Button).background = context.resources.getDrawable(R.drawable.icon_home_like_off)
                holder.isFootPrint = false
            } else {
                RepositoryLocator.getInstance().favoriteRepository.setFootPrint(data)
                (view as Button).background = context.resources.getDrawable(R.drawable.icon_home_like_on)
                holder.isFootPrint = true
            }
        }
        // Keep the footprint button and item id on the holder
        holder.favoriteButton = footPrintButton
        holder.itemId = data.itemId
        // One entry is appended per bind, so a holder that is bound again appears again.
        viewHolderList.add(holder)
    }

    override fun getItemCount(): Int {
        return eventListData?.size ?: 0
    }

    /**
     * Holds each bound holder, together with the favoriteButton and itemId set on it during
     * binding.
     */
    var viewHolderList: MutableList<ContentViewHolder> = mutableListOf()
}
