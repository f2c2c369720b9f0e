/*
 * Holds the outcome of a WiFi authentication or logoff step as a message type and a response code,
 * together with the constants that fill them. The codes sit in separate ranges: WISPR_ values,
 * PRIV_ codes in the 9000s, and WIFI_API_ codes in the 5000s that WifiAPIAccessor derives from API
 * replies and failures, so one int field can hold any of them.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi;

import java.io.Serializable;

public class WifiAuthResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Values for setMessageType.
     */
    public static final int WISPR_MSGTYPE_AUTH = 120;
    public static final int WISPR_MSGTYPE_LOGOFF = 130;
    
    /**
     * WISPR_RESCODE values for setResponseCode.
     */
    public static final int WISPR_RESCODE_NO_ERROR = 0;
    public static final int WISPR_RESCODE_LOGIN_SUCCEEDED = 50;
    public static final int WISPR_RESCODE_LOGIN_FAILED = 100;
    public static final int WISPR_RESCODE_AUTH_SERVER_ERROR = 102;
    public static final int WISPR_RESCODE_GATEWAY_ERROR = 255;
    public static final int WISPR_RESCODE_LOGOFF_SUCCEEDED = 150;
    
    public static final int PRIV_RESCODE_NO_USER_INFO = 9001;
    public static final int PRIV_RESCODE_NO_WISPR_PARAM = 9002;
    public static final int PRIV_RESCODE_NO_LOGOFF_URL = 9003;
    public static final int PRIV_RESCODE_WISPR_LOGIN_REQUIRED = 9004;

    public static final int PRIV_RESCODE_COM_TIMEOUT = 9901;
    public static final int PRIV_RESCODE_PROCESS_TIMEOUT = 9902;
    public static final int PRIV_RESCODE_HTTP_ERROR = 99000;
    public static final int PRIV_RESCODE_OTHER_ERROR = 9999;

    // API 固有のResponseCode
    public static final int WIFI_API_RESCODE_OK_SUCCEEDED = 5000;
    public static final int WIFI_API_RESCODE_NG_MISSING_REQUIRED_PARAM = 5001;
    public static final int WIFI_API_RESCODE_NG_PARAM_FORMAT = 5002;
    public static final int WIFI_API_RESCODE_NG_INVALID_APIKEY = 5003;
    public static final int WIFI_API_RESCODE_NG_INVALID_PLATFORM = 5004;
    public static final int WIFI_API_RESCODE_NG_INCONSISTENT_PARAM = 5005;
    public static final int WIFI_API_RESCODE_NG_OTHER_ERROR = 5099;
    public static final int WIFI_API_RESCODE_NG_MAIL_ADDR_NOT_EXISTS = 5101;
    public static final int WIFI_API_RESCODE_NG_MAIL_ADDR_NOT_ACTIVATED = 5102;
    public static final int WIFI_API_RESCODE_NG_MAIL_ADDR_EXPIRED = 5103;
    public static final int WIFI_API_RESCODE_NG_NO_ASSIGNABLE_WIFI_ACCOUNT = 5104;
    public static final int WIFI_API_RESCODE_INTERNAL_ERROR = 5999;
    public static final int WIFI_API_RESCODE_COM_TIMEOUT = 5901;
    /**
     * Base to which WifiAPIAccessor adds the HTTP status: a 404 yields 59404, which stays clear of
     * the other 5xxx codes.
     */
    public static final int WIFI_API_RESCODE_HTTP_ERROR = 59000;
    
    /**
     * Both stay 0 until set, and 0 equals WISPR_RESCODE_NO_ERROR.
     */
    private int mMessageType;
    private int mResponseCode;
    
    public WifiAuthResult() {
    }

    public int getMessageType() {
        return mMessageType;
    }

    public void setMessageType(int messageType) {
        this.mMessageType = messageType;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public void setResponseCode(int responseCode) {
        this.mResponseCode = responseCode;
    }

    @Override
    public String toString() {
        // Response code first, then message type, for example "50, 120".
        return getResponseCode() + ", " + getMessageType();  
    }
}
