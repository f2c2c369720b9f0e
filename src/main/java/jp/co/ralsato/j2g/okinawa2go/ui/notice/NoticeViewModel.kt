/*
 * Holds the state for a notice list screen. setup creates the RecyclerView adapter and a vertical
 * layout manager and publishes both through LiveData. fetchNoticeListData loads notices for the
 * app's language code and publishes the result as noticeListData. The adapter draws only from its
 * own itemList, which starts as an empty Notice, and nothing here copies noticeListData into it,
 * so the observer must assign it and refresh the list. A row tap resolves the tapped view to its
 * adapter position and hands that row's url to the listener.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.notice

import android.app.Application
import android.content.Context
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
import jp.co.ralsato.j2g.okinawa2go.model.data.Notice
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NoticeViewModel(application: Application) : BaseViewModel(application) {

    /*
    ** LinearLayoutManager
     */
    private val _linearLayoutManager = MutableLiveData<LinearLayoutManager>()
    val linearLayoutManager: LiveData<LinearLayoutManager>
        get() = _linearLayoutManager

    /*
    ** NoticeListAdapter
     */
    private val _noticeListAdapter = MutableLiveData<NoticeListAdapter>()
    val noticeListAdapter: LiveData<NoticeListAdapter>
        get() = _noticeListAdapter

    /*
    ** お知らせリストの表示データ
     */
    private val _noticeListData = MutableLiveData<Notice>()
    val noticeListData: LiveData<Notice>
        get() = _noticeListData

    inner class NoticeListAdapter(private val context: Context, private val itemClickListener: NoticeViewModel.NoticeListViewHolder.ItemClickListener) : RecyclerView.Adapter<NoticeViewModel.NoticeListViewHolder>() {

        /**
         * Set only while the adapter is attached, so the click handler can map a view to a
         * position; after detaching, taps are ignored.
         */
        private var mRecyclerView: RecyclerView? = null
        var itemList = Notice()

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)
            mRecyclerView = recyclerView
        }

        override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
            super.onDetachedFromRecyclerView(recyclerView)
            mRecyclerView = null
        }

        override fun getItemCount(): Int {
            // A null or empty list yields 0 rows, so the initial empty Notice shows nothing; a
            // list of 3 notices gives 3.
            return if (itemList.list != null && itemList.list!!.any())
            {
                itemList.list!!.size
            }
            else 0
        }

        override fun onBindViewHolder(holder: NoticeViewModel.NoticeListViewHolder, position: Int) {
            // The `!!` relies on getItemCount returning 0 for a null list, so binding only happens
            // once the list exists; limit_fr fills the date column.
            holder.dateTextView.text = itemList.list!![position].limit_fr
            holder.titleTextView.text = itemList.list!![position].title
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoticeViewModel.NoticeListViewHolder {
            var view = LayoutInflater.from(context).inflate(R.layout.list_item_notice_history, parent, false)

            // リスト選択 リスナー
            view.setOnClickListener { view ->
                mRecyclerView?.let {
                    // The position is looked up at tap time rather than captured when the holder
                    // is created, because recycled holders move between rows.
                    val position = it.getChildAdapterPosition(view)
                    // NO_POSITION occurs while the view is being removed or laid out; skipping it
                    // avoids indexing the list with -1.
                    if (position != RecyclerView.NO_POSITION) {
                        itemClickListener.onItemClick(view, position, itemList.list!![position].url)
                    }
                }
            }
            return NoticeListViewHolder(view)
        }
    }

    // 画面設定
    fun setup(listener: NoticeListViewHolder.ItemClickListener, context: Context) {
        // The adapter inflates rows with the caller's context, while the layout manager is built
        // from the Application context.
        _noticeListAdapter.value = NoticeListAdapter(context, listener)
        _linearLayoutManager.value = LinearLayoutManager(getApplication<Application>(), LinearLayoutManager.VERTICAL, false)
    }

    class NoticeListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // 表示タイトル
        val titleTextView: TextView = view.findViewById(R.id.list_item_notice_history_title)
        // 表示日付
        val dateTextView : TextView = view.findViewById(R.id.list_item_notice_history_date)

        interface ItemClickListener {
            fun onItemClick(view: View, position: Int, urlString: String)
        }
    }

    // コルーチンでお知らせリストを取得する
    fun fetchNoticeListData() {
        // 対応言語取得
        val langCode = AppEnvironment(getApplication<Application>()).getLangCode()
        // The language code is read before launching. Running on the main dispatcher lets await
        // suspend without blocking and lets the result be assigned with value.
        GlobalScope.launch(Dispatchers.Main) {
            val repository = RepositoryLocator.getInstance().getNoticeRepository()
            val noticeList = repository.getNotice(langCode)
            _noticeListData.value = noticeList.await()
        }
    }
}
