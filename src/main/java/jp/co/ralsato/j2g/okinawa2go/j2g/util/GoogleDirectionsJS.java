/*
 * Runs Google Directions searches inside a hidden WebView. The constructor fills a bundled HTML
 * template with the Maps JavaScript key and the in-app language, writes it to the cache directory
 * and loads it, and either page finish or a load error marks the view ready. route() waits for
 * that, calls the page's route function with the option's parameters and arms a timeout. The page
 * answers through JSInterface, and two response flags shared under the instance lock stop a reply
 * that comes after the timeout from reaching the success handler. The static helpers then take the
 * first route, its bounds and its path points out of the result JSON.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GoogleMapsJSを利用して経路を検索すクラス。
 * <p/>
 */
public class GoogleDirectionsJS {

    /**
     * Cache file that receives the filled template; every construction overwrites it.
     */
    public static final String DIRECTIONS_HTML_TEMP_FILE_NAME = "_googledirections_directions.html";
    public static final String DIRECTIONS_HTML_TEMPLATE_FILE_PATH = "html/directions.html";
    /**
     * replyWithResult cuts off exactly this prefix's length before URL-decoding the rest as JSON.
     */
    public static final String SCHEME_ROUTE_SEARCH_OK = "ogapp://directions/result/";
    public static final String SCHEME_ROUTE_SEARCH_NG = "ogapp://directions/error/";
    protected Context mContext;
    protected Handler mHandler;
    /**
     * Set once a reply for the current search is taken (success, failure or timeout), and reset by
     * route() just before each JavaScript call.
     */
    boolean mIsResponseReceived = false;
    /**
     * Set only by the timeout runnable; a success that arrives after it is dropped.
     */
    boolean mIsTimeouted = false;
    JSInterface mJSInterface;
    private OnSuccessHandler onSuccessHandler;
    private OnFailHandler onFailHandler;
    /**
     * Set on page finish or load error and never cleared; route() polls it from a background
     * thread before calling into the page.
     */
    boolean isInitialized ;
    /**
     * JavaScriptからコールバックを受け取るインターフェース
     */
    public class JSInterface{
        /**
         * The page calls this with the result JSON text on the WebView's JavaScript thread, not
         * the main thread, so the flags are read and written under the same lock the timeout
         * runnable takes. It marks the reply received even when it arrives late, and it parses and
         * calls the handler outside the lock.
         */
        @JavascriptInterface
        public void directionsSearchSucceeded(final String jsonString){
            LogEx.d("directionsSearchSucceeded");
            synchronized (GoogleDirectionsJS.this) {
                mIsResponseReceived = true;
                if(mIsTimeouted){
                    // timeout処理後は処理を行わない
                    return;
                }
            }
            GoogleDirectionsJS.this.replyWithResultFromJSONString(jsonString);
        }

        /**
         * The page calls this on error, and the timeout runnable calls it with "Timeout";
         * whichever reply is first wins, so a failure after a success or after an earlier failure
         * is ignored. The handler always gets the localized route-failure text, not the page's
         * message, and if reading that string throws, the handler gets the exception with a null
         * message.
         */
        @JavascriptInterface
        public void directionsSearchFailed(final String message){
            LogEx.d("directionsSearchFailed"+message);
            synchronized (GoogleDirectionsJS.this) {
                if (mIsResponseReceived) {
                    return;
                }
                mIsResponseReceived = true;
            }
            try{
                String error = mContext.getString(R.string.error_routemap_failed);
                if(onFailHandler !=null){
                    onFailHandler.onFail(error, null);
                }
            }catch(Exception ex){
                if(onFailHandler !=null) {
                    onFailHandler.onFail(null,ex);
                }
            }
        }
    }

