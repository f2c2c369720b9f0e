/*
 * Fetches the notice list from the server on a background coroutine and always yields a Notice,
 * empty on any failure. When the class is constructed, create builds a Retrofit service with an
 * XML converter. The deploy-mode resource selects either the release base URL, or the debug URL
 * with a client that adds basic auth to every request. getNotice reads the app name for the same
 * mode and calls the service with fixed version and type values.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import android.content.Context
import java.io.IOException
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.model.data.Notice
import jp.co.ralsato.j2g.okinawa2go.model.service.NoticeService
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.simplexml.SimpleXmlConverterFactory

/**
 * お知らせを提供するクラス
 */
class NoticeRepositoryImpl(val context: Context) : NoticeRepository {

    /**
     * Runs during construction, so create assigns retrofit before any other member can read it.
     */
    private val noticeService: NoticeService = create(NoticeService::class.java)

    override fun getNotice(language: String): Deferred<Notice> {
        // リリースビルド、デバッグビルドに対応したアプリ名を取得
        var appName = context.resources.getString(R.string.server_api_appname_release)
        // A deploy mode of 1 means release; any other value, such as 0, selects the debug app
        // name.
        if (context.resources.getInteger(R.integer.app_deploy_mode) != 1) {
            appName = context.resources.getString(R.string.server_api_appname_debug)
        }
        return GlobalScope.async {
            try {
                val response = noticeService.getNoticeList(
                    API_VERSION, language, appName, TYPE_NOTICE).execute()

                // A non-success response gives an empty Notice. A success with a null body throws
                // inside the try, and the catch also turns that into an empty Notice.
                if (response?.isSuccessful == false) {
                    Notice()
                } else {
                    response!!.body()!!
                }
            } catch (e: Exception) {
                Notice()
            }
        }
    }

    /**
     * Replaced on each call to create and holds the instance behind the most recent service.
     */
    lateinit var retrofit: Retrofit
    fun <S> create(serviceClass: Class<S>): S {

        // デバッグビルドではベーシック認証を行うHttpClient
        var client = OkHttpClient.Builder()

        // リリースビルド、デバッグビルドに対応したURL取得
        var url = context.resources.getString(R.string.server_base_url_release)

        if (context.resources.getInteger(R.integer.app_deploy_mode) != 1) {
            // Only non-release builds get the auth interceptor; release builds use a plain client.
            client = OkHttpClient.Builder().addInterceptor(BasicAuthInterceptor())
            url = context.resources.getString(R.string.server_base_url_debug)
        }

        //サーバアクセスのためのRetrofitインスタンスを生成
        val builder: Retrofit.Builder = Retrofit.Builder()
            .addConverterFactory(SimpleXmlConverterFactory.create())
            .baseUrl(url)
            .client(client.build())
        retrofit = builder.build()

        return retrofit.create(serviceClass)
    }

    /**
     * ベーシック認証を行うHttpClient
     */
    inner class BasicAuthInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request: Request = chain.request()
            // The Authorization header is built from the user and password resources and replaces
            // any existing header of that name.
            val authenticatedRequest = request.newBuilder()
                .header(
                    "Authorization", Credentials.basic(
                        context.resources.getString(R.string.server_basicauth_user),
                        context.resources.getString(R.string.server_basicauth_password)
                    )
                )
                .build()
            return chain.proceed(authenticatedRequest)
        }
    }

    companion object {
        /**
         * Both values are sent unchanged with every notice request.
         */
        const val API_VERSION = "v1.3"
        const val TYPE_NOTICE = "notice"
    }

}
