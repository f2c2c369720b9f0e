/*
 * Static helper layer over the selected course's SQLite content database and the user database
 * attached to it. getDataBase opens each content file once, attaches sqlite3_user.db under the
 * alias user_db and caches the handle by path; most query and update methods get their handle
 * through it, and initializeDatabaseInstance closes every cached handle so the next call reopens
 * and re-attaches. Reads cover spots, categories, tags, model courses and the newest-spot count,
 * while writes record footprints and route history under user_db, GPS fixes in location, slideshow
 * entries, and API results upserted into api_searchable. Timestamps are Tokyo-time strings of the
 * form "YYYY-MM-DD HH:MM:SS", which makes text comparison and substr-based day grouping work. The
 * _slideshow_resource_itemid and api_searchable tables must be created through their createTable
 * methods before the methods that use them run.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.geofence.GeofenceNotifyUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.SpotDetailData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.rss.RSSParser;
import jp.co.ralsato.j2g.okinawa2go.ui.stamprally.StampRally;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sqlite3.db 関連の操作を包括するUtil.
 */
public class DatabaseUtil {

    /**
     * Cache of open handles keyed by content database file path, each already carrying the user_db
     * attachment; the synchronized map guards single operations, while getDataBase's class lock
     * keeps open-and-attach to one thread at a time.
     */
    private static Map<String, SQLiteDatabase> mDataBase = Collections.synchronizedMap(new HashMap<String, SQLiteDatabase>());

    /**
     * Opens the file at the given path with schema version 1; every callback only logs, so no
     * tables are created or migrated and the file's existing contents are used as they are.
     */
    private static class MySQLiteOpenHelper extends SQLiteOpenHelper {
        public MySQLiteOpenHelper(Context context, String databasePath) {
            // The null factory selects the default cursor factory; version 1 is what
            // SQLiteOpenHelper compares with the file's user_version to pick onCreate, onUpgrade
            // or onDowngrade.
            super(context, databasePath, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs for a file whose user_version is 0; after this logging-only callback the helper
            // records version 1 in the file.
            LogEx.d("DatabaseUtil:onCreate");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Logging only, so a file with an older version keeps its schema unchanged.
            LogEx.d("DatabaseUtil:onUpgrade:" + oldVersion + "->" + newVersion);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Overriding replaces SQLiteOpenHelper's default downgrade handling, which throws; a
            // file with a higher version is opened as is.
            LogEx.d("DatabaseUtil:onDowngrade:" + oldVersion + "->" + newVersion);
        }
    }

    /**
     * 選択中コースに紐づくsqlite3.dbからインスタンスを取得する.
     * @param appEnv AppEnvironment
     * @return SQLiteDatabase
     */
    public static synchronized SQLiteDatabase getDataBase(AppEnvironment appEnv) {

        // The path doubles as the cache key, so two environments resolving to the same file share
        // one handle.
        String databasePath = appEnv.getDatabaseFilePath();

        Log.d("J2G", "getDatabase1:" + databasePath);

        File file = new File(databasePath);
        // Returns null without caching anything when the content file is absent, so a later call
        // after the file appears opens it normally.
        if (!file.exists()) {
            return null;
        }

        SQLiteDatabase sqLiteDatabase = mDataBase.get(databasePath);
        if (sqLiteDatabase == null) {
            // First request for this path: getWritableDatabase opens the file and runs the helper
            // callbacks above.
            sqLiteDatabase = new MySQLiteOpenHelper(appEnv.getContext(), databasePath).getWritableDatabase();

            // The user database lives in the same directory and is attached as user_db, which is
            // how every user_db.foot_print query here reaches it. The directory path is
            // concatenated directly, so it must end with a separator.
            String sql = "ATTACH DATABASE '" + appEnv.getDatabaseDirPath() + "sqlite3_user.db' AS user_db";
            sqLiteDatabase.execSQL(sql);

            // The handle is cached only after the attach succeeded; if execSQL throws, nothing is
            // stored and the next call opens the file again.
            mDataBase.put(databasePath, sqLiteDatabase);
        }

        return sqLiteDatabase;
    }

    /**
     * SQLiteDatabaseインスタンスのクリア.
     *
     */
    public static void initializeDatabaseInstance() {
        // Closing a handle also detaches user_db; clearing the map afterwards makes the next
        // getDataBase call reopen and re-attach. Any handle a caller still holds becomes unusable.
        for (SQLiteDatabase sqLiteDatabase : mDataBase.values()) {
            if (sqLiteDatabase !=  null) {
                sqLiteDatabase.close();
            }
        }
        mDataBase.clear();
    }

    /**
     * タグ一覧を選択中コースに対応するsqlite3.dbから取得する.
     * @param appEnv AppEnvironment
     * @param tagid タグID
     * @return ArrayList<String> タグアイコンのURLリスト
     */
    public static ArrayList<String> getTagIconPath(AppEnvironment appEnv, String tagid) {
        // Collects one entry per tag id that has a row in tag; ids with no row add nothing.
        ArrayList<String> arrayList = new ArrayList<String>();

        SQLiteDatabase sqLiteDatabase = getDataBase(appEnv);

        // tagid is semicolon-separated, e.g. "10;12" runs two lookups with "10" and "12"; an empty
        // string splits into a single "" and runs one lookup.
        for (String tag : tagid.split(";")) {
            String query = "SELECT tagicon FROM tag WHERE itemid = ?";

            Cursor cursor = sqLiteDatabase.rawQuery(query, new String[]{tag});

            // Only the first row is used when several tag rows share an itemid.
            if (cursor.moveToFirst()) {
                String tagIcon = cursor.getString(0);
                if (tagIcon == null || tagIcon.isEmpty()) {
                    arrayList.add(appEnv.getIconFilePath(tagIcon));
                } else {
                    arrayList.add(tagIcon);
                }
            }
            cursor.close();
        }

        // An empty result is returned as null rather than an empty list, so callers must check for
        // null.
        if (arrayList.size() > 0) {
            return arrayList;
        } else {
            return null;
        }
    }

    /**
     * 新着期間内に更新され、未閲覧のスポット数を取得する.
     *
     * @param appEnv アプリケーション環境クラス
     * @return カウント数
     */
    public static int getNewestNum(AppEnvironment appEnv) {
        // The cutoff date from getNewestPeriodDate is bound to this placeholder; the stamp-rally
        // category id is bound to the next fragment.
        String sqlNewestWhere = " WHERE s.lastmodified > ? ";

        String sqlNewestSelectStampRally = "  AND s.category1 <> ? ";

        // Bit test on the child category: attribute 5 gives (5>>1)&1 = 0 and is counted, 6 gives 1
        // and is excluded. A spot whose category2 has no spot_category row gets NULL here, and
        // NULL = 0 is not true, so it is excluded as well.
        String sqlNewestSelectStampRallyWhere = "  AND (sc.category_attribute >> 1) & 1 = 0 ";

        // Counts spots (searchable_type 1) changed after the cutoff with no type-1 footprint newer
        // than that change. The left join plus "fp.created is null" acts as an anti-join: a
        // footprint older than lastmodified fails the join condition, so a spot viewed before its
        // latest update counts as new again.
        String querySpotCount = "SELECT count(*) "
                + "FROM searchable s "
                + "LEFT OUTER JOIN user_db.foot_print fp "
                + "  ON  fp.foot_print_type = 1"
                + "  AND s.searchable_type = fp.item_type "
                + "  AND s.itemid = fp.itemid "
                + "  AND fp.created > s.lastmodified "
                + " LEFT OUTER JOIN spot_category sc ON s.category2 = sc.itemid "
                + sqlNewestWhere
                + "  AND fp.created is null "
                + "  AND s.searchable_type = 1 "
                + sqlNewestSelectStampRally
                + sqlNewestSelectStampRallyWhere;

        SQLiteDatabase sqLiteDatabase = getDataBase(appEnv);
        // Arguments bind in placeholder order: the cutoff for "lastmodified > ?", then the
        // stamp-rally category id for "category1 <> ?". The cutoff is a bare date, and text
        // comparison makes any timestamp on the cutoff day itself greater, because it shares that
        // prefix and is longer.
        Cursor cursor = sqLiteDatabase.rawQuery(querySpotCount, new String[]{
                getNewestPeriodDate(appEnv.getContext()),
                String.valueOf(StampRally.Companion.getStampRallyCategoryId(appEnv))});
        int newestNum = 0;
        // count(*) without GROUP BY returns exactly one row, so newestNum ends up as the count, 0
        // when nothing matches.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            newestNum =  cursor.getInt(0);
        }

