/*
 * Keeps the user's chosen app locale in the default shared preferences and applies it to a
 * context's resources, narrowing every requested locale through shapeLocale to one the application
 * object lists as supported. setAppLocale saves first and then applies, and each of those two
 * steps shapes the locale on its own; getLocaleFromPreference reads the stored pair back.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

import jp.co.ralsato.j2g.okinawa2go.ApplicationShare;

/**
 * アプリロケールの検索・設定ユーティリティ.
 *
 */
public class InAppLocaleUtil {

	/**
 	 * アプリの PREFERENCE から言語ロケールを取得する.
 	 *
 	 * @param context アプリケーションのコンテキスト
 	 * @return Locale オブジェクト
 	 */
	public static Locale getLocaleFromPreference(Context context) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String lang = pref.getString("keyLocaleChangerLanguage", null);
		String country = pref.getString("keyLocaleChangerCountry", null);
		// Both parts must be stored; a pair missing either one falls back to the process default
		// locale.
		if (lang != null && country != null) {
			return new Locale(lang, country);
		} else {
			return Locale.getDefault();
		}
	}

	/**
 	 * 引数の言語ロケールに ROM の言語ロケールを設定する.
 	 *
 	 * @param context アプリケーションのコンテキスト
 	 * @param newLocale アプリに設定する言語ロケールを指定
 	 */
	public static void setAppLocaleToAppConfig(ContextWrapper context, Locale newLocale) {

		// Shaping keeps only language and country, so ja_JP with a variant becomes ja_JP, and a
		// pair not in the supported list becomes the application's default.
		Locale locale = shapeLocale(context.getBaseContext(), newLocale);
			// Changing the process default as well makes later Locale.getDefault calls, including
			// the fallback in getLocaleFromPreference, return the applied locale.
			Locale.setDefault(locale);
			Configuration newConfig = new Configuration();
			newConfig.locale = locale;
			context.getBaseContext().getResources().updateConfiguration(newConfig, context.getBaseContext().getResources().getDisplayMetrics());
	}

	/**
 	 * 引数の言語ロケールに PREFERENCE と ROM の言語ロケールを設定する.
 	 *
 	 * @param context アプリケーションのコンテキスト
 	 * @param newLocale アプリに設定する言語ロケールを指定
 	 */
	public static void setAppLocale(ContextWrapper context, Locale newLocale) {

		setLocaleToPreference(context, newLocale);
		setAppLocaleToAppConfig(context, newLocale);
	}

	/**
 	 * アプリの PREFERENCE に引数の言語ロケールを設定する.
 	 *
 	 * @param context アプリケーションのコンテキスト
 	 * @param newLocale アプリに設定する言語ロケールを指定
 	 */
	public static void setLocaleToPreference(Context context, Locale newLocale) {

		Locale locale = shapeLocale(context, newLocale);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("keyLocaleChangerLanguage", locale.getLanguage());
		editor.putString("keyLocaleChangerCountry", locale.getCountry());
		// Only the language part goes under this key, so ja_JP stores ja.
		editor.putString("keyParseLanguage", locale.getLanguage());
		editor.commit();
	}

	/**
 	 * 引数のロケールをアプリに対応したロケールに成形して返す.
 	 *
 	 * @param context アプリケーションのコンテキスト
 	 * @param inputLocale ロケール
 	 * @return アプリに対応したロケール
 	 */
	protected static Locale shapeLocale(Context context, Locale inputLocale) {

		/** 言語＋国のロケール */
		Locale locale = new Locale(inputLocale.getLanguage(), inputLocale.getCountry());

		// アプリの対応ロケールと一致すればその値を、一致しなければデフォルトのロケールを返す
		ApplicationShare application = (ApplicationShare)context.getApplicationContext();
		for (Locale localeTmp : application.mLangListAndroidLocale) {

			// The shaped locale carries no variant, so a list entry that has a variant never
			// equals it.
			if (localeTmp.equals(locale)) {
				return locale;
			}
		}
		return application.mDefaltLocale;
	}
}
