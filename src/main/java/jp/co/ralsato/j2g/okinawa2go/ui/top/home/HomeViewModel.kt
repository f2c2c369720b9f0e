/*
 * Loads daily weather for the user's selected area into a LiveData and resolves that area's
 * display name. getWeatherData reuses JSON cached in the "weather" SharedPreferences when it was
 * stamped within the last hour for the same area id. Otherwise it fetches through the weather
 * repository on a background coroutine, sets the LiveData on the main thread and then writes the
 * cache. checkNeedUpdateWeatherData compares a stored "NEXT_UPDATE" second of the day with the
 * current Tokyo time. getSelectedAreaName may reset the saved area selection to a default before
 * looking up its name.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import java.util.Calendar
import java.util.TimeZone
import jp.co.ralsato.j2g.okinawa2go.model.SelectedArea
import jp.co.ralsato.j2g.okinawa2go.model.data.WeatherDaily
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseViewModel
import jp.co.ralsato.j2g.okinawa2go.ui.weather.WeatherUtil
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : BaseViewModel(application) {

    companion object {
        // SharedPreferences
        /**
         * 天気ファイル
         */
        private const val PREF_WEATHER_KEY = "weather"
        /**
         * 日別天気データ
         */
        private const val PREF_WEATHER_DAILY_DATA_KEY = "WEATHER_DAILY"
        /**
         * 日別最終更新
         */
        private const val PREF_WEATHER_UPDATE_TIME_DAILY_KEY = "WEATHER_UPDATE_TIME_DAILY"
        /**
         * 設定済み観光エリア
         */
        private const val PREF_WEATHER_SELECTED_AREA_KEY = "WEATHER_SELECTED_AREA"
    }


    /**
     * Holds null until the first cache read or fetch completes, and again if the fetch itself
     * returns null.
     */
    private val _weatherDaily = MutableLiveData<WeatherDaily?>()

    val weatherDaily: LiveData<WeatherDaily?> = _weatherDaily

    fun getWeatherData() {
        val area = RepositoryLocator.instance
            .userSettingRepository.getSelectedArea()
        getApplication<Application>().getSharedPreferences(PREF_WEATHER_KEY, Context.MODE_PRIVATE).also {
            // 3600000 ms is one hour. A missing timestamp reads as 0, so the first call always
            // falls through to a fetch.
            if (System.currentTimeMillis() - it.getLong(PREF_WEATHER_UPDATE_TIME_DAILY_KEY, 0) < 3600000) {
                // A missing area entry reads as -1, so the cache is reused only when the area was
                // stored explicitly and matches the current selection.
                if (it.getInt(PREF_WEATHER_SELECTED_AREA_KEY, -1) == area.id) {
                    //一時間以内に更新された場合はキャッシュを利用
                    val wjString = it.getString(PREF_WEATHER_DAILY_DATA_KEY, "")
                    if (!wjString.isNullOrEmpty()) {
                        //キャッシュが存在する場合は読み出す
                        _weatherDaily.value = Gson().fromJson(
                            it.getString(PREF_WEATHER_DAILY_DATA_KEY, ""),
                            WeatherDaily::class.java
                        )
                        return
                    }
                }
            }

            // The time and area are stamped before the fetch and the old data is removed. A repeat
            // call within the hour for the same area then finds an empty string and fetches again
            // instead of showing data for a previous area.
            it.edit().apply{
                putLong(PREF_WEATHER_UPDATE_TIME_DAILY_KEY, System.currentTimeMillis())
                putInt(PREF_WEATHER_SELECTED_AREA_KEY, area.id)
                remove(PREF_WEATHER_DAILY_DATA_KEY)
                apply()
            }

            //位置情報による取得エリア移動
            var areaCode = "${area.areaCode}"
            // Area id 0 means the current location. Its prefecture (adminArea) is geocoded into a
            // weather area code, in the background. With no address result, or no geocoder
            // service, area.areaCode is kept.
            val location = if (area.id == SelectedArea.CURRENT_LOCATION_ID) LocationUtil.getCurrentLocation(getApplication<Application>()) else null

            //日別天気取得
            val deferred = CoroutineScope(Dispatchers.Default + SupervisorJob()).async {
                // location is read on the calling thread before the coroutine starts. Only the
                // geocoding lookup runs in the background.
                if (location != null) {
                    areaCode = WeatherUtil.lookupAreaCode(getApplication<Application>(), location.latitude, location.longitude)
                        .ifEmpty { areaCode }
                }
                // The value returned here becomes the Deferred result that is awaited below.
                RepositoryLocator.instance.weatherRepository.getDailyWeatherInfo(areaCode)
            }
            // The result is awaited on the main thread so the LiveData value is set there. The
            // cache is written only after that, with the area it was fetched for, as a fetch for
            // another area may have started meanwhile.
            GlobalScope.launch(Dispatchers.Main) {
                _weatherDaily.value = deferred.await()

                //天気データのキャッシュ
                getApplication<Application>()
                    .getSharedPreferences(PREF_WEATHER_KEY, Context.MODE_PRIVATE)
                    .apply {
                        edit().apply {
                            putInt(PREF_WEATHER_SELECTED_AREA_KEY, area.id)
                            // The value just set on the LiveData is serialized, so the cache holds
                            // exactly what observers received.
                            putString(PREF_WEATHER_DAILY_DATA_KEY, Gson().toJson(_weatherDaily.value))
                            apply()
                        }
                    }
            }
        }

    }

    /**
     * 保存された次回更新時刻を過ぎて天気の更新が必要か判断
     */
    fun checkNeedUpdateWeatherData(): Boolean {
        val sp = getApplication<Application>().getSharedPreferences(PREF_WEATHER_KEY, Context.MODE_PRIVATE)
        // The stored value is a second of the day. When the entry is missing it reads as 0, which
        // makes the check below true at any time after midnight.
        val nextUpdate = sp.getInt("NEXT_UPDATE", 0)

        // ０時以降の判定処理
        if (nextUpdate == 3600) {
            val isZeroTimePlusMinus = getNowTimeSecond() > 64800
            val isZeroTimePlusOneHour = getNowTimeSecond() in 0 until 3600
            return isZeroTimePlusMinus || isZeroTimePlusOneHour
        }

        // For example, a stored 43200 (12:00) is due at 12:00:01, since 43201 > 43200.
        return nextUpdate < getNowTimeSecond()
    }

    /**
     * 現在のローカル時刻（0:00:00からの秒数）を返す
     * 東京時間固定
     */
    private fun getNowTimeSecond(): Int {

        val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"))

        // 13:05:09 gives 3600*13 + 60*5 + 9 = 47109.
        return (3600 * calendar[Calendar.HOUR_OF_DAY] +
                60 * calendar[Calendar.MINUTE] +
                calendar[Calendar.SECOND])
    }

    fun getSelectedAreaName(context: Context, lang: String): String {
        var selectedArea = RepositoryLocator.instance.userSettingRepository.getSelectedArea()
        val areaNameList = RepositoryLocator.instance.localizationRepository.getAreaNameArray(lang)
        //エリア数が変化しているかどうかのチェック
        if (selectedArea.id >= areaNameList.size) {
            if (RepositoryLocator.instance.localizationRepository.isAllOverJapan()) {
                selectedArea = SelectedArea.getFromId(SelectedArea.DEFAULT_LOCATION_ID, context)
                RepositoryLocator.instance.userSettingRepository.setSelectedArea(selectedArea)
            } else {
                selectedArea =
                    SelectedArea.getFromId(SelectedArea.DEFAULT_LOCAL_LOCATION_ID, context)
                RepositoryLocator.instance.userSettingRepository.setSelectedArea(selectedArea)
            }
        }

        //位置情報選択時のための処理
        if (!LocationUtil.searchCurrentPositionInJapan(context)
            || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (selectedArea.id == SelectedArea.CURRENT_LOCATION_ID) {
                if (RepositoryLocator.instance.localizationRepository.isAllOverJapan()) {
                    // The default is applied only when its id is a valid index into the name list.
                    // If it is not, the current-location selection stays.
                    if (areaNameList.size > SelectedArea.DEFAULT_LOCATION_ID) {
                        selectedArea = SelectedArea.getFromId(SelectedArea.DEFAULT_LOCATION_ID, context)
                        RepositoryLocator.instance.userSettingRepository.setSelectedArea(selectedArea)
                    }
                } else {
                    if (areaNameList.size > SelectedArea.DEFAULT_LOCAL_LOCATION_ID) {
                        selectedArea =
                            SelectedArea.getFromId(SelectedArea.DEFAULT_LOCAL_LOCATION_ID, context)
                        RepositoryLocator.instance.userSettingRepository.setSelectedArea(selectedArea)
                    }
                }
            }
        }

        // The final id, possibly reset above and saved to the user settings, selects the name in
        // the list for lang.
        return areaNameList[selectedArea.id]
    }

}
