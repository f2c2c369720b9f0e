/*
 * Stores device locations in a local SQLite file named Location.db, and keeps open database
 * handles in a static map keyed by full file path. getDataBase opens and caches a writable handle
 * on first use, and setLocation inserts one row through it. initializeDatabaseInstance closes
 * every cached handle, so the next call reopens them. The time helpers produce the Tokyo-zone
 * wall-clock text stored in the created column.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.text.format.Time;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * データベースユーティリティクラス
 */
public class DatabaseUtilLocation {

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// スタティックフィールド
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private static Map<String,SQLiteDatabase> mDataBase = Collections.synchronizedMap(new HashMap<String,SQLiteDatabase>());

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// スタティックメソッド
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  public static synchronized SQLiteDatabase getDataBase(AppEnvironment appEnv) {
		// The path comes from asking for the database path of a "%s" placeholder and formatting
		// Location.db into it, so every call yields the same key and shares one handle.
		String dbName = appEnv.getContext().getDatabasePath("%s").getPath();
			dbName = StringUtil.format(dbName, "Location.db");
    SQLiteDatabase dataBase = mDataBase.get(dbName);
    // The first call opens the file through MySQLiteOpenHelper, which creates the location table
    // if it is absent. Later calls reuse the cached handle until initializeDatabaseInstance clears
    // the map.
    if(dataBase == null){
      MySQLiteOpenHelper sqliteOpenHelper = new MySQLiteOpenHelper(appEnv.getContext(), dbName);
      dataBase = sqliteOpenHelper.getWritableDatabase();
      mDataBase.put(dbName,dataBase);
    }
    return dataBase;
	}
	/***
	 * データベースインスタンスの初期化
   */
  public static void initializeDatabaseInstance() {
    // Closes every cached handle, then empties the map so getDataBase opens fresh ones. A handle
    // obtained before this call must not be used afterwards.
    Set<String> keySet = mDataBase.keySet();
    Iterator<String> it = keySet.iterator();
    while(it.hasNext()){
      SQLiteDatabase database = mDataBase.get(it.next());
      if(database != null){
        database.close();
      }
    }
    mDataBase.clear();
  }

  public static Time getCurrentTime() {
    long lCurrent = System.currentTimeMillis();//現在の時刻を取得
    Time currentTime = new Time();
    currentTime.set(lCurrent);
    // switchTimezone keeps the same instant and changes only the wall-clock fields to Tokyo time.
    currentTime.switchTimezone("Asia/Tokyo");
    return currentTime;
  }

  /**
   * Gives a zero-padded "year-month-day hour:minute:second" string in the zone the Time currently
   * holds.
   */
  public static String getDateTimeString(Time time) {
    //時刻を取得
    return time.format("%Y-%m-%d %H:%M:%S");
  }

  public static String getCurrentDateTime() {
    return DatabaseUtilLocation.getDateTimeString(getCurrentTime());
  }

  public static void setLocation(final AppEnvironment appEnv, final Location location){
    SQLiteDatabase sdb = DatabaseUtilLocation.getDataBase(appEnv);
    if(sdb == null) {
      return;
    }
    StringBuilder builder = new StringBuilder("INSERT INTO location(altitude, latitude, longitude, course, horizontal_accuracy, speed, timestamp, created, uploaded) ");

    Time currentTime = getCurrentTime();
    // Any value the Location lacks is stored as -1, so readers must treat -1 as absent.
    float accuracy = -1;
    double altitude = -1;
    float course = -1;
    float speed = -1;
    if(location.hasAccuracy()){
      accuracy = location.getAccuracy();
    }
    if(location.hasAltitude()){
      altitude = location.getAltitude();
    }
    if(location.hasBearing()){
      course = location.getBearing();
    }
    if(location.hasSpeed()){
      speed = location.getSpeed();
    }
    // timestamp is whole seconds, since the integer division by 1000 happens before the double cast
    // (1500 ms gives 1.0). created is Tokyo wall-clock time, uploaded starts at 0, and
    // vertical_accuracy is left null.
    builder
        .append(" VALUES('" + altitude + "' ")
        .append("  , '" + location.getLatitude() + "' ")
        .append("  , '" + location.getLongitude() + "' ")
        .append("  , '" + course + "' ")
        .append("  , '" + accuracy + "' ")
        .append("  , '" + speed + "' ")
        .append("  , '" + (double)(currentTime.toMillis(false)/1000) + "' ")
        .append("  , '" + getDateTimeString(currentTime) + "'")
        .append(" , 0) ")
    ;
    // The single insert runs in a transaction. endTransaction in finally commits only if
    // setTransactionSuccessful was reached; otherwise it rolls back and the exception propagates.
    sdb.beginTransaction();
    try {
      sdb.execSQL(builder.toString());
      sdb.setTransactionSuccessful();
    } finally {
      sdb.endTransaction();
    }
  }

  private static class MySQLiteOpenHelper extends SQLiteOpenHelper {
    public MySQLiteOpenHelper(Context context, String name) {
      // Schema version 1. onUpgrade only logs, so raising this number would leave the table
      // unchanged.
      super(context, name, null, 1);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
      LogEx.d("DatabaseUtilLocation:onCreate");
      /**ロガーテーブル作成**/

      db.execSQL("CREATE TABLE location (id integer primary key, altitude real, latitude real, longitude real, course real, horizontal_accuracy real, vertical_accuracy real, speed real, timestamp real,created  text,uploaded  integer)");

    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      LogEx.d("DatabaseUtilLocation:onUpdate:" + oldVersion + "->" + newVersion);
    }
  }

}
