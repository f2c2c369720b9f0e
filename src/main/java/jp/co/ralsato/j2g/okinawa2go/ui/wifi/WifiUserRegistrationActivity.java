/*
 * Hosts the Wi-Fi user registration web page in a WebView. onCreate clears the cache and cookies,
 * then POSTs the API key, platform ID, install ID and language code to the registration URL. After
 * a page finishes loading without an error, injected JavaScript passes the page's
 * __j2g_wifi_account_info__ as JSON to the __J2G_WIFI_IF__ bridge. The bridge stores account info
 * per service and finishes with RESULT_OK and a mail-verify flag. A terms-of-use scheme and a
 * __RegisterCanceled__ path segment are intercepted, and back or cancel lead to the Top or
 * user-settings screen depending on the launch extra.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.wifi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Locale;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi.WifiAPIAccessor;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi.WifiAccountUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi.WifiBaseActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.settingsusersetting.SettingsUserSettingInitialActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.top.TopActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wi-Fi 新規登録 Web画面
 */
public class WifiUserRegistrationActivity extends WifiBaseActivity {

    WebView mWebView;
    View mProgressBarContainer;
    View mErrorOverlay;
    TextView mTitleTextView;
    /**
     * Created in onCreate on the UI thread, so posted runnables such as the load-error reset run
     * there too.
     */
    Handler mHandler;
    /**
     * volatile because WebViewClient callbacks write it on the UI thread, while sendValueToNative
     * reads it on the thread the WebView uses for JavaScript interface calls.
     */
    private volatile String mPageUrl;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_user_registration);

        mHandler = new Handler();

        // 各UI要素の初期化
        setupUIElements();


        // WebView の初期化
        mWebView.clearCache(true);
        // setupUIElements must run first because it assigns mWebView; cookies are cleared before
        // the POST so the registration starts with no stored session.
        removeWebViewCookie();
        loadUserRegistrationPage();
    }

    @Override
    protected void onPause() {
        // The WebView is paused and resumed with the activity so page processing stops while the
        // screen is hidden.
        mWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    protected void onDestroy() {
        // mWebView is nulled at the end, so the check also guards against running this cleanup
        // twice.
        if (mWebView != null) {
            mWebView.stopLoading();
            // View を切り離す
            ViewParent parent = mWebView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ViewGroup vp = (ViewGroup) parent;
                vp.removeView(mWebView);
            }
            // Clearing both clients before destroy keeps any late callback from touching this
            // activity's views after teardown.
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    /**
     * 各 UI 要素の初期化をします。
     */
    void setupUIElements() {
        // WebView の設定
        mWebView = (WebView) findViewById(R.id.webView);
        setupWebView();

        // プログレスバーの初期化
        mProgressBarContainer = findViewById(R.id.progressBarContainer);
        mErrorOverlay = findViewById(R.id.errorOverlay);

        // Title バーの初期化
        mTitleTextView = (TextView) findViewById(R.id.title_view);

        // プログレスバー表示中の操作を無効化
        mProgressBarContainer.setOnTouchListener(new View.OnTouchListener() {
            // Returning true consumes every touch on the overlay, so the WebView underneath
            // ignores taps while a page is loading.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 操作を受け付けないようにする。
                return true;
            }
        });

        // 再読込ボタンのイベント設定
        Button reloadButton = (Button) findViewById(R.id.reload_button);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Log
                AppLogger.getInstance(WifiUserRegistrationActivity.this).log(
                        getFunctionID(),
                        getScreenID(),
                        1710,
                        1,
                        getDataType(),
                        getScreenID(),
                        null,
                        null);

                // reloadPage decides whether to re-POST the registration page, reload, or go back,
                // based on the WebView history.
                reloadPage();
            }
        });

        // Inside the anonymous listener, this refers to the listener, so the activity is captured
        // for the logger.
        final Activity self = this;
        Button closeButton = (Button) findViewById(R.id.wifiCloseButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Log
                AppLogger.getInstance(self).log(
                        getFunctionID(),
                        getScreenID(),
                        1701,
                        1,
                        getDataType(),
                        getScreenID(),
                        null,
                        null);

                // Unlike back, close finishes directly without closeThis, so it returns to
                // whatever activity lies below instead of TopActivity or settings.
                finish();
            }
        });
    }

    /**
     * Back logs event 1105 and never calls super, so the key never walks back through WebView
     * history; it always goes through closeThis.
     */
    @Override
    public void onBackPressed() {
        // Log
        AppLogger.getInstance(this).log(
                getFunctionID(),
                getScreenID(),
                1105,
                1,
                getDataType(),
                getScreenID(),
                null,
                null);
        closeThis();
    }

    /**
     * このアクティビティを閉じる
     */
    void closeThis() {
        // 遷移元に応じて戻り先のアクティビティを決める
        Intent intent;
        // Only an explicit SCREEN_TOP extra returns to TopActivity; a missing or other value goes
        // to the user settings screen. This activity is not finished here: FLAG_ACTIVITY_CLEAR_TOP
        // removes it only when the target already sits below it in the task.
        if (WifiPortalActivity.SCREEN_TOP.equals(getIntent().getStringExtra(WifiPortalActivity.EXTRA_FROM_SCREEN))) {
            intent = new Intent(this, TopActivity.class);
        } else {
            intent = new Intent(this, SettingsUserSettingInitialActivity.class);
        }

        // その画面とこの画面の間のactivityを消してから起動する
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }

    /**
     * WebView の設定をします。
     */
    @SuppressLint("SetJavaScriptEnabled")
    void setupWebView() {
        // JavaScript must be on for both the injected javascript: URL in execJS and the bridge
        // object registered below.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);

        mWebView.getSettings().setSavePassword(false);

        // フォームデータは保存しない
        mWebView.getSettings().setSaveFormData(false);

        // キャッシュは使わない設定にする
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // JavaScript からネイティブコードを呼び出すためのインターフェースを追加する
        mWebView.addJavascriptInterface(new __J2G_WIFI_IF__(), "__J2G_WIFI_IF__");

        // Webペインの設定
        mWebView.setWebViewClient(new WebViewClient() {
            // URL がロードされるときの処理
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                Uri uri = Uri.parse(urlString);
                String scheme = uri.getScheme();
                // Returning true stops the WebView from loading the terms-of-use URL itself; the
                // native terms screen opens instead and the current page stays.
                if ("terms-of-use".equals(scheme)) {
                    // Log
                    AppLogger.getInstance(WifiUserRegistrationActivity.this).log(
                            getFunctionID(),
                            getScreenID(),
                            1706,
                            1,
                            getDataType(),
                            getScreenID(),
                            null,
                            null);
                    // terms-of-use という特別なスキームはネイティブの利用規約画面を開く
                    Intent intent = new Intent(WifiUserRegistrationActivity.this, WifiTermsOfUseActivity.class);
                    startActivity(intent);
                    return true;
                } else if ("__RegisterCanceled__".equals(uri.getLastPathSegment())) {
                    // 利用者新規登録のキャンセルボタン
                    // 以後 WebViewClient へのコールバックがすべて止まるようにイベントハンドラを解除
                    mWebView.setWebViewClient(null);
                    mWebView.setWebChromeClient(null);
                    // Runs only after both clients are cleared, so the pending load triggers no
                    // further page callbacks.
                    closeThis();
                    return true;
                }
                // Any other URL falls through to default handling, so the WebView loads it in
                // place.
                return super.shouldOverrideUrlLoading(view, urlString);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Tracks the URL being loaded so sendValueToNative can check that the JSON came
                // from the Wi-Fi server.
                mPageUrl = url;
                // プログレスバーを表示
                mProgressBarContainer.setVisibility(View.VISIBLE);
                // Title バーをクリア
                mTitleTextView.setText("");
            }

            // Set by onReceivedError and cleared 500 ms after onPageFinished. A failed load still
            // reaches onPageFinished, so the flag must outlast that callback, which keeps the
            // overlay visible and skips the JavaScript and title.
            boolean isLoadError;
            Runnable resetLoadError = new Runnable() {
                @Override
                public void run() {
                    isLoadError = false;
                }
            };

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mPageUrl = url;
                // プログレスバーを消す
                mProgressBarContainer.setVisibility(View.GONE);

                // Example: an error at time t sets the flag and cancels any pending reset; the
                // following onPageFinished skips this block and schedules the reset for t+500 ms.
                if (!isLoadError) {
                    // エラー表示を消す。
                    mErrorOverlay.setVisibility(View.GONE);
                    // ページ上のアカウント情報をネイティブへ渡させる
                    execJS("JSON.stringify(__j2g_wifi_account_info__)");
                    // 表題を抜き出して Title バーに設定する
                    mTitleTextView.setText(mWebView.getTitle());
                }

                // エラー判定に使えるよう、isLoadError は少し時間をおいてから解除する
                mHandler.postDelayed(resetLoadError, 500);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // プログレスバーを消す
                mProgressBarContainer.setVisibility(View.GONE);
                // エラーを表示させる。
                mErrorOverlay.setVisibility(View.VISIBLE);

                // すみやかに解除は止める
                mHandler.removeCallbacks(resetLoadError);
                // Set after removeCallbacks, so a reset queued by an earlier finish cannot clear
                // this error.
                isLoadError = true;
            }

            @Override
            public void onFormResubmission(WebView view, final Message dontResend, final Message resend) {
                // 確認せずに再送信させる。
                resend.sendToTarget();
            }
        });
        // The title may arrive here before onPageFinished, which then sets it again from getTitle.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // title バーを更新する
                mTitleTextView.setText(title);
            }
        });
    }

    /**
     * WebView のクッキーを削除する。
     */
    void removeWebViewCookie() {
        // クッキーを削除する。
        CookieSyncManager syncManager = CookieSyncManager.createInstance(getApplicationContext());
        // The legacy CookieSyncManager is started around the removals, and sync() at the end
        // writes the cleared state to storage.
        syncManager.startSync();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.removeSessionCookie();
        syncManager.stopSync();
        syncManager.sync();
    }


    /**
     * 利用者登録ページを読み込みます。
     */
    void loadUserRegistrationPage() {
        // URL を組み立てる
        String urlString = WifiAPIAccessor.getWifiServerURL(this) + getString(R.string.wifi_registration_url_path);

        // Locale.US keeps the formatting locale-independent; values go in as-is, giving, for
        // example, APIKey=k&PlatformID=p&UUID=u&Locale=ja.
        String params = String.format(Locale.US,
                "APIKey=%s&PlatformID=%s&UUID=%s&Locale=%s",
                WifiAPIAccessor.getAPIKey(this),
                getString(R.string.wifi_platform_id),
                AppLogger.getInstance(this).getInstallID(),
                new AppEnvironment(this).getLangCode());

        // POST で呼び出す。
        try {
            // postUrl sends the parameters as the request body, so a later reload of this page
            // POSTs again through onFormResubmission.
            mWebView.postUrl(urlString, params.getBytes("utf-8"));

        } catch (UnsupportedEncodingException e) {
            // 絶対に起こりえない例外
        }
    }

    /**
     * 画面をリロードします。
     */
    void reloadPage() {
        // リロードボタンを押した時に利用者登録先の画面が表示されている場合、その画面を再度呼び出す
        if (getRegistrationPageURL().equals(mWebView.getUrl())) {
            loadUserRegistrationPage();
        } else if (mWebView.canGoForward()) {
            // 次の画面がある場合は、リロードする
            mWebView.reload();
        } else if (mWebView.canGoBack()) {
            // 戻る画面がある場合は、一つ前の画面の URL を確認する
            WebBackForwardList webBackForwardList = mWebView.copyBackForwardList();
            // index - 1 is valid because canGoBack guarantees an entry before the current one.
            int index = webBackForwardList.getCurrentIndex();
            WebHistoryItem item = webBackForwardList.getItemAtIndex(index - 1);
            String url = item.getUrl();
            if (getRegistrationPageURL().equals(url)) {
                // 利用者登録先の画面の場合は、その画面を再度呼び出す
                loadUserRegistrationPage();
            } else {
                // 利用者登録先以外の画面の場合は、前の画面に戻る
                mWebView.goBack();
            }
        } else {
            // それ以外の場合は、利用者登録先の画面を再度呼び出す
            loadUserRegistrationPage();
        }
    }

    /**
     * Must build the same string as loadUserRegistrationPage, because reloadPage compares it
     * exactly against WebView URLs.
     */
    String getRegistrationPageURL() {
        return WifiAPIAccessor.getWifiServerURL(this) + getString(R.string.wifi_registration_url_path);
    }

    private boolean isWifiServerPage(String url) {
        if (url == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri server = Uri.parse(WifiAPIAccessor.getWifiServerURL(this));
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(server.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(server.getHost())
                && page.getPort() == server.getPort();
    }

    /**
     * JavaScriptを実行します。
     *
     * @param JSCode JS のソースコードをここへ渡します。
     */
    void execJS(String JSCode) {
        // Wraps the code as the bridge argument, e.g.
        // sendValueToNative(JSON.stringify(__j2g_wifi_account_info__)); if the page lacks that
        // variable, the script throws and native code is never called.
        mWebView.loadUrl("javascript:__J2G_WIFI_IF__.sendValueToNative(" + JSCode + ")");
    }

    /**
     * JavaScript から呼び出すためのインターフェースクラスです。
     * Android の WebView はこの機能で JavaScript に埋め込むことができます。
     */
    class __J2G_WIFI_IF__ {
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void sendValueToNative(final String jsonString) {
            try {
                // Pages whose last started or finished URL is off the Wi-Fi server are ignored, so
                // only that server's pages can store accounts or end the activity.
                if (jsonString != null && isWifiServerPage(mPageUrl)) {
                    // JSON 文字列を解析します。
                    JSONObject responseJson = new JSONObject(jsonString);
                    // A missing or non-boolean field throws JSONException, which is only logged,
                    // so the activity stays open.
                    boolean mailVerifyRequired = responseJson.getBoolean("MailVerifyRequired");
                    if (!mailVerifyRequired) {
                        JSONObject wifiAccountInfo = responseJson.getJSONObject("WifiAccountInfo");
                        // Each key is a service ID; one WifiAccountInfo is built and saved per
                        // key.
                        Iterator<?> serviceIDs = wifiAccountInfo.keys();
                        //各サービス毎にアカウント情報を保存
                        while (serviceIDs.hasNext()) {
                            String serviceId = (String) serviceIDs.next();
                            WifiAccountUtil.WifiAccountInfo accountInfo =
                                    new WifiAccountUtil.WifiAccountInfo(wifiAccountInfo.getJSONObject(serviceId));
                            WifiAccountUtil.getInstance(WifiUserRegistrationActivity.this).setAccountInfo(accountInfo);
                        }
                    }
                    // 結果のOKを返して終了
                    // MailVerifyRequiredの結果を設定
                    Intent intent = new Intent();
                    // The flag is returned even when true, in which case no account info was
                    // saved.
                    intent.putExtra("extraWiFiIsMailVerifyRequired", mailVerifyRequired);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } catch (JSONException e) {
                // invalid JSON response.
                OGLogUtility.OGLog(e.toString());
            }
        }
    }

    @Override
    public int getFunctionID() {
        // These three IDs are passed to every log call made from this activity.
        return 120;
    }

    @Override
    public int getScreenID() {
        return 1843;
    }

    @Override
    public int getDataType() {
        return 120;
    }
}
