/*
 * Fills the model course detail screen from the base class's course data. It shows the course name
 * in the header and the explanation in the footer, then puts a spot list fragment into the spots
 * container.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.modelcourse

import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger

/**
 * モデルコース詳細画面.
 *
 */
class ModelCourseDetailActivity : ModelCourseBaseActivity() {
    override fun reflectData() {
        // Headerを更新
        val modelCourseNameInSlidingText = findViewById<TextView>(R.id.modelCourseDetailTitleInContents)
        modelCourseNameInSlidingText.text = modelCourseData.courseName
        modelCourseNameInSlidingText.visibility = View.VISIBLE
        // Footerを更新
        descriptionTextView.text = modelCourseData.eexplain
        // SpotListを追加
        val modelCourseStampRallySpotNum = if (modelCourseIsStampRally) 10 else null
        // The logging values are read by AppLogger key and passed on to the fragment.
        val logData = getLogModelCourseMap()
        val fragment: Fragment =
            ModelCourseSpotListViewFragment.newInstance(modelCourseStampRallySpotNum, modelCourseIsStampRally, false, false,
                "", modelCourseData.modelCourseSpotList, logData[AppLogger.CONTENT_NAME], logData[AppLogger.COURSE_ID],
                logData[AppLogger.CONTENT_LANGUAGE], functionID, screenID, dataType)
        supportFragmentManager.beginTransaction().apply {
            // replace removes whatever fragment is already in the container, so calling this again
            // swaps the list instead of stacking a second one.
            this.replace(R.id.modelCourseDetailSpotsContainer, fragment, ModelCourseSpotListViewFragment::class.java.name)
            this.commit()
        }
        scrollTop()
    }
}
