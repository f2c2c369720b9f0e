/*
 * Downloads display restrictions for points from a web API, caches the returned JSON in a file,
 * and judges each spot against that cache. downloadIngressRestrict is throttled by a stored access
 * time and an in-progress flag, and its callback saveDownloadedIngressRestrict writes the file and
 * the time. isVisibleIngressRestrictFromJson reloads the file on each call and runs the spot
 * through groups of conditions, each one dispatched by name through the Restrinct enum. A
 * connectivity receiver, registered on demand, retries the download once the device is online and
 * then unregisters itself.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Locale;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ｉ＼Ｎポイント情報を制御するクラス
 */
public class IngressManager {

	/** クラスの唯一のインスタンス */
	private static IngressManager _ingressManager;

	/**
	 * Each header takes the app name from resources through its %s placeholder; the test header is
	 * used when app_deploy_mode is 0.
	 */
	private static String API_URL_HEADER_REAL = "https://api.example/api/function/ingress/v1.0/%s.json";
	private static String API_URL_HEADER_TEST = "http://api.example/api/function/ingress/v1.0/%s.json";
	/** Shared Preference キー：制限情報のダウンロードタイミング */
	private static final String KEY_IS_INGRESS_ACCESS_DATE = "keyIsIngressAccessDate";

	/** 制限情報のダウンロード中 */
	private boolean mDownloadingIngressRestrict;

	/** 制限情報リトライ用通信変化レシーバー */
	private ConnectivityReceiver mConnReceiver;

	/** バックグラウンドへ行く前に通信変化レシーバーが動いていたか */
	private boolean mIsConnReceiverRunningBeforeBackground = false;

	/** アプリケーションのコンテキスト */
	private Context mContext;

	/** 制限クラス名 */
	public enum Restrinct {
		/**
		 * Each constant maps a restrictionMethod name to one condition check; isMatched
		 * upper-cases the name before lookup, so latlon selects LATLON.
		 */
		LOCATION {
			@Override
			protected boolean judge(JSONObject condition, JSONObject spotData) {
				return locationRestrict(condition, spotData);
			}
		},
		LATLON {
			@Override
			protected boolean judge(JSONObject condition, JSONObject spotData) {
				return latlonRestrict(condition, spotData);
			}
		},
		ADDRESS {
			@Override
			protected boolean judge(JSONObject condition, JSONObject spotData) {
				return addressRestrict(condition, spotData);
			}
		},
		SEARCHABLETYPE {
			@Override
			protected boolean judge(JSONObject condition, JSONObject spotData) {
				return searchableTypeRestrict(condition, spotData);
			}
		},
		CATEGORY {
			@Override
			protected boolean judge(JSONObject condition, JSONObject spotData) {
				return categoryRestrict(condition, spotData);
			}
		},
		SEARCHTEXT {
			@Override
			protected boolean judge(JSONObject condition, JSONObject spotData) {
				return searchTextRestrict(condition, spotData);
			}
		},
		SPOTNAME {
			@Override
			protected boolean judge(JSONObject condition, JSONObject spotData) {
				return spotNameRestrict(condition, spotData);
			}
		};

		/**
		 * A missing restrictionMethod also throws, and the caller then treats the whole group that
		 * contains this condition as failed.
		 */
		public static boolean isMatched(JSONObject jsonObject, JSONObject spotObject) throws JSONException {
			// restrictionMethod を取得
			String method = jsonObject.getString("restrictionMethod").toUpperCase(Locale.ROOT);
			// An unknown method name is reported as a JSONException.
			Restrinct restrinct;
			try {
				restrinct = valueOf(method);
			} catch (IllegalArgumentException e) {
				throw new JSONException("" + e);
			}
			return restrinct.judge(jsonObject, spotObject);
		}

		/**
		 * Returns true when the spot passes; each check catches its own JSONException and returns
		 * false.
		 */
		protected abstract boolean judge(JSONObject condition, JSONObject spotData);
	}

	/**
	* コンストラクタ（外部からインスタンス生成不可）
	*/
	private IngressManager(Context context) {

		mContext = context;
	}

	/**
	 * GetInstance
	 */
	public static IngressManager getInstance(Context context) {

		// Only the first caller's context is kept; later calls return the same instance and ignore
		// their argument.
		if (_ingressManager == null) {
			_ingressManager = new IngressManager(context);
		}
		return _ingressManager;
	}

