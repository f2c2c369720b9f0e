/*
 * Keeps the list of search tags (free text, date range and category) as LiveData and keeps it in
 * step with the selection flags of the expandable category adapter. Additions and removals go
 * through addTagsAndSync and removeTagsAndSync, which update the list, flip the matching
 * subcategory isSelected flags and refresh the adapter. Both do nothing until _searchItems holds a
 * list, so updateSearchItems or a subclass's setup must run first. Subclasses can react to the
 * removal of a date tag through onRemovedDateTag.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.search.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListPopupData
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseViewModel
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchExpandableListAdapter
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.ISearchItem
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemCategory
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemDate
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemFreeText

/**
 * 他検索で共通の設定の検索の指定アイテムリストのステートを管理.
 */
open class BaseSearchViewModel(application: Application) : BaseViewModel(application) {

    val searchExpandableListAdapter: LiveData<SearchExpandableListAdapter> get() = _searchExpandableListAdapter
    protected val _searchExpandableListAdapter = MutableLiveData<SearchExpandableListAdapter>()
    /**
     * Copies into a new mutable list, because the add and remove paths later change the held list
     * in place.
     */
    fun updateSearchItems(searchItems: List<ISearchItem>) {
        _searchItems.value = searchItems.toMutableList()
    }

    /**
     * Publishes a filtered copy without any SearchItemDate; this path touches neither the adapter
     * nor onRemovedDateTag.
     */
    open fun removeDateTag() {
        _searchItems.value?.let { searchItems ->
            _searchItems.value =
                searchItems.filter { it !is SearchItemDate }.toMutableList()
        }
    }

    /**
     * 期間タグを追加
     */
    open fun addDateTag(searchItemDate: SearchItemDate) {
        addTagsAndSync(listOf(searchItemDate))
    }

    /**
     * Sends the whole current list through removeTagsAndSync, so selected subcategories are
     * cleared as well and the date hook fires if a date tag was present.
     */
    fun removeAllTag() {
        searchItems.value?.let { removeTagsAndSync(it) }
    }

    /**
     * タグにサブカテゴリが含まれてた場合にタグに紐づくサブカテゴリのポジションを返却。
     */
    fun expandGroupBySubcategories(searchItems: List<ISearchItem>): Set<Int> {
        val expandedGroupPosSet = mutableSetOf<Int>()
        val subcategories = searchItems.filterIsInstance<SearchItemCategory>()
        // With no category tags, the empty set is returned without scanning the adapter.
        if (subcategories.isEmpty()) return expandedGroupPosSet
        searchItems.forEach { item ->
            _searchExpandableListAdapter.value?.let { adapter ->
                adapter.subCategories.forEachIndexed { index, list ->
                    list.forEach {
                        // Every tag, not only category tags, is compared by id with each child;
                        // for example, a tag id found in subCategories[2] adds 2, and the set
                        // collapses repeats.
                        if (it.itemid == item.itemId) expandedGroupPosSet.add(index)
                    }
                }
            }
        }
        return expandedGroupPosSet
    }

    val searchItems: LiveData<MutableList<ISearchItem>> get() = _searchItems
    protected val _searchItems = MutableLiveData<MutableList<ISearchItem>>()

    open fun setup(searchCondition: SearchCondition) {
    }

    /**
     * カテゴリタグの表示/非表示同期をもって、タグ一覧に追加
     */
    fun addTagsAndSync(addSearchItems: List<ISearchItem>) {
        _searchItems.value?.let { previousSearchItems ->
            previousSearchItems.addAll(addSearchItems)
            // A null list means nothing is added; reassigning the same, already changed instance
            // is what makes LiveData notify observers.
            _searchItems.value = previousSearchItems
            addSearchItems.forEach { searchItem ->
                if (searchItem is SearchItemCategory) {
                    // 該当するサブカテゴリを選択状態にし変更を通知
                    _searchExpandableListAdapter.value?.let { adapter ->
                        adapter.subCategories.forEach { list ->
                            list.forEach { popUpData ->
                                if (searchItem.categoryId == popUpData.itemid) {
                                    popUpData.isSelected = true
                                }
                            }
                        }
                        // Runs once for each added category tag, setting subCategories again and
                        // calling notifyDataSetChanged.
                        updateExpandableList(null, adapter.subCategories)
                    }
                }
            }
        }
    }

    private fun removeTagsAndSync(removeSearchItems: List<ISearchItem>) {
        _searchItems.value?.let { previousSearchItems ->
            val needRemovedSearchItems = mutableListOf<ISearchItem>()
            var isIncludeDateTag = false
            // Matching is by itemId, so a freshly built item with the same id, as elementTap
            // creates, removes the stored one, and every duplicate of that id goes too.
            removeSearchItems.forEach {
                val removeItemId = it.itemId
                previousSearchItems.forEach { previousSearchItem ->
                    if (previousSearchItem.itemId == removeItemId) {
                        if (previousSearchItem is SearchItemDate) isIncludeDateTag = true
                        needRemovedSearchItems.add(previousSearchItem)
                    }
                }
            }
            // Matches are gathered first and removed afterwards, so the list is not changed while
            // it is being iterated.
            previousSearchItems.removeAll(needRemovedSearchItems)
            _searchItems.value = previousSearchItems
            needRemovedSearchItems.forEach { removedSearchItem ->
                // 該当するサブカテゴリを非選択状態にし変更を通知
                _searchExpandableListAdapter.value?.let { adapter ->
                    adapter.subCategories.forEach { list ->
                        list.forEach { popUpData ->
                            if (removedSearchItem.itemId == popUpData.itemid) {
                                popUpData.isSelected = false
                            }
                        }
                    }
                    updateExpandableList(null, adapter.subCategories)
                }
            }
            // Called after the new list has been published, so subclasses already see the list
            // without the date tag.
            if (isIncludeDateTag) onRemovedDateTag()
        }
    }

