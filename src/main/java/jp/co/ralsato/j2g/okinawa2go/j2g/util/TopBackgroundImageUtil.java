/*
 * Keeps the top-screen and topic-screen background images in step with a server API and tells
 * listeners when to redraw. The automatic path takes the device location, fetches a JSON
 * description, compares it with the saved auto.json, and then reuses the stored images, downloads
 * new ones, or falls back to the manual selection. The manual path reuses manual.json and
 * downloads its images only when the top image file is missing. All JSON and image files share one
 * directory from AppEnvironment, and getBackgroundImageBitmap reads the images back, preferring
 * auto over manual.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.BackgroundImageData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances carry only the two download flags, so both images of one refresh must be started from
 * the same instance; the static helpers touch only files and broadcasts.
 */
public class TopBackgroundImageUtil {

    private static final String TAG = "TopBackgroundImageUtil: ";

    /**
     * 背景画像表示モード：自動.
     */
    public static final int MODE_AUTO = 1;

    /**
     * 背景画像表示モード：手動.
     */
    public static final int MODE_MANUAL = 2;

    /**
     * 背景画像表示画面：TOP.
     */
    public static final int TOP = 3;

    /**
     * 背景画像表示画像：TOPIC.
     */
    public static final int TOPIC = 4;

    /**
     * API名.
     */
    private static final String API_URL = "api/bkgImage/v1.0/";

    /**
     * API用画像URL.
     */
    public static final String API_IMAGE_URL = "resources/81/doc/img/";

    /**
     * API用サムネイルURL.
     */
    public static final String API_THUMBNAIL_URL = "resources/81/doc/img/thumbnail/";

    /**
     * トップ背景画像ファイル名.
     */
    private static final String AUTO_TOP_IMAGE_NAME = "auto.png";

    /**
     * トピック背景画像ファイル名.
     */
    private static final String AUTO_TOPIC_IMAGE_NAME = "auto2.png";

    /**
     * トップ背景画像ファイル名.
     */
    public static final String MANUAL_TOP_IMAGE_NAME = "manual.png";

    /**
     * トピック背景画像ファイル名.
     */
    public static final String MANUAL_TOPIC_IMAGE_NAME = "manual2.png";

    /**
     * 手動変更時のJSONファイル名.
     */
    private static final String MANUAL_JSON_NAME = "manual.json";

    /**
     * 自動変更時のJSONファイル名.
     */
    private static final String AUTO_JSON_NAME = "auto.json";

    /**
     * TOP画像がダウンロード完了したかどうか.
     */
    private boolean isTopImageDownloadSucceeded;

    /**
     * TOPIC画像がダウンロード完了したかどうか.
     */
    private boolean isTopicImageDownloadSucceeded;

    /**
     * 背景画像自動変更.
     *
     * @param context Context
     */
    public void backgroundImageAutoChanger(Context context) {
        // Runs in three stages: location, connectivity, then an asynchronous JSON download. Of the
        // two early exits, only the offline one sends a broadcast.
        LogEx.d(TAG + "backgroundImageAutoChanger: 自動変更時の背景画像の更新を開始する");

        // A null location ends the run with no broadcast and no file changes.
        Location location = LocationUtil.getCurrentLocationWithoutHistory(context);
        if (location == null) {
            LogEx.d(TAG + "backgroundImageAutoChanger: 位置情報が取得できない、 処理を打ち切る");
            return;
        }

        // When offline, no request is attempted and saved files are left alone; listeners just get
        // a MODE_MANUAL broadcast.
        if (!Connectivity.isOnline(context)) {
            LogEx.d(TAG + "backgroundImageAutoChanger: オフライン、 処理を打ち切る");
            notifyBackgroundImageChanged(context, MODE_MANUAL);
            return;
        }

        // A fresh instance runs the download. The callbacks below keep using that instance, so the
        // top and topic flags of this refresh live on it.
        new TopBackgroundImageUtil().downloadForAutoChangeWithLocation(context, location);
    }

