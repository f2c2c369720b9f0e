/*
 * Shows a list of areas and reports back to the caller whether the user picked one. onCreate
 * fetches the view model and lets it build the adapter and layout manager, then setup observes
 * both and attaches them to the prefectureList RecyclerView. A signal on activityFinishRelay
 * returns true under KEY_AREA_CHANGED, while the close button returns false. onResume asks the
 * view model to scroll to the saved area.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.selectarea

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity

/**
 * エリア選択画面のActivity。
 */
class SelectAreaActivity : BaseActivity() {
    /**
     * Both outcomes use the same result code, so callers tell them apart only by the boolean extra
     * under KEY_AREA_CHANGED.
     */
    companion object{
        /** エリア選択画面の結果コード */
        val RESULT_CODE_AREA_CHANGED = 4

        /** エリアが変更されたか否かを保持するキー */
        val KEY_AREA_CHANGED = "key_area_changed"
    }

    private lateinit var selectAreaViewModel: SelectAreaViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_area)
        selectAreaViewModel = ViewModelProviders.of(this).get(SelectAreaViewModel::class.java)
        // Calling setup on every onCreate rebuilds the adapter even when the view model is kept
        // across a recreation.
        selectAreaViewModel.setup(this)
        setup()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so returning to the screen brings the saved area back into
        // view. It does nothing until the adapter is attached to a RecyclerView.
        selectAreaViewModel.scrollToSelectedArea()
    }

    fun setup() {
        // Both observers look up the same RecyclerView, so the adapter and the layout manager end
        // up on prefectureList in whichever order LiveData delivers them.
        selectAreaViewModel.recyclerAdapter.observe(this, Observer {
            this.findViewById<RecyclerView>(R.id.prefectureList).adapter = it
        })
        selectAreaViewModel.linearLayoutManager.observe(this, Observer {
            this.findViewById<RecyclerView>(R.id.prefectureList).layoutManager = it
        })
        // This fires after a row tap, once the view model has already stored the new area.
        selectAreaViewModel.activityFinishRelay.observe(this, Observer {
            AppLogger.getInstance(this).log(
                this.getFunctionID(),
                this.getScreenID(),
                1007,
                1,
                this.getDataType(),
                this.getScreenID(),
                null,
                null
            )

            // エリアが変更されたことを結果として返す
            val intent = Intent()
            intent.putExtra(KEY_AREA_CHANGED, true)
            setResult(RESULT_CODE_AREA_CHANGED, intent)

            this.finish()
        })

        findViewById<Button>(R.id.select_area_close_button).setOnClickListener {
            super.onBackPressed()

            // エリアが変更されていないことを結果として返す
            val intent = Intent()
            intent.putExtra(KEY_AREA_CHANGED, false)
            setResult(RESULT_CODE_AREA_CHANGED, intent)

            this.finish()
        }
    }

    override fun getDataType(): Int = 118

    override fun getFunctionID(): Int = 118

    override fun getScreenID(): Int = 1001
}
