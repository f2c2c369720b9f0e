/*
 * Binds saved favorite items from contentsListDataArray into cards, and the list's size is the
 * item count. Each bind fills in the title, the tags, a distance, and a thumbnail loaded through
 * picasso with a placeholder chosen by searchableType. It also sets a credit image for some types
 * and two click handlers. Tapping the thumbnail passes the item to listener. Tapping the like
 * button deletes the item's footprint through the favorite repository, shows the off icon and
 * tells fpListener with false.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator

class FavoriteListAdapter(context: Context) : BaseContentListAdapter(context) {

    /**
     * Reports a footprint toggle to the host. This adapter always passes false, because its button
     * only removes footprints.
     */
    interface FootPrintButtonOnClickListener {
        fun onClickedFootPrintButton(isFoorPrint: Boolean, data: ContentsListData)
    }

    /**
     * Set this before the list is bound, because getItemCount returns its size.
     */
    var contentsListDataArray: List<ContentsListData> = listOf()
    var listener: ThumbnailOnClickListener? = null
    var fpListener: FootPrintButtonOnClickListener? = null

    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        // Returns without binding when the position is negative.
        if (position < 0 || position > contentsListDataArray.size) {
            return
        }

        val item = contentsListDataArray[position]

        val nameTextView: TextView = holder.view.findViewById(R.id.text_view_content_name)
        val distTextView: TextView = holder.view.findViewById(R.id.text_view_content_distance)
        val iv: ImageView = holder.view.findViewById(R.id.image_view_thumbnail)
        val licenseIv: ImageView = holder.view.findViewById(R.id.image_view_licence)
        val overlayContentsView: View = holder.view.findViewById(R.id.view_overlay_contents_thumbnail)
        val favoriteButton: Button = holder.view.findViewById(R.id.button_foot_print)

        // FavoriteListAdapterのViewHolderはすべてfootPrint済みのものなのでonにしておく
        favoriteButton.background = context.resources.getDrawable(R.drawable.icon_home_like_on)

        // タグ表示
        prepareTagView(holder, item.tags)

        // 名前セット
        nameTextView.text = item.title

        // 距離セット
        if (item.searchableType != 0) {
            // Distance is shown only for a nonzero searchableType, and type 0 hides it.
            distTextView.visibility = View.VISIBLE
            distTextView.text = getDistance(item.distcos)

            if(item.distcos == -1.0) {
                // A distcos of exactly -1.0 replaces the formatted distance with its plain string
                // form, "-1.0".
                distTextView.text = item.distcos.toString()
            }
        }
        else {
            distTextView.visibility = View.GONE
        }

        // サムネイルセット
        val error_noimage_id = getErrorImageByType(item.searchableType)
        // A null or empty photo1 gets a placeholder, with type 5 using its own thumbnail.
        if (item.photo1.isNullOrEmpty()) {
            if ( item.searchableType == 5) {
                picasso
                        .load(R.drawable.thumbnail_home_wifi)
                        .fit()
                        .centerCrop()
                        .error(R.drawable.thumbnail_home_wifi)
                        .into(iv)
            } else {
                picasso
                        .load(error_noimage_id)
                        .fit()
                        .centerCrop()
                        .error(error_noimage_id)
                        .into(iv)
            }
        }
        else if (item.photo1.isNotEmpty()) {
            // removeSuffix changes the URL only when it ends with that exact string. For example,
            // "x.jpg?a=1&rw=80&rh=80" becomes "x.jpg?a=1", and any other URL is loaded unchanged.
            picasso
                    .load(item.photo1.removeSuffix("&rw=80&rh=80"))
                    .error(error_noimage_id)
                    .fit()
                    .centerCrop()
                    .into(iv)

        }

        // Holders are reused, so the else branch hides a credit image left visible by an earlier
        // type 3 or 7 item.
        when(item.searchableType) {
            3-> {
                val url = "https://api.gnavi.co.jp/api/img/credit/api_90_35.gif"
                if (url.isNotEmpty()) {
                    picasso.load(url).into(licenseIv)
                }
                licenseIv.visibility = View.VISIBLE
            }
            7-> {
                val url = "https://www.jalan.net/jalan/doc/jws/images/jws_88_50_blue.gif"
                if (url.isNotEmpty()) {
                    picasso.load(url).into(licenseIv)
                }
                licenseIv.visibility = View.VISIBLE
            }
            else -> {
                licenseIv.visibility = View.GONE
            }
        }


        // リスナセット
        overlayContentsView.setOnClickListener {
            // Passes the bound item itself, not its position.
            listener?.onClickThumbnail(item)
        }
        favoriteButton.setOnClickListener {
            // Uses the item's id and searchableType as the footprint key, then switches the button
            // to the off icon and notifies fpListener.
            RepositoryLocator.getInstance().favoriteRepository.deleteFootPrint(item.itemId, item.searchableType)
            (it as Button).background = context.resources.getDrawable(R.drawable.icon_home_like_off)
            fpListener?.onClickedFootPrintButton(false, item)
        }
    }

    override fun getItemCount(): Int {
        return contentsListDataArray.size
    }

    /**
     * Types 3 and 7 get their own placeholder, and every other type gets the generic no-image one.
     * It is used as both the load and the error image.
     */
    private fun getErrorImageByType(searchableType: Int): Int {
        return when (searchableType) {
            3 -> R.drawable.thumbnail_home_gurunabi
            7 -> R.drawable.thumbnail_home_jaran
            else -> R.drawable.thumbnail_home_noimage
        }
    }


}
