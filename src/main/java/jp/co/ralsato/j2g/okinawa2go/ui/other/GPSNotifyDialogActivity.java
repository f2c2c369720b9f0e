/*
 * Launched with an item id and search type in its extras, this activity opens the detail screen,
 * first asking for confirmation in a dialog when the app is in the foreground. The item id's first
 * character picks the dialog wording, and the remaining characters form the id that is sent on and
 * used to read the title and message from the local spot table, or only the title from
 * api_searchable. Choosing OK reads the search type: type 6 and types 3, 5 and 7 first download
 * detail data and attach it to nextIntent, then start the detail screen and finish in their
 * callbacks, while unmatched types start it at once.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.other;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ActivityTaskStackUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AsyncDownloadJsonData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DatabaseUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.FreeWiFiPassportGetUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.GurunaviGetUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.JalanGetUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.SeasonsInfoGetUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.GurunaviDetailData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.JalanDetailData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.SpotDetailData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.DetailActivity;

import org.json.JSONObject;

public class GPSNotifyDialogActivity extends Activity {
    /**
     * Incoming intent, kept so the OK listener can read the search type and sequence id later.
     */
    Intent currentIntent;
    /**
     * Built once in onCreate and filled by the download callbacks, so extras added asynchronously
     * land on the same intent that is finally started.
     */
    Intent nextIntent;
    /**
     * Raw id including its one-character prefix; every lookup and extra uses substring(1), e.g.
     * "m123" gives "123".
     */
    String extraItemId;
    boolean isStartActivityAlreadyCalled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // アクティビティの起動で起動したIntentを取得します
        currentIntent = getIntent();
        LogEx.d("GPSNotifyDialogActivity:in comming!");
        // インテントを再作成
        nextIntent = new Intent(GPSNotifyDialogActivity.this, DetailActivity.class);
        // 次の画面は最近使ったアプリの一覧に表示しない
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        nextIntent.putExtra("extraIsStartupViaNotification", true);
        // 選択されたコンテンツ情報を使用して画面表示
        extraItemId =
                currentIntent.getStringExtra("extraContentsItemId");
        // Throws if the extra is missing, because substring is called on the result without a null
        // check.
        nextIntent.putExtra("extraContentsItemId", extraItemId.substring(1));

        // The dialog is built only in the foreground; otherwise the else branch forwards straight
        // to the detail screen.
        if (ActivityTaskStackUtil.isAppForeground(GPSNotifyDialogActivity.this)) {
            // build alert dialog
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(GPSNotifyDialogActivity.this);

            String SearchQuery = "SELECT spotname,gpsmessage FROM spot "
                    + "WHERE itemid=? ";
            SQLiteDatabase db = DatabaseUtil.getDataBase(new AppEnvironment(GPSNotifyDialogActivity.this));
            // Only the first row is read, so duplicate itemid rows are ignored.
            Cursor spotCacheCursor = db.rawQuery(SearchQuery, new String[]{extraItemId.substring(1)});
            String jPlaceTitle = "";
            String jPlaceMessage = "";
            int count = spotCacheCursor.getCount();
            if(count != 0){
                spotCacheCursor.moveToFirst();
                jPlaceTitle = spotCacheCursor.getString(0);
                jPlaceMessage = spotCacheCursor.getString(1);
            } else {
                // Fallback when the spot table has no row; it supplies a title only, so
                // jPlaceMessage stays empty.
                String apiQuery = "SELECT title FROM api_searchable "
                        + "WHERE itemid=? ";
                // The first cursor is closed before the variable is reused, otherwise it would
                // stay open.
                spotCacheCursor.close();
                spotCacheCursor = db.rawQuery(apiQuery, new String[]{extraItemId.substring(1)});
                count = spotCacheCursor.getCount();
                if(count != 0){
                    spotCacheCursor.moveToFirst();
                    jPlaceTitle = spotCacheCursor.getString(0);
                }
            }
            // Closes whichever cursor is current, the first or the fallback one.
            spotCacheCursor.close();

            // アイテムIDの先頭文字でダイアログのメッセージを切り替え
            if (extraItemId.substring(0,1).equals("m")) {
                // An empty message is replaced by the title so the format string's third argument
                // is never blank for this prefix.
                if(jPlaceMessage.length() == 0){
                    jPlaceMessage = jPlaceTitle;
                }
                dialogBuilder.setTitle(jPlaceTitle);
                // The format receives three arguments: the menu6 string, the title and the
                // message.
                dialogBuilder.setMessage(getResources().getString(R.string.gpsnotify_spotinfo_detail_dialog_message,
                        getResources().getString(R.string.menu6), jPlaceTitle, jPlaceMessage));
            } else if(extraItemId.substring(0,1).equals("f")){
                dialogBuilder.setTitle(jPlaceTitle);
                // Same format as above, but the message argument is always empty.
                dialogBuilder.setMessage(getResources().getString(R.string.gpsnotify_spotinfo_detail_dialog_message,
                        getResources().getString(R.string.menu6), jPlaceTitle, ""));
            }else {
                dialogBuilder.setTitle(jPlaceTitle);
                // Any other prefix uses a fixed message with no arguments; the title may be empty
                // when neither table had a row.
                dialogBuilder.setMessage(getResources().getString(R.string.gpsnotify_spotinfo_only_detail_dialog_message));
            }

            //　ダイアログのリスナー登録：「キャンセル」が選択された場合
            dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // 同アクティビティを終了
                    dialog.cancel();
                    finish();
                }
            });
            //　ダイアログのリスナー登録：「ＯＫ」が選択された場合
            dialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Arrives as a string and is parsed with Integer.valueOf at each comparison;
                    // null falls through to the plain start in the final else.
                    final String searchType = currentIntent.getStringExtra("extraContentsSearchType");

                    if(searchType != null && Integer.valueOf(searchType) == 6){
                        AppEnvironment appEnv = new AppEnvironment(getApplicationContext());
                        String requestUrl = SeasonsInfoGetUtil.getInstance(getApplicationContext())
                                .createSeasonsInfoSpotDetailUrl(appEnv.getLangCode(),
                                        currentIntent.getStringExtra("extraContentsSeqId"));

                        // Nothing is started here; the detail screen opens only when downloaded()
                        // is called.
                        AsyncDownloadJsonData downloadJsonTask = new AsyncDownloadJsonData(getApplicationContext());
                        downloadJsonTask.setOnCallBack(new AsyncDownloadJsonData.CallBackTask() {
                            @Override
                            public void downloaded(JSONObject jsonItem) {
                                SpotDetailData spotDetailData =
                                        SeasonsInfoGetUtil.getInstance(getApplicationContext()).makeSeasonsInfoSpotData(jsonItem);

                                // Stored as an int on the outgoing intent, although it arrived as
                                // a string.
                                nextIntent.putExtra("extraContentsSearchType", Integer.valueOf(searchType));

                                nextIntent.putExtra("extraSeasonsInfoList", spotDetailData);

                                startActivity(nextIntent);
                                finish();
                            }
                        });
                        // The activity stays open while the download runs; finish comes from the
                        // callback.
                        downloadJsonTask.executeEx(requestUrl);
                    } else if(searchType != null && Integer.valueOf(searchType) == 8){
                        // 何もしない
                    } else if(searchType != null && (Integer.valueOf(searchType) == 3
                            || Integer.valueOf(searchType) == 5
                            || Integer.valueOf(searchType) == 7)) {
                        nextIntent.putExtra("extraContentsSearchType", Integer.valueOf(searchType));
                        // Passes the id without its prefix; the helper attaches the downloaded
                        // data and finishes.
                        startActivityForApiSpot(nextIntent, extraItemId.substring(1), Integer.valueOf(searchType));
                    } else {
                        startActivity(nextIntent);
                        finish();
                    }
                }
            });
            AlertDialog dialog = dialogBuilder.create();
            //　ダイアログがキャンセルされた場合の処理を登録
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Also covers the back key, since only touches outside are blocked from
                    // cancelling below.
                    finish();
                }
            });
            // Tapping outside no longer dismisses the dialog, so the activity is not left without
            // one of the button or cancel paths.
            dialog.setCanceledOnTouchOutside(false);
            //　ダイアログ表示
            dialog.show();
        } else {
            // このアプリ自身が前面に来ていない場合はダイアログを表示しない
            startActivity(nextIntent);
            finish();
        }
    }

    /**
     * Builds a type-specific request URL, runs the nested task, then puts the parsed result under
     * a type-specific extra before starting the intent. Only 3, 5 and 7 have cases; any other type
     * leaves the URL empty.
     */
    private void startActivityForApiSpot(final Intent intent, final String itemId, final int searchableType) {

        AppEnvironment appEnv = new AppEnvironment(getApplicationContext());
        String requestUrl = "";
        // タイプ別にurl取得
        switch (searchableType) {
            // グルナビ
            case 3:
                requestUrl = GurunaviGetUtil.createGurunaviUrl(GPSNotifyDialogActivity.this, appEnv.getLangCode(), itemId);
                break;
            // Free_Wi-Fiパスポート
            case 5:
                requestUrl = FreeWiFiPassportGetUtil.createYolpUrl(getApplicationContext(), appEnv.getLangCode(), itemId);
                break;
            // じゃらん
            case 7:
                requestUrl = JalanGetUtil.createJalanUrl(GPSNotifyDialogActivity.this, itemId);
                break;
        }

        // 取得処理
        GetSpotDataFromAPI getSpotDataFromAPI = new GetSpotDataFromAPI(GPSNotifyDialogActivity.this, searchableType);
        getSpotDataFromAPI.setCallback(new GetSpotDataFromAPI.Callback() {
            @Override
            protected void downloaded(Map<String, JSONObject> downloadMap) {
                // 取得データをセットして詳細画面へ遷移
                switch (searchableType) {
                    // グルナビ
                    case 3:
                        GurunaviDetailData gnvDetailData =
                                GurunaviGetUtil.makeGurunaviData(getApplicationContext(), downloadMap, itemId);
                        // データをセット
                        intent.putExtra("extraGurunaviList", gnvDetailData);
                        break;
                    // Free_Wi-Fiパスポート
                    case 5:
                        JSONObject freeWiFiPassportData = FreeWiFiPassportGetUtil.makeFreeWiFiPassportData(downloadMap, itemId);
                        // データをセット
                        intent.putExtra("extraFreeWiFiPassportList", freeWiFiPassportData.toString());
                        break;
                    // じゃらん
                    case 7:
                        JalanDetailData jalanDetailData =
                                JalanGetUtil.makeJalanData(getApplicationContext(), downloadMap, itemId);
                        // データをセット
                        intent.putExtra("extraJalanList", jalanDetailData);
                        break;
                }

                // Runs for every type, even one that matched no case and attached nothing.
                startActivity(intent);
                finish();
            }
        });
        getSpotDataFromAPI.execute(requestUrl);

    }

    /**
     * Performs one GET on a background thread and parses the open connection with the util
     * matching the search type into a map of JSON objects, which onPostExecute hands to the
     * registered callback.
     */
    private static class GetSpotDataFromAPI extends AsyncTask<String, Void, Map<String,JSONObject>> {
        private static abstract class Callback {
            protected abstract void downloaded(Map<String,JSONObject> result);
        }

        /**
         * Must be set before execute, because onPostExecute calls it without a null check.
         */
        private Callback mCallback;
        private int mSearchableType;

        private final int mReadTimeout;
        private final int mConnectTimeout;

        GetSpotDataFromAPI(Context context, int searchableType) {
            mSearchableType = searchableType;
            // Both timeouts come from the same integer resource and are applied in milliseconds by
            // HttpURLConnection.
            mReadTimeout = context.getResources().getInteger(R.integer.contents_connection_timeout);
            mConnectTimeout = context.getResources().getInteger(R.integer.contents_connection_timeout);
        }

        private void setCallback(Callback callback) {
            mCallback = callback;
        }

        @Override
        protected Map<String,JSONObject> doInBackground(String... requestUrl) {
            // Starts empty and is returned unchanged when the status is not 200, the type matches
            // no case, or an exception occurs.
            Map<String,JSONObject> downloadMap = new LinkedHashMap<>();
            HttpURLConnection con = null;

            try {
                URL url = new URL(requestUrl[0]);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.setReadTimeout(mReadTimeout);
                con.setConnectTimeout(mConnectTimeout);
                con.connect();
                final int status = con.getResponseCode();
                // 取得成功
                if (status == HttpURLConnection.HTTP_OK) {
                    // タイプ別で取得
                    switch (mSearchableType) {
                        // グルナビ
                        case 3:
                            downloadMap = GurunaviGetUtil.getGurunaviObject(con);
                            break;
                        // Free_Wi-Fiパスポート
                        case 5:
                            downloadMap = FreeWiFiPassportGetUtil.getFreeWiFiPassportObject(con);
                            break;
                        // じゃらん
                        case 7:
                            downloadMap = JalanGetUtil.getJalanObject(con);
                            break;
                    }
                }

            } catch (Exception e) {
                // Exceptions are only logged; the caller still receives the map, so the callback
                // runs either way.
                OGLogUtility.OGLog(e.toString());
            } finally {
                if (con != null) {
                    // In finally, so the connection is released on success and on failure alike.
                    con.disconnect();
                }
            }

            return downloadMap;
        }

        @Override
        protected void onPostExecute(Map<String,JSONObject> result) {
            super.onPostExecute(result);

            mCallback.downloaded(result);
        }
    }
}
