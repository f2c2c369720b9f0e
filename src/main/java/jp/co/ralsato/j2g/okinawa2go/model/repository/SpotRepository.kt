package jp.co.ralsato.j2g.okinawa2go.model.repository

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListPopupData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.SpotDetailData
import jp.co.ralsato.j2g.okinawa2go.model.data.FreeWiFiSpotData
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition

import kotlinx.coroutines.Deferred

/**
 * スポット（POI） repositoryクラス
 */
interface SpotRepository {
    /**
     * APIから取得するカテゴリーの言語設定を取得する
     */
    val langOfCategoryCache: String

    /**
     * カテゴリマスター情報を消去
     */
    fun clearAllCategoryCache()

    /**
     * 特定のカテゴリーをAPIから取得
     * @param categoryID 親又は子カテゴリのID
     */
    fun getSpecificCategoryAsync(categoryID: String): Deferred<List<ContentsListPopupData>>

    /**
     * 親カテゴリのリストを取得
     */
    fun getCategoriesAsync(): Deferred<List<ContentsListPopupData>>

    /**
     * 観光カテゴリのリストを取得
     */
    fun getTourCategoriesAsync(): Deferred<List<ContentsListPopupData>>

    /**
     * 防災カテゴリのリストを取得
     */
    fun getCategoriesForDisasterAsync(): Deferred<List<ContentsListPopupData>>

    /**
     * 特定の親カテゴリの子カテゴリを取得
     * @param parentName 親カテゴリ名
     * @param parentId 親カテゴリID
     */
    fun getSubCategoriesAsync(parentName: String, parentId: String): Deferred<List<ContentsListPopupData>>

    /**
     * 特定の親カテゴリの子カテゴリを取得
     * SearchViewModelから呼び出すこと
     * @param parentName 親カテゴリ名
     * @param parentId 親カテゴリID
     */
    fun getSimpleSubCategoriesAsync(parentName: String, parentId: String): Deferred<List<ContentsListPopupData>>

    /**
     * 親カテゴリIDを取得
     * @param childCategoryID 子カテゴリID
     */
    fun getParentCategoryID(childCategoryID: String): String

    /**
     * 対象が親カテゴリIDか否かの判定を返す
     * @param categoryID 親又は子カテゴリのID
     * @return 対象が親カテゴリである場合："true"、子カテゴリである場合："false"を返す
     */
    fun isParentCategoryID(categoryID: String): Boolean

    /**
     * Gurunaviエリア情報を取得
     */
    fun getGurunaviCategoriesAsync(lang: String): Deferred<List<ContentsListPopupData>>

    /**
     * 子カテゴリIDから親カテゴリを取得
     * @param categoryID 子カテゴリのID
     */
    fun getParentCategoryFromChildCategoryAsync(categoryID: String): Deferred<List<ContentsListPopupData>>

    /**
     * 指定した子カテゴリIDのカテゴリを取得
     * @param childCategoryID 子カテゴリID
     */
    fun getSpecificChildCategoryAsync(childCategoryID: String): Deferred<ContentsListPopupData>

    /**
     * じゃらんの親カテゴリリストの取得
     */
    fun getJalanCategoriesAsync(lang: String): Deferred<List<ContentsListPopupData>>

    /**
     * 指定した季節情報カテゴリの子カテゴリリストを取得
     * @param lang 言語
     * @param categoryId カテゴリID
     * @param parentCategoryName 親カテゴリ名
     */
    fun getSeasonInfoChildCategoriesAsync(lang: String, categoryId: String, parentCategoryName: String): Deferred<List<ContentsListPopupData>>

    /**
     * 季節情報の親カテゴリリストの取得
     */
    fun getSeasonInfoParentCategoriesAsync(lang: String): Deferred<List<ContentsListPopupData>>

    /**
     * 季節情報のカテゴリーを取得
     * @param lang 言語
     */
    fun getSeasonCategory(lang: String): Deferred<List<String>>

    /**
     * 季節情報カテゴリーリストを取得
     * @return 季節情報カテゴリーリストData
     */
    fun getSeasonInfoCategoriesAsync(lang: String): Deferred<List<ContentsListPopupData>>

    /**
     * 季節情報カテゴリーリストを取得
     * @return 季節情報カテゴリーリストData
     */
    fun getSimpleSeasonInfoCategoriesAsync(lang: String, parentId: String): Deferred<List<ContentsListPopupData>>

    /**
     * 季節情報のカテゴリーアイコンをまとめて取得
     */
    fun fetchSeasonInfoCategoryIconMap(): Map<String, String>

    /**
     * じゃらんの一覧情報を取得
     */
    fun getJalanListDataAsync(
        latitude: Double,
        longitude: Double,
        lang: String,
        searchCondition: SearchCondition
    ): Deferred<List<ContentsListData>>

    /**
     * 季節情報のスポット一覧を取得
     */
    fun getSeasonInfoDataAsync(
        latitude: Double,
        longitude: Double,
        lang: String,
        onSeason: Int,
        sort: Int,
        offset: Long,
        limit: Long,
        range: String,
        searchCondition: SearchCondition
    ): Deferred<List<ContentsListData>>

    /**
     * ぐるなびの一覧情報を取得
     */
    fun getGurunaviListDataAsync(
        latitude: Double,
        longitude: Double,
        range: Int,
        lang: String,
        hitPerPage: Int,
        offsetPage: Int,
        searchCondition: SearchCondition
    ): Deferred<List<ContentsListData>>

    /**
     * 無料Wi-Fi一覧を取得
     */
    fun getFreeWiFiDataAsync(
        start: Int,
        latitude: Double,
        longitude: Double,
        lang: String,
        searchCondition: SearchCondition
    ): Deferred<List<ContentsListData>>

    /**
     * Returns the free Wi-Fi categories as popup entries.
     */
    fun getFreeWiFiCategoriesAsync(lang: String): Deferred<List<ContentsListPopupData>>

    /**
     * Returns the detail of one season-info item, looked up by id, in the given language. The
     * result is a SpotDetailData, the same detail model used for ordinary spots.
     */
    fun getSeasonInfoDetailDataAsyc(lang: String, id: String): Deferred<SpotDetailData?>

    /**
     * Looks up one free Wi-Fi spot by uid. It returns FreeWiFiSpotData rather than SpotDetailData,
     * so Wi-Fi details need their own display path.
     */
    fun getFreeWiFiDetailDataAsync(lang: String, uid: String): Deferred<FreeWiFiSpotData?>

    /**
     * This takes no latitude or longitude, unlike getContentListDataFromDbAsync, so the results
     * are not tied to the current position. Offset and limit page through the results.
     */
    fun getContentListDataFromInnerDBForRecommendAsync(
        offset: Int,
        limit: Int,
        searchCondition: SearchCondition
    ): Deferred<List<ContentsListData>>

    /**
     * DBからスポット一覧を取得
     */
    fun getContentListDataFromDbAsync(
        latitude: Double,
        longitude: Double,
        offset: Int,
        limit: Int,
        searchCondition: SearchCondition
    ): Deferred<List<ContentsListData>>

    fun getContentListDataFromDbForDisasterAsync(
        latitude: Double,
        longitude: Double,
        offset: Int,
        limit: Int,
        searchCondition: SearchCondition
    ): Deferred<List<ContentsListData>>
}
