/*
 * Fetches the user's WiFi accounts from the server and stores each one in the WifiAccountUtil
 * singleton. doGetAccountInfo posts to the account-info path with only the fixed fields that
 * WifiAPIAccessor adds, then parses the reply on the main thread before telling the caller.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi;

import android.content.Context;

import java.util.Iterator;

import jp.co.ralsato.j2g.okinawa2go.R;

import org.json.JSONObject;

/**
 * WiFi 用API 利用部品
 */
public class WifiAPIUtil {

    public interface GetAccountInfoAPICompletionListener {
        void onSucceeded();
        void onFailed(Exception ex);
    }
    
    /**
     * compLisntener must not be null; it gets onSucceeded after every entry is stored, or onFailed
     * with the HTTP, JSON or WiFiAPIException error.
     */
    public static void doGetAccountInfo(final Context context, final GetAccountInfoAPICompletionListener compLisntener) {

        WifiAPIAccessor.APICallCompletionListener listener = new WifiAPIAccessor.APICallCompletionListener() {
            @Override
            public void onSucceeded(String result) {
                try {
                    JSONObject respJson = new JSONObject(result);
                    if (WifiAPIAccessor.isAPISucceeded(respJson)) {
                        JSONObject wifiAccounts = respJson.getJSONObject("WifiAccountInfo");
                        // Each value under WifiAccountInfo is one account, stored under its own
                        // WifiVendor field rather than this key, and each store rewrites the
                        // encrypted preference.
                        Iterator<String> wifiAccountIte  = wifiAccounts.keys();
                        while (wifiAccountIte.hasNext()) {
                            final String key = wifiAccountIte.next();
                            JSONObject vendorInfo = wifiAccounts.getJSONObject(key);
                            // A missing field or a non-numeric Expiration throws here, leaving
                            // entries already stored in place and reporting onFailed.
                            WifiAccountUtil.WifiAccountInfo accountInfo = new WifiAccountUtil.WifiAccountInfo(vendorInfo);
                            WifiAccountUtil.getInstance(context).setAccountInfo(accountInfo);
                        }

                        compLisntener.onSucceeded();
                        
                    } else {
                        this.onFailed(new WifiAPIAccessor.WiFiAPIException(respJson));
                    }
                } catch (Exception e) {
                    // An exception thrown by the caller's own onSucceeded is also caught here and
                    // then reported to onFailed.
                    this.onFailed(e);
                }
            }
            
            @Override
            public void onFailed(Exception e) {
                compLisntener.onFailed(e);
            }
        };
        
        WifiAPIAccessor apiAccessor = new WifiAPIAccessor(context);
        
        int connectTimeout = context.getResources().getInteger(R.integer.wifi_connection_timeout);
        int socketTimeout = context.getResources().getInteger(R.integer.wifi_socket_timeout);
        
        apiAccessor.callAPI(WifiAPIAccessor.getWifiServerURL(context) + context.getString(R.string.wifi_api_get_account_info), null, connectTimeout, socketTimeout, listener);
    }
}
