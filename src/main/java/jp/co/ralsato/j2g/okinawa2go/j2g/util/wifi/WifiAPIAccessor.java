/*
 * Sends form-encoded POST requests to the WiFi API server on a background thread and turns the
 * outcomes into the integer codes defined in WifiAuthResult. callAPI hands the work to an
 * AsyncTask whose background step runs callAPIImpl, which builds the body with makePostParams
 * (caller fields plus the API key, platform id and install id), requires HTTP 200 and reads the
 * body as UTF-8. The body or the thrown exception then reaches the listener on the main thread.
 * The static getAPIResponseCode overloads map a JSON reply, its Result string or a failure
 * exception to one code, falling back to WIFI_API_RESCODE_INTERNAL_ERROR for anything unmatched.
 * getWifiServerURL and getAPIKey pick debug or release resource values by the same deploy-mode
 * integer.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi;

import android.content.Context;
import android.os.AsyncTask;

import androidx.core.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WiFi 用 API実行担当クラス
 */
public class WifiAPIAccessor {

    private Context mContext;
    
    /**
     * Both callbacks run from onPostExecute, so on the main thread, and when a listener is given
     * exactly one of them fires per callAPI call.
     */
    public interface APICallCompletionListener {
        void onSucceeded(String result);
        void onFailed(Exception e);
    }
    
    public WifiAPIAccessor(Context context) {
        mContext = context;
    }
    
