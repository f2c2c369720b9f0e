/*
 * Watches intercepted URLs for Google Play links whose query carries both id and urlscheme. If an
 * installed activity can handle the urlscheme URI, it launches that activity; otherwise it opens
 * the Play URL in an outside app, logging which path was taken. The hook returns nothing, so after
 * it returns the base client goes on handling the same URL as usual. URLs that java.net.URL cannot
 * parse are only logged.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.webviewer;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

/// <summary>
/// WebView Wrapper for Content View with app catalog
/// </summary>
public class WebViewerFragmentAppCatalog extends WebViewerFragment
{
    @Override
    protected void shouldOverrideUrlLoadingInjection(WebView view, String url) {
        super.shouldOverrideUrlLoadingInjection(view, url);
        try {
            // A scheme that java.net.URL does not know, such as tel:, throws MalformedURLException
            // here and is only logged.
            URL parsedUrl =  new URL(url);
            if(parsedUrl.getHost().equals("play.google.com")){
                String query = parsedUrl.getQuery();
                if(query != null){
                    Map<String,String> queryMap = getQueryMap(query);
                    // Both parameters are required; a store link without urlscheme takes no
                    // special handling.
                    if(queryMap.containsKey("id") && queryMap.containsKey("urlscheme")){
                        PackageManager packageManager =  getActivity().getPackageManager();
                        Intent intentLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse(queryMap.get("urlscheme")));
                        // A non-empty list means some installed activity handles the urlscheme
                        // URI.
                        List<ResolveInfo> installableList = packageManager.queryIntentActivities(intentLaunch, 0);
                        if (installableList.size() > 0)
                        {
                            // Logs event 507 for a launch through the app's scheme.
                            AppLogger.getInstance(getActivity()).log(
                                    getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
                                    507,
                                    1,
                                    getBaseActivity().getDataType(),
                                    getBaseActivity().getScreenID(), null,null);


                            startActivity(intentLaunch);
                        }
                        else
                        {
                            // Logs event 508 for the fallback to the store URL.
                            AppLogger.getInstance(getActivity()).log(
                                    getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
                                    508,
                                    1,
                                    getBaseActivity().getDataType(),
                                    getBaseActivity().getScreenID(), null,null);

                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }

                    }

                }
            }
        } catch (MalformedURLException e) {
            OGLogUtility.OGLog(e.toString());
        }
    }

    public static Map<String,String> getQueryMap(String query)
    {
        Map<String, String> map = new HashMap<String, String>();
        String[] params = query.split("&");
        for (String param : params)
        {
            // A limit of 2 keeps later "=" signs in the value, so "a=b=c" maps a to "b=c".
            String[] nameval = param.split("=", 2);
            if (nameval.length==1){
                map.put(nameval[0], null);

            }else{
                map.put(nameval[0], Uri.decode(nameval[1]));
            }
        }
        return map;
    }
}
