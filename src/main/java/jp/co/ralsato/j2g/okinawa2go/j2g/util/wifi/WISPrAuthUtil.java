/*
 * Performs WISPr hotspot login and logoff over HttpURLConnection and returns each outcome as a
 * WifiAuthResult. Login first GETs an access-trial URL and follows 301, 302 and 303 by recursion.
 * If the page carries a WISPAccessGatewayParam block, the parsed LoginURL receives a POST of the
 * stored user name and password. A successful login saves the returned LogoffURL and the current
 * BSSID into the shared account info. doLogoff later GETs that URL and clears both on success.
 * Non-200 statuses and exceptions become private response codes and are not thrown.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;

/**
 * WISPr login/logoff over HTTP
 */
public class WISPrAuthUtil {
	
	/**
	 * Timeouts of 0 make HttpURLConnection wait without limit on connect and read.
	 */
	public static WifiAuthResult doLogin(Context context, boolean check_only) {
		return doLogin(context,check_only,0,0);
	}
	
	public static WifiAuthResult doLogin(Context context, boolean check_only, int timeout, int readtimeout) {
		return doLoginImpl(null, context, check_only,timeout,readtimeout);
	}
	
	/**
	 * url is null on the first call, which selects the access-trial URL; recursive calls pass a
	 * redirect target instead. With check_only the method stops after detection and posts no
	 * credentials.
	 */
	private static WifiAuthResult doLoginImpl(String url, Context context, boolean check_only,
			int timeout, int readtimeout) {
		WifiAuthResult result = new WifiAuthResult();
		result.setMessageType(WifiAuthResult.WISPR_MSGTYPE_AUTH); // WIFI_MESSAGETYPE_LOGIN_RESPONSE;
		result.setResponseCode(WifiAuthResult.WISPR_RESCODE_NO_ERROR); // OK;
		
		InputStream in = null;
		ByteArrayOutputStream out = null;
		HttpURLConnection con = null;
		
		try {
			if (url == null)
				url = getWISPrAccessTrialURL(context);
			
			URL u = new URL(url);
			con = (HttpURLConnection) u.openConnection();
	        con.setInstanceFollowRedirects(true);
	        con.setRequestMethod("GET");
	        con.setDoOutput(false);
	        con.setUseCaches(false);
	        con.setConnectTimeout(timeout);
	        con.setReadTimeout(readtimeout);
	        LogEx.d("WISPrAuthUtil:doLogin:timeout: " + timeout + ", " + readtimeout);
	        con.setRequestProperty("User-Agent", APIUserAgentUtil.getUserAgentString(context));
	        con.connect();
	        
	        // The connection follows redirects on its own, so only redirects it does not follow,
	        // such as between http and https, reach the manual handling below.
	        int status = con.getResponseCode();
	        // HTTP Status: Moved Permanently(301), Found(302), See Other(303)
			if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_SEE_OTHER) {
				// The Location target is fetched by a recursive call, and the finally block
				// disconnects this connection only after that call returns.
				String location = con.getHeaderField("Location");
				return doLoginImpl(location, context, check_only,timeout,readtimeout); // Retry to open another URL
			}
	        // HTTP Status: OK
	        else if (status  == HttpURLConnection.HTTP_OK) {
				byte[] buffer = new byte[1024];
				in = con.getInputStream();
				out = new ByteArrayOutputStream();
				int len;
				
				// Buffers the whole body in memory in 1 KB chunks until read reports end of stream
				// with -1.
				while (true) {
					len = in.read(buffer);
					if (len <= 0)
						break;
					out.write(buffer, 0, len);
				}
				String ret_string = out.toString("utf-8");
				
				WISPrContentParser parser = new WISPrContentParser();
				parser.parseContent(ret_string);
				
				// WISPr is detected
				if (parser.isWISPrDetected()) {
					// With check_only, the result keeps the auth message type and only signals
					// that a login is needed; otherwise the POST's result replaces this one
					// entirely.
					if (check_only)
						result.setResponseCode(WifiAuthResult.PRIV_RESCODE_WISPR_LOGIN_REQUIRED); // WISPr authentication is needed
					else
						result = doWISPrAuth(context, parser,timeout,readtimeout); // Start POST/WISPr authentication
				}
				// WISPr is undetected
				else {
					// A 200 page without a WISPAccessGatewayParam tag means the network needs no
					// WISPr login.
					result.setResponseCode(WifiAuthResult.PRIV_RESCODE_NO_WISPR_PARAM); // WISPr Authentication is unneeded
				}
			} else {
				// Any other status, for example 404, comes back as PRIV_RESCODE_HTTP_ERROR plus
				// that status, which keeps it apart from WISPr codes.
				result.setResponseCode(status + WifiAuthResult.PRIV_RESCODE_HTTP_ERROR); // NOK:99000 + ResponseCode
			}
		} catch (Exception e) {
			LogEx.d("WISPrAuthUtil: doLogin: exception: " + e.toString());
			// Malformed URLs, I/O failures and every other exception are mapped by
			// getWISPrResponseCode.
			result.setResponseCode(getWISPrResponseCode(e));
		} finally {
			if (in != null) try { in.close(); } catch (IOException e) {}
			if (out != null) try { out.close(); } catch (IOException e) {}
			if (con != null) con.disconnect();
		}
		return result;
	}

	/**
	 * Needs a parser already filled from the gateway page, and returns early without network I/O
	 * when LoginURL or any part of the stored account is missing.
	 */
	private static WifiAuthResult doWISPrAuth(Context context, WISPrContentParser parser,
			int timeout, int readtimeout) {
		WifiAuthResult result = new WifiAuthResult();
		result.setMessageType(WifiAuthResult.WISPR_MSGTYPE_AUTH); // WIFI_MESSAGETYPE_LOGIN_RESPONSE;
		result.setResponseCode(WifiAuthResult.WISPR_RESCODE_NO_ERROR); // OK;
		
		String login_url = parser.get("LoginURL");
		if (login_url == null) {
			result.setResponseCode(WifiAuthResult.PRIV_RESCODE_NO_WISPR_PARAM); // Login URL is undetected
			return result;
		}
		// The credentials come from the account store that doLogoff also reads; after a successful
		// login this same object is updated and saved back.
		WifiAccountUtil.WifiAccountInfo accoutnInfo = WifiAccountUtil.getInstance(context).getSBAccountInfo();
		if (accoutnInfo == null || accoutnInfo.userName == null || accoutnInfo.password == null) {
			result.setResponseCode(WifiAuthResult.PRIV_RESCODE_NO_USER_INFO); // No AccountInfo
			return result;
		}
		
		InputStream in = null;
		ByteArrayOutputStream out = null;
		HttpURLConnection con = null;
		
		try {
			URL u = new URL(login_url);
			con = (HttpURLConnection) u.openConnection();
	        con.setInstanceFollowRedirects(true);
	        con.setRequestMethod("POST");
	        con.setDoOutput(true);
	        con.setUseCaches(false);
	        con.setConnectTimeout(timeout);
	        con.setReadTimeout(readtimeout);
	        LogEx.d("WISPrAuthUtil:doWISPrAuth:timeout: " + timeout + ", " + readtimeout);
	        con.setRequestProperty("User-Agent", APIUserAgentUtil.getUserAgentString(context));
	        
	        // Both fields are form-encoded in UTF-8, so a password of a b&c is sent as a+b%26c and
	        // cannot split the body.
	        String postString = String.format("UserName=%s&Password=%s",
	        		URLEncoder.encode(accoutnInfo.userName, "utf-8"),
	        		URLEncoder.encode(accoutnInfo.password, "utf-8"));
	        
	        // getOutputStream opens the connection, so the body has to be written and closed here
	        // before the status is requested; the later connect call has no further effect.
	        PrintWriter pw = new PrintWriter(con.getOutputStream());
	        pw.print(postString);
	        pw.close();
	        con.connect();
	        
	        // Unlike doLoginImpl, this method does no manual redirect handling, so a 3xx status
	        // that is not followed automatically ends in the HTTP error branch.
	        int status = con.getResponseCode();
	        // HTTP Status: OK
	        if (status  == HttpURLConnection.HTTP_OK) {
				byte[] buffer = new byte[1024];
				in = con.getInputStream();
				out = new ByteArrayOutputStream();
				int len;
				
				while (true) {
					len = in.read(buffer);
					if (len <= 0)
						break;
					out.write(buffer, 0, len);
				}
				String ret_string = out.toString("utf-8");
				
				WISPrContentParser ret_parser = new WISPrContentParser();
				ret_parser.parseContent(ret_string);
				
				// The reply's MessageType and ResponseCode replace the defaults; if either element
				// is absent or not numeric, parseInt throws and the catch sets the other-error
				// code.
				result.setMessageType(Integer.parseInt(ret_parser.get("MessageType")));
				result.setResponseCode(Integer.parseInt(ret_parser.get("ResponseCode")));
				
				// Authentication Successfully
				if (result.getResponseCode() == WifiAuthResult.WISPR_RESCODE_LOGIN_SUCCEEDED) {
					// On success the current access point's BSSID and the reply's LogoffURL are
					// saved for doLogoff. A null BSSID leaves the stored one unchanged, while a
					// missing LogoffURL is stored as null.
					WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
					String bssid = wifiManager.getConnectionInfo().getBSSID();
					
					accoutnInfo.logoffURL = ret_parser.get("LogoffURL");
					if (bssid != null)
						accoutnInfo.BSSID = bssid;
					
					WifiAccountUtil.getInstance(context).setSBAccountInfo(accoutnInfo);
				}
			} else {
				result.setResponseCode(status + WifiAuthResult.PRIV_RESCODE_HTTP_ERROR); // NOK:99000 + ResponseCode
			}
		} catch (Exception e) {
			LogEx.d("WISPrAuthUtil: doWISPrAuth: exception: " + e.toString());
			result.setResponseCode(getWISPrResponseCode(e));
		} finally {
			if (in != null) try { in.close(); } catch (IOException e) {}
			if (out != null) try { out.close(); } catch (IOException e) {}
			if (con != null) con.disconnect();
		}
		return result;
	}

	public static WifiAuthResult doLogoff(Context context) {
		return doLogoff(context,0,0);
	}
	
	public static WifiAuthResult doLogoff(Context context, int timeout, int readtimeout) {
		WifiAuthResult result = new WifiAuthResult();
		result.setMessageType(WifiAuthResult.WISPR_MSGTYPE_LOGOFF); // WIFI_MESSAGETYPE_LOGOFF_RESPONSE;
		result.setResponseCode(WifiAuthResult.WISPR_RESCODE_NO_ERROR); // OK;
		
		WifiAccountUtil.WifiAccountInfo accountInfo = WifiAccountUtil.getInstance(context).getSBAccountInfo();
		// Without a LogoffURL saved by a successful login, no request is made.
		if (accountInfo == null || accountInfo.logoffURL == null) {
			result.setResponseCode(WifiAuthResult.PRIV_RESCODE_NO_LOGOFF_URL); // No AccountInfo or logoff URL
			return result;
		}
		
		InputStream in = null;
		ByteArrayOutputStream out = null;
		HttpURLConnection con = null;
		
		try {
			URL u = new URL(accountInfo.logoffURL);
			con = (HttpURLConnection) u.openConnection();
	        con.setInstanceFollowRedirects(true);
	        con.setRequestMethod("GET");
	        con.setDoOutput(false);
	        con.setUseCaches(false);
	        con.setConnectTimeout(timeout);
	        con.setReadTimeout(readtimeout);
	        LogEx.d("WISPrAuthUtil:doLogoff:timeout: " + timeout + ", " + readtimeout);
	        con.setRequestProperty("User-Agent", APIUserAgentUtil.getUserAgentString(context));
	        con.connect();
	        
	        int status = con.getResponseCode();
	        // HTTP Status: OK
	        if (status  == HttpURLConnection.HTTP_OK) {
				byte[] buffer = new byte[1024];
				in = con.getInputStream();
				out = new ByteArrayOutputStream();
				int len;
				
				while (true) {
					len = in.read(buffer);
					if (len <= 0)
						break;
					out.write(buffer, 0, len);
				}
				String ret_string = out.toString("utf-8");
				
				WISPrContentParser parser = new WISPrContentParser();
				parser.parseContent(ret_string);
				
				// Parsed the same way as the login reply: a missing or non-numeric MessageType or
				// ResponseCode ends in the other-error code.
				result.setMessageType(Integer.parseInt(parser.get("MessageType")));
				result.setResponseCode(Integer.parseInt(parser.get("ResponseCode")));
				
				// Logoff Successfully
				if (result.getResponseCode() == WifiAuthResult.WISPR_RESCODE_LOGOFF_SUCCEEDED) {
					// Clearing both fields and saving means a repeated logoff returns
					// PRIV_RESCODE_NO_LOGOFF_URL without touching the network.
					accountInfo.logoffURL = null;
					accountInfo.BSSID = null;
					
					WifiAccountUtil.getInstance(context).setSBAccountInfo(accountInfo);
				}
			} else {
				result.setResponseCode(status + WifiAuthResult.PRIV_RESCODE_HTTP_ERROR); // NOK:99000 + ResponseCode
			}
		} catch (Exception e) {
			LogEx.d("WISPrAuthUtil: doLogoff: exception: " + e.toString());
			result.setResponseCode(getWISPrResponseCode(e));
		} finally {
			if (in != null) try { in.close(); } catch (IOException e) {}
			if (out != null) try { out.close(); } catch (IOException e) {}
			if (con != null) con.disconnect();
		}
		return result;
	}

	/**
	 * Only SocketTimeoutException, raised by the connect or read timeout, gets its own code; every
	 * other exception shares the generic error code.
	 */
	public static int getWISPrResponseCode(Exception e) {
		if (e instanceof SocketTimeoutException)
    		return WifiAuthResult.PRIV_RESCODE_COM_TIMEOUT; // Timeout
		return WifiAuthResult.PRIV_RESCODE_OTHER_ERROR; // NOK:9999
	}
	
	public static String getWISPrAccessTrialURL(Context context) {
        // The wifi_app_deploy_mode resource chooses the URL: 0 picks the debug string, and any
        // other value picks the release string.
        final int deploy_mode = context.getResources().getInteger(R.integer.wifi_app_deploy_mode);
		if (deploy_mode == 0) {
			// Debug
			return context.getString(R.string.wispr_access_trial_url_debug);
		}
		else {
			// Product
			return context.getString(R.string.wispr_access_trial_url_release);
		}
	}
}
