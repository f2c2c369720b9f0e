package jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

/**
 * SSID の取得（前後のダブルクォートを除去）
 */
public class WifiSSIDUtil {

    /**
     * The SSID of the connection without its surrounding quotes, or null without a connection.
     */
    public static String getNotQuotedSSID(WifiInfo wifiInfo) {
        if (wifiInfo == null) {
            return null;
        }
        return getNotQuotedSSID(wifiInfo.getSSID());
    }

    /**
     * The SSID of a scanned access point without surrounding quotes.
     */
    public static String getNotQuotedSSID(ScanResult scanResult) {
        if (scanResult == null) {
            return null;
        }
        return getNotQuotedSSID(scanResult.SSID);
    }

    /**
     * Example: "\"FreeWiFi\"" gives "FreeWiFi". A text without quotes is returned as it is.
     */
    public static String getNotQuotedSSID(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
