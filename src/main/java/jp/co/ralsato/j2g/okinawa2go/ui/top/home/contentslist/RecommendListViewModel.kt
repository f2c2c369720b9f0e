/*
 * Loads recommended contents from the device database in pages and publishes them through
 * LiveData. setup must run first, because it creates the adapter and the initial search condition
 * that each search reads with !!. initSearch starts a fresh, shuffled list, while nextSearch
 * merges the next page into the current one. Database work runs in GlobalScope, and results are
 * posted on the main thread.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RecommendListViewModel(application: Application) : BaseContentListViewModel(application) {

    private val _spotListAdapter = MutableLiveData<SpotListAdapter>()
    val spotListAdapter: LiveData<SpotListAdapter> = _spotListAdapter

    internal val _contentListData = MutableLiveData<List<ContentsListData>>()
    val contentListData: LiveData<List<ContentsListData>> = _contentListData

    private val _searchCondition = MutableLiveData<SearchCondition>()
    val searchCondition: LiveData<SearchCondition> = _searchCondition

    val context = getApplication<Application>()

    /**
     * initSearch resets offset to 0 and each nextSearch adds limit, so pages start at 0, 500, 1000
     * and so on.
     */
    val limit = 500
    var offset = 0

    /**
     * Sets the LiveData value directly, so it must be called on the main thread.
     */
    fun updateSearchCondition(searchCondition: SearchCondition) {
        _searchCondition.value = searchCondition
    }

    override fun setup() {
        _spotListAdapter.value =
            SpotListAdapter(getApplication())
        _searchCondition.value = SearchCondition(emptyList())
    }

    fun initSearch()
    {
        offset = 0

        initSearchImpl()
    }

    fun nextSearch()
    {
        offset += limit
        nextSearchImpl()
    }

    // 端末内のDBからコンテンツデータを取得(画面表示用サイズ分)
    private fun initSearchImpl() {

        GlobalScope.launch {
            // 最初に空にする
            spotListAdapter.value?.apply { viewHolderList = mutableListOf() }

            // 画面表示数分のデータを取得
            val result = RepositoryLocator.getInstance().spotRepository.getContentListDataFromInnerDBForRecommendAsync(offset, limit, searchCondition.value!!)
            // 1つずつに分解して配列を作成
            val detailListData = result.await().toList().shuffled()

            // UIスレッドで実行
            launch(Dispatchers.Main) {
                // LiveData values may only be set on the main thread, hence the switch.
                _contentListData.value = detailListData
            }
        }
    }

    // 端末内のDBからコンテンツデータを追加取得(無限スクロール時用)
    private fun nextSearchImpl() {
        GlobalScope.launch {
            // 画面表示数分のデータを取得
            val result = RepositoryLocator.getInstance().spotRepository.getContentListDataFromInnerDBForRecommendAsync(offset, limit, searchCondition.value!!)
            // 1つずつに分解して配列を作成
            val detailListData = result.await().toList()

            // If no first page has been published yet, the fetched rows are dropped.
            _contentListData.value?.let{
                var newListData = it.toMutableList()
                newListData.addAll(detailListData)

                GlobalScope.launch(Dispatchers.Main) {
                    // distinctBy keeps first occurrences, so existing [id1] plus new [id1, id2]
                    // gives [id1, id2], then ordered by distcos, largest first.
                    _contentListData.value = newListData.distinctBy { it.itemId }.sortedByDescending { it.distcos }
                }
            }
        }
    }

}
