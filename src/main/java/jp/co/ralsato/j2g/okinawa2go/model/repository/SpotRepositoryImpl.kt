/*
 * Serves spot lists, spot details and category menus for the search screens from three kinds of
 * source: the bundled SQLite database reached through DatabaseUtil, Retrofit services for the CMS
 * season info and the gurunavi API, and a hand-built HttpURLConnection request for the jalan hotel
 * search. Public methods wrap each fetch in GlobalScope.async and return a Deferred, and most
 * network failures or non-success responses come back as an empty list or null instead of an
 * exception. Category menus are kept in per-source fields that are filled on the first non-empty
 * result and reused until clearAllCategoryCache empties them. Several menus get a default head
 * entry at index 0; for gurunavi, a selected head entry is later read back as "no category
 * filter". Database spot queries are assembled as SQL text by createSearchSql and its variants and
 * sorted by distcos, where larger means nearer.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import android.content.Context
import android.location.Location
import com.google.gson.GsonBuilder
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DatabaseUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.JalanGetUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.StringUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListPopupData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.SpotDetailData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility
import jp.co.ralsato.j2g.okinawa2go.model.data.FreeWiFiSpotData
import jp.co.ralsato.j2g.okinawa2go.model.service.CmsService
import jp.co.ralsato.j2g.okinawa2go.model.service.GurunaviService
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemCategory
import jp.co.ralsato.j2g.okinawa2go.util.OkHttpUtil
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Property initializers run in declaration order and call createGurunaviService and
 * createCmsService, so constructing this reads resources from context and builds both Retrofit
 * clients straight away.
 */
class SpotRepositoryImpl(val context: Context) : SpotRepository {
    /**
     * Gives the current langCode to the remote calls and is the handle that
     * DatabaseUtil.getDataBase opens the local database with.
     */
    val appEnvironment =
        AppEnvironment(context)
    /**
     * Language code recorded when a DB category list query runs in getCategoriesAsync or its
     * disaster variant, and exposed through langOfCategoryCache. It stays "" until the first
     * such query.
     */
    var cacheLang = ""
    /**
     * Each list cache below also serves as its own "loaded" flag: an empty list means "not fetched
     * yet", so a source that really yields nothing is asked again on every call.
     */
    var gurunaviCategoriesCache = emptyList<ContentsListPopupData>()
    var jalanCategoriesCache = emptyList<ContentsListPopupData>()
    var freeWiFiCategoriesCache = emptyList<ContentsListPopupData>()
    /**
     * Maps a season-info child category id, as a string, to its icon. It is filled by the season
     * category methods, keeps the first icon seen for each id and is not emptied by
     * clearAllCategoryCache.
     */
    val seasonInfoCategoryIconMap = mutableMapOf<String, String>()
    var seasonInfoCategoriesCache = emptyList<ContentsListPopupData>()
    var dbCategoriesCache = emptyList<ContentsListPopupData>()
    var dbCategoriesForDisasterCache = emptyList<ContentsListPopupData>()
    /**
     * Holds the result of the last getSpecificCategoryAsync database lookup, which has zero or one
     * item.
     */
    var dbSpecificCategoryCashe = emptyList<ContentsListPopupData>()
    /**
     * Sub-category menus keyed by parent id, each with its head entry at index 0.
     */
    private var dbSubCategoriesMap = mutableMapOf<String, List<ContentsListPopupData>>()
    private var tourCategoriesList = emptyList<ContentsListPopupData>()
    /**
     * Assigned by both create*Service methods. Because cmsService is initialized after gService,
     * this ends up holding the CMS instance once construction is done.
     */
    lateinit var retrofit: Retrofit
    /**
     * Retrofit interface for the gurunavi API. It uses the fixed base URL and a plain OkHttp
     * client.
     */
    val gService =
      createGurunaviService(GurunaviService::class.java)

    /**
     * Retrofit interface for the CMS server. The base URL and authentication depend on
     * app_deploy_mode; see createCmsService.
     */
    val cmsService =
        createCmsService(
            CmsService::class.java
        )

    /**
     * Fetches one season-info spot by id and converts the first element of the response contents.
     * It runs the call synchronously inside the coroutine.
     */
    override fun getSeasonInfoDetailDataAsyc(
        lang: String,
        id: String
    ): Deferred<SpotDetailData?> {
        return GlobalScope.async {
            var key =
                context.getString(R.string.seasons_info_api_key)
            // Deploy mode 0 swaps in the dev02 key, and any other mode keeps the default key. The
            // same choice is repeated in every season-info call below.
            if (context.resources.getInteger(R.integer.app_deploy_mode) == 0) {
                key =
                    context.getString(R.string.seasons_info_api_key_dev02)
            }
            val call = cmsService.getSeasonInfoDetailData(key, "spot", lang, 1, id)
            try {
                val response = call.execute()
                if (response.isSuccessful) {
                    // An empty contents list throws at [0], and a null body throws at !!. The
                    // catch below turns both into null, the same result as a non-success response.
                    return@async response.body()!!.contents[0].convertToSpotDetailData()
                } else {
                    return@async null
                }
            } catch (e: Exception) {
                return@async null
            }
        }
    }

    /**
     * Only the exact string "JP" reaches the CMS. Any other value, including lowercase "jp",
     * resolves to an empty list without a request.
     */
    override fun getSeasonInfoDataAsync(
        latitude: Double,
        longitude: Double,
        lang: String,
        onSeason: Int,
        sort: Int,
        offset: Long,
        limit: Long,
        range: String,
        searchCondition: SearchCondition
    ): Deferred<List<ContentsListData>> {
        if (lang != "JP") {
            return GlobalScope.async {
                seasonInfoDataForNonJp()
            }
        }
        return createRequestSeasonInfo(
            latitude,
            longitude,
            lang,
            onSeason,
            sort,
            offset,
            limit,
            range,
            searchCondition
        )
    }

    override fun getContentListDataFromDbAsync(
        latitude: Double,
        longitude: Double,
        offset: Int,
        limit: Int,
        searchCondition: SearchCondition
    ): Deferred<List<ContentsListData>> {
        // The DB layer takes Long paging values, so the Int offset and limit are widened here
        // unchanged.
        return createRequestSpotDataFromDB(offset.toLong(), limit.toLong(), latitude, longitude, searchCondition)
    }

    override fun getContentListDataFromInnerDBForRecommendAsync(
        offset: Int,
        limit: Int,
        searchCondition: SearchCondition
    ): Deferred<List<ContentsListData>> {
        // Paging is widened to Long. This path reads the tour table, not searchable; see
        // createSearchSQLForTourList.
        return createRequestRecommendDataFromInnerDB(offset.toLong(), limit.toLong(), searchCondition)
    }

    override fun getContentListDataFromDbForDisasterAsync(
        latitude: Double,
        longitude: Double,
        offset: Int,
        limit: Int,
        searchCondition: SearchCondition
    ): Deferred<List<ContentsListData>> {
        // Same paging as getContentListDataFromDbAsync, but the SQL comes from
        // createSearchSqlForDisaster.
        return createRequestSpotDataFromDBForDisaster(
            offset.toLong(),
            limit.toLong(),
            latitude,
            longitude,
            searchCondition
        )
    }

    /**
     * The lang parameter is not used. The gurunavi language comes from appEnvironment.langCode,
     * mapped by getGurunaviLang.
     */
    override fun getGurunaviListDataAsync(
        latitude: Double,
        longitude: Double,
        range: Int,
        lang: String,
        hitPerPage: Int,
        offsetPage: Int,
        searchCondition: SearchCondition
    ): Deferred<List<ContentsListData>> {
        // range is turned into a String here and back into an Int inside createRequestGurunavi,
        // and offsetPage is used as a page number there.
        return createRequestGurunavi(
            getGurunaviLang(appEnvironment.langCode), range.toString(),
            offsetPage.toLong(),
            hitPerPage.toLong(),
            latitude,
            longitude,
            searchCondition
        )
    }

