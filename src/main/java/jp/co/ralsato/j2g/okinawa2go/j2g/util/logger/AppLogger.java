/*
 * Builds analytics log entries and sends each one to a server as an HTTP GET query. log() first
 * drops the entry if any screen id is negative, the terms of use are not agreed, sending is turned
 * off in resources, or the GDPR check refuses it. It then lays the caller's ids and options over
 * device, location and session data from gatherAutoCollectInfo. sendLogImpl URL-encodes the result
 * and sends it on a background thread. getInstance(context) must be called before any other
 * method, because every method reads the static context it sets. The class also keeps
 * previous-screen data for callers and maps item ids to seqids through the local database.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import jp.co.ralsato.j2g.okinawa2go.ApplicationShare;
import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AgreeToTermsOfUseUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.Connectivity;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DatabaseUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.InAppLocaleUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ServerURLUtil;
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * アプリログ機能
 *
 */
public class AppLogger {
    /**
     * The one shared instance, created the first time getInstance is called and reused after that.
     */
    protected static AppLogger _appLogger;
    /**
     * Static and replaced on every getInstance call, so every method uses whichever context was
     * passed most recently.
     */
    static Context mContext;
    static AppEnvironment mEnv;

    /**
     * 仕様より
     */
    public static final int NW_MODE_3G    = 1; // 通信モード: 3G
    /**
     * Sent as NW_MODE only when the active network is WiFi; any other network, or no network at
     * all, is sent as NW_MODE_3G.
     */
    public static final int NW_MODE_WIFI  = 2; // 通信モード: WIFI
    public static final int SMARTPHONE_TYPE_ANDROID = 4; // スマホ種別 : Android

	public static final String AGREE_TOS_VERSION = "AGREE_TOS_VERSION"; // 同意した利用規約のバージョン

    /**
     * パラメタ名
     */
    // 必須項目
    public static final String FUNCTION_ID = "FUNCTION_ID"; // 機能ID
    /**
     * These key strings are written verbatim into the query by createURLQuery, so changing one
     * changes the parameter name the server receives.
     */
    public static final String SCREEN_ID = "SCREEN_ID"; // 画面ID
    public static final String ACTION_ID = "ACTION_ID"; // アクションID
    public static final String LOG_TYPE = "LOG_TYPE"; // ログ種別
    public static final String DATA_TYPE = "DATA_TYPE"; // データ種別
    public static final String PREV_SCREEN_ID = "PREV_SCREEN_ID"; // 前画面ID
    public static final String NEXT_SCREEN_ID = "NEXT_SCREEN_ID"; // 次画面ID
    // 任意項目
    public static final String SEQUENCE_SESSION = "SEQUENCE_SESSION"; // 行動ログシーケンスNo.
    public static final String HW_LOG_DATE = "HW_LOG_DATE"; // ログ日時
    public static final String CATEGORY_NAME1 = "CATEGORY_NAME1"; // カテゴリ名1
    public static final String CATEGORY_ID = "CATEGORY_ID"; // カテゴリID
    public static final String CATEGORY_NAME2 = "CATEGORY_NAME2"; // カテゴリ名2
    public static final String CONTENT_NAME = "CONTENT_NAME"; // コンテンツ名
    public static final String COURSE_ID = "COURSE_ID"; // コースID
    public static final String SPOT_ID = "SPOT_ID"; // スポットID
    public static final String SESSION_ID = "SESSION_ID"; // セッションID
    public static final String INSTALL_ID = "INSTALL_ID"; // インストールID
    /**
     * Unlike the constants around it, this is a value and not a parameter name.
     */
    public static final String SPOT_ID_API = "0"; // スポットID(0固定)
    // 任意項目(GPS情報)
    public static final String GPS_LAT = "GPS_LAT"; // GPS緯度
    public static final String GPS_LNG = "GPS_LNG"; // GPS経度
    public static final String GPS_ACCURACY = "GPS_ACCURACY"; // GPS精度(水平方向)
    public static final String GPS_VERTICAL_ACCURACY = "GPS_VERTICAL_ACCURACY"; // GPS精度(垂直方向)(0固定)
    public static final String GPS_ALTITUDE = "GPS_ALTITUDE"; // GPS高度
    public static final String GPS_TIMESTAMP = "GPS_TIMESTAMP"; // GPS時刻
    public static final String GPS_COURSE = "GPS_COURSE"; // GPS進行方向を取得
    public static final String GPS_SPEED = "GPS_SPEED"; // GPS移動速度
    public static final String GPS_DISTANCE = "GPS_DISTANCE"; // GPS移動距離
    // 任意項目（アプリ情報）
    public static final String APP_VERSION = "APP_VERSION"; // アプリバージョン
    public static final String APP_LANGUAGE = "APP_LANGUAGE"; // アプリ言語ログ値
    public static final String APP_GPS_DURATION_TIME = "APP_GPS_DURATION_TIME"; // GPS取得期間
    public static final String APP_GPS_INTERVAL_TIME = "APP_GPS_INTERVAL_TIME"; // GPS取得間隔(秒単位)
    public static final String APP_ACTIVE_MODE = "APP_ACTIVE_MODE"; // 生活行動モード情報
    // 任意項目（端末情報）
    public static final String AREA_ID = "AREA_ID"; // エリアID
	/**
	 * Added to the area id before sending, so area 7 is sent as "100007".
	 */
	public static final int AREA_ID_APPEND = 100000; // エリアID加算値
    public static final String HW_OS = "HW_OS"; // HW OS
    public static final String HW_MODEL = "HW_MODEL"; // HW Model name
    public static final String SMARTPHONE_TYPE = "SMARTPHONE_TYPE"; // スマホ種別
    public static final String NW_MODE = "NW_MODE"; // 通信モード
    public static final String HW_LANGUAGE = "HW_LANGUAGE"; // HW言語
    public static final String HW_CULTURE = "HW_CULTURE"; // HWカルチャ
    public static final String HW_CARRIER = "HW_CARRIER"; // HWキャリア
    // 任意項目
    public static final String CONTENT_LANGUAGE = "CONTENT_LANGUAGE"; // コンテンツ言語

