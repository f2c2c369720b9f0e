/*
 * Maps an action URL to a SearchItemCategory for several search screens. Each lookup method first
 * takes a category ID from the URL's fourth slash-separated segment. The spot, recommendation,
 * event and season lookups then match that ID against category lists fetched from repositories
 * supplied by RepositoryLocator, blocking the calling thread with runBlocking until those lists
 * arrive. The Free WiFi lookup needs no repository and matches the ID against a caller-supplied
 * name array instead. Callers reach the methods through one shared, lazily created instance, and
 * the class holds no other state.
 */
package jp.co.ralsato.j2g.okinawa2go.util

import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemCategory
import kotlinx.coroutines.runBlocking

/**
 * アクションURL関係のUtilクラス
 */
class ActionUrlUtil {

    companion object{
        private var instance: ActionUrlUtil? = null

        /**
         * ユーティリティインスタンスの取得
         * @return ActionUrlUtil
         */
        fun getInstance(): ActionUrlUtil {
            // Double-checked: the unlocked read skips the lock once the instance exists, and the
            // second check inside synchronized stops two first callers from both creating one.
            return instance ?: synchronized(this) {
                instance ?: ActionUrlUtil().also { instance = it }
            }
        }
    }

    /**
     * スポットカテゴリURLからカテゴリID文字列を取得
     * @param urlString アクションURL
     * @return カテゴリID文字列
     */
    private fun getCategoryIDString(urlString: String): String {
        val delimiterString = "\\/"
        val listUrl = urlString.split(delimiterString.toRegex())
        var retStr = ""

        if(listUrl.isNotEmpty()){
            // 確実にカテゴリID文字列を取得するため最後から検索

            for(idx in listUrl.indices.reversed()){
                if(listUrl[idx].isEmpty() == false){
                    // アクセス可能である場合のみ実行
                    val preArray = listUrl.take(idx + 1)
                    retStr = if(preArray.count() > 3) {
                        preArray[3]
                    } else {
                        ""
                    }
                    // Only the last non-empty segment is examined. If every segment is empty, as
                    // for an empty URL, the result stays empty.
                    break
                }
            }
        }
        return retStr
    }

    /**
     * スポットカテゴリURLからカテゴリID文字列を取得
     * @param url アクションURL
     * @return SearchItemCategory
     */
    fun getSpotSearchItemCategoryFromUrl(url: String): SearchItemCategory? {

        var retSearchCategory: SearchItemCategory? = null

        // runBlocking blocks the calling thread until every awaited repository fetch in this block
        // completes.
        runBlocking{
            val categoryIDString = getCategoryIDString(url)

            // An empty ID skips all repository calls, and the method returns null.
            if(categoryIDString.isEmpty() == false){
                // 有効なカテゴリID文字列が取得できている場合のみ、カテゴリ名を取得
                val repository = RepositoryLocator.getInstance().getSpotRepository()

                // 親カテゴリ取得
                val firstCategoryList = repository.getCategoriesAsync().await()

                // 取得結果に対し、カテゴリIDのマッチングを実施
                var matchingFlg = false
                for(category in firstCategoryList){
                    if(category.itemid == categoryIDString){
                        // The category ID is passed in both the first and third positions,
                        // followed by the parent ID.
                        retSearchCategory = SearchItemCategory(
                                category.itemid,
                                category.name,
                                category.itemid,
                                category.parentid)
                        matchingFlg = true
                        break
                    }
                }

                if(matchingFlg == false){
                    // マッチングできなかった場合、全親カテゴリを取得後子カテゴリ群の取得を行う
                    for(category in firstCategoryList){
                        // 子カテゴリ取得
                        val secondCategoryList = repository.getSubCategoriesAsync(category.name, category.itemid).await()

                        // 取得結果に対し、カテゴリIDのマッチングを実施
                        for(secondCategory in secondCategoryList){
                            if(secondCategory.itemid == categoryIDString){
                                retSearchCategory = SearchItemCategory(
                                        secondCategory.itemid,
                                        secondCategory.name,
                                        secondCategory.itemid,
                                        secondCategory.parentid)
                                // This break ends only the scan of the current parent's
                                // subcategories. The outer loop still awaits the subcategory list
                                // of every remaining parent, one at a time, and a match under a
                                // later parent replaces the earlier result.
                                break
                            }
                        }
                    }
                }
            }
        }
        // Null when the ID is empty or matches neither a parent category nor any subcategory.
        return retSearchCategory
    }

    /**
     * おすすめカテゴリURLからカテゴリID文字列を取得
     * @param url アクションURL
     * @return SearchItemCategory
     */
    fun getRecommendSearchItemCategoryFromUrl(url: String): SearchItemCategory? {

        var retSearchCategory: SearchItemCategory? = null

        runBlocking{
            val categoryIDString = getCategoryIDString(url)

            if(categoryIDString.isEmpty() == false){
                // 有効なカテゴリID文字列が取得できている場合のみ、カテゴリ名を取得
                val repository = RepositoryLocator.getInstance().getSpotRepository()

                // 親カテゴリ取得
                val firstCategoryList = repository.getTourCategoriesAsync().await()

                // 取得結果に対し、カテゴリIDのマッチングを実施
                for(category in firstCategoryList){
                    // Unlike the spot lookup, only the tour category list is searched, and no
                    // subcategories are fetched.
                    if(category.itemid == categoryIDString){
                        retSearchCategory = SearchItemCategory(
                                category.itemid,
                                category.name,
                                category.itemid,
                                category.parentid)
                        break
                    }
                }
            }
        }
        return retSearchCategory
    }

