/*
 * Shows the notice history as a list supplied by NoticeViewModel and opens a tapped notice in
 * NoticeOverlayWebViewActivity. onCreate wires the views, registers LiveData observers for the
 * list data, layout manager and adapter, and then asks the view model to fetch. A tap logs the
 * click and starts the overlay for a result with request code 100. onActivityResult passes an OK
 * result from that overlay back to this screen's caller and closes.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.notice

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity
import jp.co.ralsato.j2g.okinawa2go.util.URLSchemeAnalysis

class NoticeHistoryActivity: BaseActivity() {

    private lateinit var noticeHistoryList: RecyclerView

    private lateinit var noticeViewModel: NoticeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activity = this

        setContentView(R.layout.activity_notice_history)

        noticeHistoryList = findViewById(R.id.notice_history_list)

        noticeViewModel = ViewModelProviders.of(this).get(NoticeViewModel::class.java)

        // Looks up the tapped notice by position in the adapter's current item list. The !! calls
        // throw if the adapter or its list is not set, so position must index that list.
        val itemClickListener = object : NoticeViewModel.NoticeListViewHolder.ItemClickListener {
            override fun onItemClick(view: View, position: Int, urlString: String) {

                val notice = noticeViewModel.noticeListAdapter.value!!.itemList.list!![position]
                val noticeCode = notice.id
                val title = notice.title
                val url = notice.url

                // お知らせ（履歴）クリックログ出力
                val noticeMap = HashMap<String, String>().apply {
                    put(AppLogger.REMARKS_CODE, noticeCode)
                    put(AppLogger.REMARKS_INFO, title)
                    put(AppLogger.REMARKS_URL, url)
                    put(AppLogger.WEB_SITE_TYPE, Integer.toString(5))
                }

                AppLogger.getInstance(this@NoticeHistoryActivity).log(
                        getFunctionID(),
                        getScreenID(),
                        1613,
                        1, getDataType(),
                        getScreenID(),
                        null,
                        noticeMap
                )

                // With SINGLE_TOP, an overlay already on top receives the URL in onNewIntent
                // instead of starting again. Request code 100 is what onActivityResult checks, and
                // the zero transitions suppress the open animation.
                val intent = Intent(this@NoticeHistoryActivity, NoticeOverlayWebViewActivity::class.java)
                intent.putExtra("extraNoticeInfo", url)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivityForResult(intent, 100)
                overridePendingTransition(0, 0)
            }

        }

        noticeViewModel.setup(itemClickListener, this)
        noticeViewModel.noticeListData.observe(this, Observer { notice ->
            findViewById<ProgressBar>(R.id.noticeProgressBar).visibility = View.GONE
            if (notice.list.isNullOrEmpty()) {
                findViewById<View>(R.id.no_notice_text).visibility = View.VISIBLE
            } else {
                // Swaps the adapter's item list in place and redraws all rows. This needs the
                // adapter LiveData to already hold a value.
                noticeViewModel.noticeListAdapter.value!!.itemList = notice
                noticeHistoryList.adapter!!.notifyDataSetChanged()
            }
        })

        // The layout manager and adapter arrive through LiveData, so the RecyclerView gets them
        // whenever the view model publishes them.
        noticeViewModel.linearLayoutManager.observe(this, Observer { layoutManager ->
            noticeHistoryList.layoutManager = layoutManager
        })

        noticeViewModel.noticeListAdapter.observe(this, Observer { adapter ->
            noticeHistoryList.adapter = adapter
        })

        val closeButton = findViewById<Button>(R.id.notice_history_close_button)
        closeButton.setOnClickListener {
            super.onBackPressed()
            activity.finish()
        }

        // The fetch is started only after every observer above is attached.
        noticeViewModel.fetchNoticeListData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Twitter連携からの復帰時はここの処理を行う
        if (URLSchemeAnalysis.requestTwitter) {
            URLSchemeAnalysis.twitterResult(301, 401, this)
        } else {
            if (resultCode != Activity.RESULT_OK) {
                return
            }
            // An OK result from the overlay, such as one set by its gotoTop, is forwarded to this
            // activity's caller when it carries data. This screen closes either way.
            if (requestCode == 100) {
                if (data != null) {
                    setResult(Activity.RESULT_OK, data)
                }
                finish()
            }
        }
    }

    override fun getDataType(): Int {
        // データタイプ：お知らせ
        return 113
    }

    /**
     * Data type and function ID share the value 113. All three IDs are passed to AppLogger on each
     * click.
     */
    override fun getFunctionID(): Int {
        return 113
    }

    override fun getScreenID(): Int {
        // 1822: お知らせ履歴
        return 1822
    }
}