	public static final String WEB_SITE_TYPE = "WEB_SITE_TYPE"; // WebSite種別
	public static final String REMARKS_INFO = "REMARKS_INFO"; // 備考情報
	public static final String SEARCH_FREEWORD = "SEARCH_FREEWORD"; // 検索フリーワード
	public static final String REMARKS_CODE = "REMARKS_CODE"; // 備考コード
	public static final String REMARKS_URL = "REMARKS_URL"; // 外部リンク先URL

	/**
	 * gatherAutoCollectInfo fills this key on every entry from the agreed terms version, so
	 * callers do not set it.
	 */
	public static final String TOS_VERSION = "TOS_VERSION"; // 同意した利用規約のバージョンを自動項目として付与


	// 外部連携用親カテゴリ名
	public static final String PARENT_CATEGORY_NAME_JALAN = "Jalan"; // Jalan
	public static final String PARENT_CATEGORY_NAME_GURUNAVI = "Gurunavi"; // Gurunavi
	public static final String PARENT_CATEGORY_NAME_FREEWIFIPASSPORT = "FreeWifiPassport"; // FreeWifiPassport

    /**
     * Written by setPrevInfo and cleared by startSession; log() does not read these fields itself.
     */
    Integer _prevScreenID;
    Integer _prevFunctionID;
    Integer _prevDataType;
    Map<String, String> _prevLogOptionMap;

    /// プッシュ通知用の「前画面ID」
    Integer _prevFunctionIDForNotification;
    /**
     * Kept separate from the _prev* fields above, so recording a notification's origin does not
     * overwrite normal screen history.
     */
    Integer _prevScreenIDForNotification;
    Integer _prevDataTypeForNotification;

    // 直前に取得した位置情報(移動距離の計算用)
    Location prevLocation;

    // シングルトン

    protected AppLogger() {
    }
    /**
     * Creates the instance lazily, but replaces the shared context on every call, even when the
     * instance already exists.
     */
    public static AppLogger getInstance(Context context) {
        if (_appLogger == null) {
            _appLogger = new AppLogger();
        }
        mContext = context;
        return _appLogger;
    }

