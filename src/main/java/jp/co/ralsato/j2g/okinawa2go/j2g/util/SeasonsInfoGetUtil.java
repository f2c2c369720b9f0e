/*
 * Fetches data from a seasonal spot web API and turns it into the app's list, map and detail
 * records, while also keeping the category master data and category icons available. One instance
 * is shared: getInstance starts a category download, whose callback stores the category array,
 * caches the raw response to a file and queues each child category's icon for download. Icon
 * downloads run at most ten at a time from a queue, and each finished file is decoded, scaled and
 * put into a shared map that getIconImages hands out. The URL builders add the API key, language
 * and season flag, and the parse methods read an HTTP response or JSON object into
 * ContentsListData, ContentsMapData or SpotDetailData. Spot details can also be written to or
 * removed from a local database table through DatabaseUtil.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsMapData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.SpotDetailData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 四季情報API用ユーティリティ
 */
public class SeasonsInfoGetUtil {

    /**
     * Sort codes sent in the API's sort parameter; callers pass the app's own sort IDs, and
     * convertSort maps those onto three of these codes.
     */
    public final static int VALUE_SEASONS_INFO_SORTORDER_LASTMODIFIED_ASC = 1;//更新日時昇順
    public final static int VALUE_SEASONS_INFO_SORTORDER_LASTMODIFIED_DESC = 2;//更新日時降順
    public final static int VALUE_SEASONS_INFO_SORTORDER_TITLE_ASC = 3;//タイトル昇順
    public final static int VALUE_SEASONS_INFO_SORTORDER_TITLE_DESC = 4;//タイトル降順
    public final static int VALUE_SEASONS_INFO_SORTORDER_DISTANCE_ASC = 5;//距離順
    public final static int VALUE_SEASONS_INFO_SORTORDER_DISTANCE_DESC = 6;//距離逆順
    public final static int VALUE_SEASONS_INFO_SORTORDER_RANDOM = 7;//ランダム順

    /**
     * Shared instance. It is created once and keeps the Context from the first getInstance call.
     */
    private static SeasonsInfoGetUtil _seasonsInfoGetUtil;

    //API URL
    private static String API_URL_HEADER = "https://seasons-api.example/api/fourseasons/v1.1/";

    //context
    private Context mContext;
    //接続確認
    private ConnectivityReceiver mConnReceiver;

    //カテゴリマスターデータ
    private JSONArray mSeasonsInfoCategories;
    //アイコン画像マップ
    private HashMap<String, Bitmap> mDownloadedImage;

    // ダウンロード中ファイル
    private HashSet<String> mDownloadingFiles;
    // ダウンロード待ちリスト
    private List<String> mDownLoadList;

    // ダウンロード中
    private boolean mDownloadingSeasonsInfoCategories;

    /**
     * Raw text of the last non-error response read by makeSeasonsInfoSpotData; insertApiSearchable
     * saves it alongside the parsed spot.
     */
    private String mSpotJsonData;

