/*
 * Serves banner data from the server and from a local database. Country and region fetches each
 * build a fresh Retrofit call, run it synchronously inside a GlobalScope async block, and map any
 * failure to null. The stored country banner is read as the first row of the DAO list and replaced
 * by deleting all rows, then inserting one. The Retrofit service is built once during
 * construction; both getAppName and create choose release or debug settings from the same
 * app_deploy_mode integer.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import android.content.Context
import com.google.gson.GsonBuilder
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.model.files.BannerDatabase
import jp.co.ralsato.j2g.okinawa2go.model.files.BannerEntity
import jp.co.ralsato.j2g.okinawa2go.model.service.BannerTabService
import jp.co.ralsato.j2g.okinawa2go.util.OkHttpUtil
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * バナー情報を提供するクラス（サーバ: BannerTabService、保存先: BannerDatabase）
 */
class BannerRepositoryImpl(val context: Context) : BannerRepository {

    /**
     * This runs during construction, so create reads resources from context at that point and also
     * assigns the retrofit field.
     */
    private val bannerTabService: BannerTabService = create(BannerTabService::class.java)

    override fun fetchCountryBannerAsync(appVersion: String, lastmodified: String): Deferred<BannerEntity?> {
        // GlobalScope.async starts at once on the default dispatcher, so the blocking execute call
        // runs off the caller's thread. The job is tied to no lifecycle and keeps running even if
        // the caller stops waiting.
        return GlobalScope.async {
            execute(bannerTabService.fetchCounryBannerInfo(appVersion, lastmodified,
                context.resources.getString(R.string.banner_api_key_okinawa), getAppName()))
        }
    }

    override fun fetchRegionBannerInfoAsync(appVersion: String, latitude: String, longitude: String): Deferred<BannerEntity?> {
        return GlobalScope.async {
            execute(bannerTabService.fetchRegionBannerInfo(appVersion, latitude, longitude,
                context.resources.getString(R.string.banner_api_key_okinawa), getAppName()))
        }
    }

    override fun getLatestCountryBannerAsync(): Deferred<BannerEntity?> {
        return GlobalScope.async {
            // getAll is ordered newest first
            BannerDatabase.getInstance(context).bannerEntityDao().getAll().firstOrNull()
        }
    }

    /**
     * Unlike the other methods, this one is not wrapped in async, so it blocks whichever thread
     * calls it. Deleting before inserting keeps a single row, which is what the firstOrNull read
     * in getLatestCountryBannerAsync relies on.
     */
    override fun updateCountryBanner(bannerEntity: BannerEntity) {
        val dao = BannerDatabase.getInstance(context).bannerEntityDao()
        dao.deleteAll()
        dao.insert(bannerEntity)
    }

    /**
     * HTTP errors, a null body and exceptions all yield null.
     */
    private fun execute(call: Call<BannerEntity>): BannerEntity? {
        // A Retrofit Call can be executed only once, which is why each fetch builds a fresh call
        // from the service before passing it in here.
        return try {
            val response = call.execute()
            if (response.isSuccessful) response.body() else null
        } catch (e: Exception) {
            null
        }
    }

    // リリースビルド、デバッグビルドに対応したアプリ名を取得
    private fun getAppName(): String {
        // Any mode other than 1 counts as debug; for example, both 0 and 2 give the debug app
        // name.
        if (context.resources.getInteger(R.integer.app_deploy_mode) != 1) {
            return context.resources.getString(R.string.server_api_appname_debug)
        }
        return context.resources.getString(R.string.server_api_appname_release)
    }

    /**
     * Holds the instance built by the most recent create call; each later call to create replaces
     * it.
     */
    lateinit var retrofit: Retrofit

    fun <S> create(serviceClass: Class<S>): S {
        // setLenient lets Gson accept slightly malformed JSON from the server; serializeNulls
        // affects only JSON that Gson writes.
        val gson = GsonBuilder().serializeNulls().setLenient().create()

        var baseUrl = context.resources.getString(R.string.server_base_url_release)
        // Release values come first and are overridden below, so mode 1 keeps the release URL and
        // a client without basic auth.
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
