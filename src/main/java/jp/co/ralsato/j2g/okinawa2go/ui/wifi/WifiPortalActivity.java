/*
 * Runs the Wi-Fi portal as a series of screens, each a fragment swapped into one container under a
 * single tag. The first screen depends on a stored pending-confirmation flag and on whether
 * account info exists. Every swap sets a numeric screen ID, which the base-activity logging
 * getters return. A transition log entry is written only when a previous screen ID is nonzero. A
 * permission fragment with no container is attached once in onCreate and asked on every onResume
 * to request location permission if it is missing.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.wifi;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.RequestPermissionFragment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi.WifiAccountUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi.WifiBaseActivity;

/**
 * ポータル画面
 */
public class WifiPortalActivity extends WifiBaseActivity implements RequestPermissionFragment.RequestPermissionListener {
    /**
     * Intent extra key for the screen the portal was opened from; fragments forward its value to
     * registration and compare it with SCREEN_INITIAL and SCREEN_TOP.
     */
    public static final String EXTRA_FROM_SCREEN = "extraFromScreen";
    public static final String SCREEN_INITIAL = "screenInitial";
    public static final String SCREEN_TOP = "screenTop";
    private static final String LOGTAG = "WifiPortalActivity: ";
    /**
     * Tag used by every showFragment replace, so onBackPressed can find whichever screen is
     * currently shown.
     */
    public static final String TAG_CUR_FRAGMENT = "curFragment";
    // 権限チェック に使用
    private static final String USE_PERMISSIONS[] = {
    		Manifest.permission.ACCESS_FINE_LOCATION
    };
	// パーミッション用のフラグメント
	private RequestPermissionFragment mFragment;
    // パーミッションリクエスト番号
    public static final int PERMISSION_REQUEST_LOCATION = 1;
    /**
     * Null when the starting intent carries no EXTRA_FROM_SCREEN.
     */
    private String mFromScreen;
    /** 画面IDを保持する */
    private int mScreenID;

    /**
     * Picks the starting screen before attaching the permission fragment; onResume depends on
     * mFragment being assigned here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_portal);
        mFromScreen = getIntent().getStringExtra(EXTRA_FROM_SCREEN);
        showAppropriateFragment();
        // パーミッション用のフラグメントをセット
	    FragmentManager manager = getSupportFragmentManager();
	    FragmentTransaction ft = manager.beginTransaction();
        // After recreation the fragment manager already holds the tagged permission fragment, so
        // it is reused rather than added a second time.
        mFragment = (RequestPermissionFragment) manager.findFragmentByTag("permissionFragment");
        if (mFragment == null) {
	    	// フラグメントを生成
	    	mFragment = new RequestPermissionFragment();
	    	ft.add(mFragment, "permissionFragment");
	    	// commitNow attaches the fragment synchronously, so it is in place before onResume
	    	// calls isAllowedAllPermissions on it.
	    	ft.commitNow();
	    }
    }

	/**
	 * Runs on every return to the foreground, including coming back from the settings screen
	 * opened by onClickPositive, so permission is checked again each time.
	 */
	@Override
	public void onResume() {
	    super.onResume();
	    // 権限をチェック
	    if (!mFragment.isAllowedAllPermissions(USE_PERMISSIONS)) {
	    	// 権限を使用する場合
            mFragment.requestPermissions(PERMISSION_REQUEST_LOCATION, USE_PERMISSIONS);
	    }
	}

