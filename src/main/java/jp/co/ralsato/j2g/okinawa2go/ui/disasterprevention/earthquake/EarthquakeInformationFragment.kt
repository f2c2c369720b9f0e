/*
 * Shows the earthquake list. onCreateView binds the views, wires a click listener into the view
 * model, and observes the adapter, the layout manager and the list data, which the view model
 * supplies as LiveData. It then fetches data, or redisplays the cache if data was already fetched.
 * setEarthquakeDataToList picks one of three states: connected with items, connected but empty, or
 * offline.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.earthquake

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.model.data.Earthquake
import jp.co.ralsato.j2g.okinawa2go.model.data.EarthquakeListData
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseFragment

class EarthquakeInformationFragment : BaseFragment() {

    private lateinit var earthquakeContents: View
    private lateinit var earthquakeContentsNone: View
    private lateinit var earthquakeListView: RecyclerView

    /** ビューモデル */
    lateinit var earthquakeInformationViewModel: EarthquakeInformationViewModel

    /** エラーメッセージ */
    private lateinit var errorOrEmptyText: TextView

    /**
     * Becomes true only at the end of onCreateView, so refresh does nothing before the view model
     * and views exist.
     */
    private var finishInit = false

    /** データを取得済みかどうか.*/
    private var isGetData = false
    /** キャッシュ */
    private var cacheEarthquakeListData = EarthquakeListData(
        listOf(
            Earthquake(
                "", "", "", "", "", "", "", "", "", "", "", "",
                -1, -1,
                "", "", "", "", ""
            )
        )
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(
            R.layout.fragment_earthquake_information,
            container,
            false
        )

        earthquakeListView =
            view.findViewById(R.id.earthquakeList)

        earthquakeContents =
            view.findViewById(R.id.earthquakeContents)
        earthquakeContentsNone =
            view.findViewById(R.id.earthquakeContentsNone)

        //エラーメッセージテキスト
        errorOrEmptyText =
            view.findViewById(R.id.earthquake_error_or_empty_text)

        earthquakeInformationViewModel =
            ViewModelProviders.of(this).get(EarthquakeInformationViewModel::class.java)

        // Logs the tap through AppLogger using the host activity's IDs, then opens the detail
        // screen with the tapped code in the EARTHQUAKE_CODE extra.
        val onItemClickListener =
            object : EarthquakeInformationViewModel.EarthquakeListViewHolder.ItemClickListener {

                override fun onItemClick(view: View, code: String) {
                    AppLogger.getInstance(baseActivity).log(
                        baseActivity.getFunctionID(),
                        baseActivity.getScreenID(),
                    1507,
                        1,
                    baseActivity.getDataType(),
                    baseActivity.getScreenID(),
                        null,
                    null
                    )
                    val intent = Intent(activity, EarthquakeInformationDetailActivity::class.java)
                    intent.putExtra("EARTHQUAKE_CODE", code)
                    startActivity(intent)

                }

            }

        // setUp runs before the observers are attached. context!! throws if the fragment is not
        // attached.
        earthquakeInformationViewModel.setUp(context!!, onItemClickListener)

        earthquakeInformationViewModel.earthquakeListAdapter.observe(viewLifecycleOwner) {
            earthquakeListView.adapter = it
        }
        earthquakeInformationViewModel.linearLayoutManager.observe(viewLifecycleOwner) {
            earthquakeListView.layoutManager = it
        }
        earthquakeInformationViewModel.earthquakeListData.observe(viewLifecycleOwner) {
            setEarthquakeDataToList(it)
        }

        // isGetData is a fragment field, so when the view is rebuilt while the fragment instance
        // survives, the cached list is redrawn without a new request.
        if (!isGetData) {
            getEarthquakeListData()
        } else {
            setEarthquakeDataToList(cacheEarthquakeListData)
        }
        finishInit = true
        return view
    }

    /** 情報取得.*/
    fun getEarthquakeListData() {

        earthquakeInformationViewModel.getEarthquakeListData()

    }

    /** 再表示処理.*/
    fun refresh() {

        if (finishInit) {

            getEarthquakeListData()
        }

    }

    /** リスト設定.
     * */
    private fun setEarthquakeDataToList(earthquakeListData: EarthquakeListData) {

        // Connectivity is checked when the data is displayed, not when it was fetched. When
        // offline, the whole content is hidden, and isGetData is cleared so that the next view
        // creation fetches again.
        val connectedState: Boolean = earthquakeInformationViewModel.getConnectedState()

        if (connectedState) {

            isGetData = true

            cacheEarthquakeListData = earthquakeListData

            if (earthquakeListData.earthquakes.isNotEmpty()) {

                earthquakeContents.visibility = View.VISIBLE

                earthquakeListView.visibility = View.VISIBLE

                earthquakeContentsNone.visibility = View.GONE

                // The list is replaced in place on the view model's adapter, followed by a full
                // notify. The !! throws if no adapter has been set yet.
                earthquakeInformationViewModel.earthquakeListAdapter.value!!.itemList =
                    earthquakeListData.earthquakes

                earthquakeListView.adapter?.notifyDataSetChanged()

            } else {

                // In the empty case, earthquakeContents keeps its previous visibility; only the
                // list is hidden and the message view shown.
                earthquakeListView.visibility = View.GONE

                earthquakeContentsNone.visibility = View.VISIBLE

                errorOrEmptyText.text = this.resources.getString(R.string.disaster_func_mess10)
            }

        } else {

            isGetData = false

            earthquakeContents.visibility = View.GONE

            earthquakeListView.visibility = View.GONE

            earthquakeContentsNone.visibility = View.VISIBLE

            errorOrEmptyText.text = getString(R.string.no_connect_internet)
        }

    }
}
