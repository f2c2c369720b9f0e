/*
 * Fetches the topic list from the topic server through Retrofit with an XML converter, and returns
 * it as a Deferred so that the blocking call runs in a coroutine. The constructor builds the
 * TopicService once through create, which picks the base URL and, outside deploy mode 1, installs
 * BasicAuthInterceptor. getTopic then reuses that service for every request. Failures never reach
 * the caller: each one resolves to an empty Topic.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import android.content.Context

import java.io.IOException

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.model.data.Topic
import jp.co.ralsato.j2g.okinawa2go.model.service.TopicService

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.converter.simplexml.SimpleXmlConverterFactory

class TopicRepositoryImpl(val context: Context) : TopicRepository {

    /**
     * The app name is chosen before the coroutine starts; any deploy mode other than 1 swaps the
     * release name for the debug one.
     */
    override fun getTopic(language: String): Deferred<Topic> {
        var appName = context.resources.getString(R.string.server_api_appname_release)
        if (context.resources.getInteger(R.integer.app_deploy_mode) != 1) {
            appName = context.resources.getString(R.string.server_api_appname_debug)
        }

        // execute() blocks, so it runs inside async on GlobalScope and the caller gets the result
        // through await. A non-success status, a thrown exception, or a null body that makes !!
        // throw all end as a default Topic().
        return GlobalScope.async {
            val call = topicService.getTopicList(
                "v1.4",
                language,
                appName,
                "topic")

            try {
                var response = call.execute()
                if (response.isSuccessful) {
                    return@async response.body()!!
                } else {
                    return@async Topic()
                }
            } catch(e: Exception) {
                return@async Topic()
            }
        }
    }

    inner class BasicAuthInterceptor : Interceptor {

        /**
         * Sets a Basic Authorization header, built from the credential resources, on every
         * outgoing request. This replaces any existing header of that name.
         */
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val authenticatedRequest = request.newBuilder()
                .header("Authorization", Credentials.basic(
                    context.resources.getString(R.string.server_basicauth_user),
                    context.resources.getString(R.string.server_basicauth_password)
                )).build()
            return chain.proceed(authenticatedRequest)
        }

    }

    /**
     * Built while the constructor runs. create assigns retrofit as a side effect, so retrofit is
     * set from then on.
     */
    private val topicService = create(TopicService::class.java)

    lateinit var retrofit: Retrofit

    fun <S> create(serviceClass: Class<S>): S {
        var baseUrl = context.resources.getString(R.string.server_base_url_release)

        var builder = OkHttpClient.Builder()
        if (context.resources.getInteger(R.integer.app_deploy_mode) != 1) {
            builder = OkHttpClient.Builder().addInterceptor(BasicAuthInterceptor())
            baseUrl = context.resources.getString(R.string.server_base_url_debug)
        }

        retrofit = Retrofit.Builder()
            .addConverterFactory(SimpleXmlConverterFactory.create())
            .baseUrl(baseUrl)
            .client(builder.build())
            .build()
        return retrofit.create(serviceClass)
    }

}
