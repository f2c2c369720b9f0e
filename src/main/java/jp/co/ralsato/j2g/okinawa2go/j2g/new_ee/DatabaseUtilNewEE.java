/*
 * Keeps a movement timeline in a local SQLite database. Raw location fixes go to the location
 * table and activity-recognition results to the activity table, and ActivityDataCulling turns
 * pending activity rows into stay, walk and transport rows in the timeline table, which also holds
 * memo, photo, AR, weather, spot and delete-marker rows. One open database per file path is cached
 * in a static map, and the latest fix is kept in a static field that the start, stop and activity
 * methods read, so setLocation(Context, Location) must run before they can attach coordinates.
 * Flags in the uploaded columns carry state between passes: activity rows are pending while
 * uploaded is null, and location rows with bit 4 or 8 set are left out of position lookups.
 * Timeline rows are provisional (isTemporry 1) or confirmed (0); readers build a day from rows
 * between two instants and drop everything before the latest delete marker.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.new_ee;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.ralsato.j2g.okinawa2go.ApplicationShare;
import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.StringUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.RestrictLogsForGDPR;

public class DatabaseUtilNewEE {


    //滞在(stay)
    static public final int KOUDOU_STAY = 0;
    //歩行(walking)
    static public final int KOUDOU_WALK = 1;
    //乗り物利用(transport)
    static public final int KOUDOU_TRANSPORT = 2;
    //停止(stops)
    static public final int KOUDOU_STOP = 3;
    //歩行開始(startup)
    static public final int KOUDOU_START = 4;
    /**
     * Kind for rows that are not movement, such as memo, photo, AR, weather, spot and delete rows;
     * getTimeLines carries such a row over only when it is a delete marker, that is, when
     * recodeType is also -1.
     */
    static public final int KOUDOU_NONE = -1;

    /**
     * Placeholder kind written when tracking starts without a fix; updateTimeLineActivityStart
     * later finds the newest confirmed row of this kind and turns it into a provisional
     * KOUDOU_START row with real coordinates.
     */
    static public final int KOUDOU_START_NON_LOCATION = 9;

    /**
     * Delete-marker type: a row with this type and KOUDOU_NONE makes getTodayTimeLine drop every
     * row listed before it, and getTimeLines does not carry it over into the next day.
     */
    static public final int RECODE_TYPE_DELETE = -1;
    static public final int RECODE_TYPE_NONE = 0;
    static public final int RECODE_TYPE_MEMO = 1;
    static public final int RECODE_TYPE_PHOTO = 2;
    static public final int RECODE_TYPE_AR = 3;
    static public final int RECODE_TYPE_WEATHER = 4;
    /**
     * Spot records use this type and keep the spot string in the name column.
     */
    static public final int RECODE_TYPE_LOCATION = 5;

    /**
     * Open databases keyed by full file path; each path is opened once and the same handle is
     * reused by every static method until initializeDatabaseInstance closes them.
     */
    private static HashMap<String, SQLiteDatabase> mDataBase = new HashMap<String, SQLiteDatabase>();

    private static Context mContext;

    /**
     * Returns the cached writable handle for EmotionalExperience.db and opens it through the
     * helper on first use. If the file does not exist yet, that first open runs onCreate, which
     * builds the tables and may seed rows. The context is only used to resolve the path and to
     * open the file that first time.
     */
    public static SQLiteDatabase getDataBase(Context context) {
        // getDatabasePath keeps %s as a literal file name, so the format call on the next line
        // swaps it for the real name, giving the full path inside the app's databases directory.
        String dbName = context.getDatabasePath("%s").getPath();
        dbName = StringUtil.format(dbName, "EmotionalExperience.db");

        SQLiteDatabase db;
        db = DatabaseUtilNewEE.mDataBase.get(dbName);
        if (db == null) {
            MySQLiteOpenHelperNewEE helper = new MySQLiteOpenHelperNewEE(context, dbName);
            db = helper.getWritableDatabase();
            // The handle is cached only after getWritableDatabase returns, so the map holds no
            // entry for this path while onCreate is running.
            DatabaseUtilNewEE.mDataBase.put(dbName, db);
        }
        return db;
    }

    /**
     * Closes every cached handle and empties the map, so the next getDataBase call opens a fresh
     * connection; a handle a caller still holds is closed by this as well.
     */
    public static void initializeDatabaseInstance() {
        Iterator it = mDataBase.values().iterator();
        while (it.hasNext()) {
            SQLiteDatabase db = (SQLiteDatabase) it.next();
            if (db != null)
                db.close();
        }
        mDataBase.clear();
    }

    /**
     * Creates the four tables at schema version 1. onCreate runs only when the database file is
     * new, and onUpgrade leaves an existing schema as it is.
     */
    private static class MySQLiteOpenHelperNewEE extends SQLiteOpenHelper {
        /**
         * One row per stored fix. timestamp holds milliseconds and created holds Tokyo wall-clock
         * text from getDateTimeString. The sin and cos columns store the trigonometry of latitude
         * and longitude so SQL can form the cosine of the angle between two points without trig
         * functions, as the expression built in distance() does.
         */
        private final static String CREATE_TABLE_LOCATION =
                "create table location (" +
                        "id integer primary key," +
                        " altitude real,"
                        + " latitude real,"
                        + " longitude real,"
                        + " course real,"
                        + " horizontal_accuracy real,"
                        + " vertical_accuracy real,"
                        + " speed real,"
                        + " timestamp integer,"
                        + " timezone text,"
                        + "created text,"
                        + "uploaded  integer,"
                        + " sinlat real,"
                        + " coslat real,"
                        + " sinlng real,"
                        + " coslng real"
                        + ")";

        /**
         * Up to five ranked recognition results per row, with -1 in unused slots. uploaded stays
         * null until a start, stop or culling pass sets it to 1, and the null rows are the ones
         * still to be folded into the timeline.
         */
        private final static String CREATE_TABLE_ACTIVITY =
                "create table activity (" +
                        "id integer primary key," +
                        " activity1 integer,"
                        + " confidence1 integer,"
                        + " activity2 integer,"
                        + " confidence2 integer,"
                        + " activity3 integer,"
                        + " confidence3 integer,"
                        + " activity4 integer,"
                        + " confidence4 integer,"
                        + " activity5 integer,"
                        + " confidence5 integer,"
                        + " timestamp integer,"
                        + " timezone text,"
                        + " created text,"
                        + "uploaded  integer,"
                        + " accuracy real,"
                        + " latitude real,"
                        + " longitude real,"
                        + " speed real,"
                        + " sinlat real,"
                        + " coslat real,"
                        + " sinlng real,"
                        + " coslng real"
                        + ")";

        /**
         * Holds movement rows (koudou 0 to 4, or 9 for the placeholder) and record rows (koudou -1
         * with a recodeType). timestamp is text used for ordering, and timestamp_utc is the same
         * instant in milliseconds used for day ranges.
         */
        private final static String CREATE_TABLE_TIMELINE =
                "create table timeline (" +
                        "id integer primary key," +             //シーケンスNo
                        " timestamp text," +           //開始日時
                        " timestamp2 text," +          //無効になった日時
                        " koudou integer," +           //動作(行動種別)
                        " name text," +                //名称
                        " recodeType integer," +       //0:無し , 1:メモ,2:写真,3:AR,4:天気,5:場所
                        " textMain text," +
                        " photoArArray text," +
                        " wetherNum integer," +
                        " timezone text," +
                        " timestamp_utc integer," +
                        " duration integer," +         //滞在もしくは移動時間
                        " isTemporry integer," +       //0:確定値    ,  1:暫定値
                        " accuracy real," +            //データの精度
                        " latitude real," +            //緯度
                        " longitude real," +           //経度
                        " speed real," +               //速度
                        " sinlat real," +              //sin(緯度)
                        " coslat real," +              //cos(緯度)
                        " sinlng real," +              //sin(経度)
                        " coslng real" +                //cos(経度)
                        ")";

        /**
         * One row per distinct local midnight (epoch milliseconds) and zone on which a fix or an
         * activity was stored; getLocationDateList builds its list of days from here.
         */
        private final static String CREATE_TABLE_TIMELINEHISTORY =
                "create table timelinehistory(" +
                        "id integer primary key, " +
                        "dayorigin integer, " +
                        "timezone text" +
                        ")";

        public MySQLiteOpenHelperNewEE(Context context, String dbName) {

            super(context, dbName, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_LOCATION);
            db.execSQL(CREATE_TABLE_ACTIVITY);
            db.execSQL(CREATE_TABLE_TIMELINE);
            db.execSQL(CREATE_TABLE_TIMELINEHISTORY);

            // A resource value of 0 seeds the timeline with a placeholder start row and a stay row
            // at the current time, both confirmed and at (0,0), so the first
            // updateTimeLineActivityStart has rows to fill once a fix arrives. Any other value
            // leaves the timeline empty.
            int start_us = ApplicationShare.getContext().getResources().getInteger(R.integer.value_init_app_setting_footprint_service);
            if( 0 == start_us ){
                Calendar date = getCurrentTime();

                String name = "";

                String timezone = TimeZone.getTimeZone("Asia/Tokyo").getID();

                float accuracy  = 0.0f;
                double latitude = 0.0f;
                double longitude= 0.0f;
                float  speed    = 0.0f;

                int duration = 0;
                String photoArArray= "";
                String text= "";
                int weatherNum = 0;
                int recodeType = DatabaseUtilNewEE.RECODE_TYPE_NONE;
                int koudou = KOUDOU_START_NON_LOCATION;
                int isTemporary = 0;             //0:確定値    ,  1:暫定値

                // insertTimeLine is not called here because it goes through getDataBase, which has
                // not cached this handle yet while onCreate runs, so it would try to open the file
                // again through a new helper.
                SQLiteStatement statement = db.compileStatement(
                        "INSERT INTO timeline" +
                                "(timestamp,timestamp2,koudou,name,recodeType,textMain,photoArArray,wetherNum,timezone,duration,isTemporry,accuracy,latitude,longitude,speed,sinlat,coslat,sinlng,coslng,timestamp_utc) " +
                                "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");


                statement.bindString(1, getDateTimeString(date));
                // Binds the four-letter text NULL, not an SQL null, the same as insertTimeLine
                // does, so timestamp2 is never a real null for these rows.
                statement.bindString(2, "NULL");
                // bindDouble stores 9.0, and the integer affinity of koudou turns it into the
                // integer 9, so comparisons such as KOUDOU = 9 still match.
                statement.bindDouble(3, (double) koudou);
                statement.bindString(4, name);
                statement.bindLong(5, recodeType);
                statement.bindString(6, text);
                statement.bindString(7, photoArArray);
                statement.bindLong(8, weatherNum);
                statement.bindString(9, timezone);
                statement.bindLong(10, (long) duration);
                statement.bindLong(11, (long) isTemporary);

                statement.bindDouble(12, (double) accuracy);
                statement.bindDouble(13, latitude);
                statement.bindDouble(14, longitude);
                statement.bindDouble(15, (double) speed);

                // At (0,0) these come out as sin = 0 and cos = 1 for both latitude and longitude.
                double sinlat = Math.sin(Math.toRadians(latitude));
                double coslat = Math.cos(Math.toRadians(latitude));
                double sinlng = Math.sin(Math.toRadians(longitude));
                double coslng = Math.cos(Math.toRadians(longitude));

                statement.bindDouble(16, sinlat);
                statement.bindDouble(17, coslat);
                statement.bindDouble(18, sinlng);
                statement.bindDouble(19, coslng);
                // Both seed rows get this same instant, so when rows are ordered by timestamp_utc
                // and then id, the placeholder start row comes before the stay row.
                Long timmstamp_utc = date.getTimeInMillis();
                statement.bindLong(20, (long) timmstamp_utc);

                statement.executeInsert();

                // Second seed row: a confirmed stay at the same time, which
                // updateTimeLineActivityStart later fills with the first fix.
                statement = db.compileStatement(
                        "INSERT INTO timeline" +
                                "(timestamp,timestamp2,koudou,name,recodeType,textMain,photoArArray,wetherNum,timezone,duration,isTemporry,accuracy,latitude,longitude,speed,sinlat,coslat,sinlng,coslng,timestamp_utc) " +
                                "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");


                statement.bindString(1, getDateTimeString(date));
                statement.bindString(2, "NULL");
                statement.bindDouble(3, (double) KOUDOU_STAY);
                statement.bindString(4, name);
                statement.bindLong(5, recodeType);
                statement.bindString(6, text);
                statement.bindString(7, photoArArray);
                statement.bindLong(8, weatherNum);
                statement.bindString(9, timezone);
                statement.bindLong(10, (long) duration);
                statement.bindLong(11, (long) isTemporary);

                statement.bindDouble(12, (double) accuracy);
                statement.bindDouble(13, latitude);
                statement.bindDouble(14, longitude);
                statement.bindDouble(15, (double) speed);

                sinlat = Math.sin(Math.toRadians(latitude));
                coslat = Math.cos(Math.toRadians(latitude));
                sinlng = Math.sin(Math.toRadians(longitude));
                coslng = Math.cos(Math.toRadians(longitude));

                statement.bindDouble(16, sinlat);
                statement.bindDouble(17, coslat);
                statement.bindDouble(18, sinlng);
                statement.bindDouble(19, coslng);
                timmstamp_utc = date.getTimeInMillis();
                statement.bindLong(20, (long) timmstamp_utc);

                statement.executeInsert();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    /**
     * Latest fix passed to setLocation(Context, Location), or null before the first one. The
     * start, stop and activity methods read it to place new rows and keep their zero or -1
     * defaults while it is null.
     */
    private static Location myLocation;

    /**
     * Once a fix is known, turns the newest confirmed placeholder start row into a provisional
     * KOUDOU_START row at that fix, then writes the same fix into the newest confirmed stay row,
     * which stays confirmed. Nothing changes while no fix is stored or the fix is exactly (0,0),
     * and the stay row is only touched when a placeholder was found. Because the converted
     * placeholder is no longer confirmed, later calls do nothing until insertTimeLineStart adds
     * another placeholder.
     */
    public static void updateTimeLineActivityStart(Context context) {
        SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(context);

        double lat = 0.0;
        double lng = 0.0;
        // -1 stands for accuracy or speed the fix does not report, and these values are written
        // into the rows as they are.
        float accuracy = -1;
        float speed = -1;

        if (null != myLocation) {
            if (myLocation.hasAccuracy()) {
                accuracy = myLocation.getAccuracy();
            }
            if (myLocation.hasSpeed()) {
                speed = myLocation.getSpeed();
            }
            lat = myLocation.getLatitude();
            lng = myLocation.getLongitude();
        }

        // Only the exact point (0,0) counts as no fix; a fix with just one coordinate equal to
        // zero still passes.
        if ((0 != lat) || (0 != lng)) {
            String query = "SELECT * FROM timeline WHERE isTemporry = 0 AND KOUDOU = %d";
            query = StringUtil.format(query, KOUDOU_START_NON_LOCATION);
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToLast()) {
                long rowId = cursor.getLong(cursor.getColumnIndex("id"));
                // The placeholder is converted first; it becomes provisional, so it stops matching
                // the placeholder query above.
                updateTimeLineActivityStart(context, rowId, accuracy, lat, lng, speed);

                query = "SELECT * FROM timeline WHERE isTemporry = 0 AND KOUDOU = %d";
                query = StringUtil.format(query, KOUDOU_STAY);

                Cursor cursor2 = db.rawQuery(query, null);
                if (cursor2.moveToLast()) {
                    rowId = cursor2.getLong(cursor2.getColumnIndex("id"));


                    // isTemporry stays 0 and koudou is set to the value it already has, so in
                    // effect only accuracy, position and speed change on the stay row.
                    String sql = "UPDATE timeline SET isTemporry = %d ,koudou = %d,accuracy=%f,latitude=%f,longitude=%f,speed=%f WHERE id = %d";
                    db.beginTransaction();


                    sql = StringUtil.format(sql, 0, KOUDOU_STAY, accuracy, lat, lng, speed, rowId);
                    db.execSQL(sql);

                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
                cursor2.close();
            }
            cursor.close();
        }
    }


    /**
     * Starts a tracking session. The newest confirmed timeline row gets its duration up to now and
     * is made provisional. A placeholder start row and a stay row are then added at the same
     * instant, both confirmed and at (0,0), for updateTimeLineActivityStart to fill later.
     * Finally, activity rows created before now are marked handled so that ActivityDataCulling
     * skips them.
     */
    public static void insertTimeLineStart(Context context) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(context);
        Cursor cursor = db.rawQuery("SELECT * FROM timeline WHERE isTemporry = 0", null);
        if (cursor.moveToLast()) {

            long rowId = cursor.getLong(cursor.getColumnIndex("id"));
            long timestamp_utc =
                    cursor.getLong(cursor.getColumnIndex("timestamp_utc"));

            long now_timestamp_utc = DatabaseUtilNewEE.getCurrentTime()
                    .getTimeInMillis();

            // Duration is in whole minutes, truncated: a row that started 47 min 50 s ago gets 47.
            updateTimeLineActivity(context, rowId, timestamp_utc, now_timestamp_utc, 1);
        }
        cursor.close();

        double lat = 0.0;
        double lng = 0.0;
        float accuracy = 0.0f;
        float speed = 0.0f;

        Calendar now = DatabaseUtilNewEE.getCurrentTime();

        // Both inserts share the Calendar now, so they carry the same timestamp and timestamp_utc
        // and sort by id.
        insertTimeLine(
                context,
                now,
                null,
                KOUDOU_START_NON_LOCATION,
                "",
                DatabaseUtilNewEE.RECODE_TYPE_NONE,
                "",
                "",
                0,
                TimeZone.getTimeZone("Asia/Tokyo").getID(),
                0,
                0,
                accuracy, lat, lng, speed);

        //滞在
        insertTimeLine(
                context,
                now,
                null,
                KOUDOU_STAY,
                "",
                DatabaseUtilNewEE.RECODE_TYPE_NONE,
                "",
                "",
                0,
                TimeZone.getTimeZone("Asia/Tokyo").getID(),
                0,
                0,
                accuracy, lat, lng, speed);


        // created is Tokyo text in the same yyyy-MM-dd HH:mm:ss form, so the string comparison <
        // orders by time, and rows created in the same second as now are not marked. The text 1
        // becomes the integer 1 in the uploaded column, so those rows are no longer null.
        ContentValues cv = new ContentValues();
        cv.put("uploaded", "1");
        db.update(
                DatabaseUtilNewEE.ActivityTable.TABLE_NAME,
                cv,
                DatabaseUtilNewEE.ActivityTable.CREATED + " < ?",
                new String[]{DatabaseUtilNewEE.getCurrentDateTime()});
    }

    /**
     * Ends a tracking session. Pending activity is folded into the timeline first, then the newest
     * confirmed row gets its duration up to now and becomes provisional. A confirmed KOUDOU_STOP
     * row is added at the latest fix, and activity rows up to now are marked handled. Without a
     * stored fix the stop row sits at (0,0) with accuracy and speed -1.
     */
    public static void insertTimeLineStop(Context context) {
        // Must run before the query below: when culling inserts or stretches a confirmed row for
        // the current activity, that row is the one closed next.
        ActivityDataCulling(context, false);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(context);
        Cursor cursor = db.rawQuery("SELECT * FROM timeline WHERE isTemporry = 0", null);
        if (cursor.moveToLast()) {

            long rowId = cursor.getLong(cursor.getColumnIndex("id"));
            long timestamp_utc =
                    cursor.getLong(cursor.getColumnIndex("timestamp_utc"));

            long now_timestamp_utc = DatabaseUtilNewEE.getCurrentTime()
                    .getTimeInMillis();

            updateTimeLineActivity(context, rowId, timestamp_utc, now_timestamp_utc, 1);
        }


        cursor.close();
        double lat = 0.0;
        double lng = 0.0;
        float accuracy = -1;
        float speed = -1;
        if (null != myLocation) {
            // The fix is also stored as a location row flagged 9 and timed now. That keeps it out
            // of the uploaded & 12 = 0 lookups, because 9 & 12 = 8.
            setLocation(context, myLocation, DatabaseUtilNewEE.getCurrentTime().getTimeInMillis());
            if (myLocation.hasAccuracy()) {
                accuracy = myLocation.getAccuracy();
            }
            if (myLocation.hasSpeed()) {
                speed = myLocation.getSpeed();
            }
            lat = myLocation.getLatitude();
            lng = myLocation.getLongitude();
        }

        insertTimeLine(
                context,
                DatabaseUtilNewEE.getCurrentTime(),
                null,
                KOUDOU_STOP,
                "",
                DatabaseUtilNewEE.RECODE_TYPE_NONE,
                "",
                "",
                0,
                TimeZone.getTimeZone("Asia/Tokyo").getID(),
                0,
                0,
                accuracy, lat, lng, speed);

        ContentValues cv = new ContentValues();
        cv.put("uploaded", "1");
        // Here the cutoff is the activity timestamp in milliseconds, not the created text used by
        // insertTimeLineStart; rows at or before now are marked.
        db.update(
                DatabaseUtilNewEE.ActivityTable.TABLE_NAME,
                cv,
                DatabaseUtilNewEE.ActivityTable.TIME_STAMP + " <= ?",
                new String[]{String.valueOf(DatabaseUtilNewEE.getCurrentTime().getTimeInMillis())});
    }

    /**
     * Adds a provisional AR record at the current time, storing the AR value in photoArArray.
     * koudou is KOUDOU_NONE, so the movement culling, which reads only koudou 0 and above, skips
     * it.
     */
    public static void insertTimeLineAR(Context context, String AR, float accuracy, double lat, double lng, float speed) {
        insertTimeLine(context,
                DatabaseUtilNewEE.getCurrentTime(),
                null,
                DatabaseUtilNewEE.KOUDOU_NONE,
                "",
                DatabaseUtilNewEE.RECODE_TYPE_AR,
                "",
                AR,
                0,
                TimeZone.getTimeZone("Asia/Tokyo").getID(),
                0,
                1,
                accuracy, lat, lng, speed);
    }

    /**
     * Same shape as insertTimeLineAR but with the photo record type; photoArray goes into
     * photoArArray as given.
     */
    public static void insertTimeLinePhoto(Context context, String photoArray, float accuracy, double lat, double lng, float speed) {
        insertTimeLine(context,
                DatabaseUtilNewEE.getCurrentTime(),
                null,
                DatabaseUtilNewEE.KOUDOU_NONE,
                "",
                DatabaseUtilNewEE.RECODE_TYPE_PHOTO,
                "",
                photoArray,
                0,
                TimeZone.getTimeZone("Asia/Tokyo").getID(),
                0,
                1,
                accuracy, lat, lng, speed);
    }

    /**
     * Unlike the other record inserts, the row is placed at the caller's timestamp_utc, converted
     * to a Tokyo calendar, so a memo can be dated in the past; the text goes into textMain.
     */
    public static void insertTimeLineMemo(Context context, long timestamp_utc, String text, float accuracy, double lat, double lng, float speed) {
        insertTimeLine(context,
                DatabaseUtilNewEE.getTime(timestamp_utc),
                null,
                DatabaseUtilNewEE.KOUDOU_NONE,
                "",
                DatabaseUtilNewEE.RECODE_TYPE_MEMO,
                text,
                "",
                0,
                TimeZone.getTimeZone("Asia/Tokyo").getID(),
                0,
                1,
                accuracy, lat, lng, speed);
    }

    /**
     * Replaces textMain of one row through bound parameters, so quotes in the text need no
     * escaping; an unknown id changes nothing.
     */
    public static void updateTimeLineMemo(Context context, long rowId, String text) {
        SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(context);
        if (db != null) {
            SQLiteStatement statement = db.compileStatement(
                    "UPDATE " + DatabaseUtilNewEE.TimeLineTable.TABLE_NAME
                            + " SET " + DatabaseUtilNewEE.TimeLineTable.TEXT_MAIN
                            + " = ?"
                            + " WHERE " + DatabaseUtilNewEE.TimeLineTable.ID + " = ?");
            statement.bindString(1, text);
            statement.bindLong(2, rowId);
            statement.execute();
        }
    }

    public static void updateTimeLineStay(Context context, long rowId, String stay) {
    }

    /**
     * Writes the stay name into textMain. sqlEscapeString wraps the value in single quotes and
     * doubles any quote inside it, so the %s slot receives a complete SQL literal. id is compared
     * with a quoted number, which the integer key's affinity turns back into a number.
     */
    public static void updateTimeLineActivityStayName(Context context, long rowId, String stay) {
        SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(context);
        if (db == null) {
            return;
        }

        String query = "UPDATE timeline SET textMain = %s WHERE id='%d'";
        query = StringUtil.format(query, DatabaseUtils.sqlEscapeString(stay), rowId);

        db.beginTransaction();
        db.execSQL(query);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Adds a provisional place record at the current time; the spot string goes into name, while
     * textMain stays empty.
     */
    public static void insertTimeLineSpot(
            Context context,
            String spot,
            float accuracy, double lat, double lng, float speed) {
        insertTimeLine(context,
                DatabaseUtilNewEE.getCurrentTime(),
                null,
                DatabaseUtilNewEE.KOUDOU_NONE,
                spot,
                DatabaseUtilNewEE.RECODE_TYPE_LOCATION,
                "",
                "",
                0,
                TimeZone.getTimeZone("Asia/Tokyo").getID(),
                0,
                1,
                accuracy, lat, lng, speed);
    }

    /**
     * Same statement shape as updateTimeLineActivityStayName: the escaped spot text replaces
     * textMain of the given row.
     */
    public static void updateTimeLineSpot(Context context, long rowId, String spot) {
        SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(context);
        if (db == null) {
            return;
        }

        String query = "UPDATE timeline SET textMain = %s WHERE id='%d'";
        query = StringUtil.format(query, DatabaseUtils.sqlEscapeString(spot), rowId);

        db.beginTransaction();
        db.execSQL(query);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Adds a provisional weather record holding weatherNum. Unlike the other inserts it records
     * the device's default zone ID rather than Asia/Tokyo, while its timestamp is still taken in
     * Tokyo time.
     */
    public static void insertTimeLineWether(
            Context context,
            int weatherNum,
            float accuracy, double lat, double lng, float speed) {
        insertTimeLine(context,
                DatabaseUtilNewEE.getCurrentTime(),
                null,
                DatabaseUtilNewEE.KOUDOU_NONE,
                "",
                DatabaseUtilNewEE.RECODE_TYPE_WEATHER,
                "",
                "",
                weatherNum,
                TimeZone.getDefault().getID(),
                0,
                1,
                accuracy, lat, lng, speed);
    }

    public static void updateTimeLineWether(Context context, long rowId, int weatherNum) {
        SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(context);
        if (db == null) {
            return;
        }

        // The number goes into the SQL inside quotes; the integer affinity of wetherNum stores
        // quoted digit text as an integer.
        String query = "UPDATE timeline SET wetherNum = '%s' WHERE id='%d'";
        query = StringUtil.format(query, (long) weatherNum, rowId);

        db.beginTransaction();
        db.execSQL(query);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Adds a delete marker at the given time: KOUDOU_NONE with RECODE_TYPE_DELETE, zero position,
     * provisional. getTodayTimeLine discards every row of the day listed before it.
     */
    public static void insertTimeLineDelete(Context context, Calendar date) {
        insertTimeLine(context,
                date,
                null,
                DatabaseUtilNewEE.KOUDOU_NONE,
                "",
                DatabaseUtilNewEE.RECODE_TYPE_DELETE,
                "",
                "",
                0,
                TimeZone.getTimeZone("Asia/Tokyo").getID(),
                0,
                1,
                0.0f, 0.0, 0.0, 0.0f);
    }

    /**
     * Writes one timeline row for a finished activity span from start to stop, both in
     * milliseconds: IN_VEHICLE becomes transport, WALKING becomes walk and STILL becomes stay. The
     * row gets the duration in whole minutes and the given provisional flag; any other status,
     * including the -1 that ActivityDataCulling uses for unknown, writes nothing. The row is
     * placed using stored fixes around start, and that position is then stored again as a location
     * row flagged 9 at start.
     */
    public static void insertTimeLineActivity(
            Context context,
            int status, //前回の行動(DetectedActivityの種別)
            long start,
            long stop,
            int isTemporry,
            long locaId,
            String locaTimeZone
    ) {

        // The provider name only labels the Location handed to setLocation at the end.
        Location location = new Location("Activity");
        if ((DetectedActivity.IN_VEHICLE != status) && (DetectedActivity.WALKING != status) && (DetectedActivity.STILL != status)) {
            return;
        }

        SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(context);

        LatLng startLoca;
        float accuracy = 0;
        float speed = 0;
        // For movement, the start position is interpolated between the nearest accepted fix at or
        // before start and the first one after it. For a stay, the first accepted fix at or after
        // start is used as it is.
        if (DetectedActivity.STILL != status) {
            Cursor cursor = null;
            // Accepted fixes have horizontal accuracy of at most 100 and neither bit 4 nor bit 8
            // set in uploaded. Rows written by the three-argument setLocation carry 9 and so never
            // qualify.
            String query =
                    "SELECT " +
                            "horizontal_accuracy,latitude,longitude,speed,created " +
                            "FROM location " +
                            "WHERE created <= '%s' AND horizontal_accuracy <=100 AND uploaded & 12 = 0 " +
                            "ORDER BY created DESC LIMIT 1";
            // created is Tokyo text, so start is formatted in the same zone and pattern for the
            // string comparison; DateFormat.format accepts the Long as epoch milliseconds.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
            format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            query = StringUtil.format(query, format.format(start));
            cursor = db.rawQuery(query, null);
            // When no fix matches, position and time stay 0.
            double b_lat = 0;
            double b_lng = 0;
            long b_timestamp = 0;
            if (cursor.moveToFirst()) {
                //登録データ内に存在
                accuracy = cursor.getFloat(cursor.getColumnIndex("horizontal_accuracy"));
                b_lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
                b_lng = cursor.getDouble(cursor.getColumnIndex("longitude"));
                speed = cursor.getFloat(cursor.getColumnIndex("speed"));
                try {
                    // created has whole seconds only, so the parsed time drops the stored fix's
                    // milliseconds; a parse failure is logged and leaves 0.
                    b_timestamp = format.parse(cursor.getString(cursor.getColumnIndex("created"))).getTime();
                } catch (ParseException e) {
                    OGLogUtility.OGLog(e.toString());
                }
            }
            cursor.close();

            double a_lat = 0;
            double a_lng = 0;
            long a_timestamp = 0;

            cursor = null;
            query = "SELECT " +
                    "horizontal_accuracy,latitude,longitude,speed,created " +
                    "FROM location " +
                    "WHERE created > '%s' AND horizontal_accuracy <=100 AND uploaded & 12 = 0 " +
                    "ORDER BY created ASC LIMIT 1";
            query = StringUtil.format(query, format.format(start));
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                //登録データ内に存在
                accuracy = cursor.getFloat(cursor.getColumnIndex("horizontal_accuracy"));
                a_lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
                a_lng = cursor.getDouble(cursor.getColumnIndex("longitude"));
                speed = cursor.getFloat(cursor.getColumnIndex("speed"));
                try {
                    a_timestamp = format.parse(cursor.getString(cursor.getColumnIndex("created"))).getTime();
                } catch (ParseException e) {
                    OGLogUtility.OGLog(e.toString());
                }
            }
            cursor.close();

            LatLng start_latlng = new LatLng(b_lat, b_lng);
            LatLng stop_latlng = new LatLng(a_lat, a_lng);

            // Example: before (26.0, 127.0) at 10:00:00, after (26.2, 127.4) at 10:00:40 and start
            // 10:00:10 give m = 0.25 and the point (26.05, 127.1). If no later fix was found,
            // a_timestamp is 0, the span is negative and the earlier fix is returned unchanged.
            startLoca = calcNewLocationFrom(start_latlng, stop_latlng, b_timestamp, a_timestamp, start);
        } else {
            Cursor cursor = null;
            String query = "SELECT " +
                    "horizontal_accuracy,latitude,longitude,speed,created " +
                    "FROM location " +
                    "WHERE created >= '%s' AND horizontal_accuracy <=100 AND uploaded & 12 = 0 " +
                    "ORDER BY created ASC LIMIT 1";
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
            format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            query = StringUtil.format(query, format.format(start));
            cursor = db.rawQuery(query, null);
            double b_lat = 0;
            double b_lng = 0;
            long b_timestamp = 0;
            if (cursor.moveToFirst()) {
                //登録データ内に存在
                accuracy = cursor.getFloat(cursor.getColumnIndex("horizontal_accuracy"));
                b_lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
                b_lng = cursor.getDouble(cursor.getColumnIndex("longitude"));
                speed = cursor.getFloat(cursor.getColumnIndex("speed"));
                try {
                    b_timestamp = format.parse(cursor.getString(cursor.getColumnIndex("created"))).getTime();
                } catch (ParseException e) {
                    OGLogUtility.OGLog(e.toString());
                }

            }
            cursor.close();

            startLoca = new LatLng(b_lat, b_lng);
        }
        // No default case is needed, because the guard at the top has already returned for every
        // other status.
        switch (status) {
            case DetectedActivity.IN_VEHICLE:
                insertTimeLine(
                        context,
                        DatabaseUtilNewEE.getTime(start),
                        null,
                        KOUDOU_TRANSPORT,
                        "",
                        DatabaseUtilNewEE.RECODE_TYPE_NONE,
                        "",
                        "",
                        0,
                        locaTimeZone,
                        (int) ((stop - start) / 60L / 1000L),
                        isTemporry,
                        accuracy, startLoca.latitude, startLoca.longitude, speed);
                break;
            case DetectedActivity.WALKING:
                insertTimeLine(
                        context,
                        DatabaseUtilNewEE.getTime(start),
                        null,
                        KOUDOU_WALK,
                        "",
                        DatabaseUtilNewEE.RECODE_TYPE_NONE,
                        "",
                        "",
                        0,
                        locaTimeZone,
                        (int) ((stop - start) / 60L / 1000L),
                        isTemporry,
                        accuracy, startLoca.latitude, startLoca.longitude, speed);
                break;
            case DetectedActivity.STILL:
                insertTimeLine(
                        context,
                        DatabaseUtilNewEE.getTime(start),
                        null,
                        KOUDOU_STAY,
                        "",
                        DatabaseUtilNewEE.RECODE_TYPE_NONE,
                        "",
                        "",
                        0,
                        locaTimeZone,
                        (int) ((stop - start) / 60L / 1000L),
                        isTemporry,
                        accuracy, startLoca.latitude, startLoca.longitude, speed);
                break;
        }

        location.setLatitude(startLoca.latitude);
        location.setLongitude(startLoca.longitude);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        // Stores the derived start position as a location row dated start and flagged 9, which
        // keeps it out of the accepted-fix queries above and out of betweenDistance.
        setLocation(context, location, DatabaseUtilNewEE.getTime(start).getTimeInMillis());
    }

    /**
     * Interpolates latitude and longitude linearly by time, where m is the fraction of the span
     * that has passed at calc_time. A zero or negative span returns before. An m of exactly 0 or 1
     * returns the matching endpoint unchanged, and an m outside 0 to 1 extrapolates along the same
     * line.
     */
    private static LatLng calcNewLocationFrom(
            LatLng before,
            LatLng after,
            long before_time,
            long after_time,
            long calc_time) {

        long span = after_time - before_time;
        if (0 >= span) {
            return before;
        }
        double m = (double) (calc_time - before_time) / (double) span;
        if (0.0 == m) {
            return before;
        } else if (1.0 == m) {
            return after;
        } else {
            double x = (after.latitude - before.latitude) * m;
            double y = (after.longitude - before.longitude) * m;
            return new LatLng(before.latitude + x, before.longitude + y);
        }
    }

    /**
     * Sets an existing row's duration to whole minutes from startUtc to stopUtc and sets its
     * isTemporry flag; a beforeID of -1 or an unknown id matches no row and changes nothing.
     */
    private static void updateTimeLineActivity(
            Context context,
            long beforeID,
            long startUtc,
            long stopUtc,
            int isTemporry
    ) {
        SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(context);
        String sql = "UPDATE timeline SET duration = %d ,isTemporry = %d WHERE id = %d";

        db.beginTransaction();

        sql = StringUtil.format(sql, (int) ((stopUtc - startUtc) / 60L / 1000L), isTemporry, beforeID);
        db.execSQL(sql);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Turns the given row into a provisional KOUDOU_START row at the supplied fix; the public
     * updateTimeLineActivityStart uses it on the placeholder row.
     */
    private static void updateTimeLineActivityStart(
            Context context,
            long beforeID,
            float accuracy,
            double lat,
            double lng,
            float speed
    ) {
        SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(context);
        String sql = "UPDATE timeline SET isTemporry = %d ,koudou = %d,accuracy=%f,latitude=%f,longitude=%f,speed=%f WHERE id = %d";
        db.beginTransaction();


        sql = StringUtil.format(sql, 1, KOUDOU_START, accuracy, lat, lng, speed, beforeID);
        db.execSQL(sql);


        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Shared insert for every timeline row written after the database is created. The start time
     * is stored twice: as text from getDateTimeString in that Calendar's own zone, and as its
     * instant in milliseconds. A null timestamp_2 is stored as the text NULL, and sin and cos of
     * latitude and longitude are stored with the row.
     */
    public static void insertTimeLine(
            Context context,
            Calendar timestamp,        //開始日時
            Calendar timestamp_2,      //無効になった日時
            int koudou,                //動作(行動種別)
            String name,               //名称
            int recodeType,            //0:無し , 1:メモ,2:写真,3:AR,4:天気
            String textMain,
            String photoArArray,
            int weatherNumber,
            String timezone,
            int duration,
            int isTemporry,            //0:確定値	  ,   1:暫定値
            float accuracy,               //データの精度
            double latitude,                //緯度
            double longitude,               //経度
            float speed               //速度
    ) {

        SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(context);
        if (db == null) {
            return;
        }
        SQLiteStatement statement = db.compileStatement("INSERT INTO " +
                DatabaseUtilNewEE.TimeLineTable.TABLE_NAME +
                "(" +
                DatabaseUtilNewEE.TimeLineTable.TIME_STAMP + "," +
                DatabaseUtilNewEE.TimeLineTable.TIME_STAMP_2 + "," +
                DatabaseUtilNewEE.TimeLineTable.KOUDOU + "," +
                DatabaseUtilNewEE.TimeLineTable.NAME + "," +
                DatabaseUtilNewEE.TimeLineTable.RECODE_TYPE + "," +
                DatabaseUtilNewEE.TimeLineTable.TEXT_MAIN + "," +
                DatabaseUtilNewEE.TimeLineTable.PHOTO_AR_ARRAY + "," +
                DatabaseUtilNewEE.TimeLineTable.WETHER_NUM + "," +
                DatabaseUtilNewEE.TimeLineTable.TIME_ZONE + "," +
                DatabaseUtilNewEE.TimeLineTable.DURATION + "," +
                DatabaseUtilNewEE.TimeLineTable.IS_TEMPORRY + "," +
                DatabaseUtilNewEE.TimeLineTable.ACCURACY + "," +
                DatabaseUtilNewEE.TimeLineTable.LATITUDE + "," +
                DatabaseUtilNewEE.TimeLineTable.LONGITUDE + "," +
                DatabaseUtilNewEE.TimeLineTable.SPEED + "," +
                DatabaseUtilNewEE.TimeLineTable.SIN_LAT + "," +
                DatabaseUtilNewEE.TimeLineTable.COS_LAT + "," +
                DatabaseUtilNewEE.TimeLineTable.SIN_LNG + "," +
                DatabaseUtilNewEE.TimeLineTable.COS_LNG + "," +
                DatabaseUtilNewEE.TimeLineTable.TIME_STAMP_UTC +
                ") " +
                "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        statement.bindString(1, DatabaseUtilNewEE.getDateTimeString(timestamp));

        if (timestamp_2 == null) {
            statement.bindString(2, "NULL");
        } else {
            statement.bindString(2, DatabaseUtilNewEE.getDateTimeString(timestamp_2));
        }
        // koudou is bound as a double, and integer affinity stores, for example, -1.0 as -1.
        statement.bindDouble(3, (double) koudou);
        statement.bindString(4, name);
        statement.bindLong(5, recodeType);
        statement.bindString(6, textMain);
        statement.bindString(7, photoArArray);
        statement.bindLong(8, weatherNumber);
        statement.bindString(9, timezone);
        statement.bindLong(10, (long) duration);
        statement.bindLong(11, (long) isTemporry);

        statement.bindDouble(12, (double) accuracy);
        statement.bindDouble(13, latitude);
        statement.bindDouble(14, longitude);
        statement.bindDouble(15, (double) speed);

        double sinlat = Math.sin(Math.toRadians(latitude));
        double coslat = Math.cos(Math.toRadians(latitude));
        double sinlng = Math.sin(Math.toRadians(longitude));
        double coslng = Math.cos(Math.toRadians(longitude));

        statement.bindDouble(16, sinlat);
        statement.bindDouble(17, coslat);
        statement.bindDouble(18, sinlng);
        statement.bindDouble(19, coslng);

        // timestamp_utc is the value that day queries and culling compare, so it decides which day
        // a row appears on, whatever zone the text column used.
        Long timmstamp_utc = timestamp.getTimeInMillis();
        statement.bindLong(20, (long) timmstamp_utc);
        statement.executeInsert();
    }

    /**
     * Records one activity-recognition result. The day of the result's time is added to the
     * history, any waiting placeholder start row is filled from the latest fix, and the first five
     * listed activities are stored with their confidences and with the latest fix, or zeros
     * without one. uploaded is left null, which is how ActivityDataCulling finds rows still to
     * process.
     */
    public static void setActivity(Context context, ActivityRecognitionResult result) {
        List<DetectedActivity> probableActivities = result.getProbableActivities();
        SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(context);
        if (db == null) {
            return;
        }

        String tz = TimeZone.getTimeZone("Asia/Tokyo").getID();
        DatabaseUtilNewEE.addTimeLineHistory(context, result.getTime(), TimeZone.getTimeZone(tz));
        if (null != myLocation) {
            // The static is read once, so the whole row uses one fix even if setLocation replaces
            // it meanwhile.
            Location location = myLocation;

            updateTimeLineActivityStart(context);

            Calendar date = DatabaseUtilNewEE.getCurrentTime();
            SQLiteStatement statement = db.compileStatement("INSERT INTO " +
                    DatabaseUtilNewEE.ActivityTable.TABLE_NAME +
                    "(" +
                    DatabaseUtilNewEE.ActivityTable.ACTIVITY_1 + "," +
                    DatabaseUtilNewEE.ActivityTable.CONFIDENCE_1 + "," +
                    DatabaseUtilNewEE.ActivityTable.ACTIVITY_2 + "," +
                    DatabaseUtilNewEE.ActivityTable.CONFIDENCE_2 + "," +
                    DatabaseUtilNewEE.ActivityTable.ACTIVITY_3 + "," +
                    DatabaseUtilNewEE.ActivityTable.CONFIDENCE_3 + "," +
                    DatabaseUtilNewEE.ActivityTable.ACTIVITY_4 + "," +
                    DatabaseUtilNewEE.ActivityTable.CONFIDENCE_4 + "," +
                    DatabaseUtilNewEE.ActivityTable.ACTIVITY_5 + "," +
                    DatabaseUtilNewEE.ActivityTable.CONFIDENCE_5 + "," +
                    DatabaseUtilNewEE.ActivityTable.TIME_STAMP + "," +
                    DatabaseUtilNewEE.ActivityTable.TIME_ZONE + "," +
                    DatabaseUtilNewEE.ActivityTable.CREATED + "," +
                    DatabaseUtilNewEE.ActivityTable.ACCURACY + "," +
                    DatabaseUtilNewEE.ActivityTable.LATITUDE + "," +
                    DatabaseUtilNewEE.ActivityTable.LONGITUDE + "," +
                    DatabaseUtilNewEE.ActivityTable.SPEED + "," +
                    DatabaseUtilNewEE.ActivityTable.SIN_LAT + "," +
                    DatabaseUtilNewEE.ActivityTable.COS_LAT + "," +
                    DatabaseUtilNewEE.ActivityTable.SIN_LNG + "," +
                    DatabaseUtilNewEE.ActivityTable.COS_LNG +
                    ") " +
                    "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            // Slots beyond the list size get -1 for both activity and confidence; a list of two
            // fills slots 1 and 2 and writes -1 into slots 3 to 5. Only activity1 is read back by
            // ActivityDataCulling.
            if (probableActivities.size() > 0) {
                statement.bindLong(1, probableActivities.get(0).getType());
                statement.bindLong(2, probableActivities.get(0).getConfidence());
            } else {
                statement.bindLong(1, -1);
                statement.bindLong(2, -1);
            }

            if (probableActivities.size() > 1) {
                statement.bindLong(3, probableActivities.get(1).getType());
                statement.bindLong(4, probableActivities.get(1).getConfidence());
            } else {
                statement.bindLong(3, -1);
                statement.bindLong(4, -1);
            }

            if (probableActivities.size() > 2) {
                statement.bindLong(5, probableActivities.get(2).getType());
                statement.bindLong(6, probableActivities.get(2).getConfidence());
            } else {
                statement.bindLong(5, -1);
                statement.bindLong(6, -1);
            }

            if (probableActivities.size() > 3) {
                statement.bindLong(7, probableActivities.get(3).getType());
                statement.bindLong(8, probableActivities.get(3).getConfidence());
            } else {
                statement.bindLong(7, -1);
                statement.bindLong(8, -1);
            }

            if (probableActivities.size() > 4) {
                statement.bindLong(9, probableActivities.get(4).getType());
                statement.bindLong(10, probableActivities.get(4).getConfidence());
            } else {
                statement.bindLong(9, -1);
                statement.bindLong(10, -1);
            }

            // timestamp is the recognition time in milliseconds, which ActivityDataCulling uses as
            // the activity's time. created is the wall-clock text at storage, used to order the
            // pending rows.
            statement.bindLong(11, result.getTime());
            statement.bindString(12, TimeZone.getTimeZone("Asia/Tokyo").getID());
            statement.bindString(13, DatabaseUtilNewEE.getDateTimeString(date));

            // Missing accuracy or speed is stored as 0 here, while setLocation stores -1 for the
            // same case.
            if (location.hasAccuracy()) {
                statement.bindDouble(14, location.getAccuracy());
            } else {
                statement.bindDouble(14, 0.0);
            }
            statement.bindDouble(15, location.getLatitude());
            statement.bindDouble(16, location.getLongitude());
            if (location.hasSpeed()) {
                statement.bindDouble(17, location.getSpeed());
            } else {
                statement.bindDouble(17, 0.0);
            }
            statement.bindDouble(18, Math.sin(Math.toRadians(location.getLatitude())));
            statement.bindDouble(19, Math.cos(Math.toRadians(location.getLatitude())));
            statement.bindDouble(20, Math.sin(Math.toRadians(location.getLongitude())));
            statement.bindDouble(21, Math.cos(Math.toRadians(location.getLongitude())));

            statement.executeInsert();
        } else {
            // Without a fix this call sees lat and lng both 0 and returns without changes.
            updateTimeLineActivityStart(context);

            Calendar date = DatabaseUtilNewEE.getCurrentTime();
            SQLiteStatement statement = db.compileStatement("INSERT INTO " +
                    DatabaseUtilNewEE.ActivityTable.TABLE_NAME +
                    "(" +
                    DatabaseUtilNewEE.ActivityTable.ACTIVITY_1 + "," +
                    DatabaseUtilNewEE.ActivityTable.CONFIDENCE_1 + "," +
                    DatabaseUtilNewEE.ActivityTable.ACTIVITY_2 + "," +
                    DatabaseUtilNewEE.ActivityTable.CONFIDENCE_2 + "," +
                    DatabaseUtilNewEE.ActivityTable.ACTIVITY_3 + "," +
                    DatabaseUtilNewEE.ActivityTable.CONFIDENCE_3 + "," +
                    DatabaseUtilNewEE.ActivityTable.ACTIVITY_4 + "," +
                    DatabaseUtilNewEE.ActivityTable.CONFIDENCE_4 + "," +
                    DatabaseUtilNewEE.ActivityTable.ACTIVITY_5 + "," +
                    DatabaseUtilNewEE.ActivityTable.CONFIDENCE_5 + "," +
                    DatabaseUtilNewEE.ActivityTable.TIME_STAMP + "," +
                    DatabaseUtilNewEE.ActivityTable.TIME_ZONE + "," +
                    DatabaseUtilNewEE.ActivityTable.CREATED + "," +
                    DatabaseUtilNewEE.ActivityTable.ACCURACY + "," +
                    DatabaseUtilNewEE.ActivityTable.LATITUDE + "," +
                    DatabaseUtilNewEE.ActivityTable.LONGITUDE + "," +
                    DatabaseUtilNewEE.ActivityTable.SPEED + "," +
                    DatabaseUtilNewEE.ActivityTable.SIN_LAT + "," +
                    DatabaseUtilNewEE.ActivityTable.COS_LAT + "," +
                    DatabaseUtilNewEE.ActivityTable.SIN_LNG + "," +
                    DatabaseUtilNewEE.ActivityTable.COS_LNG +
                    ") " +
                    "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            if (probableActivities.size() > 0) {
                statement.bindLong(1, probableActivities.get(0).getType());
                statement.bindLong(2, probableActivities.get(0).getConfidence());
            } else {
                statement.bindLong(1, -1);
                statement.bindLong(2, -1);
            }

            if (probableActivities.size() > 1) {
                statement.bindLong(3, probableActivities.get(1).getType());
                statement.bindLong(4, probableActivities.get(1).getConfidence());
            } else {
                statement.bindLong(3, -1);
                statement.bindLong(4, -1);
            }

            if (probableActivities.size() > 2) {
                statement.bindLong(5, probableActivities.get(2).getType());
                statement.bindLong(6, probableActivities.get(2).getConfidence());
            } else {
                statement.bindLong(5, -1);
                statement.bindLong(6, -1);
            }

            if (probableActivities.size() > 3) {
                statement.bindLong(7, probableActivities.get(3).getType());
                statement.bindLong(8, probableActivities.get(3).getConfidence());
            } else {
                statement.bindLong(7, -1);
                statement.bindLong(8, -1);
            }

            if (probableActivities.size() > 4) {
                statement.bindLong(9, probableActivities.get(4).getType());
                statement.bindLong(10, probableActivities.get(4).getConfidence());
            } else {
                statement.bindLong(9, -1);
                statement.bindLong(10, -1);
            }

            statement.bindLong(11, result.getTime());
            statement.bindString(12, TimeZone.getTimeZone("Asia/Tokyo").getID());
            statement.bindString(13, DatabaseUtilNewEE.getDateTimeString(date));

            // With no fix, all eight numeric columns are 0, so coslat and coslng are also 0,
            // unlike a real (0,0) point, whose cosines would be 1.
            statement.bindDouble(14, 0.0);
            statement.bindDouble(15, 0.0);
            statement.bindDouble(16, 0.0);
            statement.bindDouble(17, 0.0);
            statement.bindDouble(18, 0.0);
            statement.bindDouble(19, 0.0);
            statement.bindDouble(20, 0.0);
            statement.bindDouble(21, 0.0);

            statement.executeInsert();
        }

    }

    /**
     * Stores a derived fix as a location row with timestamp set to the given time and uploaded set
     * to 9. It does not touch the latest fix, the day history or the spike check. Because 9 & 12
     * is 8, such rows never match the & 12 = 0 filters, but 9 & 4 is 0, so they can still be among
     * the three points the spike query reads.
     */
    public static void setLocation(Context context, Location location, long time) {
        SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(context);
        if (db == null) {
            return;
        }


        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO " + DatabaseUtilNewEE.LocationTable.TABLE_NAME + "(");
        if (true) {
            sb.append(DatabaseUtilNewEE.LocationTable.ALTITUDE);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.LATITUDE);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.LONGITUDE);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.COURSE);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.HORIZONTAL_ACCURACY);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.SPEED);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.TIME_STAMP);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.TIME_ZONE);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.CREATED);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.UPLOADED);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.SIN_LAT);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.COS_LAT);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.SIN_LNG);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.COS_LNG);
        }
        sb.append(") ");

        Calendar date = DatabaseUtilNewEE.getCurrentTime();

        //取得が駄目でもdatabaseにInsertするために、初期値入れ
        float accuracy = -1;
        double altitude = -1;
        float bearing_Position = -1;
        float speed = -1;

        if (true) {
            if (location.hasAccuracy()) {
                accuracy = location.getAccuracy();
            }
            if (location.hasAltitude()) {
                altitude = location.getAltitude();
            }
            if (location.hasBearing()) {
                bearing_Position = location.getBearing();
            }
            if (location.hasSpeed()) {
                speed = location.getSpeed();
            }

            // Every value, numeric ones included, is written as quoted text, and the real and
            // integer column affinities turn it back into numbers.
            sb.append(" VALUES(" + "'" + altitude + "' ");
            sb.append("  , '" + location.getLatitude() + "' ");
            sb.append("  , '" + location.getLongitude() + "' ");

            sb.append("  , '" + bearing_Position + "' ");
            sb.append("  , '" + accuracy + "' ");
            sb.append("  , '" + speed + "' ");
            sb.append("  , '" + time + "' ");
            // The zone text is always Asia/Tokyo, whatever the device zone is.
            sb.append("  , '" + TimeZone.getTimeZone("Asia/Tokyo").getID() + "' ");
            sb.append("  , '" + DatabaseUtilNewEE.getDateTimeString(date) + "' ");

            // 9 sets bits 1 and 8, and bit 8 keeps the row out of every uploaded & 12 = 0 lookup.
            sb.append("  , '9' ");        //DatabaseUtilNewEE.LocationTable.UPLOADED

            sb.append("  , '" + Math.sin(Math.toRadians(location.getLatitude())) + "' ");
            sb.append("  , '" + Math.cos(Math.toRadians(location.getLatitude())) + "' ");
            sb.append("  , '" + Math.sin(Math.toRadians(location.getLongitude())) + "' ");
            sb.append("  , '" + Math.cos(Math.toRadians(location.getLongitude())) + "' ");
        }

        sb.append(") ");
        String sql = sb.toString();
        db.beginTransaction();
        db.execSQL(sql);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Main entry for a new fix. The fix becomes the latest fix for the other methods, and its
     * local day is added to the history. It is then stored as a location row flagged 0 with its
     * own fix time, after which the three newest accepted points are checked for a spike.
     */
    public static void setLocation(Context context, Location location) {
        SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(context);
        // Assigned before any early return, so the latest fix is updated even when the database
        // handle or the restriction check stops the row from being written.
        myLocation = location;
        if (db == null) {
            return;
        }
        // When the resource flag is on and RestrictLogsForGDPR reports a restriction, nothing is
        // written: no history day, no location row and no spike check.
        if (context.getResources().getBoolean(R.bool.logRestrictForGDPR)) {
            LogEx.d("DatabaseUtilNewEE: setLocation: RestrictLogsForGDPR: =============");
            if (RestrictLogsForGDPR.restrictLogsForGDPR(context)) {
                return;
            }
        }
        DatabaseUtilNewEE.addTimeLineHistory(context, location.getTime(), TimeZone.getTimeZone("Asia/Tokyo"));

        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO " + DatabaseUtilNewEE.LocationTable.TABLE_NAME + "(");
        if (true) {
            sb.append(DatabaseUtilNewEE.LocationTable.ALTITUDE);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.LATITUDE);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.LONGITUDE);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.COURSE);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.HORIZONTAL_ACCURACY);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.SPEED);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.TIME_STAMP);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.TIME_ZONE);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.CREATED);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.UPLOADED);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.SIN_LAT);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.COS_LAT);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.SIN_LNG);
            sb.append(", ");
            sb.append(DatabaseUtilNewEE.LocationTable.COS_LNG);
        }
        sb.append(") ");

        Calendar date = DatabaseUtilNewEE.getCurrentTime();

        //取得が駄目でもdatabaseにInsertするために、初期値入れ
        float accuracy = -1;
        double altitude = -1;
        float bearing_Position = -1;
        float speed = -1;

        if (true) {
            if (location.hasAccuracy()) {
                accuracy = location.getAccuracy();
            }
            if (location.hasAltitude()) {
                altitude = location.getAltitude();
            }
            if (location.hasBearing()) {
                bearing_Position = location.getBearing();
            }
            if (location.hasSpeed()) {
                speed = location.getSpeed();
            }

            sb.append(" VALUES(" + "'" + altitude + "' ");
            sb.append("  , '" + location.getLatitude() + "' ");
            sb.append("  , '" + location.getLongitude() + "' ");

            sb.append("  , '" + bearing_Position + "' ");
            sb.append("  , '" + accuracy + "' ");
            sb.append("  , '" + speed + "' ");
            // timestamp is the fix's own time in milliseconds, which the spike check and
            // betweenDistance compare; created is the storage time as Tokyo text, used by
            // insertTimeLineActivity.
            sb.append("  , '" + location.getTime() + "' ");
            sb.append("  , '" + TimeZone.getTimeZone("Asia/Tokyo").getID() + "' ");
            sb.append("  , '" + DatabaseUtilNewEE.getDateTimeString(date) + "'");

            // 0 sets no bits, so the row counts as accepted until culling sets bit 4.
            sb.append("  , '0' ");        //DatabaseUtilNewEE.LocationTable.UPLOADED

            sb.append("  , '" + Math.sin(Math.toRadians(location.getLatitude())) + "' ");
            sb.append("  , '" + Math.cos(Math.toRadians(location.getLatitude())) + "' ");
            sb.append("  , '" + Math.sin(Math.toRadians(location.getLongitude())) + "' ");
            sb.append("  , '" + Math.cos(Math.toRadians(location.getLongitude())) + "' ");
        }

        sb.append(") ");
        String sql = sb.toString();
        // The insert and the spike check share one transaction, so the new row and any bit set by
        // LocationCulling are committed together.
        db.beginTransaction();
        db.execSQL(sql);

        //位置情報スパイク除去
        String query =
                "SELECT " +
                        "id,latitude,longitude,timestamp " +
                        "FROM location " +
                        "WHERE horizontal_accuracy <= 100 AND uploaded & 4 = 0 " +
                        "ORDER BY timestamp DESC LIMIT 3";


        Cursor cursor;
        cursor = db.rawQuery(query, null);

        LocationCulling(db, cursor);
        cursor.close();


        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Expects a cursor of id, latitude, longitude and timestamp, newest first. With fewer than
     * three rows it changes nothing and returns true. Otherwise it flags the oldest of the three
     * and returns false when that point is at (0,0), shares its fix time with the middle point, or
     * lies within 2 m of it. If none of these holds, it tests the middle point as a spike, flags
     * it when it is one, and returns false for a spike and true otherwise. Flagging ORs 4 into
     * uploaded.
     */
    static public boolean LocationCulling(SQLiteDatabase db, Cursor cursor) {
        boolean ret = true;
        float[] results = new float[3];
        if (cursor.getCount() >= 3) {
            long[] id = new long[3];
            long[] timestamp = new long[3];
            double[] lat = new double[3];
            double[] lng = new double[3];

            // Index 0 is the newest point and index 2 the oldest.
            cursor.moveToFirst();
            ret = false;

            for (int i = 0; i < 3; i++) {
                id[i] = cursor.getLong(0);
                lat[i] = cursor.getDouble(1);
                lng[i] = cursor.getDouble(2);
                timestamp[i] = cursor.getLong(3);
                cursor.moveToNext();
            }


            //古い2点間の距離が2m以下なら重複点と判断
            Location.distanceBetween(lat[2],
                    lng[2],
                    lat[1],
                    lng[1],
                    results);
            // The three tests run in this order; only the first match flags the oldest point, and
            // at most one row is flagged per call.
            if ((0 == lat[2]) && (0 == lng[2])) {
                String UpdateSql = StringUtil.format(
                        "UPDATE location SET uploaded = uploaded | 4 WHERE id = %d",
                        id[2]);

                db.execSQL(UpdateSql);

                LogEx.d("GPS calling no location id:" + id[2]);
            } else if (timestamp[2] == timestamp[1]) {

                String UpdateSql = StringUtil.format(
                        "UPDATE location SET uploaded = uploaded | 4 WHERE id = %d",
                        id[2]);
                db.execSQL(UpdateSql);
                LogEx.d("GPS calling timestamp id:" + id[2]);
            } else if (results[0] <= 2) {

                String UpdateSql =
                        StringUtil.format("UPDATE location SET uploaded = uploaded | 4 WHERE id = %d", id[2]);
                db.execSQL(UpdateSql);

                LogEx.d("GPS calling distanse id:" + id[2]);
            } else {
                // Projects the three points onto a flat grid with the newest point at the origin,
                // scaling the degree differences by the two factors. Only the turn angle comes
                // from this grid; the speeds below use Location.distanceBetween.
                TimeLineMapPoint map_a = new TimeLineMapPoint(0, 0);
                TimeLineMapPoint map_b = new TimeLineMapPoint((lat[1] - lat[0]) * 110.0, (lng[1] - lng[0]) * 90.0);
                TimeLineMapPoint map_c = new TimeLineMapPoint((lat[2] - lat[0]) * 110.0, (lng[2] - lng[0]) * 90.0);

                // costh is the cosine of the angle at the middle point b between the directions to
                // the newest point a and the oldest point c. A value near 1 means a and c lie in
                // the same direction from b, so the track runs out to b and back. If a and b
                // coincide, len1 is 0, costh is NaN and both turn tests below come out false.
                double dot = (map_a.x - map_b.x) * (map_c.x - map_b.x) + (map_a.y - map_b.y) * (map_c.y - map_b.y);
                double len1 = Math.sqrt((map_a.x - map_b.x) * (map_a.x - map_b.x) + (map_a.y - map_b.y) * (map_a.y - map_b.y));
                double len2 = Math.sqrt((map_c.x - map_b.x) * (map_c.x - map_b.x) + (map_c.y - map_b.y) * (map_c.y - map_b.y));
                double costh = dot / (len1 * len2);

                Location.distanceBetween(lat[2],
                        lng[2],
                        lat[1],
                        lng[1], results);
                // Speeds are in m/s because the timestamps are milliseconds: 50 m over 5,000 ms
                // gives 50 * 1000 / 5000 = 10. nowspeed covers the older segment, c to b, and
                // beforespeed the newer one, b to a. A zero newer gap gives an infinite or NaN
                // float rather than an exception.
                float nowspeed = results[0] * 1000.0f / (timestamp[1] - timestamp[2]);
                Location.distanceBetween(lat[1], lng[1],
                        lat[0], lng[0], results);
                float beforespeed = results[0] * 1000.0f / (timestamp[0] - timestamp[1]);

                // Over 100 m/s on the older segment marks a spike; otherwise the result starts as
                // true, and the tests below can only turn it to false.
                if (nowspeed > 100) {
                    ret = false;
                } else {
                    ret = true;
                }
                float spped_gain = nowspeed - beforespeed;
                // Applies only when the three fixes span under 3,000 ms: a speed change of more
                // than 30 m/s in either direction marks a spike, so 5 m/s followed by 40 m/s (a
                // gain of 35) does.
                if (((timestamp[0] - timestamp[2]) < 3000)) {
                    if ((spped_gain > 30) || (spped_gain < -30)) {
                        ret = false;
                    }
                }


                // Both divisions are integer arithmetic: 15 * 1000 / 3600 is 4 and 40 * 1000 /
                // 3600 is 11, compared against float speeds. A sharper turn back allows less
                // speed: costh above 0.866 with either segment over 4 m/s marks a spike, and costh
                // above 0.342 with either segment over 11 m/s does too.
                if (costh > 0.866 && ((nowspeed > (15 * 1000 / 3600)) || (beforespeed > (15 * 1000 / 3600)))) {
                    ret = false;
                }

                if (costh > 0.342 && ((nowspeed > (40 * 1000 / 3600)) || (beforespeed > (40 * 1000 / 3600)))) {
                    ret = false;
                }

                // Only the middle point is flagged; the oldest and newest points are kept.
                if (false == ret) {
                    String UpdateSql = StringUtil.format(
                            "UPDATE location SET uploaded = uploaded | 4 WHERE id = %d",
                            id[1]);
                    db.execSQL(UpdateSql);

                    LogEx.d("GPS calling spike id:" + id[1]);
                }

            }
        }

        return ret;
    }

    /**
     * Lists the days to show, newest first, as Calendars. Today's Tokyo midnight always comes
     * first, even without history, followed by every history day in descending dayorigin, each in
     * its stored zone. A history day is skipped only when Calendar.equals matches, which compares
     * both the instant and the calendar settings, time zone included.
     */
    public static List<Calendar> getLocationDateList(Context context) {
        List<Calendar> ret = new ArrayList<Calendar>();
        SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(context);

        String query =
                "SELECT * FROM timelinehistory ORDER BY dayorigin DESC";

        Cursor cursor;
        cursor = db.rawQuery(query, null);
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));// 日付を指定
        cal.setTimeInMillis(getStartUtcOfToday());
        ret.add(cal);

        if (cursor.moveToFirst()) {
            do {

                long dayorigin = cursor.getLong(cursor.getColumnIndex("dayorigin"));
                String timezone = cursor.getString(cursor.getColumnIndex("timezone"));
                // The stored zone ID is used as it is; TimeZone.getTimeZone returns GMT for an ID
                // it does not know.
                Calendar cal2 = Calendar.getInstance(TimeZone.getTimeZone(timezone));// 日付を指定
                cal2.setTimeInMillis(dayorigin);
                if (!cal.equals(cal2)) {
                    ret.add(cal2);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return ret;
    }

    /**
     * Hides one day's timeline by adding delete markers, without deleting its rows, and removes
     * that day from the history list. For today, a single marker at now hides everything logged so
     * far. For another day, markers go at its start and one second before the next midnight.
     * getTodayTimeLine for that day then ends with an empty list, and unless another row falls in
     * that final second, the end marker is what getTimeLines finds for the next day, so nothing is
     * carried over.
     */
    public static void deleteLocation(Context context, Calendar date) {
        SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(context);

        // cal holds Tokyo's midnight in the default zone; equals also compares zones, so date must
        // carry the same zone and settings for the today branch to be taken.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getStartUtcOfToday());

        // The marker inserts below go through the same cached handle, so they join this
        // transaction and commit together with the history delete.
        db.beginTransaction();

        if (cal.equals(date)) {
            insertTimeLineDelete(ApplicationShare.getContext(), getCurrentTime());
        } else {
            Calendar now = Calendar.getInstance();

            Calendar date_end = (Calendar) date.clone();
            // Adding one day and then taking away one second gives 23:59:59 of the same day.
            date_end.add(Calendar.DATE, 1);
            date_end.add(Calendar.SECOND, -1);

            insertTimeLineDelete(ApplicationShare.getContext(), date);
            insertTimeLineDelete(ApplicationShare.getContext(), date_end);
        }

        // Only the history row whose dayorigin equals date's instant is removed, so date has to be
        // the day's midnight as listed by getLocationDateList.
        db.delete(DatabaseUtilNewEE.TimeLineHistoryTable.TABLE_NAME,
                DatabaseUtilNewEE.TimeLineHistoryTable.DAY_ORIGIN + " = ?",
                new String[]{String.valueOf(date.getTimeInMillis())});

        db.setTransactionSuccessful();
        db.endTransaction();
    }


    /**
     * Formats in the Calendar's own zone with zero padding, so five past nine and three seconds in
     * the morning ends in 09:05:03. Because the form is fixed, the created and timestamp text
     * columns sort and compare by time as strings.
     */
    public static String getDateTimeString(Calendar datetime) {
        return String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", datetime);
    }

    public static String getCurrentDateTime() {
        return getDateTimeString(getCurrentTime());
    }

    /**
     * Tokyo-zone calendar for an instant, so text made from it by getDateTimeString is Tokyo
     * wall-clock time.
     */
    public static Calendar getTime(long time) {
        Calendar info = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPANESE);
        info.setTimeInMillis(time);
        return info;
    }

    /**
     * Current instant in Tokyo; start, stop, most record inserts and every created value are
     * stamped with it.
     */
    public static Calendar getCurrentTime() {
        return Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPANESE);
    }


    /**
     * Builds a day's list: first the newest movement row or delete marker that starts before the
     * day, which is the state the day began in, then every row of the day from getTodayTimeLine.
     * The carried-over row is left out when it is a delete marker, and null is returned when no
     * handle is available.
     */
    public static ArrayList<TimeLineItem> getTimeLines(Context context, Calendar date) {
        ArrayList<TimeLineItem> tmpList = new ArrayList<TimeLineItem>();

        String query = "SELECT * FROM timeline " +
                "WHERE timestamp_utc < %d AND ( (KOUDOU >= 0 AND KOUDOU <= 4) || (KOUDOU = -1 AND recodeType = -1) ) " +
                "ORDER BY timestamp_utc DESC LIMIT 1";

        query = StringUtil.format(query, date.getTimeInMillis());
        SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(context);
        if (db == null) {
            return null;
        }
        Cursor cursor;
        cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            // The loop body ends in break, so at most the single row from LIMIT 1 is read.
            do {
                TimeLineItem item = new TimeLineItem(cursor);
                if (!isRecordTypeDelete(item)) {
                    tmpList.add(item);
                }
                break;

            } while (cursor.moveToNext());
        }
        cursor.close();

        tmpList.addAll(DatabaseUtilNewEE.getTodayTimeLine(context, date));
        return tmpList;
    }

    /**
     * Returns the rows whose timestamp_utc lies from date to exactly one calendar day later, both
     * ends included, in time and then id order. Each delete marker empties the list collected so
     * far, so only rows after the last marker remain, and a marker at the very end leaves the list
     * empty.
     */
    public static ArrayList<TimeLineItem> getTodayTimeLine(Context context, Calendar date) {
        ArrayList<TimeLineItem> ret = new ArrayList<TimeLineItem>();

        Calendar today = Calendar.getInstance();
        Calendar tomorrow = (Calendar) date.clone();
        tomorrow.add(Calendar.DATE, 1);

        // BETWEEN includes the upper bound, so a row stamped exactly at the next midnight appears
        // in both days.
        String query =
                "SELECT * FROM timeline " +
                        "WHERE timestamp_utc BETWEEN %d AND %d " +
                        "ORDER BY timestamp_utc ASC,id ASC";

        query = StringUtil.format(query, date.getTimeInMillis(), tomorrow.getTimeInMillis());
        SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(context);
        if (db == null) {
            return null;
        }
        Cursor cursor;
        cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                TimeLineItem item = new TimeLineItem(cursor);
                if (isRecordTypeDelete(item)) {
                    ret = new ArrayList<TimeLineItem>();
                } else {
                    ret.add(item);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return ret;
    }

    /**
     * A delete marker needs both -1 values; a row with recodeType -1 and any other koudou is kept
     * as a normal row.
     */
    private static boolean isRecordTypeDelete(TimeLineItem item) {
        return (DatabaseUtilNewEE.KOUDOU_NONE == item.koudou) &&
                (DatabaseUtilNewEE.RECODE_TYPE_DELETE == item.recodeType);
    }

    /**
     * Turns pending activity rows (uploaded null) into timeline rows. Unless edgeNewCreate is set,
     * the newest confirmed timeline row supplies the starting state, its id and its start time.
     * Each change of activity then closes the current span, updating that seeded row the first
     * time and inserting a provisional row after that, and opens a new one. At the end the open
     * span becomes a confirmed row running to now, handled activity rows are marked, the row
     * before a stop is reopened, and unnamed stays are sent for reverse geocoding.
     */
    public static void ActivityDataCulling(Context context, boolean edgeNewCreate) {
        SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(context);
        if (db == null) {
            return;
        }

        // status holds the current activity in DetectedActivity terms; -1 means unknown, and
        // insertTimeLineActivity writes nothing for it.
        int status = DetectedActivity.STILL;
        long beforeTimeStamp = 0;
        long beforeID = -1;
        String timezone = TimeZone.getTimeZone("Asia/Tokyo").getID();

        DetectedActivityChoose dac = new DetectedActivityChoose(context);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        // When edgeNewCreate is true the pass starts with no state, so the first change updates no
        // existing row and the span before it is not written.
        if (!edgeNewCreate) {

            Cursor cursor;
            String query = "SELECT * FROM timeline WHERE isTemporry = 0";
            cursor = db.rawQuery(query, null);
            if (cursor.moveToLast()) {
                // Maps the timeline kind back to the recognition kind; stop, start and placeholder
                // rows become -1.
                switch (cursor.getInt(cursor.getColumnIndex("koudou"))) {
                    case KOUDOU_STAY:
                        status = DetectedActivity.STILL;
                        break;

                    case KOUDOU_WALK:
                        status = DetectedActivity.WALKING;
                        break;

                    case KOUDOU_TRANSPORT:
                        status = DetectedActivity.IN_VEHICLE;
                        break;

                    default:
                        status = -1;
                        break;
                }

                beforeID = cursor.getLong(cursor.getColumnIndex("id"));
                beforeTimeStamp = cursor.getLong(cursor.getColumnIndex("timestamp_utc"));

                float accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
                double lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double lng = cursor.getDouble(cursor.getColumnIndex("longitude"));
                timezone = cursor.getString(cursor.getColumnIndex("timezone"));

                // The seed row is passed to dac in the same form as an activity, ahead of the
                // pending rows.
                dac.add(beforeID, status, beforeTimeStamp, accuracy, lat, lng, timezone);
            }
            cursor.close();
        } else {
            status = -1;
        }

        // Pending rows are those that no start, stop or culling pass has marked; created order is
        // storage order.
        Cursor cursor = db.rawQuery("SELECT * FROM activity WHERE uploaded is null ORDER BY created ASC", null);
        if (cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(cursor.getColumnIndex("id"));
                int activity = cursor.getInt(cursor.getColumnIndex("activity1"));
                long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                float accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
                double lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double lng = cursor.getDouble(cursor.getColumnIndex("longitude"));
                timezone = cursor.getString(cursor.getColumnIndex("timezone"));

                dac.add(id, activity, timestamp, accuracy, lat, lng, timezone);

            } while (cursor.moveToNext());
        }


        long id = -1;
        boolean iUpdate = false;
        // The loop walks whatever items dac holds in mItems after the adds above; each item
        // carries an id, activity, timestamp, accuracy and time zone.
        Iterator<DetectedActivityChoose.DetectesActivityChooser> iterator = dac.mItems.iterator();
        while (iterator.hasNext()) {
            DetectedActivityChoose.DetectesActivityChooser item = iterator.next();
            LogEx.d(StringUtil.format("%d,%s,%d", item.activity, format.format(item.timestamp), item.time / 1000));
            id = item.id;
            long timestamp = item.timestamp;
            // Worked case, taking the items as added: seed stay row 40 started at 10:00, then
            // walking at 10:20 and in-vehicle at 10:30. Walking updates row 40 to 20 minutes,
            // makes it provisional and clears beforeID; in-vehicle then inserts a provisional
            // 10-minute walk row from 10:20. After the loop, a confirmed in-vehicle row from 10:30
            // to now is inserted. A repeated activity, or one outside these three kinds, changes
            // nothing.
            switch (item.activity) {
                case DetectedActivity.STILL:
                    if (status != DetectedActivity.STILL) {
                        // A still item ends the current span only when its accuracy is under 1000;
                        // otherwise it is ignored and the previous activity carries on.
                        if (item.accuracy < 1000.0F) {
                            if (-1 == beforeID) {

                                // Passing isTemporry 1 makes the closed span provisional, so
                                // TimeLineCulling can still merge it away.
                                insertTimeLineActivity(context, status, beforeTimeStamp, timestamp, 1, item.id, item.timeZone);
                            } else {

                                updateTimeLineActivity(context, beforeID, beforeTimeStamp, timestamp, 1);

                                beforeID = -1;
                            }
                            beforeTimeStamp = item.timestamp;

                            iUpdate = true;
                            status = DetectedActivity.STILL;
                        }
                    }
                    break;

                case DetectedActivity.WALKING:
                    if (status != DetectedActivity.WALKING) {
                        if (-1 == beforeID) {
                            insertTimeLineActivity(context, status, beforeTimeStamp, timestamp, 1, item.id, item.timeZone);
                        } else {
                            updateTimeLineActivity(context, beforeID, beforeTimeStamp, timestamp, 1);
                            beforeID = -1;
                        }
                        beforeTimeStamp = item.timestamp;
                        status = DetectedActivity.WALKING;

                        iUpdate = true;
                    }
                    break;

                case DetectedActivity.IN_VEHICLE:
                    if (status != DetectedActivity.IN_VEHICLE) {
                        if (-1 == beforeID) {
                            insertTimeLineActivity(context, status, beforeTimeStamp, timestamp, 1, item.id, item.timeZone);
                        } else {
                            updateTimeLineActivity(context, beforeID, beforeTimeStamp, timestamp, 1);
                            beforeID = -1;
                        }
                        beforeTimeStamp = item.timestamp;
                        status = DetectedActivity.IN_VEHICLE;

                        iUpdate = true;
                    }
                    break;
            }
            // Runs after every item, so a short stay between two moves can be removed as soon as
            // both of its neighbours exist.
            TimeLineCulling(context);
        }
        cursor.close();
        ContentValues cv = new ContentValues();
        cv.put("uploaded", "1");
        // Marks activity rows up to the start of the open span. Later rows stay null and are read
        // again on the next pass, which rebuilds the open span from them. Without a seed and
        // without a change, beforeTimeStamp is 0 and nothing is marked.
        db.update(
                DatabaseUtilNewEE.ActivityTable.TABLE_NAME,
                cv,
                DatabaseUtilNewEE.ActivityTable.TIME_STAMP + " <= ?",
                new String[]{String.format("%d", beforeTimeStamp)});

        long now_timestamp_utc = DatabaseUtilNewEE.getCurrentTime()
                .getTimeInMillis();

        // With a change, the open span becomes a new confirmed row. Without one, the seed row,
        // still confirmed, is stretched to now, and when nothing was seeded beforeID is -1, so the
        // update matches no row.
        if (iUpdate) {
            DatabaseUtilNewEE.insertTimeLineActivity(
                    context,
                    status,
                    beforeTimeStamp,
                    now_timestamp_utc,
                    0,
                    id,
                    timezone);
        } else {
            updateTimeLineActivity(context, beforeID, beforeTimeStamp, now_timestamp_utc, 0);
        }


        int before_t_status = -1;

        // Newest first by the text timestamp, which sorts by time thanks to its fixed format;
        // before_t_status holds the kind of the newer neighbour of the current row.
        cursor = db.rawQuery("SELECT * FROM timeline ORDER BY timestamp DESC", null);
        if (cursor.moveToFirst()) {
            do {

                //停止の直前にある確定値を暫定値に戻す
                if ((before_t_status == KOUDOU_STOP) &&
                        (0 == cursor.getInt(cursor.getColumnIndex("isTemporry")))) {
                    int _id = cursor.getInt(cursor.getColumnIndex("id"));

                    ContentValues values = new ContentValues();
                    // Column names are case-insensitive in SQLite, so istemporry updates
                    // isTemporry. Only the first confirmed row found just below a stop is changed,
                    // and then the scan stops.
                    values.put("istemporry", "1");
                    db.update("timeline", values, "id = ?", new String[]{StringUtil.format("%d", _id)});
                    break;
                }
                before_t_status = cursor.getInt(cursor.getColumnIndex("koudou"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Culls again, because the reopened row may now be provisional.
        TimeLineCulling(context);


        // Stays whose name is still empty are geocoded, up to the ten newest per pass. A row keeps
        // its empty name until its listener writes an address, so a later pass may request it
        // again.
        String query = StringUtil.format("SELECT * FROM timeline WHERE koudou='%d' AND name = '' ORDER BY timestamp DESC LIMIT 10",
                KOUDOU_STAY);
        cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                double lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double lng = cursor.getDouble(cursor.getColumnIndex("longitude"));
                // idx is final so the listener can use it after the cursor has moved on.
                final long idx = (long) cursor.getInt(cursor.getColumnIndex("id"));

                UpdateAddrAsyncTask geocoderTask = new UpdateAddrAsyncTask(context, lat, lng);
                geocoderTask.setListener(new UpdateAddrAsyncTask.UpdateAddrListener() {
                    @Override
                    public void onReverseGeoEncode(Context context, String addr) {
                        SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(context);
                        LogEx.d(addr);

                        db.beginTransaction();
                        // Bound arguments carry the address text and the row id, so quotes in the
                        // address need no escaping.
                        db.execSQL("UPDATE timeline SET name = ? WHERE id = ?", new Object[]{addr, idx});

                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                });
                geocoderTask.execute(new Void[]{null});
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Removes a short stay squeezed between moves. Among the four newest provisional rows with
     * koudou 0 or above (item[0] is the newest), the stay row is deleted when the second row is a
     * stay that lasted under an hour and whose points, from its start to the newest row's start,
     * spread over more than 400 m. The third row's duration is then extended to the newest row's
     * start. Example: walk 10:00, stay 10:20, walk 10:50 with a 600 m spread gives the 10:00 row
     * 50 minutes and deletes the stay.
     */
    private static void TimeLineCulling(Context context) {
        TimeLineItem[] item = new TimeLineItem[4];
        SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(context);
        // Reads and writes run in one transaction; betweenDistance inside it uses the same cached
        // handle.
        db.beginTransaction();

        Cursor cursor;
        cursor = db.rawQuery("SELECT * FROM timeline WHERE koudou >= 0 and isTemporry = 1  ORDER BY timestamp DESC LIMIT 4", null);
        int i = 0;
        if (cursor.moveToFirst()) {
            do {
                item[i++] = new TimeLineItem(cursor);
                // The break stops at four rows, the size of the array.
                if (i >= 4) {
                    break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Three rows are needed so that item[2] exists to take the extended duration.
        if (3 <= i) {
            if ((KOUDOU_STAY == item[1].koudou) &&
                    (400 < DatabaseUtilNewEE.betweenDistance(
                            context,
                            item[1].timestamp.getTime(),
                            item[0].timestamp.getTime()))) {
                // 3600 * 1000 is one hour in milliseconds.
                if (3600 * 1000 > (item[0].timestamp.getTime() - item[1].timestamp.getTime())) {
                    String UpdateSql = StringUtil.format(
                            "UPDATE timeline SET duration = '%d' WHERE id='%d'",
                            ((item[0].timestamp.getTime() - item[2].timestamp.getTime()) / 60L / 1000L),
                            item[2].id
                    );
                    db.execSQL(UpdateSql);

                    String DeleteSql = StringUtil.format(
                            "DELETE FROM timeline WHERE id='%d'",
                            item[1].id
                    );
                    db.execSQL(DeleteSql);

                }
            }
        }

        if (4 == i) {
            if ((item[0].koudou < KOUDOU_STOP) &&
                    (item[1].koudou < KOUDOU_STOP) &&
                    (item[2].koudou < KOUDOU_STOP)) {
                int koudou = item[3].koudou;
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Merges runs of same-kind rows on one day. Among recodeType 0 rows whose text timestamp
     * starts with date, each row with the same koudou as the current run's first row adds its
     * duration to that first row and is deleted. Example: walk 10, walk 5, stay 30 becomes walk
     * 15, stay 30.
     */
    private static void TimeLineCullingEqual(Context context, String date) {
        SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(context);
        db.beginTransaction();

        TimeLineItem status_s = null;

        String query =
                "SELECT * " +
                        "FROM timeline " +
                        "WHERE recodeType = 0 AND substr(timestamp, 0,11) = '%s' " +
                        "ORDER BY timestamp ASC";
        query = StringUtil.format(query, date);

        Cursor cursor;
        cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                if (null == status_s) {
                    status_s = new TimeLineItem(cursor);
                } else {
                    TimeLineItem next_item = new TimeLineItem(cursor);
                    if (next_item.koudou == status_s.koudou) {
                        status_s.duration += next_item.duration;
                        String UpdateSql = StringUtil.format(
                                "UPDATE timeline SET duration = '%d' WHERE id='%d'",
                                status_s.duration,
                                status_s.id
                        );
                        db.execSQL(UpdateSql);

                        String DeleteSql = StringUtil.format(
                                "DELETE FROM timeline WHERE id='%d'",
                                next_item.id
                        );
                        db.execSQL(DeleteSql);

                    } else {
                        status_s = next_item;
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Measures how widely accepted points between two fix times are spread: it grows a
     * LatLngBounds over every point with accuracy under 100 and neither bit 4 nor bit 8 set, then
     * returns the distance in metres between the box's north-east and south-west corners. No
     * points, or a single point, gives 0. This is the box diagonal, not the path length, so a walk
     * out and back along one street gives the distance to the far end.
     */
    public static float betweenDistance(Context context, long startTime, long stopTime) {
        SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(context);
        Cursor cursor;
        LatLngBounds latLngBounds = null;
        // Accuracy here must be strictly under 100, while the other location queries also accept
        // exactly 100; both time bounds are inclusive.
        String query = StringUtil.format("SELECT * FROM location WHERE (uploaded & 12 = 0) AND horizontal_accuracy < 100 AND (timestamp BETWEEN %d AND %d ) ORDER BY timestamp ASC", startTime, stopTime);
        cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                double lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double lng = cursor.getDouble(cursor.getColumnIndex("longitude"));
                LatLng latLng = new LatLng(lat, lng);
                if (null == latLngBounds) {
                    latLngBounds = new LatLngBounds(latLng, latLng);
                } else {
                    latLngBounds = latLngBounds.including(latLng);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        float[] results = new float[3];
        if (null != latLngBounds) {
            Location.distanceBetween(latLngBounds.northeast.latitude, latLngBounds.northeast.longitude,
                    latLngBounds.southwest.latitude, latLngBounds.southwest.longitude, results);
        } else {
            results[0] = 0;
        }
        return results[0];
    }

    public void distance() {
        double lat = 0.0;
        double lng = 0.0;
        long distance = 300;

        double r = 6.371;

        double cos_a = Math.cos(distance / r);
        double lat_ = Math.toRadians(lat);
        double lng_ = Math.toRadians(lng);
        double sin_lat = Math.sin(lat_);
        double cos_lat = Math.cos(lat_);
        double sin_lng = Math.sin(lng_);
        double cos_lng = Math.cos(lng_);

        String distcos = StringUtil.format(
                "(sinlat*%f + coslat*%f*(coslng*%f+sinlng*%f)) AS distcos ",
                sin_lat, cos_lat, cos_lng, sin_lng);
        String where = StringUtil.format("WHERE distcos > %f ", cos_a);
        String limit = StringUtil.format(" LIMIT %d ", 100);
    }

    /**
     * Tokyo midnight of the current day as epoch milliseconds; it is the first entry of
     * getLocationDateList and the today test in deleteLocation.
     */
    public static long getStartUtcOfToday() {
        return getStartUtcOfDayFormUtc(System.currentTimeMillis(), TimeZone.getTimeZone("Asia/Tokyo"));
    }

    public static long getStartUtcOfDayFormUtc(long utcMillis, TimeZone timeZone) {
        return getStartUtcOfDayFormUtcDayOffset(0, utcMillis, timeZone);
    }

    /**
     * setTimeZone after setTimeInMillis keeps the instant and recomputes the fields in the given
     * zone, so midnight is taken there. For Tokyo (UTC+9), 20:00 UTC is 05:00 local the next day,
     * which gives that local midnight, 15:00 UTC. dayOffset moves whole days before the time fields
     * are cleared.
     */
    public static long getStartUtcOfDayFormUtcDayOffset(int dayOffset, long utcMillis, TimeZone timeZone) {
        Calendar ret = Calendar.getInstance();
        ret.setTimeInMillis(utcMillis);
        ret.setTimeZone(timeZone);
        ret.add(Calendar.DAY_OF_MONTH, dayOffset);
        ret.set(Calendar.HOUR_OF_DAY, 0);
        ret.set(Calendar.MINUTE, 0);
        ret.set(Calendar.SECOND, 0);
        ret.set(Calendar.MILLISECOND, 0);
        return ret.getTimeInMillis();
    }

    /**
     * Adds the local day of utcMillis in timeZone to the history unless a row with that zone and
     * midnight already exists. Two fixes at 08:00 and 22:00 Tokyo time share one midnight and
     * produce one row, while the same day recorded in another zone gets a row of its own.
     */
    public static void addTimeLineHistory(Context context, long utcMillis, TimeZone timeZone) {
        String tz = timeZone.getID();
        long cur = DatabaseUtilNewEE.getStartUtcOfDayFormUtc(utcMillis, timeZone);

        SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(context);
        String query = "SELECT * FROM timelinehistory WHERE timezone = '%s' AND dayorigin = %d ORDER BY dayorigin DESC";
        query = StringUtil.format(query, tz, cur);
        Cursor cursor;
        cursor = db.rawQuery(query, null);
        if (!cursor.moveToFirst()) {
            db.beginTransaction();
            String sql = "INSERT INTO timelinehistory (timezone,dayorigin) VALUES('%s',%d)";
            sql = StringUtil.format(sql, tz, cur);
            db.execSQL(sql);

            db.setTransactionSuccessful();
            db.endTransaction();
        }
        cursor.close();
    }

    /**
     * Timeline column names used by insertTimeLine and updateTimeLineMemo; they must match the
     * names spelled out in CREATE_TABLE_TIMELINE.
     */
    private static class TimeLineTable {
        public final static String TABLE_NAME = "timeline";
        public final static String ID = "id";                                //シーケンスNo
        public final static String TIME_STAMP = "timestamp";                    //開始日時
        public final static String TIME_STAMP_2 = "timestamp2";                //無効になった日時
        public final static String KOUDOU = "koudou";                        //動作(行動種別)
        public final static String NAME = "name";                            //名称
        public final static String RECODE_TYPE = "recodeType";                //0:無し , 1:メモ,2:写真
        public final static String TEXT_MAIN = "textMain";
        public final static String PHOTO_AR_ARRAY = "photoArArray";
        public final static String WETHER_NUM = "wetherNum";
        public final static String TIME_ZONE = "timezone";
        public final static String TIME_STAMP_UTC = "timestamp_utc";
        public final static String DURATION = "duration";                    //滞在・移動時間
        public final static String IS_TEMPORRY = "isTemporry";                //0:確定値    ,  1:暫定値
        public final static String ACCURACY = "accuracy";                //データの精度
        public final static String LATITUDE = "latitude";
        public final static String LONGITUDE = "longitude";
        public final static String SPEED = "speed";
        public final static String SIN_LAT = "sinlat";
        public final static String COS_LAT = "coslat";
        public final static String SIN_LNG = "sinlng";
        public final static String COS_LNG = "coslng";
    }

    /**
     * Location column names used to build the setLocation inserts; they must match
     * CREATE_TABLE_LOCATION.
     */
    private static class LocationTable {
        public final static String TABLE_NAME = "location";
        public final static String ID = "id";
        public final static String ALTITUDE = "altitude";                            //デバイスが存在する推定高度 [m]
        public final static String LATITUDE = "latitude";                            //緯度
        public final static String LONGITUDE = "longitude";                            //経度
        public final static String COURSE = "course";                                //進行方向
        public final static String HORIZONTAL_ACCURACY = "horizontal_accuracy";    //水平誤差[m]
        public final static String VERTICAL_ACCURACY = "vertical_accuracy";        //垂直誤差[m]
        public final static String SPEED = "speed";                                //計測時の速度。[m/s]。
        public final static String TIME_STAMP = "timestamp";
        public final static String TIME_ZONE = "timezone";
        public final static String CREATED = "created";                    //実際の日付データ: YYYY-MM-DD HH:MM:SS
        /**
         * Bits used in this file: 4 is set by LocationCulling, and 1 and 8 come from the 9 written
         * by the three-argument setLocation. Lookups require either bits 4 and 8 clear (& 12 = 0)
         * or just bit 4 clear.
         */
        public final static String UPLOADED = "uploaded";                //GPSスパイク値は、アップデート要
        public final static String SIN_LAT = "sinlat";
        public final static String COS_LAT = "coslat";
        public final static String SIN_LNG = "sinlng";
        public final static String COS_LNG = "coslng";
    }

    /**
     * History column names, used by deleteLocation to remove a day.
     */
    private static class TimeLineHistoryTable {
        public final static String TABLE_NAME = "timelinehistory";
        public final static String ID = "id";
        public final static String TIME_ZONE = "timezone";
        public final static String DAY_ORIGIN = "dayorigin";
    }

    /**
     * Activity column names used by setActivity and by the updates that mark rows handled.
     */
    private static class ActivityTable {
        public final static String TABLE_NAME = "activity";
        public final static String ID = "id";                            //シーケンスNo
        public final static String ACTIVITY_1 = "activity1";            //動作1(行動種別)
        public final static String CONFIDENCE_1 = "confidence1";        //動作1の信頼度
        public final static String ACTIVITY_2 = "activity2";            //動作2(行動種別)
        public final static String CONFIDENCE_2 = "confidence2";        //動作2の信頼度
        public final static String ACTIVITY_3 = "activity3";            //動作3(行動種別)
        public final static String CONFIDENCE_3 = "confidence3";        //動作3の信頼度
        public final static String ACTIVITY_4 = "activity4";            //動作4(行動種別)
        public final static String CONFIDENCE_4 = "confidence4";        //動作4の信頼度
        public final static String ACTIVITY_5 = "activity5";            //動作5(行動種別)
        public final static String CONFIDENCE_5 = "confidence5";        //動作5の信頼度
        public final static String TIME_STAMP = "timestamp";
        public final static String TIME_ZONE = "timezone";
        public final static String CREATED = "created";                    //実際の日付データ: YYYY-MM-DD HH:MM:SS
        /**
         * Null while a row is pending; set to 1 once insertTimeLineStart, insertTimeLineStop or
         * ActivityDataCulling has handled it.
         */
        public final static String UPLOADED = "uploaded";
        public final static String ACCURACY = "accuracy";
        public final static String LATITUDE = "latitude";                //緯度
        public final static String LONGITUDE = "longitude";            //経度
        public final static String SPEED = "speed";                    //計測時の速度。[m/s]。
        public final static String SIN_LAT = "sinlat";
        public final static String COS_LAT = "coslat";
        public final static String SIN_LNG = "sinlng";
        public final static String COS_LNG = "coslng";
    }


}
