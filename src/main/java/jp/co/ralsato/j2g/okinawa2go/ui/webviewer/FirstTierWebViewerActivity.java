/*
 * Shows a web page as a top-level screen: setupView picks a WebViewerFragment subtype from the
 * "extraMode" string extra, passes it the intent's data URL and an optional title, marks it
 * first-tier and adds it to the fragment container. The logging getters re-read the same extra on
 * each call, so function ID, screen ID and data type always follow the launching intent. The Open
 * and BackButtonPressed option maps come from the fragment only when it is the contact-center
 * type, so setupView must have run before they are asked for.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.webviewer;

import android.content.Intent;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Map;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity;

/**
 * 第一階層で開くWebViewer画面クラス
 */
public class FirstTierWebViewerActivity extends BaseActivity {
    /**
     * Key of the string extra whose value is compared against the constants below to choose the
     * fragment type and the log IDs; a missing or unknown value takes the default branches.
     */
    public static final String EXTRA_MODE = "extraMode";
    public static final String EXTRA_MODE_CONTACTCENTER = "extraModeContactCenter";
    public static final String EXTRA_MODE_LINK = "extraModeLink";
    public static final String EXTRA_MODE_APPCATALOG = "extraAppCatalog";
    public static final String EXTRA_MODE_SIM_ACTIVATE = "simActivate";

    WebViewerFragment webViewerFragment;

    @Override
    protected void setupView() {
        super.setupView();

        setContentView(R.layout.activity_first_tier_web_viewer);

        // インテントの取得
        Intent intent = getIntent();

        // SIM_ACTIVATE has no branch here, so that mode gets the plain WebViewerFragment while
        // still getting its own IDs in the log getters.
        if (EXTRA_MODE_CONTACTCENTER.equals(intent.getStringExtra(EXTRA_MODE))) {
            webViewerFragment = new WebViewerFragmentContactCenter();
        } else if (EXTRA_MODE_LINK.equals(intent.getStringExtra(EXTRA_MODE))) {
            webViewerFragment = new WebViewerFragmentLink();
        } else if (EXTRA_MODE_APPCATALOG.equals(intent.getStringExtra(EXTRA_MODE))) {
            webViewerFragment = new WebViewerFragmentAppCatalog();
        } else {
            webViewerFragment = new WebViewerFragment();
        }

        // URLがセットされていた場合
        if (intent.getData() != null) {
            webViewerFragment.setWebPageURL(intent.getDataString());
        }

        // タイトルがセットされていた場合
        String title = intent.getStringExtra("extraTitle");
        // A missing title extra leaves the current title unchanged.
        if (title != null) {
            setTitle(title);
        }

        webViewerFragment.setFirstTier(true);

        // フラグメントを追加する
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.fragmentContainer, webViewerFragment);
        ft.commit();
    }

    /**
     * 機能IDの取得
     */
    @Override
    public int getFunctionID() {
        Intent intent = getIntent();

        if (EXTRA_MODE_CONTACTCENTER.equals(intent.getStringExtra(EXTRA_MODE))) {
            // コンタクトセンタからの場合
            return 8;
        } else if (EXTRA_MODE_LINK.equals(intent.getStringExtra(EXTRA_MODE))) {
            // リンク集からの場合
            return 9;
        } else if (EXTRA_MODE_APPCATALOG.equals(intent.getStringExtra(EXTRA_MODE))) {
            // アプリカタログからの場合
            return 9;
        } else if (EXTRA_MODE_SIM_ACTIVATE.equals(intent.getStringExtra(EXTRA_MODE))) {
            // SIMアクティベーションからの場合
            return 11;
        }

        // Any other mode, including no mode at all, logs function ID 0.
        return 0;
    }

    /**
     * スクリーンIDの取得
     */
    @Override
    public int getScreenID() {
        Intent intent = getIntent();

        if (EXTRA_MODE_CONTACTCENTER.equals(intent.getStringExtra(EXTRA_MODE))) {
            // コンタクトセンタからの場合
            return 25;
        } else if (EXTRA_MODE_LINK.equals(intent.getStringExtra(EXTRA_MODE))) {
            // リンク集からの場合
            return 26;
        } else if (EXTRA_MODE_APPCATALOG.equals(intent.getStringExtra(EXTRA_MODE))) {
            // アプリカタログからの場合
            return 47;
        } else if (EXTRA_MODE_SIM_ACTIVATE.equals(intent.getStringExtra(EXTRA_MODE))) {
            // SIMアクティベーションからの場合
            return 87;
        }

        // Unmatched modes give screen ID -1.
        return -1;
    }

    /**
     * データ種別の取得
     */
    @Override
    public int getDataType() {
        Intent intent = getIntent();
        // Only the link mode uses data type 5; every other mode, a missing one included, falls
        // through to 9.
        if (EXTRA_MODE_LINK.equals(intent.getStringExtra(EXTRA_MODE))) {
            return 5;
        }

        // リンク集以外の場合
        return 9;
    }

    /**
     * ログ前回情報を保存する
     */
    @Override
    public void saveThisLogInfoForward() {
        // 保存
        AppLogger appLogger = AppLogger.getInstance(this);
        appLogger.setPrevInfo(getFunctionID(), getScreenID(), getDataType(), getLogOpenMap());
    }

    @Override
    public void saveThisLogInfoBackward() {
        // Going back records the same previous info as going forward, so both directions store
        // this screen's current IDs and option map.
        saveThisLogInfoForward();
    }

    /**
     * ログ発生情報生成：Openイベントで添付するオプション情報 Mapの取得
     */
    @Override
    public Map<String, String> getLogOpenMap() {
        // コンタクトセンター以外の場合はnullとする。
        return (webViewerFragment instanceof WebViewerFragmentContactCenter) ? ((WebViewerFragmentContactCenter) webViewerFragment).getOptionParamMapForLog() : null;
    }

    /**
     * ログ発生情報生成：BackButtonPressedイベントで添付するオプション情報 Mapの取得
     */
    @Override
    public Map<String, String> getLogBackButtonPressedMap() {
        // Back-button events carry the same map as Open: the contact-center fragment's map, or
        // null for any other fragment type.
        return getLogOpenMap();
    }
}