	/**
	 * Ｉ＼Ｎポイントの制限をダウンロード
	 * 前回のアクセスから10分未満であればダウンロードしない
	 */
	public void downloadIngressRestrict() {

		// A download already in flight is not started twice; the flag is cleared in
		// saveDownloadedIngressRestrict.
		if (mDownloadingIngressRestrict) {
			return;
		}

		// アクセスチェック
		Context context = mContext;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		long accessDate = pref.getLong(KEY_IS_INGRESS_ACCESS_DATE, -1);
		// Elapsed minutes are truncated, so an access 9 minutes 59 seconds ago gives 9 and is
		// skipped, while one 10 minutes ago gives 10 and proceeds; -1 means never downloaded.
		long dif = (new Date().getTime() - accessDate) / DateUtils.MINUTE_IN_MILLIS;
		if (accessDate != -1 && dif < 10) {
			return;
		}
		// Set before the request so that a second call made while waiting returns at the top.
		mDownloadingIngressRestrict = true;

		try {

			// URL生成
			String origin = mContext.getResources().getString(R.string.server_api_appname_release);
			// Deploy mode 0 switches both the app name and the URL header to their debug and test
			// forms.
			if (mContext.getResources().getInteger(R.integer.app_deploy_mode) == 0) {
				origin = mContext.getResources().getString(R.string.server_api_appname_debug);
			}
			String url = String.format(API_URL_HEADER_REAL, origin);
			if (mContext.getResources().getInteger(R.integer.app_deploy_mode) == 0) {
				url = String.format(API_URL_HEADER_TEST, origin);
			}

			// 制限情報のダウンロード
			AsyncDownloadJsonData async = new AsyncDownloadJsonData(context);
			AsyncDownloadJsonData.CallBackTask callback = new AsyncDownloadJsonData.CallBackTask() {
				@Override
				public void downloaded(JSONObject json) {
					// Every result, null included, goes through saveDownloadedIngressRestrict,
					// which releases the in-progress flag.
					saveDownloadedIngressRestrict(json);
				}
			};
			async.setOnCallBack(callback);
			async.executeEx(url);

		} catch (Exception e) {

			// ログ
			LogEx.d("Exception：" + e);
			OGLogUtility.OGLog("" + e);
		}
	}

	/**
	 * ダウンロードしたＩ＼Ｎ制限情報を保存
	 */
	private void saveDownloadedIngressRestrict(JSONObject json) {

		// A null result clears the flag without touching the cache file or the access time, so the
		// next call may retry at once.
		if (json == null) {
			mDownloadingIngressRestrict = false;
			return;
		}

		Context context = mContext;
		AppEnvironment appEnv = new AppEnvironment(context);
		File file = new File(appEnv.getIngressRestrictFilePath());

		try {

			// A body whose text contains error anywhere is not cached and the previous file stays,
			// but the access time below is still stored, so the next attempt waits ten minutes.
			if (json != null && json.toString().indexOf("error") == -1) {
				saveFile(file, json.toString());
			}

			/** 共有プリファレンス */
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

			// アクセス時間を保存する。
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong(KEY_IS_INGRESS_ACCESS_DATE, new Date().getTime());
			editor.commit();

		} catch (Exception e) {

			// ログ
			LogEx.d("Exception：" + e);
			OGLogUtility.OGLog("" + e);
		}

		// Reached after the try whether or not saving failed, so the in-progress flag is released
		// here.
		mDownloadingIngressRestrict = false;
	}

