/*
 * Runs one HTTP POST on a background thread and reports the outcome to a listener on the UI
 * thread. onPreExecute may show a progress dialog. doInBackground loops: it connects, writes the
 * body, reads the status and follows 3xx responses by hand up to
 * HttpRequestUtil.MAX_REDIRECT_COUNT. It then reads the reply as UTF-8 lines into a
 * BackgroundHTTPResult, which onPostExecute passes on when non-null. execute takes the url, the
 * body and an info tag, and encode turns a map into key=value pairs joined by '&'.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.backgroundhttp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.Connectivity;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.HttpRequestUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

/**
 * バックグランドでのPOST要求用のAsyncTask
 *
 */
public class BackgroundHTTPPost extends AsyncTask<String, Integer, BackgroundHTTPResult> {

    private Context mContext;
    /**
     * A dialog appears only if this is non-null when onPreExecute runs; onPostExecute tests it
     * again before dismissing.
     */
    private String dialogMessage;
    private ProgressDialog mProgressDialog = null;
    private BackgroundPostPostListener callback = null;
    /**
     * Reset to 0 in onPreExecute and raised once per 3xx response.
     */
    private int redirectCount;
    /**
     * Used for both connect and read on each hop.
     */
    private int conTimeout;
    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public BackgroundHTTPPost(Context context)
    {
        mContext = context;
        dialogMessage = null;

        conTimeout = mContext.getResources().getInteger(R.integer.contents_connection_timeout);
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param dialogMessage 表示するメッセージ
     */
    public BackgroundHTTPPost(Context context, String dialogMessage)
    {
        mContext = context;
        this.dialogMessage = dialogMessage;

        conTimeout = mContext.getResources().getInteger(R.integer.contents_connection_timeout);
    }

    /**
     * ダイアログ表示のメッセージ
     */
    public void setDialogMessage(String message)
    {
        // Must be set before execute for a dialog to appear.
        dialogMessage = message;
    }

    /**
     * 非同期処理開始前の処理
     */
    @Override
    protected void onPreExecute()
    {
        if (dialogMessage != null) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage(dialogMessage);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);
            // Closing the dialog does not cancel the task, as no cancel listener is attached.
            mProgressDialog.show();
        }

