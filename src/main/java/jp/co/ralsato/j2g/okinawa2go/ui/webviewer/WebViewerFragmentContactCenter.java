/*
 * Sends an access log entry when an intercepted link is a tel: or mailto: URL, before the base
 * client opens the dialer or the mail composer. Each entry carries a remarks string from
 * resources, the in-app content language and, when the launching intent has a spot ID and a title,
 * the spot or tour ID and the content name. Other URLs pass through with no log. Logging happens
 * in the hook, so it does not change whether the base client handles the URL.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.webviewer;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Locale;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.InAppLocaleUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;

/// <summary>
/// WebView Wrapper for Content View with ContactCenter
/// </summary>
public class WebViewerFragmentContactCenter extends WebViewerFragment {

    @Override
    protected void shouldOverrideUrlLoadingInjection(WebView view, String url) {
        super.shouldOverrideUrlLoadingInjection(view, url);

        // tel: links are logged as event 43 with the str18_3 remark, and mailto: links as event 44
        // with the str18_4 remark.
        if (url.startsWith("tel:")) {
            // アクセスログ送信
            HashMap<String,String> logParams = getOptionParamMapForLog();
            logParams.put(AppLogger.REMARKS_INFO, getString(R.string.str18_3));
            java.util.Locale logLocale = InAppLocaleUtil.getLocaleFromPreference(getActivity());
            // Sets the language even when getOptionParamMapForLog left the map empty. When the map
            // already had a language, put overwrites it with the same value.
            logParams.put(AppLogger.CONTENT_LANGUAGE, AppLogger.getInstance(getActivity()).getLogLocaleFromNativeLocale(logLocale));
            AppLogger.getInstance(getActivity()).log(
                    getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
                    43,
                    1,
                    getBaseActivity().getDataType(),
                    getBaseActivity().getScreenID(), null, logParams);
        } else if (url.startsWith("mailto:")) {
            // アクセスログ送信
            HashMap<String,String> logParams = getOptionParamMapForLog();
            logParams.put(AppLogger.REMARKS_INFO, getString(R.string.str18_4));
            java.util.Locale logLocale = InAppLocaleUtil.getLocaleFromPreference(getActivity());
            logParams.put(AppLogger.CONTENT_LANGUAGE, AppLogger.getInstance(getActivity()).getLogLocaleFromNativeLocale(logLocale));
            AppLogger.getInstance(getActivity()).log(
                    getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
                    44,
                    1,
                    getBaseActivity().getDataType(),
                    getBaseActivity().getScreenID(), null, logParams);
        }
    }

    /// <summary>
    /// アクセスログで使用する共通のパラメータを返す
    /// </summary>
    public HashMap<String,String> getOptionParamMapForLog(){
        // Reads the launching intent's extras. Only when both the item ID and the title are
        // present does it fill the spot ID, the content name and the language; otherwise it
        // returns an empty map.
        HashMap<String, String> logParams = new HashMap<>();

        String spot_id = null;
        String contentsName = null;

        spot_id = getActivity().getIntent().getStringExtra("extraSpotInfoItemId");
        // When the extra is missing, 1 is used and the ID is converted as a spot ID; any other
        // value, such as 2, goes through getTourIDForLog.
        int contentType = getActivity().getIntent().getIntExtra("extraContentsSearchType", 1);
        contentsName = getActivity().getIntent().getStringExtra("extraSpotInfoTitle");

        if(spot_id != null && contentsName != null){
            if(contentType == 1) {
                spot_id = AppLogger.getInstance(getActivity()).getSpotIDForLog(spot_id);
            } else {
                spot_id = AppLogger.getInstance(getActivity()).getTourIDForLog(spot_id);
            }

            logParams.put(AppLogger.SPOT_ID, spot_id);
            logParams.put(AppLogger.CONTENT_NAME, contentsName);
            Locale logLocale = InAppLocaleUtil.getLocaleFromPreference(getActivity());
            logParams.put(AppLogger.CONTENT_LANGUAGE, AppLogger.getInstance(getActivity()).getLogLocaleFromNativeLocale(logLocale));
        }

        return logParams;
    }
}
