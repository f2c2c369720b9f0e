/*
 * Shows the notice list in a RecyclerView whose layout manager and adapter come from
 * NoticeViewModel through LiveData. onCreateView first hands a click listener to the ViewModel,
 * then registers observers tied to the view lifecycle, and then starts the fetch. The list
 * observer hides the progress bar, toggles the empty-list message and refreshes the adapter.
 * Tapping a notice logs its id, title and URL and opens the URL in an overlay web view activity.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.ui.notice.NoticeOverlayWebViewActivity
import jp.co.ralsato.j2g.okinawa2go.ui.notice.NoticeViewModel

class AppNotificationFragment : BaseTopFragment() {
    /**
     * ViewModel
     */
    private lateinit var noticeViewModel: NoticeViewModel

    /**
     * [RecyclerView] お知らせ一覧
     */
    private lateinit var noticeHistoryList: RecyclerView

    /**
     * お知らせなしの場合のメッセージ
     */
    private lateinit var noNoticeMessage: View

    /**
     * progress bar
     */
    private lateinit var noticeProgressBar: ProgressBar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.activity_notice_history, container, false)
        // お知らせ一覧を設定する
        noticeHistoryList = view.findViewById(R.id.notice_history_list)
        noNoticeMessage = view.findViewById(R.id.no_notice_text)

        // Scoped to this fragment, so the ViewModel, and the adapter it holds, outlive
        // configuration changes for as long as the fragment exists.
        noticeViewModel = ViewModelProvider(this).get(NoticeViewModel::class.java)
        val itemClickListenerCallback = object : NoticeViewModel.NoticeListViewHolder.ItemClickListener {
            override fun onItemClick(view: View, position: Int, urlString: String) {
                // Reads the item by position from the adapter's current list rather than using
                // urlString. The !! calls throw if the adapter or its list is null.
                val item = noticeViewModel.noticeListAdapter.value!!.itemList.list!![position]
                val code = item.id
                val info = item.title
                var url = item.url
                val map: MutableMap<String, String> = HashMap()
                map["REMARKS_CODE"] = code
                map["REMARKS_INFO"] = info
                map["REMARKS_URL"] = url
                map["WEB_SITE_TYPE"] = Integer.toString(5)
                AppLogger.getInstance(requireActivity()).log(113, 1822,
                    1613, 1, 113, 1822, null, map)

                val intent = Intent(requireActivity(), NoticeOverlayWebViewActivity::class.java)
                intent.putExtra("extraNoticeInfo", url)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // SINGLE_TOP reuses the overlay if it is already on top, and
                // overridePendingTransition(0, 0) turns off the opening animation.
                startActivityForResult(intent, 100)
                requireActivity().overridePendingTransition(0, 0)
            }
        }
        // Runs before fetchNoticeListData, so the ViewModel holds the click callback before any
        // data arrives.
        noticeViewModel.setup(itemClickListenerCallback, requireActivity())


        // These observers use the fragment's view lifecycle as owner, so they live as long as
        // this fragment's view.
        noticeViewModel.noticeListData.observe(viewLifecycleOwner,  {notice ->
            view.findViewById<ProgressBar>(R.id.noticeProgressBar).visibility = View.GONE
            // A null or empty list shows the no-notice message; an empty list also clears the
            // adapter's previous items.
            if (notice.list.isNullOrEmpty()) {
                this.noNoticeMessage.visibility = View.VISIBLE
                if (notice.list != null) {
                    noticeViewModel.noticeListAdapter.value?.let {
                        it.itemList = notice
                        it.notifyDataSetChanged()
                    }
                }
            } else {
                this.noNoticeMessage.visibility = View.GONE
                // Throws if the adapter LiveData has no value yet when a non-empty list arrives.
                noticeViewModel.noticeListAdapter.value!!.itemList = notice
                // Notifies the ViewModel's adapter, which the noticeListAdapter observer attaches
                // to the list.
                noticeViewModel.noticeListAdapter.value!!.notifyDataSetChanged()
            }
        })

        noticeViewModel.linearLayoutManager.observe(viewLifecycleOwner,  { layoutManager ->
            noticeHistoryList.layoutManager = layoutManager
        })

        noticeViewModel.noticeListAdapter.observe(viewLifecycleOwner,  { adapter ->
            noticeHistoryList.adapter = adapter
        })

        // The layout's paging button stays hidden on this screen.
        view.findViewById<Button>(R.id.noticePagingButton).visibility = View.GONE
        // Results arrive through the noticeListData observer registered above.
        noticeViewModel.fetchNoticeListData()

        return view
    }

    /**
     * get FunctionID
     * @return FunctionID
     */
    override fun getFunctionID(): Int {
        // These fixed IDs replace the -1 defaults of BaseTopFragment for this screen.
        return 113
    }

    /**
     * get DataType
     * @return DataType
     */
    override fun getDataType(): Int {
        return 113
    }

    /**
     * get ScreenID
     * @return ScreenID
     */
    override fun getScreenID(): Int {
        return 2300
    }
}
