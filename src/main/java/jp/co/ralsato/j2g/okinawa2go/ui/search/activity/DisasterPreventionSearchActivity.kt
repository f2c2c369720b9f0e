/*
 * Search screen variant that builds DisasterPreventionSearchViewModel and seeds it from the
 * launching intent's SearchCondition, or from an empty one if none was passed. It then hides the
 * calendar field after the base setup.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.search.activity

import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.viewmodel.DisasterPreventionSearchViewModel

class DisasterPreventionSearchActivity : BaseSearchActivity() {

    override fun setupViewModel() {
        searchViewModel =
            ViewModelProviders.of(this).get(DisasterPreventionSearchViewModel::class.java)
        (intent.getSerializableExtra(KEY_SEARCH_CONDITION) as SearchCondition?)?.also {
            searchViewModel.setup(it)
        } ?: searchViewModel.setup(SearchCondition(listOf()))
    }

    override fun setupView() {
        super.setupView()
        // This runs after super.setupView, so the layout exists, and it makes the date picker
        // unreachable on this screen.
        findViewById<ViewGroup>(R.id.calendar_field_layout).visibility = View.GONE
    }
}
