/*
 * Builds a Resources object for the language stored in AppEnvironment rather than the device
 * locale. The language code picks a Locale, that Locale is applied to a copy of the context's
 * current configuration, and a configuration context built from that copy supplies the localized
 * resources.
 */
package jp.co.ralsato.j2g.okinawa2go.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import java.util.Locale

class LocaleResources
{
    companion object {
        /**
         * 多言語リソース取得
         *
         * @param context
         * @return リソース
         */
        fun getLocalizeResources(context: Context): Resources {
            var locale: Locale?
            val languageCode: String? = AppEnvironment(context).langCode

            // Codes are matched exactly and case-sensitively, so null, "EN", "jp" or an unknown
            // code such as "zh-HK" all fall through to English.
            when (languageCode) {
                "JP" ->
                    locale = Locale.JAPANESE
                "KR" ->
                    locale = Locale.KOREAN
                "zh-CN" ->
                    locale = Locale.SIMPLIFIED_CHINESE
                "zh-TW" ->
                    locale = Locale.TRADITIONAL_CHINESE
                "TH" ->
                    locale = Locale("th")
                else ->
                    locale = Locale.ENGLISH
            }
            val configuration = context.resources.configuration
            // Copying first leaves the context's own configuration untouched, so only the new
            // context sees the changed locale.
            val localizedConfiguration = Configuration(configuration)
            localizedConfiguration.setLocale(locale)
            return context.createConfigurationContext(localizedConfiguration).resources
        }
    }
}
