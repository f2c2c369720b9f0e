/*
 * Fetches, caches and parses the mascot list for the camera screen, then downloads the images each
 * entry points to. downloadJSON allows a network fetch at most once per ten minutes, using a
 * timestamp kept in default shared preferences. A fetch runs DownloadItemFromURL on the thread
 * pool; its callback writes the array to mascot.json, stores the timestamp and, for a
 * MascotActivity context, broadcasts the parsed list locally under MASCOT_RECEIVER. loadMascot
 * reads that file instead and falls back to a fetch when the file is missing or unreadable. Both
 * paths turn JSON into MascotData through initMascotDataArray, and downloadMascotImage fills each
 * entry's bitmaps through DownloadImageURL using the same Basic credentials.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.camera;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.StringUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MascotDataManager {
    /**
     * Action of the local broadcast that both loadMascot and the download callback send, with the
     * list under the extra "MascotDataList".
     */
    public static final String MASCOT_RECEIVER = "__MascotReceiver__";
    /**
     * Created eagerly when the class loads; the private constructor keeps getInstance the only way
     * to reach it.
     */
    private static final MascotDataManager singleton = new MascotDataManager();
    private static final String MASCOT_JSON_FILE_NAME = "mascot.json";
    /**
     * Holds epoch milliseconds of the last fetch that produced a non-empty array and was written
     * to file; failed fetches leave it unchanged.
     */
    private static final String KEY_MASCOT_LAST_DOWNLOAD_DATE = "keyMascotLastDownloadDate";
    private static final String TAG = "MascotDataManager: ";

    /**
     * One mascot entry: initMascotDataArray fills the text, frame and duration fields plus the
     * inherited latitude and longitude, and downloadMascotImage later sets the bitmaps; the RectF
     * fields are not assigned anywhere in this class.
     */
    public static class MascotData extends ARActivity.AugmentedRealityData implements Serializable {
        public Date durationFrom;
        public Date durationUntil;
        public Bitmap image;
        public Bitmap exImage;
        public Bitmap logoImage;
        public Bitmap stampImage;
        public RectF balloonRect;
        public RectF descriptionRect;
        public RectF exBalloonRect;
        public RectF exDescriptionRect;
        public RectF titleRect;
        public RectF distanceRect;
        public RectF exTitleRect;
        public RectF exDistanceRect;
        public double distance;
        public String imageURLString = "";
        public String imageFrame = "";
        public String titleFrame = "";
        public float titleFontSize = 14;
        public String titleAlignment = "";
        public String titleColor = "";
        public String detailFrame = "";
        public String detailAlignment = "";
        public int detailLine = 3;
        public float detailFontSize = 12;
        public String detailColor = "";
        public String distanceFrame = "";
        public double distanceFontSize;
        public String distanceAlignment = "";
        public String distanceColor = "";
        public String exImageURLString = "";
        public String exImageFrame = "";
        public String exTitleFrame = "";
        public float exTitleFontSize = 14;
        public String exTitleAlignment = "";
        public String exTitleColor = "";
        public String exDetailFrame = "";
        public String exDetailAlignment = "";
        public String exDistanceFrame = "";
        public String exDistanceAlignment = "";
        public String logoImageURL = "";
        public String logoSize = "";
        public String stampImageURLString = "";
        /**
         * Keyed by the language codes found in the entry's "title" object; getMascotTitle picks
         * one of these values.
         */
        private HashMap<String, String> titleList = new HashMap<>();
        private HashMap<String, String> detailList = new HashMap<>();
        /**
         * Cache for the first non-null title resolved, so later calls ignore any change of app
         * language.
         */
        private String mascotTitle;
        private String mascotDetail;
        public int distcosDisp = 0;

        /**
         * Resolves in order: cached value, the entry for the current language, then the "jp"
         * entry. If neither key exists the result is null and is not cached, so the next call
         * looks again. Example: app language "JA" maps to "jp", and "jp" is returned.
         */
        public String getMascotTitle(Context context) {
            if (mascotTitle != null) {
                return mascotTitle;
            } else {
                String lang = getLocale(context);
                if (titleList.containsKey(lang)) {
                    mascotTitle = titleList.get(lang);
                } else {
                    mascotTitle = titleList.get("jp");
                }
                return mascotTitle;
            }
        }

        /**
         * Same lookup and caching as getMascotTitle, but over detailList; a null result is
         * likewise recomputed on every call.
         */
        public String getMascotDetail(Context context) {
            if (mascotDetail != null) {
                return mascotDetail;
            } else {
                String lang = getLocale(context);
                if (detailList.containsKey(lang)) {
                    mascotDetail = detailList.get(lang);
                } else {
                    mascotDetail = detailList.get("jp");
                }
                return mascotDetail;
            }
        }

        private String getLocale(Context context) {
            String lang = new AppEnvironment(context).getLangCode();
            // Lowercases the app code and maps "ja" to "jp", so "JA" gives "jp" and "EN" gives
            // "en"; JSON language keys must therefore be lowercase to match.
            return lang.toLowerCase(Locale.US).equals("ja") ? "jp" : lang.toLowerCase(Locale.US);
        }
    }

    public static MascotDataManager getInstance() {
        return singleton;
    }

    private MascotDataManager() {
        LogEx.d(TAG + "インスタンス生成");
    }

    private void downloadJSONWithAsyncTask(Context context) {
        LogEx.d(TAG + "downloadJSONWithAsyncTask");
        String url = apiUrlString(context);
        if (url.equals("")) {
            return;
        }
        downloadItemFromURL(context, url);
    }

    private static String apiUrlString(Context context) {
        // Builds the list URL from the release server base URL resource and the integer area id
        // resource, inserted into a fixed resource path that ends in mascot.json.
        String url = StringUtil.format("%sresources/%d/doc/mascot/mascot.json", context.getResources().getString(R.string.server_base_url_release), context.getResources().getInteger(R.integer.area_id_release));
        LogEx.d(TAG + "apiUrlString: URL: " + url);
        return url;
    }

    private void downloadItemFromURL(final Context context, String url) {
        // Builds the Basic auth value as "user:password" from string resources, UTF-8 encoded;
        // NO_WRAP keeps Base64 from adding a line break, which would corrupt the header value.
        String userPassword = context.getString(R.string.server_basicauth_user_mascot) + ":" + context.getString(R.string.server_basicauth_password_mascot);
        final String encodeAuthorization = Base64.encodeToString(userPassword.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        DownloadItemFromURL.AsyncTaskCallback callback = new DownloadItemFromURL.AsyncTaskCallback() {
            @Override
            public void postExecute(JSONArray array) {
                // An empty array means either that the fetch failed, since doInBackground returns
                // one on any error, or that the server sent []. Either way the file and timestamp
                // stay as they were, so the next downloadJSON call tries again.
                if (array.length() == 0) {
                    LogEx.d(TAG + "downloadItemFromURL: postExecute: array.length() == 0");
                    return;
                }
                if (!writeJson(context, array)) {
                    LogEx.d(TAG + "downloadItemFromURL: writeJson error");
                    return;
                }
                // Stored only after a successful write, so the ten-minute wait in downloadJSON
                // starts from the last fetch that was actually saved.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong(KEY_MASCOT_LAST_DOWNLOAD_DATE, new Date().getTime());
                editor.apply();
                // Only a MascotActivity receives the parsed list at once; with any other context
                // the fetch just refreshes the cache file for a later loadMascot.
                if (context instanceof MascotActivity) {
                    ArrayList<MascotData> mascotList = MascotDataManager.this.initMascotDataArray(array);
                    Intent intent = new Intent(MASCOT_RECEIVER);
                    intent.putExtra("MascotDataList", mascotList);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        };
        // The thread pool executor lets this fetch run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        new DownloadItemFromURL(context, encodeAuthorization, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * One-shot GET that returns the parsed array. It never returns null: any failure gives an
     * empty JSONArray, which the callback treats as "nothing to save".
     */
    static class DownloadItemFromURL extends AsyncTask<String, Void, JSONArray> {
        private AsyncTaskCallback callback;
        String encodeAuthorization;
        int mReadTimeout;
        int mConnectTimeout;

        DownloadItemFromURL(Context context, String encodeAuthorization, AsyncTaskCallback callback) {
            this.callback = callback;
            this.encodeAuthorization = encodeAuthorization;
            Resources resources = context.getResources();
            // Both timeouts read the same integer resource; HttpURLConnection takes them in
            // milliseconds.
            mReadTimeout = resources.getInteger(R.integer.contents_connection_timeout);
            mConnectTimeout = resources.getInteger(R.integer.contents_connection_timeout);
        }

        @Override
        protected JSONArray doInBackground(String... url) {
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(url[0]).openConnection();
                con.setRequestProperty("Authorization", "Basic " + encodeAuthorization);
                con.setRequestMethod("GET");
                con.setReadTimeout(mReadTimeout);
                con.setConnectTimeout(mConnectTimeout);
                con.connect();
                // The status code is not checked here; HttpURLConnection.getInputStream throws for
                // 4xx and 5xx responses, which ends in the catch below.
                try (BufferedInputStream is = new BufferedInputStream(con.getInputStream());
                     ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
                    byte[] b = new byte[1024];
                    int btyeCount;
                    // Copies the body in chunks of up to 1024 bytes until read returns -1.
                    while ((btyeCount = is.read(b)) != -1) {
                        if (btyeCount > 0) {
                            bo.write(b, 0, btyeCount);
                        }
                    }
                    // The body is decoded as UTF-8 and must be an array at the top level; a JSON
                    // object or malformed text throws and so yields an empty array.
                    return new JSONArray(new String(bo.toByteArray(), "UTF-8"));
                }
            } catch (Exception e) {
                OGLogUtility.OGLog(TAG + e.toString());
                // Every exception, network or parse, is logged and collapsed to an empty array;
                // finally disconnects whether or not the call succeeded.
                return new JSONArray();
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(JSONArray array) {
            super.onPostExecute(array);
            callback.postExecute(array);
        }

        public interface AsyncTaskCallback {
            void postExecute(JSONArray array);
        }
    }

    public void downloadJSON(Context context) {
        // Logs this method's name together with the caller's method, file and line, taken from
        // stack traces.
        LogEx.d(TAG + String.format("%s: [%s]", new Throwable().getStackTrace()[0].getMethodName(), String.format("%s [%s:%s]", new Throwable().getStackTrace()[1].getMethodName(), new Throwable().getStackTrace()[1].getFileName(), new Throwable().getStackTrace()[1].getLineNumber())));
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long prevTime = sp.getLong(KEY_MASCOT_LAST_DOWNLOAD_DATE, -1);
        // Whole minutes since the last save, using integer division. Example: 599,999 ms gives 9,
        // so no fetch happens; 600,000 ms gives 10, so a fetch starts.
        long diffTime = (new Date().getTime() - prevTime) / 60000L;
        LogEx.d(TAG + "downloadJSON: prevAccessTime: [" + String.format("%s] diff: [%s分]", new Date(prevTime), diffTime));
        // 未取得、または前回取得から10分以上経過している場合のみ再取得
        if (prevTime == -1 || diffTime >= 10) {
            downloadJSONWithAsyncTask(context);
        }
    }

    private boolean writeJson(Context context, JSONArray array) {
        // Same path that getMascotJsonFile builds, so writes and reads use one file.
        File file = new File(String.format("%s/%s", new AppEnvironment(context).getMascotJsonFilePath(), MASCOT_JSON_FILE_NAME));
        File dir = file.getParentFile();
        // Creates the directory only if it is missing; a failed mkdirs makes the callback skip the
        // timestamp and broadcast.
        if (!dir.exists() && !dir.mkdirs()) {
            // ディレクトリ作成失敗
            return false;
        }
        // Opening with append=false truncates, so each successful fetch replaces the whole cached
        // array.
        try (FileOutputStream fos = new FileOutputStream(file, false);
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"))) {
            writer.write(array.toString());
            return true;
        } catch (Exception e) {
            OGLogUtility.OGLog(TAG + e.toString());
            return false;
        }
    }

    /**
     * Serves from the cached file when it parses. Otherwise it starts a fetch with no ten-minute
     * check, and that fetch broadcasts only if the context is a MascotActivity.
     */
    public void loadMascot(Context context) {
        ArrayList<MascotData> mascotList = mascotListFromJson(context);
        if (mascotList != null) {
            Intent intent = new Intent(MASCOT_RECEIVER);
            intent.putExtra("MascotDataList", mascotList);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            LogEx.d(TAG + "loadMascot: error");
            downloadJSONWithAsyncTask(context);
        }
    }

    private JSONArray getMascotJson(Context context) {
        return loadJsonFile(getMascotJsonFile(context));
    }

    private File getMascotJsonFile(Context context) {
        return new File(String.format("%s/%s", new AppEnvironment(context).getMascotJsonFilePath(), MASCOT_JSON_FILE_NAME));
    }

    /**
     * Returns null when the file is missing or when reading or JSON parsing throws. readLine drops
     * line breaks, which is harmless here because JSON strings cannot contain raw newlines.
     */
    private JSONArray loadJsonFile(File file) {
        if (!file.exists()) {
            LogEx.d(TAG + "loadJsonFile: ファイルが存在しない");
            return null;
        }
        try (FileInputStream fis = new FileInputStream(file);
             BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"))) {
            StringBuilder builder = new StringBuilder();
            String tempStr;
            while ((tempStr = reader.readLine()) != null) {
                builder.append(tempStr);
            }
            LogEx.d(TAG + "loadJsonFile: JSONファイル読み込み 成功");
            return new JSONArray(builder.toString());
        } catch (Exception e) {
            OGLogUtility.OGLog(TAG + e.toString());
            return null;
        }
    }

    /**
     * Null means either that there is no usable file or that initMascotDataArray rejected an
     * entry; loadMascot treats both the same.
     */
    private ArrayList<MascotData> mascotListFromJson(final Context context) {
        JSONArray json = getMascotJson(context);
        if (json != null) {
            return initMascotDataArray(json);
        } else {
            LogEx.d(TAG + "JSONファイルの取得に失敗");
            return null;
        }
    }

    /**
     * Any JSONException, ParseException or NumberFormatException in one entry throws away the whole list (returns null),
     * which makes loadMascot start a download. When "attribute" is present, "latitude" and
     * "longitude" must be present as strings.
     */
    private ArrayList<MascotData> initMascotDataArray(JSONArray photoFrameJsonArray) {
        ArrayList<MascotData> mascotList = new ArrayList<>();
        try {
            for (int counter = 0; counter < photoFrameJsonArray.length(); counter++) {
                MascotData mascotData = new MascotData();

                JSONObject json = photoFrameJsonArray.getJSONObject(counter);
                // Absent sections stay null and their fields keep defaults; a missing "duration"
                // becomes an empty object so the date fallbacks below still apply.
                JSONObject image = json.has("image") ? json.getJSONObject("image") : null;
                JSONObject exImage = json.has("extendImage") ? json.getJSONObject("extendImage") : null;
                JSONObject jsonAttribute = json.has("attribute") ? json.getJSONObject("attribute") : null;
                JSONObject duration = json.has("duration") ? json.getJSONObject("duration") : new JSONObject();
                JSONObject logo = json.has("logo") ? json.getJSONObject("logo") : null;

                if (jsonAttribute != null) {
                    // Coordinates are read as strings and parsed, so "26.2" becomes 26.2; a
                    // numeric JSON value or a non-numeric string fails the whole list.
                    mascotData.latitude = Double.parseDouble(jsonAttribute.getString("latitude"));
                    mascotData.longitude = Double.parseDouble(jsonAttribute.getString("longitude"));
                    if (jsonAttribute.has("title")) {
                        JSONObject text = jsonAttribute.getJSONObject("title");
                        // Copies every language key of the "title" object into the entry's map,
                        // for example {"jp": ..., "en": ...} gives two entries.
                        Iterator<String> keyIterator = text.keys();
                        HashMap<String, String> hashMap = new HashMap<>();
                        String key;
                        while (keyIterator.hasNext()) {
                            key = keyIterator.next();
                            hashMap.put(key, text.getString(key));
                        }
                        mascotData.titleList.putAll(hashMap);
                    }
                    if (jsonAttribute.has("detail")) {
                        JSONObject text = jsonAttribute.getJSONObject("detail");
                        Iterator<String> keyIterator = text.keys();
                        HashMap<String, String> hashMap = new HashMap<>();
                        String key;
                        while (keyIterator.hasNext()) {
                            key = keyIterator.next();
                            hashMap.put(key, text.getString(key));
                        }
                        mascotData.detailList.putAll(hashMap);
                    }
                    // A missing distance becomes "0" and parses to 0.0; a non-numeric string
                    // throws NumberFormatException and discards the whole list.
                    mascotData.distance = Double.parseDouble(jsonAttribute.optString("distance", "0"));
                }
                // A new formatter is made for each date; a missing bound falls back to a fixed
                // string in the same pattern, and text that does not fit the pattern throws
                // ParseException.
                mascotData.durationFrom = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.JAPAN).parse(duration.optString("from", "1-01-02T00:00:00+0000"));
                mascotData.durationUntil = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.JAPAN).parse(duration.optString("until", "4001-01-02T00:00:00+0000"));
                if (logo != null) {
                    mascotData.logoImageURL = logo.optString("logoURL", "");
                    mascotData.logoSize = logo.optString("logoSize", "");
                }
                // The defaults here match the field initializers, except the colors: "black" and
                // "gray" apply only when "image" exists, and without it the color fields stay "".
                if (image != null) {
                    mascotData.imageURLString = image.optString("url", "");
                    mascotData.imageFrame = image.optString("imageFrame", "");
                    mascotData.titleFrame = image.optString("titleFrame", "");
                    mascotData.titleFontSize = (float) image.optDouble("titleFontSize", 14);
                    mascotData.titleColor = image.optString("titleColor", "black");
                    mascotData.detailFrame = image.optString("detailFrame", "");
                    mascotData.titleAlignment = image.optString("titleAlignment", "");
                    mascotData.detailAlignment = image.optString("detailAlignment", "");
                    mascotData.detailLine = image.optInt("detailLine", 3);
                    mascotData.detailFontSize = (float) image.optDouble("detailFontSize", 12f);
                    mascotData.detailColor = image.optString("detailColor", "black");
                    mascotData.distanceFrame = image.optString("distanceFrame", "");
                    mascotData.distanceFontSize = image.optDouble("distanceFontSize", 12);
                    mascotData.distanceAlignment = image.optString("distanceAlignment", "");
                    mascotData.distanceColor = image.optString("distanceColor", "gray");
                }
                // The extended image reads only frames, alignments, the title font size and the
                // title color; its detail and distance style fields do not exist on MascotData.
                if (exImage != null) {
                    mascotData.exImageURLString = exImage.optString("url", "");
                    mascotData.exImageFrame = exImage.optString("imageFrame", "");
                    mascotData.exTitleFrame = exImage.optString("titleFrame", "");
                    mascotData.exTitleFontSize = (float) exImage.optDouble("titleFontSize", 14);
                    mascotData.exTitleColor = exImage.optString("titleColor", "black");
                    mascotData.exDetailFrame = exImage.optString("detailFrame", "");
                    mascotData.exTitleAlignment = exImage.optString("titleAlignment", "");
                    mascotData.exDetailAlignment = exImage.optString("detailAlignment", "");
                    mascotData.exDistanceFrame = exImage.optString("distanceFrame", "");
                    mascotData.exDistanceAlignment = exImage.optString("distanceAlignment", "");
                }
                mascotList.add(mascotData);
            }
            return mascotList;
        } catch (JSONException | ParseException | NumberFormatException e) {
            OGLogUtility.OGLog(TAG + e.toString());
            return null;
        }
    }

    /**
     * synchronized covers only building and starting the task; the callback runs later on the main
     * thread and writes into the caller's map and mascotData.
     */
    public synchronized void downloadMascotImage(final Context context, final String url, final HashMap<String, Bitmap> mascotBitmap, final MascotData mascotData) {
        String userPassword = context.getString(R.string.server_basicauth_user_mascot) + ":" + context.getString(R.string.server_basicauth_password_mascot);
        final String encodeAuthorization = Base64.encodeToString(userPassword.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        DownloadImageURL.AsyncTaskCallback callback = new DownloadImageURL.AsyncTaskCallback() {
            @Override
            public void postExecute(Bitmap bitmap) {
                // A null bitmap, meaning a failed request, a non-200 status or undecodable data,
                // leaves the map and fields untouched so the caller can request it again.
                if (bitmap == null) {
                    return;
                }
                // Stored in the shared map before field matching, so a URL that matches none of
                // the three fields, such as stampImageURLString, still ends up in the map.
                mascotBitmap.put(url, bitmap);

                // The first matching field wins, so a URL equal to both imageURLString and
                // exImageURLString sets only image.
                if (url.equals(mascotData.imageURLString)) {
                    mascotData.image = bitmap;
                } else if (url.equals(mascotData.exImageURLString)) {
                    mascotData.exImage = bitmap;
                } else if (url.equals(mascotData.logoImageURL)) {
                    mascotData.logoImage = bitmap;
                }
            }
        };
        new DownloadImageURL(context, encodeAuthorization, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Same connection setup and credentials as DownloadItemFromURL, but it checks the status code
     * first and decodes the body as a bitmap.
     */
    static class DownloadImageURL extends AsyncTask<String, Void, Bitmap> {
        String mEncodeAuthorization;
        int mReadTimeout, mConnectTimeout;
        private AsyncTaskCallback mCallback;

        DownloadImageURL(Context context, String encodeAuthorization, AsyncTaskCallback callback) {
            mCallback = callback;
            mEncodeAuthorization = encodeAuthorization;
            Resources resources = context.getResources();
            mReadTimeout = resources.getInteger(R.integer.contents_connection_timeout);
            mConnectTimeout = resources.getInteger(R.integer.contents_connection_timeout);
        }

        @Override
        protected Bitmap doInBackground(String... url) {
            HttpURLConnection conn = null;
            Bitmap bitmap = null;
            try {
                URL u = new URL(url[0]);
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(mReadTimeout);
                conn.setConnectTimeout(mConnectTimeout);
                conn.setRequestProperty("Authorization", "Basic " + mEncodeAuthorization);
                conn.connect();
                int response = conn.getResponseCode();
                LogEx.d(TAG + "DownloadImageURL: url: " + u + " response: " + response);
                // Any status other than 200 returns null without throwing;
                // BitmapFactory.decodeStream also returns null for data it cannot decode.
                if (response == HttpURLConnection.HTTP_OK) {
                    try (BufferedInputStream is = new BufferedInputStream(conn.getInputStream())) {
                        bitmap = BitmapFactory.decodeStream(is);
                    }
                }
            } catch (Exception e) {
                // Exceptions are logged and turned into null, the same failure signal the callback
                // already ignores.
                OGLogUtility.OGLog(TAG + e.toString());
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            mCallback.postExecute(bitmap);
        }

        public interface AsyncTaskCallback {
            void postExecute(Bitmap bitmap);
        }
    }
}
