package jp.co.ralsato.j2g.okinawa2go.model.service

import jp.co.ralsato.j2g.okinawa2go.model.data.FreeWiFiSpotData

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Retrofitからのリクエストを受け付けるインターフェース
 */
interface FreeWiFiSpotService {
    /**
     * フリーWi-Fiスポット詳細取得
     */
    @GET("local/V1/localSearch")
    fun getFreeWiFiSpotDetail(
        @Query("appid")     appid:  String,
        @Query("cid")       cid:    String,
        @Query("uid")       uid:    String,
        @Query("start")     start:  String,
        @Query("sort")      sort:   String,
        @Query("results")   result: String,
        @Query("output")    output: String,
        @Query("loco_mode") locomode: String
    ): Call<FreeWiFiSpotData>

    /**
     * フリーWi-Fiスポットリスト取得
     */
    @GET("local/V1/localSearch")
    fun getFreeWiFiSpotList(
        @Query("output")    output: String,
        @Query("loco_mode") locomode: String,
        @Query("appid")     appid:  String,
        @Query("start")     start:  String,
        @Query("dist")      dist:   String,
        @Query("lat")       lat:    String,
        @Query("lon")       lon:    String,
        @Query("sort")      sort:   String,
        @Query("device")    device: String,
        @Query("result")    result: String,
        @Query("cid")       cid:    String,
        @Query("query")     query:  String,
        @Query("gc")        gc:     String
    ): Call<FreeWiFiSpotData>
}
