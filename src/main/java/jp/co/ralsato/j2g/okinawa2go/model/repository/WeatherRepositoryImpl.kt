/*
 * Fetches daily and weekly weather through Retrofit with a Gson converter, blocking the calling
 * thread for each request. The constructor builds the service once through create, which sends the
 * API key as a header. Outside deploy mode 1, create switches to the debug base URL and adds
 * basic-auth credentials. Each getter turns an empty area code, a failed response or any exception
 * into null.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import android.content.Context

import com.google.gson.GsonBuilder

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.model.data.WeatherDaily
import jp.co.ralsato.j2g.okinawa2go.model.data.WeatherWeekly
import jp.co.ralsato.j2g.okinawa2go.model.service.WeatherService
import jp.co.ralsato.j2g.okinawa2go.util.OkHttpUtil

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class WeatherRepositoryImpl(val context: Context) : WeatherRepository {

    private val weatherService = create(WeatherService::class.java)

    override fun getDailyWeatherInfo(areaCode: String): WeatherDaily? {
        // An empty area code returns null without a network call. The API key also goes out as a
        // request argument, alongside the header.
        if (areaCode.isNotEmpty()) {
            val call = weatherService.getDailyWeatherInfo(
                areaCode,
                context.resources.getString(R.string.banner_api_key_okinawa)
            )

            try {
                var response = call.execute()
                if (response.isSuccessful) {
                    // A null body makes !! throw, and the catch below turns that into null too.
                    return response.body()!!
                }
            } catch(e: Exception) {
                // NOP
            }
        }
        return null
    }

    override fun getWeeklyWeatherInfo(areaCode: String): WeatherWeekly? {
        if (areaCode.isNotEmpty()) {
            val call = weatherService.getWeeklyWeatherInfo(
                areaCode,
                context.resources.getString(R.string.banner_api_key_okinawa)
            )

            try {
                var response = call.execute()
                if (response.isSuccessful) {
                    // Unlike the daily lookup, a null body is returned as it is, which also gives
                    // null.
                    return response.body()
                }
            } catch(e: Exception) {
                // NOP
            }
        }
        return null
    }


    lateinit var retrofit: Retrofit

    fun <S> create(serviceClass: Class<S>): S {
        // serializeNulls makes Gson write null fields explicitly when it serializes.
        val gson = GsonBuilder().serializeNulls().create()

        var authKey = context.resources.getString(R.string.banner_api_key_okinawa)
        var headers = mutableMapOf(
            "X-auth-api-key" to authKey
        )
        var baseUrl = "https://weather-api.example/"

        var okHttpBuilder = OkHttpUtil.getOkHttpBuilder(headers)
        // Any deploy mode other than 1 replaces the fixed release URL and the header-only client
        // with the debug URL and a client that also carries basic auth.
        if (context.resources.getInteger(R.integer.app_deploy_mode) != 1) {
            baseUrl = context.resources.getString(R.string.server_base_url_debug)
            val user = context.resources.getString(R.string.server_basicauth_user)
            val password = context.resources.getString(R.string.server_basicauth_password)

            okHttpBuilder = OkHttpUtil.getOkHttpBuilderWithBasicAuth(user, password, headers)
        }

        retrofit = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(gson))
            .baseUrl(baseUrl)
            .client(okHttpBuilder.build())
            .build()
        return retrofit.create(serviceClass)
    }

}