    /**
     * Returns at once; params may be null, the timeouts are in milliseconds as HttpURLConnection
     * takes them, and a null compListener simply drops the outcome.
     */
    public void callAPI(final String apiPath, final List<Pair<String, String>> params, final int connectionTimeout, final int socketTimeout, final APICallCompletionListener compListener) {
        AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
            // Written on the background thread and read in onPostExecute, which AsyncTask runs
            // only after doInBackground has finished.
            String result;
            @Override
            protected Exception doInBackground(Void... p1) {
                try {
                    result = callAPIImpl(apiPath, params, connectionTimeout, socketTimeout);
                    // Null signals success to onPostExecute; any exception is returned instead of
                    // thrown so it can cross back to the main thread.
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception e) {
                super.onPostExecute(e);
                if (compListener != null) {
                    if (e == null) {
                        compListener.onSucceeded(result);
                    } else {
                        compListener.onFailed(e);
                    }
                }
            }
        };
        // The thread-pool executor lets several calls run at the same time instead of queuing on
        // AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Blocking, so it must run off the main thread. Returns the raw response body, throws
     * HttpResponseException for any status other than 200, and lets connection errors such as
     * SocketTimeoutException propagate to callAPI.
     */
    private String callAPIImpl(String path, List<Pair<String, String>> params, int connectionTimeout, int socketTimeout) throws Exception {
        String postParams = makePostParams(params);

        HttpURLConnection conn = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;

        try {
            URL apiUrl = new URL(path);
            conn = (HttpURLConnection)apiUrl.openConnection();

            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("POST");
            // Output must be enabled before getOutputStream is called, otherwise that call throws.
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(socketTimeout);

            conn.setRequestProperty("User-Agent", APIUserAgentUtil.getUserAgentString(mContext));

            // The body is percent-encoded ASCII from makePostParams, so the writer's default
            // charset does not change its bytes.
            PrintWriter out = new PrintWriter(conn.getOutputStream());

            out.print(postParams);

            // Closing flushes the body; it has to be fully sent before the response code is read.
            out.close();

            conn.connect();

            // For example a 404 raises HttpResponseException(404), which
            // getAPIResponseCode(Exception) later turns into 59404.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new HttpResponseException(conn.getResponseCode());
            }

            final int buffSize = 1024;
            byte[] buff = new byte[buffSize];

            is = conn.getInputStream();

            baos = new ByteArrayOutputStream();
            int len;
            // read returns -1 at end of stream and never 0 with a 1024-byte buffer, so the loop
            // ends only when the body is exhausted.
            while ((len = is.read(buff)) > 0) {
                baos.write(buff, 0, len);
            }
            // Decoding the collected bytes once keeps multi-byte UTF-8 characters intact even when
            // they were split across two reads.
            return baos.toString("utf-8");
        } finally {
            if (is != null) {
                try{
                    is.close();
                } catch (IOException ignore) {
                }
            }
            if (baos != null) {
                try{
                    baos.close();
                } catch (IOException ignore) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Copies the caller's list so the appended fields never change it, and null params yield only
     * the three fixed fields. Example: [(q, "a b")] gives
     * q=a+b&APIKey=...&PlatformID=...&UUID=..., as URLEncoder writes a space as +.
     */
    private String makePostParams(List<Pair<String, String>> params) {
        List<Pair<String, String>> paramsList = new ArrayList<Pair<String, String>>();
        if (params != null) {
            paramsList.addAll(params);
        }

        paramsList.add(new Pair<String, String>("APIKey", getAPIKey(mContext)));
        paramsList.add(new Pair<String, String>("PlatformID", mContext.getString(R.string.wifi_platform_id)));
        paramsList.add(new Pair<>("UUID", AppLogger.getInstance(mContext).getInstallID()));

        StringBuilder sb = new StringBuilder();
        for (Pair<String, String> p : paramsList) {

            // The separator goes only between pairs, so the body has no leading or trailing &.
            if (sb.length() > 0) {
                sb.append("&");
            }
            try {
                // UTF-8 is a charset every Java platform must support, so the catch below does not
                // drop pairs in practice.
                sb.append(String.format("%s=%s", URLEncoder.encode(p.first, "utf-8"), URLEncoder.encode(p.second, "utf-8")));
            } catch (UnsupportedEncodingException ignore) {
            }
        }
        return sb.toString();
    }

    /**
     * Any Result starting with RS_OK_ counts as success, not only RS_OK_SUCCEEDED; a null response
     * or a missing Result returns false.
     */
    public static boolean isAPISucceeded(JSONObject response) {
        try {
            return response.getString("Result").startsWith("RS_OK_");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * レスポンスのJSONから内部エラーコードを取得する
     * 
     */
    public static int getAPIResponseCode(JSONObject response) {
        // A null response or one without Result yields WIFI_API_RESCODE_INTERNAL_ERROR.
        try {
            return getAPIResponseCode(response.getString("Result"));
        } catch (Exception e) {
            return WifiAuthResult.WIFI_API_RESCODE_INTERNAL_ERROR;
        }
    }

    /**
     * APIから返された失敗結果のエラーコードを紐づける 紐づかない場合は WIFI_API_RESCODE_INTERNAL_ERROR が返る
     * 
     */
    public static int getAPIResponseCode(String response) {
        // Null, an empty string and any unlisted value, including RS_OK_ variants other than
        // RS_OK_SUCCEEDED, fall through to WIFI_API_RESCODE_INTERNAL_ERROR.
        if ("RS_OK_SUCCEEDED".equals(response)) {
            return WifiAuthResult.WIFI_API_RESCODE_OK_SUCCEEDED;
        } else if ("RS_NG_MISSING_REQUIRED_PARAM".equals(response)) {
            return WifiAuthResult.WIFI_API_RESCODE_NG_MISSING_REQUIRED_PARAM;
        } else if ("RS_NG_PARAM_FORMAT".equals(response)) {
            return WifiAuthResult.WIFI_API_RESCODE_NG_PARAM_FORMAT;
        } else if ("RS_NG_INVALID_APIKEY".equals(response)) {
            return WifiAuthResult.WIFI_API_RESCODE_NG_INVALID_APIKEY;
        } else if ("RS_NG_INVALID_PLATFORM".equals(response)) {
            return WifiAuthResult.WIFI_API_RESCODE_NG_INVALID_PLATFORM;
        } else if ("RS_NG_INCONSISTENT_PARAM".equals(response)) {
            return WifiAuthResult.WIFI_API_RESCODE_NG_INCONSISTENT_PARAM;
        } else if ("RS_NG_OTHER_ERROR".equals(response)) {
            return WifiAuthResult.WIFI_API_RESCODE_NG_OTHER_ERROR;
        } else if ("RS_NG_MAIL_ADDR_NOT_EXISTS".equals(response)) {
            return WifiAuthResult.WIFI_API_RESCODE_NG_MAIL_ADDR_NOT_EXISTS;
        } else if ("RS_NG_MAIL_ADDR_NOT_ACTIVATED".equals(response)) {
            return WifiAuthResult.WIFI_API_RESCODE_NG_MAIL_ADDR_NOT_ACTIVATED;
        } else if ("RS_NG_MAIL_ADDR_EXPIRED".equals(response)) {
            return WifiAuthResult.WIFI_API_RESCODE_NG_MAIL_ADDR_EXPIRED;
        } else if ("RS_NG_NO_ASSIGNABLE_WIFI_ACCOUNT".equals(response)) {
            return WifiAuthResult.WIFI_API_RESCODE_NG_NO_ASSIGNABLE_WIFI_ACCOUNT;
        } else {
            return WifiAuthResult.WIFI_API_RESCODE_INTERNAL_ERROR;
        }
    }

    /**
     * Carries the HTTP status of a non-200 reply; only the int constructor sets it, so an instance
     * built any other way reports 0.
     */
    public static class HttpResponseException extends IOException {

        private static final long serialVersionUID = 1L;

        private int mResponseCode;
        
        public HttpResponseException() {
            super();
        }

        public HttpResponseException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public HttpResponseException(String detailMessage) {
            super(detailMessage);
        }

        public HttpResponseException(Throwable throwable) {
            super(throwable);
        }

        public HttpResponseException(int responseCode) {
            super();
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }
    
    /**
     * Wraps a JSON reply whose Result did not start with RS_OK_; its message and toString are read
     * from that reply's Result and ErrDescr fields.
     */
    public static class WiFiAPIException extends Exception {

        private static final long serialVersionUID = 1L;

        private JSONObject mJsonObj;
        
        public WiFiAPIException(JSONObject response) {
            mJsonObj = response;
        }
        
        /**
         * Returns an empty string when Result is absent, which getAPIResponseCode(String) maps to
         * WIFI_API_RESCODE_INTERNAL_ERROR.
         */
        public String getResult() {
            try {
                return mJsonObj.getString("Result");
            } catch (JSONException e) {
                return "";
            }
        }
        
        public String getErrDescr() {
            try {
                return mJsonObj.getString("ErrDescr");
            } catch (JSONException e) {
                return "";
            }
        }
        
        /**
         * For example Result RS_NG_PARAM_FORMAT with no ErrDescr gives "RS_NG_PARAM_FORMAT:".
         */
        @Override
        public String toString() {
            return getResult() + ":" + getErrDescr();
        }

        @Override
        public String getMessage() {
            return getErrDescr();
        }

        @Override
        public String getLocalizedMessage() {
            return getErrDescr();
        }
    }

    /**
     * HTTP failures add the status to the 59000 base, so 503 gives 59503 and an
     * HttpResponseException built without a code gives 59000. WiFiAPIException maps through its
     * Result string, and anything else, including other IOExceptions, becomes
     * WIFI_API_RESCODE_INTERNAL_ERROR.
     */
    public static int getAPIResponseCode(Exception ex) {
        if (ex instanceof SocketTimeoutException) {
            return WifiAuthResult.WIFI_API_RESCODE_COM_TIMEOUT;
        } else if (ex instanceof HttpResponseException) {
            return WifiAuthResult.WIFI_API_RESCODE_HTTP_ERROR + ((HttpResponseException)ex).getResponseCode();
        } else if (ex instanceof WiFiAPIException) {
            return getAPIResponseCode(((WiFiAPIException)ex).getResult());
        } else {
            return WifiAuthResult.WIFI_API_RESCODE_INTERNAL_ERROR;
        }
    }
    
    /**
     * Deploy mode 0 selects the debug URL and every other value selects release; callers append an
     * API path to the result.
     */
    public static String getWifiServerURL(Context context) {
        final int wifiAppDeployMode = context.getResources().getInteger(R.integer.wifi_app_deploy_mode);
        String url;
        if (wifiAppDeployMode == 0) {
            url = context.getString(R.string.wifi_server_url_debug);
        } else {
            url = context.getString(R.string.wifi_server_url_release);
        }
        return url;
    }

    /**
     * Uses the same deploy-mode rule as getWifiServerURL, so the key sent always belongs to the
     * same mode as the server URL.
     */
    public static String getAPIKey(Context context) {
        final int wifiAppDeployMode = context.getResources().getInteger(R.integer.wifi_app_deploy_mode);
        String key;
        if (wifiAppDeployMode == 0) {
            key = context.getString(R.string.wifi_apikey_debug);
        } else {
            key = context.getString(R.string.wifi_apikey_release);
        }
        return key;
    }
    
}
