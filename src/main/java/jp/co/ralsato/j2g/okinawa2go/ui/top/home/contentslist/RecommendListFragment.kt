/*
 * Shows the recommended contents list. On view creation it builds the view model, binds its
 * adapter to the recycler view, and reruns the search whenever the search condition changes. Rows
 * arrive through the view model's contentListData and are copied into the adapter, which then
 * redraws in full. Taps on a thumbnail or footprint button come back here as the adapter's
 * listener and are logged with the item's title and ID; a thumbnail tap also opens the detail
 * screen.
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
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.DetailActivity
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition

class RecommendListFragment : BaseContentListFragment(), ISearchable,
    ThumbnailOnClickListener {

    /**
     * Assigned in onCreateView, so calling onChangeSearchCondition before that throws because the
     * property is still uninitialized.
     */
    private lateinit var recommendListViewModel: RecommendListViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        recommendListViewModel = ViewModelProviders.of(this).get(RecommendListViewModel::class.java)
        // setup must run before the observers below, because it creates the adapter that the list
        // observer dereferences with !! and that receives this fragment as listener.
        recommendListViewModel.setup()

        val detailListObserver = Observer<SpotListAdapter> { recyclerView.adapter = it }
        recommendListViewModel.spotListAdapter.observe(viewLifecycleOwner, detailListObserver)

        val detailListDataObserver = Observer<List<ContentsListData>> {
            recommendListViewModel.spotListAdapter.value!!.contentsListDataArray = it
            recyclerView.adapter?.notifyDataSetChanged()
        }
        recommendListViewModel.contentListData.observe(viewLifecycleOwner, detailListDataObserver)

        recommendListViewModel.spotListAdapter.value?.listener = this

        // Each new condition, including the empty one set just below, restarts paging from offset
        // 0 through initSearch.
        recommendListViewModel.searchCondition.observe(viewLifecycleOwner, Observer {
            recommendListViewModel.initSearch()
        })
        recommendListViewModel.updateSearchCondition(SearchCondition(emptyList()))

        return view
    }

    override fun onChangeSearchCondition(searchCondition: SearchCondition) {
        recommendListViewModel.updateSearchCondition(searchCondition)
    }

    // 画像一覧部分の画像タップクリックイベント
    override fun onClickThumbnail(data: ContentsListData) {
        // アプリログ
        AppLogger.getInstance(baseActivity).log(
            baseActivity.functionID,
            baseActivity.screenID,
            1016,
            1,
            baseActivity.dataType,
            baseActivity.screenID,
            null,
            getParamsForLog(data)
        )

        // コンテンツ詳細へ遷移
        data.searchableType = 0

        // The item ID, searchableType (set to 0 just above) and searchText are passed as extras
        // under these keys.
        val intent = Intent(activity, DetailActivity::class.java).apply {
            putExtra("extraContentsItemId", data.itemId)
            putExtra("extraContentsSearchType", data.searchableType)
            putExtra("extraContentsSearchText", data.searchText)
        }
        startActivity(intent)
    }

    // 足あとボタンタップクリックイベント
    override fun onClickFootprint(isFootprint: Boolean, data: ContentsListData) {
        // アプリロガー
        if (isFootprint) {
            // The two branches differ only in event code: 1019 when isFootprint is true, 1018 when
            // it is false.
            AppLogger.getInstance(baseActivity).log(
                baseActivity.functionID,
                baseActivity.screenID,
                1019,
                1,
                baseActivity.dataType,
                baseActivity.screenID,
                null,
                getParamsForLog(data)
            )
        } else {
            AppLogger.getInstance(baseActivity).log(
                baseActivity.functionID,
                baseActivity.screenID,
                1018,
                1,
                baseActivity.dataType,
                baseActivity.screenID,
                null,
                getParamsForLog(data)
            )
        }
    }

    // アプリロガー用パラメータ生成
    private fun getParamsForLog(data: ContentsListData): MutableMap<String, String> {
        // Yields exactly two entries: CONTENT_NAME holds the title and SPOT_ID holds the item ID.
        val params = mutableMapOf<String, String>()
        params["CONTENT_NAME"] = data.title
        params["SPOT_ID"] = data.itemId
        return params
    }

    /**
     * Empty body, so reaching the end of the list fetches no further page.
     */
    override fun notifyScrollToBottom() {

    }
}
