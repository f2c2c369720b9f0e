/*
 * Configures the shared search screen for an extra tab identified by a category id passed in the
 * intent. setupViewModel hands that id to ExTabSearchViewModel, asks the spot repository whether
 * it is a child category, and seeds the condition either from the intent or from a single item
 * built from the id. setupView then hides the calendar, hides the category area for child
 * categories and expands the first group when the adapter arrives. sendSearchLog blocks on the
 * repository's category list and writes one AppLogger entry per selected category, choosing the
 * name fields by category type.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.search.activity

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.lifecycle.ViewModelProviders

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListPopupData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemCategory
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemDate
import jp.co.ralsato.j2g.okinawa2go.ui.search.viewmodel.ExTabSearchViewModel

import kotlinx.coroutines.runBlocking

class ExTabSearchActivity : BaseSearchActivity() {

    /**
     * Set in setupViewModel and read in setupView, so it reflects the repository check only if
     * setupViewModel has run first; it starts false and is only ever switched on.
     */
    private var isChildCategory: Boolean = false

    override fun setupViewModel() {
        val viewModelFactory = ExTabSearchViewModel.Factory(application, this)
        searchViewModel = ViewModelProviders.of(this, viewModelFactory)[ExTabSearchViewModel::class.java]

        val condition = intent.getSerializableExtra(KEY_SEARCH_CONDITION) as SearchCondition?
        val exTabCategoryId = intent.getStringExtra(KEY_EX_TAB_CATEGORY_ID)
        if (exTabCategoryId != null) {
            (searchViewModel as ExTabSearchViewModel).setExTabSearchCategoryID(exTabCategoryId)
            // Only a non-parent id triggers the lookup, and runBlocking waits on the async call so
            // the flag is decided before setupViewModel returns. The id counts as a child category
            // only when the season parent list for the current language code comes back empty.
            if (!RepositoryLocator.getInstance().getSpotRepository().isParentCategoryID(exTabCategoryId)) {
                runBlocking {
                    // 子カテゴリ
                    val parentCategories = RepositoryLocator.getInstance().getSpotRepository()
                        .getSeasonInfoParentCategoriesAsync(
                            AppEnvironment(application).getLangCode()
                        ).await()

                    if (parentCategories.isEmpty()) {
                        isChildCategory = true
                    }
                }
            }
        }

        // The test_child_season extra can force the flag on but never clears a value already set.
        isChildCategory = isChildCategory || intent.getBooleanExtra("test_child_season", false)

        // A condition with items takes priority; an absent or empty condition falls back to one
        // NONE-type item built from the tab id, and when there is no tab id either, setup is not
        // called here.
        if (condition != null && condition.getSearchItems().isNotEmpty()) {
            searchViewModel.setup(condition)
        }else{
            val exTabCategoryId = intent.getStringExtra(KEY_EX_TAB_CATEGORY_ID)
            if (exTabCategoryId != null) {
                searchViewModel.setup(SearchCondition(
                    listOf(SearchItemCategory(
                        exTabCategoryId,
                        "",
                        exTabCategoryId,
                        "0",
                        SearchItemCategory.SearchItemCategoryType.NONE
                    ))
                ))
            }
        }
    }

    override fun setupView() {
        super.setupView()
        findViewById<ViewGroup>(R.id.calendar_field_layout).visibility = View.GONE

        // The category frame is removed from the layout, while the list is made INVISIBLE and so
        // still keeps its space.
        if (isChildCategory) {
            findViewById<FrameLayout>(R.id.category_field_base).visibility = View.GONE
            expandableListView.visibility = View.INVISIBLE
        }

        // The first group is expanded only when the emitted adapter has sub-categories, so
        // expandGroup(0) never runs on an adapter without any.
        searchViewModel.searchExpandableListAdapter.observe(this) {
            if (it.subCategories.size > 0) {
                expandableListView.expandGroup(0) // 最初にカテゴリーを展開
            }
        }
    }

    override fun sendSearchLog(
        freeWord: String?,
        searchItemCategories: List<SearchItemCategory>?,
        searchItemDate: SearchItemDate?
    ) {
        val resources = resources

        // The category list is fetched once per call and reused to resolve parent names for every
        // NONE-type item. The call blocks until it arrives, and a null category list writes no
        // entries.
        runBlocking {
            val parentCategoryListPopupData =
                RepositoryLocator.getInstance().getSpotRepository().getCategoriesAsync().await()

            searchItemCategories?.let { categoryList ->
                categoryList.forEach { category ->
                    val logParams = LinkedHashMap<String, String>()

                    freeWord?.let { keyword ->
                        logParams["SEARCH_FREEWORD"] = keyword
                    }

                    // Each type fills different fields, and an item whose parent id is null, or
                    // whose type reaches the else branch, is logged with at most SEARCH_FREEWORD.
                    // For NONE, a parent id of "0" marks a top-level item that logs its own id.
                    // Any other parent id adds the parent's name from the fetched list, with that
                    // id as REMARKS_CODE; for example, parent "12" with a list entry whose itemid
                    // is "12" puts that entry's name in CATEGORY_NAME2.
                    when (category.getType()) {
                        SearchItemCategory.SearchItemCategoryType.NONE ->
                            category.getParentCategoryId()?.let {parentCategoryId ->
                                if (parentCategoryId == "0") {
                                    // 親カテゴリ > カテゴリーは親カテゴリのみ
                                    logParams["CATEGORY_NAME1"] =
                                        category.getDisplayText()
                                    logParams["CATEGORY_ID"] =
                                        category.getCategoryId()
                                } else {
                                    // 親カテゴリ > カテゴリー名(CATEGORY_NAME2)
                                    // カテゴリー名(CATEGORY_NAME1)
                                    logParams["CATEGORY_NAME1"] =
                                        category.getDisplayText()
                                    logParams["CATEGORY_NAME2"] =
                                        getParentCategoryNameFromId(parentCategoryId, parentCategoryListPopupData)

                                    logParams["REMARKS_CODE"] = parentCategoryId
                                    logParams["CATEGORY_ID"] = category.getCategoryId()
                                }
                            }
                        // GURUNAVI, JALAN and SEASON share one pattern. A top-level item logs its
                        // own display text, while a child logs a fixed group name in
                        // CATEGORY_NAME1 and the item's text in CATEGORY_NAME2. CATEGORY_ID, and
                        // REMARKS_CODE for children, is always "0" in these branches.
                        SearchItemCategory.SearchItemCategoryType.GURUNAVI ->
                            category.getParentCategoryId()?.let {
                                if (it == "0") {
                                    // 親カテゴリ > カテゴリーは親カテゴリのみ
                                    logParams["CATEGORY_NAME1"] =
                                        category.getDisplayText()
                                    logParams["CATEGORY_ID"] =
                                        "0"
                                } else {
                                    // 親カテゴリ > カテゴリー名(CATEGORY_NAME2)
                                    // カテゴリー名(CATEGORY_NAME1)
                                    logParams["CATEGORY_NAME1"] =
                                        resources.getString(R.string.gurunavi_category_name)
                                    logParams["CATEGORY_NAME2"] =
                                        category.getDisplayText()
                                    logParams["REMARKS_CODE"] =
                                        "0"
                                    logParams["CATEGORY_ID"] =
                                        "0"
                                }
                            }
                        SearchItemCategory.SearchItemCategoryType.JALAN ->
                            category.getParentCategoryId()?.let {
                                if (it == "0") {
                                    // 親カテゴリ > カテゴリーは親カテゴリのみ
                                    logParams["CATEGORY_NAME1"] =
                                        category.getDisplayText()
                                    logParams["CATEGORY_ID"] =
                                        "0"
                                } else {
                                    // 親カテゴリ > カテゴリー名(CATEGORY_NAME2)
                                    // カテゴリー名(CATEGORY_NAME1)
                                    logParams["CATEGORY_NAME1"] =
                                        resources.getString(R.string.jalan_category_name)
                                    logParams["CATEGORY_NAME2"] =
                                        category.getDisplayText()
                                    logParams["REMARKS_CODE"] =
                                        "0"
                                    logParams["CATEGORY_ID"] =
                                        "0"
                                }
                            }
                        SearchItemCategory.SearchItemCategoryType.SEASON ->
                            category.getParentCategoryId()?.let {
                                if (it == "0") {
                                    // 親カテゴリ > カテゴリーは親カテゴリのみ
                                    logParams["CATEGORY_NAME1"] =
                                        category.getDisplayText()
                                    logParams["CATEGORY_ID"] =
                                        "0"
                                } else {
                                    // 親カテゴリ > カテゴリー名(CATEGORY_NAME2)
                                    // カテゴリー名(CATEGORY_NAME1)
                                    logParams["CATEGORY_NAME1"] = "季節情報"
                                    logParams["CATEGORY_NAME2"] =
                                        category.getDisplayText()
                                    logParams["REMARKS_CODE"] =
                                        "0"
                                    logParams["CATEGORY_ID"] =
                                        "0"
                                }
                            }
                        else -> {}
                    }

                    AppLogger.getInstance(this@ExTabSearchActivity).log(
                        getFunctionID(),
                        getScreenID(),
                        1202,
                        1,
                        getDataType(),
                        getScreenID(),
                        null,
                        logParams
                    )
                }
            }
        }
    }

    /**
     * Returns the name of the first entry whose itemid equals parentId, or an empty string when no
     * entry matches, in which case CATEGORY_NAME2 is logged empty.
     */
    fun getParentCategoryNameFromId(parentId: String, parentData: List<ContentsListPopupData>): String {
        parentData.forEach { parent -> if (parent.itemid == parentId) { return parent.name } }
        return ""
    }

    override fun getFunctionID(): Int {
        return 102
    }

    override fun getScreenID(): Int {
        return 1205
    }

    override fun getDataType(): Int {
        return 102
    }
}
