/*
 * Declares the Retrofit calls to the CMS server, each building a GET request that runs only when
 * the caller executes or enqueues the returned Call, parsed into the type in its Call. Three
 * endpoints are shared among several methods. The event path serves the list, category and detail
 * calls. The four-seasons path serves the list, category and detail calls. The stamp-rally call
 * checks a deletion password. Methods that share a path differ only in which query parameters they
 * send, so the parameter set picks the response the server returns. Every parameter is a Kotlin
 * non-null type. Strings are URL-encoded as query values, and numbers are sent as their toString
 * form: for example, 26.2 for latitude becomes lat=26.2. Paging uses offset and limit as Long.
 */
package jp.co.ralsato.j2g.okinawa2go.model.service

import jp.co.ralsato.j2g.okinawa2go.model.data.RawSeasonInfoData
import jp.co.ralsato.j2g.okinawa2go.model.data.SeasonInfoCategoryData
import jp.co.ralsato.j2g.okinawa2go.model.pojo.DeletePasswordResult
import jp.co.ralsato.j2g.okinawa2go.model.pojo.EventCategory
import jp.co.ralsato.j2g.okinawa2go.model.pojo.EventDetailRawData
import jp.co.ralsato.j2g.okinawa2go.model.pojo.EventListData
import jp.co.ralsato.j2g.okinawa2go.model.pojo.SeasonRawData

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Retrofitからのリクエストを受け付けるインターフェース(CMS)
 */

interface CmsService {

    /**
     * S2Gイベント一覧のリスト取得
     */
    @GET("api/eventdata/v2.0/")
    fun getEventListData(
        @Query("appkey")    keyId:      String,
        @Query("target")    target:     String,
        @Query("lang")      lang:       String,
        @Query("datefr")    datefr:     String,
        @Query("dateto")    dateto:     String,
        @Query("offset")    offset:     Long,
        @Query("limit")     limit:      Long,
        @Query("lat")       latitude:   Double,
        @Query("lng")       longitude:  Double,
        @Query("category")  category:   String,
        @Query("keyword")   keyword:    String
    ): Call<EventListData>

    /**
     * This call hits the same path as the event list call but sends only the key, target, language
     * and date range. It leaves out offset, limit, position, category and keyword, and the reply
     * is parsed as EventCategory.
     */
    @GET("api/eventdata/v2.0/")
    fun getEventCategoryList(
        @Query("appkey")    keyId:      String,
        @Query("target")    target:     String,
        @Query("lang")      lang:       String,
        @Query("datefr")    datefr:     String,
        @Query("dateto")    dateto:     String
    ): Call<EventCategory>


    /**
     * S2Gイベント詳細取得
     */
    @GET("api/eventdata/v2.0/")
    fun getEventDetailData(
        @Query("appkey")    keyId:  String,
        @Query("target")    target: String,
        @Query("lang")      lang:   String,
        @Query("id")        id:     String
        ): Call<EventDetailRawData>

    /**
     * 四季折々情報一覧のリスト取得
     */
    @GET("api/fourseasons/v1.1/")
    fun getSeasonInfo(
        @Query("appkey")    keyId:      String,
        @Query("target")    target:     String,
        @Query("lang")      lang:       String,
        @Query("onseason")  onSeason:   Int,
        @Query("sort")      sort:       Int,
        @Query("offset")    offset:     Long,
        @Query("limit")     limit:      Long,
        @Query("lat")       latitude:   Double,
        @Query("lng")       longitude:  Double,
        @Query("radius")    radius:     String,
        @Query("category")  category:   String,
        @Query("keyword")   keyword:    String
    ): Call<SeasonRawData>

    /**
     * 四季折々情報一覧のカテゴリリスト取得
     */
    @GET("api/fourseasons/v1.1/")
    fun getSeasonInfoCategoryList(
        @Query("appkey")    keyId:      String,
        @Query("target")    target:     String,
        @Query("lang")      lang:       String,
        @Query("onseason")  onSeason:   Int
    ): Call<SeasonInfoCategoryData>

    /**
     * 四季折々情報詳細取得
     */
    @GET("api/fourseasons/v1.1/")
    fun getSeasonInfoDetailData(
        @Query("appkey")    keyId:      String,
        @Query("target")    target:     String,
        @Query("lang")      lang:       String,
        @Query("onseason")  onSeason:   Int,
        @Query("id")        id:         String
    ): Call<RawSeasonInfoData>

    /**
     * 投稿削除時、パスワードチェック結果を取得
     */
    @GET("api/stampRally/v1.0/checkDeletePass.php")
    fun getDeletePasswordValidate(
        @Query("appversion")        appVersion:       String,
        @Query("sid")               sid:              String,
        @Query("delete_password")   deletePassword:   String
    ): Call<DeletePasswordResult>
}
