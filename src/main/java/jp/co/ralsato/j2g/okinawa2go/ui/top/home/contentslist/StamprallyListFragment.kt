/*
 * Shows the stamp-rally list in the base fragment's recyclerView. It wires the view to
 * StamprallyListViewModel through two LiveData streams, one carrying the adapter and one carrying
 * the rows, and it requests the data when the view is created and whenever notifyUpdate is called.
 * As the adapter's listener, it logs thumbnail taps and opens a detail screen chosen by each
 * entry's design type; footprint taps do nothing.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProviders

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.ui.modelcourse.ModelCourseDetailActivity
import jp.co.ralsato.j2g.okinawa2go.ui.stamprally.StampRallyDetailActivity

class StamprallyListFragment : BaseContentListFragment(), IUpdateable, ThumbnailOnClickListener {

    /**
     * Set in onCreateView; calling notifyUpdate before that throws an uninitialized-property
     * exception.
     */
    private lateinit var stamprallyListViewModel: StamprallyListViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        this.stamprallyListViewModel = ViewModelProviders.of(this).get(
            StamprallyListViewModel::class.java
        )
        // Must run before any list arrives, because the data observer below reads the adapter with
        // !! and would throw if no adapter had been set.
        this.stamprallyListViewModel.setup()
        // Attaches the adapter and makes this fragment its listener; both observers are tied to
        // the fragment's lifecycle, so updates stop once it is destroyed.
        this.stamprallyListViewModel.stamprallyListAdapter.observe(this) {
            recyclerView.adapter = it
            it.listener = this
        }
        // Copies each delivered list into the adapter and refreshes the whole view.
        this.stamprallyListViewModel.contentListData.observe(this) {
            val adapter = stamprallyListViewModel.stamprallyListAdapter.value!!
            adapter.contentsListDataArray = it
            recyclerView.adapter?.notifyDataSetChanged()
        }
        // Starts the first load only after both observers are registered, so the result has
        // someone to receive it.
        this.stamprallyListViewModel.updateInfo()
        return view
    }

    override fun notifyUpdate() {
        stamprallyListViewModel.updateInfo()
    }

    override fun onClickThumbnail(data: ContentsListData) {
        // Records the tap through AppLogger, using identifiers from the hosting activity, before
        // navigating.
        AppLogger.getInstance(baseActivity as Context).log(baseActivity.functionID, baseActivity.screenID, 1301, 1, baseActivity.dataType, baseActivity.screenID, null, null)
        // Design type 11 opens the stamp-rally detail screen, and 12 opens the same screen with an
        // extra flag added; any other value opens the model-course detail screen, still marked as
        // a stamp rally.
        when (data.stamprallyDesignType) {
            11 -> {
                val intent: Intent = Intent(activity, StampRallyDetailActivity::class.java).apply {
                    putExtra("extraTitle", data.title)
                    putExtra("extraContentsItemId", data.itemId)
                    putExtra("extraContentsIsStampRally", true)
                }
                startActivity(intent)
            }
            12 -> {
                val intent: Intent = Intent(activity, StampRallyDetailActivity::class.java).apply {
                    putExtra("extraTitle", data.title)
                    putExtra("extraContentsItemId", data.itemId)
                    putExtra("extraContentsIsStampRally", true)
                    putExtra("extraContentsIsYurucharaStampRally", true)
                }
                startActivity(intent)
            }
            else -> {
                val intent: Intent = Intent(activity, ModelCourseDetailActivity::class.java).apply {
                    putExtra("extraTitle", data.title)
                    putExtra("extraContentsIsStampRally", true)
                    putExtra("extraContentsItemId", data.itemId)
                }
                startActivity(intent)
            }
        }
    }

    /**
     * Left empty, because this adapter hides the footprint button.
     */
    override fun onClickFootprint(isFootprint: Boolean, data: ContentsListData) {}
}
