/*
 * Fetches event lists, event details and event categories from a CMS through Retrofit, and returns
 * each result as a coroutine Deferred started in GlobalScope. The constructor builds the service
 * once with createCmsService, whose base URL, HTTP client and auth depend on the app_deploy_mode
 * integer resource. Each async method picks an API key with the same deploy-mode check, runs a
 * blocking execute call and maps the response body into app data types. When a response is
 * unsuccessful or a call throws, the result is an empty list or null, and no exception reaches the
 * caller.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import android.content.Context

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListPopupData
import jp.co.ralsato.j2g.okinawa2go.model.service.CmsService
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.Util.EventInfo
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.util.OkHttpUtil

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class EventRepositoryImpl(
    val context: Context
) : EventRepository {
    /**
     * Assigned only inside createCmsService, so reading it before that runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var retrofit: Retrofit
    val cmsService: CmsService
    val appEnvironment = AppEnvironment(context)

    init {
        // Kotlin runs property initializers and init blocks in declaration order, so this runs
        // after appEnvironment is set, and createCmsService needs only context.
        this.cmsService = createCmsService(CmsService::class.java)
    }

    /**
     * Sends one request per selected category, runs them concurrently and joins the results.
     * Offset and limit go unchanged to each request, so two categories can return up to twice
     * limit items.
     */
    override fun getEventListDataAsync(
        lang: String,
        offset: Long,
        limit: Long,
        latitude: Double,
        longitude: Double,
        searchCondition: SearchCondition
    ): Deferred<Array<ContentsListData>> {

        return GlobalScope.async {

            var apiKey: String =
                context.getString(R.string.eventinfo_api_key)
            // Deploy mode 0 switches to the dev02 key, and every other mode keeps the default key.
            if (context.resources.getInteger(R.integer.app_deploy_mode) == 0) {
                apiKey =
                    context.getString(R.string.eventinfo_api_key_dev02)
            }

            // Each bound falls back to today on its own, formatted as eight-digit yyyyMMdd, when
            // the condition has no date.
            val selectedDateFr: String =
                searchCondition.date?.fromDateAsString
                    ?: getTodayAsString()
            val selectedDateTo: String =
                searchCondition.date?.toDateAsString ?: getTodayAsString()

            // No category, or the EVENT parent category, means a single unfiltered request
            val searchCategorys: List<String> =
                if (searchCondition.category.isEmpty() || searchCondition.category.any {
                        it.categoryId == "EVENT"
                    }) listOf("")
                else searchCondition.category.map { it.categoryId }

            // Example: categories A and B give two child asyncs. awaitAll waits for both, and
            // flatten puts A's items before B's. A child whose request failed adds an empty list.
            return@async searchCategorys.map {
                async {
                    createRequestEventListData(
                        apiKey,
                        lang,
                        selectedDateFr,
                        selectedDateTo,
                        offset,
                        limit,
                        latitude,
                        longitude,
                        it,
                        searchCondition.searchStringAsFreeText
                    )
                }
            }.awaitAll().flatten().toTypedArray()
        }
    }

    /**
     * Returns the body converted to EventInfo on success, and null when the response is
     * unsuccessful or execute throws.
     */
    override fun getEventDetailDataAsync(lang: String, id: String): Deferred<EventInfo?> {

        val deferred =
            GlobalScope.async {
                var apiKey: String =
                    context.getString(R.string.eventinfo_api_key)
                if (context.resources.getInteger(R.integer.app_deploy_mode) == 0) {
                    apiKey =
                        context.getString(R.string.eventinfo_api_key_dev02)
                }

                val eventDetailDataCall = cmsService.getEventDetailData(
                    apiKey,
                    "event",
                    lang,
                    id
                )
                try {
                    val response = eventDetailDataCall.execute()
                    if (response.isSuccessful) {
                        return@async response.body()!!.convertToEventInfo()
                    }
                } catch (ex: Exception) {
                }
                null
            }
        return deferred
    }

    /**
     * Takes the language from AppEnvironment rather than a parameter. Each returned category
     * becomes one popup item. A failed call yields an empty list.
     */
    override fun getEventCategoryListAsync(
        dateFr: String,
        dateTo: String
    ): Deferred<List<ContentsListPopupData>> {

        return GlobalScope.async {

            var apiKey: String =
                context.getString(R.string.eventinfo_api_key)
            if (context.resources.getInteger(R.integer.app_deploy_mode) == 0) {
                apiKey =
                    context.getString(R.string.eventinfo_api_key_dev02)
            }

            val langCode = appEnvironment.langCode

            val eventCategoryCall =
                cmsService.getEventCategoryList(apiKey, "categorylist", langCode, dateFr, dateTo)

            val contentsListPopupDataList: MutableList<ContentsListPopupData> =
                mutableListOf()

            try {
                val response = eventCategoryCall.execute()

                if (response.isSuccessful) {

                    val categoryListResult = response.body()!!
                    for (category in categoryListResult.contents) {
                        val popupData =
                            ContentsListPopupData()
                        // This "EVENT" parent id matches the id that getEventListDataAsync treats
                        // as the unfiltered parent category.
                        popupData.parentid = "EVENT"
                        popupData.itemid = category.category_id
                        popupData.displayName = category.category_name
                        popupData.name = category.category_name
                        popupData.count = category.count
                        contentsListPopupDataList.add(popupData)
                    }
                }
            } catch (ex: Exception) {
            }
            return@async contentsListPopupDataList
        }
    }

    /**
     * Blocks the calling thread on execute, so getEventListDataAsync calls it inside async blocks.
     * Returns an empty ArrayList when the response is unsuccessful or the call throws.
     */
    internal fun createRequestEventListData(
        apiKey: String,
        lang: String,
        dateFr: String,
        dateTo: String,
        offSet: Long,
        limit: Long,
        latitude: Double,
        longitude: Double,
        category: String,
        freeText: String
    ): List<ContentsListData> {

        val eventListDataCall = cmsService.getEventListData(
            apiKey, "eventlist", lang,
            dateFr, dateTo, offSet, limit, latitude, longitude, category, freeText
        )

        try {
            val response = eventListDataCall.execute()
            if (response.isSuccessful) {
                return response.body()!!.convertToContentListData().toList()
            }
        } catch (ex: Exception) {
        }

        return ArrayList<ContentsListData>()
    }

    private fun getTodayAsString(): String {
        val todayDate = Date(System.currentTimeMillis())
        return getYMDValue(todayDate)
    }

    private fun getYMDValue(date: Date): String {
        // Locale.ROOT keeps the output in ASCII digits whatever the device locale. A new formatter
        // per call means concurrent coroutines never share one SimpleDateFormat instance.
        return SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(date)
    }

    /**
     * Uses a lenient Gson that also writes null fields. Mode 1 uses the release base URL with a
     * client that gets no extra headers. Every other mode, including the 0 that selects the dev
     * key elsewhere, uses the debug URL with basic-auth credentials from resources plus an API-key
     * header. Also stores the built instance in retrofit.
     */
    fun <S> createCmsService(serviceClass: Class<S>): S {
        val gson: Gson =
            GsonBuilder().serializeNulls().setLenient().create()
        if (context.resources.getInteger(R.integer.app_deploy_mode) == 1) {
            retrofit = Retrofit.Builder()
                .addConverterFactory(
                    GsonConverterFactory.create(gson)
                )
                .baseUrl(context.getString(R.string.server_base_url_release))
                .client(
                    OkHttpUtil.getOkHttpBuilder(emptyMap())
                        .build()
                )
                .build()
        } else {
            val customeHeaders: MutableMap<String, String> =
                mutableMapOf<String, String>()
                    .apply {
                        this["X-auth-api-key"] = "***"
                    }
            val user: String = context.resources.getString(R.string.server_basicauth_user)
            val pass: String =
                context.resources.getString(R.string.server_basicauth_password)
            val okHttpBuilder =
                OkHttpUtil.getOkHttpBuilderWithBasicAuth(user, pass, customeHeaders)
            val baseUrl: String =
                context.resources.getString(R.string.server_base_url_debug)
            retrofit = Retrofit.Builder()
                .addConverterFactory(
                    GsonConverterFactory.create(gson)
                )
                .baseUrl(baseUrl)
                .client(okHttpBuilder.build())
                .build()
        }
        return retrofit.create(serviceClass)
    }
}
