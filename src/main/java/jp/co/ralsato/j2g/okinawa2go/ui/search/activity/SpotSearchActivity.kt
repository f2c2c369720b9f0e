/*
 * Sets up the spot search screen on top of the shared search activity. It builds the spot view
 * model, seeds it with the search condition passed in the launching intent, and hides the calendar
 * field. When a search is sent, it writes one log entry for each selected category. Logging
 * fetches the category list once per call and uses it to turn a parent id into that parent's name.
 * The function, screen and data-type ids returned at the bottom go into every log entry.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.search.activity

import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListPopupData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemCategory
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemDate
import jp.co.ralsato.j2g.okinawa2go.ui.search.viewmodel.SpotSearchViewModel
import kotlinx.coroutines.runBlocking

class SpotSearchActivity : BaseSearchActivity() {
    override fun setupViewModel() {
        // The factory receives both the application and this activity; ViewModelProvider hands
        // back the same instance for this activity across configuration changes.
        val factory = SpotSearchViewModel.Factory(application, this)
        this.searchViewModel = ViewModelProvider(this, factory).get(SpotSearchViewModel::class.java)

        // A missing or null extra falls back to a condition built from an empty list, so setup is
        // always called exactly once.
        val localSearchCondition = intent.getSerializableExtra(KEY_SEARCH_CONDITION) as SearchCondition?
        if (localSearchCondition != null) {
            this.searchViewModel.setup(localSearchCondition)
        } else {
            this.searchViewModel.setup(SearchCondition(emptyList()))
        }
    }

    override fun setupView() {
        super.setupView()

        // Spot search offers no date choice, so the calendar field is hidden after the base view
        // setup has run.
        this.findViewById<ViewGroup>(R.id.calendar_field_layout).visibility = View.GONE
    }

    override fun sendSearchLog(freeWord: String?, searchItemCategories: List<SearchItemCategory>?, searchItemDate: SearchItemDate?) {
        val res = resources

        // runBlocking holds the caller until the category list has been fetched and every log
        // entry written.
        runBlocking {
            // カテゴリデータ取得
            val categoryData = RepositoryLocator.instance.spotRepository.getCategoriesAsync().await()
            // A null list writes nothing, and so does an empty one, so a search with only a free
            // word produces no log entry here.
            searchItemCategories?.let {
                searchItemCategories.forEach { serchCategory ->
                    val logParams = mutableMapOf<String, String>()
                    freeWord?.let {
                        logParams["SEARCH_FREEWORD"] = freeWord                // フリーワード(自由入力テキスト)
                    }
                    // Only NONE and JALAN items with a non-null parent add category keys; other
                    // types, and items with a null parent, still log an entry holding at most the
                    // free word.
                    when (serchCategory.type) {
                        // DB
                        SearchItemCategory.SearchItemCategoryType.NONE -> {
                            // カテゴリ検索
                            serchCategory.parentCategoryId?.let {parent ->
                                if (parent == "0"){
                                    // 第1階層
                                    logParams["CATEGORY_NAME1"] = serchCategory.displayText
                                    logParams["CATEGORY_ID"] = serchCategory.categoryId
                                } else {
                                    // その他
                                    logParams["CATEGORY_NAME1"] = serchCategory.displayText
                                    // Example: parent "12", matched by a fetched item whose itemid
                                    // is "12", puts that item's name here; with no match the value
                                    // is an empty string.
                                    logParams["CATEGORY_NAME2"] = getParentCategoryNameFromId(parent, categoryData)
                                    logParams["REMARKS_CODE"] = parent
                                    logParams["CATEGORY_ID"] = serchCategory.categoryId
                                }
                            }
                        }

                        // JALAN
                        SearchItemCategory.SearchItemCategoryType.JALAN -> {
                            // カテゴリ検索
                            serchCategory.parentCategoryId?.let {parent ->
                                if (parent == "0"){
                                    // 第1階層
                                    logParams["CATEGORY_NAME1"] = serchCategory.displayText
                                    // Jalan entries log category id "0" at both levels rather than
                                    // the item's own categoryId.
                                    logParams["CATEGORY_ID"] = "0"
                                } else {
                                    // 第2階層（詳細）
                                    logParams["CATEGORY_NAME1"] = res.getString(R.string.jalan_category_name)
                                    logParams["CATEGORY_NAME2"] = serchCategory.displayText
                                    logParams["REMARKS_CODE"] = "0"
                                    logParams["CATEGORY_ID"] = "0"
                                }
                            }
                        }

                        else -> {
                            // 何もしない
                        }
                    }
                    // One entry per category, using the ids returned by the three overrides below.
                    AppLogger.getInstance(this@SpotSearchActivity).log(
                        getFunctionID(), getScreenID(), 1202,
                        1, getDataType(), getScreenID(),
                        null, logParams
                    );
                }
            }
        }
    }

    /**
     * Scans in order and returns the name of the first item whose itemid equals parentId, or an
     * empty string when none matches, including for an empty list.
     */
    fun getParentCategoryNameFromId(parentId:String, parentData:List<ContentsListPopupData>): String{
        for (category in parentData) {
            if (category.itemid == parentId) {
                return category.name
            }
        }
        return ""
    }

    override fun getFunctionID(): Int {
        return 102
    }

    override fun getScreenID(): Int {
        return 1205
    }

    override fun getDataType() : Int {
        return 102
    }
}
