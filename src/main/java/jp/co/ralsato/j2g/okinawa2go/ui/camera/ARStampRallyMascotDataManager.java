/*
 * Fetches the stamp-rally mascot definitions as a JSON array from the server using HTTP Basic
 * auth, caches them in a local file, and records the download time in the default
 * SharedPreferences. The cached array is parsed into a map from stamp-rally ID to that course's
 * mascot list, which is sent as a local broadcast under AR_STAMP_RALLY_RECEIVER. downloadJSON
 * limits downloads to one per ten minutes, while loadMascot reads the cache and downloads only
 * when the cache can't be read or parsed. getStampImageURL looks up a single stamp image URL in
 * the cache, and downloadMascotImage loads bitmaps in the background into a map the caller owns.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.camera;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ServerURLUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.StringUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton with only static final fields; all persistent state lives in the cached JSON file
 * and in SharedPreferences, so any instance sees the same data.
 */
public class ARStampRallyMascotDataManager 
{
    // LocalBroadcast用レシーバ識別文字列
    public static final String AR_STAMP_RALLY_RECEIVER = "__ARStampRallyReceiver__";

    // ARStampRallyマスコットJSONファイル名
    private static final String AR_STAMP_RALLY_MASCOT_JSON_FILE_NAME = "ar_stamprally_mascot.json";

    // 最終ダウンロード日時
    private static final String KEY_AR_STAMP_RALLY_MASCOT_LAST_DOWNLOAD_DATE = "keyARStampRallyMascotLastDownloadDate";

    // デバッグログ用プレフィクス
    private static final String TAG = "ARStampRallyMascotDataManager: ";

    // シングルトンインスタンス
    private static final ARStampRallyMascotDataManager singleton = new ARStampRallyMascotDataManager();

    // プライベートコンストラクタ（シングルトン）
    private ARStampRallyMascotDataManager() {
        LogEx.d(TAG + "インスタンス生成");
    }
    // インスタンス取得
    public static ARStampRallyMascotDataManager getInstance() {
        return singleton;
    }

    // ARStampRallyマスコットJSONダウンロードURL取得とダウンロード
    private void downloadJSONWithAsyncTask(final Context con) {
        // A blank URL stops the download before any network task is created.
        String apiUrl = apiUrlString(con);
        if (apiUrl.equals("")) {
            return;
        }
        downloadItemFromURL(con, apiUrl);
    }

    // ARStampRallyマスコットJSONダウンロードURL文字列
    private static String apiUrlString(Context con) {
        // No separator is inserted after the base URL, so it must end with a slash. For example,
        // base "<base>/" with area 3 gives
        // "<base>/resources/3/doc/mascot/ar_stamprally_mascot.json".
        return StringUtil.format("%sresources/%d/doc/mascot/%s",
                ServerURLUtil.getServerBaseUrl(con), ServerURLUtil.getAreaId(con), AR_STAMP_RALLY_MASCOT_JSON_FILE_NAME);
    }