    open fun onRemovedDateTag() {
        // NOP 子クラスで実装
    }

    fun updateExpandableList(
        categories: List<ContentsListPopupData>?,
        subCategories: List<List<ContentsListPopupData>>?
    ) {
        // Returns quietly when there is no adapter; a null argument leaves that part of the
        // adapter unchanged.
        val searchExpandableListAdapter = _searchExpandableListAdapter.value ?: return
        categories?.let { searchExpandableListAdapter.categories = it }
        subCategories?.let { searchExpandableListAdapter.subCategories = it }
        searchExpandableListAdapter.notifyDataSetChanged()
    }

    protected fun createSearchItemCategory(data: ContentsListPopupData): SearchItemCategory {
        // The first matching branch wins, checking parentid or itemid; for example, parentid
        // "JALAN" with any itemid gives JALAN, and one extra numeric parentid also maps to SEASON.
        // Anything else falls to else, which builds the item without passing type.
        val categoryType = when {
            data.parentid == "GURUNAVI" || data.itemid == "GURUNAVI" ->
                SearchItemCategory.SearchItemCategoryType.GURUNAVI
            data.parentid == "JALAN" || data.itemid == "JALAN" ->
                SearchItemCategory.SearchItemCategoryType.JALAN
            data.parentid == "SEASONINFO" || data.itemid == "SEASONINFO" || data.parentid == "100005138" ->
                SearchItemCategory.SearchItemCategoryType.SEASON
            data.parentid == "FREEWIFI" || data.itemid == "FREEWIFI" ->
                SearchItemCategory.SearchItemCategoryType.FREEWIFI
            else -> return SearchItemCategory(
                itemId = data.itemid,
                displayText = data.name,
                categoryId = data.itemid,
                parentCategoryId = data.parentid
            )
        }

        return SearchItemCategory(
            itemId = data.itemid,
            displayText = data.name,
            categoryId = data.itemid,
            parentCategoryId = data.parentid,
            type = categoryType
        )
    }

    /**
     * True when the child is not yet selected, so a tap would add a tag; false when no adapter is
     * set.
     */
    fun isAddition(groupPosition: Int, childPosition: Int): Boolean {
        val searchExpandableListAdapter = _searchExpandableListAdapter.value ?: return false
        return !searchExpandableListAdapter.subCategories[groupPosition][childPosition].isSelected
    }

    fun elementTap(groupPosition: Int, childPosition: Int) {
        val searchExpandableListAdapter = _searchExpandableListAdapter.value ?: return
        // The flag is flipped first, then a tag built from the same data is added or removed; the
        // remove path sets isSelected to false again, which agrees with the flip.
        searchExpandableListAdapter.subCategories[groupPosition][childPosition].let { data ->
            data.isSelected = !data.isSelected

            if (data.isSelected) {
                addTagsAndSync(listOf(createSearchItemCategory(data)))
            } else {
                removeTagsAndSync(listOf(createSearchItemCategory(data)))
            }
        }
    }

    fun onTappedButtonTagRemove(tappedTagId: String, tagName: String) {
        // Returns when there is no list; an id with no match passes an empty list and changes
        // nothing.
        val removeSearchItem = searchItems.value?.filter {
            it.itemId == tappedTagId
        } ?: return

        removeTagsAndSync(removeSearchItem)
    }

    /**
     * タグに半角スペースor全角スペースなど区切り文字で区切られた文字列を１つづつタグにする
     */
    fun addFreeTextTag(freeText: String) {
        // Splits at each character of the class, so runs of spaces give empty pieces that are
        // dropped; for example, "a  b" gives tags a and b. Math.random strings serve as ids, so
        // repeated words still get separate tags.
        if (freeText.isNotEmpty()) {
            val searchItemFreeTextList =
                freeText.split("[$FULLWIDTH_SPACE| ]".toRegex())
                    .filter { it.isNotEmpty() }.map {
                        SearchItemFreeText(
                            itemId = Math.random().toString(), displayText = it
                        )
                    }
            addTagsAndSync(searchItemFreeTextList)
        }
    }

    fun removeTagByDelKey() {
        // Removes the newest tag, since additions are appended at the end; an empty or null list
        // does nothing.
        val lastTag = _searchItems.value?.lastOrNull() ?: return
        removeTagsAndSync(listOf(lastTag))
    }

    companion object {
        private const val FULLWIDTH_SPACE = "\u3000"
    }
}