    override fun getJalanListDataAsync(
        latitude: Double,
        longitude: Double,
        lang: String,
        searchCondition: SearchCondition
    ): Deferred<List<ContentsListData>> {
        // As with season info, only "JP" triggers the hotel search. createRequestJalan is given
        // appEnvironment.langCode, not this lang.
        if (lang != "JP") {
            return GlobalScope.async {
                jalanListDataForNonJp()
            }
        }
        return createRequestJalan(latitude, longitude, appEnvironment.langCode, searchCondition)
    }

    override fun getFreeWiFiDataAsync(
        start: Int,
        latitude: Double,
        longitude: Double,
        lang: String,
        searchCondition: SearchCondition
    ): Deferred<List<ContentsListData>> {
        // Delegates to createRequestFreeWiFiSpot, which hands every argument on to
        // requestFreeWiFiSpot.
        return createRequestFreeWiFiSpot(start, latitude, longitude, lang, searchCondition)
    }

    override fun getFreeWiFiDetailDataAsync(
        lang: String,
        uid: String
    ): Deferred<FreeWiFiSpotData?> {
        return createRequestFreeWiFiSpotDetail(lang, uid)
    }

    override val langOfCategoryCache: String
        get() = cacheLang

    /**
     * Resets every menu cache so the next calls query again, for example after the language
     * changes. seasonInfoCategoryIconMap and cacheLang are left as they are, and
     * dbSubCategoriesMap is replaced with a new map instead of being cleared in place.
     */
    override fun clearAllCategoryCache() {
        gurunaviCategoriesCache = emptyList()
        jalanCategoriesCache = emptyList()
        dbCategoriesCache = emptyList()
        dbSubCategoriesMap = mutableMapOf()
        seasonInfoCategoriesCache = emptyList()
        freeWiFiCategoriesCache = emptyList()
        dbCategoriesForDisasterCache = emptyList()
        dbSpecificCategoryCashe = emptyList()
        tourCategoriesList = emptyList()
    }

    /**
     * Builds the gurunavi category menu from the API in the requested language. Only a successful,
     * converted list is cached; errors return an empty list, so the API is tried again next time.
     */
    override fun getGurunaviCategoriesAsync(lang: String): Deferred<List<ContentsListPopupData>> {
        return GlobalScope.async {
            if (gurunaviCategoriesCache.isNotEmpty()) {
                return@async gurunaviCategoriesCache
            }
            val key = context.resources.getString(R.string.gurunavi_api_key)
            val call = gService.getCategories(key, getGurunaviLang(lang))
            try {
                val response = call.execute()
                if (response.isSuccessful) {
                    // A null body throws at !!, and the catch below turns that into an empty list.
                    val list = response.body()!!.convertToContentsListPopupData().toMutableList()

                    /*
                     * リスト先頭に「ぐるなび」のデフォルト項目を追加
                     */
                    val gourmetLabel = ContentsListPopupData().apply {
                        count = 0
                        displayName = context.resources.getString(R.string.str10_4)
                        itemid = "GURUNAVI"
                        parentid = "0"
                        name = context.resources.getString(R.string.gurunavi_category_name)
                    }
                    // The head entry's itemid "GURUNAVI" is what createRequestGurunavi looks for
                    // to mean "all gurunavi categories".
                    list.add(0, gourmetLabel)
                    gurunaviCategoriesCache = list
                    return@async list
                } else {
                    return@async emptyList<ContentsListPopupData>()
                }
            } catch (e: Exception) {
                return@async emptyList<ContentsListPopupData>()
            }
        }
    }

    /**
     * Builds the jalan menu from a string-array resource alone, so no request is made and lang is
     * not used. The list always has at least the head entry, so it is cached on the first call.
     */
    override fun getJalanCategoriesAsync(lang: String): Deferred<List<ContentsListPopupData>> {
        return GlobalScope.async {
            if (jalanCategoriesCache.isNotEmpty()) {
                return@async jalanCategoriesCache
            }
            val resultList = arrayListOf<ContentsListPopupData>()

            // Item ids run from 1 in array order. For example, a three-entry array gives "1", "2"
            // and "3" with parentid "JALAN", and the head is then inserted in front, for four
            // items in total.
            var idx = 1
            resultList.also {
                val stringArray: Array<String> = context.resources
                    .getStringArray(R.array.jalan_sub_category_list)
                for (str in stringArray) {
                    ContentsListPopupData().apply {
                        itemid = idx++.toString()
                        name = str
                        parentid = "JALAN"
                        displayName = str
                    }.let { category ->
                        resultList.add(category)
                    }
                }
            }

            // リスト先頭に「じゃらん」のデフォルト項目を追加
            ContentsListPopupData().apply {
                count = 0
                displayName = context.resources.getString(R.string.str10_4)
                itemid = "JALAN"
                parentid = "0"
                name = context.resources.getString(R.string.jalan_category_name)
            }.let { stayLabel ->
                resultList.add(0, stayLabel)
            }
            // The stored list is never empty, because the head entry is always added.
            jalanCategoriesCache = resultList
            return@async resultList
        }
    }

    /**
     * Builds the free Wi-Fi menu from a string-array resource, in the same way as the jalan menu,
     * so it makes no request, ignores lang and is cached on the first call.
     */
    override fun getFreeWiFiCategoriesAsync(lang: String): Deferred<List<ContentsListPopupData>> {
        return GlobalScope.async {
            if (freeWiFiCategoriesCache.isNotEmpty()) {
                return@async freeWiFiCategoriesCache
            }
            val resultList = arrayListOf<ContentsListPopupData>()

            var idx = 1
            resultList.also {
                val stringArray: Array<String> = context.resources
                        .getStringArray(R.array.free_wifi_sub_category_list)
                for (str in stringArray) {
                    ContentsListPopupData().apply {
                        // Ids are the prefix plus a running number, for example "FREEWIFI1" and
                        // "FREEWIFI2". The head entry below takes "FREEWIFI0".
                        itemid = "FREEWIFI" + ("" + idx++)
                        name = str
                        parentid = "FREEWIFI"
                        displayName = str
                    }.let { category ->
                        resultList.add(category)
                    }
                }
            }

            // リスト先頭に「FREE Wi-Fi」のデフォルト項目を追加
            ContentsListPopupData().apply {
                count = 0
                displayName = context.resources.getString(R.string.str10_4)
                // Unlike the other source heads, this one's parentid is "FREEWIFI" rather than
                // "0".
                itemid = "FREEWIFI0"
                parentid = "FREEWIFI"
                name = context.resources.getString(R.string.free_wifi_passport)
            }.let { defaultLabel ->
                resultList.add(0, defaultLabel)
            }
            freeWiFiCategoriesCache = resultList
            return@async resultList
        }
    }

    /**
     * Returns the live map, which stays empty until one of the season category requests succeeds.
     */
    override fun fetchSeasonInfoCategoryIconMap(): Map<String, String> {
        return seasonInfoCategoryIconMap
    }

