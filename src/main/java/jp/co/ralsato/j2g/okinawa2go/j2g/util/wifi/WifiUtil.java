package jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * 端末の WiFi 設定（ネットワークの追加・有効化・無効化）
 */
public class WifiUtil {

    /** addWifiConfig type: open network without a password. */
    public static final int TYPE_NO_PASS = 1;
    /** addWifiConfig type: WEP key. */
    public static final int TYPE_WEP = 2;
    /** addWifiConfig type: WPA/WPA2 pre-shared key. */
    public static final int TYPE_WPA = 3;

    private final WifiManager mWifiManager;

    public WifiUtil(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void setWifiEnabled(boolean enabled) {
        if (mWifiManager.isWifiEnabled() != enabled) {
            mWifiManager.setWifiEnabled(enabled);
        }
    }

    /**
     * Adds a network for the SSID unless one is already configured. Returns its network id, or -1.
     */
    public int addWifiConfig(String ssid, String password, int type) {
        WifiConfiguration existing = findConfig(ssid);
        if (existing != null) {
            return existing.networkId;
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (type == TYPE_WEP) {
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else if (type == TYPE_WPA) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return mWifiManager.addNetwork(config);
    }

    /** Connects to the configured network of the SSID, if there is one. */
    public boolean enableNetworkForSSID(String ssid) {
        WifiConfiguration config = findConfig(ssid);
        return config != null && mWifiManager.enableNetwork(config.networkId, true);
    }

    /** Keeps the device from joining the configured network of the SSID by itself. */
    public boolean disableNetworkForSSID(String ssid) {
        WifiConfiguration config = findConfig(ssid);
        return config != null && mWifiManager.disableNetwork(config.networkId);
    }

    private WifiConfiguration findConfig(String ssid) {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs == null || ssid == null) {
            return null;
        }
        for (WifiConfiguration config : configs) {
            if (ssid.equals(WifiSSIDUtil.getNotQuotedSSID(config.SSID))) {
                return config;
            }
        }
        return null;
    }
}
