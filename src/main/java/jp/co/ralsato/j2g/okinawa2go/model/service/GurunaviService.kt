/*
 * Declares two GET calls to the restaurant search service: a nearby-shop search paged by
 * hit_per_page and offset_page around a latitude/longitude within a range, and a large-category
 * lookup by language.
 */
package jp.co.ralsato.j2g.okinawa2go.model.service

import jp.co.ralsato.j2g.okinawa2go.model.pojo.GurunaviCategoryData
import jp.co.ralsato.j2g.okinawa2go.model.pojo.GurunaviRawData

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The category_l query is marked encoded, so Retrofit inserts it as given and callers must pass it
 * already percent-encoded.
 */
interface GurunaviService {

    /**
     * 周辺のお店リスト取得
     */
    @GET("ForeignRestSearchAPI/v3/")
    fun getAll(
        @Query("keyid") keyId: String,
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("range") range: Int,
        @Query("lang") lang: String,
        @Query("hit_per_page") hitPerPage: Int,
        @Query("offset_page") offsetPage: Int,
        @Query(value="category_l", encoded = true) category: String,
        @Query("freeword") freeword: String
    ) : Call<GurunaviRawData>

    /**
     * カテゴリ取得
     */
    @GET("master/CategoryLargeSearchAPI/v3/")
    fun getCategories(
            @Query("keyid") keyId: String,
            @Query("lang") lang: String
    ) : Call<GurunaviCategoryData>
}