    /**
     * JSONの中に、背景画像が存在すれば、JSONファイルと画像をダウンロードする.
     *
     * @param context Context
     */
    private void downloadForAutoChangeWithLocation(final Context context, Location location) {
        LogEx.d(TAG + "downloadForAutoChangeWithLocation: 自動変更時のJSONと背景画像をダウンロード");

        // The location is appended to the common API query, e.g. "<base URL>&lat=26.2&lng=127.7".
        String url = getBackgroundImageWithLocationUrl(context, location);
        final AsyncDownloadJsonData asyncDownloadJsonData = new AsyncDownloadJsonData(context);
        asyncDownloadJsonData.setOnCallBack(
                new AsyncDownloadJsonData.CallBackTask() {
                    @Override
                    public void downloaded(JSONObject result) {
                        // JSONから背景画像データが得られない場合は手動設定を適用する
                        if (!isImageDataExistJSON(result)) {
                            // 自動設定の画像を破棄
                            removeImageForAutoChanger(context);
                            // The auto images are deleted first because getBackgroundImageBitmap
                            // prefers auto files over manual ones. The whole outcome, including
                            // any download and the broadcast, is then handed to the manual path on
                            // this same instance.
                            backgroundImageManualChanger(context);

                            return;
                        }

                        // 保存しているJSONと、ダウンロードしたJSONが同じか判定する
                        if (isEqualJson(context, result)) {
                            LogEx.d(TAG + "JSONが同じ、DL済みの画像を利用");

                            // Both auto image files must exist to be reused. If either is missing,
                            // the pair is downloaded again from the saved auto.json, which matches
                            // the new result.
                            AppEnvironment appEnv = new AppEnvironment(context);

                            // 保存している画像ファイルがあるか
                            File TopImage = new File(String.format("%s/%s",
                                    appEnv.getTopBackgroundImageFilePath(), AUTO_TOP_IMAGE_NAME));
                            File TopicImage = new File(String.format("%s/%s",
                                    appEnv.getTopBackgroundImageFilePath(), AUTO_TOPIC_IMAGE_NAME));
                            if (TopImage.exists() && TopicImage.exists()) {
                                // バナー画像再表示のための通知を送信
                                notifyBackgroundImageChanged(context, MODE_AUTO);
                            } else {
                                // JSONから画像をダウンロード
                                downloadImageForAutoChanger(context);
                            }

                        } else {
                            // Order matters here. The old auto.json is removed and the new one
                            // written before the images are deleted and downloaded, because
                            // downloadImageForAutoChanger reads the image URLs from the saved
                            // file, not from result.
                            LogEx.d(TAG + "JSONが異なる、既存の自動設定JSONを破棄、新しいjsonを保存");

                            // 既存のJSONファイルを破棄
                            removeJsonForAutoChanger(context);

                            // JSONを保存
                            boolean isJsonSave = writeJsonForAutoChanger(context, result);
                            if (isJsonSave) {
                                LogEx.d(TAG +"保存に成功");

                                // 自動設定の画像を破棄
                                removeImageForAutoChanger(context);

                                // JSONから画像をダウンロード
                                downloadImageForAutoChanger(context);

                            } else {
                                LogEx.d(TAG + "保存に失敗或いは、中にが空のため、手動設定を適用する");

                                // At this point the old auto.json is already gone, while the auto
                                // images are untouched; listeners are told to use the manual mode.
                                notifyBackgroundImageChanged(context, MODE_MANUAL);
                            }
                        }
                    }
                }
        );
        // Returns at once; every branch above runs later, inside the download callback.
        asyncDownloadJsonData.executeEx(url);
    }

    /**
     * 手動設定の背景画像に適用する.
     *
     * @param context Context
     */
    public void backgroundImageManualChanger(Context context) {
        // Decides between broadcasting at once and downloading first. The broadcast always carries
        // MODE_MANUAL, whether or not a manual image exists.
        LogEx.d(TAG + "backgroundImageManualChanger: 手動変更時の背景画像を適用する");

        // 手動選択JSONがあるか確認
        JSONArray manualData = getManualJson(context);
        // getManualJson returns null when manual.json is absent, unreadable, lacks count or
        // contents, or has count 0, so all of those cases reach the final else.
        if (manualData != null) {
            // 保存した画像が存在するか
            File manualTopImageFile;

            // Only the top image is checked. A present top image with a missing topic image counts
            // as ready.
            manualTopImageFile = new File(String.format("%s/%s",
                    new AppEnvironment(context).getTopBackgroundImageFilePath(),
                    MANUAL_TOP_IMAGE_NAME));

            // 保存した画像が存在するか確認
            if (manualTopImageFile.exists()) {
                // 画像が存在する、手動選択画像を背景画像として適用
                LogEx.d(TAG + "backgroundImageManualChanger: 画像が存在する、手動選択画像を背景画像として適用");
                notifyBackgroundImageChanged(context, MODE_MANUAL);
            } else {
                LogEx.d(TAG + "backgroundImageManualChanger: 画像が存在しない");

                // ネットワーク接続状態をチェック
                if (!Connectivity.isOnline(context)) {
                    // オフライン、デフォルト画像を背景画像として適用
                    LogEx.d(TAG + "backgroundImageManualChanger: オフライン、デフォルト画像を背景画像として適用");
                    // When offline the manual image is still missing, so getBackgroundImageBitmap
                    // finds no file for either mode here and returns null, which selects the
                    // default.
                    notifyBackgroundImageChanged(context, MODE_MANUAL);

                    return;
                }

                // JSONはあるが画像が存在しなかった、画像をダウンロードする
                LogEx.d(TAG + "backgroundImageManualChanger: JSONはあるが画像が存在しないため、TOPとTOPICの画像をCMSにリクエスト");
                // Both downloads run on this instance and share its two flags, so the broadcast
                // waits for both images.
                downloadImageForManualChanger(context);
            }

        } else {
            LogEx.d(TAG + "backgroundImageManualChanger: 手動選択用JSONが保存されていない、デフォルト画像を背景画像として適用");
            notifyBackgroundImageChanged(context, MODE_MANUAL);
        }
    }