    WebView webView;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so route()'s timeout
     * runnable runs on that thread.
     */
    public GoogleDirectionsJS(Context context) {
        mContext = context;
        webView = new WebView(mContext);
        mHandler = new Handler();
        /**
         * Javascriptを有効にする
         */
        webView.getSettings().setJavaScriptEnabled(true);
        mJSInterface = new JSInterface();
        // Exposed to page scripts as the global object JSInterface.
        webView.addJavascriptInterface(mJSInterface, "JSInterface");

        // Both page finish and load error count as ready, so route() does not sit through its full
        // ten-second wait after a failed load.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 同期処理
                isInitialized=true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                LogEx.d("GoogleDirectionsJS.onReceivedError");
                super.onReceivedError(view, errorCode, description, failingUrl);
                // 同期処理
                isInitialized=true;
            }
        });
        try {

            AssetManager am = mContext.getResources().getAssets();
            // Reads the template line by line and appends the platform line separator after every
            // line, so the text ends with one separator even when the asset does not.
            BufferedReader br = new BufferedReader(new InputStreamReader(am.open("web/"+DIRECTIONS_HTML_TEMPLATE_FILE_PATH)));
            StringBuffer sb = new StringBuffer();
            try {
                String bufstr = br.readLine();
                while(bufstr != null)
                {
                    sb.append(bufstr+System.getProperty("line.separator"));
                    bufstr = br.readLine();
                }
            } finally {
                br.close();
            }
            // Every occurrence of the __key__ and __language__ placeholders is replaced, the
            // language coming from InAppLocaleUtil's preference locale.
            String template = sb.toString()
                    .replace("__key__", mContext.getString(R.string.google_mapsjs_api_key))
                    .replace("__language__", InAppLocaleUtil.getLocaleFromPreference(mContext).getLanguage());
            // getBytes() encodes with the platform default charset; loadUrl only starts the load,
            // and completion arrives later in onPageFinished or onReceivedError.
            File tmpFile = new File(context.getCacheDir(), DIRECTIONS_HTML_TEMP_FILE_NAME);

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(tmpFile);
                fos.write(template.getBytes());
                LogEx.d("GoogleDirectionsJS stream");
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
            webView.loadUrl("file://"+tmpFile.getAbsolutePath());
        } catch(Exception ex){
            if (onFailHandler != null) {
                onFailHandler.onFail(null, ex);
            }
        }
    }




    public static abstract  class OnSuccessHandler {

        public abstract void onSuccess(final JSONObject jsonObject);

    }

    public OnSuccessHandler getOnSuccessHandler() {
        return onSuccessHandler;
    }

    public void setOnSuccessHandler(OnSuccessHandler onSuccessHandler) {
        this.onSuccessHandler = onSuccessHandler;
    }
    public static abstract  class OnFailHandler {
        public abstract void onFail(final String message, final Exception ex);
    }

    public OnFailHandler getOnFailHandler() {
        return onFailHandler;
    }

    public void setOnFailHandler(OnFailHandler onFailHandler) {
        this.onFailHandler = onFailHandler;
    }

    /**
     * Returns element 0 of result.routes, so alternative routes are never read; it gives null when
     * result is null or the key is missing, empty or not an array.
     */
    public static JSONObject getRoute(final JSONObject result) {
        try {
            return result.getJSONArray("routes").getJSONObject(0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 北東と南西の緯度経度を取得
     *
     * @param route
     * @return Bounds
     */
    public static HashMap<String, String> boundsFromRoute(final JSONObject route) {
        // Reads bounds as text, not as JSON. It splits on commas, strips braces from each piece
        // that names a direction and keeps what follows the first colon. For
        // {"south":26.1,"west":127.6,"north":26.3,"east":127.8} the piece {"south":26.1 becomes
        // "south":26.1 and yields 26.1. Values stay strings, and a missing key or fewer than four
        // comma pieces returns null.
        try {
            LogEx.d("boundsFromRoute Start");
            String bounds = route.getString("bounds");
            LogEx.d("bounds" + bounds);
            HashMap<String, String> nesw = new HashMap<String, String>();
            String tmpNeSw1 = bounds.split(",")[0];
            String tmpNeSw2 = bounds.split(",")[1];
            String tmpNeSw3 = bounds.split(",")[2];
            String tmpNeSw4 = bounds.split(",")[3];
            LogEx.d("tmpNeSw1 " + tmpNeSw1);
            LogEx.d("tmpNeSw2 " + tmpNeSw2);
            LogEx.d("tmpNeSw3 " + tmpNeSw3);
            LogEx.d("tmpNeSw4 " + tmpNeSw4);
            // Pieces are tested for south, west, north and east in that order, and a later piece
            // naming the same direction overwrites the earlier value.
            for (String tmpNeSw : bounds.split(",")) {
                if (tmpNeSw.indexOf("south") != -1) {
                    String tmp = tmpNeSw.replace("{", "").replace("}", "");
                    String value = tmp.substring(tmp.indexOf(":") + 1);
                    LogEx.d("south" + value + "!");
                    nesw.put("south", value);
                } else if (tmpNeSw.indexOf("west") != -1) {
                    String tmp = tmpNeSw.replace("{", "").replace("}", "");
                    String value = tmp.substring(tmp.indexOf(":") + 1);
                    LogEx.d("west" + value + "!");
                    nesw.put("west", value);
                } else if (tmpNeSw.indexOf("north") != -1) {
                    String tmp = tmpNeSw.replace("{", "").replace("}", "");
                    String value = tmp.substring(tmp.indexOf(":") + 1);
                    LogEx.d("north" + value + "!");
                    nesw.put("north", value);
                } else if (tmpNeSw.indexOf("east") != -1) {
                    String tmp = tmpNeSw.replace("{", "").replace("}", "");
                    String value = tmp.substring(tmp.indexOf(":") + 1);
                    LogEx.d("east" + value + "!");
                    nesw.put("east", value);
                }
            }
            return nesw;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 「緯度,経度」形式の文字列からLatLngを生成
     *
     * @param location
     * @return LatLng
     */
    public static LatLng getLatLng(String location) {
        // Example: "26.21,127.68" gives latitude 26.21 and longitude 127.68. Text after a second
        // comma is ignored, and a missing comma or a non-numeric part throws to the caller.
        String[] tmpLoc =  location.split(",");
        double latitude = Double.parseDouble(tmpLoc[0]);

        double longitude = Double.parseDouble(tmpLoc[1]);
        return  new LatLng(latitude , longitude);
    }

    /**
     * Only the steps of legs[0] are returned; null comes back when route is null or any key along
     * legs[0].steps is missing.
     */
    public static JSONArray stepFromRoute(final JSONObject route) {
        try {
            return route.getJSONArray("legs").getJSONObject(0).getJSONArray("steps");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Joins every step's path points in order into one list, each parsed from "lat,lng" text. A
     * JSONException stops the walk but keeps the points gathered so far, a bad number throws
     * NumberFormatException to the caller, and with no steps the list is empty rather than null.
     */
    public static List<LatLng> pathLocationsFromRoute(final JSONObject route) {
        List<LatLng> coords = new ArrayList<LatLng>();
        JSONArray steps = stepFromRoute(route);
        if (steps != null) {
            try {
                for (int i = 0; i < steps.length(); i++) {
                    JSONArray path = steps.getJSONObject(i).getJSONArray("path");
                    for (int j = 0; j < path.length(); j++) {
                        String tmpLoc = path.getString(j);
                        String[] latLngParts = tmpLoc.split(",");
                        double latitude = Double.parseDouble(latLngParts[0]);
                        double longitude = Double.parseDouble(latLngParts[1]);
                        coords.add(new LatLng(latitude ,longitude));
                    }
                }
            } catch (JSONException e) {
            }
        }
        return coords;
    }

    /**
     * onSuccessイベントを無理やり発生させる。
     *
     * @param result
     */
    public JSONObject replyWithResult(String result) {
        String encoded = result.substring(SCHEME_ROUTE_SEARCH_OK.length());
        JSONObject jsonObject = null;
        try {
            String decoded = URLDecoder.decode(encoded, "utf-8");
            jsonObject = new JSONObject(decoded);
            if(onSuccessHandler != null) {
                onSuccessHandler.onSuccess(jsonObject);
            }
        } catch (Exception e) {
            if (onFailHandler != null) {
                onFailHandler.onFail(null, e);
            }
        }

        // The parsed object is returned even when the success handler threw and the fail handler
        // was then called; null means decoding or parsing failed.
        return jsonObject;
    }

    /**
     * onSuccessイベントを無理やり発生させる。
     *
     * @param result
     */
    public JSONObject replyWithResultFromJSONString(String result) {
        // Works like replyWithResult on raw JSON text with no URL prefix, which is what
        // directionsSearchSucceeded passes.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(result);
            if(onSuccessHandler != null) {
                onSuccessHandler.onSuccess(jsonObject);
            }
        } catch (Exception e) {
            if (onFailHandler != null) {
                onFailHandler.onFail(null, e);
            }
        }
        return jsonObject;
    }

    /**
     * option経路検索オプションに基づいて経路を検索する。
     @param option google api経路検索オプション
     *
     */
    public void route(final GoogleDirectionsOption option) {
        // Waits for the page to load off the main thread, then calls into it from onPostExecute,
        // which AsyncTask runs on the main thread where the WebView is used.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // 最大10秒待つ
                int count= 10;
                // Polls at most ten times, one second apart, and goes on after that even if the
                // page never reported ready.
                while (!isInitialized) {
                    if(count-- > 0){
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // 何もしない
                        }
                    } else {
                        break;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Void result) {
                super.onPostExecute(result);
                LogEx.d("webView.loadUrl(urlCallJS);");
                synchronized (GoogleDirectionsJS.this) {
                    // Cleared before the call so the previous search's outcome cannot suppress
                    // this search's replies.
                    mIsResponseReceived = false;
                    mIsTimeouted = false;
                }
                // Passes the option's JavaScript object literal as the argument, as in
                // javascript:route({'origin':'...','destination':'...',...}).
                String urlCallJS = "javascript:route(" + option.toAPIParamJSONString(mContext) +")";
                LogEx.d("urlCallJS:"+ urlCallJS);
                webView.loadUrl(urlCallJS);
                // The delay is a resource value in milliseconds. A pending runnable from an earlier
                // call is removed first, and the runnable also checks the flag.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (GoogleDirectionsJS.this) {
                            if (mIsResponseReceived) {
                                return;
                            }
                            // Timeout is marked before the failure is reported so a later success
                            // returns early; directionsSearchFailed takes the same lock again,
                            // which Java's reentrant monitors allow.
                            mIsTimeouted = true;
                            // Reported inside the lock, so a success cannot land between the
                            // check and the failure and lose both replies.
                            webView.stopLoading();
                            mJSInterface.directionsSearchFailed("Timeout");
                        }
                    }
                }, mContext.getResources().getInteger(R.integer.contents_route_search_timeout));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

}