    /**
     * イベントカテゴリURLからカテゴリID文字列を取得
     * @param url アクションURL
     * @return SearchItemCategory
     */
    fun getEventSearchItemCategoryFromUrl(url: String): SearchItemCategory? {

        var retSearchCategory: SearchItemCategory? = null

        runBlocking{
            val categoryIDString = getCategoryIDString(url)

            if(categoryIDString.isEmpty() == false){
                // 有効なカテゴリID文字列が取得できている場合のみ、カテゴリ名を取得
                val repository = RepositoryLocator.getInstance().getEventRepository()

                // カテゴリ群を取得
                val categoryList = repository.getEventCategoryListAsync().await()

                // 取得結果に対し、カテゴリIDのマッチングを実施
                for(category in categoryList){
                    // Same matching as the recommendation lookup, but against the event
                    // repository's flat category list.
                    if(category.itemid == categoryIDString){
                        retSearchCategory = SearchItemCategory(
                                category.itemid,
                                category.name,
                                category.itemid,
                                category.parentid)
                        break
                    }
                }
            }
        }
        return retSearchCategory
    }

    /**
     * 季節情報カテゴリURLからカテゴリID文字列を取得
     * カテゴリが指定されなかった場合は第一項目を選択する
     * @param url アクションURL
     * @return SearchItemCategory
     */
    fun getSeasonInfoSearchItemCategoryFromUrl(url: String): SearchItemCategory? {

        var retSearchCategory: SearchItemCategory? = null

        val categoryIDString = getCategoryIDString(url)

        // The season list is fetched before the ID check because the fallback below needs it even
        // when the URL carries no ID.
        val repository = RepositoryLocator.getInstance().getSpotRepository()

        // カテゴリ群を取得
        val categoryList = runBlocking {
            // The list is always requested with the fixed argument "JP".
            repository.getSeasonCategory("JP").await()
        }

        if(categoryIDString.isEmpty() == false){
            // 有効なカテゴリID文字列が取得できている場合のみ、カテゴリ名を取得
            // 取得結果に対し、カテゴリIDのマッチングを実施
            for(category in categoryList){
                // The list holds plain strings, so the ID is compared directly and the matched
                // string is also used as the ID. Here "SEASONINFO" is passed as the parent value,
                // whereas the fallback passes "0".
                if(category == categoryIDString){
                    retSearchCategory = SearchItemCategory(
                            category,
                            "季節情報",
                            category,
                            "SEASONINFO",
                            SearchItemCategory.SearchItemCategoryType.SEASON)
                    break
                }
            }
        }
        else if(categoryList.isNotEmpty()){
            // With no ID in the URL, this takes the first season category. An empty list leaves
            // the result null.
            retSearchCategory = SearchItemCategory(
                    categoryList[0],
                    "季節情報",
                    categoryList[0],
                    "0",
                    SearchItemCategory.SearchItemCategoryType.SEASON)
        }
        return retSearchCategory
    }

    /**
     * Free WiFiスポットカテゴリURLからカテゴリID文字列を取得
     * Free WiFiスポットは全て一覧から取得する
     * @param url アクションURL
     * @return SearchItemCategory
     */
    fun getFreeWiFiSpotSearchItemCategoryFromUrl(url: String, categoryNameList: Array<String>): SearchItemCategory? {

        var retSearchCategory: SearchItemCategory? = null

        val categoryIDString = getCategoryIDString(url)

        // 取得結果に対し、カテゴリ名のマッチングを実施
        var matchingCategoryName = ""
        // Stays empty unless a name matches, because a formatted index is never empty. It serves
        // as the found flag tested below.
        var matchingCategoryID = ""
        for(i in categoryNameList.indices){
            // itemIdで比較を行う
            if(categoryIDString == categoryNameList[i]){
                // 検索設定画面でカテゴリ名を表示するため値を格納
                matchingCategoryName = categoryNameList[i]

                // 選択カテゴリの状態を記憶するのに使われるので
                // 第1カテゴリ設定→"01"、第2カテゴリ設定→"02"...と考える
                // カテゴリID取得→配列インデックスを取得、"01"から始まるように1を足す
                matchingCategoryID = String.format("%02d", i + 1)
                // For example, a match at index 2 gives "03", and index 11 gives "12".
                break
            }
        }

        if(matchingCategoryID.isEmpty() == false){
            retSearchCategory = SearchItemCategory(
                    matchingCategoryName,
                    matchingCategoryName,
                    matchingCategoryID,
                    "",
                    SearchItemCategory.SearchItemCategoryType.FREEWIFI)
        }
        else{
            // A URL with no matching name, an empty ID included, still yields a category. The raw
            // ID fills both name positions and "01" selects the first entry, so this method never
            // returns null.
            retSearchCategory = SearchItemCategory(
                    categoryIDString,
                    categoryIDString,
                    "01",
                    "",
                    SearchItemCategory.SearchItemCategoryType.FREEWIFI)
        }
        return retSearchCategory
    }
}
