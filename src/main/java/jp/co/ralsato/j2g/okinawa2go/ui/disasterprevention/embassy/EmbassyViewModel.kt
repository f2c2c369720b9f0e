/*
 * Loads the embassy list from EmbassyManager and exposes it as LiveData for EmbassyActivity,
 * together with a prepared adapter and vertical layout manager. setUp must be called before
 * getEmbassyData, because the activity's list observer writes into the adapter that setUp creates.
 * The nested adapter turns each Embassy into a row. Comma-separated phone numbers become tappable
 * dialer links, the map button opens a geo URI with a web fallback, and the website row is hidden
 * when the URL is empty. Each tap is logged through AppLogger with this screen's codes.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.embassy

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.EmbassyManager
import jp.co.ralsato.j2g.okinawa2go.j2g.util.EmbassyManager.Embassy
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseViewModel

class EmbassyViewModel(application: Application) : BaseViewModel(application) {

    private val _embassyListData = MutableLiveData<List<Embassy>>()
    private val _linearLayoutManager = MutableLiveData<LinearLayoutManager>()
    private val _embassyListAdapter = MutableLiveData<EmbassyListAdapter>()

    val embassyListData: LiveData<List<Embassy>>
        get() = _embassyListData
    val linearLayoutManager: LiveData<LinearLayoutManager>
        get() = _linearLayoutManager
    val embassyListAdapter: LiveData<EmbassyListAdapter>
        get() = _embassyListAdapter

    /**
     * Replaces both values on every call. The adapter keeps the passed activity as the context it
     * inflates rows and starts intents with, while the layout manager uses the application
     * context.
     */
    fun setUp(activity: EmbassyActivity) {
        this._embassyListAdapter.value = EmbassyListAdapter(activity)
        this._linearLayoutManager.value = LinearLayoutManager(this.getApplication(), RecyclerView.VERTICAL, false)
    }

    /**
     * A null or empty result from EmbassyManager is published as an empty list and returns false;
     * otherwise the list is published and true is returned. setValue must be called on the main
     * thread.
     */
    fun getEmbassyData(context: Context): Boolean {
        val embassyList = EmbassyManager.getInstance(context).embassies
        return if (embassyList != null && embassyList.isNotEmpty()) {
            this._embassyListData.setValue(embassyList)
            true
        } else {
            this._embassyListData.setValue(emptyList())
            false
        }
    }

    /**
     * Looks up every row view once when the row is inflated, so binding does not search the view
     * hierarchy again.
     */
    class EmbassyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView: TextView = itemView.findViewById(R.id.embassy_name)
        val telNoBase: LinearLayout = itemView.findViewById(R.id.tel_no_base)
        val postalCodeTextView: TextView = itemView.findViewById(R.id.embassy_postal_code)
        val addressTextView: TextView = itemView.findViewById(R.id.embassy_address)
        val mapButton: Button = itemView.findViewById(R.id.embassy_map_button)
        val urlTextView: TextView = itemView.findViewById(R.id.embassy_website_url)
        val urlBase: View = itemView.findViewById(R.id.embassy_website_url_base)
        val separator: View = itemView.findViewById(R.id.separator_up_url)
    }

    class EmbassyListAdapter(private val context: Context) : RecyclerView.Adapter<EmbassyViewHolder>() {

        /**
         * Points at the RecyclerView only while the adapter is attached and is cleared again on
         * detach.
         */
        private var mRecyclerView: RecyclerView? = null
        /**
         * Replaced as a whole by the activity. Assigning it does not refresh the list, so the
         * caller must follow it with notifyDataSetChanged.
         */
        var itemList: List<Embassy> = emptyList()

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)
            mRecyclerView = recyclerView
        }

        override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
            super.onDetachedFromRecyclerView(recyclerView)
            mRecyclerView = null
        }

        override fun getItemCount(): Int {
            return itemList.size
        }

        override fun onBindViewHolder(holder: EmbassyViewHolder, position: Int) {
            if (itemList.isNotEmpty()) {
                val embassy = itemList[position]
                holder.nameTextView.text = embassy.name
                // split always returns at least one element, so an empty tel still yields one
                // blank row. For example, "12, 34" gives two rows, and the second shows a leading
                // space.
                val telArray = embassy.tel.split(",")
                // Rows are recycled, so the numbers added for the previous embassy must be removed
                // here or they would pile up.
                holder.telNoBase.removeAllViews()
                if (telArray.isNotEmpty()) {
                    for (single in telArray) {
                        val telNoTextView = TextView(context)
                        telNoTextView.text = single
                        // The text size is given in sp.
                        telNoTextView.textSize = (15.0).toFloat()
                        telNoTextView.setTextColor(ContextCompat.getColorStateList(context, R.color.xml_text_view_link_color))
                        telNoTextView.typeface = Typeface.DEFAULT_BOLD

                        //電話アクテビティ
                        telNoTextView.setOnClickListener {
                            // リンク選択 ログ出力
                            AppLogger.getInstance(context).log(LOG_FUNCTION_EMBASSY, LOG_SCREEN_EMBASSY, LOG_CODE_CALL_TEL_NO, 1, LOG_DATA_EMBASSY, LOG_SCREEN_EMBASSY, null, null)

                            val intent = Intent(Intent.ACTION_DIAL)
                            // Trimming drops spaces and control characters at both ends before the
                            // + is prefixed, so " 34" dials tel:+34. ACTION_DIAL only opens the
                            // dialer with the number filled in.
                            val uri = Uri.parse("tel:+" + single.trim { it <= ' ' })
                            intent.data = uri
                            // Lets the dialer start even when the context is not an Activity.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(intent)
                        }

                        val params = ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT)
                        // Margins are in pixels, so the 5 px gap above each number does not scale
                        // with screen density.
                        params.setMargins(0, 5, 0, 0)
                        telNoTextView.layoutParams = params
                        holder.telNoBase.addView(telNoTextView)
                    }
                }
                holder.postalCodeTextView.text = embassy.postalcode
                holder.addressTextView.text = embassy.address

                holder.mapButton.setOnClickListener {
                    // リンク選択 ログ出力
                    AppLogger.getInstance(context).log(LOG_FUNCTION_EMBASSY, LOG_SCREEN_EMBASSY, LOG_CODE_CALL_GOOGLE_MAP, 1, LOG_DATA_EMBASSY, LOG_SCREEN_EMBASSY, null, null)

                    // With latitude 1.5 and longitude 2.5 this builds geo:1.5,2.5?z=18. The web
                    // URL below is used only when no installed app handles the geo URI.
                    val intentUri = Uri.parse("geo:" + embassy.latitude + "," + embassy.longitude + "?z=18")
                    var intent = Intent(Intent.ACTION_VIEW, intentUri)
                    if (intent.resolveActivity(context.packageManager) != null) {
                        context.startActivity(intent)
                    } else {
                        val uri = Uri.parse("http://maps.google.com/maps?q=" + embassy.latitude + "," + embassy.longitude)
                        intent = Intent(Intent.ACTION_VIEW, uri)
                        context.startActivity(intent)
                    }
                }

                val url = embassy.url
                // Both branches set visibility because a recycled holder may still carry the state
                // of a previous embassy.
                if (url.isEmpty()) {
                    holder.urlBase.visibility = View.GONE
                    holder.separator.visibility = View.GONE
                }else{
                    holder.urlBase.visibility = View.VISIBLE
                    holder.separator.visibility = View.VISIBLE
                    holder.urlTextView.text = embassy.url
                    // Linkify styles the URL text as a web link; the click listener below only
                    // records the tap in the log.
                    Linkify.addLinks(holder.urlTextView, Linkify.WEB_URLS)
                    holder.urlTextView.setOnClickListener {
                        // リンク選択 ログ出力
                        AppLogger.getInstance(context).log(LOG_FUNCTION_EMBASSY, LOG_SCREEN_EMBASSY, LOG_CODE_CALL_WEB, 1, LOG_DATA_EMBASSY, LOG_SCREEN_EMBASSY, null, null)
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmbassyViewHolder {
            // attachToRoot is false because RecyclerView adds the row to the parent itself. The
            // parent is still passed so the layout params from the row XML apply.
            val itemView = LayoutInflater.from(context).inflate(R.layout.list_item_embassy_info, parent, false)

            return EmbassyViewHolder(itemView)
        }
    }

    companion object {
        /**
         * The function, data and screen ids hold the same values as EmbassyActivity's, so log
         * entries from the rows carry the same ids as the activity's own.
         */
        const val LOG_FUNCTION_EMBASSY = 126
        const val LOG_DATA_EMBASSY = 126
        const val LOG_SCREEN_EMBASSY = 1710
        const val LOG_CODE_CALL_TEL_NO = 1516
        const val LOG_CODE_CALL_GOOGLE_MAP = 1515
        const val LOG_CODE_CALL_WEB = 1517
    }

}
