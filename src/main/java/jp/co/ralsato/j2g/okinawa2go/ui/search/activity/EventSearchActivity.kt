/*
 * Configures the shared search screen for event searches. setupViewModel builds an
 * EventSearchViewModel seeded from the intent's search condition, and setupView shows the calendar
 * field. onActivityResult folds a period returned by CalendarActivity into the view model's date
 * tag, then refreshes categories from the current search items. sendSearchLog writes one AppLogger
 * entry per selected category, or a single entry when none is selected, and packs the free word
 * and date span into one SEARCH_FREEWORD value.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.search.activity

import android.content.Intent
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProviders

import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemCategory
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemDate
import jp.co.ralsato.j2g.okinawa2go.ui.search.viewmodel.EventSearchViewModel

class EventSearchActivity : BaseSearchActivity() {
    override fun setupViewModel() {
        val viewModelFactory = EventSearchViewModel.Factory(application, this)
        searchViewModel = ViewModelProviders.of(this, viewModelFactory)[EventSearchViewModel::class.java]

        // A missing extra gives null through the nullable cast, and the view model is then set up
        // with an empty condition, so setup runs on both paths.
        val condition = intent.getSerializableExtra(KEY_SEARCH_CONDITION) as SearchCondition?
        if (condition != null) {
            searchViewModel.setup(condition)
        }else{
            searchViewModel.setup(SearchCondition(emptyList()))
        }
    }

    override fun setupView() {
        super.setupView()
        findViewById<ViewGroup>(R.id.calendar_field_layout).visibility = View.VISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        // a date period was chosen
        if (resultCode == CalendarActivity.RESULT_CODE_DATE_CONFIRM) {
            // The old date tag is dropped before the result is read, so a confirmed period
            // replaces any earlier one, and a period lacking either bound leaves no date filter at
            // all.
            searchViewModel.removeDateTag()

            val selectedPeriod = data?.getSerializableExtra(KEY_DATE_PERIOD)
            if (selectedPeriod != null) {
                val period = selectedPeriod as SearchItemDate
                if (period.fromDate != null && period.toDate != null) {
                    searchViewModel.addDateTag(period)
                }
            }
        }

        // This runs for every result code, not only date confirmations; the cast holds because
        // setupViewModel assigned an EventSearchViewModel.
        val currentItems = searchViewModel.searchItems.value
        if (currentItems != null) {
            (searchViewModel as EventSearchViewModel).updateCategories(SearchCondition(currentItems))
        }
    }
    override fun sendSearchLog(
        freeWord: String?,
        searchItemCategories: List<SearchItemCategory>?,
        searchItemDate: SearchItemDate?
    ) {
        // With no categories, an entry is written only when freeWord is non-null, so a null free
        // word logs nothing on this path. The value has the form keyword/from-to, where from and
        // to are the selected period's strings or, with no period, today's date as an eight-digit
        // yyyyMMdd string on both sides.
        if (searchItemCategories == null || searchItemCategories.isEmpty()) {
            val logParams = LinkedHashMap<String, String>()
            freeWord?.let { keyword ->
                if(searchItemDate != null) {
                    logParams["SEARCH_FREEWORD"] = keyword + "/" +  searchItemDate.getFromDateAsString() + "-" +
                            searchItemDate.getToDateAsString()
                }else{
                    logParams["SEARCH_FREEWORD"] = keyword + "/" +  getTodayAsString() + "-" +
                            getTodayAsString()
                }
                AppLogger.getInstance(this)
                    .log(getFunctionID(),
                        getScreenID(),
                        1202,
                        1,
                        getDataType(),
                        getScreenID(),
                        null,
                        logParams)
            }
        } else {
            // Each category gets its own entry, and unlike the empty case an entry is written even
            // when freeWord is null, carrying only category fields or nothing.
            searchItemCategories.forEach{ category ->
                val logParams = LinkedHashMap<String, String>()

                freeWord?.let { keyword ->
                    if(searchItemDate != null) {
                        logParams["SEARCH_FREEWORD"] = keyword + "/" +  searchItemDate.getFromDateAsString() + "-" +
                                searchItemDate.getToDateAsString()
                    }else{
                        logParams["SEARCH_FREEWORD"] = keyword + "/" +  getTodayAsString() + "-" +
                                getTodayAsString()
                    }
                }

                // Categories whose id is EVENT are logged without CATEGORY_NAME1 and CATEGORY_ID.
                if (category.getCategoryId() != "EVENT") {
                    logParams["CATEGORY_NAME1"] = category.getDisplayText()
                    logParams["CATEGORY_ID"] = category.getItemId()
                }
                AppLogger.getInstance(this)
                    .log(getFunctionID(),
                        getScreenID(),
                        1202,
                        1,
                        getDataType(),
                        getScreenID(),
                        null,
                        logParams)
            }
        }

    }

    private fun getTodayAsString(): String {
        return getYMDValue(Date(System.currentTimeMillis()))
    }

    private fun getYMDValue(date: Date): String {
        // Locale.ROOT keeps the output independent of the device locale, and building a formatter
        // per call avoids sharing SimpleDateFormat, which is not thread-safe.
        return SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(date)
    }


    override fun getFunctionID(): Int {
        return 101
    }

    override fun getScreenID(): Int {
        return 1104
    }

    override fun getDataType(): Int {
        return 101
    }
}
