package jp.co.ralsato.j2g.okinawa2go.model.service

import jp.co.ralsato.j2g.okinawa2go.model.data.Topic

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofitからのリクエストを受け付けるインターフェース
 */
interface TopicService {
    /**
     * News情報取得
     */
    @GET("api/downloadJ2G/{version}/")
    fun getTopicList(
        @Path("version") version:  String,
        @Query("lang")   lang    : String,
        @Query("app")    app     : String,
        @Query("table")  table   : String
    ): Call<Topic>
}
