/*
 * Shows the detail of one earthquake and of any tsunami warnings tied to it. onCreate gets a view
 * model, observes its earthquakeDetailData, and asks it to load the record named by the
 * EARTHQUAKE_CODE intent extra. Each delivered EarthquakeDetailData goes to
 * setEarthquakeDetailData, which fills the fixed rows and then picks one of two tsunami layouts.
 * Every localized string comes from a helper that switches on AppEnvironment's language code: "TH"
 * uses the English fields and any unlisted code uses the Japanese ones. The separators stay
 * invisible from onCreate until data has been drawn.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.earthquake

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.model.data.Advisories
import jp.co.ralsato.j2g.okinawa2go.model.data.EarthquakeDetail
import jp.co.ralsato.j2g.okinawa2go.model.data.EarthquakeDetailData
import jp.co.ralsato.j2g.okinawa2go.model.data.MajorWarnings
import jp.co.ralsato.j2g.okinawa2go.model.data.NormalWarnings
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity

/**
 * Screen built on BaseActivity that reports fixed function, data-type and screen IDs and fills a
 * shared disaster-detail layout with earthquake data.
 */
class EarthquakeInformationDetailActivity:BaseActivity() {
    /**
     * Assigned once in onCreate before anything reads it, so every later use sees the instance
     * held by the ViewModelProviders store for this activity.
     */
    private lateinit var earthquakeInformationDetailViewModel:EarthquakeInformationDetailViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout also has a volcano block, which is hidden next, so only the earthquake and
        // tsunami parts take space.
        setContentView(R.layout.activity_disaster_prevention_detail)
        // 火山詳細を非表示
        findViewById<LinearLayout>(R.id.volcano_detail_base).setVisibility(View.GONE)

        // INVISIBLE rather than GONE keeps the separators' space while no data is shown, and both
        // exits of setEarthquakeDetailData switch them to VISIBLE.
        dispSep(false)

        // ライフサイクルに従ってDataがアップデートされるようにObserveをセットする
        earthquakeInformationDetailViewModel = ViewModelProviders.of(this).get(EarthquakeInformationDetailViewModel::class.java)
        // setUp runs before the observer is attached and before the load request, so the view
        // model is ready when getEarthquakeDetailData is called below.
        earthquakeInformationDetailViewModel.setUp()
        // The observer is attached with this activity as lifecycle owner, before the fetch at the
        // code-reading step, so a result set after the request is still delivered here and handed
        // to setEarthquakeDetailData.
        earthquakeInformationDetailViewModel.earthquakeDetailData.observe(this, Observer { data ->
            setEarthquakeDetailData(data)
        })

        // getStringExtra returns null when the extra is missing; a null or empty code skips the
        // fetch, leaving the layout's own texts and the separators invisible.
        val code = intent.getStringExtra("EARTHQUAKE_CODE")
        code?.let {
            if(code.isNotEmpty()){
                earthquakeInformationDetailViewModel.getEarthquakeDetailData(code)
            }
        }

        // 地震情報
        findViewById<TextView>(R.id.disaseter_detail_title).setText(resources.getString(R.string.disaster_title_earthquake))

