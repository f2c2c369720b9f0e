package jp.co.ralsato.j2g.okinawa2go.model.service

import jp.co.ralsato.j2g.okinawa2go.model.files.BannerEntity
import jp.co.ralsato.j2g.okinawa2go.model.tab.TabEntity

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Retrofitからのリクエストを受け付けるインターフェース
 */

interface BannerTabService {

    //タブ情報を取得
    @GET("api/tab/v1.0/")
    fun fetchTabInfo(
        @Query("appversion") appversion: String,
        @Query("lastmodified") lastmodified: String,
        @Query("appids") appids: String
    ): Call<TabEntity>

    //国向けバナー情報を取得
    @GET("api/banner/v1.0/all.php")
    fun fetchCounryBannerInfo(
        @Query("appversion") appversion: String,
        @Query("lastmodified") lastmodified: String,
        @Query("appkey") apikey: String,
        @Query("appids") appids: String
    ): Call<BannerEntity>

    //地域向けバナー情報を取得
    @GET("api/banner/v1.0/area.php")
    fun fetchRegionBannerInfo(
        @Query("appversion") appversion: String,
        @Query("latitude") latitude: String,
        @Query("longitude") longitude: String,
        @Query("appkey") apikey: String,
        @Query("appids") appids: String
    ): Call<BannerEntity>

}
