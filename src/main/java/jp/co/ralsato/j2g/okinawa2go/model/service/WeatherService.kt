package jp.co.ralsato.j2g.okinawa2go.model.service

import jp.co.ralsato.j2g.okinawa2go.model.data.WeatherDaily
import jp.co.ralsato.j2g.okinawa2go.model.data.WeatherWeekly

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Retrofitからのリクエストを受け付けるインターフェース
 */
interface WeatherService {
    /**
     * 週間天気予報取得
     */
    @GET("api/weather/v1.0/weekly.php/")
    fun getWeeklyWeatherInfo(
        @Query("p1")            area_code: String,
        @Query("appkey")        appkey: String
    ): Call<WeatherWeekly>

    /**
     * 日間天気予報取得
     */
    @GET("api/weather/v1.0/daily.php/")
    fun getDailyWeatherInfo(
        @Query("p1")            area_code: String,
        @Query("appkey")        appkey: String
    ): Call<WeatherDaily>
}
