/*
 * Builds the event search list from a single fixed event-info group, whose children are the event
 * categories for a date range with a synthetic "EVENT" entry placed first. setup fetches on a
 * background scope and then creates a new adapter on the main thread. updateCategories refetches,
 * restores selections from the condition and passes the data to updateExpandableList instead of
 * making an adapter. Both use the condition's dates, or today's yyyyMMdd string for both ends when
 * no date is set. The shared scope is cancelled in onCleared, which stops any pending fetch.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.search.viewmodel

import android.app.Application
import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListPopupData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchExpandableListAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 *
 * イベントモードの検索ViewModel
 *
 *
 * @param application アプリケーションクラスのインスタンス
 */
class EventSearchViewModel(application: Application, val context: Context) : BaseSearchViewModel(application) {

    /** Scope for category fetches, cancelled when this ViewModel is cleared. */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * 条件選択用リスト、項目を設定します。
     *
     * @param searchCondition 選択したタグ {@link SearchCondition }
     *
     */
    override fun setup(searchCondition: SearchCondition) {
        super.setup(searchCondition)
        // ExpandableListの項目を設定
        _searchItems.value = ArrayList()
        // The fetch runs on Dispatchers.Default, so setup returns before the adapter exists and
        // the tags are synced only after the fetch completes.
        scope.launch {
            // カテゴリーと紐づくサブカテゴリーの意味のタイトルリスト(groupPopupList)
            // カテゴリーと紐づくサブカテゴリーのリスト(childrenPopupList)

            // カテゴリー
            val groupPopupList: MutableList<ContentsListPopupData> = ArrayList()
            // The single placeholder group only needs its name, and because it is the only
            // element, the loop below runs exactly once.
            val data = ContentsListPopupData()
            data.displayName = ""
            data.itemid = ""
            data.parentid = ""
            data.name = context.resources.getString(R.string.detail_category_eventinfo)
            groupPopupList.add(data)

            // サブカテゴリーコンテンツ用
            val childrenPopupList: MutableList<List<ContentsListPopupData>> = ArrayList()

            // カテゴリーに紐づくサブカテゴリー検索
            for (eventCategory in groupPopupList) {

                // カテゴリーに紐づくサブカテゴリー検索(coroutine)
                var fromDate: String = getTodayAsString()
                // Both ends default to today, so without a date the query covers a single day with
                // from and to equal.
                var toDate: String = getTodayAsString()
                val date = searchCondition.date
                if (date != null) {
                    fromDate = date.fromDateAsString
                    toDate = date.toDateAsString
                }

                val categoryPopupList = RepositoryLocator.instance.eventRepository.getEventCategoryListAsync(fromDate, toDate).await()

                val listStarter: MutableList<ContentsListPopupData> = categoryPopupList.toMutableList()
                val categoryStarter = ContentsListPopupData()

                // The starter's count is the sum of all fetched counts: for example, counts 3, 5
                // and 2 give 10, and an empty result gives 0.
                var count = 0
                for (ev in listStarter) {
                    count += ev.count
                }

                categoryStarter.count = count
                categoryStarter.displayName = context.resources.getString(R.string.str10_4)
                categoryStarter.parentid = ""
                // The starter uses itemid "EVENT" and is inserted at index 0, so it comes before
                // the fetched categories in the child list.
                categoryStarter.itemid = "EVENT"
                categoryStarter.name = eventCategory.name
                listStarter.add(0, categoryStarter)

                childrenPopupList.add(listStarter)


            }

            // The adapter creation and the .value assignment are moved to Dispatchers.Main so they
            // run on the main thread after the background fetch.
            scope.launch(Dispatchers.Main) {
                // adapter生成
                val adapter = SearchExpandableListAdapter(getApplication(), groupPopupList.toList(), childrenPopupList)
                _searchExpandableListAdapter.value = adapter
                // 所持するタグと同期
                addTagsAndSync(searchCondition.searchItems)
             }
        }
    }

