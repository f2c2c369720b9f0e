/*
 * Backs an earthquake list screen by exposing three LiveData values for the screen to observe: the
 * fetched earthquake list data, a RecyclerView adapter and a vertical layout manager. setUp must
 * run before the adapter or layout manager are read, since both stay empty until then.
 * getEarthquakeListData fetches from the disaster prevention repository and publishes the result.
 * The adapter keeps its own itemList, which starts empty and is not assigned anywhere in this
 * class.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.earthquake

import android.app.Application
import android.content.Context
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.model.data.Earthquake
import jp.co.ralsato.j2g.okinawa2go.model.data.EarthquakeListData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseViewModel
import jp.co.ralsato.j2g.okinawa2go.util.LocaleResources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class EarthquakeInformationViewModel(application: Application) : BaseViewModel(application) {
    private val _earthquakeListData = MutableLiveData<EarthquakeListData>()
    val earthquakeListData: LiveData<EarthquakeListData>
        get() = _earthquakeListData

    private val _earthquakeListAdapter = MutableLiveData<EarthquakeListAdapter>()
    val earthquakeListAdapter: LiveData<EarthquakeListAdapter>
        get() = _earthquakeListAdapter

    private val _linearLayoutManager = MutableLiveData<LinearLayoutManager>()
    val linearLayoutManager: LiveData<LinearLayoutManager>
        get() = _linearLayoutManager

    /**
     * Each call replaces the adapter and layout manager with new instances. The adapter uses the
     * given context for inflating and for localized strings, while the layout manager uses the
     * application context.
     */
    fun setUp(context: Context, listener: EarthquakeListViewHolder.ItemClickListener) {
        _earthquakeListAdapter.value = EarthquakeListAdapter(context, listener)
        _linearLayoutManager.value = LinearLayoutManager(getApplication<Application>(), LinearLayoutManager.VERTICAL, false)
    }

    /**
     * The coroutine runs in GlobalScope, so it is not cancelled when this view model is cleared.
     * Awaiting on Dispatchers.Main lets the result be assigned to value directly rather than
     * posted. The language list and numeric arguments go to the repository unchanged.
     */
    fun getEarthquakeListData() {
        GlobalScope.launch(Dispatchers.Main) {
            _earthquakeListData.value = RepositoryLocator.getInstance().getDisasterPreventionRepository().getEarthquakesListDataAsync("ja,en,ko,zhs,zht", 50, 1, 9).await()
        }
    }

    /**
     * Returns false when there is no active network, and true when one exists and is connected or
     * still connecting.
     */
    fun getConnectedState(): Boolean {
        val connectivityManager = getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    /**
     * The attached RecyclerView is held only between attach and detach, so a click can be mapped
     * back to its row position.
     */
    inner class EarthquakeListAdapter constructor(private val context: Context, private val itemClickListener: EarthquakeListViewHolder.ItemClickListener) : RecyclerView.Adapter<EarthquakeListViewHolder>() {
        private var mRecyclerView: RecyclerView? = null
        var itemList: List<Earthquake> = listOf()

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

        /**
         * The title joins three parts with single spaces: for epicenter "A" and maximum "B", it
         * reads "A <label1> B". The tsunami color and typeface are reset before any styling
         * because a recycled holder may still carry the bold warning style from an earlier row.
         */
        override fun onBindViewHolder(holder: EarthquakeListViewHolder, position: Int) {
            val resources = LocaleResources.getLocalizeResources(context)
            val earthquake = itemList[position]
            holder.titleTextView.text = getEpicenter(earthquake) + " " + resources.getString(R.string.disaster_detail_label1) + " " + getMax(earthquake)
            var untilTimeLabelText = resources.getString(R.string.disaster_detail_label2)

            // 色を通常に戻す
            holder.tsunamiTextView.setTextColor(context.resources.getColor(R.color.common_theme_color))
            // フォントを通常に戻す
            holder.tsunamiTextView.setTypeface(Typeface.DEFAULT)

            // 津波情報がある場合
            if (earthquake.with_tsunami.compareTo(1) == 0) {
                // Only a with_tsunami value of exactly 1 switches to label3 with the warning color
                // and bold font. Any other value keeps label2 with the normal style.
                untilTimeLabelText = resources.getString(R.string.disaster_detail_label3)
                holder.tsunamiTextView.setTextColor(context.resources.getColor(R.color.weather_warning_text_color))
                // フォントを太字にする
                holder.tsunamiTextView.setTypeface(Typeface.DEFAULT_BOLD)
            }

            holder.dot.visibility = View.GONE
            holder.tsunamiTextView.text = untilTimeLabelText
            holder.occurredTextView.text = earthquake.occurred_value
        }

        /**
         * Picks the epicenter field for the app's language code. "TH" shows the English text, and
         * any code not listed falls back to Japanese.
         */
        private fun getEpicenter(earthquake: Earthquake): String {
            return when (AppEnvironment(context).getLangCode()) {
                "EN" -> earthquake.epicenter_en
                "JP" -> earthquake.epicenter_ja
                "KR" -> earthquake.epicenter_ko
                "zh-CN" -> earthquake.epicenter_zhs
                "zh-TW" -> earthquake.epicenter_zht
                "TH" -> earthquake.epicenter_en
                else -> earthquake.epicenter_ja
            }
        }

        /**
         * Uses the same language mapping as getEpicenter, but for the maximum field.
         */
        private fun getMax(earthquake: Earthquake): String {
            return when (AppEnvironment(context).getLangCode()) {
                "EN" -> earthquake.max_en
                "JP" -> earthquake.max_ja
                "KR" -> earthquake.max_ko
                "zh-CN" -> earthquake.max_zhs
                "zh-TW" -> earthquake.max_zht
                "TH" -> earthquake.max_en
                else -> earthquake.max_ja
            }
        }


        /**
         * The listener is set once per created view, and the position is looked up at click time
         * so it stays correct after the view is rebound. A click is ignored while detached or when
         * the position is NO_POSITION. Otherwise the listener receives that item's code.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EarthquakeListViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.list_item_disaster_prevention, parent, false)
            val holder = EarthquakeListViewHolder(view)
            view.setOnClickListener { v ->
                mRecyclerView?.let {
                    val position = it.getChildAdapterPosition(v)
                    if (position != RecyclerView.NO_POSITION) {
                        itemClickListener.onItemClick(v, itemList[position].code)
                    }
                }
            }
            return holder
        }


    }


    /**
     * Looks up the four row views once when the holder is created; onBindViewHolder hides the dot
     * on every bind.
     */
    class EarthquakeListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTextView: TextView = view.findViewById(R.id.titleText)
        val tsunamiTextView: TextView = view.findViewById(R.id.disasterInfo1Text)
        val dot: View = view.findViewById(R.id.dotDisaster)
        val occurredTextView: TextView = view.findViewById(R.id.disasterInfo2Text)

        /**
         * Receives the clicked row view and the code of the earthquake shown in it.
         */
        interface ItemClickListener {
            fun onItemClick(v: View, code: String)
        }
    }
}
