/*
 * Fetches embassy data for the user's country and language from a web API, caches the JSON
 * response in a file and in memory, and turns it into Embassy objects. downloadEmbassyInfos
 * throttles requests using the time, country and language saved in preferences. Its callback
 * passes the result to saveDownloadedEmbassyInfos, which writes the file and updates those
 * preferences. getEmbassies rereads the file on each call and starts a download when the file is
 * missing. The mDownloadingEmbassyInfos flag is set before a request and cleared in
 * saveDownloadedEmbassyInfos; while it is set, new download calls return at once.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmbassyManager {

	private static final String EMBASSY_ACCESS_DATE_KEY = "embassyAccessDateKey";
	private static final String EMBASSY_COUNTRY_KEY = "embassyCountryKey";
	private static final String EMBASSY_LANGUAGE_KEY = "embassyLanguageKey";
	private static String API_URL_HEADER = "https://embassy-api.example/api/embassy/v1.0/";
	static private EmbassyManager _embassyManager = null;
	private Context mContext;
	/**
	 * The last embassies array read from a response or from the file; it keeps its previous value
	 * when a response reports a count of 0.
	 */
	private JSONArray mCacheEmbassyInfos;
	private boolean mDownloadingEmbassyInfos;

	private EmbassyManager(Context context) {
		mContext = context;
	}

	/**
	 * Creates the single instance on the first call and keeps that first context for every later
	 * call.
	 */
	static public EmbassyManager getInstance(Context context) {
		if (_embassyManager == null) {
			_embassyManager = new EmbassyManager(context);
		}
		return _embassyManager;
	}

	public void downloadEmbassyInfos() {
		if(mDownloadingEmbassyInfos) {
			return;
		}
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		long time = sharedPref.getLong(EMBASSY_ACCESS_DATE_KEY, -1);
		// Integer division floors the age: 599999 ms since the last save gives 9 minutes, which
		// still counts as recent. With no saved time (-1) this value has no meaning, so the check
		// below tests time first.
		long minutesSinceLastSave = ((new java.util.Date()).getTime() - time) / (1000 * 60);
		String countryCodeFromPreferences = sharedPref.getString(EMBASSY_COUNTRY_KEY, "");
		String langCodeFromPreferences = sharedPref.getString(EMBASSY_LANGUAGE_KEY, "");
		String countryCode = CountryInfoManager.getInstance(mContext).getCountryCodeFromPreferences();
		String langCode = new AppEnvironment(mContext).getLangCode();
		boolean sameWithPref =
				countryCode.equals(countryCodeFromPreferences)
						&& langCode.equals(langCodeFromPreferences);
		// Skip if the same country and language were fetched less than 10 minutes ago
		if (time != -1 && minutesSinceLastSave < 10 && sameWithPref) {
			return;
		}
		// Set before the request; only saveDownloadedEmbassyInfos clears it.
		mDownloadingEmbassyInfos = true;
		try {
			// The request sends the country code from CountryInfoManager and the app language as
			// the cc and lang query parameters.
			String url = String.format("%s?cc=%s&lang=%s", API_URL_HEADER,
					countryCode, langCode);
			AsyncDownloadJsonData ajs = new AsyncDownloadJsonData(mContext);
			ajs.setOnCallBack(new AsyncDownloadJsonData.CallBackTask() {
				@Override
				public void downloaded(JSONObject json) {
					saveDownloadedEmbassyInfos(json);
					CountryInfoManager countryInfoManager = CountryInfoManager.getInstance(mContext);
					String countryCodeFromPreferences = countryInfoManager.getCountryCodeFromPreferences();
					if(countryCodeFromPreferences.isEmpty()) {
						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
						sharedPref.edit().commit();
					}
				}
				;
			});
			ajs.executeEx(url);
		} catch (Exception e) {
			LogEx.d("Exception：" + e);
			OGLogUtility.OGLog(e.toString());
		}
	}

	private void saveDownloadedEmbassyInfos(JSONObject json) {
		if(json == null) {
			mDownloadingEmbassyInfos = false;
			return;
		}
		AppEnvironment appEnv = new AppEnvironment(mContext);
		File file = new File(appEnv.getEmbassyFilePath());
		try {
			// Any occurrence of the text "error" anywhere in the JSON, including inside field
			// values, sends the response down the file-fallback branch. In that branch neither the
			// file nor the preferences are overwritten.
			if (json != null && json.toString().indexOf("error") == -1) {
				int count = json.getInt("count");
				// A count of 0 still overwrites the file and refreshes the throttle data, but
				// leaves the in-memory array as it was.
				if(count > 0) {
					mCacheEmbassyInfos = json.getJSONArray("embassies");
				}
				saveFile(file, json.toString());
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putLong(EMBASSY_ACCESS_DATE_KEY, (new java.util.Date()).getTime());
				// The country is read again at save time, so it matches what the next
				// downloadEmbassyInfos call compares against.
				editor.putString(EMBASSY_COUNTRY_KEY, CountryInfoManager.getInstance(mContext).getCountryCodeFromPreferences());
				editor.putString(EMBASSY_LANGUAGE_KEY, appEnv.getLangCode());
				editor.commit();
			} else if (file.exists()) {
				JSONObject contents = loadFile(file);
				mCacheEmbassyInfos = contents.getJSONArray("embassies");
			}
		} catch (Exception e) {
			LogEx.d("Exception：" + e);
			OGLogUtility.OGLog(e.toString());
		}
		// Reached after success, fallback, or a caught exception, so every delivered response lets
		// the next download start.
		mDownloadingEmbassyInfos = false;
	}

	/**
	 * Overwrites the file in UTF-8, creating missing parent folders first. If the folders cannot
	 * be created, the write is skipped without notice. Errors are logged, not thrown.
	 */
	private void saveFile(File file, String saveBuff) {
		BufferedWriter bw = null;
		try {
			File fileParent = file.getParentFile();
			if (!fileParent.exists()) {
				if (!fileParent.mkdirs()) {
					return;
				}
			}
			FileOutputStream os = new FileOutputStream(file, false);
			OutputStreamWriter out = new OutputStreamWriter(os, "UTF-8");
			bw = new BufferedWriter(out);
			bw.write(saveBuff);
			bw.flush();
		} catch (Exception e) {
			OGLogUtility.OGLog(e.toString());
			LogEx.d("Error");
		} finally {
			if (bw != null) {
				try {
					bw.close();
					bw = null;
				} catch (IOException e) {
					OGLogUtility.OGLog(e.toString());
				}
			}
		}
	}

	/**
	 * Joins lines without separators before parsing, which keeps JSON intact; returns null if
	 * reading or parsing fails.
	 */
	private JSONObject loadFile(File file) {
		FileReader fr = null;
		BufferedReader br = null;
		JSONObject resultJson = null;
		try {
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			String line = null;
			String jsonStr = "";
			while ((line = br.readLine()) != null) {
				jsonStr += line;
			}
			resultJson = new JSONObject(jsonStr);
		} catch (Exception e) {
			OGLogUtility.OGLog(e.toString());
			LogEx.d("Error");
		} finally {
			if (br != null) {
				try {
					br.close();
					br = null;
				} catch (IOException e) {
					OGLogUtility.OGLog(e.toString());
				}
			}
		}
		return resultJson;
	}

	public ArrayList<Embassy> getEmbassies() {
		AppEnvironment appEnv = new AppEnvironment(mContext);
		File file = new File(appEnv.getEmbassyFilePath());
		try {
			// When the file exists, it is reread on every call and replaces the cache. If parsing
			// fails, the previous cache is kept.
			if (file.exists()) {
				JSONObject contents = loadFile(file);
				if (contents != null) {
					mCacheEmbassyInfos = contents.getJSONArray("embassies");
				}
			} else if(!file.exists()) {
				// With no file, a download is started and this call continues with whatever array
				// is already cached. If nothing is cached, null is returned.
				downloadEmbassyInfos();
			}
			if (mCacheEmbassyInfos == null) {
				return null;
			}
			ArrayList<Embassy> embassies = new ArrayList<Embassy>();
			for (int i = 0; i < mCacheEmbassyInfos.length(); i++) {
				JSONObject embassyJsonObj = mCacheEmbassyInfos.getJSONObject(i);
				Embassy embassy = new Embassy(embassyJsonObj);
				embassies.add(embassy);
			}
			return embassies;
		} catch (JSONException e) {
			OGLogUtility.OGLog(e.toString());
		}
		return null;
	}

	/**
	 * One entry of the embassies array in the response.
	 */
	public class Embassy {
		public int seq;

		public double latitude;
		public double longitude;
		public String name;
		public String postalcode;
		public String address;
		public String tel;
		public String url;
		public String lastmodified;

		public Embassy(JSONObject embassyJsonObj) {
			// Keys are read in order, so a missing or mistyped key leaves that field, and every
			// field read after it, at its default of 0 or null once the error is logged.
			try {
				seq = embassyJsonObj.getInt("seq");
				name = embassyJsonObj.getString("name");
				postalcode = embassyJsonObj.getString("postalcode");
				address = embassyJsonObj.getString("address");
				tel = embassyJsonObj.getString("tel");
				url = embassyJsonObj.getString("url");
				latitude = embassyJsonObj.getDouble("latitude");
				longitude = embassyJsonObj.getDouble("longitude");
				lastmodified = embassyJsonObj.getString("lastmodified");
			} catch (JSONException e) {
				OGLogUtility.OGLog(e.toString());
			}
		}
	}
}
