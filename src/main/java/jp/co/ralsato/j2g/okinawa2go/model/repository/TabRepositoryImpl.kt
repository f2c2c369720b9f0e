/*
 * Supplies the top screen's tab data, preferring a fresh copy from the server over the one kept in
 * the local tab database. getLatestAsync reads the stored entity and sends its lastmodified value
 * to the server. It stores and returns a usable answer, and otherwise falls back to the stored
 * copy. The Retrofit service is built once during construction; the app_deploy_mode integer
 * chooses the release or debug URL, client and app name.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import android.content.Context
import com.google.gson.GsonBuilder
import jp.co.ralsato.j2g.okinawa2go.BuildConfig
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.model.files.TabDatabase
import jp.co.ralsato.j2g.okinawa2go.model.service.BannerTabService
import jp.co.ralsato.j2g.okinawa2go.model.tab.TabEntity
import jp.co.ralsato.j2g.okinawa2go.util.OkHttpUtil
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * タブ情報を提供するクラス（サーバ: BannerTabService、保存先: TabDatabase）
 */
class TabRepositoryImpl(val context: Context) : TabRepository {

    /**
     * This runs during construction; create also assigns the retrofit field.
     */
    private val bannerTabService: BannerTabService = create(BannerTabService::class.java)

    /**
     * Asks the server for tabs newer than the stored ones. A fetched entity replaces the stored
     * one; when the fetch fails, the stored entity (or null) is returned.
     */
    override fun getLatestAsync(): Deferred<TabEntity?> {
        // The database reads and the blocking HTTP call both run on GlobalScope's default
        // dispatcher, off the caller's thread.
        return GlobalScope.async {
            val dao = TabDatabase.getInstance(context).TabEntityDao()
            // Only the first row serves as the stored copy; the delete-then-insert below keeps the
            // table at one row.
            val stored = dao.getAll().firstOrNull()
            try {
                val response = bannerTabService.fetchTabInfo(
                    BuildConfig.VERSION_CODE.toString(), stored?.lastmodified ?: "0", getAppName()).execute()
                val fetched = if (response.isSuccessful) response.body() else null
                // A body with an empty lastmodified counts as a failed fetch: nothing is replaced,
                // and the stored copy is returned.
                if (fetched != null && fetched.lastmodified.isNotEmpty()) {
                    dao.deleteAll()
                    dao.insert(fetched)
                    return@async fetched
                }
            } catch (e: Exception) {
                // NOP
            }
            // This is reached on an HTTP error, a null or unusable body, or any exception. It
            // gives null only when nothing has ever been stored.
            return@async stored
        }
    }

    // リリースビルド、デバッグビルドに対応したアプリ名を取得
    private fun getAppName(): String {
        // Any mode other than 1 picks the debug name, matching the debug URL and basic-auth client
        // that create chooses for the same modes.
        if (context.resources.getInteger(R.integer.app_deploy_mode) != 1) {
            return context.resources.getString(R.string.server_api_appname_debug)
        }
        return context.resources.getString(R.string.server_api_appname_release)
    }

    lateinit var retrofit: Retrofit

    fun <S> create(serviceClass: Class<S>): S {
        // serializeNulls affects only JSON that Gson writes; setLenient lets Gson accept slightly
        // malformed server JSON.
        val gson = GsonBuilder().serializeNulls().setLenient().create()

        var baseUrl = context.resources.getString(R.string.server_base_url_release)
        var okHttpBuilder = OkHttpUtil.getOkHttpBuilder(mapOf())
        // Non-release modes use the debug base URL with basic auth.
        if (context.resources.getInteger(R.integer.app_deploy_mode) != 1) {
            baseUrl = context.resources.getString(R.string.server_base_url_debug)
            okHttpBuilder = OkHttpUtil.getOkHttpBuilderWithBasicAuth(
                context.resources.getString(R.string.server_basicauth_user),
                context.resources.getString(R.string.server_basicauth_password),
                mapOf())
        }

        retrofit = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(gson))
            .baseUrl(baseUrl)
            .client(okHttpBuilder.build())
            .build()
        return retrofit.create(serviceClass)
    }
}