    /**
     * サーバから取得したJSONに格納されたデータをリストに格納する.
     *
     * @param jo             JSONObject
     * @param topBackgrounds トップ背景画像リスト
     */
    public static boolean topBackgroundImageObjectListByJSON(JSONObject jo, ArrayList<BackgroundImageData> topBackgrounds) {
        // Appends one BackgroundImageData per element of contents to the caller's list, which is
        // not cleared first. A missing key or a non-array contents throws, is caught, and gives
        // false. Entries added before the failing element stay in the list: with three contents
        // where the second lacks lastmodified, the list gains one entry and the method returns
        // false.
        try {
            JSONArray contents = jo.getJSONArray("contents");
            for (int i = 0; i < contents.length(); i++) {
                JSONObject tmpObj = contents.getJSONObject(i);
                // toString(4) pretty-prints with an indent of four spaces, for the log only.
                LogEx.d(TAG + "getResponseData: " + tmpObj.toString(4));

                String imageId = tmpObj.getString("id");
                String imageName = tmpObj.getString("name");
                String topImage = tmpObj.getString("top_image");
                String topicImage = tmpObj.getString("topic_image");
                String lastModified = tmpObj.getString("lastmodified");
                BackgroundImageData bgData = new BackgroundImageData(imageId, imageName, topImage, topicImage, lastModified);
                topBackgrounds.add(bgData);
            }
        } catch (Exception e) {
            OGLogUtility.OGLog(e.toString());
            return false;
        }

        return true;
    }

    /**
     * Jsonに、背景画像情報が含まれているか.
     *
     * @param result JSONObject
     * @return true: 含む false: 含まない
     */
    public boolean isImageDataExistJSON(JSONObject result) {
        LogEx.d(TAG + "isImageDataExistJSON: Jsonに、背景画像情報が含まれているか");

        boolean isExistJSON;

        // The checks run in order and the first match decides: a null result, then the text error
        // appearing anywhere in the serialized JSON (in keys or in values), then count equal to 0.
        // A missing or non-numeric count throws JSONException, which is caught and also gives
        // false.
        try {
            if (result == null) {
                LogEx.d(TAG + "isImageDataExistJSON: ダウンロード失敗");
                isExistJSON = false;
            } else if (result.toString().contains("error")) {
                LogEx.d(TAG + "isImageDataExistJSON: エラー返却");
                isExistJSON = false;
            } else if (result.getInt("count") == 0) {
                LogEx.d(TAG + "isImageDataExistJSON: 背景画像の情報がない");
                isExistJSON = false;
            } else {
                isExistJSON = true;
            }
        } catch (JSONException e) {
            OGLogUtility.OGLog(e.toString());
            isExistJSON = false;
        }

        return isExistJSON;
    }

