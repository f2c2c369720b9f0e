/*
 * Shows a web page with optional back, forward, stop and reload buttons, taking every setting from
 * the launching intent in setupView: log IDs with defaults, a log option map, button visibility,
 * orientation and the page URL. A load-state handler registered on the WebViewerFragment calls
 * updateButtonState on init, page start, finish and error, so button enablement tracks history and
 * loading. Lifecycle callbacks forward resume and pause to the fragment's WebView, and the back
 * key first closes a full-screen video view. The logging getters return the stored fields, so they
 * reflect the intent as read in setupView.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.webviewer;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.TintableImageButton;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ViewEnabledUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity;

/**
 * WebViewer画面クラス
 */
public class WebViewerActivity extends BaseActivity {
    WebViewerFragment webViewerFragment;

    View viewButtonContainer;
    TintableImageButton buttonBack;
    TintableImageButton buttonForward;
    TintableImageButton buttonStop;
    TintableImageButton buttonReload;

    int functionID;
    int screenID;
    int dataType;
    /**
     * Option map read from the intent with COURSE_ID removed; it is returned unchanged by both
     * log-map getters and stored as previous info, and it is null when the extra is absent.
     */
    HashMap<String, String> optionParamMap;
    boolean isLogBrowserOperation;
    boolean isVisibleBrowserNavigationButton;
    boolean isDisplayUnspecified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onPause below, which pauses the fragment's WebView while the activity is not
        // in front; both rely on setupView having already assigned webViewerFragment.
        webViewerFragment.getWebView().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webViewerFragment.getWebView().onPause();
    }

    @Override
    protected void setupView() {
        super.setupView();

        setContentView(R.layout.activity_web_viewer);

        // インテントの取得
        Intent intent = getIntent();

        // 機能ID
        functionID = intent.getIntExtra("extraFunctionID", 9);
        // スクリーンID
        screenID = intent.getIntExtra("extraScreenID", 37);
        // データ種別
        dataType = intent.getIntExtra("extraDataType", 5);
        // ブラウザ操作のログ記録
        isLogBrowserOperation = intent.getBooleanExtra("extraIsLogBrowserOperation", false);

        // ブラウザナビゲーションボタン表記
        isVisibleBrowserNavigationButton = intent.getBooleanExtra("extraIsBrowserNavigationButton", true);

        // ログオプション情報
        optionParamMap = (HashMap<String, String>) intent.getSerializableExtra("extraAppLogOptionParamMap");
        // ログ情報のパラメータのうち、COURSE_IDだけ除去する
        if (optionParamMap != null) {
            // Removing the key here means every log from this screen, whether Open, back-button or
            // previous info, goes without COURSE_ID. Missing int extras above fall back to
            // function ID 9, screen ID 37 and data type 5.
            optionParamMap.remove(AppLogger.COURSE_ID);
        }

        // 表示向き設定
        isDisplayUnspecified = intent.getBooleanExtra("extraWebViewerUnspecified", false);
        // Only a true extra changes the orientation; when it is false or absent, whatever
        // orientation the activity already requests stays in place.
        if (isDisplayUnspecified){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // WebViewerの生成
        webViewerFragment = new WebViewerFragment();
        // Stop is enabled only while a page is loading and reload only when it is not: page start
        // passes true, while init, finish and error pass false.
        webViewerFragment.setOnWebViewLoadStateChangedHandler(new WebViewerFragment.OnWebViewLoadStateChangedHandler() {
            @Override
            public void onInitialized(WebView webView) {
                updateButtonState(false);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                updateButtonState(true);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                updateButtonState(false);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                updateButtonState(false);
            }
        });

        // URLがセットされていた場合
        String url = intent.getDataString();
        if (url != null) {
            webViewerFragment.setWebPageURL(url);
        }

        // フラグメントを追加する
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.fragmentContainer, webViewerFragment);
        ft.commit();

        // ボタンのセットアップ
        viewButtonContainer = findViewById(R.id.viewButtonContainer);
        buttonBack = (TintableImageButton) findViewById(R.id.buttonBack);
        buttonForward = (TintableImageButton) findViewById(R.id.buttonForward);
        buttonStop = (TintableImageButton) findViewById(R.id.buttonStop);
        buttonReload = (TintableImageButton) findViewById(R.id.buttonReload);

        // Hidden buttons still get the listeners and state updates below, which simply have no
        // visible effect.
        if (!isVisibleBrowserNavigationButton) {
            // ブラウザ機能のナビボタンを非表示にする場合
            buttonBack.setVisibility(View.GONE);
            buttonForward.setVisibility(View.GONE);
            buttonStop.setVisibility(View.GONE);
            buttonReload.setVisibility(View.GONE);
        }

        // ボタンクリック
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonBack(v);
            }
        });
        buttonForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonForward(v);
            }
        });
        buttonStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonStop(v);
            }
        });
        buttonReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonReload(v);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // This check runs for every back-key event, press and release alike; while a video
            // view is showing, the event is consumed after hiding it, so the default back handling
            // is skipped.
            if (webViewerFragment.isVideoViewShowing()) {
                webViewerFragment.getWebChromeClient().onHideCustomView();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * ボタンの状態を更新する
     */
    protected void updateButtonState(boolean isLoading) {
        // Example: after navigating from page A to B and finishing the load, back is enabled,
        // forward disabled, stop disabled and reload enabled.
        ViewEnabledUtil.setViewEnabled(buttonBack, webViewerFragment.getWebView().canGoBack());
        ViewEnabledUtil.setViewEnabled(buttonForward, webViewerFragment.getWebView().canGoForward());
        ViewEnabledUtil.setViewEnabled(buttonStop, isLoading);
        ViewEnabledUtil.setViewEnabled(buttonReload, !isLoading);
    }

    /**
     * バックボタンがクリックされたときの処理
     */
    protected void onClickButtonBack(View view) {
        // The canGoBack check means a tap on a button still showing as enabled does nothing when
        // the history is empty.
        if (webViewerFragment.getWebView().canGoBack()) {
            webViewerFragment.getWebView().goBack();
        }
    }

    /**
     * 次へボタンがクリックされたときの処理
     */
    protected void onClickButtonForward(View view) {
        if (webViewerFragment.getWebView().canGoForward()) {
            webViewerFragment.getWebView().goForward();
        }
    }

    /**
     * Stopボタンがクリックされたときの処理
     */
    protected void onClickButtonStop(View view) {
        // Button state is not changed here; it changes only when the handler registered in
        // setupView reports a load event.
        webViewerFragment.getWebView().stopLoading();
    }

    /**
     * Reloadボタンがクリックされたときの処理
     */
    protected void onClickButtonReload(View view) {
        webViewerFragment.getWebView().reload();
    }

    //region ログ関連

    /**
     * 機能IDの取得
     */
    @Override
    public int getFunctionID() {
        return functionID;
    }

    /**
     * スクリーンIDの取得
     */
    @Override
    public int getScreenID() {
        return screenID;
    }

    /**
     * データ種別IDの取得
     */
    @Override
    public int getDataType() {
        return dataType;
    }

    /**
     * ログ発生情報生成：Openイベントで添付するオプション情報 Mapの取得
     */
    @Override
    public Map<String, String> getLogOpenMap() {
        return optionParamMap;
    }

    /**
     * ログ発生情報生成：BackButtonPressedイベントで添付するオプション情報 Mapの取得
     */
    @Override
    public Map<String, String> getLogBackButtonPressedMap() {
        return optionParamMap;
    }

    /**
     * ログ前回情報を保存する
     */
    @Override
    public void saveThisLogInfoBackward() {

        // 保存
        AppLogger appLogger = AppLogger.getInstance(this);
        // Stores this screen's IDs and option map as previous info when navigating back, using the
        // values fixed in setupView.
        appLogger.setPrevInfo(getFunctionID(), getScreenID(), getDataType(), optionParamMap);
    }

    //endregion
}
