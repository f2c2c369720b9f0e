/*
 * Logs every URL intercepted by shouldOverrideUrlLoading as event 46, with the URL as remarks and
 * a site type of 3, then leaves the base client to handle the URL as usual.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.webviewer;

import android.webkit.WebView;

import java.util.HashMap;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;

/// <summary>
/// WebView Wrapper for Content View with Link
/// </summary>
public class WebViewerFragmentLink extends WebViewerFragment {

    @Override
    protected void shouldOverrideUrlLoadingInjection(WebView view, String url) {
        super.shouldOverrideUrlLoadingInjection(view, url);

        // アクセスログ送信
        HashMap<String,String> logParams = new HashMap<String, String>();
        logParams.put(AppLogger.REMARKS_URL,url);
        // The site type is sent as the string "3".
        logParams.put(AppLogger.WEB_SITE_TYPE,Integer.toString(3));
        AppLogger.getInstance(getActivity()).log(
                getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
                46,
                1,
                getBaseActivity().getDataType(),
                getBaseActivity().getScreenID(), null, logParams);
    }
}