    //Instance
    public static SeasonsInfoGetUtil getInstance(Context context) {
        // Lazy creation is not synchronized, so the first call from two threads at once could
        // build two instances.
        if (_seasonsInfoGetUtil == null) {
            _seasonsInfoGetUtil = new SeasonsInfoGetUtil(context);
        }

        // Runs on every call, not only on creation. A fetch already in progress is skipped through
        // the download flag, so repeated calls do not stack downloads.
        _seasonsInfoGetUtil.getSeasonsInfoCategories();

        return _seasonsInfoGetUtil;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private SeasonsInfoGetUtil(Context context) {
        this.mContext = context;
    }

    /**
     * Starts an asynchronous download of the category master data. The result arrives in
     * setDownloadedSeasonsInfoCategories, which clears the flag again in its finally block.
     */
    public void getSeasonsInfoCategories() {

        // Stays true from here until the download callback finishes, so calls from getInstance or
        // the connectivity receiver in the meantime return at once.
        if (mDownloadingSeasonsInfoCategories) {
            return;
        }
        // ダウンロードフラグ設定
        mDownloadingSeasonsInfoCategories = true;

        try {
            // カテゴリーデータ
            String url = createSeasonsInfoCategoriesUrl();

            AsyncDownloadJsonData asyncFile = new AsyncDownloadJsonData(this.mContext);
            asyncFile.setOnCallBack(new AsyncDownloadJsonData.CallBackTask() {
                @Override
                public void downloaded(JSONObject jsonData) {
                    setDownloadedSeasonsInfoCategories(jsonData);
                }
            });
            // Only queues the request; mSeasonsInfoCategories is filled later by the callback, so
            // the category getters return empty values until then.
            asyncFile.executeEx(url);

        } catch (Exception e) {
            LogEx.d("Exception：" + e);
        }

    }

    /**
     * Callback for the category download. It picks either the fresh response or the file cache,
     * stores the array, queues one icon download per child category and removes any connectivity
     * receiver.
     */
    private void setDownloadedSeasonsInfoCategories(JSONObject result) {

        try {
            // May return null when the response is an error and no cache file exists. The next
            // line then throws, and the catch block handles it like a network failure.
            JSONArray categories = getCacheCategories(result);
            mSeasonsInfoCategories = categories;
            // Icons come only from the "ccategory" array of the first category. The top-level
            // category's own icon is not queued here.
            JSONArray subCategories = categories.getJSONObject(0).getJSONArray("ccategory");
            // カテゴリーアイコンをダウンロード
            for (int i = 0; i < subCategories.length(); i++) {

                JSONObject jsonObj = subCategories.getJSONObject(i);
                String icon_url = getJsonStringData(jsonObj, "icon");

                downloadIconImage(icon_url);
            }

            //　接続受信解除
            if (mConnReceiver != null) {
                // Once categories are loaded, the receiver registered after an earlier offline
                // failure is no longer needed.
                mContext.unregisterReceiver(mConnReceiver);
                mConnReceiver = null;
            }

        } catch (Exception e) {

            // ネットワークエラー
            if (Connectivity.isOnline(mContext)) {
                // ネットワークがつながっている場合のみ再送
                getSeasonsInfoCategories();
            } else if (mConnReceiver == null) {
                //ネットワークがつながっていない場合 接続時に再送
                mConnReceiver = new ConnectivityReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                // Registered only when no receiver exists yet, so repeated offline failures do not
                // register duplicates. It stays registered until a later load succeeds.
                mContext.registerReceiver(mConnReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
        } finally {
            // ダウンロードフラグ
            mDownloadingSeasonsInfoCategories = false;
        }
    }

    /**
     * Returns the "category" array from the response when the response looks valid, and also
     * overwrites the cache file with it; otherwise it falls back to the cached file, or to null if
     * there is none.
     */
    private JSONArray getCacheCategories(JSONObject result) throws JSONException {
        //キャッシュを確認

        JSONArray categories = null;
        AppEnvironment env = new AppEnvironment(mContext);
        File cacheFile = new File(env.getSeasonsInfoCategoriesFilePath());
        // 正常なデータを受信したか確認
        if (result != null && result.toString().indexOf("error") == -1) {
            categories = result.getJSONArray("category");
            // 本体の保存領域に保存
            saveFile(cacheFile, result.toString());
        } else {
            // ネットワークエラーの場合
            if (cacheFile.exists()) {
                // キャッシュから取り出し
                JSONObject json = loadFile(cacheFile);
                // loadFile returns null on a read or parse failure, so a broken cache file
                // surfaces here as an exception thrown to the caller.
                categories = json.getJSONArray("category");
            }
        }

        return categories;
    }



    /*
     * ファイルに保存
     */
    private void saveFile(File savePath, String data) {
        // Writes the text as UTF-8 and replaces any existing file. Failures are only logged, and a
        // failed directory creation returns quietly without writing.
        BufferedWriter writer = null;

        try {
            // フォルダがなければ作成
            File parentFile = savePath.getParentFile();
            if (!parentFile.exists()) {
                // mkdirs also creates any missing ancestor directories; a false result ends the
                // save with no log entry.
                boolean isCreated = parentFile.mkdirs();
                if (!isCreated) {
                    // フォルダ作成に失敗した場合
                    return;
                }
            }

            // 既存のキャッシュは上書きする
            FileOutputStream fos = new FileOutputStream(savePath, false);
            // UTF-8 is named explicitly so the stored JSON keeps non-ASCII category names.
            writer = new BufferedWriter(new OutputStreamWriter(fos, ("UTF-8")));
            writer.write(data);
            writer.flush();
        } catch (Exception e) {
            OGLogUtility.OGLog(e.toString());
            LogEx.d("Error");
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    OGLogUtility.OGLog(e.toString());
                }
            }
        }
    }

    /*
     * ファイル読込み
     */
    private JSONObject loadFile(File loadFilePath) {

        // Stays null unless the whole file is read and parsed, so callers must handle a null
        // result.
        JSONObject returnData = null;
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;

        try {
            FileReader fileReader = new FileReader(loadFilePath);
            br = new BufferedReader(fileReader);

            String str;
            // readLine strips line breaks and the lines are joined without them; JSON treats line
            // breaks between tokens as whitespace, so parsing is unaffected.
            while ((str = br.readLine()) != null) {
                sb.append(str);
            }
            returnData = new JSONObject(sb.toString());

        } catch (Exception e) {
            OGLogUtility.OGLog(e.toString());
            LogEx.d("Error");

            // On any failure the null returnData goes back to the caller, after the finally block
            // has closed the reader.
            return returnData;

        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    OGLogUtility.OGLog(e.toString());
                }
            }
        }

