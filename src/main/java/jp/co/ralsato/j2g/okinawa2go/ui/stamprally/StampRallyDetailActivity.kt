/*
 * Shows a stamp rally course: title, description, a grid of stamp cells for every spot except the
 * last, and the last spot as the goal in an embedded spot-list fragment. reflectData, the base
 * class hook overridden here, refills the reused grid adapter. It also decides whether the
 * prize-exchange button or the finished image shows, based on the stored stamp and exchange state
 * for the course. Tapping a cell logs the spot and opens its detail screen.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.stamprally

import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentTransaction
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.model.data.ModelCourseSpot
import jp.co.ralsato.j2g.okinawa2go.ui.modelcourse.ModelCourseBaseActivity
import jp.co.ralsato.j2g.okinawa2go.ui.modelcourse.ModelCourseSpotListViewFragment

class StampRallyDetailActivity : ModelCourseBaseActivity() {

    /**
     * Created on the first reflectData call and reused afterwards; onResume relies on it already
     * existing.
     */
    lateinit private var stampMountAdapter: StampRallyDetailViewArrayAdapter

    override fun onResume() {
        super.onResume()
        // Rebinds the stamp cells each time the screen returns to the foreground.
        stampMountAdapter.notifyDataSetChanged()
    }

    override fun reflectData() {

        val modelCourseTitleTextView: TextView = findViewById<TextView>(R.id.modelCourseDetailTitleInContents)
        modelCourseTitleTextView.text = modelCourseData.courseName
        modelCourseTitleTextView.setVisibility(View.VISIBLE)

        descriptionTextView.text = modelCourseData.eexplain

        // スポットリストを設定
        if (!::stampMountAdapter.isInitialized) {
            stampMountAdapter = StampRallyDetailViewArrayAdapter(
                this, AppEnvironment(this), arrayListOf()
            )
        }
        // Clearing first keeps repeated reflectData calls from piling up duplicate cells.
        stampMountAdapter.clear()

        // スタンプ用アダプターへデータセット( ゴールは除く )
        val spotList = modelCourseData.modelCourseSpotList
        // Stops before the last spot, which is the goal. With 5 spots, indices 0 to 3 are added;
        // with one spot or none, the range is empty.
        for (i in 0 .. spotList.size - 2) {
            stampMountAdapter.add(spotList[i])
        }
        stampMountAdapter.setArStamprally(isArStamprally)
        stampMountAdapter.setCourseId(modelCourseId)

        stampMountAdapter.notifyDataSetChanged()
        val view: ExpandableHeightGridView = findViewById<ExpandableHeightGridView>(R.id.stampRallyDetailSpotsView)
        view.setExpanded(true)

        // スタンプリストを設定
        view.adapter = stampMountAdapter
        // クリックイベントリスナー設定
        view.setOnItemClickListener(
            AdapterView.OnItemClickListener { parent, view, position, id ->
                onGridViewItemClick(
                    parent,
                    view,
                    position,
                    id
                )
            }
        )

        view.setVisibility(View.VISIBLE)

        findViewById<ImageView>(R.id.stamprally_goal_arrow).setVisibility(View.VISIBLE)
        setGoalSpotDetailView()  // ゴールのスポットを表示

        // 特典交換ボタン
        // 条件を満たしていたらボタンを表示、無ければ非表示
        if (StampRally.isStampRallyStampComplete(AppEnvironment(this), modelCourseId)) {
            getExchangeButton().setVisibility(View.VISIBLE)
        } else {
            getExchangeButton().setVisibility(View.GONE)
        }

        // 特典交換済みになっているかどうか
        if (StampRally.getStampRallyPrizeExchanged(AppEnvironment(this), modelCourseId)) {
            getFinishImage().setVisibility(View.VISIBLE)
            // 非表示
            getExchangeButton().setVisibility(View.GONE)
        } else {
            getFinishImage().setVisibility(View.GONE)
            // 特典交換済みになっていなければ、条件を満たしている場合に特典交換ボタン表示
            if (StampRally.isStampRallyStampComplete(AppEnvironment(this), modelCourseId)) {
                getExchangeButton().setVisibility(View.VISIBLE)
            }
        }

    }

    /**
     * ゴールのスポット詳細を表示
     */
    private fun setGoalSpotDetailView() {
        // The goal fragment receives the whole spot list, not just the last spot.
        val fragment: ModelCourseSpotListViewFragment = ModelCourseSpotListViewFragment.newInstance(
            modelCourseData.mapmode,
            true,
            true,
            isArStamprally,
            modelCourseId,
            modelCourseData.modelCourseSpotList,
            "",
            "",
            "",
            -1,
            -1,
            -1
        )
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        transaction.replace(
            R.id.modelCourseDetailSpotsContainer,
            fragment,
            ModelCourseSpotListViewFragment::class.java.name
        )
        transaction.commit()
    }

    /**
     * グリッドビューが選択されたときの処理
     */
    private fun onGridViewItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (parent == null) return

        // タップしたスポット取得
        val spotData = parent.adapter.getItem(position) as ModelCourseSpot

        touchSpotLog(spotData)

        // 画面へ遷移
        showSpotActivity(spotData.spotId)
    }

    fun touchSpotLog(spotData: ModelCourseSpot) {
        // 先頭の「[半角数字1文字]: 」は削除する
        var spotname = spotData.spotName
        // Strips a leading single digit, colon and space from the name for the log. For example,
        // "3: Castle" becomes "Castle", while "12: Castle" is left unchanged because the pattern
        // allows only one digit.
        if (spotname.matches(Regex("(^[0-9]: ).+"))) {
            spotname = spotname.replaceFirst("(^[0-9]: )".toRegex(), "")
        }

        // ログ出力
        val map: MutableMap<String, String> = this.getLogModelCourseMap()   // 共通部分
        var spotIdTemp = spotData.spotId
        // The raw spot id is converted by the logger before it is stored under SPOT_ID.
        spotIdTemp = AppLogger.getInstance(this).getSpotIDForLog(spotIdTemp)
        map[AppLogger.SPOT_ID] = spotIdTemp           // スポットIDを追加
        map[AppLogger.REMARKS_INFO] = spotname      // スポット名を追加

        // The entry combines the course-level fields from getLogModelCourseMap with the spot id
        // and name added above.
        AppLogger.getInstance(this).log(
            functionID,
            screenID,
            23,
            1,
            dataType,
            screenID,
            null,
            map
        )
    }

}
