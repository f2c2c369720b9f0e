/*
 * Reads country rows from the shared country database and turns them into CountryInfo objects,
 * lists of labels or codes, and lookups by code or by position in the array_country_codes
 * resource. Localised names come from a column chosen by matching the app language against
 * language_list_server, so every query method relies on getColumnNameFromLangCode. The saved
 * nationality setting is read back from preferences as a code, and "AFR" and "EG" are swapped in
 * either direction depending on the lookup and on two boolean resources.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;

public class CountryInfoManager {

	static private CountryInfoManager _embassyManager = null;
	private Context mContext;

	private CountryInfoManager(Context context) {
		mContext = context;
	}

	/**
	 * Creates the single instance on the first call and keeps that first context; contexts passed
	 * on later calls are ignored.
	 */
	static public CountryInfoManager getInstance(Context context) {
		if (_embassyManager == null) {
			_embassyManager = new CountryInfoManager(context);
		}
		return _embassyManager;
	}
	
	/**
	 * One country row: the numeric id, the two-letter code, the name in the current language, and
	 * the "en(local)" label built by getNameForList.
	 */
	public class CountryInfo
			implements Serializable {

		public int countryInfoId;
		public String code;
		public String name;
		public String nameForList;
		
		public CountryInfo(int countryId, String code, String name, String nameForList) {
			countryInfoId = countryId;
			this.code = code;
			this.name = name;
			this.nameForList = nameForList;
		}
	}
	
	/**
	 * Labels follow getCountryInfoAll order, so JP comes first and the rest are sorted by the en
	 * column; index i here matches index i in getCountryCodeList.
	 */
	public ArrayList<String> getCountryNameList() {
		ArrayList<String> list = new ArrayList<String>();
		for(CountryInfo countryInfo : getCountryInfoAll()) {
			list.add(countryInfo.nameForList);
		}
		return list;
	}

	public ArrayList<String> getCountryCodeList() {
			ArrayList<String> list = new ArrayList<String>();
		for(CountryInfo countryInfo : getCountryInfoAll()) {
			list.add(countryInfo.code);
		}
		return list;
	}

	public ArrayList<CountryInfo> getCountryInfoAll() {
		SQLiteDatabase sqlDb = CountryDBOpenHelper.getSharedInstnace().getReadableDatabase();
		Cursor cursor = sqlDb.query("country", null, null, null, null, null,
				"en ASC");
		// Rows are read in en order. The loop reads the first row before testing moveToNext, so
		// the table must hold at least one row.
		cursor.moveToFirst();
		ArrayList<CountryInfo> countryInfoList = new ArrayList<CountryInfo>();
		boolean hasRow = true;
		while(hasRow) {
			int countryInfoId = cursor.getInt(cursor.getColumnIndex("numeric"));
			String code = cursor.getString(cursor.getColumnIndex("alpha2"));
			String name = cursor.getString(cursor.getColumnIndex(getColumnNameFromLangCode()));
			String nameForList = getNameForList(cursor);
			countryInfoList.add(new CountryInfo(countryInfoId, code, name, nameForList));
			hasRow = cursor.moveToNext();
		}
		cursor.close();
		// Japan is always listed first
		for (int index = 0; index < countryInfoList.size(); index++) {
			CountryInfo countryInfo = countryInfoList.get(index);
			if(countryInfo.code.equals("JP")) {
				// Removing the entry and reinserting it at 0 moves only the first JP row; [AU, JP,
				// US] becomes [JP, AU, US], and break ends the loop because the indices have
				// shifted.
				countryInfoList.remove(index);
				countryInfoList.add(0, countryInfo);
				break;
			}
		}
		return countryInfoList;
	}

	public CountryInfo getCountryInfoFromCountryCode(String code) {
		if (code == null) {
			return null;
		}
		// A code of "AFR" is looked up as "EG", the reverse of the swap made at the end of
		// getCountryCodeFromPreferences.
		if (code.equals("AFR")) {
			code = "EG";
		}
		SQLiteDatabase sqlDb = CountryDBOpenHelper.getSharedInstnace().getReadableDatabase();
		Cursor cursor = sqlDb.rawQuery("SELECT * FROM country WHERE alpha2 = ? ORDER BY en ASC", new String[]{ code });
		CountryInfo countryInfo = null;
		// Only the first matching row is used; when no row matches, null is returned.
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			int countryInfoId = cursor.getInt(cursor.getColumnIndex("numeric"));
			String codeStr = cursor.getString(cursor.getColumnIndex("alpha2"));
			String name = cursor.getString(cursor.getColumnIndex(getColumnNameFromLangCode()));
			String nameForList = getNameForList(cursor);
			countryInfo = new CountryInfo(countryInfoId, codeStr, name, nameForList);
		}
		cursor.close();
		return countryInfo;
	}

	/**
	 * Returns the position of the code in array_country_codes, or -1 for null or empty input.
	 */
	public int getCountryIndexFromCountryCode(String code) {
		if (code == null || code.equals("")) {
			return -1;
		}
		List<String> list = Arrays.asList(mContext.getResources().getStringArray(R.array.array_country_codes));
		int index = list.indexOf(code);
		// EG is always reported at the position of AFR. A code missing from the array falls back
		// to the position of ETC, which is itself -1 if ETC is not in the array.
		if(code.equals("EG")) {
			index = list.indexOf("AFR");
		} else if(index == -1) {
			index = list.indexOf("ETC");
		}
		return index;
	}

	private String getNameForList(Cursor cursor) {
		String countryName = cursor.getString(cursor.getColumnIndex("en"));
		String localName = cursor.getString(cursor.getColumnIndex(getColumnNameFromLangCode()));
		// An en value of "Japan" and a local value of "Nippon" give "Japan(Nippon)".
		return String.format("%s(%s)", countryName, localName);
	}
	
	/**
	 * Maps the app language to a column by position: the code at index i of language_list_server
	 * selects entry i of the fixed column list. The two must stay in the same order, and a match
	 * at index 6 or later would run past the six column names. Returns an empty string when the
	 * language is not listed.
	 */
	private String getColumnNameFromLangCode() {
		String columnName = "";
		String currentLangCode = new AppEnvironment(mContext).getLangCode();
		String[] langCodes = mContext.getResources().getStringArray(R.array.language_list_server);
		String[] databaseLangCodes = new String[] {
				"ja"
				, "en"
				, "ko"
				, "zhTW"
				, "zhCN"
				, "th"};
		for(int index = 0; index < langCodes.length; index++) {
			if(currentLangCode.equals(langCodes[index])) {
				columnName = databaseLangCodes[index];
				break;
			}
		}
		return columnName;
	}

	public String getCountryCodeFromPreferences() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		int countryIndex = sharedPref.getInt("keyUserSettingCountry", -1);
		String countryCode = sharedPref.getString("keyUserSettingCountryCode", "");
		// A stored code takes priority. The stored index is used only when no code was saved, and
		// an index of -1 yields an empty code.
		if(countryCode.isEmpty()) {
			if(countryIndex != -1) {
				String[] codes = mContext.getResources().getStringArray(R.array.array_country_codes);
				if (codes[countryIndex].equals("AFR")) {
					countryCode = "EG";
				} else {
					countryCode = codes[countryIndex];
				}
			} else {
				countryCode = "";
			}
		}
		// When the emergency feature is off and nationality is chosen in dialog style, EG is
		// handed back as AFR.
		if (!mContext.getResources().getBoolean(R.bool.app_function_emergency) && mContext.getResources().getBoolean(R.bool.user_setting_nationality_selection_style_dialog)) {
			if (countryCode.equals("EG")) {
				countryCode = "AFR";
			}
		}
		return countryCode;
	}
}
