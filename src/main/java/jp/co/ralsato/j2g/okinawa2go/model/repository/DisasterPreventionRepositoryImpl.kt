/*
 * Implements the disaster repository on a Retrofit service whose HTTP client adds JSON and API-key
 * headers to every request and logs full bodies with the key hidden. Each lookup builds a request
 * object and passes the call to answer. A failed or bodiless reply is replaced with an empty data
 * object, so callers get a value rather than null. The Async methods wrap this blocking work in
 * GlobalScope.async on the default dispatcher, while the getWeatherWarningListData overloads block
 * the calling thread. The service is created during construction.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import android.content.Context

import com.google.gson.GsonBuilder

import java.io.IOException
import java.util.concurrent.TimeUnit

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.model.data.Advisories
import jp.co.ralsato.j2g.okinawa2go.model.data.EarthquakeDetail
import jp.co.ralsato.j2g.okinawa2go.model.data.EarthquakeDetailData
import jp.co.ralsato.j2g.okinawa2go.model.data.EarthquakeListData
import jp.co.ralsato.j2g.okinawa2go.model.data.EruptionDetail
import jp.co.ralsato.j2g.okinawa2go.model.data.EruptionDetailData
import jp.co.ralsato.j2g.okinawa2go.model.data.EruptionsWarningListData
import jp.co.ralsato.j2g.okinawa2go.model.data.Lat_lon
import jp.co.ralsato.j2g.okinawa2go.model.data.MajorWarnings
import jp.co.ralsato.j2g.okinawa2go.model.data.Municipality
import jp.co.ralsato.j2g.okinawa2go.model.data.NormalWarnings
import jp.co.ralsato.j2g.okinawa2go.model.data.ShortMunicipality
import jp.co.ralsato.j2g.okinawa2go.model.data.WeatherWarning
import jp.co.ralsato.j2g.okinawa2go.model.data.WeatherWarningListData
import jp.co.ralsato.j2g.okinawa2go.model.data.WeatherWarningRequestLatLon
import jp.co.ralsato.j2g.okinawa2go.model.data.WeatherWarningRequestMunicipality
import jp.co.ralsato.j2g.okinawa2go.model.data.WeatherWarningRequestShortMunicipality
import jp.co.ralsato.j2g.okinawa2go.model.service.DisasterPreventionService

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DisasterPreventionRepositoryImpl(val context: Context) : DisasterPreventionRepository {

    /**
     * Set by create and holding the last Retrofit built; the first create runs while
     * disasterPreventionService initializes, so it is set before any method can run.
     */
    lateinit var retrofit: Retrofit
    /**
     * Runs during construction; this works because context is a constructor property already
     * assigned, and the interceptor reads it only when a request is sent.
     */
    val disasterPreventionService =
        create(DisasterPreventionService::class.java)

    /**
     * Returns a new builder on each call; the header interceptor is added before the logging one,
     * so the logged request already carries the added headers.
     */
    fun getHttpBuilder(): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
            .addInterceptor { chain ->

                val originalRequest = chain.request()

                // header replaces any value of the same name set by the service annotations
                // instead of adding a second one; the original method and body are carried over
                // unchanged.
                val request = originalRequest.newBuilder()
                    .header("Content-Type", "application/json")
                    .header("charset", "UTF-8")
                    .header("x-api-key", context.getString(R.string.bousai_api_key))
                    .method(originalRequest.method, originalRequest.body)
                    .build()

                chain.proceed(request)

            }
            .readTimeout(30, TimeUnit.SECONDS)

        //HttpLoggingInterceptorで詳細なログ情報を取得
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        // Only the logged copy shows the header value hidden; the request sent still carries the
        // key.
        loggingInterceptor.redactHeader("x-api-key")
        builder.addInterceptor(loggingInterceptor)

        return builder
    }

    /**
     * Coordinates take priority: when lat_lon is non-null both municipality arguments are ignored.
     * Example: lat_lon null, municipality null, shortMunicipality set leads to the
     * short-municipality request through the blocking overload, run inside the coroutine.
     */
    override fun getWeatherWraningListDataAsync(
        municipality: Municipality?,
        shortMunicipality: ShortMunicipality?,
        lat_lon: Lat_lon?,
        lang: String,
        type: Int
    ): Deferred<WeatherWarningListData> {

        return GlobalScope.async {

            val list = ArrayList<WeatherWarning>()

            if (lat_lon != null) {
                // A failed or bodiless reply yields the empty list built above.
                answer(disasterPreventionService.getWeatherWarningDataFromLatLon(WeatherWarningRequestLatLon(lat_lon, lang, type)))
                    ?: WeatherWarningListData(list)
            } else {
                getWeatherWarningListData(municipality, shortMunicipality, lang, type)
            }
        }
    }

    /**
     * When both identifiers are given, municipality wins; when both are null, the else branch
     * returns from the function at once with an empty list and no request is sent.
     */
    override fun getWeatherWarningListData(municipality: Municipality?, shortMunicipality: ShortMunicipality?, lang: String, type: Int): WeatherWarningListData {
        val list = ArrayList<WeatherWarning>()

        val call = when {
            municipality != null -> disasterPreventionService.getWeatherWarningDataFromMunicipality(WeatherWarningRequestMunicipality(municipality, lang, type))
            shortMunicipality != null -> disasterPreventionService.getWeatherWarningDataFromShortMunicipality(WeatherWarningRequestShortMunicipality(shortMunicipality, lang, type))
            else -> return WeatherWarningListData(list)
        }
        return answer(call) ?: WeatherWarningListData(list)
    }

    /**
     * Same request as the municipality branch above, but it needs a non-null code and blocks the
     * caller.
     */
    override fun getWeatherWarningListData(code: Municipality, lang: String, type: Int): WeatherWarningListData {
        return answer(disasterPreventionService.getWeatherWarningDataFromMunicipality(WeatherWarningRequestMunicipality(code, lang, type)))
            ?: WeatherWarningListData(
            ArrayList())
    }

    override fun getEruptionsListDataAsync(lang: String): Deferred<EruptionsWarningListData> {

        return GlobalScope.async {
            answer(disasterPreventionService.getEruptionsListData(lang))
                ?: EruptionsWarningListData(ArrayList())
        }
    }

    override fun getEruptionDetailDataAsync(
        volcanoCode: Int,
        lang: String
    ): Deferred<EruptionDetailData> {
        return GlobalScope.async {
            // volcanoCode is sent as its decimal text, for example 12 becomes "12"; a failed reply
            // gets the placeholder detail below.
            answer(disasterPreventionService.getEruptionDetailData(volcanoCode.toString(), lang))
                ?: EruptionDetailData(makeEmptyEruptionDetail())
        }
    }

    /**
     * limit, from and to are forwarded unchanged; no range checks happen here.
     */
    override fun getEarthquakesListDataAsync(
        lang: String,
        limit: Int,
        from: Int,
        to: Int
    ): Deferred<EarthquakeListData> {
        return GlobalScope.async {
            answer(disasterPreventionService.getEarthquakeListData(lang, limit, from, to))
                ?: EarthquakeListData(ArrayList())
        }
    }

    override fun getEarthquakeDetailDataAsync(
        quakeCode: String,
        lang: String
    ): Deferred<EarthquakeDetailData> {
        return GlobalScope.async {
            answer(disasterPreventionService.getEarthquakeDetailData(quakeCode, lang))
                ?: EarthquakeDetailData(makeEmptyEarthquakeDetail())
        }
    }

    /**
     * Runs the call on the calling thread and returns the answer's body, or null when the server
     * can't be reached or answers with an error status; the callers then fall back to their empty
     * data.
     */
    private fun <T> answer(call: Call<T>): T? {
        // Only IOException is caught; any other exception from the call, such as a failure to
        // parse the body, propagates and, inside the async blocks, is rethrown when the Deferred
        // is awaited.
        return try {
            val response = call.execute()
            // A successful status whose body is null, which Retrofit gives for 204 and 205
            // replies, also yields null.
            if (response.isSuccessful) response.body() else null
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Each call rebuilds Gson, the HTTP client and Retrofit and overwrites retrofit.
     * serializeNulls makes request objects send null fields as JSON null instead of omitting them.
     * The base URL ends in a slash, which Retrofit requires, and service paths resolve against it.
     */
    fun <S> create(serviceClass: Class<S>): S {

        val gson = GsonBuilder().serializeNulls().create()

        retrofit = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(gson))
            .baseUrl("https://bosai-cloud.com/")
            .client(getHttpBuilder().build())
            .build()

        return retrofit.create(serviceClass)
    }

    /**
     * Placeholder used when the eruption detail request fails, so callers receive an object
     * instead of null; every text field is empty and the two numeric fields get 999.9.
     */
    fun makeEmptyEruptionDetail(): EruptionDetail {

        return EruptionDetail(
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            999.9,
            999.9
        )
    }

    /**
     * Fallback for a failed earthquake detail request: empty strings throughout, 999.9 in the
     * Double slot and -1 in the Int slot. Each of the three warning lists holds a single entry of
     * blank strings, so none of them is empty.
     */
    fun makeEmptyEarthquakeDetail(): EarthquakeDetail {

        return EarthquakeDetail(
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            999.9,
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            listOf(
                MajorWarnings("", "", "", "", "")
            ),
            listOf(NormalWarnings("", "", "", "", "")),
            listOf(Advisories("", "", "", "", "")),
            -1,
            "",
            "",
            "",
            "",
            ""
        )
    }

}