    /**
     * This rebuilds the list asynchronously with the condition's dates. Items matching a chosen
     * category are reselected, and the result goes through updateExpandableList rather than a new
     * adapter.
     */
    fun updateCategories(searchCondition: SearchCondition) {
        // This coroutine starts on the main thread and suspends at await instead of blocking, so
        // updateExpandableList is called on the main thread.
        scope.launch(Dispatchers.Main) {

            val groupPopupList: MutableList<ContentsListPopupData> = ArrayList()
            val data = ContentsListPopupData()
            data.displayName = ""
            data.itemid = ""
            data.parentid = ""
            data.name = getApplication<Application>().getString(R.string.detail_category_eventinfo)
            groupPopupList.add(data)

            // サブカテゴリーコンテンツ用
            val childrenPopupList: MutableList<List<ContentsListPopupData>> = ArrayList()

            // カテゴリーに紐づくサブカテゴリー検索
            for (eventCategory in groupPopupList) {

                // カテゴリーに紐づくサブカテゴリー検索(coroutine)
                var fromDate: String = getTodayAsString()
                var toDate: String = getTodayAsString()
                val date = searchCondition.date
                if (date != null) {
                    fromDate = date.fromDateAsString
                    toDate = date.toDateAsString
                }

                val categoryPopupList = RepositoryLocator.instance.eventRepository.getEventCategoryListAsync(fromDate, toDate).await()

                val listStarter: MutableList<ContentsListPopupData> = categoryPopupList.toMutableList()
                val categoryStarter = ContentsListPopupData()

                var count = 0
                for (ev in listStarter) {
                    count += ev.count
                }

                categoryStarter.count = count
                categoryStarter.displayName = getApplication<Application>().resources.getString(R.string.str10_4)
                categoryStarter.parentid = ""
                categoryStarter.itemid = "EVENT"
                categoryStarter.name = eventCategory.name
                listStarter.add(0, categoryStarter)

                // 選択状態を戻す
                listStarter.forEach { item ->
                    searchCondition.category.forEach {
                        if (item.itemid == it.categoryId) {
                            item.isSelected = true
                        }
                    }
                }

                childrenPopupList.add(listStarter)

                // This call sits inside the loop, so it runs once per group, which is a single
                // update for the one placeholder group.
                updateExpandableList(groupPopupList, childrenPopupList)
            }
        }
    }

    /**
     * The categories are rebuilt from the tags that remain after the date tag is removed, and
     * nothing happens if searchItems has no value.
     */
    override fun onRemovedDateTag() {
        val currentItems = searchItems.value
        currentItems?.let {
            updateCategories(SearchCondition(it))
        }
    }

    /**
     * Cancelling the scope stops in-flight fetches and any main-thread updates that are still
     * pending for this view model.
     */
    override fun onCleared() {
        super.onCleared()
        scope.cancel()
    }

    /**
     * 規定日付フォーマット(yyyyMMdd)で本日日付を取得します
     *
     * @return "本日(yyyyMMdd)"
     */
    private fun getTodayAsString(): String {
        return getYMDValue(Date(System.currentTimeMillis()))
    }

    /**
     * 指定日付を規定フォーマットで取得します
     *
     * @param date 取得したい日付
     * @return "日付(date)"
     */
    private fun getYMDValue(date: Date): String {
        // Locale.ROOT keeps the yyyyMMdd output independent of the device locale, and a new
        // formatter is created on each call.
        return SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(date)
    }

    /**
     * [EventSearchViewModel]のfactory
     * @property context 文字列リソース取得用の[Context]
     */
    class Factory(private val application: Application, private val context: Context) : ViewModelProvider.Factory {
        @Suppress("unchecked_cast")
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // The requested class is not inspected. The stored application and context are always
            // passed to a new EventSearchViewModel.
            return EventSearchViewModel(application, context) as T
        }
    }
}