        // The back button closes the screen: the superclass back handling runs, then finish() is
        // called.
        findViewById<Button>(R.id.button_disaster_detail_back).setOnClickListener {
            super.onBackPressed()
            finish()
        }
    }

    /**
     * Fills the screen from one loaded record. It sets the five title/value rows, then chooses the
     * tsunami layout. With no tsunami lists it shows only a plain message and returns early.
     * Otherwise it shows the message in the caution colour and adds one bold row per area under
     * each non-empty group: major warnings, warnings, then advisories. Both paths end by showing
     * the separators.
     */
    fun setEarthquakeDetailData(earthquakeDetailData:EarthquakeDetailData) {
        val data_earthquake_detail = earthquakeDetailData.earthquake_detail
            // タイトル
            findViewById<TextView>(R.id.occurred_title_text).setText(getOccurredTitle(data_earthquake_detail))
            // The occurrence value is set as it arrives. Unlike the other rows it is not chosen by
            // language.
            findViewById<TextView>(R.id.occurred_value_text).setText(data_earthquake_detail.occurred_value)
            findViewById<TextView>(R.id.magnitude_title_text).setText(getMagnitudeTitle(data_earthquake_detail))
            // magnitude_value is turned into text with toString, so it shows in that value's
            // default string form.
            findViewById<TextView>(R.id.magnitude_value_text).setText(data_earthquake_detail.magnitude_value.toString())
            findViewById<TextView>(R.id.epicenter_title_text).setText(getEpicenterTitle(data_earthquake_detail))
            findViewById<TextView>(R.id.epicenter_name_text).setText(getEpicenter(data_earthquake_detail))
            findViewById<TextView>(R.id.depth_title_text).setText(getDepthTitle(data_earthquake_detail))
            findViewById<TextView>(R.id.depth_value_text).setText(getDepth(data_earthquake_detail))
            findViewById<TextView>(R.id.max_title_text).setText(getMaxTitle(data_earthquake_detail))
            findViewById<TextView>(R.id.max_value_text).setText(getMax(data_earthquake_detail))

            // Plain-text mode applies only when all three lists are null or empty. For example,
            // major_warnings = [] with warnings = null and advisories = null hides tsunami_base
            // and puts the message into tsunami_text.
            if(data_earthquake_detail.major_warnings.isNullOrEmpty() &&
                    data_earthquake_detail.warnings.isNullOrEmpty() &&
                    data_earthquake_detail.advisories.isNullOrEmpty()){
                // 津波情報をテキスト表示
                findViewById<LinearLayout>(R.id.tsunami_base).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tsunami_text).setText(getTsunamiMessage(data_earthquake_detail))
                // The separators must be shown here as well, because the return skips the
                // dispSep(true) call at the end.
                dispSep(true)
                return
            }else{
                // List mode is the reverse of the branch above. The grouped block is shown and the
                // plain tsunami_text is hidden, so the message appears only once.
                findViewById<LinearLayout>(R.id.tsunami_base).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.tsunami_text).setVisibility(View.GONE)
            }
            // 津波情報メッセージ
            findViewById<TextView>(R.id.tsunami_message_text).setText(getTsunamiMessage(data_earthquake_detail))
            // In list mode the message uses the caution colour, which sets it apart from the black
            // area rows below it.
            findViewById<TextView>(R.id.tsunami_message_text).setTextColor(resources.getColor(R.color.disaster_coution_color))

            // 大津波警報
            if(!data_earthquake_detail.major_warnings.isNullOrEmpty()){
                // Each group's area is made visible only when its list has entries, so empty
                // groups keep whatever visibility the layout gives them.
                findViewById<LinearLayout>(R.id.major_warning_area).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.major_tsunami_title).setText(getMajorWarningTitle(data_earthquake_detail))
                // One row is added per entry, in list order. With two major-warning areas, two
                // TextViews are appended under major_tsunami_base.
                for (data_major_warnings in data_earthquake_detail.major_warnings) {
                    val newTextView = TextView(this)
                    // 内容
                    newTextView.setText(getMajorWarningAreaName(data_major_warnings))
                    // setTextSize(float) reads the value as scaled pixels, so 16 follows the
                    // user's font scale.
                    newTextView.setTextSize(16.0f)
                    newTextView.setTextColor(resources.getColor(R.color.common_text_black))
                    newTextView.setTypeface(Typeface.DEFAULT_BOLD)

                    // 生成した TextViewへ下記のように設定
                    val params_tv = ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT)
                    // setMargins takes raw pixels, so the 5 px gap above each row is not scaled by
                    // screen density.
                    params_tv.setMargins(0, 5, 0, 0)
                    newTextView.setLayoutParams(params_tv)

                    // The container is looked up again on each pass. addView appends, so rows
                    // stack after anything already in major_tsunami_base.
                    findViewById<LinearLayout>(R.id.major_tsunami_base).addView(newTextView)
                }
            }

            // 津波警報
            if(!data_earthquake_detail.warnings.isNullOrEmpty()) {
                // Same pattern as the major-warning group: show the area, set its localized title,
                // then append one bold row per warning entry.
                findViewById<LinearLayout>(R.id.warning_area).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.warning_tsunami_title).setText(getWarningTitle(data_earthquake_detail))

                // Each NormalWarnings entry gets its localized name from getWarningAreaName.
                // Entries are appended to warning_tsunami_base in list order.
                for (data_warnings in data_earthquake_detail.warnings) {
                    val newTextView = TextView(this)
                    // 内容
                    newTextView.setText(getWarningAreaName(data_warnings))
                    newTextView.setTextSize(16.0f)
                    newTextView.setTextColor(resources.getColor(R.color.common_text_black))
                    newTextView.setTypeface(Typeface.DEFAULT_BOLD)

                    // 生成した TextViewへ下記のように設定
                    val params_tv = ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT)
                    params_tv.setMargins(0, 5, 0, 0)
                    newTextView.setLayoutParams(params_tv)

                    findViewById<LinearLayout>(R.id.warning_tsunami_base).addView(newTextView)
                }
            }

            // 津波注意報
            if(!data_earthquake_detail.advisories.isNullOrEmpty()) {
                // Advisories are handled last, so this group's rows are added after the two
                // warning groups have been filled.
                findViewById<LinearLayout>(R.id.advisories_area).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.advisories_tsunami_title).setText(getAdvisoryTitle(data_earthquake_detail))


                // Each Advisories entry becomes one row under advisories_tsunami_base, named by
                // getAdvisoryAreaName.
                for (data_advisories in data_earthquake_detail.advisories) {
                    val newTextView = TextView(this)
                    // 内容
                    newTextView.setText(getAdvisoryAreaName(data_advisories))
                    newTextView.setTextSize(16.0f)
                    newTextView.setTextColor(resources.getColor(R.color.common_text_black))
                    newTextView.setTypeface(Typeface.DEFAULT_BOLD)

                    // 生成した TextViewへ下記のように設定
                    val params_tv = ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT)
                    params_tv.setMargins(0, 5, 0, 0)
                    newTextView.setLayoutParams(params_tv)

                    findViewById<LinearLayout>(R.id.advisories_tsunami_base).addView(newTextView)
                }
            }

        // This is reached only in list mode. It matches the call in the early-return branch, so
        // the separators are visible after any completed fill.
        dispSep(true)
    }

    // region(NoticeTeibol)
    private fun dispSep(onoff:Boolean){
        // All four separators always switch together. false uses INVISIBLE, which keeps their
        // layout space instead of collapsing it like GONE.
        if(onoff){
            findViewById<View>(R.id.earth_sep1).setVisibility(View.VISIBLE)
            findViewById<View>(R.id.earth_sep2).setVisibility(View.VISIBLE)
            findViewById<View>(R.id.earth_sep3).setVisibility(View.VISIBLE)
            findViewById<View>(R.id.earth_sep4).setVisibility(View.VISIBLE)
        }else{
            findViewById<View>(R.id.earth_sep1).setVisibility(View.INVISIBLE)
            findViewById<View>(R.id.earth_sep2).setVisibility(View.INVISIBLE)
            findViewById<View>(R.id.earth_sep3).setVisibility(View.INVISIBLE)
            findViewById<View>(R.id.earth_sep4).setVisibility(View.INVISIBLE)
        }
    }
    /*" 発生時刻タイトル "*/
    private fun getOccurredTitle(data_model:EarthquakeDetail):String {
        // 言語の取得
        var title = ""
        // A new AppEnvironment is built on every call to read the current language code. The
        // mapping is "EN" and "TH" to _en, "JP" to _ja, "KR" to _ko, "zh-CN" to _zhs and "zh-TW"
        // to _zht. Any other code, for example "FR", falls back to _ja.
        val langCode = AppEnvironment(this).langCode
        langCode.let {
            when (it) {
                "EN" -> title = data_model.occurred_title_en
                "JP" -> title = data_model.occurred_title_ja
                "KR" -> title = data_model.occurred_title_ko
                "TH" -> title = data_model.occurred_title_en
                "zh-CN" -> title = data_model.occurred_title_zhs
                "zh-TW" -> title = data_model.occurred_title_zht
                else -> title = data_model.occurred_title_ja
            }
        }
        // title always holds a value here, because the when covers every code through its else
        // branch.
        return title
    }

    /*"マグニチュードタイトル"*/
    private fun getMagnitudeTitle(data_model:EarthquakeDetail):String {
        // 言語の取得
        var title = ""
        // Same language mapping as getOccurredTitle, applied to the magnitude title fields.
        val langCode = AppEnvironment(this).langCode
        langCode.let {
            when (it) {
                "EN" -> title = data_model.magnitude_title_en
                "JP" -> title = data_model.magnitude_title_ja
                "KR" -> title = data_model.magnitude_title_ko
                "TH" -> title = data_model.magnitude_title_en
                "zh-CN" -> title = data_model.magnitude_title_zhs
                "zh-TW" -> title = data_model.magnitude_title_zht
                else -> title = data_model.magnitude_title_ja
            }
        }
        return title
    }

    /*"震源地タイトル"*/
    private fun getEpicenterTitle(data_model:EarthquakeDetail):String {
        // 言語の取得
        var title = ""
        // Same language mapping, applied to the epicenter title fields.
        val langCode = AppEnvironment(this).langCode
        langCode.let {
            when (it) {
                "EN" -> title = data_model.epicenter_title_en
                "JP" -> title = data_model.epicenter_title_ja
                "KR" -> title = data_model.epicenter_title_ko
                "TH" -> title = data_model.epicenter_title_en
                "zh-CN" -> title = data_model.epicenter_title_zhs
                "zh-TW" -> title = data_model.epicenter_title_zht
                else -> title = data_model.epicenter_title_ja
            }
        }
        return title
    }

    /*"震源地"*/
    private fun getEpicenter(data_model:EarthquakeDetail):String {
        // 言語の取得
        var title = ""
        // For every listed code the value passes through !!, so a null field for that language
        // throws a NullPointerException instead of falling back. Only the else branch reads
        // epicenter_value_ja without it.
        val langCode = AppEnvironment(this).langCode
        langCode.let {
            when (it) {
                "EN" -> title = data_model.epicenter_value_en!!
                "JP" -> title = data_model.epicenter_value_ja!!
                "KR" -> title = data_model.epicenter_value_ko!!
                "TH" -> title = data_model.epicenter_value_en!!
                "zh-CN" -> title = data_model.epicenter_value_zhs!!
                "zh-TW" -> title = data_model.epicenter_value_zht!!
                else -> title = data_model.epicenter_value_ja
            }
        }
        return title
    }

    /*"深さタイトル"*/
    private fun getDepthTitle(data_model:EarthquakeDetail):String {
        // 言語の取得
        var title = ""
        // Same language mapping, applied to the depth title fields.
        val langCode = AppEnvironment(this).langCode
        langCode.let {
            when (it) {
                "EN" -> title = data_model.depth_title_en
                "JP" -> title = data_model.depth_title_ja
                "KR" -> title = data_model.depth_title_ko
                "TH" -> title = data_model.depth_title_en
                "zh-CN" -> title = data_model.depth_title_zhs
                "zh-TW" -> title = data_model.depth_title_zht
                else -> title = data_model.depth_title_ja
            }
        }
        return title
    }

    /*"深さ"*/
    private fun getDepth(data_model:EarthquakeDetail):String {
        // 言語の取得
        var title = ""
        // As in getEpicenter, the listed codes use !!, so a null depth value for the chosen
        // language throws a NullPointerException. Unlisted codes read depth_value_ja directly.
        val langCode = AppEnvironment(this).langCode
        langCode.let {
            when (it) {
                "EN" -> title = data_model.depth_value_en!!
                "JP" -> title = data_model.depth_value_ja!!
                "KR" -> title = data_model.depth_value_ko!!
                "TH" -> title = data_model.depth_value_en!!
                "zh-CN" -> title = data_model.depth_value_zhs!!
                "zh-TW" -> title = data_model.depth_value_zht!!
                else -> title = data_model.depth_value_ja
            }
        }
        return title
    }

    /*"最大タイトル"*/
    private fun getMaxTitle(data_model:EarthquakeDetail):String {
        // 言語の取得
        var title = ""
        // Same language mapping, applied to the maximum-intensity title fields.
        val langCode = AppEnvironment(this).langCode
        langCode.let {
            when (it) {
                "EN" -> title = data_model.max_title_en
                "JP" -> title = data_model.max_title_ja
                "KR" -> title = data_model.max_title_ko
                "TH" -> title = data_model.max_title_en
                "zh-CN" -> title = data_model.max_title_zhs
                "zh-TW" -> title = data_model.max_title_zht
                else -> title = data_model.max_title_ja
            }
        }
        return title
    }

    /*"最大震度の値"*/
    private fun getMax(data_model:EarthquakeDetail):String {
        // 言語の取得
        var title = ""
        // The maximum-intensity value is read without !!, unlike the epicenter and depth values.
        // For example, "zh-TW" returns max_value_zht.
        val langCode = AppEnvironment(this).langCode
        langCode.let {
            when (it) {
                "EN" -> title = data_model.max_value_en
                "JP" -> title = data_model.max_value_ja
                "KR" -> title = data_model.max_value_ko
                "TH" -> title = data_model.max_value_en
                "zh-CN" -> title = data_model.max_value_zhs
                "zh-TW" -> title = data_model.max_value_zht
                else -> title = data_model.max_value_ja
            }
        }
        return title
    }

    /*"津波情報"*/
    private fun getTsunamiMessage(data_model:EarthquakeDetail):String {
        // 言語の取得
        var title = ""
        // Used in both tsunami layouts. A null message for a listed language throws through !!
        // before either text view is set.
        val langCode = AppEnvironment(this).langCode
        langCode.let {
            when (it) {
                "EN" -> title = data_model.tsunami_message_en!!
                "JP" -> title = data_model.tsunami_message_ja!!
                "KR" -> title = data_model.tsunami_message_ko!!
                "TH" -> title = data_model.tsunami_message_en!!
                "zh-CN" -> title = data_model.tsunami_message_zhs!!
                "zh-TW" -> title = data_model.tsunami_message_zht!!
                else -> title = data_model.tsunami_message_ja
            }
        }
        return title
    }

    /*"大津波警報タイトル"*/
    private fun getMajorWarningTitle(data_model:EarthquakeDetail):String {
        // 言語の取得
        var title = ""
        // Same language mapping, applied to the major-warning group title. It is called only when
        // major_warnings has entries.
        val langCode = AppEnvironment(this).langCode
        langCode.let {
            when (it) {
                "EN" -> title = data_model.major_warning_title_en
                "JP" -> title = data_model.major_warning_title_ja
                "KR" -> title = data_model.major_warning_title_ko
                "TH" -> title = data_model.major_warning_title_en
                "zh-CN" -> title = data_model.major_warning_title_zhs
                "zh-TW" -> title = data_model.major_warning_title_zht
                else -> title = data_model.major_warning_title_ja
            }
        }
        return title
    }

    /*"津波警報タイトル"*/
    private fun getWarningTitle(data_model:EarthquakeDetail):String {
        // 言語の取得
        var title = ""
        // Same language mapping, applied to the warning group title. It is called only when
        // warnings has entries.
        val langCode = AppEnvironment(this).langCode
        langCode.let {
            when (it) {
                "EN" -> title = data_model.warning_title_en
                "JP" -> title = data_model.warning_title_ja
                "KR" -> title = data_model.warning_title_ko
                "TH" -> title = data_model.warning_title_en
                "zh-CN" -> title = data_model.warning_title_zhs
                "zh-TW" -> title = data_model.warning_title_zht
                else -> title = data_model.warning_title_ja
            }
        }
        return title
    }

    /*"津波注意報タイトル"*/
    private fun getAdvisoryTitle(data_model:EarthquakeDetail):String {
        // 言語の取得
        var title = ""
        // Same language mapping, applied to the advisory group title. It is called only when
        // advisories has entries.
        val langCode = AppEnvironment(this).langCode
        langCode.let {
            when (it) {
                "EN" -> title = data_model.advisory_title_en
                "JP" -> title = data_model.advisory_title_ja
                "KR" -> title = data_model.advisory_title_ko
                "TH" -> title = data_model.advisory_title_en
                "zh-CN" -> title = data_model.advisory_title_zhs
                "zh-TW" -> title = data_model.advisory_title_zht
                else -> title = data_model.advisory_title_ja
            }
        }
        return title
    }

    /*"大津波警報の地域"*/
    private fun getMajorWarningAreaName(data_model: MajorWarnings):String {
        // 言語の取得
        var title = ""
        // Picks one major-warning entry's area name with the same mapping. For example, "KR"
        // returns name_ko and "TH" returns name_en.
        val langCode = AppEnvironment(this).langCode
        langCode.let {
            when (it) {
                "EN" -> title = data_model.name_en
                "JP" -> title = data_model.name_ja
                "KR" -> title = data_model.name_ko
                "TH" -> title = data_model.name_en
                "zh-CN" -> title = data_model.name_zhs
                "zh-TW" -> title = data_model.name_zht
                else -> title = data_model.name_ja
            }
        }
        return title
    }

    /*"津波警報の地域"*/
    private fun getWarningAreaName(data_model: NormalWarnings):String {
        // 言語の取得
        var title = ""
        // Same mapping, applied to the name fields of a NormalWarnings entry.
        val langCode = AppEnvironment(this).langCode
        langCode.let {
            when (it) {
                "EN" -> title = data_model.name_en
                "JP" -> title = data_model.name_ja
                "KR" -> title = data_model.name_ko
                "TH" -> title = data_model.name_en
                "zh-CN" -> title = data_model.name_zhs
                "zh-TW" -> title = data_model.name_zht
                else -> title = data_model.name_ja
            }
        }
        return title
    }

    /*"津波注意報の地域"*/
    private fun getAdvisoryAreaName(data_model: Advisories):String {
        // 言語の取得
        var title = ""
        // Same mapping, applied to the name fields of an Advisories entry.
        val langCode = AppEnvironment(this).langCode
        langCode.let {
            when (it) {
                "EN" -> title = data_model.name_en
                "JP" -> title = data_model.name_ja
                "KR" -> title = data_model.name_ko
                "TH" -> title = data_model.name_en
                "zh-CN" -> title = data_model.name_zhs
                "zh-TW" -> title = data_model.name_zht
                else -> title = data_model.name_ja
            }
        }
        return title
    }
    // endregion(NoticeTeibol)

    /** 機能IDの取得 */
    override fun getFunctionID(): Int = 111

    /** データタイプの取得 */
    override fun getDataType(): Int = 111


    /** 画面IDの取得 */
    override fun getScreenID(): Int = 1706
}
