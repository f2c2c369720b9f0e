/*
 * Shows the model course list. It creates its ViewModel and calls setup to build the adapter, then
 * observes the adapter and the list data, and finally triggers the first load. The adapter
 * observer attaches the adapter to the recycler view and registers this fragment as its thumbnail
 * listener. The data observer pushes each new list into that adapter. notifyUpdate reloads the
 * list, and a thumbnail tap logs the event and opens the course detail screen.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.ui.modelcourse.ModelCourseDetailActivity

class ModelCourseListFragment : BaseContentListFragment(), IUpdateable, ThumbnailOnClickListener {
    private lateinit var modelCourseListViewModel: ModelCourseListViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        modelCourseListViewModel = ViewModelProviders.of(this).get(ModelCourseListViewModel::class.java)
        // setup must come before the observers, because the data observer dereferences the adapter
        // value with !! and would throw if no adapter had been set yet.
        modelCourseListViewModel.setup()

        modelCourseListViewModel.modelCourseListAdapter.observe(this, Observer {
            recyclerView.adapter = it
            it.listener = this
        })

        modelCourseListViewModel.contentListData.observe(this, Observer {
            // Each emission replaces the whole list and forces a full redraw rather than
            // item-level updates.
            modelCourseListViewModel.modelCourseListAdapter.value!!.contentsListDataArray = it
            recyclerView.adapter?.notifyDataSetChanged()
        })

        // The load starts only after both observers are registered, so its result reaches the
        // adapter.
        modelCourseListViewModel.updateInfo()

        return view
    }

    override fun notifyUpdate() {
        modelCourseListViewModel.updateInfo()
    }

    override fun onClickThumbnail(data: ContentsListData) {
        // The log entry takes its function, screen and data type IDs from the hosting activity.
        AppLogger.getInstance(this.baseActivity).log(this.baseActivity.functionID,
                this.baseActivity.screenID,
                1301,
                1,
                        this.baseActivity.dataType,
                        this.baseActivity.screenID,
                        null, null)

        // 内部遷移
        val intent = Intent(activity, ModelCourseDetailActivity::class.java)
        // Only the title and item id are passed to the detail screen.
        intent.putExtra("extraTitle", data.title)
        intent.putExtra("extraContentsItemId", data.itemId)
        startActivity(intent)
    }

    /**
     * No handling is needed here, since ModelCourseListAdapter hides the footprint button.
     */
    override fun onClickFootprint(isFootprint: Boolean, data: ContentsListData) {
    }
}
