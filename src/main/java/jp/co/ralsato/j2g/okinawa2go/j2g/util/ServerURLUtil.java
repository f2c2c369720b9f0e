/*
 * Resolves server base URLs, basic-auth server names, the API app name and the area ID from
 * resources, chosen by the integer app_deploy_mode. The getters test for mode 1 (release), and any
 * other value selects the debug resources. getAPIServerURL and getResourceServerURL instead go
 * through getServerURL, which tests for mode 0 and builds a scheme, host and port URL for it.
 * RegalUtil builds document URLs from getResourceServerURL and getAreaId.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.net.Uri;

import jp.co.ralsato.j2g.okinawa2go.R;

/**
 * 設定内容(配信サーバURL、エリアID)の切り替えを行うクラス
 *
 */
public class ServerURLUtil {
	/**
	 * サーバのベースURLを返す
	 *
	 * @param context       コンテキスト
     * @return サーバのベースURL
	 */
	public static String getAPIServerURL(final Context context) {
		// The debug basic-auth server name serves as the test host, and the release base URL is
		// used outside mode 0.
		return ServerURLUtil.getServerURL(context,  context.getString(R.string.server_basicauth_srvname_debug), context.getString(R.string.server_base_url_release));
	}

	/**
	 * リソースサーバのベースURLを返す
	 *
	 * @param context       コンテキスト
     * @return リソースサーバのベースURL
	 */
	public static String getResourceServerURL(final Context context) {
		// Same as getAPIServerURL but with the resource-server host and release URL.
		return ServerURLUtil.getServerURL(context,  context.getString(R.string.server_basicauth_resource_srvname_debug), context.getString(R.string.server_resource_url_release));
	}

	/**
	 * サーバのベースURLを返す(内部用)
	 *
	 * @param context       コンテキスト
	 * @param urlTestServerName URL設定：テストサーバ用
	 * @param urlRealDeploy 製品リリース時のURL
     * @return サーバのベースURL
	 */
	protected static String getServerURL(final Context context, final String urlTestServerName, final String urlRealDeploy) {
		// Example for mode 0: scheme "<scheme>", host "dev" and port 8443 give
		// "<scheme>dev:8443/"; the trailing slash lets callers append paths such as "regaldocs/"
		// directly.
		if (context.getResources().getInteger(R.integer.app_deploy_mode) == 0) {
			return context.getString(R.string.server_basicauth_scheme)
					+ urlTestServerName + ":"
					+ context.getResources().getInteger(R.integer.server_basicauth_srvport) + "/";
		} else {
			return urlRealDeploy;
		}
	}

    /**
     * 配信サーバのURLを取得する。
     *
     * @param context コンテキスト
     */

    public static String getServerBaseUrl(final Context context) {
        final String baseUrl;

        // Only exactly 1 counts as release; every other value falls to the debug URL.
        if (1 == context.getResources().getInteger(R.integer.app_deploy_mode)) {
            //リリース版
            baseUrl = context.getResources().getString(R.string.server_base_url_release);
        } else {
            //デバッグ(開発QA)版
            baseUrl = context.getResources().getString(R.string.server_base_url_debug);
        }

        return baseUrl;
    }

    /*
     * リソースサーバのURLを取得
     */
    public static String getServerResorceUrl(final Context context) {
        final String baseUrl;

        if (1 == context.getResources().getInteger(R.integer.app_deploy_mode)) {
            //リリース版
            baseUrl = context.getResources().getString(R.string.server_resource_url_release);
        } else {
            //デバッグ(開発QA)版
            baseUrl = context.getResources().getString(R.string.server_resource_url_debug);
        }

        return baseUrl;
    }

    /**
     * Whether host is the host of the app's content or resource server, the only hosts that are
     * given the app's basic-auth credentials.
     */
    public static boolean isAppServerHost(final Context context, final String host) {
        // Exact, case-sensitive comparison against the hosts of the two URLs chosen by deploy
        // mode; port, scheme and path are not compared.
        return host.equals(Uri.parse(getServerBaseUrl(context)).getHost())
                || host.equals(Uri.parse(getServerResorceUrl(context)).getHost());
    }

    /*
     * basic認証サーバ名を返す
     */
    public static String getBasicauthServerName(final Context context) {
        final String srvName;

        if (1 == context.getResources().getInteger(R.integer.app_deploy_mode)) {
            //リリース版
            srvName = context.getResources().getString(R.string.server_basicauth_srvname_release);
        } else {
            //デバッグ(開発QA)版
            srvName = context.getResources().getString(R.string.server_basicauth_srvname_debug);
        }

        return srvName;
    }

    /*
     * リソースサーバのbasic認証サーバ名を返す
     */
    public static String getBasicouthRecorceServerName(final Context context) {
        final String srvName;

        if (1 == context.getResources().getInteger(R.integer.app_deploy_mode)) {
            //リリース版
            srvName = context.getResources().getString(R.string.server_basicauth_resource_srvname_release);
        } else {
            //デバッグ(開発QA)版
            srvName = context.getResources().getString(R.string.server_basicauth_resource_srvname_debug);
        }

        return srvName;
    }

    /*
     * サーバAPIアプリ名を返す
     */
    public static String getServerApiAppName(final Context context) {
        final String appName;

        if (1 == context.getResources().getInteger(R.integer.app_deploy_mode)) {
            //リリース版
            appName = context.getResources().getString(R.string.server_api_appname_release);
        } else {
            //デバッグ(開発QA)版
            appName = context.getResources().getString(R.string.server_api_appname_debug);
        }

        return appName;
    }

    /*
     * エリアIDを返す
     */
    public static int getAreaId(final Context context) {
        final int areaId;

        // Same mode test as the other getters, so the area ID switches with the server URLs.
        if (1 == context.getResources().getInteger(R.integer.app_deploy_mode)) {
            //リリース版
            areaId = context.getResources().getInteger(R.integer.area_id_release);
        } else {
            //デバッグ(開発QA)版
            areaId = context.getResources().getInteger(R.integer.area_id_debug);
        }

        return areaId;
    }

    /*
     * URLからエリアIDを返す
     */
    public static String getRealAreaId(final Context context, String imgUrl) {
        String areaId = "";

	    // Example: "<base>/resources/12/img/a.png" is cut after the marker to "12/img/a.png", and
	    // the text before the next slash gives "12".
	    if (null != imgUrl && imgUrl.contains("/resources/")) {
	        imgUrl = imgUrl.substring(imgUrl.indexOf("/resources/") + "/resources/".length());
		    areaId = imgUrl.substring(0, imgUrl.indexOf("/"));
	    } else {
            // With a null URL or one without "/resources/", the configured area ID is returned as
            // a decimal string.
            areaId = "" + ServerURLUtil.getAreaId(context);
        }

        return areaId;
    }

    public static String getAPIVersion(final Context context){
        return context.getString(R.string.api_version);
    }

}
