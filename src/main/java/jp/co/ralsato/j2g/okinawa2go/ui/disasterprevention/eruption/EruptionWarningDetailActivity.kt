/*
 * Shows the details of one volcanic eruption warning in a generic disaster detail layout, and
 * hides that layout's earthquake block. onCreate gets the view model, observes its LiveData and
 * starts a fetch with the volcano code taken from the intent. Each EruptionDetailData that arrives
 * goes to setEruptionDetailData, which fills the rows using getters that pick the text variant for
 * the app's language code. The row separators stay invisible until the first data arrives.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.eruption

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.model.data.EruptionDetail
import jp.co.ralsato.j2g.okinawa2go.model.data.EruptionDetailData
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity

class EruptionWarningDetailActivity : BaseActivity() {

    /**
     * Set in onCreate before anything reads it; ViewModelProviders returns the same instance
     * across configuration changes of this activity.
     */
    private lateinit var eruptionWarningDetailViewModel: EruptionWarningDetailViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_disaster_prevention_detail)

        findViewById<LinearLayout>(R.id.earthquake_detail_base).visibility = View.GONE
        // The separators are made INVISIBLE rather than GONE, so they keep their space while the
        // screen is empty; setEruptionDetailData shows them again.
        dispSep(false)
        eruptionWarningDetailViewModel =
            ViewModelProviders.of(this).get(EruptionWarningDetailViewModel::class.java)
        eruptionWarningDetailViewModel.setUp()

        // The observer is bound to this activity's lifecycle, so data arrives only while the
        // activity is started, and the subscription ends with it.
        eruptionWarningDetailViewModel.eruptionWarningDetailData.observe(this, Observer {
            setEruptionDetailData(it)
        })
        // A missing extra gives -1, and only codes above zero start a fetch, so with -1 or 0 the
        // screen keeps just its title and hidden separators.
        val volcanoCode =
            intent.getIntExtra("VOLCANO_CODE", -1)
        if (volcanoCode > 0) {
            eruptionWarningDetailViewModel.getEruptionWarningDetailData(
                volcanoCode
            )
        }

        findViewById<TextView>(R.id.disaseter_detail_title).text =
            resources.getString(R.string.disaster_title_eruption)

        // The back button runs the superclass back handling and then calls finish() to close this
        // screen.
        findViewById<Button>(R.id.button_disaster_detail_back).setOnClickListener {
            super.onBackPressed()
            finish()
        }

    }

    /**
     * Fills the occurred, volcano, type and level rows from eruption_detail. Row titles, the
     * volcano name and the type come in the app language, while occurred_value and level_value are
     * shown as they are.
     */
    fun setEruptionDetailData(eruptionDetailData: EruptionDetailData) {
        // The separators are made visible first, so the level branch below can still hide the
        // third one.
        dispSep(true)
        val eruption_detail: EruptionDetail = eruptionDetailData.eruption_detail

        findViewById<TextView>(R.id.occurred_title_text).text = getOccurredTitle(eruption_detail)
        findViewById<TextView>(R.id.occurred_value_text).text = eruption_detail.occurred_value

        findViewById<TextView>(R.id.volcano_title_text).text = getVolcanoNameTitle(eruption_detail)
        findViewById<TextView>(R.id.volcano_name_text).text = getVolcanoName(eruption_detail)

        findViewById<TextView>(R.id.type_title_text).text = getTypeTitle(eruption_detail)
        findViewById<TextView>(R.id.type_name_text).text = getType(eruption_detail)

        // level_value is text and must parse as an integer, because toInt() throws otherwise. "3"
        // fills the level title, value and message. "0" or a negative value hides those three
        // views and the third separator with GONE, closing up their space.
        if (eruption_detail.level_value.toInt() > 0) {
            findViewById<TextView>(R.id.level_title_text).text = getLevelTitle(eruption_detail)
            findViewById<TextView>(R.id.level_value_text).text = eruption_detail.level_value

            findViewById<TextView>(R.id.level_message_text).text = getLevelText(eruption_detail)
        } else {
            findViewById<TextView>(R.id.level_title_text).visibility = View.GONE
            findViewById<TextView>(R.id.level_value_text).visibility = View.GONE
            findViewById<TextView>(R.id.level_message_text).visibility = View.GONE
            findViewById<View>(R.id.volcano_sep3).visibility = View.GONE
        }
    }

    /**
     * true shows all three separators; false makes them INVISIBLE, which keeps their layout space.
     */
    private fun dispSep(onoff: Boolean) {
        if (onoff) {
            findViewById<View>(R.id.volcano_sep1).visibility = View.VISIBLE
            findViewById<View>(R.id.volcano_sep2).visibility = View.VISIBLE
            findViewById<View>(R.id.volcano_sep3).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.volcano_sep1).visibility = View.INVISIBLE
            findViewById<View>(R.id.volcano_sep2).visibility = View.INVISIBLE
            findViewById<View>(R.id.volcano_sep3).visibility = View.INVISIBLE
        }

    }

    // Thai has no own texts and falls back to English
    private fun getOccurredTitle(eruptionDetail: EruptionDetail): String {
        var occurredTitle: String = ""
        // A new AppEnvironment is built on each call, and its language code chooses the field
        // suffix: EN to en, JP to ja, KR to ko, TH to en, zh-CN to zhs, zh-TW to zht, and any
        // other code to ja. Because of the else branch, the empty initial value is always
        // replaced. The five getters below repeat this mapping.
        when (AppEnvironment(this).langCode) {
            "EN" -> {
                occurredTitle = eruptionDetail.occurred_title_en
            }
            "JP" -> {
                occurredTitle = eruptionDetail.occurred_title_ja
            }
            "KR" -> {
                occurredTitle = eruptionDetail.occurred_title_ko
            }
            "TH" -> {
                occurredTitle = eruptionDetail.occurred_title_en
            }
            "zh-CN" -> {
                occurredTitle = eruptionDetail.occurred_title_zhs
            }
            "zh-TW" -> {
                occurredTitle = eruptionDetail.occurred_title_zht
            }
            else -> {
                occurredTitle = eruptionDetail.occurred_title_ja
            }
        }

        return occurredTitle
    }


    private fun getVolcanoNameTitle(eruptionDetail: EruptionDetail): String {
        var volcanoTitle: String = ""
        // Same mapping as getOccurredTitle, applied to the heading of the volcano name row.
        when (AppEnvironment(this).langCode) {
            "EN" -> {
                volcanoTitle = eruptionDetail.volcano_name_title_en
            }
            "JP" -> {
                volcanoTitle = eruptionDetail.volcano_name_title_ja
            }
            "KR" -> {
                volcanoTitle = eruptionDetail.volcano_name_title_ko
            }
            "TH" -> {
                volcanoTitle = eruptionDetail.volcano_name_title_en
            }
            "zh-CN" -> {
                volcanoTitle = eruptionDetail.volcano_name_title_zhs
            }
            "zh-TW" -> {
                volcanoTitle = eruptionDetail.volcano_name_title_zht
            }
            else -> {
                volcanoTitle = eruptionDetail.volcano_name_title_ja
            }
        }
        return volcanoTitle


    }

    private fun getVolcanoName(eruptionDetail: EruptionDetail): String {
        var volcanoName: String = ""
        // Same mapping, for the volcano name itself; "zh-TW", for example, returns
        // volcano_name_value_zht.
        when (AppEnvironment(this).langCode) {
            "EN" -> {
                volcanoName = eruptionDetail.volcano_name_value_en
            }
            "JP" -> {
                volcanoName = eruptionDetail.volcano_name_value_ja
            }
            "KR" -> {
                volcanoName = eruptionDetail.volcano_name_value_ko
            }
            "TH" -> {
                volcanoName = eruptionDetail.volcano_name_value_en
            }
            "zh-CN" -> {
                volcanoName = eruptionDetail.volcano_name_value_zhs
            }
            "zh-TW" -> {
                volcanoName = eruptionDetail.volcano_name_value_zht
            }
            else -> {
                volcanoName = eruptionDetail.volcano_name_value_ja
            }
        }
        return volcanoName


    }

    private fun getTypeTitle(eruptionDetail: EruptionDetail): String {
        var typeTitle: String = ""
        // Same mapping, for the heading of the eruption type row.
        when (AppEnvironment(this).langCode) {
            "EN" -> {
                typeTitle = eruptionDetail.type_title_en
            }
            "JP" -> {
                typeTitle = eruptionDetail.type_title_ja
            }
            "KR" -> {
                typeTitle = eruptionDetail.type_title_ko
            }
            "TH" -> {
                typeTitle = eruptionDetail.type_title_en
            }
            "zh-CN" -> {
                typeTitle = eruptionDetail.type_title_zhs
            }
            "zh-TW" -> {
                typeTitle = eruptionDetail.type_title_zht
            }
            else -> {
                typeTitle = eruptionDetail.type_title_ja
            }
        }
        return typeTitle

    }

    private fun getType(eruptionDetail: EruptionDetail): String {
        var typeName: String = ""
        // Same mapping, for the type value; an unknown code such as "FR" falls to the else branch
        // and returns type_value_ja.
        when (AppEnvironment(this).langCode) {
            "EN" -> {
                typeName = eruptionDetail.type_value_en
            }
            "JP" -> {
                typeName = eruptionDetail.type_value_ja
            }
            "KR" -> {
                typeName = eruptionDetail.type_value_ko
            }
            "TH" -> {
                typeName = eruptionDetail.type_value_en
            }
            "zh-CN" -> {
                typeName = eruptionDetail.type_value_zhs
            }
            "zh-TW" -> {
                typeName = eruptionDetail.type_value_zht
            }
            else -> {
                typeName = eruptionDetail.type_value_ja
            }
        }
        return typeName

    }

    private fun getLevelTitle(eruptionDetail: EruptionDetail): String {
        var levelTitle: String = ""
        // Same mapping, for the level heading; it is called only when the level is above zero.
        when (AppEnvironment(this).langCode) {
            "EN" -> {
                levelTitle = eruptionDetail.level_title_en
            }
            "JP" -> {
                levelTitle = eruptionDetail.level_title_ja
            }
            "KR" -> {
                levelTitle = eruptionDetail.level_title_ko
            }
            "TH" -> {
                levelTitle = eruptionDetail.level_title_en
            }
            "zh-CN" -> {
                levelTitle = eruptionDetail.level_title_zhs
            }
            "zh-TW" -> {
                levelTitle = eruptionDetail.level_title_zht
            }
            else -> {
                levelTitle = eruptionDetail.level_title_ja
            }
        }
        return levelTitle

    }

    private fun getLevelText(eruptionDetail: EruptionDetail): String {
        var levelText: String = ""
        // Same mapping, for the level message shown under the level value.
        when (AppEnvironment(this).langCode) {
            "EN" -> {
                levelText = eruptionDetail.level_text_en
            }
            "JP" -> {
                levelText = eruptionDetail.level_text_ja
            }
            "KR" -> {
                levelText = eruptionDetail.level_text_ko
            }
            "TH" -> {
                levelText = eruptionDetail.level_text_en
            }
            "zh-CN" -> {
                levelText = eruptionDetail.level_text_zhs
            }
            "zh-TW" -> {
                levelText = eruptionDetail.level_text_zht
            }
            else -> {
                levelText = eruptionDetail.level_text_ja
            }
        }
        return levelText

    }

    /**
     * Fixed identifiers handed to BaseActivity; the function ID and the data type return the same
     * number, and the screen ID differs.
     */
    override fun getFunctionID(): Int {
        return 110
    }

    override fun getScreenID(): Int {
        return 1704
    }

    override fun getDataType(): Int {
        return 110
    }

    fun setUp() {}

}
