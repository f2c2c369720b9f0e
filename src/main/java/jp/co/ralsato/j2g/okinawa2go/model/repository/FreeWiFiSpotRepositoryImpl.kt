/*
 * Fetches Free Wi-Fi spot data from a map search web API through Retrofit with a Gson converter.
 * The Retrofit service is built once during construction. Both lookups send the app ID from string
 * resources and a per-language code, run the request on the calling thread, and turn an
 * unsuccessful response or any exception into null. Callers therefore cannot tell a network
 * failure from an error status.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import android.content.Context
import com.google.gson.GsonBuilder
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.model.data.FreeWiFiSpotData
import jp.co.ralsato.j2g.okinawa2go.model.service.FreeWiFiSpotService
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class FreeWiFiSpotRepositoryImpl(
        val context: Context
) : FreeWiFiSpotRepository {

    private val CID_FOR_JAPANESE = "0fb198d275a5a1f75700287ddb201e80"
    private val CID_FOR_ENGLISH = "8e2a60cf58059e24cd764d215a5878da"
    private val CID_FOR_KOREAN = "8e2a60cf58059e24cd764d215a5878da"
    private val CID_FOR_CHINESE_CN = "8e2a60cf58059e24cd764d215a5878da"
    private val CID_FOR_CHINESE_TW = "8e2a60cf58059e24cd764d215a5878da"
    private val CID_FOR_OTHERS = "8e2a60cf58059e24cd764d215a5878da"

    /**
     * Has no value until create runs; the freeWiFiSpotService initializer calls create, so it is
     * set once construction finishes and is replaced on any later create call.
     */
    lateinit var retrofit: Retrofit
    val freeWiFiSpotService: FreeWiFiSpotService =
        this.create(FreeWiFiSpotService::class.java)

    /**
     * Numbers are sent in their toString form, so lat 26.2 goes out as "26.2"; the JSON output,
     * the sort by distance and the mobile flag are fixed.
     */
    override fun getFreeWiFiSpotList(
        start: Int,
        dist: Int,
        lat: Double,
        lon: Double,
        result: Int,
        lang: String,
        query: String,
        gc: String
    ): FreeWiFiSpotData? {
        var freeWiFiSpotData: FreeWiFiSpotData?
        val call = freeWiFiSpotService.getFreeWiFiSpotList(
                "json",
                "false",
                context.resources.getString(R.string.yolp_application_id),
                start.toString(),
                dist.toString(),
                lat.toString(),
                lon.toString(),
                "dist",
                "mobile",
                result.toString(),
                getCidForLang(lang),
                query,
                gc
        )
        try {
            // execute blocks until the response arrives, so this must run off the Android main
            // thread.
            val response = call.execute()
            freeWiFiSpotData =
                    if (response.isSuccessful) {
                        response.body()
                    } else {
                        null
                    }
        } catch (e: Exception) {
            freeWiFiSpotData = null
        }
        return freeWiFiSpotData
    }

    /**
     * Requests one spot by uid with fixed match, distance-sort, result count 1 and JSON
     * parameters; the null rules are the same as for the list search.
     */
    override fun getFreeWiFiSpotDetail(lang: String, uid: String): FreeWiFiSpotData? {
        var freeWiFiSpotData: FreeWiFiSpotData?
        val call = freeWiFiSpotService.getFreeWiFiSpotDetail(
                context.resources.getString(R.string.yolp_application_id),
                getCidForLang(lang),
                uid,
                "match",
                "dist",
                "1",
                "json",
                "false"
        )
        try {
            val response = call.execute()
            freeWiFiSpotData =
                    if (response.isSuccessful) {
                        response.body()
                    } else {
                        null
                    }
        } catch (e: Exception) {
            freeWiFiSpotData = null
        }
        return freeWiFiSpotData
    }

    /**
     * Each call builds a new Gson that writes nulls, a new OkHttp client and a new Retrofit
     * instance, and stores that Retrofit in retrofit before creating the service proxy.
     */
    fun <S> create(serviceClass: Class<S>): S {
        val gson = GsonBuilder().serializeNulls().create()

        val httpClient = OkHttpClient.Builder()
        retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl("https://map.yahooapis.jp/search/")
                .client(httpClient.build())
                .build()
        return retrofit.create(serviceClass)
    }

    /**
     * An empty lang gives an empty code and the five listed tags map to their constants; any other
     * tag, such as "FR" or lower-case "en", falls back to the Japanese constant.
     */
    private fun getCidForLang(lang: String): String =
            if (lang.isEmpty()) {
                ""
            } else {
                when (lang) {
                    "EN" -> CID_FOR_ENGLISH
                    "KR" -> CID_FOR_KOREAN
                    "JP" -> CID_FOR_JAPANESE
                    "zh-CN" -> CID_FOR_CHINESE_CN
                    "zh-TW" -> CID_FOR_CHINESE_TW
                    else -> CID_FOR_JAPANESE
                }
            }
}