    /**
     * API用のURLを作成する.
     *
     * @param context Context
     * @return API用URL
     */
    private String getAPIUrlBaseString(Context context) {
        // アプリバージョンコード取得
        String versionCode;

        // GET_META_DATA is the flag passed to the lookup; only versionCode is used, with an "a"
        // prefix, so versionCode 57 becomes "a57".
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            versionCode = String.format("%s%s", "a", String.valueOf(packageInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            OGLogUtility.OGLog(e.toString());
            // With an empty base, every derived URL starts directly with its own query part, e.g.
            // "&list=1".
            return "";
        }

        // Produces "<server base>api/bkgImage/v1.0/?appid=<area id>&lang=<language
        // code>&kbn=DEFAULT&ver=a57". The server base is concatenated with API_URL without a
        // separator.
        String url = StringUtil.format("%s%s?appid=%s&lang=%s&kbn=%s&ver=%s",
                ServerURLUtil.getServerBaseUrl(context),
                API_URL,
                ServerURLUtil.getAreaId(context),
                new AppEnvironment(context).getLangCode(),
                "DEFAULT",
                versionCode);

        LogEx.d(TAG + "getAPIUrlBaseString: " + url);

        return url;
    }

    /**
     * 位置情報付きの背景画像取得用URLを作成する.
     *
     * @param context  Context
     * @param location 位置情報
     * @return 位置情報付きの背景画像取得用URL
     */
    private String getBackgroundImageWithLocationUrl(Context context, Location location) {
        // String.valueOf on a double gives its plain decimal text, e.g. 26.2124 stays "26.2124".
        String latitude = String.valueOf(location.getLatitude());
        String longitude = String.valueOf(location.getLongitude());

        String url = StringUtil.format("%s&lat=%s&lng=%s",
                getAPIUrlBaseString(context),
                latitude,
                longitude
        );

        LogEx.d(TAG + "getBackgroundImageWithLocationUrl: " + url);

        return url;
    }

    /**
     * 背景画像リスト取得用URLを作成する.
     *
     * @param context Context
     * @return 背景画像リスト取得用URL
     */
    private String getBackgroundImageListUrl(Context context) {
        // Same base query plus "&list=1", used only by DownloadForListAsyncTask.
        String url = StringUtil.format("%s&list=1",
                getAPIUrlBaseString(context));

        LogEx.d(TAG + "getBackgroundImageListUrl: " + url);

        return url;
    }

    /**
     * 背景画像取得用URLを作成する.
     *
     * @param context Context
     * @param data    背景画像データ
     * @return 背景画像取得用URL
     */
    public String getBackgroundImageUrl(Context context, BackgroundImageData data) {
        // data must be non-null. Its id becomes the "&id=" parameter appended to the base query.
        String imageId = data.getImageId();

        String url = StringUtil.format("%s&id=%s",
                getAPIUrlBaseString(context),
                imageId
        );

        LogEx.d(TAG + "getBackgroundImageUrl: " + url);

        return url;
    }

    /**
     * API.
     * 取得したJSONがすでに保存している背景画像と同じかどうか判定する.
     *
     * @param context Context
     * @param json    読み込む予定のJSON
     * @return true: 同じ false: 違う
     */
    private boolean isEqualJson(Context context, JSONObject json) {
        LogEx.d(TAG + "isEqualJson: 保存しているJSONと、ダウンロードしたJSONが同じか判定する");

        // Only the first element of each contents array is compared, field by field on id, name,
        // top_image, topic_image and lastmodified. All five must be equal for a true result.
        boolean isEqual = false;
        boolean isId = false;
        boolean isName = false;
        boolean isTop = false;
        boolean isTopic = false;
        boolean isLastModified = false;

        try {
            // An empty new contents array makes getJSONObject(0) throw. The result is then false,
            // and the caller treats the data as changed.
            JSONArray newContentArray = json.getJSONArray("contents");
            JSONObject newContentObject = newContentArray.getJSONObject(0);

            // With no readable saved auto.json, or one whose count is 0, the result stays false.
            JSONArray oldContentArray = getAutoJson(context);
            if (oldContentArray != null) {
                JSONObject oldContentObject = oldContentArray.getJSONObject(0);

                if (oldContentObject.getString("id").equals(newContentObject.getString("id"))) {
                    isId = true;
                }
                if (oldContentObject.getString("name").equals(newContentObject.getString("name"))) {
                    isName = true;
                }
                if (oldContentObject.getString("top_image").equals(newContentObject.getString("top_image"))) {
                    isTop = true;
                }
                if (oldContentObject.getString("topic_image").equals(newContentObject.getString("topic_image"))) {
                    isTopic = true;
                }
                if (oldContentObject.getString("lastmodified").equals(newContentObject.getString("lastmodified"))) {
                    isLastModified = true;
                }

                if (isId && isName && isTop && isTopic && isLastModified) {
                    isEqual = true;
                }
            }

        } catch (JSONException e) {
            OGLogUtility.OGLog(e.toString());
        }

        return isEqual;
    }

    /**
     * 自動 選択時の背景画像をダウンロードする.
     *
     * @param context Context
     */
    private void downloadImageForAutoChanger(Context context) {
        LogEx.d(TAG + "downloadImageForAutoChanger: 自動 選択時の背景画像をダウンロードする");

        // The URLs come from the saved auto.json, so it must be written before this call. If that
        // file is unreadable, or a key is missing, nothing is downloaded and no broadcast is sent.
        JSONArray autoJson = getAutoJson(context);
        if (autoJson != null) {
            try {
                JSONObject jsonObject = autoJson.getJSONObject(0);
                String topImageUrl = jsonObject.getString("top_image");
                String topicImageUrl = jsonObject.getString("topic_image");

                // The two downloads start back to back, and each resets its own flag. The order in
                // which they complete does not matter, because the broadcast waits until both
                // flags are true.
                downloadTopImage(context, topImageUrl, MODE_AUTO);
                downloadTopicImage(context, topicImageUrl, MODE_AUTO);
            } catch (JSONException e) {
                OGLogUtility.OGLog(e.toString());
            }
        }
    }

    /**
     * 手動 選択時の背景画像をダウンロードする.
     *
     * @param context Context
     */
    private void downloadImageForManualChanger(Context context) {
        LogEx.d(TAG + "downloadImageForManualChanger: 手動 選択時の背景画像をダウンロードする");

        // A separate instance is used only to read the file. The downloads still run on this
        // instance and use its flags.
        JSONArray manualJson = new TopBackgroundImageUtil().getManualJson(context);
        if (manualJson != null) {
            try {
                JSONObject jsonObject = manualJson.getJSONObject(0);
                String topImageUrl = jsonObject.getString("top_image");
                String topicImageUrl = jsonObject.getString("topic_image");

                downloadTopImage(context, topImageUrl, MODE_MANUAL);
                downloadTopicImage(context, topicImageUrl, MODE_MANUAL);
            } catch (JSONException e) {
                OGLogUtility.OGLog(e.toString());
            }
        }
    }

    /**
     * CMS サーバからトップ画像をダウンロードする.
     *
     * @param context Context
     * @param fileUrl 画像のURL
     * @param mode    1: 自動変更 2: 手動変更
     */
    private void downloadTopImage(final Context context, String fileUrl, final int mode) {
        // Any mode other than MODE_AUTO writes to the manual file names.
        String fileName;
        if (mode == MODE_AUTO) {
            fileName = AUTO_TOP_IMAGE_NAME;
        } else {
            fileName = MANUAL_TOP_IMAGE_NAME;
        }

        // The image URL is the server base, then API_IMAGE_URL, then the top_image value from the
        // JSON, joined without separators; for example, "bg.png" is appended directly after
        // "resources/81/doc/img/".
        String url = ServerURLUtil.getServerBaseUrl(context) + API_IMAGE_URL;
        url = url + fileUrl;

        AppEnvironment appEnv = new AppEnvironment(context);
        File file = new File(String.format("%s/%s", appEnv.getTopBackgroundImageFilePath(), fileName));

        // The flag is reset before the request starts, so a success from an earlier pair cannot
        // combine with this one.
        this.isTopImageDownloadSucceeded = false;

        AsyncDownloadItem asyncDownloadItem = new AsyncDownloadItem(context, file);
        asyncDownloadItem.setOnCallBack(
                new AsyncDownloadItem.CallBackTask() {
                    @Override
                    public void downloaded(boolean result) {
                        // The flag is stored before isDownloadSucceeded runs, so the check sees
                        // this result together with whatever the topic download has recorded.
                        isTopImageDownloadSucceeded = result;

                        // ダウンロード完了を確認する
                        isDownloadSucceeded(context, result, mode);
                    }
                }
        );
        asyncDownloadItem.executeEx(url);
    }

    /**
     * CMS サーバからトピック画像をダウンロードする.
     *
     * @param context  Context
     * @param fileUrl  画像のURL
     * @param mode 1: 自動変更 2: 手動変更
     */
    private void downloadTopicImage(final Context context, String fileUrl, final int mode) {
        // Mirrors downloadTopImage, but uses the topic file names and the topic flag.
        String fileName;
        if (mode == MODE_AUTO) {
            fileName = AUTO_TOPIC_IMAGE_NAME;
        } else {
            fileName = MANUAL_TOPIC_IMAGE_NAME;
        }

        String url = ServerURLUtil.getServerBaseUrl(context) + API_IMAGE_URL;
        url = url + fileUrl;

        AppEnvironment appEnv = new AppEnvironment(context);
        File file = new File(String.format("%s/%s", appEnv.getTopBackgroundImageFilePath(), fileName));

        // The reset has the same purpose as in downloadTopImage.
        this.isTopicImageDownloadSucceeded = false;

        AsyncDownloadItem asyncDownloadItem = new AsyncDownloadItem(context, file);
        asyncDownloadItem.setOnCallBack(
                new AsyncDownloadItem.CallBackTask() {
                    @Override
                    public void downloaded(boolean result) {
                        isTopicImageDownloadSucceeded = result;

                        // ダウンロード完了を確認する
                        isDownloadSucceeded(context, result, mode);
                    }
                }
        );
        asyncDownloadItem.executeEx(url);
    }

    /**
     * ダウンロード完了を確認する.
     *
     * @param context Context
     * @param result  true: ダウンロード成功 false: ダウンロード失敗
     * @param mode    1: 自動変更 2: 手動変更
     */
    private synchronized void isDownloadSucceeded(Context context, Boolean result, final int mode) {
        // Notification fires only when both flags are true, which is after the second of the two
        // downloads succeeds; the first success alone does nothing. A failure from either download
        // sends no notification and deletes the JSON and both image files of the given mode.
        if (result) {
            // ダウンロード完了を確認する
            if (this.isTopImageDownloadSucceeded && this.isTopicImageDownloadSucceeded) {
                LogEx.d(TAG + "isDownloadSucceeded: 成功");
                notifyBackgroundImageChanged(context, mode);
            }
        } else {
            LogEx.d(TAG + "isDownloadSucceeded: 失敗");
            // Cleanup is per mode: an auto failure never touches manual files, and the reverse.
            // Because the JSON is removed too, a later auto run finds no saved JSON and saves and
            // downloads afresh. A later manual run finds no manual.json and sends a MODE_MANUAL
            // broadcast without downloading.
            if (mode == MODE_AUTO) {
                removeJsonForAutoChanger(context);
                removeImageForAutoChanger(context);
            } else {
                removeJsonForManualChanger(context);
                removeImageForManualChanger(context);
            }
        }

    }

    /**
     * バナー画像が変更された, 再表示のための通知を送信する.
     *
     * @param context Context
     * @param mode 1: 自動変更 2: 手動変更
     */
    public static void notifyBackgroundImageChanged(Context context, final int mode) {
        // The broadcast goes through LocalBroadcastManager, so only receivers registered there for
        // the "__REFRESH_BACKGROUND__" action in this process get it. The mode travels as the int
        // extra "mode".
        Intent intent = new Intent("__REFRESH_BACKGROUND__");
        intent.putExtra("mode", mode);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * 自動または手動設定時に適用する背景画像を選択する.
     *
     * @param context  Context
     * @param mode     1: 自動 2: 手動 その他: デフォルト
     * @param activity TOP or TOPIC
     * @return 背景画像
     */
    public Bitmap getBackgroundImageBitmap(Context context, int mode, int activity) {
        // Returns null to mean "use the default". Files are only read here; nothing is downloaded.
        LogEx.d(TAG + "getBackgroundImageBitmap: 自動または手動設定時に適用する背景画像を選択する");

        // A mode other than MODE_AUTO or MODE_MANUAL goes straight to default. There is no break
        // between the cases: MODE_AUTO falls through to MODE_MANUAL, which falls through to
        // default. Example: mode 1, activity TOP, auto.png absent and manual.png present, so
        // manual.png is decoded.
        switch (mode) {
            case MODE_AUTO:
                String imageName;

                // アクティビティがTOPかTOPICか判定
                if (activity == TOP) {
                    imageName = AUTO_TOP_IMAGE_NAME;
                } else {
                    imageName = AUTO_TOPIC_IMAGE_NAME;
                }
                LogEx.d(TAG + "getBackgroundImageBitmap: imageName: " + imageName);

                File autoSettingFile = new File(String.format("%s/%s",
                        new AppEnvironment(context).getTopBackgroundImageFilePath(), imageName));
                if (autoSettingFile.exists()) {
                    LogEx.d(TAG + "refreshTopicBackgroundImage: 自動設定画像を適用");
                    // BitmapFactory.decodeFile returns null for a file it cannot decode, so an
                    // existing file can still yield null.
                    return BitmapFactory.decodeFile(autoSettingFile.getAbsolutePath());
                } else {
                    LogEx.d(TAG + "refreshTopicBackgroundImage: 自動設定画像が存在しない");
                }

                // 自動設定画像がない場合は手動設定画像を確認する
            case MODE_MANUAL:
                // アクティビティがTOPかTOPICか判定
                if (activity == TOP) {
                    imageName = MANUAL_TOP_IMAGE_NAME;
                } else {
                    imageName = MANUAL_TOPIC_IMAGE_NAME;
                }
                LogEx.d(TAG + "getBackgroundImageBitmap: imageName: " + imageName);

                File manualSettingFile = new File(String.format("%s/%s",
                        new AppEnvironment(context).getTopBackgroundImageFilePath(), imageName));
                if (manualSettingFile.exists()) {
                    LogEx.d(TAG + "refreshTopicBackgroundImage: 手動設定画像を適用");
                    return BitmapFactory.decodeFile(manualSettingFile.getAbsolutePath());
                } else {
                    LogEx.d(TAG + "refreshTopicBackgroundImage: 手動設定画像が存在しない");
                }

            default:
                LogEx.d(TAG + "refreshTopicBackgroundImage: デフォルトを適用");
                return null;
        }
    }

    /**
     * 渡されたJSONのデータを、自動変更時の背景画像用のJSONファイルに保存する.
     *
     * @param context Context
     * @param json    取得したJSON
     * @return true: 保存成功 false: 保存失敗
     */
    private boolean writeJsonForAutoChanger(Context context, JSONObject json) {
        AppEnvironment appEnv = new AppEnvironment(context);
        // The target is auto.json in the shared background image directory. The write replaces any
        // earlier content.
        return writeJson(json, String.format("%s/%s", appEnv.getTopBackgroundImageFilePath(), AUTO_JSON_NAME));
    }

    /**
     * 渡されたJSONのデータを、手動変更時の背景画像用のJSONファイルに保存する.
     *
     * @param context Context
     * @param json    取得したJSON
     * @return true: 保存成功 false: 保存失敗
     */
    public boolean writeJsonForManualChanger(Context context, JSONObject json) {
        AppEnvironment appEnv = new AppEnvironment(context);
        // The target is manual.json in the same directory; this is the only public entry point
        // that writes a JSON file.
        return writeJson(json, String.format("%s/%s", appEnv.getTopBackgroundImageFilePath(), MANUAL_JSON_NAME));
    }

    /**
     * 渡されたJSONのデータを、ファイルに保存する.
     *
     * @param json     取得したJSON
     * @param filePath 書き込み先のJSONファイル名
     * @return true: 保存成功 false: 保存失敗
     */
    private boolean writeJson(JSONObject json, String filePath) {
        // Creates the parent directory on demand. false means either the directory could not be
        // made or the write failed.
        File file = new File(filePath);

        // 親ディレクトリが存在するか確認する
        File parentDir = file.getParentFile();
        if (!parentDir.exists()) {
            LogEx.d(TAG + "writeJson: ディレクトリが存在しない");

            // ディレクトリ作成の失敗を確認する
            if (!parentDir.mkdirs()) {
                LogEx.d(TAG + "writeJson: ディレクトリの作成に失敗");
                return false;
            }
        }

        // Passing false to FileOutputStream truncates the file instead of appending, and text is
        // written as UTF-8. return true runs before the resources close; an exception while
        // closing is still caught, and the method returns false.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file, false);
             BufferedWriter bufferedWriter = new BufferedWriter(
                     new OutputStreamWriter(fileOutputStream, "UTF-8"))) {
            // JSONを文字列に変換、ファイルに書き込み
            bufferedWriter.write(json.toString());

            LogEx.d(TAG + "writeJson: JSONファイルの保存に成功");

            return true;

        } catch (Exception e) {
            OGLogUtility.OGLog(TAG + e.toString());
            return false;
        }
    }

    /**
     * 自動設定用の背景画像のJSONファイルを読み込む.
     *
     * @param context Context
     * @return JSONArray
     */
    private JSONArray getAutoJson(Context context) {
        // JSONFileを読み込む
        File autoJsonFile = new File(String.format("%s/%s",
                new AppEnvironment(context).getTopBackgroundImageFilePath(), AUTO_JSON_NAME));
        // Returns null for a missing or unreadable file, for count 0, and for a missing count or
        // contents key. Callers only use element 0 of the returned array.
        JSONObject jsonObject = loadJsonFile(autoJsonFile);
        if (jsonObject != null) {
            try {
                // 背景画像情報がないか確認
                if (jsonObject.getInt("count") == 0) {
                    LogEx.d(TAG + "getAutoJson: 背景画像の情報がない");
                    return null;
                }

                return jsonObject.getJSONArray("contents");
            } catch (Exception e) {
                OGLogUtility.OGLog(TAG + e.toString());
            }
        }

        return null;
    }

    /**
     * 手動設定用の背景画像のJSONファイルを読み込む.
     *
     * @param context Contex
     * @return JSONArray
     */
    public JSONArray getManualJson(Context context) {
        // JSONFileを読み込む
        File manualJsonFile = new File(String.format("%s/%s",
                new AppEnvironment(context).getTopBackgroundImageFilePath(), MANUAL_JSON_NAME));
        // Follows the same rules as getAutoJson, but for manual.json.
        JSONObject jsonObject = loadJsonFile(manualJsonFile);
        if (jsonObject != null) {
            try {
                // 背景画像情報がないか確認
                if (jsonObject.getInt("count") == 0) {
                    LogEx.d(TAG + "getAutoJson: 背景画像の情報がない");
                    return null;
                }

                return jsonObject.getJSONArray("contents");
            } catch (Exception e) {
                OGLogUtility.OGLog(e.toString());
            }
        }

        return null;
    }

    /**
     * JSON形式のデータが保存されたファイルを読み込む.
     *
     * @param file JSONファイル
     * @return JSONObject
     */
    private JSONObject loadJsonFile(File file) {
        // Returns null for a missing file, a read error or text that is not a JSON object, so
        // callers need only a null check.
        if (!file.exists()) {
            LogEx.d(TAG + "loadJsonFile: JSONファイルが存在しない");
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();
        String line;

        // ファイル読み込み
        try (FileReader fileReader = new FileReader(file);
             BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            // Lines are joined without separators. JSON tolerates this, because raw line breaks
            // can occur only as whitespace between tokens.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            LogEx.d(TAG + "loadJsonFile: JSONファイル読み込み 成功");

            // Parse errors are caught below, so this line either returns a JSONObject or the
            // method returns null.
            return new JSONObject(stringBuilder.toString());
        } catch (Exception e) {
            OGLogUtility.OGLog(TAG + e.toString());
            LogEx.d(TAG + "loadJsonFile: JSONファイル読み込み 失敗");
        }

        return null;
    }

    /**
     * 自動変更用のJSONファイルを破棄する.
     *
     * @param context Context
     */
    private static void removeJsonForAutoChanger(Context context) {
        // 既存のJSONFileを破棄
        AppEnvironment appEnv = new AppEnvironment(context);
        // A missing file is not an error. A failed delete is only logged, so callers cannot tell
        // whether the file is gone.
        File jsonFile = new File(String.format("%s/%s", appEnv.getTopBackgroundImageFilePath(), AUTO_JSON_NAME));

        if (!jsonFile.exists()) {
            LogEx.d(TAG + "removeJsonForAutoChanger: JSONファイルが存在しない");
            return;
        }

        // ファイル削除を試みる
        boolean isDelete = jsonFile.delete();
        if (!isDelete) {
            LogEx.d(TAG + "removeJsonForAutoChanger: JSONファイルの削除に失敗");
        } else {
            LogEx.d(TAG + "removeJsonForAutoChanger: JSONファイルの削除に成功");
        }
    }

    /**
     * 手動変更用のJSONファイルを破棄する.
     *
     * @param context Context
     */
    public static void removeJsonForManualChanger(Context context) {
        // 既存のJSONFileを破棄
        AppEnvironment appEnv = new AppEnvironment(context);
        // Works like removeJsonForAutoChanger, but for manual.json; it is public so that other
        // code can clear a manual selection.
        File jsonFile = new File(String.format("%s/%s", appEnv.getTopBackgroundImageFilePath(), MANUAL_JSON_NAME));

        if (!jsonFile.exists()) {
            LogEx.d(TAG + "removeJsonForManualChanger: JSONファイルが存在しない");
            return;
        }

        // ファイル削除を試みる
        boolean isDelete = jsonFile.delete();
        if (!isDelete) {
            LogEx.d(TAG + "removeJsonForManualChanger: JSONファイルの削除に失敗");
        } else {
            LogEx.d(TAG + "removeJsonForManualChanger: JSONファイルの削除に成功");
        }
    }

    /**
     * 自動変更用の背景画像を破棄する.
     *
     * @param context Context
     */
    private static void removeImageForAutoChanger(Context context) {
        // Each image is removed independently; a failure on the top image does not stop removal of
        // the topic image.
        LogEx.d(TAG + "removeImageForAutoChanger: 自動設定画像を削除する");
        removeImageAtName(context, AUTO_TOP_IMAGE_NAME);
        removeImageAtName(context, AUTO_TOPIC_IMAGE_NAME);
    }

    /**
     * 手動変更用の背景画像を破棄する.
     *
     * @param context Context
     */
    public static void removeImageForManualChanger(Context context) {
        LogEx.d(TAG + "removeImageForManualChanger: 手動設定画像を削除する");
        removeImageAtName(context, MANUAL_TOP_IMAGE_NAME);
        removeImageAtName(context, MANUAL_TOPIC_IMAGE_NAME);
    }

    /**
     * ファイルを破棄する.
     *
     * @param context  Context
     * @param fileName 破棄するファイル名
     */
    private static void removeImageAtName(Context context, String fileName) {

        // ファイルが存在するか確認
        AppEnvironment appEnv = new AppEnvironment(context);
        // fileName is joined under the background image directory. A missing file is only logged,
        // and so is a failed delete.
        File removeFile = new File(String.format("%s/%s", appEnv.getTopBackgroundImageFilePath(), fileName));

        if (!removeFile.exists()) {
            LogEx.d(TAG + "removeImageAtName: ファイルが存在しない filename: " + fileName);
            return;
        }

        // ファイル削除を試みる
        boolean isDelete = removeFile.delete();
        if (!isDelete) {
            LogEx.d(TAG + "removeImageAtName: ファイルの削除に失敗 filename: " + fileName);
        } else {
            LogEx.d(TAG + "removeImageAtName: ファイルの削除に成功 filename: " + fileName);
        }
    }

    /**
     * 関連の全てのJSONと画像を削除.
     *
     * @param context Context
     */
    public static void deleteBackgroundImageAllFile(Context context) {
        // The four removals are independent, and a failure in one does not skip the rest.
        LogEx.d(TAG + "deleteBackgroundImageAllFile: 関連の全てのJSONと画像を削除");

        // 自動変更用のJSONFileを破棄
        removeJsonForAutoChanger(context);
        // 手動変更用のJSONFileを破棄
        removeJsonForManualChanger(context);
        // 自動変更用の背景画像を破棄
        removeImageForAutoChanger(context);
        // 手動変更用の背景画像を破棄
        removeImageForManualChanger(context);
    }

    /**
     * アプリバージョン更新時の「自動」取得関連画像とJSONの削除.
     *
     * @param context Context
     */
    public static void deleteBackgroundImageOnAppUpdate(Context context) {
        // Only the auto files are removed; manual.json and the manual images stay in place.
        LogEx.d(TAG + "deleteBackgroundImageOnAppUpdate: 自動」取得関連画像とJSONの削除");

        // 自動変更用のJSONFileを破棄
        removeJsonForAutoChanger(context);
        // 自動変更用の背景画像を破棄
        removeImageForAutoChanger(context);
    }

    /**
     * 背景画像リスト取得用のAsyncTask.
     */
    public static class DownloadForListAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * The URL and the downloader are created in the constructor, on the thread that creates
         * the task.
         */
        String url;
        CallBackTask callBackTask;
        AsyncDownloadJsonData asyncDownloadJsonData;

        public DownloadForListAsyncTask(Context context, CallBackTask callBackTask) {
            TopBackgroundImageUtil util = new TopBackgroundImageUtil();

            // The list URL is built from a throwaway instance, because getBackgroundImageListUrl
            // is an instance method.
            this.url = util.getBackgroundImageListUrl(context);
            this.asyncDownloadJsonData = new AsyncDownloadJsonData(context);

            this.callBackTask = callBackTask;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // doInBackground returns null after executeEx returns. The JSON reaches the caller
            // only through this callback, never as the task result.
            asyncDownloadJsonData.setOnCallBack(new AsyncDownloadJsonData.CallBackTask() {
                @Override
                public void downloaded(JSONObject result) {

                    // A null callBackTask silently drops the downloaded list.
                    if (callBackTask != null) {
                        callBackTask.downloaded(result);
                    }
                }
            });

            asyncDownloadJsonData.executeEx(url);

            return null;
        }

        /**
         * コールバック.
         */
        public static abstract class CallBackTask {
            /**
             * 背景画像リストをDLした結果.
             *
             * @param result JSON形式
             */
            public void downloaded(JSONObject result) {

            }
        }
    }
}