        cursor.close();

        return newestNum;
    }

    /**
     * 日本のTime Zoneの現在日時のTimeを取得する.
     *
     * @return 現在日時
     */
    public static Time getCurrentTime() {
        long dateMillsec = System.currentTimeMillis();
        Time time = new Time();
        // set() reads the millisecond instant; switchTimezone then rewrites the fields as Tokyo
        // wall-clock time for the same instant, so formatted output is Japan time whatever the
        // device zone.
        time.set(dateMillsec);
        time.switchTimezone("Asia/Tokyo");          // 日本TimeZoneに変更

        return time;
    }

    /**
     * TimeをDateTime文字列に変換する.
     *
     * @param time Time
     * @return DateTime文字列(YYYY-MM-dd hh:mm:ss)
     */
    public static String getDateTimeString(Time time) {
        // Zero-padded 24-hour fields keep every string the same width, so text order equals
        // chronological order and the first ten characters are the date.
        return time.format("%Y-%m-%d %H:%M:%S");
    }

    /**
     * 日本の現在日時を文字列で取得する.
     *
     * @return 現在日時文字列(YYYY-MM-dd hh:mm:ss)
     */
    public static String getCurrentDateTime() {
        return getDateTimeString(getCurrentTime());
    }

    /**
     * 基準の日付として現在から n日前の日付を取得する.
     *
     * @param context コンテキスト
     * @return n日前の基準日付
     */
    public static String getNewestPeriodDate(Context context) {
        // Length of the newest period in days from resources; with 7, the result is the Tokyo date
        // of the instant exactly seven days before now.
        int numDay = context.getResources().getInteger(R.integer.contents_newest_period_days);
        // Day subtraction happens in a UTC calendar, which has no daylight saving, so it moves
        // back exactly numDay times 24 hours before the Tokyo conversion.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.DAY_OF_YEAR, -numDay);

        Time time = new Time();
        time.set(calendar.getTimeInMillis());
        time.switchTimezone("Asia/Tokyo");          // 日本TimeZoneに変更

        // Only the date part is returned; combined with the text comparison in getNewestNum, the
        // whole cutoff day lies inside the new period.
        return time.format("%Y-%m-%d");
    }

    /**
     * スライドショー用テーブル(_slideshow_resource_itemid)を作成する.
     * @param sqLiteDatabase SQLiteDatabase
     */
    public static void createTableSlideShowPersonalItemId(SQLiteDatabase sqLiteDatabase) {
        // Maps each URL to an autoincrement id and its MD5; getSlideShowPersonalItemId reads and
        // writes this table, so it must exist in the content database first. IF NOT EXISTS makes
        // repeated calls harmless.
        String updateQuery = "CREATE TABLE IF NOT EXISTS _slideshow_resource_itemid ("
                + "  id integer primary key,"
                + "  md5 text,"
                + "  url text"
                + " ) ";
        sqLiteDatabase.execSQL(updateQuery);
    }

    /**
     * スライドショーのItemIDを取得する.
     * @param appEnv AppEnvironment
     * @param url URL
     * @return スライドショーのItemID
     */
    // 現在地スライドショーのスライドのアイテムIDとして使用する文字を取得
    public static String  getSlideShowPersonalItemId(AppEnvironment appEnv, String url) {
        // Stays null only when no row can be read back, even after inserting one.
        String rtn = null;

        SQLiteDatabase database = getDataBase(appEnv);

        String query = "SELECT id, md5 FROM _slideshow_resource_itemid WHERE url = ?";
        String[] queryArgs = new String[]{String.valueOf(url)};

        // Lookup, insert and re-read share one transaction, so the id read back is the row this
        // call just wrote.
        database.beginTransaction();

        Cursor c = database.rawQuery(query, queryArgs);
        // The cursor is closed before the variable is reused for the re-query.
        if(c.getCount() == 0){
            c.close();
            //レコードが無い
            //カラムインサート
            String md5 = getMd5String(url);
            // md5 and url are bound as parameters; id is assigned by SQLite through its integer
            // primary key.
            database.execSQL(
                    "INSERT INTO _slideshow_resource_itemid(md5, url) VALUES(?, ?)", new Object[]{md5, url});
            //スライドアイテムを取得
            c = database.rawQuery(query, queryArgs);
        }

        if (c.getCount() > 0) {
            c.moveToFirst();

            String id = c.getString(0);
            String md5 = c.getString(1);

            // Example: an MD5 hex string h with id 4 gives "h_4"; repeat calls with the same URL
            // reuse the stored row and return the same string.
            rtn = md5 + "_" + id;
        }

        c.close();
        database.setTransactionSuccessful();
        database.endTransaction();

        return rtn;
    }

