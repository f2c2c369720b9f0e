/*
 * Shows a scrollable list of embassies and a button that opens the emergency-call screen. onCreate
 * gets EmbassyViewModel and lets it build the adapter and layout manager. It then observes three
 * LiveData values to attach them to the RecyclerView and fill it, and loads data last, after every
 * observer is registered. The three getters give BaseActivity this screen's log ids.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.embassy

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity
import jp.co.ralsato.j2g.okinawa2go.R

class EmbassyActivity : BaseActivity() {

    private lateinit var embassyListView: RecyclerView
    private lateinit var embassyViewModel: EmbassyViewModel

    override fun getFunctionID(): Int {
        return LOG_FUNCTION_EMBASSY
    }

    override fun getScreenID(): Int {
        return LOG_SCREEN_EMBASSY
    }

    override fun getDataType(): Int {
        return LOG_DATA_EMBASSY
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_embassy)

        embassyListView = findViewById(R.id.embassy_list)
        embassyViewModel = ViewModelProviders.of(this).get(EmbassyViewModel::class.java)
        // Must run before the observers below. It creates the adapter that the list-data observer
        // dereferences with !!. Each call replaces both values, so after recreation the adapter
        // holds the new activity.
        embassyViewModel.setUp(this)

        embassyViewModel.linearLayoutManager.observe(this, Observer { layoutManager ->
            embassyListView.layoutManager = layoutManager
        })
        embassyViewModel.embassyListAdapter.observe(this, Observer { adapter ->
            embassyListView.adapter = adapter
        })
        // Relies on the adapter observer having set embassyListView.adapter first. An empty list,
        // including the null case that getEmbassyData maps to empty, hides the list instead of
        // showing no rows.
        embassyViewModel.embassyListData.observe(this, Observer { embassyList ->
            if (embassyList.isNotEmpty()) {
                embassyViewModel.embassyListAdapter.value!!.itemList = embassyList
                embassyListView.adapter!!.notifyDataSetChanged()
            } else {
                embassyListView.visibility = View.GONE
            }
        })

        findViewById<Button>(R.id.embassy_close_button).setOnClickListener { view ->
            super.onBackPressed()
            this.finish()
        }

        findViewById<Button>(R.id.emergency_call_button).setOnClickListener { view ->
            // 領事館から緊急時の連絡ボタン選択
            AppLogger.getInstance(this).log(functionID, screenID, LOG_CODE_EMERGENCY_CALL, 1, dataType, screenID, null, null)
            val intent = Intent(this, EmergencyCallActivity::class.java)
            startActivity(intent)
        }

        // Its Boolean result is ignored here; the outcome reaches the screen only through
        // embassyListData.
        embassyViewModel.getEmbassyData(this@EmbassyActivity)
    }

    companion object {
        const val LOG_FUNCTION_EMBASSY = 126
        const val LOG_DATA_EMBASSY = 126
        const val LOG_SCREEN_EMBASSY = 1710
        const val LOG_CODE_EMERGENCY_CALL = 1518
    }
}
