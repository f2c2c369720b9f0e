/*
 * Downloads over HTTP or HTTPS with URLConnection. getHttpData holds a GET response in memory,
 * saveFile writes such a buffer to disk, and getServerFile streams a GET response straight into a
 * file. Both GET methods check connectivity on every pass, add a Basic Authorization header when
 * the deploy-mode resource is 0, and turn off automatic redirects so they can follow 3xx Location
 * headers themselves up to MAX_REDIRECT_COUNT times. setHttpParam gives an Apache
 * DefaultHttpClient the same credentials and timeouts, and encodeFileName percent-encodes the last
 * path segment before getServerFile connects.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpRequestUtil {
    /**
     * Chunk size for reading responses, and the buffer size of getServerFile's file output.
     */
    private static int BUFFER_SIZE = 10 * 1024;
    /**
     * Redirects followed at most where they are followed by hand (here, BackgroundHTTPGet/Post and
     * RSSParser), as many as HttpURLConnection follows by itself.
     */
    public static final int MAX_REDIRECT_COUNT = 20;

    /**
     * データをGETで取得
     * @param context
     * @param url
     * @return
     */
    public static OutputStream getHttpData(final Context context, String url) {
        // Declared outside the loop so the catch block logs the last status seen, or 0 when none
        // came.
        int response = 0;
        boolean httpsflag;
        OutputStream outstrm = null;
        URL httpsurl;
        int timeout;

        timeout = context.getResources().getInteger(R.integer.contents_connection_timeout);
        try {

            int redirectCount = 0;
            while (true) {
                // Checked again on every redirect pass; being offline returns null, the same as
                // any failure.
                if (!Connectivity.isOnline(context)) {
                    return null;
                }

                httpsurl = new URL(url);
                // プロトコルがhttpsで始まるか否か・・・
                httpsflag = (httpsurl.getProtocol().indexOf("https") == 0);
                URLConnection conn = httpsurl.openConnection();
                // app_deploy_modeが0の場合はBasic認証追加
                int app_deploy_mode = context.getResources().getInteger(R.integer.app_deploy_mode);
                // The user:password pair comes from string resources and is Base64-encoded with no
                // line wrap.
                if (app_deploy_mode == 0) {
                    String userpwd = context.getString(R.string.server_basicauth_user)
                            + ":" + context.getString(R.string.server_basicauth_password);
                    String Authorization = "Basic " + Base64.encodeToString(userpwd.getBytes(), Base64.NO_WRAP);
                    conn.setRequestProperty("Authorization", Authorization);
                }
                // プロトコルがhttpsから始まる・・・暗号化が掛かっているので、
                // HttpsURLconnectionを使う。
                ((HttpURLConnection)conn).setRequestMethod("GET");
                ((HttpURLConnection)conn).setInstanceFollowRedirects(false);
                // With automatic redirects off, every 3xx comes back here, where the loop counts
                // it.
                conn.setDoOutput(false);
                conn.setDoInput(true);
                conn.setUseCaches(true);
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                conn.connect();
                // HttpsURLConnection extends HttpURLConnection, so both branches call the same
                // getResponseCode.
                if (httpsflag) {
                    response = ((HttpsURLConnection)conn).getResponseCode();
                } else {
                    response = ((HttpURLConnection)conn).getResponseCode();
                }
                // Every 3xx goes to its Location header. A missing header makes new URL(null)
                // throw on the next pass, and the method returns null. With a limit of 20, the
                // 21st redirect throws.
                if (300 <= response && 399 >= response) {
                    // リダイレクトの場合は、Location:の指す場所に再接続する
                    url = conn.getHeaderField("Location");
                    if (++redirectCount > MAX_REDIRECT_COUNT) {
                        throw new ProtocolException("Server redirected too many times");
                    }
                    continue;
                }
                // 無事接続された・・・・
                outstrm = new ByteArrayOutputStream();
                DataInputStream indata = new DataInputStream(conn.getInputStream());
                try {
                    byte bbuf[] = new byte[BUFFER_SIZE];
                    int rdlen;
                    while(true) {
                        rdlen = indata.read(bbuf);
                        // read returns -1 at end of stream, and the <= 0 test also ends the loop
                        // on a zero-length read.
                        if (rdlen <= 0) {
                            break;
                        }
                        outstrm.write(bbuf, 0, rdlen);
                    }
                } finally {
                    indata.close();
                    if (httpsflag) {
                        ((HttpsURLConnection)conn).disconnect();
                    } else {
                        ((HttpURLConnection)conn).disconnect();
                    }
                }
                break;
            }
        } catch (Exception e) {
            OGLogUtility.OGLog(e.toString());
            OGLogUtility.OGLog("HttpRequestUtil: response: " + response);
            // Callers get null alike for being offline, for any exception and for too many
            // redirects.
            outstrm = null;
        }
        return outstrm;
    }

    /**
     * ByteArrayOutputStreamからデータをファイルに保存
     * @param srcstrm
     * @param savefile
     * @return
     */
    public static boolean saveFile(OutputStream srcstrm, File savefile) {
        // srcstrm must be a non-null ByteArrayOutputStream, as getHttpData returns on success;
        // only IOException is caught, so a null or any other stream type throws to the caller. The
        // result is true only if both the write and the close succeed.
        FileOutputStream fileout = null;
        ByteArrayOutputStream buffstrm = (ByteArrayOutputStream)srcstrm;
        boolean respflg = false;

        try {
            fileout = new FileOutputStream(savefile);
            fileout.write(buffstrm.toByteArray());
            respflg = true;
            fileout.close();
        } catch(IOException e) {
            OGLogUtility.OGLog(e.toString());
            respflg = false;
            if (fileout != null) {
                try {
                    fileout.close();
                } catch (IOException ce) {
                    OGLogUtility.OGLog(ce.toString());
                }
            }
        }

        return respflg;
    }

    /**
     * HTTP通信時のタイムアウト設定とBasic認証応答準備
     * @param context
     * @param client
     */
    protected static void setHttpParam(Context context, DefaultHttpClient client) {
        // Credentials are registered only when the user resource is non-empty, scoped to the
        // Basic-auth host and port. The socket and connection timeouts are set in every case.
        String user = context.getResources().getString(R.string.server_basicauth_user);
        if (!user.isEmpty()) {
            String pass = context.getResources().getString(R.string.server_basicauth_password);
            String host = ServerURLUtil.getBasicauthServerName(context);
            int port = context.getResources().getInteger(R.integer.server_basicauth_srvport);
            UsernamePasswordCredentials cred = new UsernamePasswordCredentials(user, pass);
            AuthScope scope = new AuthScope(host, port);

            // 認証を要求された時のユーザ名/パスワードを登録
            client.getCredentialsProvider().setCredentials(scope, cred);
        }
        // ソケットタイムアウト時間設定
        int socketTimeOut = context.getResources().getInteger(R.integer.contents_socket_timeout);
        // 接続タイムアウト時間設定
        int connectionTimeOut = context.getResources().getInteger(R.integer.contents_connection_timeout);

        HttpParams params = client.getParams();

        HttpConnectionParams.setSoTimeout(params, socketTimeOut);
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeOut);

        client.setParams(params);
    }

    /**
     * ファイル名にマルチバイト文字が含まれている場合に変換する
     * @param orgurl
     * @return
     */
    private static String encodeFileName(String orgurl) {
        boolean check_get = false;
        String enc_fname;
        URL chkurl;
        StringBuilder strbuilder = new StringBuilder();

        // もし'?'が含まれていれば、GETコマンドだよ・・・
        check_get = orgurl.contains("?");
        if (check_get) {
            return orgurl;
        }
        try {
            chkurl = new URL(orgurl);
            // getFile() starts with "/", so the split's first element is empty, and the rebuild
            // loop skips it by starting at 1; directory segments are copied without encoding.
            String[] fname_str = chkurl.getFile().split("/");
            enc_fname = fname_str[fname_str.length - 1];
            if (enc_fname.matches(".*[^- ./?%&=:a-zA-Z0-9_].*")){
                enc_fname = enc_fname.replace("%20", " ");
                enc_fname = URLEncoder.encode(enc_fname, "utf-8");
                enc_fname = enc_fname.replace("+", "%20");
            }
            // Protocol, host and port are kept ahead of the rebuilt path.
            strbuilder.replace(0, orgurl.length(), chkurl.getProtocol() + "://" + chkurl.getAuthority());
            for (int ix = 1; ix < (fname_str.length - 1); ix++) {
                strbuilder.append("/").append(fname_str[ix]);
            }
            strbuilder.append("/").append(enc_fname);
        }catch (Exception e) {
            OGLogUtility.OGLog(e.toString());
            // On an exception the builder may still be empty, so an empty string goes back to the
            // caller.
            return strbuilder.toString();
        }

        return strbuilder.toString();
    }

    /**
     * サーバからコンテンツファイルを取得
     * @param context
     * @param orgurl
     * @param outfile
     */
    public static int getServerFile(final Context context, String orgurl, File outfile) {
        // Returns the final HTTP status, -1 when offline, or 0 when an exception came before any
        // status; a status already received is still returned after a later failure.
        int response = 0;
        int timeout;
        // Becomes true once the output file is opened for writing, which tells the catch block a
        // partial file may exist.
        boolean writeStarted = false;

        timeout = context.getResources().getInteger(R.integer.contents_connection_timeout);

        try {
            int redirectCount = 0;
            while (true) {
                if (!Connectivity.isOnline(context)) {
                    return -1;
                }
                // URLにマルチバイトが含まれている場合は、エンコードする
                String url = encodeFileName(orgurl);
                URL serverurl = new URL(url);

                // プロトコルがhttpsで始まるか否か・・・
                boolean httpsflag = (serverurl.getProtocol().indexOf("https") == 0);

                URLConnection conn = serverurl.openConnection();
                // app_deploy_modeが0の場合はBasic認証追加
                int app_deploy_mode = context.getResources().getInteger(R.integer.app_deploy_mode);
                if (app_deploy_mode == 0) {
                    String userpwd = context.getString(R.string.server_basicauth_user)
                            + ":" + context.getString(R.string.server_basicauth_password);
                    String Authorization = "Basic " + Base64.encodeToString(userpwd.getBytes(), Base64.NO_WRAP);
                    conn.setRequestProperty("Authorization", Authorization);
                }

                // プロトコルがhttpsから始まる・・・暗号化が掛かっているので、
                // HttpsURLconnectionを使う。
                ((HttpURLConnection)conn).setRequestMethod("GET");
                ((HttpURLConnection)conn).setInstanceFollowRedirects(false);
                conn.setDoOutput(false);
                conn.setDoInput(true);
                conn.setUseCaches(true);
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                conn.connect();
                if(httpsflag) {
                    response = ((HttpsURLConnection)conn).getResponseCode();
                } else {
                    response = ((HttpURLConnection)conn).getResponseCode();
                }
                if (300 <= response && 399 >= response) {
                    // リダイレクトの場合は、Location:の指す場所に再接続する
                    orgurl = conn.getHeaderField("Location");
                    if (++redirectCount > MAX_REDIRECT_COUNT) {
                        throw new ProtocolException("Server redirected too many times");
                    }
                    continue;
                }
                try {
                    // Only status 200 writes anything; any other non-3xx status returns its code
                    // and leaves the file untouched.
                    if (response == HttpURLConnection.HTTP_OK) {
                        // 無事接続された・・・
                        DataInputStream indata = new DataInputStream(conn.getInputStream());
                        try {
                            // An existing file is kept unless its parent directory is the top
                            // background image path, where a new download overwrites it.
                            if (!outfile.exists() || outfile.getParentFile().getPath()
                                    .equals(new AppEnvironment(context).getTopBackgroundImageFilePath())) {

                                // The mkdirs result is not checked; if the directories still do
                                // not exist, the FileOutputStream constructor throws and the catch
                                // handles it.
                                outfile.getParentFile().mkdirs();
                                BufferedOutputStream outstrm = new BufferedOutputStream(new FileOutputStream(outfile), BUFFER_SIZE);
                                writeStarted = true;
                                try {
                                    byte bbuf[] = new byte[BUFFER_SIZE];
                                    int rdlen;
                                    while((rdlen = indata.read(bbuf)) != -1) {
                                        outstrm.write(bbuf, 0, rdlen);
                                    }
                                    outstrm.flush();
                                } finally {
                                    outstrm.close();
                                }
                            }
                        } finally {
                            indata.close();
                        }
                    }
                } finally {
                    // Disconnects after every non-redirect response, including those where nothing
                    // was written.
                    if (httpsflag) {
                        ((HttpsURLConnection)conn).disconnect();
                    } else {
                        ((HttpURLConnection)conn).disconnect();
                    }
                }
                break;
            }
        } catch (Exception e) {
            OGLogUtility.OGLog(e.toString());
            OGLogUtility.OGLog("getServerFile:" + outfile.getName() + "_" + outfile.exists() + " " + e.getMessage());
            // A failure after writing to the output file began deletes that file.
            if (writeStarted && outfile.exists()) {
                boolean res = outfile.delete();
                OGLogUtility.OGLog("DELETE:" + outfile.getName()
                        + "(" + res + ")");
            }
        }
        return response;
    }

 }
