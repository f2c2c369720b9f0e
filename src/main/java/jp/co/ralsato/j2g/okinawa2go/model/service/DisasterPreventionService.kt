package jp.co.ralsato.j2g.okinawa2go.model.service

import jp.co.ralsato.j2g.okinawa2go.model.data.EarthquakeDetailData
import jp.co.ralsato.j2g.okinawa2go.model.data.EarthquakeListData
import jp.co.ralsato.j2g.okinawa2go.model.data.EruptionDetailData
import jp.co.ralsato.j2g.okinawa2go.model.data.EruptionsWarningListData
import jp.co.ralsato.j2g.okinawa2go.model.data.PushNotificationSetting
import jp.co.ralsato.j2g.okinawa2go.model.data.PushNotificationSettingResult
import jp.co.ralsato.j2g.okinawa2go.model.data.WeatherWarningListData
import jp.co.ralsato.j2g.okinawa2go.model.data.WeatherWarningRequestLatLon
import jp.co.ralsato.j2g.okinawa2go.model.data.WeatherWarningRequestMunicipality
import jp.co.ralsato.j2g.okinawa2go.model.data.WeatherWarningRequestShortMunicipality

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofitからのリクエストを受け付けるインターフェース
 */
interface DisasterPreventionService {
    /* 災害情報 */
    /**
     * 地震情報取得
     */
    @GET("api/v1/earthquake/detail/{quakeCode}")
    fun getEarthquakeDetailData(
        @Path("quakeCode")  quakeCode: String,
        @Query("lang")      lang:      String
    ): Call<EarthquakeDetailData>

    /**
     * 地震情報リスト取得
     */
    @GET("api/v1/earthquake/list")
    fun getEarthquakeListData(
        @Query("lang") lang:  String,
        @Query("limit") limit: Int,
        @Query("from") from: Int,
        @Query("to")   to:   Int
    ): Call<EarthquakeListData>

    /**
     * 噴火警報取得
     */
    @GET("api/v1/eruption/detail/{volcano_code}")
    fun getEruptionDetailData(
        @Path("volcano_code")   volcanoCode: String,
        @Query("lang")          lang:        String
    ): Call<EruptionDetailData>

    /**
     * 噴火警報リスト取得
     */
    @GET("api/v1/eruption/list")
    fun getEruptionsListData(
        @Query("lang")      lang: String
    ): Call<EruptionsWarningListData>

    /**
     * 気象警報情報取得(市町村指定)
     */
    @POST("api/v1/warning")
    fun getWeatherWarningDataFromMunicipality(
        @Body requestBody: WeatherWarningRequestMunicipality
    ): Call<WeatherWarningListData>

    /**
     * 気象警報情報取得(略式市町村指定)
     */
    @POST("api/v1/warning")
    fun getWeatherWarningDataFromShortMunicipality(
        @Body requestBody: WeatherWarningRequestShortMunicipality
    ): Call<WeatherWarningListData>

    /**
     * 気象警報情報取得(緯度経度指定)
     */
    @POST("api/v1/warning")
    fun getWeatherWarningDataFromLatLon(
        @Body requestBody: WeatherWarningRequestLatLon
    ): Call<WeatherWarningListData>

    /* push notification 設定 */
    @POST("api/v1/settings")
    fun setPushNotificationSettings(
        @Body requestBody: PushNotificationSetting
    ): Call<PushNotificationSettingResult>
}