    /**
     * Only the re-guidance screen is intercepted. There the back press is logged with the current
     * screen ID and the starting screen is chosen again. On any other screen the default back
     * behavior applies.
     */
    @Override
    public void onBackPressed() {
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment curFragment = fm.findFragmentByTag(TAG_CUR_FRAGMENT);
        if (curFragment instanceof WifiPortalReGuidanceFragment) {
            AppLogger logger = AppLogger.getInstance(this);
            logger.log(
                    getFunctionID(),
                    getScreenID(),
                    getActionIDForBackButtonPressed(),
                    getLogTypeForBackButtonPressed(),
                    getDataType(),
                    getScreenID(),
                    null,
                    getLogBackButtonPressedMap());
            showAppropriateFragment();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Checks in priority order: the pending flag wins even when account info exists; otherwise
     * missing account info leads to guidance, and present account info leads to login.
     */
    void showAppropriateFragment() {
        final SharedPreferences prefs = getPrefs();
        if (prefs.getBoolean("keyWifiMailAddressConfirmationPending", false)) {
            showMailAddressConfirmationPendingFragment();
        } else if (WifiAccountUtil.getInstance(this).getSBAccountInfo() == null) {
            showGuidanceFragment();
        } else {
            showLoginFragment();
        }
    }

    void showLoginFragment() {
        showFragment(new WifiPortalLoginFragment());
    }

    void showUserRegistrationFragment() {
        showFragment(new WifiPortalUserRegistrationFragment());
    }

    void showMailAddressConfirmationPendingFragment() {
        showFragment(new WifiPortalMailAddressConfirmationPendingFragment());
    }

    void showGuidanceFragment() {
        showFragment(new WifiPortalGuidanceFragment());
    }

    void showSNSRegistrationFinishedFragment() {
        showFragment(new WifiPortalRegistrationFinishedFragment());
    }

    void showReGuidanceFragment() {
        showFragment(new WifiPortalReGuidanceFragment());
    }
    void showAccountExpiredFragment() {
        showFragment(new WifiPortalAccountExpiredFragment());
    }

    /**
     * curScreenID is read before mScreenID changes, so the log entry carries both the new and the
     * old ID. For example, going from guidance to registration logs 1842 with 1841 as the previous
     * ID. A fragment type not listed below leaves mScreenID unchanged. commitAllowingStateLoss
     * lets this run from activity results and asynchronous callbacks after the state has been
     * saved.
     */
    void showFragment(final Fragment fragment) {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction tx = fm.beginTransaction();
        final int curScreenID = mScreenID;
        // ダミーのtransitionアニメーションをセットする。
        tx.setCustomAnimations(R.anim.wifi_portal_change_dummy, 0);
        tx.replace(R.id.fragmentContainer, fragment, TAG_CUR_FRAGMENT);
        tx.commitAllowingStateLoss();
        if (fragment instanceof WifiPortalGuidanceFragment) {
            mScreenID = 1841;
        } else if (fragment instanceof WifiPortalUserRegistrationFragment) {
            mScreenID = 1842;
        } else if (fragment instanceof WifiPortalMailAddressConfirmationPendingFragment) {
            mScreenID = 1845;
        } else if (fragment instanceof WifiPortalRegistrationFinishedFragment) {
            mScreenID = 1846;
        } else if (fragment instanceof WifiPortalLoginFragment) {
            mScreenID = 1847;
        } else if (fragment instanceof WifiPortalReGuidanceFragment) {
            mScreenID = 1848;
        } else if (fragment instanceof WifiPortalAccountExpiredFragment) {
            mScreenID = 1849;
        }
        // 遷移元の画面IDがある場合のみ画面遷移ログを出力
        if (curScreenID > 0) {
            AppLogger logger = AppLogger.getInstance(this);
            logger.log(
                    getFunctionID(),
                    mScreenID,
                    1,
                    2,
                    getDataType(),
                    curScreenID,
                    null,
                    null);
        }
    }

    /**
     * Opens the system app-details settings for this package so the user can grant location there;
     * onResume checks the permission again on return.
     */
    @Override
    public void onClickPositive() {
        //パーミッション設定画面遷移
        LogEx.d(LOGTAG + "ポジティブ押下");
        String packageUri = "package:"+ getPackageName();
    	Intent appDetails = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(packageUri));
    	startActivity(appDetails);
    }

    /**
     * Goes through onBackPressed, so on the re-guidance screen this returns to the starting screen
     * instead of closing.
     */
    @Override
    public void onClickNegative() {
        onBackPressed();
    }

    @NonNull
    @Override
    public String createRationaleMessage(int requestCode) {
        final Resources res = getResources();
        return res.getString(R.string.location_permission_off_dialog_message);
    }

    @Override
    public String createRationaleTitle() {
        return null;
    }

    // 権限許可時の処理
    @Override
	public void onAllowPermission() {
	    LogEx.d(LOGTAG + "パーミッション許可");
	}

	// 権限拒否時の処理
    @Override
	public void onDenyPermission() {
	    LogEx.d(LOGTAG + "パーミッション拒否");
	}

    @Override
    public void onAllowPermissions(final int requestCode) {

    }

    @Override
    public void onPermissionRequestIsRejected(final int requestCode) {
        LogEx.d(LOGTAG + "パーミッションが許可されていない");
    }

    /**
     * Called by doRegistration when leaving for the registration activity, so the next
     * showFragment writes no transition entry.
     */
    public void resetScreenID() {
        mScreenID = 0;
    }

    public String getFromScreen() {return mFromScreen;}

    @Override
    public int getScreenID() {
        return mScreenID;
    }

    /**
     * Fixed at 120 here and in getDataType; both values go into every log entry from this activity
     * and its fragments.
     */
    @Override
    public int getFunctionID() {
        return 120;
    }

    @Override
    public int getDataType() {
        return 120;
    }
}
