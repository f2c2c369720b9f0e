/*
 * Records and reads foot print history for spots and builds a combined, location-ordered list of
 * those spots. Writes go through DatabaseUtil with foot print type 2, and API-sourced items are
 * also copied into the api_searchable table so they can be read back later. getAll starts three
 * queries as coroutines on GlobalScope: in-app spots, tour rows for recommend, and API spots. It
 * then merges their results, drops repeated itemIds, and sorts by distcos. The shared env, built
 * once from context, supplies the database to every helper except deleteFootPrint.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import android.content.Context

import com.google.gson.GsonBuilder

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppSettingUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DatabaseUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.GurunaviDetailData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.JalanDetailData

import kotlin.math.cos
import kotlin.math.sin

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class FavoriteRepositoryImpl(val context: Context) : FavoriteRepository {

    /**
     * Shared environment passed to DatabaseUtil by every method except deleteFootPrint, which
     * builds its own AppEnvironment from the same context.
     */
    val env = AppEnvironment(context)

    /**
     * Removes the item, keyed by itemType and itemId, from both the foot print table and the API
     * searchable table, so it drops out of both the inner-join and API queries.
     */
    override fun deleteFootPrint(itemId: String, itemType: Int) {
        val environment = AppEnvironment(context)
        DatabaseUtil.deleteFromFootPrintTable(environment, itemType, itemId)
        DatabaseUtil.deleteFromAPISearchableTable(environment, itemType, itemId)
    }

    /**
     * Only copies the item into the API searchable table. No foot print row is written, so the
     * item appears in getAll only once setFootPrint has also run for it.
     */
    override fun insertFoortprintTable(data: ContentsListData) {
        DatabaseUtil.insertToAPISearchableTableNew(env, data)
    }

    /**
     * Looks up itemId under foot print type 2, the type every write and query in this class uses.
     * itemType is not passed on.
     */
    override fun checkFootPrint(itemId: String, itemType: Int): Boolean {
        return DatabaseUtil.checkFootPrint(env, itemId, 2)
    }

    override fun setFootPrint(itemId: String, itemType: Int) {
        DatabaseUtil.setFootPrint(env, 2, itemId, itemType)
    }

    /**
     * Types 0 and 1 are read from the in-app searchable table, so only a foot print row is needed.
     * Types 3, 5, 6, 7 and 8 also need their data copied into api_searchable for the API query to
     * find them. Any other type writes nothing.
     */
    override fun setFootPrint(data: ContentsListData) {
        when (data.searchableType) {
            0,  1 -> setFootPrintInAppSpotImpl(data)
            3, 5, 6,
            7, 8-> setFootPrintApiSpotImpl(data)
        }

    }

    private fun setFootPrintInAppSpotImpl(data: ContentsListData) {
        DatabaseUtil.setFootPrint(env,2, data.itemId, data.searchableType)
    }

    private fun setFootPrintApiSpotImpl(data: ContentsListData) {
        DatabaseUtil.setFootPrint(env, 2, data.itemId, data.searchableType)
        DatabaseUtil.insertToAPISearchableTableNew(env, data)
    }







    // 足あと取得
    override fun getAll(): Deferred<List<ContentsListData>> = GlobalScope.async {
        // Each helper calls GlobalScope.async while listOf builds the list, so all three queries
        // run at once. awaitAll rethrows the first failure, so one bad row fails the whole result.
        val deferredLists = listOf(
            getFootPrintInAppSpotImpl(),
            getFootPrintInAppSpotForRecommendImpl(),
            getFootPrintApiSpotImpl()
        )

        val resultArray = arrayListOf<ContentsListData>()
        for (list in deferredLists.awaitAll()) {
            resultArray.addAll(list)
        }

        // itemIdで重複を除外
        val seenItemIds = HashSet<String>()
        val uniqueList = ArrayList<ContentsListData>()
        for (result in resultArray) {
            // HashSet.add returns false for an itemId already seen, so the first copy wins. Merge
            // order is in-app, recommend, then API, so an in-app row takes precedence over an API
            // row with the same id.
            if (seenItemIds.add(result.itemId)) {
                uniqueList.add(result)
            }
        }

        // distcosの降順に並べる
        val sortedList = uniqueList.sortedByDescending{ data -> data.distcos }

        // sortedByDescending is stable, so rows with equal distcos keep their merge order.
        // Recommend rows never set distcos and keep whatever value ContentsListData starts with.
        sortedList
    }

    // DBアクセス処理をスレッドで処理
    private fun getFootPrintInAppSpotImpl(): Deferred<List<ContentsListData>> {
        val retList : MutableList<ContentsListData> = ArrayList()
        // The database handle and result list are obtained on the calling thread. Only the query
        // and the cursor walk run inside the coroutine.
        val db = DatabaseUtil.getDataBase(env)
        return GlobalScope.async{
            val cursor = db.rawQuery(createSearchSqlInAppSpot(2),null)
            try {
            // moveToFirst returns false on an empty cursor, which yields an empty list.
            var hasRow = cursor.moveToFirst()
            while (hasRow) {
                val data = ContentsListData()
                data.itemId = cursor.getString(cursor.getColumnIndex("itemid"))
                data.searchableType = cursor.getInt(cursor.getColumnIndex("searchable_type"))

                val title = cursor.getString(cursor.getColumnIndex("title"))
                // Only the first line of the title is kept, so "A\nB" becomes "A". A title with no
                // non-empty line becomes an empty title.
                val tList = title.split("\n".toRegex())
                data.title = tList.dropLastWhile { it.isEmpty() }.firstOrNull() ?: ""

                data.detail = cursor.getString(cursor.getColumnIndex("detail"))
                data.photo1 = cursor.getString(cursor.getColumnIndex("photo1"))
                data.tags = cursor.getString(cursor.getColumnIndex("tagid"))
                data.lastModified = null
                // 保存日時を表示用日付に保存
                data.showDetailDate = cursor.getString(cursor.getColumnIndex("created"))
                // 緯度経度を取得
                var latitudeStr = cursor.getString(cursor.getColumnIndex("latitude"))
                // parseDouble throws on a null or non-numeric column, which fails this Deferred
                // and therefore getAll.
                data.latitude = java.lang.Double.parseDouble(latitudeStr)
                var longitudeStr = cursor.getString(cursor.getColumnIndex("longitude"))
                data.longitude = java.lang.Double.parseDouble(longitudeStr)

                // 選択エリアとの位置関係から並び順用の値を算出
                val area = RepositoryLocator.getInstance().getUserSettingRepository().getSelectedArea()

                val lat_a = Math.toRadians(area.latitude)
                val lng_a = Math.toRadians(area.longitude)
                val lat_b = Math.toRadians(data.latitude)
                val lng_b = Math.toRadians(data.longitude)

                // Spherical law of cosines: the bracket equals cos(lng_b - lng_a), and the result
                // is the cosine of the central angle between the area and the spot. The same point
                // gives 1, points 90 degrees apart give 0, and opposite points give -1. Sorting
                // this value in descending order therefore puts the nearest spots first.
                data.distcos = sin(lat_b) * sin(lat_a) + cos(lat_b) * cos(lat_a) * (sin(lng_b) * sin(lng_a) + cos(lng_b) * cos(lng_a))

                retList.add(data)
                hasRow = cursor.moveToNext()
            }
            } finally {
                cursor.close()
            }
            retList
        }
    }

    // for Recommend
    private fun getFootPrintInAppSpotForRecommendImpl(): Deferred<List<ContentsListData>> {
        val retList : MutableList<ContentsListData> = ArrayList()
        val db = DatabaseUtil.getDataBase(env)
        return GlobalScope.async{
            val cursor = db.rawQuery(createSearchSqlInAppSpotForRecommend(2),null)
            try {
            var hasRow = cursor.moveToFirst()
            while (hasRow) {
                val data = ContentsListData()
                // Columns are read by position, matching the SELECT order tour.itemid, title,
                // photo1. Reordering the query would break these reads.
                data.itemId = cursor.getString(0)
                // Fixed at 0 because the recommend query joins only foot print rows with item_type
                // 0.
                data.searchableType = 0
                val title = cursor.getString(1)
                val tList = title.split("\n".toRegex())
                data.title = tList.dropLastWhile { it.isEmpty() }.firstOrNull() ?: ""
                data.photo1 = cursor.getString(2)
                retList.add(data)
                hasRow = cursor.moveToNext()
            }
            } finally {
                cursor.close()
            }
            retList
        }
    }

    // DBアクセス処理をスレッドで処理
    private fun getFootPrintApiSpotImpl(): Deferred<List<ContentsListData>> {
        val retList : MutableList<ContentsListData> = ArrayList()
        val db = DatabaseUtil.getDataBase(env)
        return GlobalScope.async{
            val cursor = db.rawQuery(createSearchSqlApiSpot(2),null)
            try {
            var hasRow = cursor.moveToFirst()
            while (hasRow) {
                val data = ContentsListData()
                data.itemId = cursor.getString(cursor.getColumnIndex("itemid"))
                val searchableType : Int = cursor.getInt(cursor.getColumnIndex("searchable_type"))
                data.searchableType = searchableType

                val title = cursor.getString(cursor.getColumnIndex("title"))
                val tList = title.split("\n".toRegex())
                data.title = tList.dropLastWhile { it.isEmpty() }.firstOrNull() ?: ""

                data.detail = cursor.getString(cursor.getColumnIndex("detail"))
                data.photo1 = cursor.getString(cursor.getColumnIndex("photo1"))
                data.tags = cursor.getString(cursor.getColumnIndex("tagid"))
                data.lastModified = null
                // 保存日時を表示用日付に保存
                data.showDetailDate = cursor.getString(cursor.getColumnIndex("created"))
                // 緯度経度を取得
                var latitudeStr = cursor.getString(cursor.getColumnIndex("latitude"))
                data.latitude = java.lang.Double.parseDouble(latitudeStr)
                var longitudeStr = cursor.getString(cursor.getColumnIndex("longitude"))
                data.longitude = java.lang.Double.parseDouble(longitudeStr)

                // 選択エリアとの位置関係から並び順用の値を算出
                val area = RepositoryLocator.getInstance().getUserSettingRepository().getSelectedArea()

                val lat_a = Math.toRadians(area.latitude)
                val lng_a = Math.toRadians(area.longitude)
                val lat_b = Math.toRadians(data.latitude)
                val lng_b = Math.toRadians(data.longitude)

                data.distcos = sin(lat_b) * sin(lat_a) + cos(lat_b) * cos(lat_a) * (sin(lng_b) * sin(lng_a) + cos(lng_b) * cos(lng_a))

                // Type 3 rows get their data JSON parsed as GurunaviDetailData, and type 7 rows as
                // JalanDetailData. If parsing fails, the detail field is left unset but the row is
                // still added. Other types get no detail object.
                when (searchableType) {
                    3 -> {
                        try {
                            val dataString = cursor.getString(cursor.getColumnIndexOrThrow("data"))
                            data.gurunaviDetailData = GsonBuilder().create().fromJson(dataString, GurunaviDetailData::class.java)
                        } catch (e: Exception) {
                            //　不正値の場合は無視
                        }
                    }
                    7 -> {
                        try {
                            val dataString = cursor.getString(cursor.getColumnIndexOrThrow("data"))
                            data.jalanDetailData = GsonBuilder().create().fromJson(dataString, JalanDetailData::class.java)
                        } catch (e: Exception) {
                            //　不正値の場合は無視
                        }
                    }
                }

                retList.add(data)
                hasRow = cursor.moveToNext()
            }
            } finally {
                cursor.close()
            }
            retList
        }
    }

    /**
     * The inner join keeps only searchable rows that have a foot print of the given type with
     * matching item_type and itemid. Rows are ordered newest foot print first, with no row limit.
     * The foot print table is read from the user_db schema.
     */
    internal fun createSearchSqlInAppSpot(footprintType: Int): String {
        var wquery = "  ON  fp.foot_print_type = " + footprintType
        return "SELECT searchable.itemid, searchable_type, title, detail, photo1, tagid, lastmodified" +
                " , latitude, longitude, fp.created, searchable.search_text " +
                " FROM searchable " +
                " INNER JOIN user_db.foot_print fp " + wquery +
                "  AND searchable.searchable_type = fp.item_type " +
                "  AND searchable.itemid = fp.itemid " +
                "  ORDER BY " + "fp.created desc"
    }

    // for recommend
    internal fun createSearchSqlInAppSpotForRecommend(footprintType: Int): String {
        // Unlike the searchable query, this one joins only foot print rows with item_type 0
        // against the tour table and selects just the three columns read by position.
        val wquery = "  ON  fp.foot_print_type = " + footprintType
        return "SELECT tour.itemid, title, photo1" +
                " FROM tour " +
                " INNER JOIN user_db.foot_print fp " + wquery +
                "  AND fp.item_type = 0" +
                "  AND tour.itemid = fp.itemid " +
                "  ORDER BY " + "fp.created desc"
    }

    /**
     * The join conditions sit in WHERE against fp columns, so api_searchable rows without a
     * matching foot print of this type are filtered out. The LIMIT comes from the saved history
     * setting and keeps only that many of the newest rows.
     */
    internal fun createSearchSqlApiSpot(footprintType: Int): String {
        val wquery = "  WHERE fp.foot_print_type = " + footprintType
        return "SELECT searchable.itemid, searchable.searchable_type, searchable.title, searchable.detail " +
                ", searchable.photo1, searchable.tagid, searchable.seqid" +
                ", searchable.lastmodified, searchable.latitude, searchable.longitude, fp.created" +
                ", searchable.data" +
                " FROM api_searchable searchable " +
                "  LEFT JOIN foot_print fp " + wquery +
                "  AND searchable.searchable_type = fp.item_type " +
                "  AND searchable.itemid = fp.itemid " +
                " ORDER BY fp.created DESC LIMIT " + AppSettingUtil.getSaveHistoryNum(context)
    }
}