    // URL文字列からARStampRallyマスコットデータをダウンロード
    private void downloadItemFromURL(final Context con, String url) {
        final String userName   = con.getString(R.string.server_basicauth_user_mascot);
        final String pass       = con.getString(R.string.server_basicauth_password_mascot);
        String credentials = userName + ":" + pass;
        // NO_WRAP keeps the Base64 output on one line, because the default flags insert line
        // breaks that would corrupt the Authorization header.
        String encodeString = Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        final String finalEncodeString = encodeString;

        MascotDataManager.DownloadItemFromURL.AsyncTaskCallback callback = new MascotDataManager.DownloadItemFromURL.AsyncTaskCallback() {
            @Override
            public void postExecute(JSONArray downloadItems) {

                // An empty result writes nothing and leaves the stored timestamp unchanged, so the
                // ten-minute cooldown still counts from the last successful download.
                if (downloadItems.length() == 0) {
                    LogEx.d(TAG + "downloadItemFromURL: postExecute: array.length() == 0");
                    return;
                }

                // JSONファイルとして保存
                if (!writeJson(con, downloadItems)) {
                    LogEx.d(TAG + "downloadItemFromURL: writeJson error");
                    return ;
                }
                // 取得日時を保存
                SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(con);
                SharedPreferences.Editor edit = data.edit();
                // Milliseconds since the epoch, which downloadJSON later subtracts from the
                // current time. apply() writes to disk asynchronously.
                edit.putLong(KEY_AR_STAMP_RALLY_MASCOT_LAST_DOWNLOAD_DATE, (new Date()).getTime());
                edit.apply();
                // マスコットデータを書き込んだことを通知する
                if (con instanceof StampRallyARActivity) {
                    HashMap<String, ArrayList<MascotDataManager.MascotData>> arStampRallyMascot =
                            initMascotDataArray(downloadItems);
                    Intent intent = new Intent(AR_STAMP_RALLY_RECEIVER);
                    intent.putExtra("ARStampRallyMascotData", arStampRallyMascot);
                    LocalBroadcastManager.getInstance(con).sendBroadcast(intent);
                }
            }
        };
        MascotDataManager.DownloadItemFromURL downloadItemFromURL =
                new MascotDataManager.DownloadItemFromURL(con, finalEncodeString, callback);
        // The thread-pool executor lets this task run in parallel with other AsyncTasks instead of
        // waiting in the default serial queue.
        downloadItemFromURL.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    // APIを叩く
    public void downloadJSON(Context con) {
        // Each new Throwable records the stack at this point: element 0 is this method and element
        // 1 is its caller, whose name, file and line go into the debug log.
        String thisMethodName = new Throwable().getStackTrace()[0].getMethodName();
        String caller = new Throwable().getStackTrace()[1].getMethodName();
        String caller_file_name = new Throwable().getStackTrace()[1].getFileName();
        int caller_line_num = new Throwable().getStackTrace()[1].getLineNumber();
        caller = String.format("%s [%s:%s]", caller, caller_file_name, caller_line_num);
        LogEx.d(String.format(TAG + "%s: [%s]", thisMethodName, caller));

        // 前回のダウンロード日時を取得
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(con);
        // Long型で取得できなかったら-1で返す
        long prevAccessTime = data.getLong(KEY_AR_STAMP_RALLY_MASCOT_LAST_DOWNLOAD_DATE, -1);
        // 現在日時
        long nowTime = (new Date()).getTime();
        // 前回取得日時から経過した時間（分）を取得
        long diff = (nowTime - prevAccessTime) / (1000 * 60);
        // When nothing has been stored, prevAccessTime is -1, so the logged date is just before
        // the epoch.
        LogEx.d(String.format(TAG + "downloadJSON: prevAccessTime: [%s] diff: [%s分]",
                new Date(prevAccessTime), diff));
        // Elapsed minutes are truncated by integer division. 9 min 59 s gives 9, which skips the
        // download, and 10 min 0 s gives 10, which downloads. If the device clock has moved back
        // before the stored time, diff is negative and downloads stay blocked until the clock
        // passes that time again.
        if (prevAccessTime == -1 || diff >= 10) {
            // クールダウンタイムを経過したもしくは最終ダウンロード日時を取得できない場合ダウンロードを行う
            downloadJSONWithAsyncTask(con);
        }
    }

    // JSONファイルに書き込む
    private boolean writeJson(Context con, JSONArray jsonArray) {
        String fileName = AR_STAMP_RALLY_MASCOT_JSON_FILE_NAME;
        AppEnvironment appEnvironment = new AppEnvironment(con);
        // 指定のパスにディレクトリが存在しない場合は作成する
        String mascotFilePath = appEnvironment.getMascotJsonFilePath();
        // The same path as getMascotJsonFile, so reads and writes always meet at one file. Because
        // the path always contains a slash, getParentFile has a directory to return.
        File mascotJsonFile = new File(String.format("%s/%s", mascotFilePath, fileName));
        File dir = mascotJsonFile.getParentFile();
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return false;
            }
        }
        // Append mode is false, so each download replaces the whole file rather than adding to it.
        try (FileOutputStream fos = new FileOutputStream(mascotJsonFile, false);
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"))) {
            // JSONArray.toString writes the array as a single line with newlines inside strings
            // escaped. This is why loadJsonFile can join lines without separators and still get
            // valid JSON.
            writer.write(jsonArray.toString());
        } catch (Exception e) {
            OGLogUtility.OGLog(TAG + e.toString());
            return false;
        }
        return true;
    }

    // マスコットJSONファイルからデータを読み込んでブロードキャストする
    public void loadMascot(Context con) {
        // The result is null when the file is missing, unreadable, not a JSON array, or malformed
        // in its structure. A valid file with no usable courses gives an empty map, which is still
        // broadcast and does not trigger a download.
        HashMap<String, ArrayList<MascotDataManager.MascotData>> arStampRallyMascot = mascotListFromJson(con);
        if (arStampRallyMascot != null) {
            Intent intent = new Intent(AR_STAMP_RALLY_RECEIVER);
            intent.putExtra("ARStampRallyMascotData", arStampRallyMascot);
            LocalBroadcastManager.getInstance(con).sendBroadcast(intent);
        } else {
            // なければダウンロードも兼ねる
            downloadJSONWithAsyncTask(con);
        }
    }

    // スタンプラリーIDとスポットIDに紐づくスタンプ画像URLを返す
    public String getStampImageURL(Context con, String stampRallyId, String serialCode) {
        // ARStampRallyマスコットデータを読み込み
        HashMap<String, ArrayList<MascotDataManager.MascotData>> arStampRallyMascot = mascotListFromJson(con);
        // The file is read and parsed again on every call, with no in-memory cache.
        if (arStampRallyMascot != null) {
            ArrayList<MascotDataManager.MascotData> filteredMascotList = arStampRallyMascot.get(stampRallyId);
            if (filteredMascotList != null) {
                for (MascotDataManager.MascotData mascotData : filteredMascotList) {
                    // The first entry with a matching spotID wins. Entries without spotID have
                    // itemId "", so a blank serialCode matches them. A null serialCode matches
                    // nothing.
                    if (mascotData.itemId.equals(serialCode)) {
                        return mascotData.stampImageURLString;
                    }
                }
            }
        }
        // "" is returned when there is no cache, no such stamp rally, or no matching spot.
        return "";
    }

    // マスコットJSONファイルからデータを取得
    private JSONArray getMascotJson(Context con) {
        // JSONファイルからデータを読み込む
        // JSONファイルから読み込み
        return loadJsonFile(getMascotJsonFile(con));
    }

    // マスコットJSONファイル
    private File getMascotJsonFile(Context con) {
        AppEnvironment appEnvironment = new AppEnvironment(con);
        String mascotFilePath = appEnvironment.getMascotJsonFilePath();
        return new File(String.format("%s/%s", mascotFilePath, AR_STAMP_RALLY_MASCOT_JSON_FILE_NAME));   // "ar_stamprally_mascot.json"
    }

    // JSONファイルとして読み込む
    private JSONArray loadJsonFile(File stampRallyMascotJsonFile) {
        // A missing file returns null, and mascotListFromJson passes that null on to its callers.
        if (!stampRallyMascotJsonFile.exists()) {
            LogEx.d(TAG + "loadJsonFile: ファイルが存在しない");
            return null;
        }
        try (FileInputStream fis = new FileInputStream(stampRallyMascotJsonFile);
             BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"))) {
            StringBuilder jsonBuff = new StringBuilder();
            String line;
            // readLine drops line terminators. This is harmless here because writeJson stores the
            // array as one line.
            while ((line = reader.readLine()) != null) {
                jsonBuff.append(line);
            }
            LogEx.d(TAG + "loadJsonFile: JSONファイル読み込み 成功");
            // Content that is not a JSON array throws JSONException, which the catch turns into
            // null.
            return new JSONArray(jsonBuff.toString());
        } catch (Exception e) {
            OGLogUtility.OGLog(TAG + e.toString());
            return null;
        }
    }

    // JSONファイルから取得したマスコットをリストにして返す
    private HashMap<String, ArrayList<MascotDataManager.MascotData>> mascotListFromJson(final Context con) {
        // A null array means the cache could not be used, so null is returned and loadMascot falls
        // back to a download.
        JSONArray jsonArray = getMascotJson(con);
        if (jsonArray == null) {
            LogEx.d(TAG + "JSONファイルの取得に失敗");
            return null;
        }
        return initMascotDataArray(jsonArray);
    }

    // 取得元はインターネットだったりローカルファイルだったりするため、それぞれのJSONArrayからデータを読み出す
    private HashMap<String, ArrayList<MascotDataManager.MascotData>> initMascotDataArray(
            JSONArray stampRallyJsonArray) {
        HashMap<String, ArrayList<MascotDataManager.MascotData>> dstMascotList = new HashMap<>();
        try {
            // Each element must be a JSON object. A single non-object element throws, and the
            // whole map is discarded.
            for (int i = 0; i < stampRallyJsonArray.length(); i++) {
                JSONObject stampRallyJson = stampRallyJsonArray.getJSONObject(i);
                JSONObject stampCourse = null;
                if (stampRallyJson.has("StampCourse")) {
                    stampCourse = stampRallyJson.getJSONObject("StampCourse");
                }
                // Courses without StampCourse or with a blank stampRallyID are skipped. That skip
                // also guarantees stampCourse is non-null below.
                String stampRallyId = stampCourse != null ? stampCourse.optString("stampRallyID", "") : "";
                if (stampRallyId.isEmpty()) {
                    continue;
                }
                JSONArray srcMascots = null;
                // A present "Stamp" value that is not an array throws JSONException. A missing
                // "Stamp" key leaves the course out of the map entirely.
                if (stampCourse.has("Stamp")) {
                    srcMascots = stampCourse.getJSONArray("Stamp");
                }
                if (srcMascots != null) {
                    ArrayList<MascotDataManager.MascotData> dstMascotArrayList = new ArrayList<>();
                    for (int j = 0; j < srcMascots.length(); j++) {
                        MascotDataManager.MascotData mascotData = new MascotDataManager.MascotData();
                        // Each stamp field falls back to "" when absent, so later equals
                        // comparisons on these strings never see null.
                        JSONObject srcMascot = srcMascots.getJSONObject(j);
                        // スタンプ取得ID
                        mascotData.itemId = srcMascot.optString("spotID", "");
                        // AR画像URL
                        mascotData.imageURLString = srcMascot.optString("ARurl", "");
                        // AR画像フレームサイズ
                        mascotData.imageFrame = srcMascot.optString("imageFrame", "");
                        // スタンプ画像URL
                        mascotData.stampImageURLString = srcMascot.optString("STAMPurl", "");
                        // 付加画像
                        JSONObject srcExtendImage = srcMascot.optJSONObject("extendImage");
                        // Without an extendImage object the ex* fields are not assigned here.
                        if (srcExtendImage != null) {
                            // URL
                            mascotData.exImageURLString = srcExtendImage.optString("url", "");
                            // フレームサイズ
                            mascotData.exImageFrame = srcExtendImage.optString("imageFrame", "");
                        }
                        dstMascotArrayList.add(mascotData);
                    }
                    // A repeated stampRallyID replaces the list stored by the earlier course.
                    dstMascotList.put(stampRallyId, dstMascotArrayList);
                }
            }
            return dstMascotList;
        } catch (JSONException e) {
            OGLogUtility.OGLog(TAG + e.toString());
        }
        return null;
    }

    // マスコット画像をダウンロード
    public synchronized void downloadMascotImage(final Context con, final String url, final HashMap<String, Bitmap> mascotBitmap,
                                          final MascotDataManager.MascotData mascotData) {
        final String userName   = con.getString(R.string.server_basicauth_user_mascot);
        final String pass       = con.getString(R.string.server_basicauth_password_mascot);
        String credentials = userName + ":" + pass;
        String encodeString = Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        DownloadImageURL.AsyncTaskCallback callback = new DownloadImageURL.AsyncTaskCallback() {
            @Override
            public void postExecute(Bitmap bitmap) {
                // A null bitmap comes from a non-200 response, an undecodable body, or an
                // exception. It leaves both the map and mascotData unchanged.
                if (bitmap == null) {
                    return;
                }
                // The map is keyed by URL, so fetching the same URL again replaces the earlier
                // bitmap.
                mascotBitmap.put(url, bitmap);
                // The URL is checked against the three fields in this order, and only the first
                // match is assigned. If the AR and stamp URLs are equal, only image is set.
                if (url.equals(mascotData.imageURLString)) {
                    mascotData.image = bitmap;
                } else if (url.equals(mascotData.stampImageURLString)) {
                    mascotData.stampImage = bitmap;
                } else if (url.equals(mascotData.exImageURLString)) {
                    mascotData.exImage = bitmap;
                }
            }
        };
        DownloadImageURL downloadImageURL = new DownloadImageURL(con, encodeString, callback);
        downloadImageURL.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    // マスコット画像をダウンロード
    static class DownloadImageURL extends AsyncTask<String, Void, Bitmap> {
        private AsyncTaskCallback mCallback;

        String mEncodeAuthorization;
        int mReadTimeout;
        int mConnectTimeout;

        DownloadImageURL(Context context, String encodeAuthorization, AsyncTaskCallback callback) {
            this.mCallback = callback;
            this.mEncodeAuthorization = encodeAuthorization;
            // Both timeouts use the same resource value, which HttpURLConnection reads as
            // milliseconds.
            this.mReadTimeout = context.getResources().getInteger(R.integer.contents_connection_timeout);
            this.mConnectTimeout = context.getResources().getInteger(R.integer.contents_connection_timeout);
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            Bitmap bitmap = null;
            HttpURLConnection con = null;
            try {
                URL url = new URL(strings[0]);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.setReadTimeout(mReadTimeout);
                con.setConnectTimeout(mConnectTimeout);
                con.setRequestProperty("Authorization", "Basic " + mEncodeAuthorization);
                con.connect();
                int response = con.getResponseCode();
                LogEx.d(TAG + "DownloadImageURL: url: " + url + " response: " + response);
                // Only HTTP 200 is decoded. Any other status returns null, and the finally block
                // still closes the connection.
                if (response == HttpURLConnection.HTTP_OK) {
                    try (BufferedInputStream stream = new BufferedInputStream(con.getInputStream())) {
                        // decodeStream returns null when the body isn't a decodable image.
                        bitmap = BitmapFactory.decodeStream(stream);
                    }
                }
            } catch (Exception e) {
                OGLogUtility.OGLog(TAG + e.toString());
                return null;
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            return bitmap;
        }
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // AsyncTask runs onPostExecute on the main thread, so the callback can update shared
            // objects without its own threading.
            mCallback.postExecute(bitmap);
        }
        public interface AsyncTaskCallback {
            void postExecute(Bitmap bitmap);
        }
    }
}
