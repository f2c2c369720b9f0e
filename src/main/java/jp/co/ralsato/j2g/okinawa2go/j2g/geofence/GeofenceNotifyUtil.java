/*
 * Keeps the device's geofences in step with the spots near the user and turns fired geofences into
 * notifications that are not repeated. spotInfoUpdates saves the position and spot count in static
 * fields, builds three service PendingIntents and starts one background task at a time. That task
 * ranks database rows by distance, removes the old geofences and registers new ones: an enter
 * geofence for each spot, an exit geofence around the user for refreshing, and the area geofences.
 * When geofences fire, GeofenceNotify checks each request id against a filter list saved to a file
 * and notifies only for spots not yet in it. The intents, localLocation and refreshDistance stay
 * null or zero until spotInfoUpdates and its task have run.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.os.AsyncTask;

import com.google.android.gms.location.Geofence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppSettingUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DatabaseUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.NotificationChannelUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.NotificationUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.StringUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;
import jp.co.ralsato.j2g.okinawa2go.ui.other.GPSNotifyDialogActivity;
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil;

/***
 * Geofence処理の関連処理 補助機能
 */
public class GeofenceNotifyUtil {

    // GPSプロキシアラートpending intent
    private static PendingIntent mGeofenceSpotPendingIntent;
    /**
     * Target for the paired enter and exit geofences built from
     * GeofenceNotify.mGeofenceHighFrequencyData in areaGeofenceadd.
     */
    private static PendingIntent mGeofenceAreaPendingIntent;
    /**
     * Target for the single exit geofence around the user's position; leaving that circle is the
     * signal to rebuild the spot geofences.
     */
    private static PendingIntent mGeofenceRefreshPendingIntent;
    // 現在位置再取得距離
    private static float refreshDistance;

    private static final String TAG = "GeofenceNotifyUtil: ";
    // 非同期スポット情報取得・更新処理
    private static AsyncTask<Context, Void, Void> asyncProximityAlertRegister;
    // スポット情報取得・更新非同期処理実行中フラグ
    private static volatile boolean isAsyncSpotInfoUpdating;
    // スポット情報取得数指定値
    private static int spotInfoRegisterNum;
    // リフレッシュ時に使う現在の位置情報
    private static Location localLocation;

    // プロキシ・アラートスポット半径リセット基準距離係数
    // "gps_proximity_alert_spot_radius"の係数
    private static final int GPS_PROXIMITY_ALERT_SPOT_RADIUS_RESET_COEFFICIENT = 5;

    /**
     * Name of the file under the app's files directory that holds the serialized ArrayList of
     * filter entries. GeofenceNotify, GeofenceFilterRefresh and GeofenceFilterDelete all read,
     * rewrite or remove this same file.
     */
    private static final String GEOFENCE_FILTER_FILE_NAME = "Geofance.dat";
    // 通知スポット保持数の範囲指定値
    private static int notifyIdCycle = 0;
    /**
     * スポット情報更新
     *
     * @param context  コンテキスト
     * @param location 現在地
     * @param num      スポット情報取得数
     */
    public static synchronized void spotInfoUpdates(final Context context, final Location location, final int num) {
        LogEx.d(TAG + "spotInfoUpdates");

        // The background task reads these static fields instead of taking them as parameters. It
        // uses whatever values are present when it reads them, including at the distance loop near
        // its end.
        localLocation = location;
        spotInfoRegisterNum = num;

        // geofence ペンディングインテント作成
        mGeofenceSpotPendingIntent =
                PendingIntent.getService(context, 0, new Intent(context, GeofenceNotifySpotIntentService.class), PendingIntent.FLAG_MUTABLE);
        // All three intents use request code 0, but each targets a different service class.
        // Because the component is part of Intent equality, they are three distinct
        // PendingIntents, and each can be removed on its own.
        mGeofenceAreaPendingIntent =
                PendingIntent.getService(context, 0, new Intent(context, GeofenceNotifyAreaIntentService.class), PendingIntent.FLAG_MUTABLE);
        mGeofenceRefreshPendingIntent =
                PendingIntent.getService(context, 0, new Intent(context, GeofenceNotifyRefreshIntentService.class), PendingIntent.FLAG_MUTABLE);

        // While a task is running, no second task starts. The new location, count and intents are
        // still stored, but no query is run for them until a later call finds the flag cleared.
        if (!isAsyncSpotInfoUpdating) {
            // 非同期スポット情報取得・更新処理
            initAsyncProximityAlertRegister();
            asyncProximityAlertRegister.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
        }
    }

