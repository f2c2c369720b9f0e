/*
 * Keeps WiFi account credentials per vendor in memory as one JSONObject keyed by vendor name, and
 * mirrors it into the default SharedPreferences as Base64 text of AES-encrypted JSON. A single
 * instance, created on the first getInstance call, loads that preference once. Every set and clear
 * call changes the object and then rewrites the whole preference synchronously. Reads build
 * WifiAccountInfo values from the stored entry, and validity checks compare its expiration with
 * the current time.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiAccountUtil {

    public static final String WIFI_VENDOR_SOFTBANK = "SoftBank";
    
    /**
     * The one preference key that holds the encrypted JSON for all vendors.
     */
    private static final String KEY_WIFI_ACCOUNT_INFO = "keyWifiAccountInfo";
    
    /**
     * Field names shared by the server's account entries and the stored per-vendor entries.
     */
    private static final String KEY_JSON_WISPR_USERNAME = "WifiID";
    private static final String KEY_JSON_WISPR_PASSWORD = "WifiPassword";
    private static final String KEY_JSON_WISPR_VENDOR = "WifiVendor";
    private static final String KEY_JSON_WISPR_EXPIRATION = "Expiration";
    private static final String KEY_JSON_WISPR_LOGOFF_URL = "LogoffURL";
    private static final String KEY_JSON_WISPR_BSSID_FOR_LOGOFF_URL = "BSSID";
    
    private final String ENCRYPT_KEY = "<ENCRYPTION_KEY>";      // AESのキーは16バイトまで（不足分は0で埋める）

    private static WifiAccountUtil _wifiAccountUtil = null;
    
    private Context mContext;
    /**
     * Maps vendor name to its entry object; it is never null after construction, because loading
     * falls back to an empty object.
     */
    private JSONObject mWifiAccountInfo;

    public static class WifiAccountInfo {
        public String logoffURL;
        public String BSSID;
        public String vendor;
        public String userName;
        public String password;
        public long expiration;
        
        public WifiAccountInfo() {            
        }
        
        /**
         * Requires WifiID, WifiPassword, WifiVendor and a numeric Expiration, which may be a JSON
         * string or number since getString converts either; otherwise it throws JSONException or
         * NumberFormatException. logoffURL and BSSID stay null.
         */
        public WifiAccountInfo(JSONObject accountInfo) throws JSONException {
           userName = accountInfo.getString(KEY_JSON_WISPR_USERNAME);
           password = accountInfo.getString(KEY_JSON_WISPR_PASSWORD);
           expiration = Long.parseLong(accountInfo.getString(KEY_JSON_WISPR_EXPIRATION));
           vendor = accountInfo.getString(KEY_JSON_WISPR_VENDOR);          
        }
    }
    
    /**
     * Saving right after loading writes the preference in encrypted form even when nothing was
     * stored before.
     */
    private WifiAccountUtil(Context context) {
        mContext = context;
        this.loadPrefIfNeeded();
        this.savePref();
    }
    
    /**
     * Later calls ignore their context argument; the instance keeps the one passed on the first
     * call.
     */
    public static WifiAccountUtil getInstance(Context context) {
        if (_wifiAccountUtil == null) {
            _wifiAccountUtil = new WifiAccountUtil(context);
        }
        return _wifiAccountUtil;
    }
    
    /**
     * Returns null when the vendor has no entry or it is not an object; missing fields come back
     * as null, and a missing Expiration as 0.
     */
    public WifiAccountInfo getAccountInfo(final String vendor) {
        WifiAccountInfo ret = null;

        if (mWifiAccountInfo.has(vendor)) {
            try {
                JSONObject vendorInfo = mWifiAccountInfo.getJSONObject(vendor);
                ret = new WifiAccountInfo();
                ret.userName = getJSONString(vendorInfo, WifiAccountUtil.KEY_JSON_WISPR_USERNAME);
                ret.password = getJSONString(vendorInfo, WifiAccountUtil.KEY_JSON_WISPR_PASSWORD);
                ret.vendor = vendor;
                ret.expiration = getJSONLong(vendorInfo, WifiAccountUtil.KEY_JSON_WISPR_EXPIRATION);
                ret.logoffURL = getJSONString(vendorInfo, WifiAccountUtil.KEY_JSON_WISPR_LOGOFF_URL);
                ret.BSSID = getJSONString(vendorInfo, WifiAccountUtil.KEY_JSON_WISPR_BSSID_FOR_LOGOFF_URL);
            } catch (JSONException e) {
        		OGLogUtility.OGLog(e.toString());
            }
        }
        return ret;
    }
    
    public WifiAccountInfo getSBAccountInfo() {
        return getAccountInfo(WIFI_VENDOR_SOFTBANK);
    }
    
    /**
     * Valid means an entry exists and its expiration, in epoch milliseconds, is not before now; an
     * entry without Expiration reads as 0 and is never valid.
     */
    public boolean hasValidAccountInfo(final String vendor) {
        WifiAccountInfo acountInfo = getAccountInfo(vendor);
        if (acountInfo != null) {
            long expiration = acountInfo.expiration;
            Date curDate = new Date();
            long curTime = curDate.getTime();
            if (expiration >= curTime) {
                return true;
            }
        }
        return false;
    }
    
    public boolean hasValidSBAccountInfo() {
        return hasValidAccountInfo(WIFI_VENDOR_SOFTBANK);
    }

    /**
     * Replaces the whole entry for info.vendor; org.json removes a key put with a null value, so a
     * null logoffURL or BSSID is not stored. The preference is saved even if building the entry
     * fails.
     */
    public void setAccountInfo(WifiAccountInfo info) {
        try {
            JSONObject vendorInfo = new JSONObject();
            vendorInfo.put(KEY_JSON_WISPR_USERNAME, info.userName);
            vendorInfo.put(KEY_JSON_WISPR_PASSWORD, info.password);
            vendorInfo.put(KEY_JSON_WISPR_VENDOR, info.vendor);
            vendorInfo.put(KEY_JSON_WISPR_EXPIRATION, info.expiration);
            vendorInfo.put(KEY_JSON_WISPR_LOGOFF_URL, info.logoffURL);
            vendorInfo.put(KEY_JSON_WISPR_BSSID_FOR_LOGOFF_URL, info.BSSID);
            mWifiAccountInfo.put(info.vendor, vendorInfo);
        } catch (JSONException e) {
            OGLogUtility.OGLog(e.toString());
        }
        savePref();
    }
    
    /**
     * Overwrites vendor on the caller's own object before storing it.
     */
    public void setSBAccountInfo(final WifiAccountInfo info) {
        info.vendor = WifiAccountUtil.WIFI_VENDOR_SOFTBANK;
        setAccountInfo(info);
    }
    
    public void clearAccountInfo(final String vendor) {
        mWifiAccountInfo.remove(vendor);
        savePref();
    }
    
    public void clearSBAccountInfo() {
        clearAccountInfo(WIFI_VENDOR_SOFTBANK);
    }
    
    /**
     * Saves an encrypted empty object rather than removing the preference.
     */
    public void clearAllAccountInfo() {
        mWifiAccountInfo = new JSONObject();
        savePref();
    }
    
    private void loadPrefIfNeeded() {
        if (mWifiAccountInfo != null) {
            return;
        }

        try {
            // When the key is absent infoStr is null, decryption fails and returns null, and the
            // store starts empty; data that no longer decrypts ends the same way.
            String infoStr = getPref().getString(KEY_WIFI_ACCOUNT_INFO, null);
            infoStr = AESDecrypt(infoStr, ENCRYPT_KEY);
            if (infoStr != null) {
                mWifiAccountInfo = new JSONObject(infoStr);
            } else {
                mWifiAccountInfo = new JSONObject();
            }
        } catch (JSONException e) {
            mWifiAccountInfo = new JSONObject();
        }
    }
    
    private void savePref() {
        if (mWifiAccountInfo != null) {
            String accountInfoStr = mWifiAccountInfo.toString();
            accountInfoStr = AESEncrypt(accountInfoStr, ENCRYPT_KEY);
            // commit writes synchronously on the calling thread; if encryption returned null,
            // putString with null removes the key.
            getPref().edit().putString(KEY_WIFI_ACCOUNT_INFO, accountInfoStr).commit();
        }
    }

    private SharedPreferences getPref() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }
    
    /**
     * A missing or non-string value becomes null instead of failing the whole read.
     */
    private String getJSONString(JSONObject obj, final String key) {
        try {
            return obj.getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing or non-numeric value becomes 0, which hasValidAccountInfo treats as expired.
     */
    private long getJSONLong(JSONObject obj, final String key) {
        try {
            return obj.getLong(key);
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Encrypts the UTF-8 bytes with AES and PKCS5 padding and returns Base64 text; any failure is
     * logged and yields null.
     */
    private String AESEncrypt(String src, String key) {
        
        try {
        	// 初期化
        	Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            
            byte[] keyData = key.getBytes("utf-8");
            // The zero-filled 16-byte buffer gives a 128-bit key; a key longer than 16 bytes makes
            // this copy throw, and the catch turns that into null.
            byte[] keyData2 = new byte[16];
            for (int i = 0; i < keyData.length; i++) {
                keyData2[i] = keyData[i];
            }
            
            SecretKeySpec sksSpec = new SecretKeySpec(keyData2, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, sksSpec);

            byte[] encrypted = cipher.doFinal(src.getBytes("utf-8"));
            // Base64.DEFAULT inserts line breaks, which Base64.decode in AESDecrypt accepts.
            String encrypted_js = Base64.encodeToString(encrypted, Base64.DEFAULT);
            return encrypted_js;

        } catch (Exception e) {
            OGLogUtility.OGLog(e.toString());
            return null;
        }
    }
    
    /**
     * Reverses AESEncrypt with the same key derivation; null input, bad Base64, a different key or
     * bad padding all return null.
     */
    private String AESDecrypt(String encrypted, String key) {
        
        try {
        	// 初期化
        	Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            
            byte[] keyData = key.getBytes("utf-8");
            byte[] keyData2 = new byte[16];
            for (int i = 0; i < keyData.length; i++) {
                keyData2[i] = keyData[i];
            }
            
            SecretKeySpec sksSpec = new SecretKeySpec(keyData2, "AES");
            cipher.init(Cipher.DECRYPT_MODE, sksSpec);

            byte[] encrypted_bytes = Base64.decode(encrypted, Base64.DEFAULT);
            byte[] decrypted = cipher.doFinal(encrypted_bytes);
            String decrypted_js = new String(decrypted, "utf-8");
            return decrypted_js;

        } catch (Exception e) {
            OGLogUtility.OGLog(e.toString());
            return null;
        }
    }
}