    // 行動ログシーケンスNo
    int sequenceSession = 0;
    // セッションID
    String sessionID = null;
    /**
     * Starts a new session. The sequence restarts at 1, and the id is a 14-digit Tokyo-time
     * timestamp followed by the 32-character install id, 46 characters in all.
     */
    public void startSession() {
    	sequenceSession = 1;
    	TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    	sdf.setTimeZone(tz);
    	sessionID = sdf.format(new Date()) + getInstallID();
    	// Clears the previous screen so a new session starts with no screen history.
    	_prevScreenID = null;
    }

    /**
     * While this is non-null, every log that passes the filters gets a COURSE_ID;
     * setModelCourseId(null) turns that off.
     */
    private static String mModelCourseId;

    /**
     * ログ送信
     *
     * @param functionID
     * @param screenID
     * @param actionID
     * @param logType
     * @param dataType
     * @param prevScreenID
     * @param nextScreenID
	 * @param optionParamMap オプションパラメータ
     */
    public void log(int functionID, int screenID, int actionID, int logType, int dataType,
        Integer prevScreenID, Integer nextScreenID, Map<String, String> optionParamMap) {

		// SCREEN_ID、PREV_SCREEN_ID、NEXT_SCREEN_IDのいずれかが負の値の場合は送信しない
		if (0 > screenID) return;
		// A null prev or next id means the id is absent, and only a negative value suppresses the
		// entry.
		if (null != prevScreenID) {
			if (0 > prevScreenID) return;
		}
		if (null != nextScreenID) {
			if (0 > nextScreenID) return;
		}

    	// Checked before any data is gathered, so without agreement the sequence counter and
    	// prevLocation stay untouched.
    	if (!AgreeToTermsOfUseUtil.isTermsOfUseAgreed(mContext)) {
    		// 利用規約に同意していない場合
    		//ログの送信は行わない
    		LogEx.d("AppLogger: log: 利用規約に同意していない");
    		return;
    	}

        // モデルコースで表示している場合、COURSE_IDにモデルコースIDを設定する
    	if (null != mModelCourseId) {
    		// When the caller passes a map, it is changed in place by the put below; a new map is
    		// made only for null.
    		if (null == optionParamMap) {
    			optionParamMap = new HashMap<String, String>();
    		}
    		// Looked up in the database on every call and an unknown item id gives "0". It
    		// replaces any COURSE_ID the caller put in the options.
    		optionParamMap.put(COURSE_ID, getModelCourseIDForLog(mModelCourseId));
    	}

    	// This debug output comes before the send switch, so it appears even when sending is
    	// turned off.
    	LogEx.d("AppLogger: log: required = " + functionID + ", " + screenID + ", " + actionID + ", " + logType + ", " + dataType);
    	LogEx.d("AppLogger: prev/next = " + prevScreenID + ", " + nextScreenID);
    	LogEx.d("AppLogger: log: optional = " + optionParamMap);
    	
    	// ログ送信設定がOFF
		if (!mContext.getResources().getBoolean(R.bool.app_logger_send)){
			return;
		}

        //EU居住者データ収集規制対応
        if(mContext.getResources().getBoolean(R.bool.logRestrictForGDPR)){
            LogEx.d("AppLogger: log: RestrictLogsForGDPR: <=============");
            // A true result means the entry must be dropped.
            boolean res = RestrictLogsForGDPR.restrictLogsForGDPR(mContext);
            if (res){
                return;
            }
        }

        // Gathering increments the sequence number, so the number advances only for entries that
        // passed every filter above.
        Map<String, String> paramMap = gatherAutoCollectInfo();
        paramMap.put(FUNCTION_ID, Integer.toString(functionID)); // 機能ID
        paramMap.put(SCREEN_ID, Integer.toString(screenID)); // 画面ID
        paramMap.put(ACTION_ID, Integer.toString(actionID)); // アクションID
        paramMap.put(LOG_TYPE, Integer.toString(logType)); // ログ種別
        paramMap.put(DATA_TYPE, Integer.toString(dataType)); // データ種別


        // オプションを自動情報と同じ階層に追加する
		if (null != optionParamMap) {
			// putAll runs last, so an option with the same key as an automatic or required field,
			// such as SCREEN_ID, replaces that value.
			paramMap.putAll(optionParamMap);
		}

        // ログ送信
        sendLogImpl(paramMap);
    }