        redirectCount = 0;
    }

    /**
     * 非同期処理実行部
     * @param param   param[0] = url; param[1] = postデータ; param[2] = 結果に付与する情報
     * @return        結果データ / キャンセル時・オフライン時はnull
     */
    @Override
    protected BackgroundHTTPResult doInBackground(String... param)
    {
        // Built before any check so the caller's info survives a failure; response stays 0 if no
        // status arrives.
        BackgroundHTTPResult resultData = new BackgroundHTTPResult();
        String url = param[0];
        // The body must be non-null, because getBytes on null throws inside the loop and the catch
        // then returns the result with response 0.
        String data = param[1];
        resultData.info = param[2];
        CookieManager.getInstance();

        // A cancellation before the first request returns null, and onPostExecute delivers nothing
        // for null.
        if (isCancelled() == true) {
            return null;
        }

        try {

            for (;;) {

                // Tested on each pass, redirect hops included, so going offline mid-chain also
                // ends with null.
                if (Connectivity.isOnline(mContext) == false) {
                    return null;
                }

                java.net.URL targetUrl = new java.net.URL(url);

                boolean isHTTPS = (targetUrl.getProtocol().indexOf("https") == 0 ? true : false);
                URLConnection con = targetUrl.openConnection();
                // デプロイモードが0の場合はBasic認証を付与
                if (mContext.getResources().getInteger(R.integer.app_deploy_mode) == 0) {
                    // The user and password from string resources are sent as Base64 of
                    // user:password, with no line wrapping inside the header.
                    String authString = mContext.getString(R.string.server_basicauth_user) + ":" + mContext.getString(R.string.server_basicauth_password);
                    String cred = "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
                    con.setRequestProperty("Authorization", cred);
                }

                ((HttpURLConnection)con).setRequestMethod("POST");
                ((HttpURLConnection)con).setInstanceFollowRedirects(false);
                // setDoOutput(true) must come before connect for getOutputStream below to work;
                // redirects are switched off on the line above so this loop sees every 3xx.
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setUseCaches(false);
                // A timeout throws into the catch, so response keeps 0 or the last 3xx seen.
                con.setConnectTimeout(conTimeout);
                con.setReadTimeout(conTimeout);

                // 接続
                con.connect();

                // POSTデータを取得
                byte[] postBytes = data.getBytes();

                // 送信用ストリームを取得
                OutputStream postStream = con.getOutputStream();

                // 送信
                postStream.write(postBytes);
                // getBytes uses the platform default charset, UTF-8 on Android; closing the stream
                // ends the body before the status is read.
                postStream.flush();
                postStream.close();

                // 応答データを取得
                if (isHTTPS == true) {
                    // Blocks until the status line arrives or the read timeout passes.
                    resultData.response = ((HttpsURLConnection)con).getResponseCode();
                } else {
                    resultData.response = ((HttpURLConnection)con).getResponseCode();
                }

                // Any 300 to 399 status loops back and POSTs the same body again to the Location
                // value; without that header url becomes null and the next pass throws, as it does
                // past HttpRequestUtil.MAX_REDIRECT_COUNT redirects.
                if ((300 <= resultData.response ) && (399 >= resultData.response)) {

                    url = con.getHeaderField("Location");
                    ((HttpURLConnection)con).disconnect();

                    // リダイレクト回数+1
                    ++redirectCount;
                    // Incremented before this test, so MAX_REDIRECT_COUNT redirects are allowed
                    // and the next throws ProtocolException.
                    if (redirectCount > HttpRequestUtil.MAX_REDIRECT_COUNT) {
                        throw new ProtocolException("Server redirected too many times");
                    }

                    // The next pass opens a fresh connection and writes the same data again.
                    continue;
                }

                // For statuses of 400 and above, HttpURLConnection throws from getInputStream, so
                // the body is skipped and the catch returns the status.
                try {
                // 応答メッセージを取得
                DataInputStream dis = new DataInputStream(con.getInputStream());

                // 応答メッセージを文字列に
                BufferedReader br = new BufferedReader(new InputStreamReader(dis, "utf-8"));

                String line;
                // Each line loses its terminator and gains "\n": "ok\r\n" becomes "ok\n", and a
                // last line without a newline still gets one.
                while ((line = br.readLine()) != null) {
                    resultData.responseData += line + "\n";
                }
                dis.close();
                } finally {
                // Runs whether reading succeeded or threw.
                if (isHTTPS == true) {
                    ((HttpsURLConnection)con).disconnect();
                } else {
                    ((HttpURLConnection)con).disconnect();
                }
                }

                break;
            } // for

        } catch (Exception e) {
            // Logs and returns what was gathered, so the listener still runs with the status and
            // any partial body.
            OGLogUtility.OGLog(e.toString());
            return resultData;
        }

        return resultData;
    }

    /**
     * 非同期処理の終了後処理
     * @param result    doInBackground() の return の値
     */
    @Override
    protected void onPostExecute(BackgroundHTTPResult result)
    {
        if (dialogMessage != null) {
            mProgressDialog.dismiss();
        }
        if (result != null) {
            if (callback != null) {
                // Its boolean return value is ignored.
                callback.BackgroundPostPostCallback(result);
            }
        }
    }

    /**
     * コールバック用リスナのセット
     * @param listener
     */
    public void setPostListener(BackgroundPostPostListener listener) {
        // Read in onPostExecute; without a listener the result is dropped.
        callback = listener;
    }

    /**
     * 非同期処理完了通知コールバック用リスナ
     *
     */
    public interface BackgroundPostPostListener {
        /**
         * 非同期処理完了通知
         * @param result 非同期処理の結果
         */
        public boolean BackgroundPostPostCallback(BackgroundHTTPResult result);
    }

    /**
     * Values are URL-encoded as UTF-8 and keys are used as given, in HashMap order, so {a="1&2"}
     * gives "a=1%262". A null map gives "", and a null value throws NullPointerException.
     */
    public String encode(HashMap<String, String> params) {

        String s = "";

        try {

            if (params != null) {
                StringBuilder sb = new StringBuilder();

                boolean first = true;
                for (String key : params.keySet()) {
                    String encodedValue = URLEncoder.encode(params.get(key), "UTF-8");

                    if (!first) {
                        sb.append('&');
                    }
                    sb.append(key + "=" + encodedValue);

                    first = false;
                }

                s = sb.toString();
            }

        }
        catch (UnsupportedEncodingException e) {
            ;
        }

        return s;
    }
}
