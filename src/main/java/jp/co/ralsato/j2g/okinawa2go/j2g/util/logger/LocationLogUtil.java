/*
 * Uploads locally stored location fixes to the server as comma-separated lines. sendLog stores the
 * given context and a fresh environment, stops early when the logRestrictForGDPR resource is set
 * and RestrictLogsForGDPR blocks logging, and builds an "attribute" line from app, device and
 * user-setting values. Guarded by a static flag so only one post is in flight, it marks every
 * pending row (uploaded = 0) as uploaded = 1, reads all uploaded = 1 rows into one text block and
 * posts it. Only an HTTP 200 answer deletes the uploaded = 1 rows; otherwise they stay marked and
 * go out again with the next batch. The static helpers use the shared mEnv, which sendLog assigns
 * before calling them.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import androidx.preference.PreferenceManager;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DatabaseUtilLocation;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.InAppLocaleUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ServerURLUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.backgroundhttp.BackgroundHTTPPost;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.backgroundhttp.BackgroundHTTPResult;

public class LocationLogUtil extends AppLogger {

    /** True while a post is waiting for its answer; a new batch is not marked until it ends. */
    private static final AtomicBoolean sPosting = new AtomicBoolean(false);

    /**
     * Flips every pending row to uploaded = 1 inside one transaction, fixing the batch that
     * getLocationLog reads next; rows inserted afterwards stay at 0 and wait for a later call.
     * Nothing happens when no database is returned.
     */
    public static void setUploadedLocation() {
        SQLiteDatabase db = DatabaseUtilLocation.getDataBase(mEnv);
        if (db != null) {
            db.beginTransaction();
            db.execSQL("UPDATE location SET uploaded = 1 WHERE uploaded = 0");
            db.setTransactionSuccessful(); // commitのフラグ
            db.endTransaction(); // transaction実行
        }
    }

    /**
     * Removes every uploaded = 1 row, including rows marked by earlier calls whose post failed and
     * that were resent in this batch.
     */
    public static void deleteUploadedLocation() {
        SQLiteDatabase db = DatabaseUtilLocation.getDataBase(mEnv);
        if (db != null) {
            db.beginTransaction();
            db.execSQL("DELETE FROM location WHERE uploaded = 1");
            db.setTransactionSuccessful(); // commitのフラグ
            db.endTransaction(); // transaction実行
        }
    }

    /**
     * Builds one line per uploaded = 1 row and returns an empty string when there are none. For
     * example, a row with altitude 12, latitude 26.5, longitude 127.9, course 90, accuracy 5,
     * speed 0 gives "location,<id>,12.0,26.5,127.9,90.0,5.0,-1,0.0,<created>,<locale>" and a
     * newline, since Double.toString always prints a decimal part.
     */
    public String getLocationLog(Context context) {
        StringBuilder value = new StringBuilder();
        SQLiteDatabase db = DatabaseUtilLocation.getDataBase(mEnv);
        Cursor cur = db.rawQuery("SELECT * FROM location WHERE uploaded = 1", null);
        for (boolean isEof = cur.moveToFirst(); isEof; isEof = cur.moveToNext()) {
            value.append("location,");
            value.append(getInstallID());
            value.append(",");
            value.append(Double.toString(cur.getDouble(cur.getColumnIndex("altitude"))));
            value.append(",");
            value.append(Double.toString(cur.getDouble(cur.getColumnIndex("latitude"))));
            value.append(",");
            value.append(Double.toString(cur.getDouble(cur.getColumnIndex("longitude"))));
            value.append(",");
            value.append(Double.toString(cur.getDouble(cur.getColumnIndex("course"))));
            value.append(",");
            value.append(Double.toString(cur.getDouble(cur.getColumnIndex("horizontal_accuracy"))));
            value.append(",");
            // The seventh field is the fixed text -1; no column feeds it.
            value.append("-1");
            value.append(",");
            value.append(Double.toString(cur.getDouble(cur.getColumnIndex("speed"))));
            value.append(",");
            value.append(cur.getString(cur.getColumnIndex("created")));
            value.append(",");
            value.append(getLogLocaleFromNativeLocale(InAppLocaleUtil.getLocaleFromPreference(mContext)));
            value.append("\n");
        }
        cur.close();
        return value.toString();
    }

    public void sendLog(Context context) {
        // The context and environment are replaced on each call before anything else, so the
        // static helpers below read the database through this context.
        mContext = context;
        mEnv = new AppEnvironment(mContext);

        // The location check runs only when the resource flag is true; when it blocks, nothing is
        // marked, read or posted, so the rows stay pending.
        if (mContext.getResources().getBoolean(R.bool.logRestrictForGDPR)) {
            LogEx.d("LocationLogUtil: sendLog: RestrictLogsForGDPR: " +
                    "=============");
            if (RestrictLogsForGDPR.restrictLogsForGDPR(mContext)) {
                // 「サーバに送信しない」場合
                // サーバにログを送信しない
                return;
            }
        }

        HashMap<String, String> options = new HashMap<>();
        options.put("udid", getInstallID());
        PackageManager pm = mContext.getPackageManager();
        // versionCode stays 0 when the package lookup fails; the error is written to the OG log
        // file.
        int versionCode = 0;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionCode = packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            OGLogUtility.OGLog(e.toString());
        }
        // SharedPreferenceのインスタンスを取得
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        // ユーザ設定値を取得
        int sexId = sharedPref.getInt("keyUserSettingSex", -1);
        // -1 is the default for a setting never stored; such settings become empty fields below,
        // so the attribute line keeps all its separators, e.g. sex unset and age 3 gives ",,3," in
        // that stretch.
        int ageId = sharedPref.getInt("keyUserSettingAge", -1);
        int countryId = sharedPref.getInt("keyUserSettingCountry", -1);
        int prefId = sharedPref.getInt("keyUserSettingPrefecture", -1);
        String strSexId = "";
        String strAgeId = "";
        String strCountryId = "";
        String strPrefId = "";
        if (sexId != -1 ) {
            strSexId = String.valueOf(sexId);
        }
        if (ageId != -1 ) {
            strAgeId = String.valueOf(ageId);
        }
        if (countryId != -1) {
            strCountryId = String.valueOf(countryId);
        }
        if (prefId != -1) {
            strPrefId = String.valueOf(prefId);
        }

        // The attribute line has eleven comma-separated fields: area ID, version code, SDK level,
        // hardware language, sex, age, country, prefecture, device model, log locale and install
        // ID, ending in a newline.
        options.put("attribute", ServerURLUtil.getAreaId(mContext) + ","
            + versionCode  + ","
            + Build.VERSION.SDK_INT  + ","
            + getHWLanguage() + ","
            + strSexId  + ","
            + strAgeId  + ","
            + strCountryId  + ","
            + strPrefId  + ","
            + Build.MODEL + ","
            + getLogLocaleFromNativeLocale(InAppLocaleUtil.getLocaleFromPreference(mContext))
            + "," + getInstallID() + "\n");

        // postメイン処理
        if (!sPosting.compareAndSet(false, true)) {
            // Another post is still waiting for its answer; this call leaves all rows as they are,
            // and they are picked up by a later call.
            return;
        }
        // Marking before reading makes the batch the newly pending rows plus any rows left marked
        // by a failed earlier post.
        setUploadedLocation();
        String postLog = getLocationLog(mContext);
        // With no rows no post is started, so the flag must be released here or later calls would
        // always return early.
        if (postLog.length() == 0) {
            sPosting.set(false);
        }
        if (postLog.length() != 0) {
            options.put("log", postLog);
            LogEx.d("locationLog:log:" + postLog);
            LogEx.d("locationLog:options:" + options);
            // onPostExecute also runs when the post got no answer (offline), where the listener
            // is skipped, so the flag is released there.
            BackgroundHTTPPost post = new BackgroundHTTPPost(mContext) {
                @Override
                protected void onPostExecute(BackgroundHTTPResult result) {
                    // The finally block clears the flag even when the superclass handling throws.
                    try {
                        super.onPostExecute(result);
                    } finally {
                        sPosting.set(false);
                    }
                }
            };
            String postParam = post.encode( options );
            LogEx.d("locationLog:postParam:" + postParam);
            post.setPostListener(new BackgroundHTTPPost.BackgroundPostPostListener() {
                @Override
                public boolean BackgroundPostPostCallback(BackgroundHTTPResult result) {
                    // Any answer other than 200 leaves the rows marked uploaded = 1, so they are
                    // sent again on the next call.
                    if (HttpURLConnection.HTTP_OK == result.response) {
                        LogEx.d("Location Log Updated.");

                        /* 送信済みの位置情報を削除 */
                        deleteUploadedLocation();
                    }
                    return true;
                }
            });
            // Arguments are the upload URL built from the server base URL, the encoded body and an
            // empty third string.
            post.execute(new String[]{ServerURLUtil.getServerBaseUrl(context) + "uploadlog.php",
                                                    postParam, ""});
        }
    }
}