	/**
	 * jsonデータを保存.
	 *
	 * @param file 保存先ファイル
	 * @param json jsonデータ
	 */
	private void saveFile(File file, String json) {
		BufferedWriter bw = null;
		try {
			File parentDir = file.getParentFile();
			// Missing parent directories are created; if that fails the method returns without
			// writing.
			if (!parentDir.exists()) {
				if (!parentDir.mkdirs()) {
					return;
				}
			}

			// Opened in overwrite mode, so each save replaces the whole cached file, written as
			// UTF-8.
			FileOutputStream fos = new FileOutputStream(file, false);
			bw = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
			bw.write(json);
			bw.flush();

		} catch (Exception e){
			OGLogUtility.OGLog("" + e);
			LogEx.d("Error");
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					OGLogUtility.OGLog("" + e);
				}
			}
		}
	}

	/**
	 * jsonデータを読み込み.
	 *
	 * @param file jsonデータのあるファイル
	 * @return jsonデータ
	 */
	private JSONObject loadFile(File file) {
		BufferedReader br = null;
		try {

			// ファイル読み込み
			String str = "";
			FileReader fr = new FileReader(file);
			br = new BufferedReader(fr);
			String line;
			while ((line = br.readLine()) != null) {
				// Lines are joined without separators; line breaks are only whitespace between
				// JSON tokens, so parsing is unaffected.
				str += line;
			}
			return new JSONObject(str);
		} catch(Exception e) {
			OGLogUtility.OGLog("" + e);
			LogEx.d("Error");
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					OGLogUtility.OGLog("" + e);
				}
			}
		}

		// Any read or parse failure is logged and yields null.
		return null;
	}

	/**
	 * 制限情報を取得
	 * @return JSONArray
	 */
	private JSONArray getIngressRestrict() {

		Context context = mContext;
		AppEnvironment appEnv = new AppEnvironment(context);
		File file = new File(appEnv.getIngressRestrictFilePath());

		JSONArray array = null;

		try {
			// The file is read again on every visibility check; no copy is held in memory.
			if (file.exists()) {
				JSONObject jsonObj = loadFile(file);
				if (jsonObj != null) {
					// A cache without a restrictions array throws here and also ends as null,
					// which the caller treats as no restriction.
					array = jsonObj.getJSONArray("restrictions");
				}
			}
		} catch (JSONException e) {
			OGLogUtility.OGLog("" + e);
		}

		return array;
	}

	/**
	 * Ｉ＼Ｎポイント情報を表示するか否かを判定（ＡＰＩ経由）
	 * @return 制限を通ればtrue
	 */
	public boolean isVisibleIngressRestrictFromJson(JSONObject spotObject) {

		JSONArray array = getIngressRestrict();

		// Without a readable cache every spot is shown.
		if (array == null) {
			return true;
		}

		// Groups are OR-ed: the first group whose conditions all pass shows the spot, so an empty
		// restrictions array hides every spot while an empty group shows it.
		for (int i = 0; i < array.length(); i++) {

			try {
				JSONArray jsonArray =  array.getJSONArray(i);

				if (isVisibleIngressRestrict(jsonArray, spotObject)) {

					return true;
				}
			} catch (JSONException e) {
				OGLogUtility.OGLog("" + e);
			}
		}

		return false;
	}

	/**
	 * Ｉ＼Ｎポイント情報を表示するか否かを判定（ＡＰＩ経由）
	 * 配列内はＡＮＤ条件
	 * @return 制限を通ればtrue
	 */
	private boolean isVisibleIngressRestrict(JSONArray jsonArray, JSONObject spotObject) throws JSONException {

		// エントリの配列分回す
		for (int i = 0; i < jsonArray.length(); i++) {

			JSONObject jsonObject = jsonArray.getJSONObject(i);
			// One failing condition fails the group: with LOCATION passing and CATEGORY failing,
			// the group returns false without checking later entries.
			boolean blnInRestric = Restrinct.isMatched(jsonObject, spotObject);

			if (!blnInRestric) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 緯度経度による制限
	 * include、exclude で表示制限範囲管理を行い緯度経度が範囲内に含まれるかを算出判定する
	 * 表示判定とする場合戻り値に true を設定する（範囲指定の場合とそうではないときがある）
	 */
	private static boolean locationRestrict(JSONObject jsonObject, JSONObject spotObject) {
		try {
			// 範囲指定可能な配列取得
			JSONArray array = jsonObject.getJSONArray("location");

			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);

				// Any value other than include is treated as exclude, here and in the other
				// checks.
				boolean effective = json.getString("effective").equals("include");
				double latitude = json.getDouble("latitude");
				double longitude = json.getDouble("longitude");
				double area = json.getDouble("radius");
				float[] distance = new float[3];

				// distanceBetween writes the distance in meters to distance[0].
				Location.distanceBetween(
						spotObject.getDouble("latitude"), spotObject.getDouble("longitude"),
						latitude, longitude, distance);

				double distanceMeters = distance[0];
				// Include passes strictly inside the radius and exclude strictly outside; with
				// radius 500 and distance 300, include returns true and exclude goes on to the
				// next entry, and a distance exactly equal to the radius passes neither.
				if ((effective && distanceMeters < area) || (!effective && distanceMeters > area)) {
					return true;
				}
			}

		} catch (JSONException e) {
			OGLogUtility.OGLog("" + e);
		}

		// Reached when no entry passes or any value is missing, the spot's own coordinates
		// included.
		return false;
	}

	/**
	 * 緯度経度による制限
	 * include、exclude で表示制限緯度経度管理を行い緯度経度が範囲内に含まれるかを算出判定する
	 */
	private static boolean latlonRestrict(JSONObject jsonObject, JSONObject spotObject) {

		try {
			// 独自指定可能な配列取得
			JSONArray array = jsonObject.getJSONArray("latlon");

			JSONObject jsonData;
			for (int i = 0; i < array.length(); i++) {
				jsonData = array.getJSONObject(i);

				boolean effective = jsonData.getString("effective").equals("include");
				JSONArray latsArray = jsonData.getJSONArray("latitude");
				JSONArray lonsArray = jsonData.getJSONArray("longitude");
				// Entries without exactly two values in each array are skipped; index 0 is the
				// minimum and index 1 the maximum.
				if (latsArray.length() == 2 && lonsArray.length() == 2) {
					// getString returns numeric values as text too, so bounds may be JSON strings
					// or numbers; text that does not parse throws NumberFormatException, which the
					// JSONException handler below does not catch.
					double latsMinDouble = Double.valueOf(latsArray.getString(0));
					double latsMaxDouble = Double.valueOf(latsArray.getString(1));
					double lonsMinDouble = Double.valueOf(lonsArray.getString(0));
					double lonsMaxDouble = Double.valueOf(lonsArray.getString(1));

					double lat = spotObject.getDouble("latitude");
					double lon = spotObject.getDouble("longitude");

					boolean inside = false;
					// Bounds are exclusive: with latitude 26 to 27, a spot at 26.5 is inside and
					// one at exactly 26 is outside.
					if (latsMinDouble < lat && lat < latsMaxDouble && lonsMinDouble < lon && lon < lonsMaxDouble) {
						inside = true;
					}
					if ((effective && inside) || (!effective && !inside)) {
						return true;
					}
				}
			}

		} catch (JSONException e) {
			OGLogUtility.OGLog("" + e);
		}
		return false;
	}

	/**
	 * 住所による制限
	 * include、exclude で表示制限都道府県、市区町村管理を行い住居が範囲内に含まれるかを判定する
	 */
	private static boolean addressRestrict(JSONObject jsonObject, JSONObject spotObject) {
		try {
			// 範囲指定可能な配列取得
			JSONArray array = jsonObject.getJSONArray("address");

			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);

				boolean effective = json.getString("effective").equals("include");
				int searchableType = spotObject.getInt("searchableType");
				String administrative = "";
				String locality = "";
				// The searchable type decides which spot fields supply the area and locality
				// names; for unlisted types both stay empty and no spot field is read.
				switch (searchableType) {
				case 3:
				case 5:
					administrative = spotObject.getString("administrative_area_name");
					locality = spotObject.getString("administrative_area_name");
					break;
				case 1:
				case 8:
					administrative = spotObject.getString("administrative_area_name");
					locality = spotObject.getString("locality_name");
					break;
				case 6:
					administrative = spotObject.getString("administrative_area_name");
					locality = spotObject.getString("locality_name");
					break;
				}

				JSONArray areaArray;
				if (json.has("administrativeArea")) {
					areaArray = json.getJSONArray("administrativeArea");
				} else {
					areaArray = new JSONArray();
				}
				// Include starts false and turns true on a match; exclude with a non-empty list
				// starts true and turns false on a match; an empty list stays false either way.
				boolean areaBln = !effective && areaArray.length() > 0;
				for (int j = 0; j < areaArray.length(); j++) {
					String area = areaArray.getString(j);
					// Substring match. include passes if any listed area occurs; exclude passes
					// only if every listed area is absent.
					if (administrative.indexOf(area) != -1) {
						areaBln = effective;
						break;
					}
				}
				JSONArray localityArray;
				if (json.has("locality")) {
					localityArray = json.getJSONArray("locality");
				} else {
					localityArray = new JSONArray();
				}
				boolean localityBln = !effective && localityArray.length() > 0;
				for (int j = 0; j < localityArray.length(); j++) {
					String str = localityArray.getString(j);
					if (locality.indexOf(str) != -1) {
						localityBln = effective;
						break;
					}
				}
				// With neither list given the entry passes, whether include or exclude.
				boolean noListGiven = areaArray.length() == 0 && localityArray.length() == 0;

				// 表示判定とする場合
				if (areaBln || localityBln || noListGiven) {
					return true;
				}
			}

		} catch (JSONException e) {
			OGLogUtility.OGLog("" + e);
		}

		return false;
	}

	/**
	 * 検索種別による制限
	 * 検索種別に含まれるか否かを判定する
	 */
	static private boolean searchableTypeRestrict(JSONObject jsonObject, JSONObject spotObject) {

		try {
			// A spot without searchableType throws before any entry is read, so the condition
			// fails.
			int searchableType = spotObject.getInt("searchableType");
			JSONArray array = jsonObject.getJSONArray("searchableType");
			for (int i = 0; i < array.length(); i++) {

				JSONObject json = array.getJSONObject(i);
				boolean effective = json.getString("effective").equals("include");
				JSONArray searchableTypeArray = json.getJSONArray("searchableType");
				if (searchableTypeArray.length() == 0) {
					// 検索種別が0の場合は表示する
					return true;
				}

				boolean noneMatched = true;
				for (int j = 0; j < searchableTypeArray.length(); j++) {
					String listedType = searchableTypeArray.getString(j);
					// Listed types are parsed as integers; with spot type 3, include [1, 3]
					// returns true at the second element, while exclude [1, 3] leaves noneMatched
					// false and moves to the next entry.
					boolean matched = searchableType == Integer.valueOf(listedType);
					noneMatched = noneMatched && !matched;
					if (effective && matched) {
						return true;
					}
				}
				// Exclude passes only after the whole list has been checked with no match.
				if (!effective && noneMatched) {
					return true;
				}
			}
		} catch (JSONException e) {
			OGLogUtility.OGLog("" + e);
		}

		return false;
	}

	/**
	 * カテゴリー（ジャンル）による制限
	 */
	static private boolean categoryRestrict(JSONObject jsonObject, JSONObject spotObject) {
		try {
			// Both category codes must be present on the spot; missing either fails the condition.
			String categoryCode1 = spotObject.getString("category_code1");
			String categoryCode2 = spotObject.getString("category_code2");

			JSONArray array = jsonObject.getJSONArray("category");
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);

				boolean effective = json.getString("effective").equals("include");

				JSONArray categoryCodeArray = json.getJSONArray("spotcategory");
				if (categoryCodeArray.length() == 0) {
					// スポットカテゴリコードが0の場合は表示する
					return true;
				}

				boolean noneMatched = true;
				for (int j = 0; j < categoryCodeArray.length(); j++) {
					String categoryCode = categoryCodeArray.getString(j);
					// Matches when either of the spot's two category codes equals the listed code;
					// exclude passes when no listed code is either of them.
					boolean matched = (categoryCode1.equals(categoryCode) || categoryCode2.equals(categoryCode));
					noneMatched = noneMatched && !matched;
					if (effective && matched) {
						return true;
					}
				}
				if (!effective && noneMatched) {
					return true;
				}
			}
		} catch (JSONException e) {
			OGLogUtility.OGLog("" + e);
		}

		return false;
	}

	/**
	 * 検索ワードの文字列指定による制限条件
	 * @return 制限を通ればtrue
	 */
	static private boolean searchTextRestrict(JSONObject jsonObject, JSONObject spotObject) {
		try {
			String searchText = spotObject.getString("searchText");
			// A spot with empty searchText passes without consulting any entry.
			if (searchText.isEmpty()) {
				return true;
			}

			JSONArray array = jsonObject.getJSONArray("searchText");
			for (int i = 0; i < array.length(); i++) {

				JSONObject json = array.getJSONObject(i);
				boolean effective = json.getString("effective").equals("include");
				JSONArray textArray = json.getJSONArray("text");
				if (textArray.length() == 0) {
					// 検索ワードが 0 の場合は表示する
					return true;
				}

				boolean noneMatched = true;
				for (int j = 0; j < textArray.length(); j++) {
					String text = textArray.getString(j);
					// Matching is by substring: a listed word ab matches the search text cab.
					boolean matched = searchText.indexOf(text) != -1;
					noneMatched = noneMatched && !matched;
					if (effective && matched) {
						return true;
					}
				}
				if (!effective && noneMatched) {
					return true;
				}
			}

		} catch (JSONException e) {
			OGLogUtility.OGLog("" + e);
		}

		return false;
	}

	/**
	 * スポット名の指定による制限
	 */
	static private boolean spotNameRestrict(JSONObject jsonObject, JSONObject spotObject) {

		try {

			// A spot without spotname throws and fails the condition.
			String spotName = spotObject.getString("spotname");

			JSONArray array = jsonObject.getJSONArray("spotname");
			for (int i = 0; i < array.length(); i++) {

				JSONObject json = array.getJSONObject(i);
				boolean effective = json.getString("effective").equals("include");
				JSONArray nameArray = json.getJSONArray("name");
				if (nameArray.length() == 0) {
					// スポット名が 0 の場合は表示する
					return true;
				}

				boolean noneMatched = true;
				for (int j = 0; j < nameArray.length(); j++) {
					String name = nameArray.getString(j);
					// Substring match, as with search text, so a listed name is found anywhere in
					// the spot name.
					boolean matched = spotName.indexOf(name) != -1;
					noneMatched = noneMatched && !matched;
					if (effective && matched) {
						return true;
					}
				}
				if (!effective && noneMatched) {
					return true;
				}
			}
		} catch (JSONException e) {
			OGLogUtility.OGLog("" + e);
		}

		return false;
	}

	/**
	 * 通信変化レシーバー登録
	 */
	public void registerConnectivityReceiver() {

		// すでに登録済みであれば何もしない
		if (mConnReceiver != null) {
			return;
		}

		// 接続状態変化レシーバー登録
		mConnReceiver = new ConnectivityReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver.
		mContext.registerReceiver(mConnReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}


	/**
	 * 通信変化レシーバー登録解除
	 */
	public void unregisterConnectivityReceiver() {

		if (mConnReceiver != null) {

			// Nulling the field lets a later register call create a fresh receiver and makes a
			// repeated unregister do nothing.
			mContext.unregisterReceiver(mConnReceiver);
			mConnReceiver = null;
		}
	}

	/**
	 * 通信変化レシーバーがバックグラウンドへ行く前に動いていたかを返す
	 * @return レシーバーが実際に動いていたかを返す
	 */
	public boolean isConnectivityReceiverRunningBeforeBackground() {
		return mIsConnReceiverRunningBeforeBackground;
	}

	/**
	 * 通信変化レシーバーが動いているかを判定
	 * @param isRunning 実際に通信変化レシーバーを動かしているか
	 */
	public void setConnectivityReceiverRunning(boolean isRunning) {

		// true records whether a receiver is registered right now; false clears the record.
		mIsConnReceiverRunningBeforeBackground = (isRunning) ? mConnReceiver != null : false;
	}

	/**
	 * バックグラウンドへ遷移する際に通信変化レシーバーを止める
	 **/
	public void unregisterConnectivityReceiverByGotoBackground() {

		// Acts only when contents_ingress_display is 2; the state is recorded before
		// unregistering, since unregistering nulls mConnReceiver and the record would then always
		// be false.
		if (mContext.getResources().getInteger(R.integer.contents_ingress_display) == 2) {
			setConnectivityReceiverRunning(true);
			unregisterConnectivityReceiver();
		}
	}

	/**
	 * 接続状態の変化に応じてＩ＼Ｎポイントの制限情報をロードするレシーバー
	 */
	private class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Broadcasts received while offline are ignored and the receiver stays registered.
			if (Connectivity.isOnline(context)) {
				// ネットに繋がったら制限情報をロード開始
				unregisterConnectivityReceiver();
				// The receiver is gone, so the before-background record is cleared; the download
				// may still be skipped by the ten-minute throttle or the in-progress flag.
				mIsConnReceiverRunningBeforeBackground = false;
				downloadIngressRestrict();

			}
		}
	}
}