    /**
     * Builds the full season-info menu in appEnvironment.langCode (lang is not used), records
     * child icons along the way, puts a SEASONINFO head entry first and caches the result.
     */
    override fun getSeasonInfoCategoriesAsync(lang: String): Deferred<List<ContentsListPopupData>> {
        return GlobalScope.async {
            if (seasonInfoCategoriesCache.isNotEmpty()) {
                return@async seasonInfoCategoriesCache
            }
            var key = context.getString(R.string.seasons_info_api_key)
            if (context.resources.getInteger(R.integer.app_deploy_mode) == 0) {
                key = context.getString(R.string.seasons_info_api_key_dev02)
            }
            val call = cmsService.getSeasonInfoCategoryList(key, "masterdata", appEnvironment.langCode, 1)
            try {
                val response = call.execute()
                if (response.isSuccessful) {
                    val data = response.body()!!
                    data.category.forEach {
                        it.ccategory.forEach {
                            // Only the first icon for an id is stored, so later responses never
                            // replace an icon already in the map.
                            if (seasonInfoCategoryIconMap[it.id.toString()] == null) {
                                seasonInfoCategoryIconMap.put(it.id.toString(), it.icon)
                            }
                        }
                    }

                    // Conversion of the category tree to menu items is done by the response type;
                    // this method only adds the head entry.
                    val list = data.convertToContentsListPopupData().toMutableList()
                    ContentsListPopupData().apply {
                        count = 0
                        displayName = context.resources.getString(R.string.str10_4)
                        itemid = "SEASONINFO"
                        parentid = "0"
                        // The head name is a fixed literal rather than a resource, so it does not
                        // change with the UI language.
                        name = "季節情報"
                    }.let { defaultLabel ->
                        list.add(0, defaultLabel)
                    }
                    seasonInfoCategoriesCache = list
                    return@async list
                } else {
                    return@async emptyList<ContentsListPopupData>()
                }
            } catch (e: Exception) {
                return@async emptyList<ContentsListPopupData>()
            }
        }

    }

    /**
     * Returns the children of the parent whose id equals parentId, with no head entry. It always
     * requests the server, with no cache and no icon recording.
     */
    override fun getSimpleSeasonInfoCategoriesAsync(
        lang: String,
        parentId: String
    ): Deferred<List<ContentsListPopupData>> {
        return GlobalScope.async {
            var key = context.getString(R.string.seasons_info_api_key)
            if (context.resources.getInteger(R.integer.app_deploy_mode) == 0) {
                key = context.getString(R.string.seasons_info_api_key_dev02)
            }

            val call = cmsService.getSeasonInfoCategoryList(key, "masterdata", appEnvironment.langCode, 1)
            try {
                val response = call.execute()
                if (response.isSuccessful) {
                    val data = response.body()!!
                    val list = mutableListOf<ContentsListPopupData>()

                    data.category.forEach {
                        // The match is on the parent's id turned into a string. If no parent
                        // matches, the result is an empty list even on success.
                        if (parentId == it.id.toString()) {
                            it.ccategory.forEach {
                                ContentsListPopupData().apply {
                                    count = 0
                                    displayName = it.categoryname
                                    itemid = it.id.toString()
                                    parentid = "SEASONINFO"
                                    name = it.categoryname
                                }.let { data ->
                                    list.add(data)
                                }
                            }
                        }
                    }

                    return@async list
                } else {
                    return@async emptyList<ContentsListPopupData>()
                }
            } catch (e: Exception) {
                return@async emptyList<ContentsListPopupData>()
            }
        }
    }

    /**
     * Lists only the top-level season categories. It reads the same cache that
     * getSeasonInfoCategoriesAsync fills but never writes to it, so once that method has run, this
     * returns its list, including the SEASONINFO head.
     */
    override fun getSeasonInfoParentCategoriesAsync(
        lang: String
    ): Deferred<List<ContentsListPopupData>> {
        return GlobalScope.async {
            if (seasonInfoCategoriesCache.isNotEmpty()) {
                return@async seasonInfoCategoriesCache
            }
            var key = context.getString(R.string.seasons_info_api_key)
            if (context.resources.getInteger(R.integer.app_deploy_mode) == 0) {
                key = context.getString(R.string.seasons_info_api_key_dev02)
            }
            val call = cmsService.getSeasonInfoCategoryList(key, "masterdata", appEnvironment.langCode, 1)
            try {
                val response = call.execute()
                if (response.isSuccessful) {
                    val data = response.body()!!
                    val list = mutableListOf<ContentsListPopupData>()
                    var idx = 0

                    data.category.forEach {
                        it.ccategory.forEach {
                            if (seasonInfoCategoryIconMap[it.id.toString()] == null) {
                                seasonInfoCategoryIconMap.put(it.id.toString(), it.icon)
                            }
                        }

                        // Each parent gets the shared str10_4 display text, its own id as itemid,
                        // and "SEASONINFO" as its parent.
                        ContentsListPopupData().apply {
                            count = 0
                            displayName = context.resources.getString(R.string.str10_4)
                            itemid = it.id.toString()
                            parentid = "SEASONINFO"
                            name = it.categoryname
                        }.let { data ->
                            list.add(idx++, data)
                        }
                    }

                    return@async list
                } else {
                    return@async emptyList<ContentsListPopupData>()
                }
            } catch (e: Exception) {
                return@async emptyList<ContentsListPopupData>()
            }
        }
    }

    /**
     * Returns the children of categoryID, with parentid set to categoryID, below a head entry that
     * stands for the parent itself. It makes an uncached request each time.
     */
    override fun getSeasonInfoChildCategoriesAsync(
        lang: String,
        categoryID: String,
        parentCategoryName: String
    ): Deferred<List<ContentsListPopupData>> {
        return GlobalScope.async {
            var key = context.getString(R.string.seasons_info_api_key)
            if (context.resources.getInteger(R.integer.app_deploy_mode) == 0) {
                key = context.getString(R.string.seasons_info_api_key_dev02)
            }

            val call = cmsService.getSeasonInfoCategoryList(key, "masterdata", appEnvironment.langCode, 1)
            try {
                val response = call.execute()
                if (response.isSuccessful) {
                    val data = response.body()!!
                    val list = mutableListOf<ContentsListPopupData>()

                    data.category.forEach {
                        // Compares against the parent id as a string. A categoryID that matches
                        // nothing adds no children.
                        if (categoryID == it.id.toString()) {
                            it.ccategory.forEach {
                                ContentsListPopupData().apply {
                                    count = 0
                                    displayName = it.categoryname
                                    itemid = it.id.toString()
                                    parentid = categoryID
                                    name = it.categoryname
                                }.let { data ->
                                    list.add(data)
                                }
                            }
                        }
                    }

                    //先頭にデフォルトのカテゴリを追加
                    ContentsListPopupData().apply {
                        count = 0
                        displayName = context.resources.getString(R.string.str10_4)
                        itemid = categoryID
                        parentid = "SEASONINFO"
                        name = parentCategoryName
                    }.let { data ->
                        list.add(0, data)
                    }

                    // The head entry uses categoryID as its itemid, so picking it selects the
                    // whole parent. An unknown categoryID yields a list holding only this head.
                    return@async list
                } else {
                    return@async emptyList<ContentsListPopupData>()
                }
            } catch (e: Exception) {
                return@async emptyList<ContentsListPopupData>()
            }
        }
    }

    /**
     * Unlike the other season category methods, this one passes the lang argument itself to the
     * CMS.
     */
    override fun getSeasonCategory(lang: String): Deferred<List<String>> {
        return GlobalScope.async {
            var key = context.getString(R.string.seasons_info_api_key)
            if (context.resources.getInteger(R.integer.app_deploy_mode) == 0) {
                key = context.getString(R.string.seasons_info_api_key_dev02)
            }

            val call = cmsService.getSeasonInfoCategoryList(key, "masterdata", lang, 1)
            try {
                val response = call.execute()
                if (response.isSuccessful) {
                    val data = response.body()!!

                    data.category.forEach {
                        it.ccategory.forEach {
                            if (seasonInfoCategoryIconMap[it.id.toString()] == null) {
                                seasonInfoCategoryIconMap.put(it.id.toString(), it.icon)
                            }
                        }
                    }

                    val list = arrayListOf<String>()
                    // Only the first parent in the response is used. An empty category list throws
                    // here, and the catch turns that into an empty result.
                    data.category[0].ccategory.forEach {
                        list.add(it.id.toString())
                    }
                    // The result is the parent id followed by its child ids. For example, a parent
                    // 10 with children 11 and 12 gives ["10", "11", "12"].
                    list.add(0, data.category[0].id.toString())
                    return@async list
                } else {
                    return@async emptyList<String>()
                }
            } catch (e: Exception) {
                return@async emptyList<String>()
            }
        }
    }

