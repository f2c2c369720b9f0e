/*
 * Reads bundled JSON assets from the app's assets and turns them into the model objects the
 * repository interface exposes: service areas, disaster tools, disaster tabs and per-language top
 * tabs. The area, tool and tab getters parse their file on first use and store the result in
 * companion-object fields, so every instance in the process shares one cache. The area helpers
 * (names, cities, warning codes, size, flags) all go through the areaData getter, so whichever is
 * called first triggers the read. A JSONException stops parsing at the bad entry but keeps entries
 * already built, while a failure to open an asset is not caught and reaches the caller.
 * getTabInfoData has no cache and re-reads its file on every call.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import jp.co.ralsato.j2g.okinawa2go.model.data.AreaData
import jp.co.ralsato.j2g.okinawa2go.model.data.DisasterTabs
import jp.co.ralsato.j2g.okinawa2go.model.data.DisasterToolInfo
import jp.co.ralsato.j2g.okinawa2go.model.data.Municipality
import jp.co.ralsato.j2g.okinawa2go.model.tab.TabEntity
import jp.co.ralsato.j2g.okinawa2go.model.tab.TabEntity.TabEN
import jp.co.ralsato.j2g.okinawa2go.model.tab.TabEntity.TabJP
import jp.co.ralsato.j2g.okinawa2go.model.tab.TabEntity.TabKR
import jp.co.ralsato.j2g.okinawa2go.model.tab.TabEntity.TabTH
import jp.co.ralsato.j2g.okinawa2go.model.tab.TabEntity.TabZHCN
import jp.co.ralsato.j2g.okinawa2go.model.tab.TabEntity.TabZHTW
import jp.co.ralsato.j2g.okinawa2go.model.tab.TabInfo
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Context is used only to reach the asset manager in readJsonFileToString.
 */