    /**
     * ログデータ送信
     * @param paramMap
     */
    static protected void sendLogImpl(Map<String, String> paramMap) {
    	// Deploy mode 0 or no connectivity drops the entry silently after the URL is built;
    	// nothing is queued or retried.
    	String queryStr = createURLQuery(paramMap); //送信URLクエリを作成
		// The base URL comes from resources, and the query is joined to it with "?".
		final String logSendURL = mContext.getString(R.string.log_send_url) + "?" + queryStr;
		
		// 送信しない条件
		if ((mContext.getResources().getInteger(R.integer.app_deploy_mode) == 0)
				|| (!Connectivity.isOnline(mContext))) {
	        return;
		}
		
		// The thread pool executor lets several sends run at once, so entries can reach the server
		// in a different order from their calls.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				// HTTP GETメソッドでアクセス
				BasicHttpParams httpParams = new BasicHttpParams();
				// Set Timeouts
		        HttpConnectionParams.setConnectionTimeout(httpParams,
		        		mContext.getResources().getInteger(R.integer.app_logger_connection_timeout));
		        // Both timeouts come from integer resources and are read as milliseconds by
		        // HttpConnectionParams.
		        HttpConnectionParams.setSoTimeout(httpParams,
		        		mContext.getResources().getInteger(R.integer.app_logger_so_timeout));
				// A new client is made for each entry and shut down in the finally block, so no
				// connection is reused between entries.
				HttpClient client = new DefaultHttpClient(httpParams);

				HttpGet method = new HttpGet(logSendURL);
				try {
					// クエリ送信
					HttpResponse response = client.execute(method);
					// The status line is only written to the debug log; a non-success response is
					// treated the same as a success.
					LogEx.d("AppLogger: sendLogImpl: Response:" + response.getStatusLine().toString());
				} catch (Exception e) {
					// Any failure is only logged here, and the entry is lost.
					OGLogUtility.OGLog(e.toString());
				} finally {
					// Shuts the client down whether execute succeeded or threw.
					client.getConnectionManager().shutdown();
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
    }
    

	/**
	 * ログ自動情報収集
	 * @return Map<String,String>
	 */
	protected Map<String, String> gatherAutoCollectInfo() {

		// sessionIDが無ければ初期化
		if (sessionID == null) {
			// The first entry logged after start begins a session if no one has called
			// startSession.
			startSession();
		}

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		Map<String, String> paramMap = new HashMap<String, String>();
		
		// Post-increment: the first entry after startSession sends 1, the next sends 2, and so on.
		paramMap.put(SEQUENCE_SESSION, Integer.toString(sequenceSession++)); // 行動ログシーケンスNo

		// Both the log time and the GPS time use Tokyo time, whatever the device's own time zone
		// is.
		final TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
		// SimpleDateFormat は非スレッドセーフなのでこのメソッド内で作ること
		SimpleDateFormat sdfLocation = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		sdfLocation.setTimeZone(tz);
		
		paramMap.put(HW_LOG_DATE, sdfLocation.format(new Date())); // ログ日時
		// These defaults are sent unchanged when there is no current location; below, only the
		// fields the location reports replace them.
		paramMap.put(GPS_LAT, "-999"); // GPS緯度
		paramMap.put(GPS_LNG, "-999"); // GPS経度
		paramMap.put(GPS_ACCURACY, "0"); // GPS精度(水平方向)
		paramMap.put(GPS_VERTICAL_ACCURACY, "0"); // GPS精度(垂直方向)(0固定)
		paramMap.put(GPS_ALTITUDE, "-999"); // GPS高度
		paramMap.put(GPS_TIMESTAMP, "0000/00/00 00:00:00"); // GPS時刻
		paramMap.put(GPS_COURSE, "-1"); // GPS進行方向
		paramMap.put(GPS_SPEED, "-1"); // GPS移動速度
		paramMap.put(GPS_DISTANCE, "-1"); // GPS移動距離

		// 現在地を取得
		Location currentLocation = LocationUtil.getCurrentLocation(mContext);

		// When there is no location, the defaults stay and prevLocation is left as it was for the
		// next distance.
		if (null != currentLocation) {
			paramMap.put(GPS_LAT, Double.toString(currentLocation.getLatitude())); // GPS緯度
			paramMap.put(GPS_LNG, Double.toString(currentLocation.getLongitude())); // GPS経度
			paramMap.put(GPS_ACCURACY, Double.toString(currentLocation.getAccuracy())); // GPS精度(水平方向)
			// Altitude, bearing and speed are optional on a Location, so each default is replaced
			// only when its value is reported.
			if (currentLocation.hasAltitude()) {
				paramMap.put(GPS_ALTITUDE, Double.toString(currentLocation.getAltitude())); // GPS高度
			}
			paramMap.put(GPS_TIMESTAMP, sdfLocation.format(new Date(currentLocation.getTime()))); // GPS時刻
			if (currentLocation.hasBearing()) {
				paramMap.put(GPS_COURSE, Double.toString(currentLocation.getBearing())); // GPS進行方向を取得
			}
			if (currentLocation.hasSpeed()) {
				paramMap.put(GPS_SPEED, Double.toString(currentLocation.getSpeed())); // GPS移動速度
			}
			// distanceTo gives metres from the location stored by the previous entry that had one;
			// the first entry with a location keeps "-1".
			if (null != prevLocation) {
				// 現在地と直前の地点の距離を計算
				paramMap.put(GPS_DISTANCE, Double.toString(prevLocation.distanceTo(currentLocation))); // GPS移動距離
			}
			// Updated only when a location exists, so the distance always spans the two most
			// recent entries that had a location.
			prevLocation = currentLocation;
		}

		paramMap.put(SESSION_ID, sessionID); // セッションID
		paramMap.put(INSTALL_ID, getInstallID()); // インストールID
		// The area id from ServerURLUtil is offset by AREA_ID_APPEND before being sent.
		paramMap.put(AREA_ID, Integer.toString(AppLogger.AREA_ID_APPEND + ServerURLUtil.getAreaId(mContext))); // エリアID

		PackageInfo packageInfo = null;
		try {
			packageInfo = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Sends the versionName of this app's own package.
		paramMap.put(AppLogger.APP_VERSION, packageInfo.versionName); // アプリバージョン
		paramMap.put(AppLogger.HW_OS, Build.VERSION.RELEASE); // HW
																			// OS
		paramMap.put(AppLogger.HW_MODEL, Build.MODEL); // HW Model
																	// name
		paramMap.put(AppLogger.SMARTPHONE_TYPE, Integer
				.toString(SMARTPHONE_TYPE_ANDROID)); // スマホ種別

		// 通信モード
		/**
		 * WiFi接続:ConnectivityManager.TYPE_WIFI --> 通信モードをWIFIに
		 * それ以外 --> 通信モードを3Gに
		 * とする
		 *
		 */
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active, which leaves nwMode at the 3G value.
		NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo(); // ネット接続状況を取得する

		int nwMode = NW_MODE_3G; // 仕様より、初期値は3G
		if (null != activeInfo) {
			if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				nwMode = NW_MODE_WIFI;
			}
		}
		paramMap.put(NW_MODE, Integer.toString(nwMode)); // 通信モード

		paramMap.put(HW_LANGUAGE, getHWLanguage()); // HW言語
		// The in-app locale saved in preferences is mapped to the server's language value, falling
		// back to "ja-JP".
		paramMap.put(APP_LANGUAGE, getLogLocaleFromNativeLocale(InAppLocaleUtil.getLocaleFromPreference(mContext))); // アプリ言語ログ値
		paramMap.put(HW_CULTURE, getCulture()); // HWカルチャ

		paramMap.put(APP_GPS_DURATION_TIME, Integer.toString(0)); // GPS取得期間(0固定)
		// The preference holds an index into the GPS time array, not a time. That index must fall
		// within the array's bounds.
		int gpsvalueIndex = pref.getInt("keyAppSettingGpsNotifyAccuracy",
				mContext.getResources().getInteger(
						R.integer.value_init_app_setting_gps_notify_accuracy));
		// The array values are milliseconds, so integer division by 1000 turns 30000 into "30".
		paramMap.put(APP_GPS_INTERVAL_TIME,
				Integer.toString((mContext.getResources()
						.getIntArray(R.array.array_app_setting_gps_accuracy_time)[gpsvalueIndex]) / 1000)); // GPSミリ秒を表す値を秒に変換

		TelephonyManager tManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String carrierStr = "";
		try {
			// An empty carrier name is sent when this call throws.
			carrierStr = tManager.getSimOperatorName();
		} catch (Exception e) {
			carrierStr = "";
		}
		paramMap.put(HW_CARRIER, carrierStr); // HWキャリア

        // TOS バージョン
        String tosVersion = String.valueOf(AgreeToTermsOfUseUtil.getAgreedTOSVersion(mContext));
        // String.valueOf turns the agreed version returned by the util into text for the query.
        LogEx.d("AppLogger: gatherAutoCollectInfo: tosVersion: " + tosVersion);
        paramMap.put(TOS_VERSION, tosVersion);

		return paramMap;
	}

	/**
	 *
	 * nativeのLocaleからログ用の言語値に変換
	 *
	 * @param nativeLocale　native api から取得した値
	 * @return ログ用のlocale文字列
	 */
	public String getLogLocaleFromNativeLocale(Locale nativeLocale){

		//初期化
		ApplicationShare gApp = (ApplicationShare)mContext.getApplicationContext();

		//アプリケーション上の値から直接変換
		for (int i = 0; i < gApp.mLangListAndroidLocale.length; i++){
			// mLangListAndroidLocale and mLangListServer are parallel arrays, so index i in one
			// must describe the same language as index i in the other.
			if (gApp.mLangListAndroidLocale[i].equals(nativeLocale)){
				// Returns the first match, so if a locale appears twice, the earlier server value
				// wins.
				return gApp.mLangListServer[i];        // ログ送信用地域名取得
			}
		}

		// どこにもヒットしない場合
		return getCulture(); //カルチャ取得
	}

	/**
	 * HW言語
	 * @return
	 */
	protected String getHWLanguage() {
		ApplicationShare gApp = (ApplicationShare)mContext.getApplicationContext();
		// Sends only the language part of the stored hardware locale, for example "en", without
		// the country.
		return gApp.mHardwareLocal.getLanguage();
	}

	/**
	 * カルチャ取得
	 */
	protected static String getCulture() {
		// Always returns the same value: Locale.JAPAN gives "ja_JP", and replacing the underscore
		// yields "ja-JP".
		return java.util.Locale.JAPAN.toString().replace("_", "-") ;
	}

	/**
	 * URLクエリ作成
	 * @param paramMap
	 * @return
	 */
	static protected String createURLQuery(Map<String, String> paramMap) {
		// Keys come out in HashMap iteration order, so the order of parameters in the query is not
		// fixed.
		StringBuffer sb = new StringBuffer();
		for (String key : paramMap.keySet()) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(key + "=");
			try {
				String val = paramMap.get(key);
				// A null value is sent as an empty parameter, such as "HW_CARRIER=".
				if (val == null) {
					val = "";
				}
				// If encoding throws, the key is left with no value, so the query still parses.
				sb.append(URLEncoder.encode(val, "utf-8"));
			} catch (UnsupportedEncodingException e1) {
			}
		}
		// URLEncoder writes spaces as "+" and a literal plus as "%2B", so this changes only
		// spaces: "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
		return sb.toString().replace("+", "%20");
	}
	/**
	 * インストールID取得
	 * 未設定の場合はPreferenceにUUIDを保存する。アンインストールするまで有効
	 * @return
	 */
	public String getInstallID() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// A new UUID is generated when the key is missing or empty, and commit writes it before
		// the read below. It lasts until the stored preferences are cleared.
		if (!prefs.contains("keyAppLoggerInstallID") ||
			prefs.getString("keyAppLoggerInstallID", "").length() == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("keyAppLoggerInstallID", UUID.randomUUID().toString());
			editor.commit();
		}
		String installId = prefs.getString("keyAppLoggerInstallID", "");
		// Removing the four dashes shortens the 36-character UUID to 32 characters.
		installId = installId.replace("-", "");
		return installId;
	}
	/**
	 * spot_category テーブルの itemid から seqid を取得する。
	 */
	public String getSpotCategoryIDForLog(String itemidOfSpotCategory) {
		// Each of these wrappers only supplies a table name to getIDForLogImpl.
		return getIDForLogImpl("spot_category", itemidOfSpotCategory);
	}

	/**
	 * tour_category テーブルの itemid から seqid を取得する。
	 */
	public String getTourCategoryIDForLog(String itemidOfTourCategory) {
		return getIDForLogImpl("tour_category", itemidOfTourCategory);
	}

	/**
	 * spot テーブルの itemid から seqid を取得する。
	 */
	public String getSpotIDForLog(String itemidOfSpot) {
		return getIDForLogImpl("spot", itemidOfSpot);
	}

	/**
	 * tour テーブルの itemid から seqid を取得する。
	 */
	public String getTourIDForLog(String itemidOfTour) {
		return getIDForLogImpl("tour", itemidOfTour);
	}

	/**
	 * modelcourse テーブルの itemid から seqid を取得する。
	 */
	public String getModelCourseIDForLog(String itemidOfModelCourse) {
		return getIDForLogImpl("modelcourse", itemidOfModelCourse);
	}

	/**
	 *
	 * 詳細：特定テーブルにおいて、itemidから SeqIDを取得し返す。
	 *
	 * @param tableName テーブル名
	 * @param itemidColumnString 返して欲しいレコードのitemidを文字列形式で。
	 * @return 該当したレコードのSeqID(該当なしの場合は0)
	 */
	protected String getIDForLogImpl(String tableName , String itemidColumnString ) {
		String _query = null;
		Cursor cursor = null;
		// Opens the database through DatabaseUtil with a new AppEnvironment on each lookup, so
		// nothing is cached between calls.
		SQLiteDatabase db = DatabaseUtil.getDataBase(new AppEnvironment(mContext));
		// The table name is joined into the SQL from the wrapper methods' fixed names, while the
		// item id is passed as a bound argument.
		_query = "SELECT seqid " +
					" FROM " + tableName +
					" WHERE itemid = ? ";
		cursor = db.rawQuery(_query , new String[]{String.valueOf(itemidColumnString)});
		int seqId = 0;
		// No matching row gives "0"; if several rows match, the first row's seqid is used.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			seqId = cursor.getInt(0);
		}
		// Only the cursor is closed here; the database handle stays open.
		cursor.close();
		return Integer.toString(seqId);
	}

	/**
	 * 前画面、ないし前回のfunctionIDとscreenIDを保持しておく関数。
	 * @param paramFunctionID
	 * @param paramScreenID
	 * @param paramDataType
	 * @param logOptionMap
	 */
	public void setPrevInfo(Integer paramFunctionID,
							Integer paramScreenID,
							Integer paramDataType,
							Map<String, String> logOptionMap) {
		// The option map is stored by reference, so later changes the caller makes to it show up
		// in getPrevLogOptionMap.
		this._prevFunctionID = paramFunctionID;
		this._prevScreenID   = paramScreenID;
		this._prevDataType   = paramDataType;
		this._prevLogOptionMap = logOptionMap;
	}

	public Integer getPrevFunctionID() {
		return this._prevFunctionID;
	}

	public Integer getPrevScreenID() {
		return this._prevScreenID;
	}

	public Integer getPrevDataType() {
	    return this._prevDataType;
	}

	public Map<String, String> getPrevLogOptionMap() {
	    return _prevLogOptionMap;
	}

	/**
	 *
	 * Setter
	 * @param paramFunctionID
	 * @param paramScreenID
	 * @param paramDataType
	 */
	public void setPrevInfoForNotification(Integer paramFunctionID,
											Integer paramScreenID,
											Integer paramDataType) {
		// Only these three values are kept for notifications; unlike setPrevInfo, there is no
		// option map.
		this._prevFunctionIDForNotification = paramFunctionID;
		this._prevScreenIDForNotification   = paramScreenID;
		this._prevDataTypeForNotification   = paramDataType;
	}

	/**
	 * Getter
	 * @return
	 */
	public Integer getPrevFunctionIDForNotification() {
		return this._prevFunctionIDForNotification;
	}

	/**
	 * Getter
	 * @return
	 */
	public Integer getPrevScreenIDForNotification() {
		return this._prevScreenIDForNotification;
	}

	/**
	 * Getter
	 * @return
	 */
	public Integer getPrevDataTypeForNotification() {
	    return this._prevDataTypeForNotification;
	}

	/**
	 * setter.
	 * モデルコースにて表示する場合、ログのCOURSE_IDにモデルコースIDを設定するために保持する
	 * @param modelCourseId
	 */
    public void setModelCourseId(String modelCourseId) {
    	// This writes the static field, so the id applies to every entry from the shared instance
    	// until it is set again.
    	this.mModelCourseId = modelCourseId;
    }

}