    /**
     * Top-level spot categories from the local database, cached after the first non-empty result.
     */
    override fun getCategoriesAsync(): Deferred<List<ContentsListPopupData>> {
        return GlobalScope.async {
            //キャッシュがあれば即帰す
            if(dbCategoriesCache.isNotEmpty()){
                return@async(dbCategoriesCache)
            }

            // The language is recorded before the query, so langOfCategoryCache reflects the
            // language in which the cache was last built.
            cacheLang = appEnvironment.langCode
            val categories = arrayListOf<ContentsListPopupData>()
            // Picks rows with parentid '0', a non-empty icon and category_attribute 0 or 8 that
            // have at least one searchable row of type '1' filed under them as category1, leaving
            // out 8425. count is the number of such rows, sorted by sortid.
            val cursor = DatabaseUtil.getDataBase(appEnvironment).rawQuery(
                "SELECT itemid, name ,parentid ,(SELECT count(id) FROM searchable WHERE searchable_type='1' AND category1 = spot_category.itemid ) AS count FROM spot_category WHERE parentid = '0' AND parentid != 8425 AND length(icon) > 0  AND category_attribute IN (0, 8)"
                        +"AND (SELECT count(id) FROM searchable WHERE searchable_type='1' AND category1 != 8425 AND category1 = spot_category.itemid ) > 0 ORDER BY sortid"
                , null)
            // On an empty cursor, moveToFirst fails and isAfterLast is already true, so the loop
            // does not run and an empty list results.
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val data = ContentsListPopupData()
                data.itemid = cursor.getString(0)
                data.name = cursor.getString(1)
                data.parentid = cursor.getString(2)
                data.count = cursor.getInt(3)

                categories.add(data)

                cursor.moveToNext()
            }

            cursor.close()

            //キャッシュに登録して帰す
            dbCategoriesCache = categories
            return@async(categories)
        }
    }

    /**
     * The same query shape as getCategoriesAsync, but without the category_attribute and 8425
     * conditions, so the disaster variant can list every top-level category that has spots.
     */
    override fun getCategoriesForDisasterAsync(): Deferred<List<ContentsListPopupData>> {
        return GlobalScope.async {
            //キャッシュがあれば即帰す
            if(dbCategoriesForDisasterCache.isNotEmpty()){
                return@async(dbCategoriesForDisasterCache)
            }

            cacheLang = appEnvironment.langCode
            val categories = arrayListOf<ContentsListPopupData>()
            val cursor = DatabaseUtil.getDataBase(appEnvironment).rawQuery(
                    "SELECT itemid, name ,parentid ,(SELECT count(id) FROM searchable WHERE searchable_type='1' AND category1 = spot_category.itemid ) AS count FROM spot_category WHERE parentid = '0' AND length(icon) > 0  AND (SELECT count(id) FROM searchable WHERE searchable_type='1' AND category1 = spot_category.itemid ) > 0 ORDER BY sortid"
                    , null)
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val data = ContentsListPopupData()
                data.itemid = cursor.getString(0)
                data.name = cursor.getString(1)
                data.parentid = cursor.getString(2)
                data.count = cursor.getInt(3)

                categories.add(data)

                cursor.moveToNext()
            }

            cursor.close()

            //キャッシュに登録して帰す
            dbCategoriesForDisasterCache = categories
            return@async(categories)
        }
    }

    /**
     * Looks up one top-level category by itemid and returns a list of zero or one item.
     */
    override fun getSpecificCategoryAsync(categoryID: String): Deferred<List<ContentsListPopupData>> {
        return GlobalScope.async {
            val categories = arrayListOf<ContentsListPopupData>()

            //キャッシュに該当データがあるか調べる
            if (dbSpecificCategoryCashe.isNotEmpty()) {
                for(category in dbSpecificCategoryCashe) {
                    if (categoryID == category.itemid) {
                        categories.add(category)
                        return@async dbSpecificCategoryCashe
                    }
                }
            }

            // All top-level rows are read, with no count or icon filter, and compared in Kotlin.
            // The loop stops at the first match.
            val cursor = DatabaseUtil.getDataBase(appEnvironment).rawQuery(
                    "SELECT itemid, name ,parentid ,(SELECT count(id) FROM searchable WHERE searchable_type='1' AND category1 = spot_category.itemid ) AS count FROM spot_category WHERE parentid = '0' ORDER BY sortid"
                    , null)
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                if(categoryID==cursor.getString(0)) {
                    val data = ContentsListPopupData()
                    data.itemid = cursor.getString(0)
                    data.name = cursor.getString(1)
                    data.parentid = cursor.getString(2)
                    data.count = cursor.getInt(3)

                    categories.add(data)

                    break
                }
                cursor.moveToNext()
            }

            cursor.close()

            // An empty result is stored too, but an empty cache never counts as a hit, so a
            // missing id is queried again on every call.
            dbSpecificCategoryCashe = categories

            return@async(categories)
        }
    }

    override fun getSpecificChildCategoryAsync(childCategoryID: String): Deferred<ContentsListPopupData> {
        return GlobalScope.async {
            // The lookup itself is done by specificChildCategory, which receives this repository.
            return@async specificChildCategory(childCategoryID,this@SpotRepositoryImpl)
        }
    }

    override fun getParentCategoryFromChildCategoryAsync(categoryID: String): Deferred<List<ContentsListPopupData>> {
        return GlobalScope.async {
            // Delegates to parentCategoryFromChildCategory with this repository, on a GlobalScope
            // coroutine.
            return@async parentCategoryFromChildCategory(categoryID,this@SpotRepositoryImpl)
        }
    }

    /**
     * Runs the database query on the calling thread, not in a coroutine. It returns true when
     * categoryID is the itemid of a row whose parentid is '0'.
     */
    override fun isParentCategoryID(categoryID: String): Boolean {
        val categories = arrayListOf<ContentsListPopupData>()

        val cursor = DatabaseUtil.getDataBase(appEnvironment).rawQuery(
                "SELECT itemid, name ,parentid ,(SELECT count(id) FROM searchable WHERE searchable_type='1' AND category1 = spot_category.itemid ) AS count FROM spot_category WHERE parentid = '0' ORDER BY sortid"
                , null)
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            if (categoryID == cursor.getString(0)) {
                val data = ContentsListPopupData()
                data.itemid = cursor.getString(0)
                data.name = cursor.getString(1)
                data.parentid = cursor.getString(2)
                data.count = cursor.getInt(3)

                categories.add(data)

                break
            }
            cursor.moveToNext()
        }

        cursor.close()

        // The loop breaks after the first match, so the size is 0 or 1 here.
        if(categories.size == 1) return true

        return false
    }

    /**
     * Returns the parentid stored for childCategoryID, or "" when no row has that itemid. The id
     * is bound as a query argument, not spliced into the SQL.
     */
    override fun getParentCategoryID(childCategoryID: String): String {
        val sql = "SELECT parentid FROM spot_category WHERE itemid = ?"

        val cursor = DatabaseUtil.getDataBase(appEnvironment).rawQuery(sql, arrayOf(childCategoryID))
        cursor.moveToFirst()
        if (cursor.count > 0) {
            val parentId = cursor.getString(0)
            cursor.close()
            return parentId
        }

        cursor.close()
        return ""
    }

    override fun getSimpleSubCategoriesAsync(
        parentName: String,
        parentId: String
    ): Deferred<List<ContentsListPopupData>> {
        return GlobalScope.async {
            // parentName is not used on this path; the list comes from simpleSubCategories, which
            // is given the parentId and this repository.
            return@async simpleSubCategories(parentId,this@SpotRepositoryImpl)
        }
    }

    /**
     * Sub-category menu for one parent, cached per parentId, with a head entry that stands for the
     * parent as a whole.
     */
    override fun getSubCategoriesAsync(parentName: String, parentId: String): Deferred<List<ContentsListPopupData>> {
        return GlobalScope.async {
            //キャッシュがあれば即帰す
            val cached = dbSubCategoriesMap[parentId]
            if(cached != null && cached.isNotEmpty()){
                return@async cached
            }

            // Only children that have at least one searchable row of type '1' with this child as
            // category2 are kept. count is that number, and the parent id is bound through the ?
            // placeholder.
            var baseSql = "SELECT itemid, name, parentId, (SELECT count(id) FROM searchable WHERE searchable_type='1' AND category2 = spot_category.itemid ) AS count FROM spot_category WHERE parentid = ? AND (SELECT count(id) FROM searchable WHERE searchable_type='1' AND category2 = spot_category.itemid ) > 0 "

            val sql = baseSql + " ORDER BY sortid"

            val categories = arrayListOf<ContentsListPopupData>()

            val cursor = DatabaseUtil.getDataBase(appEnvironment).rawQuery(sql, arrayOf(parentId))
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val data = ContentsListPopupData()
                data.itemid = cursor.getString(0)
                data.name = cursor.getString(1)
                data.parentid = cursor.getString(2)
                data.count = cursor.getInt(3)
                data.displayName = data.name
                categories.add(data)

                cursor.moveToNext()
            }
            cursor.close()
            //表示ラベルを設定
            ContentsListPopupData().apply {
                this.itemid = parentId
                this.name = parentName
                this.parentid = "0"
                // The head count is the sum of the listed children. For example, children with
                // counts 3 and 5 give a head count of 8.
                this.count = categories.map { it.count }.sum()
                this.displayName = context.resources.getString(R.string.str10_4)
            }.let {
                categories.add(0, it)
            }

            //キャッシュに登録して帰す
            dbSubCategoriesMap.put(parentId,categories)
            // The stored list always contains the head entry and so is never empty, which means
            // each parentId is queried at most once until clearAllCategoryCache runs.
            return@async categories
        }
    }

    /**
     * Tour categories with the number of tours in each, cached after the first non-empty result.
     * No head entry is added and parentid is left unset.
     */
    override fun getTourCategoriesAsync(): Deferred<List<ContentsListPopupData>> {
        return GlobalScope.async {
            //キャッシュがあれば即帰す
            if(tourCategoriesList.isNotEmpty()){
                return@async(tourCategoriesList)
            }

            // count is worked out per category from the tour table, and rows with a count of zero
            // are still listed.
            val baseSql = "SELECT itemid, name, (SELECT count(id) FROM tour WHERE category = tour_category.itemid) AS count" +
                    " FROM tour_category ORDER BY sortid"
            val categories = arrayListOf<ContentsListPopupData>()
            val cursor = DatabaseUtil.getDataBase(appEnvironment).rawQuery(baseSql, null)
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val data = ContentsListPopupData()
                data.itemid = cursor.getString(0)
                data.name = cursor.getString(1)
                data.count = cursor.getInt(2)
                data.displayName = data.name

                categories.add(data)

                cursor.moveToNext()
            }
            cursor.close()

            //キャッシュに登録して帰す
            tourCategoriesList = categories
            return@async categories
        }
    }

    // ---------------------------------private-------------------------------------

    /**
     * 季節情報は日本語のみ提供されるため、日本語以外では表示するデータはない
     */
    private fun seasonInfoDataForNonJp(): List<ContentsListData> = emptyList()

    /**
     * じゃらんは日本語のみ提供されるため、日本語以外では表示するデータはない
     */
    private fun jalanListDataForNonJp(): List<ContentsListData> = emptyList()

    private fun createRequestSeasonInfo(
        latitude: Double,
        longitude: Double,
        lang: String,
        onSeason: Int,
        sort: Int,
        offset: Long,
        limit: Long,
        range: String,
        searchCondition: SearchCondition
    ): Deferred<List<ContentsListData>> {
        return GlobalScope.async {
            // The query is built and run by requestSeasonInfo. createRequestSeasonInfoImpl below
            // is the plain CMS call, with optional category and freeText arguments.
            return@async requestSeasonInfo(searchCondition,latitude
                ,longitude,lang,onSeason,sort,offset,limit,range)
        }
    }

    internal fun createRequestSeasonInfoImpl(
        latitude: Double,
        longitude: Double,
        lang: String,
        onSeason: Int,
        sort: Int,
        offset: Long,
        limit: Long,
        range: String,
        category: String = "",
        freeText: String = ""
    ): Deferred<List<ContentsListData>> {
        return GlobalScope.async {
            var key =
                context.getString(R.string.seasons_info_api_key)
            if (context.resources.getInteger(R.integer.app_deploy_mode) == 0) {
                key =
                    context.getString(R.string.seasons_info_api_key_dev02)
            }

            // Runs synchronously inside the coroutine. Failure or a non-success response gives an
            // empty list, never null.
            val call = cmsService.getSeasonInfo(key, "spotlist", lang,onSeason, sort, offset, limit,latitude,longitude,range, category, freeText)
            try {
                val response = call.execute()
                if (response.isSuccessful) {
                    return@async response.body()!!.convertToContentsListDataArray()
                } else {
                    return@async arrayListOf<ContentsListData>()
                }
            } catch (e: Exception) {
                return@async arrayListOf<ContentsListData>()
            }
        }
    }

    /**
     * Runs the SQL from createSearchSql and maps each row to a ContentsListData. Column indexes 0
     * to 16 follow that SELECT's order, so the two must change together.
     */
    private fun createRequestSpotDataFromDB(
            offset: Long,
            limit: Long,
            latitude: Double,
            longitude: Double,
            searchCondition: SearchCondition
    ): Deferred<List<ContentsListData>> {
        return GlobalScope.async {
            val contentsList = ArrayList<ContentsListData>()

            val cursor =
                    DatabaseUtil.getDataBase(appEnvironment).rawQuery(
                            createSearchSql(searchCondition,latitude, longitude,limit,offset), null)

            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val data = ContentsListData()

                data.itemId = cursor.getString(0)
                data.searchableType = cursor.getInt(1)
                // Keeps only the first line of the title. For example, "A\nB" becomes "A". A title
                // made only of newlines leaves an empty array, and [0] then throws inside the
                // coroutine.
                data.title = cursor.getString(2).split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]//先頭以外は無くて良い
                data.detail = cursor.getString(3)
                data.photo1 = cursor.getString(4)
                data.tags = cursor.getString(5)
                data.lastModified = cursor.getString(6)
                data.distcos = cursor.getDouble(7)
                data.latitude = cursor.getDouble(8)
                data.longitude = cursor.getDouble(9)
                // Column 10 is fp.created from the footprint join, which is null unless the user's
                // footprint is newer than the item's lastmodified.
                data.showDetailDate = cursor.getString(10)
                data.category1 = cursor.getString(11)
                data.category2 = cursor.getString(12)
                data.icon = cursor.getString(13)
                data.searchText = cursor.getString(14)
                data.likeSearchText = cursor.getString(15)
                data.address = cursor.getString(16)

                contentsList.add(data)

                cursor.moveToNext()
            }

            cursor.close()

            return@async contentsList
        }
    }

    /**
     * Maps tour rows, which supply only id, title and photo. Column 3, new_search_text, is used
     * only by the WHERE clause.
     */
    private fun createRequestRecommendDataFromInnerDB(
            offset: Long,
            limit: Long,
            searchCondition: SearchCondition
    ): Deferred<List<ContentsListData>> {
        return GlobalScope.async {
            val contentsList = ArrayList<ContentsListData>()

            val cursor =
                    DatabaseUtil.getDataBase(appEnvironment).rawQuery(
                            createSearchSQLForTourList(searchCondition,limit,offset), null)

            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val data = ContentsListData()

                // Every row from this query is marked with kind 3, whatever its contents.
                data.kind = 3
                data.itemId = cursor.getString(0)
                data.title = cursor.getString(1).split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]//先頭以外は無くて良い
                data.photo1 = cursor.getString(2)

                contentsList.add(data)

                cursor.moveToNext()
            }

            cursor.close()

            return@async contentsList
        }
    }

    /**
     * Row mapping matches createRequestSpotDataFromDB exactly, because createSearchSqlForDisaster
     * selects the same 17 columns in the same order.
     */
    private fun createRequestSpotDataFromDBForDisaster(
            offset: Long,
            limit: Long,
            latitude: Double,
            longitude: Double,
            searchCondition: SearchCondition
    ): Deferred<List<ContentsListData>> {
        return GlobalScope.async {
            val contentsList = ArrayList<ContentsListData>()

            val cursor =
                    DatabaseUtil.getDataBase(appEnvironment).rawQuery(
                            createSearchSqlForDisaster(searchCondition,latitude, longitude,limit,offset), null)

            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val data = ContentsListData()

                data.itemId = cursor.getString(0)
                data.searchableType = cursor.getInt(1)
                data.title = cursor.getString(2).split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]//先頭以外は無くて良い
                data.detail = cursor.getString(3)
                data.photo1 = cursor.getString(4)
                data.tags = cursor.getString(5)
                data.lastModified = cursor.getString(6)
                data.distcos = cursor.getDouble(7)
                data.latitude = cursor.getDouble(8)
                data.longitude = cursor.getDouble(9)
                data.showDetailDate = cursor.getString(10)
                data.category1 = cursor.getString(11)
                data.category2 = cursor.getString(12)
                data.icon = cursor.getString(13)
                data.searchText = cursor.getString(14)
                data.likeSearchText = cursor.getString(15)
                data.address = cursor.getString(16)

                contentsList.add(data)

                cursor.moveToNext()
            }

            cursor.close()

            return@async contentsList
        }
    }

    private fun createRequestGurunavi(
            lang: String,
            range: String,
            offset: Long,
            limit: Long,
            latitude: Double,
            longitude: Double,
            searchCondition: SearchCondition
    ): Deferred<List<ContentsListData>> {
        return GlobalScope.async {
            val key = context.getString(R.string.gurunavi_api_key)
            // No selected categories means no filter. If categories are selected but none is of
            // type GURUNAVI, the request is skipped and an empty list is returned. If the
            // "GURUNAVI" head entry is among them, there is again no filter. Otherwise the
            // gurunavi ids are joined.
            val categoryParam: String =
                     if (searchCondition.category.isNotEmpty()) {
                        val gurunaviCategories =  searchCondition.category.filter { it.type == SearchItemCategory.SearchItemCategoryType.GURUNAVI  }
                         if(gurunaviCategories.isEmpty()){
                             return@async emptyList<ContentsListData>()
                         }else{
                             if(gurunaviCategories.filter { it.categoryId == "GURUNAVI" }.isEmpty()){
                                 val stringBuilder = StringBuilder()
                                 gurunaviCategories.forEach {
                                     stringBuilder.append(it.categoryId).append(",")
                                 }
                                 // Ids are joined with commas and the trailing comma is removed.
                                 // For example, ids A and B give "A,B".
                                 stringBuilder.removeSuffix(",").toString()
                             }else{
                                 ""
                             }
                         }
            }else{
                 ""
            }

            // The page is sent as offset + 1, so offsetPage 0 asks for page 1. The free text comes
            // from searchCondition.searchStringAsFreeText.
            val call = gService.getAll(
                    key,
                    latitude,
                    longitude,
                    range.toInt(),
                    lang,
                    limit.toInt(),
                    offset.toInt()+1,
                    categoryParam, searchCondition.searchStringAsFreeText)

            try {
                val response = call.execute()
                if (response.isSuccessful) {
                    return@async response.body()!!.convertToContentsListDataArray()
                } else {
                    return@async arrayListOf<ContentsListData>()
                }
            } catch (e: Exception) {
                return@async arrayListOf<ContentsListData>()
            }
        }
    }

    private fun createRequestJalan(
            latitude: Double,
            longitude: Double,
            lang: String,
            searchCondition: SearchCondition
    ): Deferred<List<ContentsListData>> {
        return GlobalScope.async {
            // The whole jalan search is done by requestJalan. The lang given to this method is not
            // passed on.
            return@async requestJalan(searchCondition,latitude,longitude)
        }
    }

    internal fun createRequestJalanImpl(
            latitude: Double,
            longitude: Double,
            category_l: String,
            lang: String,
            freeWord: String
    ): Deferred<List<ContentsListData>> {
        return GlobalScope.async {
            val mutableList = arrayListOf<ContentsListData>()
            // The URL is built before the try, so a failure there, such as a non-numeric
            // category_l in createJalanUrl, reaches the caller through await instead of being
            // logged.
            val url = URL(createJalanUrl(freeWord, latitude, longitude, category_l, lang))

            var httpConnection: HttpURLConnection? = null
            try {
                httpConnection = url.openConnection() as HttpURLConnection

                // HTTPリクエストを準備する
                httpConnection.requestMethod = "GET"

                // HttpURLConnection reads both timeouts in milliseconds, so the resource integers
                // are taken as milliseconds.
                httpConnection.readTimeout = context.resources.getInteger(R.integer.contents_socket_timeout)
                httpConnection.connectTimeout = context.resources.getInteger(R.integer.contents_connection_timeout)

                // HTTPリクエストを送信する
                httpConnection.connect()

                // Any status other than 200 leaves the list empty, without logging.
                if (httpConnection.responseCode == HttpURLConnection.HTTP_OK) {
                    val results = JalanGetUtil
                            .getJalanObject(httpConnection)

                    // Distances are measured from the search point (the selected area), as for the
                    // other sources of the list.
                    val retItems = JalanGetUtil.makeJalanContentsList(
                            results,
                            Location("").apply { this.latitude = latitude; this.longitude = longitude }
                    )

                    mutableList.addAll(retItems)
                }
            } catch (e: Exception) {
                // Errors during connect or parsing are only logged, and whatever was collected so
                // far, normally nothing, is returned.
                OGLogUtility.OGLog("japan2go$e")
            } finally {
                // Runs on success and on failure alike, so the connection is released in either
                // case. The null check covers a failure in openConnection.
                httpConnection?.disconnect()
            }

            return@async mutableList
        }
    }

    private fun createRequestFreeWiFiSpot(
        start: Int,
        latitude: Double,
        longitude: Double,
        lang: String,
        searchCondition: SearchCondition
    ): Deferred<List<ContentsListData>> {
        return GlobalScope.async {
            // Paging start, position, language and filters are all handed on to
            // requestFreeWiFiSpot.
            return@async requestFreeWiFiSpot(searchCondition,start,latitude,longitude,lang)
        }
    }

    private fun createRequestFreeWiFiSpotDetail(
            lang: String,
            uid: String
    ): Deferred<FreeWiFiSpotData?> {
        return GlobalScope.async {
            // The detail is fetched by requestFreeWiFiSpotDetail; a null result is passed on as it
            // is.
            return@async requestFreeWiFiSpotDetail(lang, uid)
        }
    }

    /**
     * Turns each feature into a list row. The distance is measured from the selected area in
     * userSettingRepository, not from any position passed to the list request.
     */
    internal fun convertFreeWiFiSpotDataToContentsListData(freeWiFiSpotData: FreeWiFiSpotData): List<ContentsListData> {
        val availablePlacesList = ArrayList<ContentsListData>()
        val features = freeWiFiSpotData.feature

        // A null or empty feature list gives an empty result.
        if (features != null && features.isNotEmpty()) {
            for (feature in features) {
                val available = ContentsListData()

                available.itemId = feature.property.uid
                available.address = feature.property.address
                available.title = feature.name
                available.detail = feature.description

                // The coordinates string is longitude first. For example, "127.68,26.21" gives
                // longitude 127.68 and latitude 26.21. A string with fewer than two parts throws
                // at [1].
                val coordinates = feature.geometry.coordinates.split(",")
                val lat = coordinates[1]
                val lng = coordinates[0]
                available.latitude = lat.toDouble()
                available.longitude = lng.toDouble()
                // 選択中エリアを基準に距離を求める
                val basePoint = RepositoryLocator.getInstance().userSettingRepository.selectedArea
                // ラジアンに変換
                val radLat1 = Math.toRadians(basePoint.latitude)
                val radLon1 = Math.toRadians(basePoint.longitude)

                val sinLatitude1 = sin(radLat1)
                val cosLatitude1 = cos(radLat1)
                val sinLongitude1 = sin(radLon1)
                val cosLongitude1 = cos(radLon1)

                val radLat2 = Math.toRadians(lat.toDouble())
                val radLon2 = Math.toRadians(lng.toDouble())

                val sinLatitude2 = sin(radLat2)
                val cosLatitude2 = cos(radLat2)
                val sinLongitude2 = sin(radLon2)
                val cosLongitude2 = cos(radLon2)

                // This is sinφ1 sinφ2 + cosφ1 cosφ2 cos(λ1 − λ2), as in the SQL. It is 1 at the base point
                // and shrinks with distance, so larger means nearer, as with the SQL distcos. For
                // example, a point 1° away in latitude only gives cos 1° ≈ 0.99985.
                available.distcos = sinLatitude1 * sinLatitude2 + cosLatitude1 * cosLatitude2 * (cosLongitude2 * cosLongitude1 + sinLongitude2 * sinLongitude1)
                // Free Wi-Fi rows are tagged with searchableType 5; database spots use 1.
                available.searchableType = 5
                availablePlacesList.add(available)
            }
        }
        return availablePlacesList
    }

    /**
     * Maps the app language code to a gurunavi lang value. Null or empty gives "ja", "zh-CN" gives
     * "zh_cn", "KR" gives "ko", and any unlisted code such as "FR" gives "en".
     */
    private fun getGurunaviLang(langCode: String?): String {
        var lang = "ja"
        if (langCode != null && langCode.isNotEmpty()) {
            when (langCode) {
                "JP" -> {
                    lang = "ja"
                }
                "zh-CN" -> {
                    lang = "zh_cn"
                }
                "zh-TW" -> {
                    lang = "zh_tw"
                }
                "KR" -> {
                    lang = "ko"
                }
                else -> {
                    lang = "en"
                }
            }
        }

        return lang
    }

    /*
     * SQL文の作成
     */
    private fun createSearchSql(
            searchCondition: SearchCondition,
            latitude: Double,
            longitude: Double,
            limit: Long,
            offset: Long
    ): String {
        // ラジアンに変換
        val lat = Math.toRadians(latitude)
        val lon = Math.toRadians(longitude)

        // The search point's sines and cosines are worked out once and written into the SQL as
        // literals. Each row supplies its own values from the sinLatitude, cosLatitude,
        // sinLongitude and cosLongitude columns.
        val sinLatitude = sin(lat)
        val cosLatitude = cos(lat)
        val sinLongitude = sin(lon)
        val cosLongitude = cos(lon)

        var sql = StringBuilder()
        // The SELECT order here is the column index order that createRequestSpotDataFromDB reads,
        // 0 to 16.
        sql.append("SELECT searchable.itemid, searchable_type, title, detail, searchable.photo1, searchable.tagid, searchable.lastmodified ")
        // The row's sin φ·sin φ0 + cos φ·cos φ0·cos(λ − λ0). At the search point itself this is
        // sin² + cos² = 1, and it drops as distance grows, so sorting it descending puts the
        // nearest rows first.
        sql.append(", (sinLatitude*$sinLatitude + cosLatitude*$cosLatitude*(cosLongitude*$cosLongitude+sinLongitude*$sinLongitude)) AS distcos ")
        // The footprint join needs a database attached under the name user_db. new_search_text
        // joins detail, search text and address parts into one string for the LIKE filters, and
        // address joins only the address parts.
        sql.append(", searchable.latitude, searchable.longitude, fp.created , searchable.category1, searchable.category2, spot_category.icon , search_text , detail || search_text || spot.administrative_area_name ||  spot.locality_name || spot.dependent_locality_name AS new_search_text , spot.administrative_area_name ||  spot.locality_name || spot.dependent_locality_name AS address FROM searchable "
                + " LEFT OUTER JOIN user_db.foot_print fp "
                + "  ON  fp.foot_print_type = "
                + 1
                + " "
                + " AND searchable.searchable_type = fp.item_type "
                + "  AND searchable.itemid = fp.itemid "
                + "  AND searchable.lastmodified < fp.created "
                + " LEFT OUTER JOIN spot_category ON spot_category.itemid = searchable.category1 "
                + " LEFT OUTER JOIN spot ON spot.itemid = searchable.itemid ")

        // Only searchable rows of type 1 are searched.
        sql.append(StringUtil.format(" WHERE searchable_type = %d ", 1))
        // Leaves out category1 8425 and keeps only categories whose category_attribute is 0 or 8,
        // which matches the menu from getCategoriesAsync.
        sql.append("AND searchable.category1 != 8425" + " AND spot_category.category_attribute IN (0, 8) ")

        val categories = searchCondition.category
        if(categories.isNotEmpty()) {
            sql.append("AND (")

            // A category whose parent is "0" is matched on category1, and any other on category2.
            // All of them are ORed, so a row matching any one selected category qualifies.
            categories.forEach { categoryItem ->
                if(categoryItem.parentCategoryId == "0") {
                    sql.append(StringUtil.format(" searchable.category1 == '%s' OR ", categoryItem.categoryId.replaceForSql()))
                } else {
                    sql.append(StringUtil.format(" searchable.category2 == '%s' OR ", categoryItem.categoryId.replaceForSql()))
                }
            }

            // Removes the last " OR ". For example, parent A and child B give "AND (
            // searchable.category1 == 'A' OR  searchable.category2 == 'B' )".
            sql = StringBuilder(sql.removeSuffix(" OR "))
            sql.append(" )")
        }

        val freeTexts = searchCondition.freeText
        if(freeTexts.isNotEmpty()) {
            sql.append("AND (")

            // Every free-text term adds its own LIKE on new_search_text, and the terms are ANDed,
            // so a row must contain all of them.
            for (item in freeTexts) {
                sql.append(StringUtil.format("new_search_text LIKE '%%%s%%' AND ", item.displayText.replaceForSql()))
            }

            sql = StringBuilder(sql.removeSuffix(" AND "))
            sql.append(" )")
        }

        // Nearest first, because a larger distcos means nearer.
        sql.append(StringUtil.format(" ORDER BY %s ", "distcos DESC"))
        // Locale.US keeps the digits ASCII whatever the device locale.
        sql.append(String.format(Locale.US, " LIMIT %d ", limit))//1ページの表示行数
        sql.append(String.format(Locale.US, " OFFSET %d ", offset))

        return sql.toString()
    }

    private fun createSearchSQLForTourList(
            searchCondition: SearchCondition,
            limit: Long,
            offset: Long
            ): String {
        // Tour search with no distance sort. No ORDER BY is added, so the row order is whatever
        // SQLite returns.
        var sql = StringBuilder()
        sql.append("SELECT itemid, title, photo1, title || tourexplain AS new_search_text ")
        sql.append("From tour ")

        var categoriesExist = false

        if(searchCondition.category.isNotEmpty()){
            categoriesExist = true
            sql.append("where (")

            // Categories are ORed with "or" placed between terms. For example, ids a and b give
            // "where ( category == 'a' or  category == 'b' ) ".
            for(i in 0 until searchCondition.category.size){
                sql.append(StringUtil.format(" category == '%s' ", searchCondition.category[i].categoryId.replaceForSql()))
                if(i < (searchCondition.category.size - 1)) {
                    sql.append("or ")
                }
            }
            sql.append(") ")
        }

        val freeTexts = searchCondition.freeText
        if(freeTexts.isNotEmpty()) {

            // The free-text group opens with "where" when no category clause came first, and with
            // "AND" otherwise, so the SQL is valid either way.
            if(categoriesExist) {
                sql.append("AND (")
            } else {
                sql.append("where (")
            }

            for (item in freeTexts) {
                sql.append(StringUtil.format("new_search_text LIKE '%%%s%%' AND ", item.displayText.replaceForSql()))
            }

            sql = StringBuilder(sql.removeSuffix(" AND "))
            sql.append(" )")
        }
        sql.append(String.format(Locale.US, " LIMIT %d ", limit))//1ページの表示行数
        sql.append(String.format(Locale.US, " OFFSET %d ", offset))

        return sql.toString()
    }

    /*
     * SQL文の作成
     */
    private fun createSearchSqlForDisaster(
            searchCondition: SearchCondition,
            latitude: Double,
            longitude: Double,
            limit: Long,
            offset: Long
    ): String {
        // ラジアンに変換
        val lat = Math.toRadians(latitude)
        val lon = Math.toRadians(longitude)

        val sinLatitude = sin(lat)
        val cosLatitude = cos(lat)
        val sinLongitude = sin(lon)
        val cosLongitude = cos(lon)

        // Selects the same 17 columns and uses the same joins as createSearchSql, so both can
        // share the row mapping.
        var sql = StringBuilder()
        sql.append("SELECT searchable.itemid, searchable_type, title, detail, searchable.photo1, searchable.tagid, searchable.lastmodified ")
        sql.append(", (sinLatitude*$sinLatitude + cosLatitude*$cosLatitude*(cosLongitude*$cosLongitude+sinLongitude*$sinLongitude)) AS distcos ")
        sql.append(", searchable.latitude, searchable.longitude, fp.created , searchable.category1, searchable.category2, spot_category.icon , search_text , detail || search_text || spot.administrative_area_name ||  spot.locality_name || spot.dependent_locality_name AS new_search_text , spot.administrative_area_name ||  spot.locality_name || spot.dependent_locality_name AS address FROM searchable "
                + " LEFT OUTER JOIN user_db.foot_print fp "
                + "  ON  fp.foot_print_type = "
                + 1
                + " "
                + " AND searchable.searchable_type = fp.item_type "
                + "  AND searchable.itemid = fp.itemid "
                + "  AND searchable.lastmodified < fp.created "
                + " LEFT OUTER JOIN spot_category ON spot_category.itemid = searchable.category1 "
                + " LEFT OUTER JOIN spot ON spot.itemid = searchable.itemid ")

        // Unlike createSearchSql, no category1 or category_attribute exclusion is added here.
        sql.append(StringUtil.format(" WHERE searchable_type = %d ", 1))

        val categories = searchCondition.category
        if(categories.isNotEmpty()) {
            sql.append("AND (")

            categories.forEach { categoryItem ->
                if(categoryItem.parentCategoryId == "0") {
                    sql.append(StringUtil.format(" searchable.category1 == '%s' OR ", categoryItem.categoryId.replaceForSql()))
                } else {
                    sql.append(StringUtil.format(" searchable.category2 == '%s' OR ", categoryItem.categoryId.replaceForSql()))
                }
            }

            sql = StringBuilder(sql.removeSuffix(" OR "))
            sql.append(" )")

        }else{
            // With no categories selected, the results are limited to category1 '8425'.
            sql.append("AND (")
            sql.append(StringUtil.format(" searchable.category1 == '%s' ", "8425"))
            sql.append(" )")
        }

        val freeTexts = searchCondition.freeText
        if(freeTexts.isNotEmpty()) {
            sql.append("AND (")

            for (item in freeTexts) {
                sql.append(StringUtil.format("new_search_text LIKE '%%%s%%' AND ", item.displayText.replaceForSql()))
            }

            sql = StringBuilder(sql.removeSuffix(" AND "))
            sql.append(" )")
        }

        sql.append(StringUtil.format(" ORDER BY %s ", "distcos DESC"))
        sql.append(String.format(Locale.US, " LIMIT %d ", limit))//1ページの表示行数
        sql.append(String.format(Locale.US, " OFFSET %d ", offset))

        return sql.toString()
    }

    private fun createJalanUrl(
            txtSearch: String,
            latitude: Double,
            longitude: Double,
            category_l: String?,
            lang: String
    ): String {
        // Builds the hotel search query string by hand. txtSearch is appended as given.
        val keyParam = "key=" + context.getString(R.string.jalan_api_key)
        val pageCount = context.resources.getInteger(R.integer.app_function_list_paging_limit_for_jalan)
        // Null or empty category_l means type 0. Any other value must parse as an Int, or toInt
        // throws.
        val category = if (category_l != null && category_l.isNotEmpty()) category_l.toInt() else 0
        // Degrees are multiplied by 3600000 and truncated to Int. For example, latitude 26.2 gives
        // y = 94320000.
        val y = (latitude * 3600000).toInt()
        val x = (longitude * 3600000).toInt()
        val yParam = "&y=$y"
        val xParam = "&x=$x"
        val rangeParam = "&range=10"
        val nameParam = "&h_name=$txtSearch"
        val typeParam = "&h_type=$category"
        val startParam = "&start=1"
        val countParam = "&count=$pageCount"
        val imageSizeParam = "&pict_size=4"
        val imageParam = "&picts=5"

        // The search always asks for the first page (start=1), with the page size taken from a
        // resource.
        return "http://jws.jalan.net/APIAdvance/HotelSearch/V1/?" + keyParam + yParam + xParam + rangeParam + nameParam +
                typeParam + startParam + countParam + imageSizeParam + imageParam
    }

    /**
     * Builds a Retrofit client with Gson set to serialize nulls, stores it in retrofit and returns
     * the requested interface.
     */
    fun <S> createGurunaviService(serviceClass: Class<S>): S {
        val builder = GsonBuilder()
        builder.serializeNulls()
        val gson = builder.create()
        val key = context.resources.getString(R.string.gurunavi_api_key)
        val retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl("https://api.gnavi.co.jp/")
                .client(OkHttpUtil.getOkHttpBuilder(mapOf()).build())
                .build()

        // Overwrites any earlier client, so retrofit always holds the most recently built one.
        this.retrofit = retrofit
        return this.retrofit.create(serviceClass)
    }

    /**
     * Builds the CMS Retrofit client. Gson is set to lenient here, unlike the gurunavi client.
     */
    fun <S> createCmsService(serviceClass: Class<S>): S {
        val builder = GsonBuilder()
        builder.serializeNulls().setLenient()

        val gson = builder.create()
        val deployMode = context.resources.getInteger(R.integer.app_deploy_mode)
        // Mode 1 uses the release base URL with a plain client. Any other mode uses the debug base
        // URL with basic authentication and an extra header.
        if (deployMode == 1) {
            val retrofit = Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .baseUrl(context.getString(R.string.server_base_url_release))
                    .client(OkHttpUtil.getOkHttpBuilder(mapOf()).build())
                    .build()
            this.retrofit = retrofit
        } else {
            // apikey
            val map = mutableMapOf("X-auth-api-key" to "***")
            // id password
            val basicAuthUser = context.resources.getString(R.string.server_basicauth_user)
            val basicAuthPassword = context.resources.getString(R.string.server_basicauth_password)
            val okHttp = OkHttpUtil.getOkHttpBuilderWithBasicAuth(basicAuthUser, basicAuthPassword, map)
            val retrofit = Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .baseUrl(context.getString(R.string.server_base_url_debug))
                    .client(okHttp.build())
                    .build()
            this.retrofit = retrofit
        }

        return this.retrofit.create(serviceClass)
    }

    /**
     * Doubles each single quote for use inside a SQL string literal. For example, "O'Hara" becomes
     * "O''Hara", so the quote does not end the literal early.
     */
    fun String.replaceForSql(): String {
        return this.replace("'", "''")
    }
}
