/*
 * Loads a weekly weather forecast for the selected area, or for the device location when the
 * selected area id is 0, and exposes it with a title string and list adapters as LiveData. setUp
 * must run before getWeatherData, because getAreaName reads the Context that setUp stores.
 * getWeatherData either restores the forecast from SharedPreferences, when it was saved for the
 * same area less than an hour ago, or fetches it on a background coroutine, publishes it on the
 * main thread and saves it back as JSON. The nested adapters render every day after the first into
 * list_item_weather_weekly rows, one as an ArrayAdapter and one as a RecyclerView adapter built on
 * WeeklyWeatherViewHolder.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.weather

import android.app.Application
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.model.data.WeatherData
import jp.co.ralsato.j2g.okinawa2go.model.data.WeatherWeekly
import jp.co.ralsato.j2g.okinawa2go.model.data.Weekly
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseViewModel
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class WeatherViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Assigned only by setUp; reading it earlier, as getAreaName does, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var con: Context

    private val _linearLayoutManager = MutableLiveData<LinearLayoutManager>()
    val linearLayoutManager : LiveData<LinearLayoutManager>
        get() = _linearLayoutManager

    private val _weeklyWeatherAdapter = MutableLiveData<WeeklyWeatherListAdapter>()
    val weeklyWeatherAdapter : LiveData<WeeklyWeatherListAdapter>
        get() = _weeklyWeatherAdapter

    // 週間天気予報
    private val _weeklyWeatherInfo = MutableLiveData<WeatherWeekly>()
    val weeklyWeatherInfo : LiveData<WeatherWeekly>
        get() = _weeklyWeatherInfo

    /**
     * Filled by getAreaName with the localized central-city name for the area id.
     */
    private val _titleString = MutableLiveData<String>()
    val titleString:LiveData<String>
        get() = _titleString

    /**
     * All four keys live in the one private preferences file named by PREF_WEATHER_KEY; the time,
     * area and data entries together form the cache checked in getWeatherData.
     */
    companion object {
        private const val PREF_WEATHER_KEY =
            "weather"
        private const val PREF_WEATHER_SELECTED_AREA_KEY =
            "WEATHER_SELECTED_AREA_WEEKLY"
        private const val PREF_WEATHER_UPDATE_TIME_WEEKLY_KEY =
            "WEATHER_UPDATE_TIME_WEEKLY"
        private const val PREF_WEATHER_WEEKLY_DATA_KEY =
            "WEATHER_WEEKLY"
    }

    /**
     * Stores the Context and publishes an ArrayAdapter over an empty list, to be filled later
     * through updateWeatherData.
     */
    fun setUp(context: Context) {
        con = context

        val dataToSet:List<WeatherData> = listOf()
        _weeklyWeatherArrayAdapter.value = WeeklyWeatherAdapter(context,dataToSet)
    }

    /**
     * Declared below setUp, but it is initialized during construction, so it already exists when
     * setUp assigns its value.
     */
    private val _weeklyWeatherArrayAdapter = MutableLiveData<WeeklyWeatherAdapter>()
    val weeklyWeatherArrayAdapter : LiveData<WeeklyWeatherAdapter> = _weeklyWeatherArrayAdapter

    /**
     * 天気の情報を取得する
     */
    fun getWeatherData() {
        val userSettingRepository = RepositoryLocator.getInstance().userSettingRepository
        val selectedArea = userSettingRepository.selectedArea
        var areaCode = ""
        var latitude = 0.0
        var longitude = 0.0
        // Area id 0 means the current location: latitude and longitude come from the device and
        // areaCode stays empty until the background lookup below.
        if (selectedArea.id == 0) {
            // 現在地選択の場合
            val geo = LocationUtil.getCurrentLocation(getApplication())
            latitude = geo.latitude
            longitude = geo.longitude

            // Index 0 of the city-name array is used as the title for the current-location case.
            getAreaName(0)
        } else {
            areaCode = selectedArea.areaCode.toString()

            getAreaName(selectedArea.id)
        }

        // 最終更新日と地区がチェックとオブジェクトが今回リクエストされた天気の情報と違う場合リクエスト
        val prefs = getApplication<Application>().getSharedPreferences(
            PREF_WEATHER_KEY,
            Context.MODE_PRIVATE
        )

        var isValidCache = true
        // The cache is fresh when less than 3,600,000 ms (one hour) has passed since the stored
        // time; for example, a save 30 minutes ago for the same area counts as valid, while one 61
        // minutes ago does not.
        isValidCache = if (System.currentTimeMillis() - prefs.getLong(
                PREF_WEATHER_UPDATE_TIME_WEEKLY_KEY,
                0
            ) < 1000 * 60 * 60
        ) {
            // The default of -1 makes a first run, with nothing stored, fail the check for area
            // ids such as 0.
            val preAreaId = prefs.getInt(
                PREF_WEATHER_SELECTED_AREA_KEY, -1)
            // 前回リクエストした地域と現在選択している地域が合っているか確認する
            preAreaId == selectedArea.id
        } else {
            false
        }
        if (isValidCache) {
            val weatherDataString =
                prefs.getString(PREF_WEATHER_WEEKLY_DATA_KEY, "")
            // The data entry is removed when a fetch starts, so an empty string here means the
            // time and area were written but no result has been saved yet, and a new fetch
            // follows.
            if (weatherDataString != null
                && weatherDataString.isNotEmpty()) {

                // JSON文字列をデシリアライズする
                _weeklyWeatherInfo.value = Gson().fromJson(
                    prefs.getString(PREF_WEATHER_WEEKLY_DATA_KEY, ""),
                    WeatherWeekly::class.java
                )
                return
            }
        }
        // Time and area are saved before the fetch starts, so another call within the hour for the
        // same area reaches the data check and fetches again while the entry is still empty.
        val prefsEditor = prefs.edit()
        prefsEditor.putLong(
            PREF_WEATHER_UPDATE_TIME_WEEKLY_KEY,
            System.currentTimeMillis()
        )
        prefsEditor.putInt(PREF_WEATHER_SELECTED_AREA_KEY, selectedArea.id)
        prefsEditor.remove(PREF_WEATHER_WEEKLY_DATA_KEY)
        prefsEditor.apply()

        // The scope is created for this call alone and is not tied to the ViewModel's lifecycle.
        val parentJob = SupervisorJob()
        val scope = CoroutineScope(Dispatchers.Default + parentJob)
        val deferredWeatherData: Deferred<WeatherWeekly?> = scope.async {

            // バックグラウンドで週間天気を取得する
            val code = if (selectedArea.id == 0) WeatherUtil.lookupAreaCode(getApplication(), latitude, longitude) else areaCode
            RepositoryLocator.getInstance().weatherRepository
                .getWeeklyWeatherInfo(code)
        }
        // Runs on the main thread, so setting the LiveData value directly is allowed; it suspends
        // until the background fetch completes.
        GlobalScope.launch(Dispatchers.Main) {

            // 取得結果を反映する
            _weeklyWeatherInfo.value = deferredWeatherData.await()

            // 取得結果をキャッシュとして保存する
            val sharedPreferences = getApplication<Application>().getSharedPreferences(
                PREF_WEATHER_KEY,
                Context.MODE_PRIVATE
            )

            // Written with the area it was fetched for, as a fetch for another area may have
            // started meanwhile.
            val editor = sharedPreferences.edit()
            editor.putInt(PREF_WEATHER_SELECTED_AREA_KEY, selectedArea.id)
            // Gson writes a null result as the text "null", which is non-empty and so later passes
            // the cache check and reads back as null.
            editor.putString(
                PREF_WEATHER_WEEKLY_DATA_KEY,
                Gson().toJson(_weeklyWeatherInfo.value)
            )
            editor.apply()
        }
    }

    // 地区名を生成
    private fun getAreaName(areaId: Int) {
        val localizationRepository = RepositoryLocator.getInstance().localizationRepository
        val env = AppEnvironment(con)
        val cncArray = localizationRepository.getCentralCityNameArray(env.langCode)
        // 中央都市リスト
        _titleString.value = cncArray[areaId]
    }

    // 週間天気のデータアダプタ
    class WeeklyWeatherAdapter(
        context: Context,
        dataList:List<WeatherData>
    ) :
        ArrayAdapter<WeatherData>(context, 0, dataList) {

        /**
         * Obtained once from the constructor's context and reused for every row.
         */
        private val layoutInflater: LayoutInflater = context.
        getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * Replaced as a whole by updateWeatherData; the list passed to the ArrayAdapter superclass
         * is not changed.
         */
        var dataList = dataList

        /**
         * The first entry, today, is skipped: a seven-day list shows six rows.
         */
        override fun getCount(): Int {
            return dataList.size-1
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Shifts each row to the next day so that row 0 shows the entry at index 1.
            val weatherData = dataList[position+1]
            val view =
                layoutInflater.inflate(R.layout.list_item_weather_weekly, parent, false)

            val highTemperatureCTv:TextView? =
                view?.findViewById(R.id.weather_weekly_c_highest_temperature_text_view)
            highTemperatureCTv?.text = weatherData.max

            val lowTemperatureCTv:TextView? =
                view?.findViewById(R.id.weather_weekly_c_lowest_temperature_text_view)
            lowTemperatureCTv?.text = weatherData.min

            val highTemperatueFTv:TextView? =
                view?.findViewById(R.id.weather_weekly_f_highest_temperature_text_view)
            // Integer math truncates toward zero: a max of "26" gives 26*9=234, 234/5=46, plus 32
            // gives 78; "-3" gives -27/5=-5, plus 32 gives 27. A non-numeric string throws
            // NumberFormatException.
            val maxF = weatherData.max.toInt() * 9 / 5 + 32 // 1.8倍して32を足す
            highTemperatueFTv?.text = maxF.toString()

            val lowTemperatureFTv:TextView? =
                view?.findViewById(R.id.weather_weekly_f_lowest_temperature_text_view)
            val minF = weatherData.min.toInt() * 9 / 5 + 32 // 1.8倍して32を足す
            lowTemperatureFTv?.text = minF.toString()

            val rainyPercentTagBaseV: View? =
                view?.findViewById(R.id.weather_weekly_rainy_percent_tag)
            val rainyPercentTv: TextView? =
                view?.findViewById(R.id.weather_weekly_rainy_percent_tag_text_view)
            // A probability of "30" shows the tag with "30%"; "0" hides it.
            if (weatherData.prob.toInt() != 0) {
                rainyPercentTagBaseV?.visibility = View.VISIBLE
                rainyPercentTv?.text = weatherData.prob + "%"
            } else {
                // INVISIBLE keeps the tag's space in the layout, so the row keeps its shape.
                rainyPercentTagBaseV?.visibility = View.INVISIBLE
            }

            val iconIv: ImageView? =
                view?.findViewById(R.id.weather_weekly_icon_image_view)
            // The telop string is parsed as an integer weather code and mapped to a drawable for
            // the weekly style.
            val resId = WeatherUtil.getWeatherIconResource(
                Integer.parseInt(weatherData.telop),
                WeatherUtil.WEATHER_TYPE_WEEKLY
            )
            iconIv?.setImageResource(resId)

            // 日付と曜日のテキストビュー
            val dateTv: TextView? =
                view?.findViewById(R.id.weather_weekly_date_text_View)
            val dayOfWeekTv: TextView? =
                view?.findViewById(R.id.weather_weekly_day_of_week_text_View)

            // A "yyyy-MM-dd" date splits into three parts, shown as "MM/dd" plus the weekday in
            // parentheses; any other shape leaves both texts blank.
            val dateAry = weatherData.date.split("-") // "yyyy-MM-dd"

            if (dateAry.size == 3) {
                dateTv?.text = dateAry[1] + "/" + dateAry[2]
                val dayOfWeekString = WeatherUtil.getDayOfWeekString(
                    context, // context
                    Integer.parseInt(dateAry[0]), // year
                    Integer.parseInt(dateAry[1]), // month
                    Integer.parseInt(dateAry[2]), // day of month
                    WeatherUtil.WEATHER_TYPE_WEEKLY
                )

                dayOfWeekTv?.text = "($dayOfWeekString)"
            } else {
                dateTv?.text = ""
                dayOfWeekTv?.text = ""
            }

            return view!!
        }

        /**
         * Swaps in a new list and redraws; getCount and getView read dataList, so the new data
         * takes effect at once.
         */
        fun updateWeatherData(weatherData: List<WeatherData>) {
            this.dataList = weatherData
            this.notifyDataSetChanged()
        }
    }

    // 週間天気のデータアダプタ
    class WeeklyWeatherListAdapter(private val context: Context) :
        RecyclerView.Adapter<WeeklyWeatherViewHolder>() {

        /**
         * Set while the adapter is attached to a RecyclerView and cleared on detach.
         */
        private var mRecyclerView: RecyclerView? = null

        /**
         * Starts with an empty weather list; callers replace the whole object to show data.
         */
        var weeklyWeatherInfo =
            WeatherWeekly("", "", "", Weekly("", "", listOf()))

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)

            mRecyclerView = recyclerView
        }

        override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
            super.onDetachedFromRecyclerView(recyclerView)

            mRecyclerView = null
        }

        // ---------------------------------------
        // for Adapter
        // ---------------------------------------
        override fun getItemCount(): Int {
            // As in the array adapter, the first day is excluded, so the count is one less than
            // the list size.
            return weeklyWeatherInfo.weekly.weather.size -1
        }

        override fun onBindViewHolder(holder: WeeklyWeatherViewHolder, position: Int) {
            // Guards the position+1 lookup below when the weather list is empty.
            if (weeklyWeatherInfo.weekly.weather.isEmpty()) {
                return
            }
            // 本日は除く
            val weatherData = weeklyWeatherInfo.weekly.weather[position+1]

            // 天気アイコン
            val resId = WeatherUtil.getWeatherIconResource(
                Integer.parseInt(weatherData.telop),
                WeatherUtil.WEATHER_TYPE_WEEKLY
            )
            holder?.weatherIconImageView?.setImageResource(resId)

            // 降水確率
            if (Integer.parseInt(weatherData.prob) != 0) {
                holder?.rainyPercentTagBase?.visibility = View.VISIBLE
                holder?.rainyPercentTextView?.text = weatherData.prob + "%"
            } else {
                holder?.rainyPercentTagBase?.visibility = View.INVISIBLE
            }
            // 最高気温
            holder?.maxTemperatureC?.text = weatherData.max
            // 最低気温
            holder?.minTemperatureC?.text = weatherData.min
            // 最高気温華氏に変換
            val maxF = weatherData.max.toInt() * 9 / 5 + 32 // 1.8倍して32を足す
            holder?.maxTemperatureF?.text = maxF.toString()
            // 最低気温華氏に変換
            val minF = weatherData.min.toInt() * 9 / 5 + 32 // 1.8倍して32を足す
            holder?.minTemperatureF?.text = minF.toString()

            // 日付と曜日
            val dateAry = weatherData.date.split("-")

            if (dateAry.size == 3) {
                holder?.dateTextView?.text = dateAry[1] + "/" + dateAry[2]

                val dayOfWeekString = WeatherUtil.getDayOfWeekString(
                    context, // context
                    Integer.parseInt(dateAry[0]), // year
                    Integer.parseInt(dateAry[1]), // month
                    Integer.parseInt(dateAry[2]), // day of month
                    WeatherUtil.WEATHER_TYPE_WEEKLY
                )
                holder?.dayOfWeekTextView?.text = "($dayOfWeekString)"
            } else {
                holder?.dateTextView?.text = ""
                holder?.dayOfWeekTextView?.text = ""
            }
        }

        /**
         * Inflates with attachToRoot false, so RecyclerView itself adds the row to the parent.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeeklyWeatherViewHolder {
            // レイアウトからビューを生成し
            val v =
                LayoutInflater.from(context).inflate(R.layout.list_item_weather_weekly,
                    parent,
                    false)
            // ViewHolderとして保持させる
            return WeeklyWeatherViewHolder(v)
        }
    }

    // 週間天気の View Holder
    class WeeklyWeatherViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // 気温 * C
        val maxTemperatureC: TextView =
            view.findViewById(R.id.weather_weekly_c_highest_temperature_text_view)
        val minTemperatureC: TextView =
            view.findViewById(R.id.weather_weekly_c_lowest_temperature_text_view)

        // 気温 * F
        val maxTemperatureF: TextView =
            view.findViewById(R.id.weather_weekly_f_highest_temperature_text_view)
        val minTemperatureF: TextView =
            view.findViewById(R.id.weather_weekly_f_lowest_temperature_text_view)

        // 天気情報 ----------
        // 雨の確率+タグのコンテナ（重なるので）
        val rainyPercentTagBase: View =
            view.findViewById(R.id.weather_weekly_rainy_percent_tag)
        // タグの中の雨の確率
        val rainyPercentTextView: TextView =
            view.findViewById(R.id.weather_weekly_rainy_percent_tag_text_view)
        // 天気のアイコン
        val weatherIconImageView: ImageView =
            view.findViewById(R.id.weather_weekly_icon_image_view)

        // 日付
        val dateTextView: TextView =
            view.findViewById(R.id.weather_weekly_date_text_View)
        // 曜日
        val dayOfWeekTextView: TextView =
            view.findViewById(R.id.weather_weekly_day_of_week_text_View)
    }

    /**
     * Holds the same nine views as WeeklyWeatherViewHolder, passed in as constructor properties
     * instead of being looked up from a row view.
     */
    data class WeatherViewHolder(
        val maxTemperatureC: TextView,
        val minTemperatureC : TextView,
        val maxTemperatureF : TextView,
        val minTemperatureF : TextView,
        val rainyPercentTagBase: View,
        val rainyPercentTextView: TextView,
        val weatherIconImageView: ImageView,
        val dateTextView: TextView,
        val dayOfWeekTextView: TextView)
}