    /**
     * スライドショーのリソースデータを登録する.
     * @param appEnv AppEnvironment
     * @param slideshowItemId スライドショーのItemID
     * @param data RSSParser.RSSItem
     */
    public static void setSlideShowResourcePersonal(AppEnvironment appEnv, String slideshowItemId, RSSParser.RSSItem data) {
        SQLiteDatabase database = getDataBase(appEnv);
        // kbn 2 marks personal entries; the lookup binds the text "2", matching the literal '2'
        // written by the insert below, so a second call with the same id adds nothing.
        String query = "SELECT 1 FROM slideshow_resource WHERE itemid = ? AND kbn = ?";

        database.beginTransaction();

        Cursor cursor = database.rawQuery(query, new String[]{slideshowItemId, String.valueOf(2)});
        if (cursor.getCount() == 0) {
            String datetime = getCurrentDateTime();
            // Placeholders bind in order to appid, itemid, language, then filename, label, linkurl
            // and lastmodified; kbn is fixed as '2'.
            String sqlData = " VALUES(?, ?, ?, '2', ?, ?, ?, ?) ";

            String updateQuery = "INSERT INTO slideshow_resource(appid, itemid, language, kbn, filename, label, linkurl, lastmodified) ";
            updateQuery += sqlData;

            // The slideshow id fills both itemid and filename, the RSS title becomes the label,
            // the link's string form the linkurl, and the current Tokyo time the lastmodified.
            database.execSQL(updateQuery, new Object[]{
                    ServerURLUtil.getServerApiAppName(appEnv.getContext()),
                    slideshowItemId,
                    appEnv.getLangCode(),
                    slideshowItemId,
                    data.title,
                    String.valueOf(data.link),
                    datetime});
        }
        cursor.close();

        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * MD5文字列を取得する.
     * @param data 対象文字列
     * @return md5文字列
     */
    public static String getMd5String(String data) {
        // Builds the hex digest by formatting each of MD5's 16 bytes with %02x; returns null when
        // the MD5 algorithm is unavailable.
        String md5 = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the digest of non-ASCII text
            // depends on that charset.
            md.update(data.getBytes());
            byte[] b = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i=0; i<b.length; i++) {
                sb.append(StringUtil.format("%02x", b[i]));
            }
            md5 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            OGLogUtility.OGLog(e.toString());
        }
        return md5;
    }

    /**
     * 位置情報をDBに設定する.
     * @param appEnv AppEnvironment
     * @param location Location
     */
    public static void setLocation(AppEnvironment appEnv, Location location) {
        // Returns quietly when the content database file does not exist, so no fix is recorded.
        SQLiteDatabase database = getDataBase(appEnv);

        if (database == null) {
            return;
        }

        StringBuilder updateLoc = new StringBuilder("INSERT INTO location(altitude, latitude, longitude, course, horizontal_accuracy, speed, timestamp, created) ");
        Time t = getCurrentTime();

        // -1 marks a missing reading in each of these four columns; latitude and longitude are
        // always written.
        float accuracy = -1;
        if (location.hasAccuracy()) {
            accuracy = location.getAccuracy();
        }

        double altitude = -1;
        if (location.hasAltitude()) {
            altitude = location.getAltitude();
        }

        float bearing = -1;
        if (location.hasBearing()) {
            bearing = location.getBearing();
        }

        float speed = -1;
        if (location.hasSpeed()) {
            speed = location.getSpeed();
        }

        // VALUES order matches the INSERT column list, so course receives the bearing and
        // horizontal_accuracy the accuracy; every value is a quoted literal. timestamp is epoch
        // seconds: integer division drops milliseconds before the cast, e.g. 1234567 ms becomes
        // 1234.0, and the Tokyo switch leaves the instant unchanged. created is the Tokyo
        // date-time string.
        StringBuilder strBuffer = updateLoc
                .append(" VALUES('" + altitude + "' ")
                .append("  , '" + location.getLatitude() + "' ")
                .append("  , '" + location.getLongitude() + "' ")
                .append("  , '" + bearing + "' ")
                .append("  , '" + accuracy + "' ")
                .append("  , '" + speed + "' ")
                .append("  , '" + (double) (t.toMillis(false) / 1000L) + "' ")
                .append("  , '" + getDateTimeString(t) + "') ");

        // try/finally ends the transaction even if the insert throws, rolling it back because it
        // was not marked successful.
        database.beginTransaction();
        try {
            database.execSQL(strBuffer.toString());
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return;
    }

    /**
     * 今まで行ってきた日付をDBから取得する.
     * @param appEnv AppEnvironment
     * @return 日付文字列(yyyy-mm-dd)のリスト
     */
    public static List<String> getLocationDateList(AppEnvironment appEnv) {
        List<String> locDateList = new ArrayList<String>();
        SQLiteDatabase database = getDataBase(appEnv);

        // SQLite's substr counts from 1, and start 0 spends one of the eleven characters before
        // the string, so this yields the first ten characters, e.g. "YYYY-MM-DD" out of
        // "YYYY-MM-DD HH:MM:SS".
        StringBuilder sb = new StringBuilder("SELECT distinct substr(created, 0,11) AS date FROM location ");

        // Accuracy threshold in the same units Location reports, compared against
        // horizontal_accuracy below.
        int accuracy = AppSettingUtil.getEmotionalExperienceRouteDrawGPSAccuracy(appEnv.getContext());
        int unlimitAccuracy = appEnv.getContext().getResources().getInteger(R.integer.app_setting_footprint_route_draw_gps_accuracy_unlimit_value);

        // The resource's unlimited value switches the filter off; otherwise only fixes with
        // horizontal_accuracy at most the setting are used, and rows stored as -1 pass any
        // non-negative setting.
        if (accuracy != unlimitAccuracy) {
            sb.append(" WHERE horizontal_accuracy <= " + accuracy);
        }

        // Dates of the newest fixes come first.
        sb.append(" ORDER BY timestamp DESC");
        Cursor cursor = database.rawQuery(sb.toString(), null);
        for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
            int colIndex = cursor.getColumnIndex("date");
            String locDate = cursor.getString(colIndex);
            locDateList.add(locDate);
        }

        cursor.close();

        return locDateList;
    }

    /**
     * 指定した日付の位置情報をDBから削除する.
     *
     * @param appEnv AppEnvironment
     * @param date 日付(yyyy-mm-dd)
     */
    public static void deleteLocation(AppEnvironment appEnv, String date) {
        SQLiteDatabase database = getDataBase(appEnv);

        // Same substr as getLocationDateList, so a date from that list matches all rows of that
        // day, including fixes the accuracy filter would hide.
        String strDeleteLoc = "DELETE FROM location WHERE substr(created, 0,11) = ?";

        database.beginTransaction();
        database.execSQL(strDeleteLoc, new Object[]{date});
        database.setTransactionSuccessful();
        database.endTransaction();

        return;
    }

    /**
     * DBの最終更新日付をSharedPreferenceに保存する.
     *
     * @param context コンテキスト
     * @param lastModified 最終更新日付
     */
    public static void setSharedPreferenceDBLastModified(Context context, String lastModified) {
        // The key is per language, e.g. "ja_keyDatabaseLastModified", so each language's content
        // database keeps its own value; commit() writes synchronously before returning.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        AppEnvironment appEnv = new AppEnvironment(context);
        String langCode = appEnv.getLangCode();

        String key = langCode + "_keyDatabaseLastModified";
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, lastModified);
        editor.commit();
    }

    /**
     * DBの最終更新日付をSharedPreferenceから取得する.
     *
     * @param context コンテキスト
     * @return 最終更新日付
     */
    public static String getSharedPreferenceDBLastModified(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        AppEnvironment appEnv = new AppEnvironment(context);
        String langCode = appEnv.getLangCode();

        String key = langCode + "_keyDatabaseLastModified";
        // Returns null when nothing has been stored for the current language.
        return preferences.getString(key, null);
    }

    /**
     * 足跡がDBに存在するかチェックする.
     *
     * @param appEnv AppEnvironment
     * @param itemid ItemID
     * @param footPrintType 足跡の種類.
     * @return 足跡あり:true, なし:false.
     */
    public static boolean checkFootPrint(AppEnvironment appEnv, String itemid, int footPrintType) {
        SQLiteDatabase database = getDataBase(appEnv);
        String whereid  = "WHERE itemid = ? ";
        // footPrintType is concatenated as a number while itemid is bound; rows of any item_type
        // count.
        String wheretype = "AND foot_print_type = " + footPrintType;
        String query = "SELECT * FROM user_db.foot_print " + whereid + wheretype;
        boolean trace = false;

        database.beginTransaction();

        Cursor cursor = database.rawQuery(query, new String[]{itemid});
        // Any matching row, even several, yields true.
        if (cursor.getCount() > 0) {
            trace = true;
        }

        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();

        return trace;
    }

    /**
     * 足跡をDBから削除する.
     *
     * @param appEnv アプリケーション環境クラス
     * @param itemid ItemID
     * @param footPrintType 足跡の種類.
     */
    public static void delFootPrint(AppEnvironment appEnv, String itemid, int footPrintType) {
        SQLiteDatabase database = getDataBase(appEnv);
        String whereid  = "WHERE itemid = ? ";
        String wheretype = "AND foot_print_type = " + footPrintType;
        // Deletes every row with this itemid and type regardless of item_type.
        String query = "DELETE FROM user_db.foot_print " + whereid + wheretype;

        database.beginTransaction();
        database.execSQL(query, new Object[]{itemid});
        database.setTransactionSuccessful();
        // After the delete commits, geofence spot information is refreshed with the count from
        // gps_spotinfo_num so monitored spots reflect the changed footprints.
        database.endTransaction();

        // 足跡変更に伴うGeofenceのスポット情報更新.
        GeofenceNotifyUtil.spotInfoUpdates(appEnv.getContext(),
                appEnv.getContext().getResources().getInteger(R.integer.gps_spotinfo_num));
    }


    /**
     * 足跡をDBに設定する.
     *
     * @param appEnv アプリケーション環境クラス
     * @param footPrintType 足跡の種類.
     * @param itemid itemid
     * @param itemType searchable_type.
     */
    public static void setFootPrint(AppEnvironment appEnv, int footPrintType, String itemid, int itemType) {
        SQLiteDatabase database = getDataBase(appEnv);
        // Lookup keyed on itemid, item_type and foot_print_type, the same triple used by the
        // update below.
        String query = "SELECT 1 from user_db.foot_print Where itemid = ? "
                + "and item_type = ? and foot_print_type= ?";
        database.beginTransaction();
        Cursor cursor = database.rawQuery(query, new String[]{
                itemid, String.valueOf(itemType), String.valueOf(footPrintType)});
        String updateQuery;
        Object[] updateArgs;

        String time = getCurrentDateTime();

        // First visit inserts a row, later visits only move created to now. Because getNewestNum
        // compares fp.created with lastmodified, writing type 1 marks a spot as seen until its
        // next update.
        if(cursor.getCount() == 0){
            updateQuery = "INSERT INTO user_db.foot_print"
                    + "(itemid,item_type,foot_print_type,created)"
                    + " VALUES(?,?,?,?)";
            updateArgs = new Object[]{itemid, String.valueOf(itemType), String.valueOf(footPrintType), time};
        } else {
            updateQuery = "UPDATE user_db.foot_print"
                    + " SET created=?"
                    + " WHERE itemid = ?"
                    + " AND item_type=?"
                    + " AND foot_print_type=?";
            updateArgs = new Object[]{time, itemid, String.valueOf(itemType), String.valueOf(footPrintType)};
        }

        database.execSQL(updateQuery, updateArgs);
        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();

        // Same geofence refresh as delFootPrint, run after the footprint change has committed.
        GeofenceNotifyUtil.spotInfoUpdates(appEnv.getContext(),
                appEnv.getContext().getResources().getInteger(R.integer.gps_spotinfo_num));
    }


    /**
     * 経路案内履歴をDBに設定する.
     *
     * @param appEnv アプリケーション環境クラス
     * @param jsonOptions 経路案内オプションのJson形式の文字列
     */
    public static void setFootPrintDirections(AppEnvironment appEnv, String jsonOptions) {
        SQLiteDatabase database = getDataBase(appEnv);


        // Doubling single quotes lets the JSON sit inside a quoted SQL literal, e.g. it's becomes
        // it''s. The same escaped text is used for lookup and insert, so identical option strings
        // share one type-3 row.
        String item =  jsonOptions.replaceAll("'", "''");
        String query = StringUtil.format("SELECT id from user_db.foot_print"
                        + " Where foot_print_type='%d'" +
                        " AND directions_option_string = '%s'",
                3, item);
        database.beginTransaction();
        Cursor cursor = database.rawQuery(query, null);
        String updateQuery;

        String time = getCurrentDateTime();

        if (cursor.getCount() == 0) {
            updateQuery = StringUtil.format("INSERT INTO user_db.foot_print("
                    + "foot_print_type, "
                    + "directions_option_string, "
                    + "created)"
                    + " VALUES('%d', '%s', '%s')",
                    3, item, time);
        } else {
            // For an existing entry only created changes, which moves it to the front of any
            // created-descending ordering.
            cursor.moveToFirst();
            updateQuery = StringUtil.format("UPDATE user_db.foot_print"
                    + " SET created='%s'" +
                    " WHERE id = '%d'", time, cursor.getInt(0));
        }

        database.execSQL(updateQuery);
        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }



    /**
     * user_dbから指定した数以外のデータを削除する.
     * CREATEDが新しい順番にlimitNumのIDをIN句の中に指定し,指定したlimitNum以外のIDを削除する.
     *
     * @param appEnv アプリケーション環境クラス
     * @param footPrintType 足跡の種類.
     * @param limitNum 残す件数
     */
    public static void deleteOldFootPrint(AppEnvironment appEnv, int footPrintType, int limitNum) {

        SQLiteDatabase database = getDataBase(appEnv);
        String wherePrint = "  WHERE foot_print_type = " + footPrintType;
        // orderLim also closes the subquery's parenthesis, so wheretype lands in the outer DELETE.
        String orderLim = "  ORDER BY created desc" + "  LIMIT " + limitNum+") ";
        String wheretype = "AND foot_print_type = " + footPrintType;

        // Example: type 2 and limit 3 keep the three type-2 rows with the newest created and
        // delete the remaining type-2 rows. The outer type condition leaves other types untouched
        // even though their ids are outside the subquery. Limit 0 deletes every row of the type,
        // and a negative limit means no limit in SQLite, so nothing is deleted.
        String query = "DELETE FROM user_db.foot_print" +
                " WHERE id not in ( " +
                "  SELECT id FROM user_db.foot_print new" +
                wherePrint + orderLim + wheretype;

        database.beginTransaction();
        database.execSQL(query);
        database.setTransactionSuccessful();
        database.endTransaction();
    }
    /**
     * Opens the user database on its own, not through getDataBase, and reads user_version: 0 means
     * the version is unknown, so sqlite_master is checked for foot_print; 1 or more means the
     * table is present. A missing file, a failed open or a negative version gives false.
     */
    public static boolean checkUserDbVersion(AppEnvironment appEnv) {
        String path = appEnv.getDatabaseDirPath() + "sqlite3_user.db";
        File file = new File(path);
        SQLiteDatabase database = null;
        boolean exist = false;

        if (file.exists()){
            try {
                // An open failure is caught and treated the same as a missing file.
                database = SQLiteDatabase.openDatabase(
                        path, null, SQLiteDatabase.OPEN_READWRITE);
            } catch (SQLiteException e) {
                database = null;
            }
            if (database != null) {
                //0は初期バージョン,不明.
                if (database.getVersion() == 0) {
                    exist = existFootPrintTable(database);
                    //1以上はfoot_printテーブルを含むバージョン.
                } else if (1 <= database.getVersion()) {
                    exist = true;
                }
                // This separate handle is closed here; cached handles from getDataBase are not
                // affected.
                database.close();
            }
            else {
                exist = false;
            }
        }
        return exist;
    }
    /**
     * footprintテーブルの存在をチェックする.
     *
     * @param db SQLiteDatabase
     * @return true:存在する　false:存在しない
     */
    public static boolean existFootPrintTable(SQLiteDatabase db){
        return existTable("foot_print", db);
    }

    /**
     * テーブルの存在をチェックする.
     *
     * @param tablename tablename
     * @param db SQLiteDatabase
     * @return true:存在する　false:存在しない
     */
    private static boolean existTable(String tablename, SQLiteDatabase db) {
        boolean tableExists = false;
        // Counts only objects of type table with exactly this name, so views or indexes with the
        // name do not count; the finally block closes the cursor even if reading throws.
        Cursor cursor = db.rawQuery(
                "SELECT count(*) AS count FROM sqlite_master where type='table' AND name=?"
                , new String[]{tablename});
        try{
            if(cursor.moveToNext()){
                int count = cursor.getInt(cursor.getColumnIndex("count"));
                if(count > 0){
                    tableExists = true;
                }
            }
            return tableExists;
        }finally{
            cursor.close();
        }
    }
    /**
     * Stamps user_version 1 on the user database when its file exists and opens, so later
     * checkUserDbVersion calls skip the sqlite_master lookup; a missing file or failed open leaves
     * the file unchanged.
     */
    public static boolean setUserDbVersion(AppEnvironment appEnv) {
        String path = appEnv.getDatabaseDirPath() + "sqlite3_user.db";
        File file = new File(path);
        SQLiteDatabase database = null;

        if (file.exists()){
            try {
                database = SQLiteDatabase.openDatabase(
                        path, null, SQLiteDatabase.OPEN_READWRITE);
            } catch (SQLiteException e) {
                database = null;
            }
            if (database != null) {
                //1はfoot_printテーブルを含むバージョン.
                database.setVersion(1);
                database.close();
            }
        }
        return false;
    }
    private static int getUserVersion(SQLiteDatabase db) {
        final String sql = "PRAGMA user_version;";
        int ver = 0;

        Cursor c = db.rawQuery(sql, new String[0]);
        try {
            if (c.moveToNext()) {
                ver = (int) c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        Log.d("J2G", "userVersion = " + ver);
        return ver;
    }

    /**
     * 引数のitemidから存在するカテゴリーか判断.
     *
     * @param appEnv アプリケーション環境クラス
     * @param itemid ItemID
     * @return true:存在する false:存在しない
     */
    public static boolean existCategory(AppEnvironment appEnv, String itemid) {
        String query = "SELECT count(*) FROM spot_category WHERE itemid = ?";
        // count(*) always yields one row, so the result is true exactly when at least one
        // spot_category row has this itemid.
        Cursor cursor = DatabaseUtil.getDataBase(appEnv).rawQuery(query, new String[]{itemid});

        int count = 0;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }

        cursor.close();
        return count > 0;
    }

    /**
     * 引数のitemidから存在するツアーカテゴリーか判断.
     *
     * @param appEnv アプリケーション環境クラス
     * @param itemid ItemID
     * @return true:存在する false:存在しない
     */
    public static boolean existTourCategory(AppEnvironment appEnv, String itemid) {
        String query = "SELECT count(*) FROM tour_category WHERE itemid = ?";
        // Same one-row count pattern as existCategory, applied to tour_category.
        Cursor cursor = DatabaseUtil.getDataBase(appEnv).rawQuery(query, new String[]{itemid});

        int count = 0;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }

        cursor.close();
        return count > 0;
    }

    /**
     * 引数のitemidから存在するスポットか判断.
     *
     * @param appEnv アプリケーション環境クラス
     * @param itemid ItemID
     * @return true:存在する false:存在しない
     */
    public static boolean existSpot(AppEnvironment appEnv, String itemid) {
        String query = "SELECT count(*) "
                     + " FROM spot "
                     + "WHERE itemid = ?";
        // Same one-row count pattern, applied to the spot table.
        Cursor cursor = DatabaseUtil.getDataBase(appEnv).rawQuery(query, new String[]{itemid});

        int count = 0;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }

        cursor.close();
        return count > 0;
    }

    /**
     * 引数のitemidからモデルコースのタイトルを取得する.
     *
     * @param appEnv アプリケーション環境クラス
     * @param itemid ItemID
     * @return タイトル
     */
    public static String getCourseTitle(AppEnvironment appEnv, String itemid) {
        String query = "SELECT coursename FROM modelcourse WHERE itemid = ?";
        Cursor cursor = DatabaseUtil.getDataBase(appEnv).rawQuery(query, new String[]{itemid});

        cursor.moveToFirst();
        // A title is returned only when exactly one course has the id; no match or duplicate ids
        // give null.
        if (cursor.getCount() == 1) {
            String title = cursor.getString(0);
            cursor.close();
            return title;
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * カテゴリーテーブル(spot_category)から category_attribute が 2, 3, 6, 7 のカテゴリーのリストを返す.
     *
     * @param appEnv アプリケーション環境クラス
     * @return カテゴリーItemId,親カテゴリーItemId のマップリスト
     */
    public static List<Map<String, String>> getCategoriesNotIncludedAll(AppEnvironment appEnv) {
        List<Map<String, String>> categories = new ArrayList<>();
        // 2, 3, 6 and 7 are exactly the values from 0 to 7 with the bit of value 2 set, the bit
        // getNewestNum tests; matching by equality, attributes above 7 are not selected even with
        // that bit set.
        String[] whereArgs = new String[] {"2", "3", "6", "7"};
        Cursor cursor = DatabaseUtil.getDataBase(appEnv).query("spot_category", null,
                "category_attribute = ? OR category_attribute = ? OR category_attribute = ? OR category_attribute = ?",
                whereArgs, null, null, null);
        // The do-while needs a current row, hence the count check. Rows with a null itemid or
        // parentid are skipped, so the list can be shorter than the cursor.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                Map<String, String> map = new HashMap<>();
                String itemId = cursor.getString(cursor.getColumnIndex("itemid"));
                String parentId = cursor.getString(cursor.getColumnIndex("parentid"));
                if (itemId != null && parentId != null) {
                    map.put("itemid", itemId);
                    map.put("parentid", parentId);
                    categories.add(map);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return categories;
    }

    /**
     * カテゴリーテーブル(spot_category)から category_attribute が 4, 5, 6, 7 のカテゴリーのリストを返す.
     *
     * @param appEnv アプリケーション環境クラス
     * @return カテゴリーIDとその親カテゴリーIDのマップリスト
     */
    public static List<Map<String, String>> getCategoriesNotIncludedParent(AppEnvironment appEnv) {
        List<Map<String, String>> categories = new ArrayList<>();
        // 4, 5, 6 and 7 are the values from 0 to 7 with the bit of value 4 set; the loop below
        // filters rows the same way as getCategoriesNotIncludedAll.
        String[] whereArgs = new String[] {"4", "5", "6", "7"};
        Cursor cursor = DatabaseUtil.getDataBase(appEnv).query("spot_category", null,
                "category_attribute = ? OR category_attribute = ? OR category_attribute = ? OR category_attribute = ?",
                whereArgs, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                Map<String, String> map = new HashMap<>();
                String itemId = cursor.getString(cursor.getColumnIndex("itemid"));
                String parentId = cursor.getString(cursor.getColumnIndex("parentid"));
                if (itemId != null && parentId != null) {
                    map.put("itemid", itemId);
                    map.put("parentid", parentId);
                    categories.add(map);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return categories;
    }

    /**
     * カテゴリーテーブル(spot_category)から category_attribute が 1, 3, 5, 7 のカテゴリーのリストを返す.
     *
     * @param appEnv アプリケーション環境クラス
     * @return カテゴリーIDとその親カテゴリーIDのマップリスト
     */
    public static List<Map<String, String>> getCategoriesIncludedStampRally(AppEnvironment appEnv) {
        List<Map<String, String>> categories = new ArrayList<>();
        // 1, 3, 5 and 7 are the odd values from 0 to 7, i.e. those with the lowest bit set; rows
        // missing itemid or parentid are skipped as in the other two lookups.
        String[] whereArgs = new String[] {"1", "3", "5", "7"};
        Cursor cursor = DatabaseUtil.getDataBase(appEnv).query("spot_category", null,
                "category_attribute = ? OR category_attribute = ? OR category_attribute = ? OR category_attribute = ?",
                whereArgs, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                Map<String, String> map = new HashMap<>();
                String itemId = cursor.getString(cursor.getColumnIndex("itemid"));
                String parentId = cursor.getString(cursor.getColumnIndex("parentid"));
                if (itemId != null && parentId != null) {
                    map.put("itemid", itemId);
                    map.put("parentid", parentId);
                    categories.add(map);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return categories;
    }


    /**
     * カテゴリーテーブル(spot_category)から引数のspotの子カテゴリー情報を取得する.
     *
     * @param appEnv アプリケーション環境クラス
     * @param spotItemId ItemId
     * @return 引数のspotの子カテゴリー情報
     */
    public static HashMap<String, String> getChildCategoryBySpotItemId(AppEnvironment appEnv, String spotItemId) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Links the spot's category2 to its category row; the map holds column name to string
        // value for the first row only, and is empty when the spot is absent or its category2 has
        // no category.
        String sql = "SELECT sc.* FROM spot_category sc INNER JOIN spot s ON sc.itemid = s.category2 WHERE s.itemid = ?";

        Cursor cursor = DatabaseUtil.getDataBase(appEnv).rawQuery(sql, new String[] {spotItemId});

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String columnName = cursor.getColumnName(i);
                String colValue = cursor.getString(i);

                // Null or empty column values are stored as "", so callers see every column key
                // but cannot tell null from empty.
                if ((colValue == null) || (colValue.length() <= 0)) {
                    colValue = "";
                }

                map.put(columnName, colValue);
            }
        }

        cursor.close();

        return map;
    }

    public static void createTableForApi(SQLiteDatabase sqliteDatabase) {
        // Holds content fetched from APIs with the same search fields, plus cos and sin of
        // latitude and longitude in radians and the raw JSON in data. IF NOT EXISTS makes repeated
        // calls harmless; the insert and delete methods below need this table to exist.
        String sql = "CREATE TABLE IF NOT EXISTS api_searchable ( " +
                "id integer primary key, " +
                "itemid text, " +
                "searchable_type integer, " +
                "title text, " +
                "category1 text, " +
                "category2 text, " +
                "latitude real, " +
                "longitude real, " +
                "detail text, " +
                "photo1 text, " +
                "tagid text, " +
                "seqid integer, " +
                "lastmodified text, " +
                "search_text text, " +
                "language text, " +
                "cosLatitude real, " +
                "sinLatitude real, " +
                "cosLongitude real, " +
                "sinLongitude real, " +
                "data text" +
                ");";
        sqliteDatabase.execSQL(sql);
    }

    public static void insertToAPISearchableTableNew(AppEnvironment appEnv, ContentsListData contentsListData){
        SQLiteDatabase database = getDataBase(appEnv);

        database.beginTransaction();
        // Existence check keyed on searchable_type and itemid; the selected columns are not read,
        // only the row count decides insert or update.
        String sql = "SELECT t1.id, t1.itemid, t1.searchable_type, t1.title, t1.category1, t1.category2, t1.latitude, t1.longitude, t1.detail, t1.photo1, t1.tagid, t1.seqid, t1.lastmodified, t1.search_text, t1.cosLatitude, t1.sinLatitude, t1.cosLongitude, t1.sinLongitude, t1.data FROM api_searchable as t1 WHERE searchable_type = ? AND itemid = ?";
        Cursor c = database.rawQuery(sql, new String[]{String.valueOf(contentsListData.searchableType), contentsListData.itemId});

        // Example: latitude 30 gives about 0.5236 radians, cos about 0.8660 and sin 0.5; longitude
        // is handled the same way.
        double latRad = Math.toRadians(contentsListData.latitude);
        double lonRad = Math.toRadians(contentsListData.longitude);
        double cosLa  = Math.cos(latRad);
        double sinLa  = Math.sin(latRad);
        double cosLon = Math.cos(lonRad);
        double sinLon = Math.sin(lonRad);
        // data holds the JSON of the first non-null detail object, checked in this order, or ""
        // when both are null.
        String contentsDataJsonStr = "";
        if (contentsListData.gurunaviDetailData != null) {
            contentsDataJsonStr = new GsonBuilder().create().toJson(contentsListData.gurunaviDetailData);
        } else if (contentsListData.jalanDetailData != null) {
            contentsDataJsonStr = new GsonBuilder().create().toJson(contentsListData.jalanDetailData);
        }
        if(c.getCount() == 0){
           sql = "INSERT INTO api_searchable (searchable_type, itemid, title, category1, category2, " +
                    "latitude, longitude, detail, photo1, search_text, tagid, seqid, lastmodified, " +
                    "language, search_text, cosLatitude, sinLatitude, cosLongitude, sinLongitude, data) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            // Values bind positionally to the column list; tagid takes the tags string, and seqid
            // and language are written as empty strings.
            database.execSQL(sql, new String[]{String.valueOf(contentsListData.searchableType), contentsListData.itemId, contentsListData.title, contentsListData.category1, contentsListData.category2,
                    String.valueOf(contentsListData.latitude), String.valueOf(contentsListData.longitude), contentsListData.detail, contentsListData.photo1, "", contentsListData.tags, "", contentsListData.lastModified,
                    "" , "", String.valueOf(cosLa), String.valueOf(sinLa), String.valueOf(cosLon), String.valueOf(sinLon), contentsDataJsonStr});
        } else{
           sql = "UPDATE api_searchable SET title = ?, category1 = ?, category2 = ?, " +
                    "latitude = ?, longitude = ?, detail = ?, photo1 = ?, search_text = ?, tagid = ?, seqid = ?, lastmodified = ?, " +
                    "language = ?, cosLatitude = ?, sinLatitude = ?, cosLongitude = ?, sinLongitude = ?, data = ? " +
                    "WHERE searchable_type = ? AND itemid = ?";

            // Existing row: every listed column is overwritten, search_text from searchText, seqid
            // and language emptied; the last two arguments fill the WHERE clause.
            database.execSQL(sql, new String[] {contentsListData.title, contentsListData.category1, contentsListData.category2,
                    String.valueOf(contentsListData.latitude), String.valueOf(contentsListData.longitude), contentsListData.detail, contentsListData.photo1, contentsListData.searchText, contentsListData.tags, "", contentsListData.lastModified,
                    "", String.valueOf(cosLa), String.valueOf(sinLa), String.valueOf(cosLon), String.valueOf(sinLon), contentsDataJsonStr,
                    String.valueOf(contentsListData.searchableType), contentsListData.itemId});
        }
        c.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Same insert-or-update keyed on searchable_type and itemid, fed from spot detail data with
     * the caller's JSON stored as data; here seqid, language and search_text come from the detail
     * object.
     */
    public static void insertToAPISearchableTable(AppEnvironment appEnv, SpotDetailData detailData, String dataJsonStr){
        SQLiteDatabase database = getDataBase(appEnv);

        database.beginTransaction();
        String sql = "SELECT t1.id, t1.itemid, t1.searchable_type, t1.title, t1.category1, t1.category2, t1.latitude, t1.longitude, t1.detail, t1.photo1, t1.tagid, t1.seqid, t1.lastmodified, t1.search_text, t1.cosLatitude, t1.sinLatitude, t1.cosLongitude, t1.sinLongitude, t1.data FROM api_searchable as t1 WHERE searchable_type = ? AND itemid = ?";
        Cursor c = database.rawQuery(sql, new String[]{String.valueOf(detailData.getSearchableType()), detailData.getItemid()});

        double latRad = Math.toRadians(detailData.getLatitude());
        double lonRad = Math.toRadians(detailData.getLongitude());
        double cosLa  = Math.cos(latRad);
        double sinLa  = Math.sin(latRad);
        double cosLon = Math.cos(lonRad);
        double sinLon = Math.sin(lonRad);
        if(c.getCount() == 0){
            sql = "INSERT INTO api_searchable (searchable_type, itemid, title, category1, category2, " +
                    "latitude, longitude, detail, photo1, search_text, tagid, seqid, lastmodified, " +
                    "language, search_text, cosLatitude, sinLatitude, cosLongitude, sinLongitude, data) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            database.execSQL(sql, new String[]{String.valueOf(detailData.getSearchableType()), detailData.getItemid(), detailData.getSpotname(), detailData.getCategory1(), detailData.getCategory2(),
                    String.valueOf(detailData.getLatitude()), String.valueOf(detailData.getLongitude()), detailData.getSpotexplain(), detailData.getPhoto1(), detailData.getSearchkeyword(), detailData.getTagid(), detailData.getSeqid(), detailData.getLastmodified(),
                    detailData.getLanguage(), detailData.getSearchkeyword(), String.valueOf(cosLa), String.valueOf(sinLa), String.valueOf(cosLon), String.valueOf(sinLon), dataJsonStr});
        } else{
            sql = "UPDATE api_searchable SET title = ?, category1 = ?, category2 = ?, " +
                    "latitude = ?, longitude = ?, detail = ?, photo1 = ?, search_text = ?, tagid = ?, seqid = ?, lastmodified = ?, " +
                    "language = ?, cosLatitude = ?, sinLatitude = ?, cosLongitude = ?, sinLongitude = ?, data = ? " +
                    "WHERE searchable_type = ? AND itemid = ?";

            database.execSQL(sql, new String[] {detailData.getSpotname(), detailData.getCategory1(), detailData.getCategory2(),
                    String.valueOf(detailData.getLatitude()), String.valueOf(detailData.getLongitude()), detailData.getSpotexplain(), detailData.getPhoto1(), detailData.getSearchkeyword(), detailData.getTagid(), detailData.getSeqid(), detailData.getLastmodified(),
                    detailData.getLanguage(), String.valueOf(cosLa), String.valueOf(sinLa), String.valueOf(cosLon), String.valueOf(sinLon), dataJsonStr,
                    String.valueOf(detailData.getSearchableType()), detailData.getItemid()});        }
        c.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Inserts only when no row with this searchable_type and itemid exists; an existing row is
     * left unchanged. seqid and language are bound as null.
     */
    public static void insertToAPISearchableTableIfNoData(AppEnvironment appEnv, ContentsListData contentsListData, String dataJsonStr){
        SQLiteDatabase database = getDataBase(appEnv);

        database.beginTransaction();
        String sql = "SELECT t1.id, t1.itemid, t1.searchable_type, t1.title, t1.category1, t1.category2, t1.latitude, t1.longitude, t1.detail, t1.photo1, t1.tagid, t1.seqid, t1.lastmodified, t1.search_text, t1.cosLatitude, t1.sinLatitude, t1.cosLongitude, t1.sinLongitude, t1.data FROM api_searchable as t1 WHERE searchable_type = ? AND itemid = ?";
        Cursor c = database.rawQuery(sql, new String[]{String.valueOf(contentsListData.searchableType), contentsListData.itemId});

        double latRad = Math.toRadians(contentsListData.latitude);
        double lonRad = Math.toRadians(contentsListData.longitude);
        double cosLa  = Math.cos(latRad);
        double sinLa  = Math.sin(latRad);
        double cosLon = Math.cos(lonRad);
        double sinLon = Math.sin(lonRad);
        if(c.getCount() == 0){
            sql = "INSERT INTO api_searchable (searchable_type, itemid, title, category1, category2, " +
                    "latitude, longitude, detail, photo1, search_text, tagid, seqid, lastmodified, " +
                    "language, search_text, cosLatitude, sinLatitude, cosLongitude, sinLongitude, data) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            database.execSQL(sql, new String[]{String.valueOf(contentsListData.searchableType), contentsListData.itemId, contentsListData.title, contentsListData.category1, contentsListData.category2,
                    String.valueOf(contentsListData.latitude), String.valueOf(contentsListData.longitude), contentsListData.detail, contentsListData.photo1, contentsListData.searchText, contentsListData.tags, null, contentsListData.lastModified,
                    null, contentsListData.searchText, String.valueOf(cosLa), String.valueOf(sinLa), String.valueOf(cosLon), String.valueOf(sinLon), dataJsonStr});
        }
        c.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Insert-if-absent for a map icon; category1, category2, seqid, lastmodified and language are
     * stored as null.
     */
    public static void insertToAPISearchableTableIfNoData(AppEnvironment appEnv, MapBaseActivity.MapIconInfo mapIconInfo , String dataJsonStr){
        SQLiteDatabase database = getDataBase(appEnv);

        database.beginTransaction();
        String sql = "SELECT t1.id, t1.itemid, t1.searchable_type, t1.title, t1.category1, t1.category2, t1.latitude, t1.longitude, t1.detail, t1.photo1, t1.tagid, t1.seqid, t1.lastmodified, t1.search_text, t1.cosLatitude, t1.sinLatitude, t1.cosLongitude, t1.sinLongitude, t1.data FROM api_searchable as t1 WHERE searchable_type = ? AND itemid = ?";
        Cursor c = database.rawQuery(sql, new String[]{String.valueOf(mapIconInfo.searchableType), mapIconInfo.itemId});

        double latRad = Math.toRadians(mapIconInfo.latLng.latitude);
        double lonRad = Math.toRadians(mapIconInfo.latLng.longitude);
        double cosLa  = Math.cos(latRad);
        double sinLa  = Math.sin(latRad);
        double cosLon = Math.cos(lonRad);
        double sinLon = Math.sin(lonRad);
        if(c.getCount() == 0){
            sql = "INSERT INTO api_searchable (searchable_type, itemid, title, category1, category2, " +
                    "latitude, longitude, detail, photo1, search_text, tagid, seqid, lastmodified, " +
                    "language, search_text, cosLatitude, sinLatitude, cosLongitude, sinLongitude, data) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            database.execSQL(sql, new String[]{String.valueOf(mapIconInfo.searchableType), mapIconInfo.itemId, mapIconInfo.title, null, null,
                    String.valueOf(mapIconInfo.latLng.latitude), String.valueOf(mapIconInfo.latLng.longitude), mapIconInfo.detail, mapIconInfo.photo1, mapIconInfo.searchText, mapIconInfo.tagId, null, null,
                    null, mapIconInfo.searchText, String.valueOf(cosLa), String.valueOf(sinLa), String.valueOf(cosLon), String.valueOf(sinLon), dataJsonStr});
        }

        c.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * getString and getDouble throw for a missing key, so an event lacking any of these fields
     * returns before the database is touched.
     */
    public static void insertToAPISearchableTableIfNoData(AppEnvironment appEnv, JSONObject data, String dataJsonStr){
        String eventId;
        double latitude;
        double longitude;
        String eventName;
        String detailText;
        String detailPhoto;
        String category;
        // Events are stored with searchable_type 8, which also keys the existence check.
        int EVENT_SEARCHABLE_TYPE = 8;
        try {
            eventId = data.getString("event_id");
            latitude = data.getDouble("gps_latitude");
            longitude = data.getDouble("gps_longitude");
            eventName = data.getString("event_name");
            detailText = data.getString("explain");
            detailPhoto = data.getString("photo");
            category = data.getString("category_id");
        } catch (JSONException e) {
            return;
        }
        SQLiteDatabase database = getDataBase(appEnv);

        database.beginTransaction();
        String sql = "SELECT t1.id, t1.itemid, t1.searchable_type, t1.title, t1.category1, t1.category2, t1.latitude, t1.longitude, t1.detail, t1.photo1, t1.tagid, t1.seqid, t1.lastmodified, t1.search_text, t1.cosLatitude, t1.sinLatitude, t1.cosLongitude, t1.sinLongitude, t1.data FROM api_searchable as t1 WHERE searchable_type = ? AND itemid = ?";
        Cursor c = database.rawQuery(sql, new String[]{String.valueOf(EVENT_SEARCHABLE_TYPE), eventId});

        double latRad = Math.toRadians(latitude);
        double lonRad = Math.toRadians(longitude);
        double cosLa  = Math.cos(latRad);
        double sinLa  = Math.sin(latRad);
        double cosLon = Math.cos(lonRad);
        double sinLon = Math.sin(lonRad);
        if(c.getCount() == 0){
            sql = "INSERT INTO api_searchable (searchable_type, itemid, title, category1, category2, " +
                    "latitude, longitude, detail, photo1, search_text, tagid, seqid, lastmodified, " +
                    "language, search_text, cosLatitude, sinLatitude, cosLongitude, sinLongitude, data) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            // category1 is the fixed text "EventInfo" and category2 the event's category_id;
            // search text, tagid, seqid, lastmodified and language are empty strings.
            database.execSQL(sql, new String[]{String.valueOf(EVENT_SEARCHABLE_TYPE), eventId, eventName, "EventInfo", category,
                    String.valueOf(latitude), String.valueOf(longitude), detailText, detailPhoto, "", "", "", "",
                    "", "", String.valueOf(cosLa), String.valueOf(sinLa), String.valueOf(cosLon), String.valueOf(sinLon), dataJsonStr});
        }
        c.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public static void deleteFromAPISearchableTable(AppEnvironment appEnv, int searchableType, String itemID) {
        SQLiteDatabase database = getDataBase(appEnv);

        database.beginTransaction();
        String sql = "DELETE FROM api_searchable WHERE searchable_type = ? AND itemid = ?";
        // Removes every row matching both searchable_type and itemid; no match deletes nothing.
        database.execSQL(sql, new String[]{String.valueOf(searchableType), itemID});
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    // searchable_type 6 のデータを削除する.
    public static void deleteFromAPISearchableTable(AppEnvironment appEnv, String itemID) {
        int SEASONS_INFO_SEARCHABLE_TYPE = 6;
        deleteFromAPISearchableTable(appEnv, SEASONS_INFO_SEARCHABLE_TYPE, itemID);
    }

    /**
     * Deletes searchable_type 6 rows whose category2 is not in the list, so the listed categories
     * are the ones kept. Example: ["A","B"] produces "NOT IN ( ?, ? )" with arguments
     * ["6","A","B"]. An empty list gives "NOT IN (  )", which SQLite accepts and treats as true,
     * so every type-6 row is deleted.
     */
    public static void deleteFromAPISearchableTableExpired(AppEnvironment appEnv, ArrayList<String> expiredCategoryIds) {
        SQLiteDatabase database = getDataBase(appEnv);

        database.beginTransaction();

        // searchable_type 6 のうち、指定カテゴリー以外のものを削除する
        String sql =  "DELETE FROM api_searchable WHERE searchable_type = ? ";
        StringBuilder builder = new StringBuilder();
        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(6));
        for (String itemId : expiredCategoryIds) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append("?");
            args.add(itemId);
        }

        sql +=  "      AND category2 NOT IN ( " + builder.toString() + " ) ";

        database.execSQL(sql, args.toArray(new String[args.size()]));
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public static void deleteFromFootPrintTable(AppEnvironment appEnv, int searchableType, String itemID) {
        SQLiteDatabase database = getDataBase(appEnv);

        database.beginTransaction();
        // Keyed on item_type and itemid, not on foot_print_type, so all footprint kinds of the
        // item are removed.
        String sql = "DELETE FROM foot_print WHERE item_type = ? AND itemid = ?";
        database.execSQL(sql, new String[]{String.valueOf(searchableType), itemID});
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * SPOT/コミュニティ/ルートのデータが存在するかをチェックする
     * @param appEnv アプリケーション環境クラス
     * @param strItemId アイテムID
     * @return searchable_type (存在しない場合は-1)
     */
    public static int checkExistenceContents(AppEnvironment appEnv, String strItemId) {

        String query = "SELECT searchable_type FROM searchable " +
                "WHERE itemid=? ";

        Cursor cursor = DatabaseUtil.getDataBase(appEnv).rawQuery(query, new String[]{strItemId});

        cursor.moveToFirst();

        // First row's searchable_type, or -1 when the id is absent; with several rows for one
        // itemid and no ORDER BY, which type is returned is not fixed.
        int intSearchableType = -1;
        if (cursor.getCount() > 0) {
            intSearchableType = cursor.getInt(0);
        }
        cursor.close();
        return intSearchableType;
    }


    /**
     * モデルコースデータが存在するかをチェックする
     * @param appEnv アプリケーション環境クラス
     * @param courseId モデルコースID
     * @return モデルコースのタイトル (存在しない場合は"none_title")
     */
    public static String checkExistenceModelCourseContents(AppEnvironment appEnv, String courseId) {
        // sqlEscapeString wraps the id in single quotes and doubles any inside, e.g. ab'c becomes
        // 'ab''c', so it can be embedded as a literal.
        String strCourseId = DatabaseUtils.sqlEscapeString(courseId);

        String strModeCourseSQL = " SELECT itemid, coursename, photo1, photo2, photo3, photo4, photo5, modelcourseexplain, mapmode FROM modelcourse WHERE itemid = "
                + strCourseId + " LIMIT 1;";

        Cursor cursor = DatabaseUtil.getDataBase(appEnv).rawQuery(strModeCourseSQL, null);
        cursor.moveToFirst();
        String Course_Title = "none_title";
        // LIMIT 1 makes the count 1 whenever a course matches; only column 1, coursename, is read,
        // and "none_title" marks a missing course.
        if (cursor.getCount() == 1)  {
            Course_Title = cursor.getString(1); //タイトル
        }
        cursor.close();
        return Course_Title;
    }
}
