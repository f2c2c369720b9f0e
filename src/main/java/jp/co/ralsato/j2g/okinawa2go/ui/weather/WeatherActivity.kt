/*
 * Shows one day's weather and up to six following days from a weekly forecast held in
 * WeatherViewModel. onCreate wires the close button, observes the view model's forecast and title
 * LiveData, and then calls setUp. onResume asks the view model for data again each time the screen
 * returns to the foreground. setWeatherInfo writes each forecast that arrives into the layout:
 * entry 0 fills the large daily section, and later entries fill the six weekly_N views in order.
 * Any exception while filling the views closes the screen.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.weather

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import java.util.Calendar

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.model.data.WeatherWeekly
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity

/**
 * 天気情報 画面
 */
class WeatherActivity : BaseActivity() {
    override fun getDataType(): Int {
        return 119
    }

    override fun getFunctionID(): Int {
        return 119
    }

    override fun getScreenID(): Int {
        return 1002
    }

    /**
     * Assigned in onCreate, which always runs before the onResume call that uses it.
     */
    private lateinit var weatherViewModel: WeatherViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weather)

        // The close button runs the superclass back handling and then also calls finish()
        // explicitly.
        findViewById<Button>(R.id.weather_close_button).setOnClickListener {
            super.onBackPressed()
            finish()
        }

        //viewModel取得
        weatherViewModel = ViewModelProviders.of(this).get(WeatherViewModel::class.java)

        //weatherInfoオブザーブ
        weatherViewModel.weeklyWeatherInfo.observe(this, Observer {
            // Null values are skipped. The exceptions that reach the catch include a non-numeric
            // date, telop, temperature or probability failing parseInt or toInt, an empty weather
            // list, and more than seven entries overrunning the six weekly views.
            it?.let {
                try {
                    setWeatherInfo(it)
                } catch (e: Exception) {
                    //天気情報のセットに失敗した場合は画面を閉じる
                    finish()
                }
            }
        })

        //タイトル文字をVMと連動
        weatherViewModel.titleString.observe(this, Observer {
            (findViewById<TextView>(R.id.weather_title_text_view)).text = it
        })

        //viewModelの初期化
        weatherViewModel.setUp(this)
    }

    override fun onResume() {
        super.onResume()
        // Fetching here instead of in onCreate reloads the forecast every time the activity comes
        // back to the foreground, after setUp has already run.
        weatherViewModel.getWeatherData()
    }

    /**
     * 各天気情報をセットする関数
     */
    private fun setWeatherInfo(weatherInfo: WeatherWeekly) {
        //日付のセット

        val todayDate: String = weatherInfo.weekly.weather[0].date
        // The date is expected as three dash-separated numbers, year-month-day. Any other shape
        // leaves the daily date and weekday views unchanged.
        val dateParts: List<String> = todayDate.split("-")
        if (dateParts.size == 3) {
            val dayOfWeekText =
                WeatherUtil.getDayOfWeekString(
                    this,
                    Integer.parseInt(dateParts[0]),
                    Integer.parseInt(dateParts[1]),
                    Integer.parseInt(dateParts[2]),
                    WeatherUtil.WEATHER_TYPE_WEEKLY
                )

            // Parsing drops leading zeros, so month and day parts "03" and "07" show as "3 / 7".
            val month: Int = Integer.parseInt(dateParts[1])
            val day: Int = Integer.parseInt(dateParts[2])
            val dateTextTop: String = month.toString() + " / " + day.toString()
            findViewById<TextView>(R.id.daily_date_text_view).text = dateTextTop

            findViewById<TextView>(R.id.daily_day_of_week_text_view).text = dayOfWeekText
            // getDayOfWeek is compared with Calendar constants. Sunday and Saturday each get their
            // own color and every other day gets the theme color, so each branch resets the color
            // set by an earlier forecast.
            if (Calendar.SUNDAY == WeatherUtil.getDayOfWeek(
                    Integer.parseInt(dateParts[0]),
                    Integer.parseInt(dateParts[1]),
                    Integer.parseInt(dateParts[2])
                )
            ) {
                findViewById<TextView>(R.id.daily_day_of_week_text_view).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.weather_highest_temperature_color
                    )
                )
            } else if (Calendar.SATURDAY == WeatherUtil.getDayOfWeek(
                    Integer.parseInt(dateParts[0]),
                    Integer.parseInt(dateParts[1]),
                    Integer.parseInt(dateParts[2])
                )
            ) {
                findViewById<TextView>(R.id.daily_day_of_week_text_view).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.weather_lowest_temperature_color
                    )
                )
            } else {
                findViewById<TextView>(R.id.daily_day_of_week_text_view).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.common_theme_color
                    )
                )
            }
        }

        //天気マークのセット
        findViewById<ImageView>(R.id.weather_icon_image_view).setImageResource(
            WeatherUtil.getWeatherIconResource(
                Integer.parseInt(weatherInfo.weekly.weather[0].telop),
                WeatherUtil.WEATHER_TYPE_DAILY
            )
        )

        //気温をセット（c/f）
        findViewById<TextView>(R.id.weather_c_highest_temperature_text_view).text =
            weatherInfo.weekly.weather[0].max
        findViewById<TextView>(R.id.weather_c_lowest_temperature_text_view).text =
            weatherInfo.weekly.weather[0].min
        // Fahrenheit uses integer math, so the result is truncated toward zero. For example, max
        // "23" gives 23*9=207, 207/5=41, and 41+32=73 instead of 73.4. A value of "-3" gives
        // -27/5=-5, then 27.
        findViewById<TextView>(R.id.weather_f_highest_temperature_text_view).text =
            (((Integer.parseInt(weatherInfo.weekly.weather[0].max) * 9) / 5) + 32).toString()
        findViewById<TextView>(R.id.weather_f_lowest_temperature_text_view).text =
            (((Integer.parseInt(weatherInfo.weekly.weather[0].min) * 9) / 5) + 32).toString()

        //降水確率タグセット
        if (Integer.parseInt(weatherInfo.weekly.weather[0].prob) != 0) {
            (findViewById<LinearLayout>(R.id.weather_tag_base)).visibility = View.VISIBLE
            (findViewById<TextView>(R.id.weather_tag_text_view)).text =
                weatherInfo.weekly.weather[0].prob
                    .toString() + "%"
        } else {
            (findViewById<LinearLayout>(R.id.weather_tag_base)).visibility = View.GONE
        }

        //weekly情報取得（先頭は当日分なので飛ばす）
        var dataIndex: Int = -1

        // The six slot views receive forecast entries 1 through 6 in order. Slots with no matching
        // entry keep whatever they showed before.
        val weeklyViewList: ArrayList<View> = arrayListOf(
            findViewById<View>(R.id.weekly_1),
            findViewById<View>(R.id.weekly_2),
            findViewById<View>(R.id.weekly_3),
            findViewById<View>(R.id.weekly_4),
            findViewById<View>(R.id.weekly_5),
            findViewById<View>(R.id.weekly_6)
        )

        for (data in weatherInfo.weekly.weather) {
            // dataIndex starts at -1, so the first pass only advances it to 0 and skips entry 0,
            // which is already shown above. Entry k then lands in weeklyViewList[k-1]. An eighth
            // entry would make get(6) throw, which ends the screen through the observer's catch.
            if (dataIndex == -1) {
                dataIndex++
                continue
            }

            //天気アイコン画像をセット
            weeklyViewList.get(dataIndex).findViewById<ImageView>(R.id.weekly_icon_image_view)
                .setImageResource(
                    WeatherUtil.getWeatherIconResource(
                        Integer.parseInt(data.telop),
                        WeatherUtil.WEATHER_TYPE_WEEKLY
                    )
                )

            //降水確率タグをセット
            if (Integer.parseInt(data.prob) != 0) {
                weeklyViewList.get(dataIndex).findViewById<View>(R.id.weekly_rainy_percent_tag)
                    .visibility = View.VISIBLE
                weeklyViewList.get(dataIndex)
                    .findViewById<TextView>(R.id.weekly_rainy_percent_tag_text_view).text =
                    data.prob.toString() + "%"
            } else {
                // INVISIBLE keeps the tag's layout space, unlike GONE, which the daily tag uses.
                weeklyViewList.get(dataIndex).findViewById<View>(R.id.weekly_rainy_percent_tag)
                    .visibility = View.INVISIBLE
            }

            //気温をセット（c/f）
            weeklyViewList.get(dataIndex)
                .findViewById<TextView>(R.id.weekly_c_highest_temperature_text_view).text =
                data.max
            weeklyViewList.get(dataIndex)
                .findViewById<TextView>(R.id.weekly_c_lowest_temperature_text_view).text = data.min
            weeklyViewList.get(dataIndex)
                .findViewById<TextView>(R.id.weekly_f_highest_temperature_text_view).text =
                (((data.max.toInt() * 9) / 5) + 32).toString()
            weeklyViewList.get(dataIndex)
                .findViewById<TextView>(R.id.weekly_f_lowest_temperature_text_view).text =
                (((data.min.toInt() * 9) / 5) + 32).toString()
            // The date is split the same way as the daily date, but weekly slots pad single digits
            // below.
            val dateParts: List<String> = data.date.split("-")

            if (dateParts.size == 3) {
                var month: String = dateParts[1]
                var day: String = dateParts[2]
                var monthInt: Int = Integer.parseInt(month)
                var dayInt: Int = Integer.parseInt(day)
                // A single-digit month gets a trailing space and a single-digit day a leading
                // space. Month "3" and day "5" give "3 / 5", while "12" and "25" give "12/25".
                if (monthInt.toString().length == 1) {
                    month = "" + monthInt + " "
                }
                else {
                    month = monthInt.toString()
                }
                if (dayInt.toString().length == 1) {
                    day = " " + dayInt
                }
                else {
                    day = dayInt.toString()
                }
                var dateTextBottom: CharSequence = month + "/" + day
                weeklyViewList.get(dataIndex)
                    .findViewById<TextView>(R.id.weekly_date_text_View).text = dateTextBottom
                weeklyViewList.get(dataIndex)
                    .findViewById<TextView>(R.id.weekly_day_of_week_text_View).text =
                    WeatherUtil.getDayOfWeekString(
                        this,
                        Integer.parseInt(dateParts[0]),
                        Integer.parseInt(dateParts[1]),
                        Integer.parseInt(dateParts[2]),
                        WeatherUtil.WEATHER_TYPE_WEEKLY
                    )
                // The same weekend coloring applies as in the daily section, and every branch sets
                // a color so a reused slot is always recolored.
                if (Calendar.SUNDAY == WeatherUtil.getDayOfWeek(
                        Integer.parseInt(dateParts[0]),
                        Integer.parseInt(dateParts[1]),
                        Integer.parseInt(dateParts[2])
                    )
                ) {
                    weeklyViewList.get(dataIndex)
                        .findViewById<TextView>(R.id.weekly_day_of_week_text_View).setTextColor(
                            ContextCompat.getColor(this, R.color.weather_highest_temperature_color)
                        )
                } else if (Calendar.SATURDAY == WeatherUtil.getDayOfWeek(
                        Integer.parseInt(dateParts[0]),
                        Integer.parseInt(dateParts[1]),
                        Integer.parseInt(dateParts[2])
                    )
                ) {
                    weeklyViewList.get(dataIndex)
                        .findViewById<TextView>(R.id.weekly_day_of_week_text_View).setTextColor(
                            ContextCompat.getColor(this, R.color.weather_lowest_temperature_color)
                        )
                } else {
                    weeklyViewList.get(dataIndex)
                        .findViewById<TextView>(R.id.weekly_day_of_week_text_View).setTextColor(
                            ContextCompat.getColor(this, R.color.common_theme_color)
                        )
                }
            } else {
                // A malformed date blanks both date texts for this slot. The icon, tag and
                // temperatures set above stay.
                weeklyViewList.get(dataIndex)
                    .findViewById<TextView>(R.id.weekly_date_text_View).text = ""
                weeklyViewList.get(dataIndex)
                    .findViewById<TextView>(R.id.weekly_day_of_week_text_View).text = ""
            }

            // dataIndex advances only after a slot is filled, which keeps forecast entry and slot
            // view in step.
            dataIndex++
        }
    }
}