    /**
     * Gets the current position on a new thread and then calls the synchronized overload. If no
     * position is available, an empty Location is used, whose latitude and longitude are 0.0. The
     * spots are then ranked from that point.
     */
    public static void spotInfoUpdates(final Context context,  final int spotInfoNum) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 現在地
                Location location = LocationUtil.getCurrentLocationWithoutHistory(context);
                if (location == null) {
                    location = new Location("");
                }
                GeofenceNotifyUtil.spotInfoUpdates(context,location,spotInfoNum);
            }
        }).start();
    }

    /**
     * スポット情報登録更新処理
     * （非同期処理：キャンセル有り）
     */
    private static void initAsyncProximityAlertRegister() {
        // Builds a new task on each start, because an AsyncTask instance can run only once. The
        // isCancelled checks inside the loops read this field, which points at the task being
        // built here.
        asyncProximityAlertRegister = new AsyncTask<Context, Void, Void>() {

            @Override
            protected void onPreExecute() {
                isAsyncSpotInfoUpdating = true;
                super.onPreExecute();
            }

            @Override
            protected synchronized Void doInBackground(Context... params) {

                Context context = params[0];

                // Without the shared list, nothing is removed or registered. onPostExecute still
                // runs and clears the busy flag.
                if( GeofenceNotify.mGeofenceNotifyData == null ) return null;

                AppEnvironment environment = new AppEnvironment(context);
                File dbFile = new File(environment.getDatabaseDirPath() + "sqlite3_user.db");
                String dbPath = environment.getDatabaseDirPath() + "sqlite3_user.db";

                SQLiteDatabase sqliteDatabase;
                try {
                    // SQLiteDatabase作成
                    sqliteDatabase = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
                } catch (SQLiteException e) {
                    // DBオープン失敗
                    return null;
                }

                if(!dbFile.exists() || !DatabaseUtil.existFootPrintTable(sqliteDatabase)) {
                    // DB検索失敗
                    sqliteDatabase.close();
                    return null;
                }
                // DB検索OK

                sqliteDatabase.close();
                // The sines and cosines of the current position go into the ORDER BY below. With
                // the row's own sinLatitude, cosLatitude, cosLongitude and sinLongitude columns,
                // the expression is sinφ1·sinφ2 + cosφ1·cosφ2·cos(λ1−λ2), the cosine of the angle
                // between the two points. A row at the user's exact position scores 1, and farther
                // rows score less, so DESC sorts nearest first.
                double sinLatitude = Math.sin( Math.toRadians(localLocation.getLatitude())  );
                double cosLatitude = Math.cos( Math.toRadians(localLocation.getLatitude()) );
                double sinLongitude = Math.sin( Math.toRadians(localLocation.getLongitude()) );
                double cosLongitude = Math.cos( Math.toRadians(localLocation.getLongitude()) );

                StringBuilder sql = new StringBuilder();
                // Selects spot rows (searchable_type 1) that have a footprint of type 2.
                // foot_print_itemid is non-null only for those rows, and spot_gpsnotice carries
                // the spot's GPS notice flag. setGeofenceNotifyData uses both columns to choose
                // the geofence id prefix.
                sql.append("SELECT ")
                        .append("searchable.itemid, searchable.latitude, searchable.longitude,")
                        .append("(SELECT user_db.foot_print.itemid FROM user_db.foot_print WHERE user_db.foot_print.itemid = searchable.itemid AND user_db.foot_print.foot_print_type = 2) as foot_print_itemid,")
                        .append("(SELECT spot.gpsnotice FROM spot WHERE spot.itemid = searchable.itemid) as spot_gpsnotice ")
                        .append("FROM searchable ")
                        .append("WHERE searchable.searchable_type = 1 ")
                        .append("AND ( ")
                        // アプリ内足跡
                        .append("searchable.itemid IN (SELECT user_db.foot_print.itemid FROM user_db.foot_print WHERE user_db.foot_print.foot_print_type = 2)");
                // スポットのGPS通知を使う場合
                if (AppSettingUtil.isUseServiceGpsNotify(context)) {
                    // Spots marked with gpsnotice 1 are included only when the service GPS
                    // notification setting is on. Otherwise only footprinted spots are searched.
                    sql.append(" OR searchable.itemid IN (SELECT spot.itemid FROM spot WHERE spot.gpsnotice = 1)");
                }
                // 現在地に近い順
                sql.append(" )")
                        .append(StringUtil.format(" ORDER BY (sinLatitude*%f + cosLatitude*%f*(cosLongitude*%f+sinLongitude*%f)) DESC ", sinLatitude, cosLatitude, cosLongitude, sinLongitude))
                        .append(StringUtil.format(" LIMIT %d ", spotInfoRegisterNum) );

                // スポット検索
                SQLiteDatabase db =  DatabaseUtil.getDataBase(new AppEnvironment(context));
                // Returning here skips the removal of the old geofences, so the previous
                // registration stays in place.
                if(db == null) return null;
                Cursor cr = db.rawQuery(sql.toString(), null);

                boolean hasRow;
                // Records whether a first row exists. After that, each call to
                // setGeofenceNotifyData reads the current row and returns whether moveToNext found
                // another.
                hasRow = cr.moveToFirst();

                // スポット情報を空にしてから
                GeofenceNotify.mGeofenceNotifyData.clear();
                // geofense削除（登録の前に終わるよう、このスレッドで削除する）
                GeofenceNotifyLocationService.removeGeofense(mGeofenceSpotPendingIntent);
                GeofenceNotifyLocationService.removeGeofense(mGeofenceRefreshPendingIntent);
                GeofenceNotifyLocationService.removeGeofense(mGeofenceAreaPendingIntent);

                // Collects every spot geofence, so they are registered in one addGeofence call
                // after both queries.
                ArrayList<Geofence> list = new ArrayList<>();

                // The same integer resource, multiplied by
                // GPS_PROXIMITY_ALERT_SPOT_RADIUS_RESET_COEFFICIENT, sets the distance at which
                // the notification filter forgets a spot.
                float radius = context.getResources().getInteger(R.integer.gps_proximity_alert_spot_radius);
                // スポット情報を取得できるまで繰り返す
                while(hasRow) {
                    // キャンセル判定
                    if (asyncProximityAlertRegister.isCancelled()) {
                        LogEx.d(TAG + "initAsyncProximityAlertRegister: doInBackground: canselled");
                        break;
                    }
                    // Cancellation is checked before each row. A cancelled run breaks out with a
                    // partial list, and the code below still registers that list and the refresh
                    // geofence.
                    hasRow = setGeofenceNotifyData(context, cr, radius, 0.0, 0.0, list);
                }
                cr.close();

                // 追加API機能を使う場合
                if(context.getResources().getBoolean(R.bool.app_function_list_seasons_info)
                        || context.getResources().getBoolean(R.bool.app_function_contents_map_seasons_info_on_map)
                        || context.getResources().getBoolean(R.bool.app_function_list_gurunavi)
                        || context.getResources().getBoolean(R.bool.app_function_contents_map_gurunavi)
                        || context.getResources().getBoolean(R.bool.app_function_list_jalan)
                        || context.getResources().getBoolean(R.bool.app_function_contents_map_jalan)
                        || context.getResources().getBoolean(R.bool.app_function_list_free_wifi_passport)
                        || context.getResources().getBoolean(R.bool.app_function_eventinfo))
                {

                    // Second query for items in api_searchable that have a type 2 footprint.
                    // spot_gpsnotice is fixed to 0, so every row here gets the "f" prefix. Its
                    // geofence is registered only when app_function_gps_notify_favorite is on. The
                    // rows are still added to the shared data either way.
                    sql = new StringBuilder();

                    // 追加APIの足跡
                    sql.append("SELECT api_searchable.itemid, api_searchable.latitude, api_searchable.longitude,")
                            .append("(SELECT user_db.foot_print.itemid FROM user_db.foot_print WHERE user_db.foot_print.itemid = api_searchable.itemid AND user_db.foot_print.foot_print_type = 2) as foot_print_itemid,")
                            .append(" 0 as spot_gpsnotice ")
                            .append("FROM api_searchable ")
                            .append("WHERE ")
                            .append("( ")
                            // アプリ内足跡
                            .append("api_searchable.itemid IN (SELECT user_db.foot_print.itemid FROM user_db.foot_print WHERE user_db.foot_print.foot_print_type = 2)");
                    sql.append(" )")
                            .append(StringUtil.format(" ORDER BY (sinLatitude*%f + cosLatitude*%f*(cosLongitude*%f+sinLongitude*%f)) DESC ", sinLatitude, cosLatitude, cosLongitude, sinLongitude))
                            .append(StringUtil.format(" LIMIT %d ", spotInfoRegisterNum));

                    // Runs on the same connection as the spot query and uses the same ranking and
                    // the same LIMIT. Up to twice spotInfoRegisterNum spot geofences can therefore
                    // be built.
                    cr = db.rawQuery(sql.toString(), null);
                    hasRow = cr.moveToFirst();

                    // スポット情報を取得できるまで繰り返す
                    while (hasRow) {
                        // キャンセル判定
                        if (asyncProximityAlertRegister.isCancelled()) {
                            LogEx.d(TAG + "initAsyncProximityAlertRegister: doInBackground: canselled（季節情報）");
                            break;
                        }
                        hasRow = setGeofenceNotifyData(context, cr, radius, 0.0, 0.0, list);
                    }
                    cr.close();
                }

                // 登録用geofenseリストがある場合は登録
                if (list.size() != 0 ){
                    // geofense登録
                    GeofenceNotifyLocationService.addGeofence(list,mGeofenceSpotPendingIntent);
                }
                // The list is emptied and reused to hold only the refresh geofence for the second
                // addGeofence call.
                list.clear();
                // Location.distanceBetween writes the distance in metres to results[0] (and
                // bearings to the other slots).
                float [] results = new float[3];
                // 最も遠い登録スポットまでの距離
                float farthest = 0f;
                // After the clear above, the shared list holds the spot entries added by this run.
                // The largest distance to them sets the size of the refresh circle.
                for (GeofenceNotify.GeofenceNotifyData spot : GeofenceNotify.mGeofenceNotifyData) {
                    Location.distanceBetween(localLocation.getLatitude(),localLocation.getLongitude(),spot.latLng.latitude,spot.latLng.longitude,results);
                    farthest = Math.max(farthest, results[0]);
                }
                // 距離の0.666倍をリフレッシュ距離とする
                refreshDistance = farthest*0.666f;

                // リフレッシュする距離に上限をかける
                if ( refreshDistance >= 1000f) refreshDistance = 1000f;
                // Examples: a farthest spot at 900 m gives 599.4 m; one at 2000 m gives 1332 m,
                // which is capped to 1000 m. With no spots the result is 0, which becomes 1 m.
                if ( refreshDistance == 0f)     refreshDistance = 1f;
                // The refresh circle is centred on a freshly fetched position, falling back to
                // 0.0, 0.0. The shared-data entry added below uses localLocation instead, as does
                // isRefreshDistance.
                Location location = LocationUtil.getCurrentLocationWithoutHistory(context);
                // 現在地取得失敗
                if (location == null) {
                    location = new Location("");
                }

                // An exit-only geofence: when the user leaves this circle, the refresh intent
                // fires and a new update can be started from the new position.
                Geofence  geofence   = new Geofence.Builder()
                        .setRequestId("Geofence_Refresh")
                        .setCircularRegion( location.getLatitude(), location.getLongitude(), refreshDistance )
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .build();
                // Type 1 marks the refresh circle, unlike the type 0 entries added for spots.
                GeofenceNotify.mGeofenceNotifyData.add(new GeofenceNotify.GeofenceNotifyData(1,localLocation.getLatitude(),localLocation.getLongitude(),refreshDistance));
                list.add(geofence);
                // リフレッシュ用geofenseを登録
                GeofenceNotifyLocationService.addGeofence(list,mGeofenceRefreshPendingIntent);


                // エリアジオフェンスを登録する
                areaGeofenceadd();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Clearing the flag here lets the next spotInfoUpdates call start a new task.
                isAsyncSpotInfoUpdating = false;
                super.onPostExecute(result);
            }

            @Override
            protected void onCancelled(Void result) {
                // A cancelled task calls onCancelled instead of onPostExecute, so the flag must
                // also be cleared here, or no further update would ever start.
                isAsyncSpotInfoUpdating = false;
                super.onCancelled(result);
            }
        };
    }

    /**
     * データベースからの検索情報をスポット情報リストに突っ込む
     * @param context       コンテキスト
     * @param cr            DBカーソルオブジェクト
     * @param radius        指定半径
     * @param latitude      未使用
     * @param longitude     未使用
     * @param geofenceList  レジスタするgeofenseの情報
     * @return 次のスポットがあるか
     */
    private static boolean setGeofenceNotifyData(Context context, Cursor cr, float radius,double latitude, double longitude, ArrayList<Geofence> geofenceList) {

        // geofenceのIDの先頭に付ける種別
        // g: スポットのGPS通知 f: アプリ内足跡 m: お気に入り
        String geofence_id = "g";

        // 足跡・GPS通知の設定値
        String footPrintItemId = cr.getString(cr.getColumnIndex("foot_print_itemid"));
        // getInt on a NULL column returns 0, so a row with no spot match counts as "no GPS
        // notice". Prefix choice by example: footprint absent and notice 1 gives "g"; footprint
        // present and notice 0 gives "f"; both present gives "m" when the favorite feature is on,
        // and otherwise stays "g".
        int spotGpsNotice      = cr.getInt(cr.getColumnIndex("spot_gpsnotice"));

        if((footPrintItemId == null) && (1 == spotGpsNotice) ){
            // スポットのGPS通知のみ
            geofence_id = "g";
        }else if( (footPrintItemId != null) && (0 == spotGpsNotice) ){
            // アプリ内足跡のみ
            geofence_id = "f";
        }else if (context.getResources().getBoolean(R.bool.app_function_gps_notify_favorite)) {
            // お気に入りを通知
            geofence_id = "m";
        }

        // Logs the request id that will be registered (prefix plus itemid), with the row's
        // coordinates and raw flags.
        LogEx.d(String.format(Locale.US,"GeofenceNotifyUtil: setGeofenceNotifyData: update: itemId:[%s], latitude:[%s], longitude:[%s],"
                        + " foot_print_itemid:[%s], spot_gpsnotice:[%d]",
                geofence_id + cr.getString(cr.getColumnIndex("itemid")),
                String.valueOf(cr.getDouble(cr.getColumnIndex("latitude"))),
                String.valueOf(cr.getDouble(cr.getColumnIndex("longitude"))),
                cr.getString(cr.getColumnIndex("foot_print_itemid")),
                cr.getInt(cr.getColumnIndex("spot_gpsnotice"))));

        // A non-positive radius resource is replaced by 0.1 m before the geofence is built.
        if ( radius <= 0 ) radius=0.1f;

        // The request id is the one-letter prefix plus the itemid, for example "g123".
        // GeofenceNotify later strips the first character to look the item up again, so the prefix
        // must stay exactly one character.
        Geofence  geofence   = new Geofence.Builder()
                .setRequestId(geofence_id + cr.getString( cr.getColumnIndex("itemid") ) )
                .setCircularRegion(cr.getDouble( cr.getColumnIndex("latitude")),  cr.getDouble( cr.getColumnIndex("longitude")), radius )
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
        // Every row is added to the shared data, whether or not its geofence is registered below.
        // That data feeds the refresh distance computed in the task.
        GeofenceNotify.mGeofenceNotifyData.add(new GeofenceNotify.GeofenceNotifyData(0,cr.getDouble( cr.getColumnIndex("latitude")),  cr.getDouble( cr.getColumnIndex("longitude")),radius));
        // "f" geofences are registered only with app_function_gps_notify_favorite on. With it on,
        // every row's geofence is registered.
        if ((!geofence_id.equals("f")) || context.getResources().getBoolean(R.bool.app_function_gps_notify_favorite)) {
            // 登録用のリストに追加
            geofenceList.add(geofence);
        }

        // 次のスポットへ
        return cr.moveToNext();
    }

    /**
     * エリアジオフェンスを登録する
     */
    private static void areaGeofenceadd() {
        // For each high-frequency entry, builds an exit and an enter geofence on the same circle.
        // Example: the third entry (elem 2) gets the ids "Geofence_Area_2exit" and
        // "Geofence_Area_2enter".
        ArrayList<Geofence> list = new ArrayList<>();
        if( GeofenceNotify.mGeofenceHighFrequencyData.size() != 0 ) {
            int elem = 0;
            for (GeofenceNotify.GeofenceNotifyData geofencedata : GeofenceNotify.mGeofenceHighFrequencyData) {
                Geofence geofence = new Geofence.Builder()
                        .setRequestId("Geofence_Area_" + elem + "exit")
                        .setCircularRegion(geofencedata.latLng.latitude, geofencedata.latLng.longitude, geofencedata.radius)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .build();
                list.add(geofence);
                geofence = new Geofence.Builder()
                        .setRequestId("Geofence_Area_" + elem + "enter")
                        .setCircularRegion(geofencedata.latLng.latitude, geofencedata.latLng.longitude, geofencedata.radius)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .build();
                list.add(geofence);

                elem++;
            }
            GeofenceNotifyLocationService.addGeofence(list, mGeofenceAreaPendingIntent);
        }
    }
    /**
     * スポット登録解除します。
     * （新しいスポット登録時に一旦全て解除しています）
     */
    public static void removeProximityAlerts() {
        // Removes all three groups on a new thread, using the intents from the last
        // spotInfoUpdates call. Those fields are null if it never ran.
        new Thread(new Runnable() {
            @Override
            public void run() {
                GeofenceNotifyLocationService.removeGeofense(mGeofenceSpotPendingIntent);

                GeofenceNotifyLocationService.removeGeofense(mGeofenceRefreshPendingIntent);

                GeofenceNotifyLocationService.removeGeofense(mGeofenceAreaPendingIntent);
            }
        }).start();
    }

    /**
     * プロキシアラート登録・更新処理のキャンセル
     */
    public static void cancelProximityAlertRegister() {
        // Only signals the running task. doInBackground notices at its next per-row isCancelled
        // check, and onCancelled then clears the flag.
        if(isAsyncSpotInfoUpdating) {
            asyncProximityAlertRegister.cancel(true);
        }
    }

    /**
     * Handles one fired geofence. A spot notifies only when it is not already in the saved filter
     * list, and it is added to that list. Entries are dropped once the current position is farther
     * than pruneDistance from them, so the same spot can notify again after the user moves away and
     * comes back.
     */
    private static synchronized void GeofenceNotify(Context context,String action,Location location){

        // Any read failure, including a missing file on first use, is logged and replaced by an
        // empty list, so every spot can notify again.
        ArrayList<GeofenceNotifyUtilFilterParams> filterList;
        try {
            FileInputStream   fi = new FileInputStream(context.getFilesDir() + java.io.File.separator + GEOFENCE_FILTER_FILE_NAME);
            try {
                ObjectInputStream oi = new ObjectInputStream(fi);
                filterList = (ArrayList<GeofenceNotifyUtilFilterParams>) oi.readObject();
                oi.close();
            } finally {
                fi.close();
            }
        }
        catch (Exception e) {
            OGLogUtility.OGLog(e.toString());
            filterList = new ArrayList<GeofenceNotifyUtilFilterParams>();
        }

        // Example: a radius resource of 100 gives a prune distance of 500 m. Filter entries
        // farther than that from the current position are forgotten.
        int pruneDistance= context.getResources().getInteger(R.integer.gps_proximity_alert_spot_radius) * GPS_PROXIMITY_ALERT_SPOT_RADIUS_RESET_COEFFICIENT;

        String   Info_message        = "";
        String   Spot_name           = "";
        String   SearchType           = "";
        String   seqId                = "";
        int       Item_flg = 0;

        //DBを検索します。
        Cursor cr = null;
        SQLiteDatabase db =  DatabaseUtil.getDataBase(new AppEnvironment(context));
        if(db != null) {
            // action.substring(1) drops the one-letter prefix added in setGeofenceNotifyData, so
            // "g123" is looked up as itemid "123".
            cr = db.rawQuery("SELECT latitude,longitude,spotname,gpsmessage FROM spot WHERE itemid = ?",
                    new String[]{action.substring(1)});
        }


        if (cr != null) {
            if (cr.moveToFirst()) {
                //範囲外を削除
                for (int index = 0; index < filterList.size(); index++) {
                    GeofenceNotifyUtilFilterParams data = filterList.get(index);
                    // index-- after a removal keeps the loop on the element that shifted into the
                    // freed slot. Without it, that element would be skipped.
                    if (data.getDistanse(location.getLatitude(), location.getLongitude()) > pruneDistance) {
                        //範囲外の物は上限なのでリストから削除します
                        LogEx.d("GeofenceNotify:remove:" + data.getSpotId());
                        filterList.remove(index);
                        index--;
                    }
                }

                //指定のアクション(スポット)が存在するか
                int search = -1;
                // Matches the full request id including the prefix. The same item fired as "g123"
                // and as "f123" is therefore tracked as two separate entries.
                for (int index = 0; index < filterList.size(); index++) {
                    GeofenceNotifyUtilFilterParams filterParams = filterList.get(index);
                    if (filterParams.getSpotId().equals(action)) {
                        //スポット発見
                        search = index;
                        break;
                    }
                }

                if (-1 == search) {
                    //スポットがまだない
                    LogEx.d("GeofenceNotify:add:" + action);
                    GeofenceNotifyUtilFilterParams filterParams = new GeofenceNotifyUtilFilterParams(action, cr.getDouble(0), cr.getDouble(1));
                    filterList.add(filterParams);
                }

                Spot_name = cr.getString(2);
                Info_message = cr.getString(3);
                // Item_flg is -1 only when the id was not in the list, which is the only case that
                // notifies. If no row was found or db was null, it stays 0, so nothing notifies,
                // though the filter file is still rewritten.
                Item_flg = search;

            }
            else
            {
                //スポット情報ではない
                if(context.getResources().getBoolean(R.bool.app_function_list_seasons_info) || context.getResources().getBoolean(R.bool.app_function_contents_map_seasons_info_on_map) ||
                        context.getResources().getBoolean(R.bool.app_function_list_gurunavi) || context.getResources().getBoolean(R.bool.app_function_contents_map_gurunavi) ||
                        context.getResources().getBoolean(R.bool.app_function_list_jalan) || context.getResources().getBoolean(R.bool.app_function_contents_map_jalan) ||
                        context.getResources().getBoolean(R.bool.app_function_list_free_wifi_passport) || context.getResources().getBoolean(R.bool.app_function_eventinfo)) {
                    //追加APIが対象か
                    cr.close();

                    // Reached only when the spot table has no such item and some extra-API feature
                    // is enabled. The same prune, search and add steps then run against
                    // api_searchable.
                    cr = db.rawQuery("SELECT latitude,longitude,title,searchable_type,seqid FROM api_searchable WHERE itemid = ?",
                            new String[]{action.substring(1)});
                    if (cr.moveToFirst()) {
                        //範囲外を削除
                        for (int index = 0; index < filterList.size(); index++) {
                            GeofenceNotifyUtilFilterParams data = filterList.get(index);
                            if (data.getDistanse(location.getLatitude(), location.getLongitude()) > pruneDistance) {
                                //範囲外の物は上限なのでリストから削除します
                                LogEx.d("GeofenceNotify:remove:" + data.getSpotId());
                                filterList.remove(index);
                                index--;
                            }
                        }

                        //指定のアクション(スポット)が存在するか
                        int search = -1;
                        for (int index = 0; index < filterList.size(); index++) {
                            GeofenceNotifyUtilFilterParams filterParams = filterList.get(index);
                            if (filterParams.getSpotId().equals(action)) {
                                //スポット発見
                                search = index;
                                break;
                            }
                        }

                        if (-1 == search) {
                            //スポットがまだない
                            LogEx.d("GeofenceNotify:add:" + action);
                            GeofenceNotifyUtilFilterParams filterParams = new GeofenceNotifyUtilFilterParams(action, cr.getDouble(0), cr.getDouble(1));
                            filterList.add(filterParams);
                        }

                        Spot_name = cr.getString(2);
                        // searchable_type is read as text and decides below which extras the
                        // notification intent carries. Spot rows leave SearchType empty.
                        SearchType = cr.getString(3);
                        seqId = cr.getString(4);
                        Item_flg = search;

                    }
                }
            }
        }

        if( cr!= null)
            cr.close();

        // The list is written back on every call, even when nothing changed. A write failure is
        // only logged, so the next call sees the older file.
        try {
            String filename = context.getFilesDir() + java.io.File.separator + GEOFENCE_FILTER_FILE_NAME;
            FileOutputStream fos = new FileOutputStream(filename);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);

                oos.writeObject(filterList);

                oos.close();
            } finally {
                fos.close();
            }
        }
        catch (Exception e) {
            OGLogUtility.OGLog(e.toString());
        }
        for (GeofenceNotifyUtilFilterParams data : filterList)
        {
            LogEx.d(String.format(Locale.US,"GeofenceNotifyUtilFilter:%s,%f,%f",data.getSpotId(),data.getLatitude(),data.getLongitude()));

        }



        //スポットがなければ通知します
        if (-1 == Item_flg) {
            //通知を発行します

            Intent intent = new Intent(context,GPSNotifyDialogActivity.class);
            //アイテムIDの地点の登録を行う
            intent.putExtra("extraContentsItemId", action);

            //季節情報の時は詳細検索が飛ぶように値を渡す。
            if (!SearchType.equals("") && (Integer.valueOf(SearchType) == 6 || Integer.valueOf(SearchType) == 8)) {
                //季節情報 + イベント情報
                intent.putExtra("extraContentsSeqId", seqId);
                // SearchType is empty for spot rows, so their intents carry only the item id.
                // Types 6 or 8 also carry the seq id and type, while types 3, 5 or 7 carry only
                // the type.
                intent.putExtra("extraContentsSearchType", SearchType);
            } else if(!SearchType.equals("") && (Integer.valueOf(SearchType) == 3 ||
                    Integer.valueOf(SearchType) == 7 || Integer.valueOf(SearchType) == 5)) {
                // グルナビ  じゃらん  無料Wi-Fi
                intent.putExtra("extraContentsSearchType", SearchType);
            }

            // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-activity
            // Context, such as the service that receives geofence events.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // notifyIdCycle + 1000 is used both as this request code and as the notification id. A
            // slot reused after wrapping therefore replaces the older notification and, through
            // FLAG_UPDATE_CURRENT, its intent extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,notifyIdCycle + 1000, intent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);


            /* Notificationの作成 */
            String notification_tlt = "";
            String notification_txt = "";

            //お気に入りの判別
            if (action.substring(0,1).equals("m")) {
                //お気に入り
                if (Info_message.length() == 0) {
                    // For "m" ids, an empty GPS message falls back to the spot name. The format
                    // string then gets the menu6 label, the name and the message. Rows from
                    // api_searchable never set Info_message, so they always take this fallback.
                    Info_message = Spot_name;
                }
                notification_txt = String.format(context.getResources().getString(R.string.gpsnotify_spotinfo_detail_dialog_message), context.getResources().getString(R.string.menu6), Spot_name, Info_message);
            } else if (action.substring(0,1).equals("f")) {
                //足跡
                notification_txt = String.format(context.getResources().getString(R.string.favorites_spotinfo_detail_dialog_message),context.getResources().getString(R.string.menu6),Spot_name);
            } else {
                //それ以外
                if( Info_message.length() == 0 ) {
                    // Same fallback for "g" and other ids. Here the notification text is only the
                    // message.
                    Info_message = Spot_name;
                }
                notification_txt = Info_message;
            }

            notification_tlt = context.getResources().getString(R.string.gps_notification_title);

            /* Notificationの作成・発行 */
            NotificationUtil.showNotification(context,
                    new NotificationUtil().createNotification(context, NotificationChannelUtil.CHANNEL_ID_GPS_NOTIFY, notification_tlt, notification_txt, notification_txt, pendingIntent),
                    notifyIdCycle+ 1000);

            //ID保持数の範囲指定
            notifyIdCycle = notifyIdCycle + 1;
            // Example: with gps_notify_holds 3, the ids cycle through 1000, 1001 and 1002, then
            // return to 1000. At most that many GPS notifications are kept separate.
            if (notifyIdCycle >= context.getResources().getInteger(R.integer.gps_notify_holds)) {
                notifyIdCycle = 0;
            }
            LogEx.d("action:" + action + " entering");
        }

    }

    public static void GeofenceFilterDelete(Context context) {
        try {
            String filename = context.getFilesDir() + java.io.File.separator + GEOFENCE_FILTER_FILE_NAME;
            File file = new File(filename);
            // Removing the file empties the filter, so the next fired geofence for any spot
            // notifies again. A failed delete is not reported by the return value.
            file.delete();
        }
        catch (Exception e) {
            OGLogUtility.OGLog(e.toString());
        }
    }

    // 現在地から範囲外のフィルタ情報を削除します
    static synchronized public void GeofenceFilterRefresh(Context context,Location location){
        // Unlike GeofenceNotify, it checks that the file exists first, so a missing file yields an
        // empty list without a logged exception. It then prunes by the same distance rule and
        // writes the list back.
        ArrayList<GeofenceNotifyUtilFilterParams> filterList;
        try {
            String filename = context.getFilesDir() + java.io.File.separator + GEOFENCE_FILTER_FILE_NAME;
            File file = new File(filename);
            if( file.exists() ) {
                FileInputStream fi = new FileInputStream(filename);
                try {
                    ObjectInputStream oi = new ObjectInputStream(fi);
                    filterList = (ArrayList<GeofenceNotifyUtilFilterParams>) oi.readObject();
                    oi.close();
                } finally {
                    fi.close();
                }
            }
            else
            {
                filterList = new ArrayList<GeofenceNotifyUtilFilterParams>();
            }
        }
        catch (Exception e) {
            OGLogUtility.OGLog(e.toString());
            filterList = new ArrayList<GeofenceNotifyUtilFilterParams>();
        }

        // Uses the same radius-times-coefficient rule as GeofenceNotify, so both places forget a
        // spot at the same distance.
        int pruneDistance= context.getResources().getInteger(R.integer.gps_proximity_alert_spot_radius) * GPS_PROXIMITY_ALERT_SPOT_RADIUS_RESET_COEFFICIENT;

        for (int index = 0; index < filterList.size(); index++) {
            GeofenceNotifyUtilFilterParams data = filterList.get(index);
            if (data.getDistanse(location.getLatitude(), location.getLongitude()) > pruneDistance) {
                //範囲外の物は上限なのでリストから削除します
                LogEx.d("GeofenceNotify:remove:" + data.getSpotId());
                filterList.remove(index);
                index--;
            }
        }

        try {
            String filename = context.getFilesDir() + java.io.File.separator + GEOFENCE_FILTER_FILE_NAME;
            FileOutputStream fos = new FileOutputStream(filename);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);

                oos.writeObject(filterList);

                oos.close();
            } finally {
                fos.close();
            }
        }
        catch (Exception e) {
            OGLogUtility.OGLog(e.toString());
        }
        for (GeofenceNotifyUtilFilterParams data : filterList)
        {
            LogEx.d(String.format(Locale.US,"GeofenceNotifyUtilFilter:&%s,%f,%f",data.getSpotId(),data.getLatitude(),data.getLongitude()));

        }

    }

    // 発生したgeofenceごとに通知処理を行います
    static public void GeofenceNotify(Context context,List<Geofence> geofenceList,Location location){
        // Each fired geofence is handled in list order by its request id. The private method is
        // static synchronized, so the filter file's read-modify-write for one id finishes before
        // the next begins.
        for( Geofence data : geofenceList ) {
            GeofenceNotify(context,data.getRequestId(),location);
        }
    }

    // 前回の位置からリフレッシュ距離以上移動したか
    static public boolean isRefreshDistance(Location nowLocate) {
        // Returns false until a location has been stored. If the task has not yet set
        // refreshDistance, it is 0 and any movement counts. Example: with refreshDistance 600 m, a
        // move of 650 m returns true.
        if( localLocation != null){
            if( nowLocate.distanceTo(localLocation) >= refreshDistance )
                return true;
        }
        return false;
    }
}
