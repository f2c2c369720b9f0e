/*
 * Binds each ContentsListData entry from contentsListDataArray into a list cell, filling in the
 * title, distance, tags, thumbnail, a licence badge and a footprint toggle. The caller assigns the
 * list and then triggers a refresh, and getItemCount follows that list's size. Thumbnail and
 * footprint taps go to the optional listener. The footprint state is read from and written to the
 * favorite repository obtained through RepositoryLocator, and it is cached on the view holder so
 * that the click handler can toggle it.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes

import com.squareup.picasso.Picasso

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator

class SpotListAdapter(context: Context) : BaseContentListAdapter(context) {

    /**
     * Receives thumbnail and footprint taps; when it is null, taps are not reported, but the
     * footprint is still toggled and saved.
     */
    var listener: ThumbnailOnClickListener? = null
    /**
     * Rows to display; reassigning it does not refresh the view, so the caller must notify the
     * adapter afterwards.
     */
    var contentsListDataArray = listOf<ContentsListData>()
    /**
     * Gets the bound holder appended on every bind, with no de-duplication, so a recycled holder
     * appears once for each time it was bound.
     */
    var viewHolderList = mutableListOf<ContentViewHolder>()

    /**
     * Runs the base binding first, then looks up every child view by id on each bind and sets
     * every visibility, icon and listener in both branches, so a recycled cell keeps nothing from
     * its previous row.
     */
    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        if (position in 0..contentsListDataArray.size) {
            val data = contentsListDataArray[position]
            val name = holder.view.findViewById<TextView>(R.id.text_view_content_name)
            val distance = holder.view.findViewById<TextView>(R.id.text_view_content_distance)
            val thumbnail = holder.view.findViewById<ImageView>(R.id.image_view_thumbnail)
            val licenceImageView = holder.view.findViewById<ImageView>(R.id.image_view_licence)
            val thumbOverlay = holder.view.findViewById<View>(R.id.view_overlay_contents_thumbnail)
            val button = holder.view.findViewById<Button>(R.id.button_foot_print)

            prepareTagView(holder, data.tags)

            name.text = data.title

            // Rows of the recommend kind hide the distance with GONE, so it takes no space; every
            // other kind shows the formatted distance.
            if (data.kind != ContentsListData.KIND_RECOMMEND) {
                distance.visibility = View.VISIBLE
                distance.text = getDistance(data.distcos)
                // A distcos of -1.0 replaces the formatted text with the raw value, so the label
                // reads "-1.0".
                if (data.distcos == -1.0) {
                    distance.text = data.distcos.toString()
                }
            } else {
                distance.visibility = View.GONE
            }

            val repository = RepositoryLocator.getInstance().favoriteRepository
            // Caches the stored state in holder.isFootPrint, so the click handler below can toggle
            // it without querying the repository again.
            if (repository.checkFootPrint(data.itemId, 2)) {
                button.background = context.resources.getDrawable(R.drawable.icon_home_like_on)
                holder.isFootPrint = true
            } else {
                button.background = context.resources.getDrawable(R.drawable.icon_home_like_off)
                holder.isFootPrint = false
            }

            // Chooses a per-type fallback image, which serves as the error image for a remote
            // photo or as the thumbnail when there is no photo.
            val imageResId = getErrorImageByType(data.searchableType)
            val photo = data.photo1
            // Type 5 always shows the fixed wifi thumbnail, even if a photo exists; other types
            // load a non-empty photo1, or else the fallback.
            if (photo != null && photo.isNotEmpty() && data.searchableType != 5) {
                // Strips a trailing size query, so "x?id=1&rw=80&rh=80" becomes "x?id=1"; a URL
                // without that suffix is loaded unchanged.
                picasso.load(photo.removeSuffix("&rw=80&rh=80"))
                    .error(imageResId)
                    .fit().centerCrop().into(thumbnail)
            } else if (data.searchableType == 5) {
                thumbnail.setImageResource(R.drawable.thumbnail_home_wifi)
            } else {
                picasso.load(imageResId).fit().centerCrop().into(thumbnail)
            }

            // Only types 3 and 7 show a licence badge, each loaded from a fixed URL through the
            // Picasso singleton; other types hide the badge.
            when (data.searchableType) {
                3 -> {
                    val url = "https://api.gnavi.co.jp/api/img/credit/api_90_35.gif"
                    if (url.isNotEmpty()) {
                        Picasso.get().load(url).into(licenceImageView)
                    }
                    licenceImageView.visibility = View.VISIBLE
                }
                7 -> {
                    val url = "https://www.jalan.net/jalan/doc/jws/images/jws_88_50_blue.gif"
                    if (url.isNotEmpty()) {
                        Picasso.get().load(url).into(licenceImageView)
                    }
                    licenceImageView.visibility = View.VISIBLE
                }
                else -> {
                    licenceImageView.visibility = View.GONE
                }
            }

            thumbOverlay.setOnClickListener {
                listener?.onClickThumbnail(data)
            }

            // Tells the listener the state from before the tap, then deletes or sets the
            // footprint, swaps the icon and flips the cached flag.
            button.setOnClickListener {
                listener?.onClickFootprint(holder.isFootPrint, data)
                if (holder.isFootPrint) {
                    RepositoryLocator.getInstance().favoriteRepository.deleteFootPrint(
                        data.itemId,
                        data.searchableType
                    )
                    (it as Button).background =
                        context.resources.getDrawable(R.drawable.icon_home_like_off)
                    holder.isFootPrint = false
                } else {
                    RepositoryLocator.getInstance().favoriteRepository.setFootPrint(data)
                    (it as Button).background =
                        context.resources.getDrawable(R.drawable.icon_home_like_on)
                    holder.isFootPrint = true
                }
            }
            // Stores the button and item id on the holder for code that keeps a reference to it.
            holder.favoriteButton = button
            holder.itemId = data.itemId
            viewHolderList.add(holder)
        }
    }

    override fun getItemCount(): Int {
        return contentsListDataArray.size
    }

    /**
     * Maps type 3 and type 7 to their own placeholder drawables; any other value gets the generic
     * no-image drawable.
     */
    @DrawableRes
    private fun getErrorImageByType(type: Int): Int {
        return when (type) {
            // ぐるなび
            3 -> R.drawable.thumbnail_home_gurunabi
            // じゃらん
            7 -> {
                R.drawable.thumbnail_home_jaran
            }
            else -> R.drawable.thumbnail_home_noimage
        }
    }
}
