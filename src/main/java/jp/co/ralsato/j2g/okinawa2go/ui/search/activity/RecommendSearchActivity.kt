/*
 * Configures the shared search screen for recommendations. The view model comes from the default
 * provider with no factory and is set up from the intent's condition or an empty one, and
 * setupView hides the calendar.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.search.activity

import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProviders

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.viewmodel.RecommendSearchViewModel

class RecommendSearchActivity : BaseSearchActivity() {

    override fun setupViewModel() {
        searchViewModel = ViewModelProviders.of(this)[RecommendSearchViewModel::class.java]
        val condition = intent.getSerializableExtra(KEY_SEARCH_CONDITION) as SearchCondition?

        if (condition != null) {
            searchViewModel.setup(condition)
        }else{
            searchViewModel.setup(SearchCondition(emptyList()))
        }
    }

    override fun setupView() {
        super.setupView()
        findViewById<ViewGroup>(R.id.calendar_field_layout).visibility = View.GONE

        // Unlike the extra tab screen, group 0 is expanded on every adapter emission without
        // checking for sub-categories.
        searchViewModel.searchExpandableListAdapter.observe(this) { // when searchExpandableListAdapter is initialized
            expandableListView.expandGroup(0) // 最初にカテゴリーを展開
        }
    }
}