        return returnData;
    }

    /**
     * Builds the GET URL for a page of spots. Example: sortOrder 2, offset 0, limit 20 gives
     * "...?appkey=K&target=spotlist&lang=L&onseason=N&sort=5&offset=0&limit=20&lat=..&lng=..&radius=1000000".
     * The category and keyword are appended only when they are non-empty. Any exception turns the
     * result into an empty string.
     */
    public String createSeasonsInfoSpotListUrl(String searchValue, Location pMyLocation, String langCode, Context pContext,int sortOrder,long offset,long limit,String masterId) {
        String result = "";

        try {
            // Every request URL starts with the base address followed by "?", and the parameters
            // are appended after that.
            String seasonsInfoUrl = new StringBuilder(API_URL_HEADER).append("?").toString();
            //アプリケーションキー
            String seasonsInfoAppkey = getSeasonsInfoApiKey();
            //言語コード
            String seasonsInfoLang = langCode;
            //シーズンフラグ
            int seasonsInfoOnseason = isSeasonsInfoCategoryOnSeason();
            //取得情報
            String seasonsInfoTarget = "spotlist";
            //ソート条件
            String seasonsInfoSorder = String.valueOf(convertSort(sortOrder));
            //検索オフセット
            String seasonsInfoOffset = String.valueOf(offset);
            //検索取得数
            String seasonsInfoLimit = String.valueOf(limit);
            //GETデータ生成
            result = String.format("%sappkey=%s&target=%s&lang=%s&onseason=%d&sort=%s&offset=%s&limit=%s", seasonsInfoUrl, seasonsInfoAppkey, seasonsInfoTarget, seasonsInfoLang, seasonsInfoOnseason, seasonsInfoSorder, seasonsInfoOffset, seasonsInfoLimit);
            //距離ソートの場合 現在地情報も付与する
            if (convertSort(sortOrder) == VALUE_SEASONS_INFO_SORTORDER_DISTANCE_ASC) {
                // pMyLocation is read only for distance sort; a null location here throws, and the
                // catch block returns an empty string.
                String myLocationLat = String.valueOf(pMyLocation.getLatitude());
                String myLocationLng = String.valueOf(pMyLocation.getLongitude());
                String seasonsInfoLatLng = String.format("&lat=%s&lng=%s&radius=1000000", myLocationLat, myLocationLng);
                result = String.format("%s%s", result, seasonsInfoLatLng);
            }

            //カテゴリーIDが存在する場合
            if (masterId != null && !masterId.equals("")) {
                // masterId is appended as given, so it must already be URL-safe.
                result = String.format("%s&category=%s", result, masterId);
            }


            //キーワード検索の場合
            if (searchValue != null && !searchValue.equals("")) {
                // The keyword is the only value that is URL-encoded; an encoding failure is caught
                // below and yields an empty string.
                String seasonsInfoKeyWord = "&keyword=" + URLEncoder.encode(searchValue,"UTF-8");
                result = result + seasonsInfoKeyWord;
            }

        } catch (Exception e) {
            // An empty string, rather than null, tells callers that the URL could not be built.
            result = "";
        }
        return result;
    }


    /**
     * Builds the single-spot URL with target=spot and id=seqId. It uses the same appkey, lang and
     * onseason parameters as the list URL and no sort or paging.
     */
    public String createSeasonsInfoSpotDetailUrl(String langCode,String seqId) {
        String result = "";

        try {
            String seasonsInfoUrl = new StringBuilder(API_URL_HEADER).append("?").toString();
            //アプリケーションキー
            String seasonsInfoAppkey = getSeasonsInfoApiKey();
            //言語コード
            String seasonsInfoLang = langCode;
            //シーズンフラグ
            int seasonsInfoOnseason = isSeasonsInfoCategoryOnSeason();
            //取得情報
            String seasonsInfoTarget = "spot";
            //spotId
            String seqid = seqId;
            //GETデータ生成
            result = String.format("%sappkey=%s&target=%s&lang=%s&onseason=%d&id=%s", seasonsInfoUrl, seasonsInfoAppkey, seasonsInfoTarget, seasonsInfoLang, seasonsInfoOnseason, seqid);

        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    public String getSeasonsInfoCategoryName() {

        String seasonsInfoCategoryName = "";

        try {
            // The first element of the category array is the top-level category. If the categories
            // are not loaded yet, the exception is caught and an empty name is returned.
            JSONObject mainInfo = mSeasonsInfoCategories.getJSONObject(0);
            seasonsInfoCategoryName = getJsonStringData(mainInfo, "categoryname");
        } catch (Exception e) {
            LogEx.d("Exception：" + e);
        }

        return seasonsInfoCategoryName;
    }

    /**
     * Linear search over the child categories by id. It returns the first match's name, or an
     * empty string when nothing matches or the data is not loaded.
     */
    public String getSeasonsInfoSubCategoryName(String categoryId) {

        String seasonsInfoCateName = "";

        try {
            JSONArray subCategories = mSeasonsInfoCategories.getJSONObject(0).getJSONArray("ccategory");

            for (int i = 0; i < subCategories.length(); i++) {
                //カテゴリマスター
                JSONObject subCategory = subCategories.getJSONObject(i);
                // A child without an "id" reads as an empty string, so an empty categoryId matches
                // it.
                if (getJsonStringData(subCategory, "id").equals(categoryId)) {
                    seasonsInfoCateName = getJsonStringData(subCategory, "categoryname");
                    break;
                }
            }
        } catch (Exception e) {
            LogEx.d("Exception：" + e);
        }

        return seasonsInfoCateName;
    }

    /**
     * Names follow the order of the "ccategory" array, so index i lines up with index i of
     * getSeasonsInfoSubCategoryIDs.
     */
    public ArrayList<String> getSeasonsInfoSubCategoryNames() {

        ArrayList<String> categoryNames = new ArrayList<String>();

        try {
            JSONArray subCategories = mSeasonsInfoCategories.getJSONObject(0).getJSONArray("ccategory");
            //カテゴリマスター

            for (int i = 0; i < subCategories.length(); i++) {
                JSONObject categoryItem = subCategories.getJSONObject(i);
                categoryNames.add(getJsonStringData(categoryItem, "categoryname"));
            }
        } catch (Exception e) {
            LogEx.d("Exception：" + e);
        }

        return categoryNames;
    }

    /**
     * IDs in the same order as getSeasonsInfoSubCategoryNames. Both return an empty list when
     * categories are not loaded.
     */
    public ArrayList<String> getSeasonsInfoSubCategoryIDs() {

        ArrayList<String> categoryIDs = new ArrayList<String>();

        try {
            JSONArray subCategories = mSeasonsInfoCategories.getJSONObject(0).getJSONArray("ccategory");
            //カテゴリマスター

            for (int i = 0; i < subCategories.length(); i++) {
                JSONObject categoryItem = subCategories.getJSONObject(i);
                categoryIDs.add(getJsonStringData(categoryItem, "id"));
            }
        } catch (Exception e) {
            LogEx.d("Exception：" + e);
        }

        return categoryIDs;
    }

    /**
     * Resolves an icon URL for a category id. The top-level category is checked first, then each
     * child; an unknown id or unloaded data gives an empty string.
     */
    public String getSeasonsInfoSubCategoryIcon(String cate2) {

        String icon = "";

        try {
            // cate2 must not be null; a null throws here and the method returns an empty icon.
            if (cate2.equals(getJsonStringData(mSeasonsInfoCategories.getJSONObject(0), "id"))) {
                icon = getJsonStringData(mSeasonsInfoCategories.getJSONObject(0), "icon");
            } else {
                JSONArray subCategories = mSeasonsInfoCategories.getJSONObject(0).getJSONArray("ccategory");

                for (int i = 0; i < subCategories.length(); i++) {
                    //カテゴリマスター
                    JSONObject subCategory = subCategories.getJSONObject(i);
                    if (cate2.equals(getJsonStringData(subCategory, "id"))) {
                        icon = getJsonStringData(subCategory, "icon");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogEx.d("Exception：" + e);
        }

        return icon;
    }

    /**
     * Reads the whole response body and converts each "contents" entry. Results: an empty list
     * when the text contains "error", null when totalcount is zero or less or when reading or
     * parsing fails, and otherwise one entry per item. totalCountTemp is an out-parameter; element
     * 0 gets totalcount and must exist.
     */
    public ArrayList<ContentsListData> makeSeasonsInfoContentsList(HttpURLConnection connection, int[] totalCountTemp) {
        int totalCount = 0;

        // 値の入れ物を作成
        ArrayList<ContentsListData> seasonsInfoContentsList = new ArrayList<>();

        // try-with-resources closes the input stream, but the connection itself is left to the
        // caller to disconnect.
        try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream())) {

            try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] data;
                int length;
                data = new byte[1024];
                while ((length = in.read(data)) != -1) {
                    if (length > 0) {
                        buffer.write(data, 0, length);
                    }
                }

                // Decodes the bytes with the platform default charset.
                String json = new String(buffer.toByteArray());

                JSONObject jsonObj = new JSONObject(json);

                // エラーが返ってきた場合は空のリストを返す
                if (jsonObj.toString().contains("error")) {
                    // This check runs before totalCountTemp is written, so on an error the
                    // caller's count keeps whatever it held before.
                    return seasonsInfoContentsList;
                }

                JSONArray jArraySpot = null;
                totalCount = jsonObj.getInt("totalcount");
                // The count is the server's total across all pages, not the number of entries in
                // this response.
                totalCountTemp[0] = totalCount;

                if (totalCount > 0) {
                    // コンテンツ
                    jArraySpot = jsonObj.getJSONArray("contents");
                }

                if (jArraySpot == null) {
                    // null here means "no results", which differs from the empty list returned for
                    // an error response; callers can tell the two apart.
                    return null;
                }

                // 値分発行
                for (int i = 0; i < jArraySpot.length(); i++) {
                    JSONObject jObj = jArraySpot.getJSONObject(i);
                    ContentsListData searchedData = getContentsListData(jObj);

                    //リストにデータを追加
                    seasonsInfoContentsList.add(searchedData);
                }

            }

        } catch (Exception e) {
            LogEx.d("Exception：" + e);
            // Any IO, JSON or conversion failure, including a missing "totalcount", ends with
            // null.
            return null;
        }


        return seasonsInfoContentsList;
    }

    /**
     * Maps one list item onto ContentsListData. Missing string keys become "" and missing numbers
     * become 0 through the helper getters.
     */
    private ContentsListData getContentsListData(JSONObject jObj) throws JSONException {
        ContentsListData searchedData = new ContentsListData();

        // データを設定
        searchedData.searchableId = getJsonStringData(jObj, "contentsid");
        searchedData.itemId = getJsonStringData(jObj, "id");
        // The same type value 6 is set by all three builders in this class.
        searchedData.searchableType = 6;
        // Only the first line of the spot name is kept, so "Name\nSubtitle" becomes "Name";
        // searchText below uses the same value.
        searchedData.title =  getJsonStringData(jObj, "spotname").split("\n")[0];
        searchedData.category1 = getJsonStringData(jObj, "category1");
        searchedData.category2 = getJsonStringData(jObj, "category2");

        String contentsExplain = getJsonStringData(jObj, "spotexplain");
        // repBracket strips one leading "{" and one trailing "}"; it is called only on non-empty
        // text.
        searchedData.detail = contentsExplain.length() > 0 ? repBracket(contentsExplain) : contentsExplain;

        String photo = getJsonStringData(jObj, "photo");
        photo = photo.length() > 0 ? repBracket(photo) : photo;

        // Drops the query part of the photo URL: "{img/a.jpg?w=100}" becomes "img/a.jpg" after
        // bracket stripping and cutting at the first "?".
        int index = photo.indexOf("?");
        if (index == -1) {
            searchedData.photo1 = photo;
        } else {
            searchedData.photo1 = photo.substring(0, index);
        }

        searchedData.tags = getJsonStringData(jObj, "tagid");

        searchedData.lastModified = getJsonStringData(jObj, "lastmodified");

        // A missing distance, for example when the sort is not by distance, reads as 0.
        searchedData.distcos = getJsonDoubleData(jObj, "distance");
        searchedData.latitude = getJsonDoubleData(jObj, "gps_latitude");
        searchedData.longitude = getJsonDoubleData(jObj, "gps_longitude");
        // Depends on the category master data being loaded; before that, icon is an empty string.
        searchedData.icon = getSeasonsInfoSubCategoryIcon(searchedData.category2);

        searchedData.searchText = getJsonStringData(jObj, "spotname").split("\n")[0];
        return searchedData;
    }

    /**
     * Same reading and result rules as makeSeasonsInfoContentsList (an empty list on error text,
     * null on no results or failure), without the total-count out-parameter, producing map
     * markers.
     */
    public ArrayList<ContentsMapData> makeSeasonsInfoContentsMap(HttpURLConnection connection) {

        // 値の入れ物を作成
        ArrayList<ContentsMapData> seasonsInfoContentsMap = new ArrayList<>();

        int totalCount = 0;

        try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream())) {

            try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {

                byte[] data;
                int length;
                data = new byte[1024];
                while ((length = in.read(data)) != -1) {
                    if (length > 0) {
                        buffer.write(data, 0, length);
                    }
                }

                // Decoded with the platform default charset, as in the list method.
                String json = new String(buffer.toByteArray());

                JSONObject jsonObj = new JSONObject(json);

                // エラーが返ってきた場合は空のリストを返す
                if (jsonObj.toString().contains("error")) {
                    return seasonsInfoContentsMap;
                }
                JSONArray jArraySpot = null;
                totalCount = jsonObj.getInt("totalcount");
                if (totalCount > 0) {
                    // コンテンツ
                    jArraySpot = jsonObj.getJSONArray("contents");
                }

                if (jArraySpot == null) {
                    return null;
                }

                // 値分発行
                for (int i = 0; i < jArraySpot.length(); i++) {

                    ContentsMapData contentsMapData = new ContentsMapData();

                    JSONObject jObj = jArraySpot.getJSONObject(i);

                    // Same type value 6 as the list and detail records.
                    contentsMapData.searchableType = 6;
                    contentsMapData.searchableId = getJsonStringData(jObj, "contentsid");
                    contentsMapData.itemId = getJsonStringData(jObj, "id");

                    contentsMapData.title = getJsonStringData(jObj, "spotname").split("\n")[0];
                    String explain = getJsonStringData(jObj, "spotexplain");
                    contentsMapData.detail = explain.length() > 0 ? repBracket(explain) : explain;
                    double lat = getJsonDoubleData(jObj, "gps_latitude");
                    double lng = getJsonDoubleData(jObj, "gps_longitude");
                    contentsMapData.latlng = new LatLng(lat, lng);
                    contentsMapData.icon = getSeasonsInfoSubCategoryIcon(getJsonStringData(jObj, "category2"));
                    // Unlike the list builder, the photo is stored raw, with braces and any query
                    // part kept.
                    contentsMapData.photo1 = getJsonStringData(jObj, "photo");
                    contentsMapData.tagId = getJsonStringData(jObj, "tagid");
                    contentsMapData.searchText = getJsonStringData(jObj, "spotname").split("\n")[0];
                    //位置情報あり
                    contentsMapData.isGPS = true;
                    // isGPS is set for every entry; missing coordinates have already become a
                    // LatLng of 0,0.
                    seasonsInfoContentsMap.add(contentsMapData);
                }

            }
        } catch (Exception e) {
            LogEx.d("Exception：" + e);
            return null;
        }

        return seasonsInfoContentsMap;
    }

    /**
     * Converts a single-spot response into SpotDetailData. A null response gives a record whose
     * explanation is "Server Error", a totalcount of zero gives a record with the "not opened"
     * message, and an error response or any exception gives null.
     */
    public SpotDetailData makeSeasonsInfoSpotData(JSONObject result) {

        SpotDetailData seasonsInfoSpotData = null;

        try {

            JSONObject spot = null;

            // The null case builds a placeholder object so the field copying below still produces
            // a record.
            if (result == null) {
                spot = new JSONObject();
                spot.put("spotexplain", "Server Error");
            } else {
                // エラーが返ってきていないか
                if (result.toString().indexOf("error") == -1) {
                    // Saved before parsing so insertApiSearchable can store the same raw text;
                    // error responses leave the previous value in place.
                    mSpotJsonData = String.valueOf(result);
                    // The detail is taken from the first "contents" element only.
                    int totalCount = result.getInt("totalcount");
                    if (totalCount > 0) {
                        // コンテンツ
                        JSONArray contents = result.getJSONArray("contents");
                        spot = contents.getJSONObject(0);
                    } else {
                        // 該当コンテンツなし
                        spot = new JSONObject();
                        // Every other field of this placeholder is empty or 0, because the helper
                        // getters fall back on missing keys.
                        spot.put("spotexplain", mContext.getResources().getString(R.string.contents_detail_not_opened_information));
                    }
                }
            }

            // When the response was an error, spot is still null here and the first field read
            // throws, so the catch block returns null.
            seasonsInfoSpotData = new SpotDetailData();
            // データを格納
            seasonsInfoSpotData.setSearchableType(6);
            // Fields that this API does not supply are filled with fixed values: empty strings
            // here and "0" for course, radius and accuracy below.
            seasonsInfoSpotData.setId(""); // 空文字
            seasonsInfoSpotData.setAppid(mContext.getResources().getString(R.string.server_api_appname_release));
            seasonsInfoSpotData.setItemid(getJsonStringData(spot, "id"));
            seasonsInfoSpotData.setLanguage(getJsonStringData(spot, "language"));
            seasonsInfoSpotData.setCategory1(getJsonStringData(spot, "categoryid1"));
            seasonsInfoSpotData.setCategory2(getJsonStringData(spot, "categoryid2"));
            seasonsInfoSpotData.setSpotname(getJsonStringData(spot, "spotname"));
            seasonsInfoSpotData.setLatitude(getJsonDoubleData(spot, "gps_latitude"));
            seasonsInfoSpotData.setLongitude(getJsonDoubleData(spot, "gps_longitude"));
            seasonsInfoSpotData.setPhoto1(getJsonStringData(spot, "photo1"));
            seasonsInfoSpotData.setPhoto2(getJsonStringData(spot, "photo2"));
            seasonsInfoSpotData.setPhoto3(getJsonStringData(spot, "photo3"));
            seasonsInfoSpotData.setPhoto4(getJsonStringData(spot, "photo4"));
            seasonsInfoSpotData.setPhoto5(getJsonStringData(spot, "photo5"));
            seasonsInfoSpotData.setSpotexplain(getJsonStringData(spot, "spotexplain"));
            seasonsInfoSpotData.setVideoname(getJsonStringData(spot, "videoname"));
            seasonsInfoSpotData.setServicemenu(getJsonStringData(spot, "servicemenu"));
            seasonsInfoSpotData.setPostalcode(getJsonStringData(spot, "postalcode"));
            seasonsInfoSpotData.setCountryName(getJsonStringData(spot, "CountryName"));
            seasonsInfoSpotData.setAdministrativeAreaName(getJsonStringData(spot, "AdministrativeAreaName"));
            seasonsInfoSpotData.setSubAdministrativeAreaName(getJsonStringData(spot, "SubAdministrativeAreaName"));
            seasonsInfoSpotData.setLocalityName(getJsonStringData(spot, "LocalityName"));
            seasonsInfoSpotData.setDependentLocalityName(getJsonStringData(spot, "DependentLocalityName"));
            seasonsInfoSpotData.setThoroughfareName(getJsonStringData(spot, "ThoroughfareName"));
            seasonsInfoSpotData.setBuildingName(getJsonStringData(spot, "BuildingName"));
            seasonsInfoSpotData.setTelno(getJsonStringData(spot, "telno"));
            seasonsInfoSpotData.setLabel1(getJsonStringData(spot, "label1"));
            seasonsInfoSpotData.setLabel2(getJsonStringData(spot, "label2"));
            seasonsInfoSpotData.setLabel3(getJsonStringData(spot, "label3"));
            seasonsInfoSpotData.setSite1(getJsonStringData(spot, "site1"));
            seasonsInfoSpotData.setSite2(getJsonStringData(spot, "site2"));
            seasonsInfoSpotData.setSite3(getJsonStringData(spot, "site3"));
            seasonsInfoSpotData.setSearchkeyword(getJsonStringData(spot, "searchkeyword"));
            seasonsInfoSpotData.setBusinesshour(getJsonStringData(spot, "business_hour"));
            seasonsInfoSpotData.setAccess(getJsonStringData(spot, "access"));
            seasonsInfoSpotData.setCards(getJsonStringData(spot, "cards"));
            seasonsInfoSpotData.setParking(getJsonStringData(spot, "parking"));
            seasonsInfoSpotData.setNote(getJsonStringData(spot, "note"));
            seasonsInfoSpotData.setMailaddress(getJsonStringData(spot, "mailaddress"));
            seasonsInfoSpotData.setTelreserve(getJsonStringData(spot, "tel_reserve"));
            seasonsInfoSpotData.setUrlreserve(getJsonStringData(spot, "url_reserve"));
            seasonsInfoSpotData.setPublishingbegin("");//空文字
            seasonsInfoSpotData.setPublishingcomplete("");//空文字
            seasonsInfoSpotData.setSnsurl(getJsonStringData(spot, "snsurl"));
            seasonsInfoSpotData.setCssid(""); //空文字
            seasonsInfoSpotData.setTagid(getJsonStringData(spot, "tagid"));
            seasonsInfoSpotData.setHashtag(getJsonStringData(spot, "hashtag"));
            seasonsInfoSpotData.setSubcolumn5("");//空文字
            seasonsInfoSpotData.setLastmodified(getJsonStringData(spot, "lastmodified"));
            seasonsInfoSpotData.setSeqid(getJsonStringData(spot, "contentsid"));
            seasonsInfoSpotData.setCourse("0");
            seasonsInfoSpotData.setGpsnotice(getJsonStringData(spot, "gpsnotice"));
            seasonsInfoSpotData.setRadius("0");
            seasonsInfoSpotData.setAccuracy("0");
            seasonsInfoSpotData.setGpsmessage(getJsonStringData(spot, "gpsmessage"));

        } catch (Exception ex) {
            OGLogUtility.OGLog(ex.toString());
            // Callers such as the callback in saveDataForFootPrint treat null as "nothing to
            // store".
            return null;
        }
        return seasonsInfoSpotData;
    }

    /**
     * Returns the live map that downloadImageFinished fills, keyed by icon URL, so icons appear in
     * it as their downloads finish.
     */
    public HashMap<String, Bitmap> getIconImages() {
        if (mDownloadedImage == null) {
            mDownloadedImage = new HashMap<>();
        }

        return mDownloadedImage;
    }

    /**
     * Category master URL: target=masterdata, with the language taken from AppEnvironment instead
     * of being passed in.
     */
    private String createSeasonsInfoCategoriesUrl() {
        String result = "";
        AppEnvironment env = new AppEnvironment(mContext);
        String seasonsInfoUrl = new StringBuilder(API_URL_HEADER).append("?").toString();
        //アプリケーションキー
        String seasonsInfoAppkey = getSeasonsInfoApiKey();
        //言語コード
        String seasonsInfoLang = env.getLangCode();
        //シーズンフラグ
        int seasonsInfoOnseason = isSeasonsInfoCategoryOnSeason();
        //GETデータ生成
        result = String.format("%sappkey=%s&target=masterdata&lang=%s&onseason=%d", seasonsInfoUrl, seasonsInfoAppkey, seasonsInfoLang, seasonsInfoOnseason);

        return result;
    }

    /**
     * Queues one icon URL. URLs already decoded or already downloading are ignored, and empty or
     * null URLs are only taken off the queue. A download is started right away while fewer than
     * ten are running.
     */
    private void downloadIconImage(String icon_url) {
        if (mDownloadedImage == null) {
            mDownloadedImage = new HashMap<>();
            mDownloadingFiles = new HashSet<>();
            mDownLoadList = new ArrayList<>();
        }

        // 既にダウンロードしている場合は処理しない
        if (mDownloadedImage.containsKey(icon_url)) {
            // Already decoded into mDownloadedImage, so no queueing is needed.
            return;
        }

        // Empty URLs are not queued and are removed from the queue if present.
        if (icon_url != null && !icon_url.equals("")) {
            // ダウンロード中ではないか
            if (!mDownloadingFiles.contains(icon_url)) {

                // Removing first and then adding moves a repeated URL to the end of the queue; the
                // picker scans from the end, so the newest request is served first.
                if (mDownLoadList.contains(icon_url)) {
                    mDownLoadList.remove(icon_url);
                }

                mDownLoadList.add(icon_url);

                // Ten is the cap on downloads running at once; URLs queued beyond it wait until
                // downloadImageFinished pulls the next one.
                if (mDownloadingFiles.size() < 10) {
                    downloadImageFromList();
                }
            }
        } else {
            if (mDownLoadList.contains(icon_url)) {
                mDownLoadList.remove(icon_url);
            }
        }
    }

    /**
     * Starts at most one item per call: the newest queued URL that is not already downloading.
     * Each completion calls this again, which drains the queue one item at a time.
     */
    private void downloadImageFromList() {

        LogEx.d("[DownloadImageFromList]Num" + mDownloadingFiles.size() + " ListNum:" + mDownLoadList.size());
        // Same cap of ten as in downloadIconImage, checked again because this is also reached from
        // completions.
        if (mDownloadingFiles.size() >= 10) {
            LogEx.d("[DownloadImageFromList] download limit");
            return;
        }
        AppEnvironment env = new AppEnvironment(mContext);
        int listPos;
        String downloadFile = null;
        // Scans from the end toward the start; when every queued URL is already downloading,
        // downloadFile ends as null and nothing starts.
        for (listPos = mDownLoadList.size() - 1; listPos >= 0; listPos--) {

            downloadFile = mDownLoadList.get(listPos);

            // ダウンロード中ではないか
            if (!mDownloadingFiles.contains(downloadFile)) {
                break;
            } else {
                downloadFile = null;
            }
        }

        if (downloadFile != null) {
            // Each icon URL is mapped to its own thumbnail file path, which serves as a disk cache
            // across runs.
            File cacheFile = new File(env.getThumbnailFilePath(downloadFile));
            // キャッシュがあるか
            if (!cacheFile.exists()) {
                // ない場合ダウンロード
                AsyncDownloadItem asyncFile = new AsyncDownloadItem(this.mContext, cacheFile, downloadFile);
                asyncFile.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
                    @Override
                    public void downloaded(boolean result, Object callObject) {
                        downloadImageFinished(result, (String) callObject);
                    }
                });

                asyncFile.executeEx(downloadFile);
                // Marked as in progress only after the request is queued; the callback removes it
                // again in downloadImageFinished.
                mDownloadingFiles.add(downloadFile);

            } else {

                // A cached file skips the network and is decoded at once, and that call goes on to
                // the next queued item in the same chain.
                downloadImageFinished(true, downloadFile);
            }
        }
    }

    /**
     * Completion step for one icon. It removes the URL from both the in-progress set and the
     * queue, decodes the cached file if one exists, and then starts the next download. The
     * decision to decode depends on whether the file exists, not on the result flag.
     */
    private void downloadImageFinished(boolean result, String fileName) {
        // Must run before downloadImageFromList at the end, or this URL would keep counting toward
        // the limit of ten.
        mDownloadingFiles.remove(fileName);
        mDownLoadList.remove(fileName);

        if (mDownloadedImage == null) {
            mDownloadedImage = new HashMap<>();
        }

        AppEnvironment env = new AppEnvironment(mContext);
        File cacheFile = new File(env.getThumbnailFilePath(fileName));
        // A failed download leaves no file, so no bitmap is stored and the URL can be queued again
        // later.
        if (cacheFile.exists()) {

            Bitmap bitmap = null;
            //画像取得
            BitmapFactory.Options options = new BitmapFactory.Options();
            // 画像サイズ取得
            options.inJustDecodeBounds = true;
            // The first pass with inJustDecodeBounds reads only the width and height into options,
            // without allocating pixels.
            BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
            // 読み込んだ画像をサイズし、読み込み
            options.inSampleSize = ImageResize(options, 50, 50);
            options.inJustDecodeBounds = false;
            // The second pass decodes for real at the reduced sample size computed above.
            bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
            // 画面密度に合わせて拡大
            float density = mContext.getResources().getDisplayMetrics().density;
            // Scales by display density; for example a 50x50 bitmap at density 3.0 becomes
            // 150x150.
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * density), (int) (bitmap.getHeight() * density), false);
            mDownloadedImage.put(fileName, resizedBitmap);
        }

        downloadImageFromList();
    }

    /**
     * 画像読み込みサイズ縮小
     */
    private int ImageResize(BitmapFactory.Options options, int width, int height) {
        // 画像の元サイズ
        final int orgHeight = options.outHeight;
        // Returns a power-free integer subsampling factor from the bounds-only decode. Example:
        // 200x100 against 50x50; width is larger, so it divides the height and gives round(100/50)
        // = 2.
        final int orgWidth = options.outWidth;
        int inSampleSize = 1;

        // Images within the target size in both dimensions keep a factor of 1.
        if (orgHeight > height || orgWidth > width) {
            // 指定されたサイズよりも大きい場合
            if (orgWidth > orgHeight) {
                // Dividing the smaller side keeps that side at or above the target, so the decoded
                // image is not shrunk below 50 on its short side.
                inSampleSize = Math.round((float) orgHeight / (float) height);
            } else {
                inSampleSize = Math.round((float) orgWidth / (float) width);
            }
        }
        return inSampleSize;

    }

    public void saveDataForFootPrint(SpotDetailData seasonsInfoSpotData) {

        // A spot with no seqid cannot be requested or stored, so nothing happens.
        String seqid = seasonsInfoSpotData.getSeqid();
        if (seqid == null || seqid.equals("")){
            return;
        }

        // Same request as createSeasonsInfoSpotDetailUrl, but the language comes from
        // AppEnvironment rather than a parameter.
        String seasonInfoUrl = String.format("%s?appkey=%s&target=spot&lang=%s&onseason=%d&id=%s", API_URL_HEADER, getSeasonsInfoApiKey(), new AppEnvironment(mContext).getLangCode(), isSeasonsInfoCategoryOnSeason(), seasonsInfoSpotData.getSeqid());

        // API情報を再度取得
        AsyncDownloadJsonData asyncLoad = new AsyncDownloadJsonData(mContext);
        asyncLoad.setOnCallBack(new AsyncDownloadJsonData.CallBackTask() {
            @Override
            public void downloaded(JSONObject json) {
                // Null or error responses are dropped without storing anything.
                if (json == null || json.toString().indexOf("error") != -1) {
                    return;
                }
                // This call also overwrites mSpotJsonData with this response, so it must run
                // before insertApiSearchable reads that field.
                SpotDetailData spotData = makeSeasonsInfoSpotData(json);
                if (spotData == null) {
                    return;
                }
                // Stores the freshly parsed spot together with the raw JSON text that
                // makeSeasonsInfoSpotData has just saved.
                insertApiSearchable(spotData, mSpotJsonData);
            }
        });
        asyncLoad.executeEx(seasonInfoUrl);

    }

    private void insertApiSearchable(SpotDetailData spotData, String savedata) {

        // A new AppEnvironment is built for each database call from the stored Context.
        DatabaseUtil.insertToAPISearchableTable(new AppEnvironment(mContext), spotData, savedata);

    }

    /**
     * Deletes the stored row for seqid; an empty or null seqid is ignored.
     */
    public void removeDataForFootPrint(String seqid){
        if (seqid == null || seqid.equals("")){
            return;
        }
        DatabaseUtil.deleteFromAPISearchableTable(new AppEnvironment(mContext), seqid);
    }

    /**
     * JSON文字列データ取得
     */
    private String getJsonStringData(JSONObject jsonObj, String key) {
        // Returns an empty string for a missing or JSON-null key. Numbers and other values come
        // back as their string form through getString.
        String data = "";
        try {
            // jsonObj must not be null; a null throws a NullPointerException that is not caught
            // here but by the calling method's broader catch.
            if (!jsonObj.isNull(key)) {
                data = jsonObj.getString(key);
            }
        } catch (JSONException e) {
            OGLogUtility.OGLog(e.toString());
        }
        return data;
    }

    /**
     * JSONDouble値データ取得
     */
    private Double getJsonDoubleData(JSONObject jsonObj, String key) {
        // Returns 0 for a missing or null key, or for a value that cannot be read as a number,
        // since the JSONException is logged and swallowed.
        double data = 0;
        try {
            // getDouble also accepts numeric strings, so "26.2" and 26.2 both read as 26.2.
            if (!jsonObj.isNull(key)) {
                data = jsonObj.getDouble(key);
            }
        } catch (JSONException e) {
            OGLogUtility.OGLog(e.toString());
        }
        return data;
    }

    /**
     * 文字列変換 先頭の'{'と末尾の'}'を消す
     */
    private String repBracket(String pVal) {
        // Removes at most one "{" at the start and one "}" at the end; "{abc}" becomes "abc" and
        // "abc" is unchanged.
        if (pVal != null && pVal.length() > 0) {
            if (pVal.substring(0, 1).equals("{")) {
                pVal = pVal.substring(1, pVal.length());
            }
            // Checked on the already trimmed string, so the closing brace is tested after the
            // opening one has been removed.
            if (pVal.substring(pVal.length() - 1, pVal.length()).equals("}")) {
                pVal = pVal.substring(0, pVal.length() - 1);
            }
        }
        return pVal;
    }

    private String getSeasonsInfoApiKey() {
        String result = "";

        // The normal key, replaced below when the deploy mode resource is 0.
        result = mContext.getResources().getString(R.string.seasons_info_api_key);
        //アプリがdevBuildの場合 他のAPIキーに切り替え
        int runMode = mContext.getResources().getInteger(R.integer.app_deploy_mode);
        // Deploy mode 0 selects the second key resource.
        if (runMode == 0) {
            result = mContext.getResources().getString(R.string.seasons_info_api_key_dev02);
        }

        return result;
    }


    /**
     * The integer from resources is sent as the onseason parameter of every request built here.
     */
    private int isSeasonsInfoCategoryOnSeason() {
        return mContext.getResources().getInteger(R.integer.contents_seasons_info_current);
    }

    /**
     * Maps the app's sort IDs to API sort codes: 0 gives 3 (title ascending), 2 gives 5
     * (distance), and any other value gives 2 (last modified descending).
     */
    private long convertSort(int sortID) {
        long convertID = 0;
        switch (sortID) {
            //タイトル昇順
            case 0: {
                convertID = VALUE_SEASONS_INFO_SORTORDER_TITLE_ASC;
                break;
            }
            //距離順
            case 2: {
                convertID = VALUE_SEASONS_INFO_SORTORDER_DISTANCE_ASC;
                break;
            }
            //その他の場合 更新日時降順
            default: {
                convertID = VALUE_SEASONS_INFO_SORTORDER_LASTMODIFIED_DESC;
                break;
            }
        }
        return convertID;
    }

    /**
     * Non-static inner class, so it calls back into the shared instance. It is registered only
     * after an offline failure of the category load.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity broadcasts also arrive on disconnects; only an online state starts a
            // new fetch, which the download flag guards against duplicates.
            if (Connectivity.isOnline(context)) {
                // ネットワークがつながっている場合
                getSeasonsInfoCategories();
            }
        }
    }
}