class LocalizationRepositoryImpl(
    val context: Context
) : LocalizationRepository {

    /**
     * Holds the JSON key names and file names, plus the parse caches; because the caches sit in
     * the companion, a second instance reuses data loaded by the first.
     */
    companion object {
        // Area.json
        const val JSON_KEY_AREA_ALL_OVER_JAPAN = "allOverJapan"
        const val JSON_KEY_AREA_DEFAULT_AREA_ID = "defaultAreaIndex"
        const val JSON_KEY_AREA_AREA = "area"
        const val JSON_KEY_AREA_INDEX = "index"
        const val JSON_KEY_AREA_NAME = "areaName"
        const val JSON_KEY_AREA_CENTRAL_CITY = "centralCity"
        const val JSON_KEY_AREA_LATITUDE = "latitude"
        const val JSON_KEY_AREA_LONGITUDE = "longitude"
        const val JSON_KEY_AREA_AREA_CODE = "areaCode"
        /**
         * This key holds an array of arrays, each inner array read by position through CodeIndex.
         */
        const val JSON_KEY_AREA_WEATHER_WARNING_AREA = "weatherWarningAreaCode"

        const val FILE_AREA = "Area.json"

        // DisasterTool.json
        const val JSON_KEY_DISASTER_TOOLS = "disasterTools"
        const val JSON_KEY_DESCRIPTION = "description"
        const val JSON_KEY_TOOL_TYPE = "toolType"
        const val JSON_KEY_DISPLAY_NAME = "displayName"
        const val JSON_KEY_IMAGE = "image"
        const val JSON_KEY_URL = "url"
        const val FILE_DISASTER_TOOL = "DisasterTool.json"

        // DisasterTabs.json
        const val JSON_KEY_DISASTER_TAB_TAB_TYPE = "tabType"
        const val JSON_KEY_DISASTER_TAB_TAB_DISPLAY_NAME = "displayName"
        const val JSON_KEY_DISASTER_TAB_TAB_DISPLAY_DESCRIPTION = "description"
        const val JSON_KEY_DISASTER_TAB = "disasterTabs"
        const val FILE_DISASTER_TAB = "DisasterTabs.json"

        // DefaultTopTab.json
        const val JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO = "tabinfo"
        const val JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO_INDEX = "index"
        const val JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO_URL = "url"
        const val JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO_NAME = "name"
        const val FILE_DEFAULT_TOP_TAB = "DefaultTopTab.json"

        /**
         * An empty list is the "not loaded" marker for this cache. A file that parses to zero
         * areas is therefore read and parsed again on every access.
         */
        private var readAreaData = AreaData(false, 0, emptyList())

        /**
         * Same empty-list marker as readAreaData: zero tools parsed means the file is re-read on
         * the next access.
         */
        private var readDisasterToolData = DisasterToolInfo(emptyList())
        /**
         * Same empty-list marker for the disaster tab cache.
         */
        private var readDisasterTabData = DisasterTabs(emptyList())
    }

    // DefaultTopTab.jsonの言語キー
    private enum class CodeLanguage(val code: String) {
        /**
         * These codes are both the top-level keys of DefaultTopTab.json and the lang values
         * matched for JP, EN, KR and TH in the area lookups; those lookups match Chinese by the
         * literals "zh-CN" and "zh-TW", so passing "zhCN" or "zhTW" there falls to the English
         * branch.
         */
        JP("JP"),
        EN("EN"),
        KR("KR"),
        ZHTW("zhTW"),
        ZHCN("zhCN"),
        TH("TH")
    }

    // 気象警報コード配列内の位置
    private enum class CodeIndex(val index: Int) {
        /**
         * Positions inside one weather warning code array. For an entry [a, b, c, d], a is the
         * region code, b the prefecture code, c the city code and d the village code.
         */
        REGION_CODE(0),
        PREFECTURE_CODE(1),
        CITY_CODE(2),
        VILLAGE_CODE(3)
    }

    /**
     * 災害ツールデータを取得
     */
    override val disasterToolInfoData: DisasterToolInfo get() {
        // JSONファイル読み取り済みの場合はキャッシュを返す
        if (readDisasterToolData.disasterToolInfos.isNotEmpty()) return readDisasterToolData

        // JSONファイルを読み取る
        val jsonString = readJsonFileToString(fileName = FILE_DISASTER_TOOL)

        // Created outside the try so that tools parsed before a JSONException are still cached and
        // returned.
        val disasterToolInfoList = mutableListOf<DisasterToolInfo.ToolInfo>()
        try {
            val jsonObject = JSONObject(jsonString)

            val disasterToolJsonArray = jsonObject.getJSONArray(JSON_KEY_DISASTER_TOOLS)
            val disasterToolJsonArrayLength = disasterToolJsonArray.length()
            for(i in 0 until disasterToolJsonArrayLength) {
                val disasterToolJsonObject = disasterToolJsonArray.getJSONObject(i)

                // 説明
                val description = disasterToolJsonObject.getString(JSON_KEY_DESCRIPTION)

                // ツールタイプ
                val toolTypeString = disasterToolJsonObject.getString(JSON_KEY_TOOL_TYPE)
                // An unrecognised toolType string becomes TOOL_NONE instead of aborting the parse.
                val disasterToolType = when (toolTypeString) {
                    DisasterToolInfo.DisasterToolType.MAP.type -> DisasterToolInfo.DisasterToolType.MAP
                    DisasterToolInfo.DisasterToolType.EMBASSY.type -> DisasterToolInfo.DisasterToolType.EMBASSY
                    DisasterToolInfo.DisasterToolType.COMMUNICATION.type -> DisasterToolInfo.DisasterToolType.COMMUNICATION
                    DisasterToolInfo.DisasterToolType.WEB_VIEW.type -> DisasterToolInfo.DisasterToolType.WEB_VIEW
                    else -> DisasterToolInfo.DisasterToolType.TOOL_NONE
                }

                // 表示名
                val toolDispName = disasterToolJsonObject.getString(JSON_KEY_DISPLAY_NAME)

                // 画像
                val imageName = disasterToolJsonObject.getString(JSON_KEY_IMAGE)

                // Web画面表示のURL
                val url = disasterToolJsonObject.getString(JSON_KEY_URL)

                // Argument order must match ToolInfo's constructor: description, type, display
                // name, image name, URL.
                val disasterToolInfo = DisasterToolInfo.ToolInfo(description, disasterToolType, toolDispName, imageName, url)
                disasterToolInfoList.add(disasterToolInfo)
            }
        } catch (e: JSONException) {
            // NOP
        }
        //　取得したデータを登録
        readDisasterToolData = DisasterToolInfo(disasterToolInfoList)
        return readDisasterToolData
    }

    /**
     * Loads the tool data if needed, then counts. Exactly "JP" skips EMBASSY tools, and every
     * other value skips WEB_VIEW tools. With tools MAP, EMBASSY and WEB_VIEW, "JP" counts MAP and
     * WEB_VIEW, giving 2, and "EN" counts MAP and EMBASSY, also giving 2.
     */
    override fun getDisasterToolCount(language: String): Int {
        var count = 0
        for (disasterToolInfo in disasterToolInfoData.disasterToolInfos) {
            if (language == "JP") {
                if (disasterToolInfo.toolType != DisasterToolInfo.DisasterToolType.EMBASSY) count++
            } else {
                if (disasterToolInfo.toolType != DisasterToolInfo.DisasterToolType.WEB_VIEW) count++
            }
        }
        return count
    }

    /**
     * 災害タブデータを取得
     */
    override val disasterTabInfoData: DisasterTabs get() {
        // JSONファイル読み取り済みの場合はキャッシュを返す
        if (readDisasterTabData.tabinfos.isNotEmpty()) return readDisasterTabData

        // JSONファイルを読み取る
        val jsonString = readJsonFileToString(fileName = FILE_DISASTER_TAB)

        // Built outside the try, so tabs parsed before a JSONException are kept.
        val tabInfoList = mutableListOf<DisasterTabs.DisasterTabInfo>()
        try {
            val jsonObject = JSONObject(jsonString)
            val disasterTabJsonArray = jsonObject.getJSONArray(JSON_KEY_DISASTER_TAB)
            val disasterTabJsonArrayLength = disasterTabJsonArray.length()
            for (i in 0 until disasterTabJsonArrayLength) {
                val disasterTabJsonObject = disasterTabJsonArray.getJSONObject(i)

                val tabDispName = disasterTabJsonObject.getString(JSON_KEY_DISASTER_TAB_TAB_DISPLAY_NAME)
                val tabTypeString = disasterTabJsonObject.getString(JSON_KEY_DISASTER_TAB_TAB_TYPE)
                // An unknown tabType maps to NONE, so the entry is still added.
                val tabType: DisasterTabs.DisasterTabType = when (tabTypeString) {
                    DisasterTabs.DisasterTabType.WEATHER.type -> DisasterTabs.DisasterTabType.WEATHER
                    DisasterTabs.DisasterTabType.ERUPTION.type -> DisasterTabs.DisasterTabType.ERUPTION
                    DisasterTabs.DisasterTabType.EARTHQUAKE.type -> DisasterTabs.DisasterTabType.EARTHQUAKE
                    else -> DisasterTabs.DisasterTabType.NONE
                }
                val tabDescription = disasterTabJsonObject.getString(JSON_KEY_DISASTER_TAB_TAB_DISPLAY_DESCRIPTION)

                val disasterTabInfo = DisasterTabs.DisasterTabInfo(tabType, tabDispName, tabDescription)
                tabInfoList.add(disasterTabInfo)
            }
        } catch (e: JSONException) {
            // NOP
        }
        //　取得したデータを登録
        readDisasterTabData = DisasterTabs(tabInfoList)
        return readDisasterTabData
    }

    /**
     * 地域選択で表示させるサービスエリア情報を取得
     */
    override val areaData: AreaData get() {

        // Returns the cached areas when any were parsed earlier.
        if (readAreaData.areaDatas.isNotEmpty()) return readAreaData

        val jsonString = readJsonFileToString(fileName = FILE_AREA)

        // These defaults (false, 0) are what is cached if the top-level keys are missing or
        // malformed.
        var allOver = false
        var defaultId = 0
        val areaList = mutableListOf<AreaData.Area>()
        try {
            val jsonObject = JSONObject(jsonString)
            allOver = jsonObject.getBoolean(JSON_KEY_AREA_ALL_OVER_JAPAN)
            defaultId = jsonObject.getInt(JSON_KEY_AREA_DEFAULT_AREA_ID)

            // area
            val areaJsonArray = jsonObject.getJSONArray(JSON_KEY_AREA_AREA)
            val length = areaJsonArray.length()
            for (i in 0 until length) {
                val areaJsonObject = areaJsonArray.getJSONObject(i)
                // This index comes from the JSON. Lookups such as getWeatherWarningArea use list
                // position instead, so the two only agree when the file lists areas in index order
                // starting at 0.
                val index = areaJsonObject.getInt(JSON_KEY_AREA_INDEX)

                // 地域名
                val areaNameJsonArray = areaJsonObject.getJSONArray(JSON_KEY_AREA_NAME)
                val areaNameJsonArrayLength = areaNameJsonArray.length()
                val areaName = mutableListOf<String>()
                for (j in 0 until areaNameJsonArrayLength) {
                    areaName.add(areaNameJsonArray.getString(j))
                }

                // 中心都市
                val centralCityNameJsonArray = areaJsonObject.getJSONArray(JSON_KEY_AREA_CENTRAL_CITY)
                val centralCityNameJsonArrayLength = centralCityNameJsonArray.length()
                val centralCity = mutableListOf<String>()
                for (j in 0 until centralCityNameJsonArrayLength) {
                    centralCity.add(centralCityNameJsonArray.getString(j))
                }

                val latitude = areaJsonObject.getDouble(JSON_KEY_AREA_LATITUDE)
                val longitude = areaJsonObject.getDouble(JSON_KEY_AREA_LONGITUDE)
                // The areaCode is read as an int; a non-numeric value throws JSONException and
                // ends area parsing.
                val areaCode = areaJsonObject.getInt(JSON_KEY_AREA_AREA_CODE)

                // 気象庁警報コード
                val weatherWarningCodeJsonArray = areaJsonObject.getJSONArray(JSON_KEY_AREA_WEATHER_WARNING_AREA)
                val weatherWarningCodeCount = weatherWarningCodeJsonArray.length()
                val municipalityCodeList = mutableListOf<Municipality>()
                for (j in 0 until weatherWarningCodeCount) {

                    // Each element must itself be an array; a plain number here throws
                    // JSONException.
                    val codeArray = weatherWarningCodeJsonArray.getJSONArray(j)

                    // Codes are read as ints and converted to decimal strings. An inner array with
                    // fewer than four entries throws JSONException on a missing position, which
                    // ends parsing for all later areas. Entries past the fourth are ignored.
                    val municipality =  Municipality(codeArray.getInt(CodeIndex.REGION_CODE.index).toString(),
                                                    codeArray.getInt(CodeIndex.PREFECTURE_CODE.index).toString(),
                                                    codeArray.getInt(CodeIndex.CITY_CODE.index).toString(),
                                                    codeArray.getInt(CodeIndex.VILLAGE_CODE.index).toString())
                    municipalityCodeList.add(municipality)
                }

                // Only areas whose every field parsed are added; a failure inside this area drops
                // it and all areas after it.
                areaList.add(AreaData.Area(index, areaName, centralCity, latitude, longitude, areaCode, municipalityCodeList))
            }

        } catch (e: JSONException) {
            // NOP
        }
        //　取得したデータを登録
        readAreaData = AreaData(allOver, defaultId, areaList)
        return readAreaData
    }

    // 画面で選択されている言語に対応した地域名の配列を取得
    override fun getAreaNameArray(lang: String): List<String> {
        // Reading the property loads and caches Area.json on first use.
        val areaData = this.areaData

        val areaNameList = mutableListOf<String>()
        for (area in areaData.areaDatas) {
            // Picks one name per area by language code; any unmatched code falls back to the
            // English entry. An area whose name array is shorter than the chosen position throws
            // IndexOutOfBoundsException.
            val name: String = when (lang) {
                CodeLanguage.JP.code -> area.areaName[AreaData.JP]
                CodeLanguage.EN.code -> area.areaName[AreaData.EN]
                CodeLanguage.KR.code -> area.areaName[AreaData.KR]
                CodeLanguage.TH.code -> area.areaName[AreaData.TH]
                "zh-CN" -> area.areaName[AreaData.CN]
                "zh-TW" -> area.areaName[AreaData.TW]
                else -> area.areaName[AreaData.EN]
            }
            // The result keeps the areas' list order, so position i matches areaDatas[i].
            areaNameList.add(name)
        }
        return areaNameList
    }

    // 画面で選択されている言語に対応した中心都市名の配列を取得
    override fun getCentralCityNameArray(lang: String): List<String> {
        val areaData = this.areaData

        val centralCityNameList = mutableListOf<String>()
        for (area in areaData.areaDatas) {
            // Same language choice and English fallback as getAreaNameArray, applied to the
            // central city names.
            val name: String = when (lang) {
                CodeLanguage.JP.code -> area.centralCity[AreaData.JP]
                CodeLanguage.EN.code -> area.centralCity[AreaData.EN]
                CodeLanguage.KR.code -> area.centralCity[AreaData.KR]
                CodeLanguage.TH.code -> area.centralCity[AreaData.TH]
                "zh-CN" -> area.centralCity[AreaData.CN]
                "zh-TW" -> area.centralCity[AreaData.TW]
                else -> area.centralCity[AreaData.EN]
            }
            // Positions line up with getAreaNameArray, so a name and its city share the same
            // index.
            centralCityNameList.add(name)
        }
        return centralCityNameList
    }

    // 指定した地域の気象警報市町村コードを取得
    override fun getWeatherWarningArea(areaId: Int): List<Municipality> {
        val areaData = this.areaData
        // areaId is a list position, not the JSON index field; a value outside 0 until areaSize
        // throws IndexOutOfBoundsException.
        return areaData.areaDatas[areaId].municipality
    }

    // 地域の個数
    override val areaSize: Int get() {
        val areaData = this.areaData
        // Counts only areas that parsed successfully, so a broken entry lowers this number.
        return areaData.areaDatas.size
    }

    // 全国区はtrue, 全国区ではない場合はfalse
    override fun isAllOverJapan(): Boolean {
        val areaData = this.areaData
        // Comes from the allOverJapan key, or false if that key failed to parse.
        return areaData.ollOverJapan
    }

    override val defaultAreaId: Int get() {
        val areaData = this.areaData
        // Comes from the defaultAreaIndex key, or 0 if it failed to parse; it is not checked
        // against areaSize.
        return areaData.defaultAreaId
    }

    /**
     * 表示するタブ情報を取得
     */
    override fun getTabInfoData(): TabEntity {
        // Not cached: every call opens and parses DefaultTopTab.json again.
        val jsonString = readJsonFileToString(fileName = FILE_DEFAULT_TOP_TAB)

        // Fallback returned on any JSONException: an empty id and empty lists for all six
        // languages.
        var tabEntity = TabEntity("", TabJP(emptyList()), TabEN(emptyList()), TabKR(emptyList()), TabZHTW(
            emptyList()), TabZHCN(emptyList()), TabTH(emptyList())
        )

        try {
            val jsonObject = JSONObject(jsonString)

            // 日本語ボタン
            val jpTabInfoJsonArray = jsonObject.getJSONObject(CodeLanguage.JP.code).getJSONArray(
                JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO)
            // Each language block has the same shape. A missing language object or tabinfo array
            // throws, and the fallback is returned, dropping lists already built for earlier
            // languages.
            val jpList = mutableListOf<TabInfo>()
            for (i in 0 until jpTabInfoJsonArray.length()) {
                val tabInfoJsonObject = jpTabInfoJsonArray.getJSONObject(i)
                // index is read as a string, so numeric JSON values are stored in text form.
                val index = tabInfoJsonObject.getString(JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO_INDEX)
                val url = tabInfoJsonObject.getString(JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO_URL)
                val name = tabInfoJsonObject.getString(JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO_NAME)
                jpList.add(TabInfo(index, url, name))
            }
            // 英語ボタン
            val enTabInfoJsonArray = jsonObject.getJSONObject(CodeLanguage.EN.code).getJSONArray(
                JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO)
            val enList = mutableListOf<TabInfo>()
            for (i in 0 until enTabInfoJsonArray.length()) {
                val tabInfoJsonObject = enTabInfoJsonArray.getJSONObject(i)
                val index = tabInfoJsonObject.getString(JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO_INDEX)
                val url = tabInfoJsonObject.getString(JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO_URL)
                val name = tabInfoJsonObject.getString(JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO_NAME)
                enList.add(TabInfo(index, url, name))
            }
            // 韓国語ボタン
            val krTabInfoJsonArray = jsonObject.getJSONObject(CodeLanguage.KR.code).getJSONArray(
                JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO)
            val krList = mutableListOf<TabInfo>()
            for (i in 0 until krTabInfoJsonArray.length()) {
                val tabInfoJsonObject = krTabInfoJsonArray.getJSONObject(i)
                val index = tabInfoJsonObject.getString(JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO_INDEX)
                val url = tabInfoJsonObject.getString(JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO_URL)
                val name = tabInfoJsonObject.getString(JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO_NAME)
                krList.add(TabInfo(index, url, name))
            }
            // タイ語ボタン
            val thTabInfoJsonArray = jsonObject.getJSONObject(CodeLanguage.TH.code).getJSONArray(
                JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO)
            val thList = mutableListOf<TabInfo>()
            for (i in 0 until thTabInfoJsonArray.length()) {
                val tabInfoJsonObject = thTabInfoJsonArray.getJSONObject(i)
                val index = tabInfoJsonObject.getString(JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO_INDEX)
                val url = tabInfoJsonObject.getString(JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO_URL)
                val name = tabInfoJsonObject.getString(JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO_NAME)
                thList.add(TabInfo(index, url, name))
            }
            // 中国語（簡体字）ボタン
            val zhcnTabInfoJsonArray = jsonObject.getJSONObject(CodeLanguage.ZHCN.code).getJSONArray(
                JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO)
            val zhcnList = mutableListOf<TabInfo>()
            for (i in 0 until zhcnTabInfoJsonArray.length()) {
                val tabInfoJsonObject = zhcnTabInfoJsonArray.getJSONObject(i)
                val index = tabInfoJsonObject.getString(JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO_INDEX)
                val url = tabInfoJsonObject.getString(JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO_URL)
                val name = tabInfoJsonObject.getString(JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO_NAME)
                zhcnList.add(TabInfo(index, url, name))
            }
            // 中国語（繁体字）ボタン
            val zhtwTabInfoJsonArray = jsonObject.getJSONObject(CodeLanguage.ZHTW.code).getJSONArray(
                JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO)
            val zhtwList = mutableListOf<TabInfo>()
            for (i in 0 until zhtwTabInfoJsonArray.length()) {
                val tabInfoJsonObject = zhtwTabInfoJsonArray.getJSONObject(i)
                val index = tabInfoJsonObject.getString(JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO_INDEX)
                val url = tabInfoJsonObject.getString(JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO_URL)
                val name = tabInfoJsonObject.getString(JSON_KEY_DEFAULT_TOP_TAB_TAB_INFO_NAME)
                zhtwList.add(TabInfo(index, url, name))
            }

            // Reached only when all six sections parsed, so the id "0" appears only on full
            // success. The language arguments go in the order JP, EN, KR, ZHTW, ZHCN, TH, which
            // differs from the order the lists were built.
            tabEntity = TabEntity("0",
                TabJP(jpList),
                TabEN(enList),
                TabKR(krList),
                TabZHTW(zhtwList),
                TabZHCN(zhcnList),
                TabTH(thList)
            )

        } catch (e: JSONException) {
            // NOP
        }
        // Returns either the fully built entity or the empty fallback, never a partial one.
        return tabEntity
    }


    /**
     * Opens the named asset and reads it as text with the platform default charset, which is UTF-8
     * on Android. use closes the reader and its stream even if reading fails. A missing asset
     * throws an IOException, which no getter here catches.
     */
    private fun readJsonFileToString(fileName: String): String {
        val stream = context.resources.assets.open(fileName)
        val reader = BufferedReader(InputStreamReader(stream))
        return reader.use { it.readText() }
    }

}
