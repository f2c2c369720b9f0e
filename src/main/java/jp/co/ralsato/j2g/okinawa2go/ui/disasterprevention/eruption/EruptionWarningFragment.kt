/*
 * Shows a list of eruption warnings loaded through EruptionWarningViewModel and switches between
 * that list and an empty-or-error message. onCreateView inflates the layout and hands the view
 * model a click listener that logs the tap and opens the detail screen. It then observes three
 * LiveData values (list data, layout manager and adapter) and starts the first load. The list-data
 * observer decides which container is visible through presenceContentsData. refresh reloads only
 * after onCreateView has set finishInit.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.eruption

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseFragment
import jp.co.ralsato.j2g.okinawa2go.util.LocaleResources

class EruptionWarningFragment : BaseFragment() {
    private lateinit var eruptionWarningViewModel: EruptionWarningViewModel
    private lateinit var eruptionWarningList: RecyclerView
    private lateinit var emptyOrErrorText: TextView
    /**
     * Guards refresh, because eruptionWarningViewModel is lateinit and only assigned in
     * onCreateView; reloading before that would throw UninitializedPropertyAccessException.
     */
    private var finishInit: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_eruption_warning, container, false)
        eruptionWarningList = root.findViewById(R.id.eryptionWarningList)
        emptyOrErrorText = root.findViewById(R.id.eruption_error_or_empty_text)
        eruptionWarningViewModel =
            ViewModelProviders.of(this@EruptionWarningFragment)
                .get(EruptionWarningViewModel::class.java)
        eruptionWarningViewModel.setup(
            object : EruptionWarningViewModel.EruptionWarningListViewHolder.ItemClickListener {
                override fun onItemClick(view: View, volcanoCode: Int) {
                    // Records the tap through AppLogger before navigating, passing the hosting
                    // activity's function, screen and data-type identifiers.
                    AppLogger.getInstance(baseActivity).log(
                        baseActivity.functionID,
                        baseActivity.screenID, 1505, 1,
                        baseActivity.dataType, baseActivity.screenID, null, null
                    )
                    val intent = Intent(activity, EruptionWarningDetailActivity::class.java)
                    // The extra is the clicked row's volcano code, stored under the
                    // "VOLCANO_CODE" key.
                    intent.putExtra("VOLCANO_CODE", volcanoCode)
                    startActivity(intent)
                }
            }, context!!
        )

        eruptionWarningViewModel.eruptionWarningListData.observe(viewLifecycleOwner, Observer {
            val localeResources = LocaleResources.getLocalizeResources(context!!)
            // Connectivity is checked first, so while offline the no-connection message is shown
            // even if the LiveData holds earlier eruptions.
            if (eruptionWarningViewModel.getConnectedState()) {
                if (it!!.eruptions.isNotEmpty()) {
                    presenceContentsData(true)
                    // Sorts the new eruptions into the adapter held by the view model, then
                    // redraws the whole list; the !! throws if the adapter LiveData has no value
                    // yet.
                    eruptionWarningViewModel.eruptionWarningListAdapter.value!!.sortItemList(it.eruptions)
                    eruptionWarningList.adapter?.notifyDataSetChanged()
                } else {
                    presenceContentsData(false)
                    emptyOrErrorText.setText(localeResources.getString(R.string.disaster_func_mess10))
                }
            } else {
                presenceContentsData(false)
                emptyOrErrorText.setText(localeResources.getString(R.string.no_connect_internet))
            }
        })
        // The RecyclerView gets its layout manager and adapter only when the view model publishes
        // them, not directly here.
        eruptionWarningViewModel.linearLayoutManager.observe(viewLifecycleOwner, Observer {
            eruptionWarningList.layoutManager = it
        })

        eruptionWarningViewModel.eruptionWarningListAdapter.observe(viewLifecycleOwner, Observer {
            eruptionWarningList.adapter = it
        })
        // Only starts the request; results reach the list through the eruptionWarningListData
        // observer above.
        getEruptionWarningListData()
        finishInit = true
        return root
    }

    /**
     * Makes exactly one of the contents and no-contents containers visible; requireView throws if
     * called when the fragment has no view.
     */
    public fun presenceContentsData(presence: Boolean) {
        if (presence) {
            requireView().findViewById<LinearLayout>(R.id.eruptionContents)
                .setVisibility(View.VISIBLE)
            requireView().findViewById<RelativeLayout>(R.id.eruptionContentsNone)
                .setVisibility(View.GONE)
        } else {
            requireView().findViewById<LinearLayout>(R.id.eruptionContents).setVisibility(View.GONE)
            requireView().findViewById<RelativeLayout>(R.id.eruptionContentsNone)
                .setVisibility(View.VISIBLE)
        }

    }

    public fun getEruptionWarningListData() {
        eruptionWarningViewModel.getEruptionWarningData()
    }

    /**
     * Calls made before onCreateView finished are dropped, not queued.
     */
    public fun refresh() {
        if (finishInit) {
            getEruptionWarningListData()
        }
    }
}
