/*
 * Reads the user's survey answers from the default shared preferences and converts each into the
 * short string code used in the questionnaire, with "0" for an unset value. The methods are
 * independent of each other, and each reads the context stored by the most recent getInstance
 * call. Gender and age are stored as indexes into fixed code arrays. The prefecture is stored as
 * an int and returned as two digits. Language and country come from other utilities and are
 * normalised here.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.preference.PreferenceManager;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;

public class Enquete {
    private static final int UNDEFINED_VALUE = -1; // 未設定時の値
    private static final String PREFECTURE_CODE_FOREIGN = "99"; // 外国コード
    private static final String LANGUAGE_TW = "TW"; // コード読み替え用
    private static final String LANGUAGE_CN = "CN"; // コード読み替え用

    private static final String[] GENDER_CODE = {"1", "2"}; // アンケート用性別コードへの変換
    private static final String[] GENERATION_CODE = {"1", "2", "3", "4", "5", "6"}; // year順に並んでることが前提で実装
    private static final String CODE_UNDEFINED = "0"; // 未定義コード

    private static Enquete _enquete = null;
    private Context     mContext;

    private Enquete() {
    }

    /**
     * Creates the single shared instance on first use. Every call replaces its context, so later
     * reads use the context passed most recently.
     */
    public static Enquete getInstance(Context context) {
        if(_enquete == null) {
            _enquete = new Enquete();
        }
        _enquete.mContext = context;
        return _enquete;
    }

    /**
     * ユニークIDをハイフンを除いた形式で取得
     *
     * @return インストールID（ハイフンなし）
     */
    public String getUniqueID() {
        // Hyphens are removed from the stored install ID, so "ab-cd" becomes "abcd".
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString("keyAppLoggerInstallID", "").replace("-", "");
    }


    /**
     * 言語を取得
     *
     * @return CN:中国語(簡体)、TW:中国語(繁体)、それ以外はログ用ロケール
     */
    public String getLanguage() {

        String logLanguage = AppLogger.getInstance(mContext).getLogLocaleFromNativeLocale(InAppLocaleUtil.getLocaleFromPreference(mContext));
        // TW is checked before CN, so a log locale containing both maps to TW. For example,
        // "zh-TW" becomes "TW", and a value containing neither is returned unchanged.
        if(logLanguage.indexOf(LANGUAGE_TW) != -1) {
            logLanguage = LANGUAGE_TW;
        } else if(logLanguage.indexOf(LANGUAGE_CN) != -1) {
            logLanguage = LANGUAGE_CN;
        }
        return  logLanguage;
    }

    /**
     * 性別を取得
     *
     * @return 0:未定義、それ以外は性別コード
     */
    public String getGender() {
        String gender = CODE_UNDEFINED;
        int nUserSettingSex = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("keyUserSettingSex", UNDEFINED_VALUE);
        if (nUserSettingSex != UNDEFINED_VALUE) {
            // The stored value is an index into GENDER_CODE: 0 gives "1" and 1 gives "2". When the
            // key is missing, the -1 default leaves "0".
            gender = GENDER_CODE[nUserSettingSex];
        }
        return gender;
    }

    /**
     * 年代を取得
     *
     * @return 0:未定義、それ以外は年代コード
     */
    public String getGeneration() {
        String generation = CODE_UNDEFINED;

        int nUserSettingAge = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("keyUserSettingAge", UNDEFINED_VALUE);
        if ((nUserSettingAge != UNDEFINED_VALUE)) {
            // The stored age setting is an index into GENERATION_CODE, so 0 through 5 map to "1"
            // through "6".
            generation = GENERATION_CODE[nUserSettingAge];
        }
        return generation;
    }

    /**
     * 居住国を取得
     * @return 国コード 未設定の場合は 0
     */
    public String getCountry() {
        String country = CountryInfoManager.getInstance(mContext).getCountryCodeFromPreferences();
        // An empty country code from preferences is reported as "0".
        if (country.isEmpty()) {
            country = CODE_UNDEFINED;
        }
        return country;
    }

    /**
     * 都道府県を取得
     *
     * @return 2桁の都道府県コード　99:外国 0:未定義
     */
    public String getPrefecture() {
        // Zero-pads the stored int, so 5 becomes "05". The -1 default formats as "-1", which the
        // second branch then turns into "0".
        String prefecture = String.format("%02d", PreferenceManager.getDefaultSharedPreferences(mContext).getInt("keyUserSettingPrefecture", UNDEFINED_VALUE));
        // A stored 0 means abroad and is reported as "99".
        if (prefecture.equals("00")) { // 外国
            prefecture = PREFECTURE_CODE_FOREIGN;
        } else if (prefecture.equals(String.format("%02d", UNDEFINED_VALUE))) { // 未設定
            prefecture = CODE_UNDEFINED;
        }
        return prefecture;
    }
}
