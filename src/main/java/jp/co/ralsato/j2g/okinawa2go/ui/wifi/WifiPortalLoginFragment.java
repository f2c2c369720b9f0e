/*
 * Runs a Wi-Fi portal login screen that shows whether the device is on a supported SSID and
 * whether the WISPr login has gone through, and lets the user log in, log off or check the state
 * by hand. Login runs in WifiLoginService, which answers with a broadcast caught by
 * WifiLoginServiceReceiver; state checks and logoff call WISPrAuthUtil in AsyncTasks. Both
 * receivers live from onStart to onStop, and onStop also stops the service, so results are handled
 * only while the fragment is started. Network-state broadcasts trigger doLoginStateCheck, and
 * every result ends in showMessage, which sets the icon, the button label and a newest-first log
 * view.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;
import java.util.Locale;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.new_ee.PopupChooser;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi.WISPrAuthUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi.WifiAccountUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi.WifiAuthResult;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi.WifiInfoUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi.WifiSSIDUtil;

public class WifiPortalLoginFragment extends WifiPortalBaseFragment {
    /**
     * Registered in onStart and unregistered in onStop; it is null outside that window.
     */
    private WifiLoginServiceReceiver mLoginServiceReceiver;
    private WifiStateReceiver        mWifiStateReceiver;
    TextView  mSSIDTextView;
    TextView  mLogTextView;
    View      mProgressBarContainer;
    ImageView mWifiIconView;
    Button    mLoginButton;
    Button    mCloseButton;

    /**
     * Created in onCreate, so it is bound to the main thread's Looper, and the Runnables posted by
     * showWifiStatus and appendDebugLog run there.
     */
    Handler mHandler;
    /**
     * Busy flag for doLoginStateCheck, so only one state check, including its retries, runs at a
     * time; every path that ends a check must clear it or later checks are skipped.
     */
    boolean mIsLoginChecking;
    /**
     * Written by showWifiStatus as soon as it is called, before the posted view update runs; the
     * login button reads it only to choose which event code to log.
     */
    boolean mIsWifiStateEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before any receiver or check can call showWifiStatus or appendDebugLog, which
        // both post to it.
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_portal_login, container, false);
        // Below Android Q the guidance screen is never opened from here; from Q onward it opens
        // once, and the stored flag stops it from opening again on later view creations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // ガイダンス画面がまだ表示されていなければヘルプ画面を表示
            if (!getPrefs().getBoolean("keyDisplayWifiScreenGuidance", false)) {
                Intent intent = new Intent(getActivity(), WifiHelpActivity.class);
                startActivity(intent);
                // WIFIガイダンス画面が呼ばれたことを記録
                SharedPreferences.Editor editor = getPrefs().edit();
                editor.putBoolean("keyDisplayWifiScreenGuidance", true);
                editor.apply();
            }
        }
        setupDebugView(view);
        mSSIDTextView = (TextView) view.findViewById(R.id.ssid_textview);
        mLogTextView = (TextView) view.findViewById(R.id.log_textview);
        mWifiIconView = (ImageView) view.findViewById(R.id.wifi_icon_view);
        mProgressBarContainer = view.findViewById(R.id.progressBarContainer);
        mLoginButton = (Button) view.findViewById(R.id.login_button);
        mChooser = new PopupChooser(getActivity(), view);

        mCloseButton = (Button) view.findViewById(R.id.wifiCloseButton);

        // Returning true consumes every touch, so while the overlay is visible the buttons under
        // it cannot be pressed during a login.
        mProgressBarContainer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                return true;
            }
        });
        // Starts hidden; doLogin shows it, and the login-result receiver or onStop hides it.
        mProgressBarContainer.setVisibility(View.GONE);

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 1701, 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null);
                getPortalActivity().finish();
            }
        });

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // From Q onward, a login needs isConnectable to pass first; if it fails, only the
                // dialog appears and no event is logged.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    if (!isConnectable()) {
                        showWifiDialog();
                        return;
                    }
                }

                // The event code follows the last status from showWifiStatus: 1712 after an
                // enabled status, 1711 otherwise.
                if(mIsWifiStateEnabled) {
                    AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 1712 , 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null);
                }
                else {
                    AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 1711, 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null);
                }

                // With no valid account, the stored account is cleared before the account-expired
                // screen is shown, so the next attempt does not reuse it.
                if (WifiAccountUtil.getInstance(getActivity()).hasValidSBAccountInfo()) {
                    doLogin();
                } else {
                    AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 1718, 3, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null);
                    WifiAccountUtil.getInstance(getActivity()).clearSBAccountInfo();
                    getPortalActivity().showAccountExpiredFragment();
                }
            }
        });
        Button logoffButton = (Button) view.findViewById(R.id.logoff_button);
        logoffButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doLogoff();
            }
        });
        Button stateCheckButton = (Button) view.findViewById(R.id.state_check_button);
        stateCheckButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doLoginStateCheck();
            }
        });

        Button wifiHelp = (Button) view.findViewById(R.id.wifi_help);
        wifiHelp.setPaintFlags(wifiHelp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        wifiHelp.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 1722, 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null);
                Intent intent = new Intent(getActivity(), WifiHelpActivity.class);
                startActivity(intent);
            }
        });

        Button infoButton =  (Button) view.findViewById(R.id.info_button);
        infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 1713 , 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null);

                // The info button toggles the popup: a second tap hides it instead of building it
                // again.
                if (mChooser.isShow()) {
                    mChooser.hide();
                } else {
                    // The listener below switches on the id the chooser reports; id 0 and id 1
                    // each open a screen, and any other id only hides the popup.
                    mChooser.setup(getResources().getStringArray(R.array.wifi_info_button_list), new
                            int[]{1, 2}, 1);
                    mChooser.setShowCheck(false);
                    mChooser.setListener(new PopupChooser.PopupChooserListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            switch ((int) id) {
                                case 0:
                                    AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 1719, 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null);
                                    getPortalActivity().showReGuidanceFragment();
                                    break;
                                case 1:
                                    AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 1722, 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null);
                                    Intent intent = new Intent(getActivity(), WifiHelpActivity.class);
                                    startActivity(intent);
                                    break;
                            }

                            mChooser.hide();
                        }

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Returning false leaves touches unconsumed, so they pass on as
                            // normal.
                            return false;
                        }
                    });
                    mChooser.show(getActivity(), v);
                }
            }
        });
        return view;
    }

    /**
     * The integer resource picks the mode: 1 hides the debug panel, any other value shows it, and
     * only 0 fills in the stored user name and password. With 2, for example, the panel is shown
     * but its fields keep their layout text.
     */
    private void setupDebugView(View view) {
        View debugView = view.findViewById(R.id.debug_view);
        int textMode = getActivity().getResources().getInteger(R.integer.wifi_hide_debug_view);
        debugView.setVisibility(textMode == 1 ? View.GONE : View.VISIBLE);
        if (textMode == 0) {
            TextView username = (TextView) view.findViewById(R.id.usename_textview);
            TextView password = (TextView) view.findViewById(R.id.password_textview);
            WifiAccountUtil.WifiAccountInfo accountInfo = WifiAccountUtil.getInstance(getActivity()).getSBAccountInfo();
            username.setText(accountInfo.userName);
            password.setText(accountInfo.password);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // New receivers are made on each start, since onStop drops the old ones.
        mLoginServiceReceiver = new WifiLoginServiceReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // The action is the app's package name followed by ".WIFI_SERVICE", and the login result
        // receiver listens for it.
        intentFilter.addAction(getActivity().getPackageName() +".WIFI_SERVICE" );
        getActivity().registerReceiver(mLoginServiceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        mWifiStateReceiver = new WifiStateReceiver();
        IntentFilter wifiStateIntentFilter = new IntentFilter();
        // Every Wi-Fi network-state change reaches WifiStateReceiver, which may start a login
        // state check.
        wifiStateIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(mWifiStateReceiver, wifiStateIntentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        // Each unregister pairs with the registration in onStart; calling onStop without a
        // matching onStart would pass a null receiver.
        getActivity().unregisterReceiver(mLoginServiceReceiver);
        mLoginServiceReceiver = null;
        getActivity().unregisterReceiver(mWifiStateReceiver);
        mWifiStateReceiver = null;

        // 明示的にServiceを停止する
        Intent intent = new Intent(getActivity(), WifiLoginService.class);
        // With the receiver gone, a result the service sends later would not be caught, so the
        // service is stopped here instead of after each result.
        getActivity().stopService(intent);

        // The receiver that would hide the overlay is no longer registered, so it is hidden here;
        // otherwise the screen would stay blocked when it comes back.
        setProgressDialogVisible(false);
        super.onStop();
    }

    /**
     * Every branch below that does not go on to the WISPr request clears mIsLoginChecking itself;
     * the WISPr branch leaves it set until the last attempt's result arrives.
     */
    protected void doLoginStateCheck() {
        if (mIsLoginChecking) return;
        mIsLoginChecking = true;

        mSSIDTextView.setText("");
        List<String> ssids = WifiInfoUtil.getSupportedSSIDs(getActivity());

        WifiManager wifiManager = getWifiManager();
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The SSID is shown first; in the no-Wi-Fi branch it is then replaced by the no-SSID
        // message.
        mSSIDTextView.setText(WifiSSIDUtil.getNotQuotedSSID(wifiInfo));

        // Any of these counts as no Wi-Fi: no connection info, no SSID, Wi-Fi switched off,
        // network id INVALID_NETWORK_ID, or the SSID "0x".
        if (wifiInfo == null || WifiSSIDUtil.getNotQuotedSSID(wifiInfo) == null || !wifiManager.isWifiEnabled() || wifiInfo.getNetworkId() == WifiConfiguration.INVALID_NETWORK_ID || "0x".equals(WifiSSIDUtil.getNotQuotedSSID(wifiInfo))) {
            mSSIDTextView.setText(getString(R.string.wifi_str_msg_no_ssid));
            appendDebugLog("Wi-Fi接続なし");
            showWifiStatus(false);
            mIsLoginChecking = false;
        } else if (!ssids.contains(WifiSSIDUtil.getNotQuotedSSID(wifiInfo))) {
            appendDebugLog("Wi-Fi接続対象外");
            showWifiStatus(false);
            mIsLoginChecking = false;
        } else {
            // If another network such as mobile data is the active connected one, the portal is
            // not checked. A null or unconnected active network still goes on to the WISPr check.
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
                appendDebugLog("Wi-Fi以外のインターネット接続");
                showWifiStatus(false);
                mIsLoginChecking = false;
            } else {
                // The first attempt uses retryCount 0, so it is sent without delay.
                doWISPrStateCheckImpl(0);
            }
        }
    }

    /**
     * Each attempt runs one request on a background thread and, on a communication timeout, calls
     * itself with the count plus one, so every retry is a new AsyncTask.
     */
    void doWISPrStateCheckImpl(final int retryCount) {
        // Values are read here, while the fragment is attached, so the task does not depend on it.
        final Context context = getActivity();
        final int retryDelayBase = getResources().getInteger(R.integer.wifi_wispr_retry_delay_base);
        final int connectionTimeout = getResources().getInteger(R.integer.wifi_connection_timeout);
        final int socketTimeout = getResources().getInteger(R.integer.wifi_socket_timeout);
        final int retryLimit = getResources().getInteger(R.integer.wifi_wispr_retry_count);
        // A new task is built on each call because an AsyncTask instance can be executed only
        // once.
        AsyncTask<Void, Void, WifiAuthResult> task = new AsyncTask<Void, Void, WifiAuthResult>() {
            @Override
            protected WifiAuthResult doInBackground(Void... voids) {
                if (retryCount > 0) {
                    try {
                        // The wait doubles with each retry: with a base of 1000, retry 1 waits
                        // 1000 ms, retry 2 waits 2000 ms and retry 3 waits 4000 ms. An interrupt
                        // just ends the wait early.
                        Thread.sleep((long) (retryDelayBase * Math.pow(2, retryCount - 1)));
                    } catch (InterruptedException ignored) {
                    }
                }
                return WISPrAuthUtil.doLogin(context,
                        true,
                        connectionTimeout,
                        socketTimeout);
            }

            @Override
            protected void onPostExecute(WifiAuthResult wifiAuthResult) {
                LogEx.d(wifiAuthResult.toString());
                // When the fragment is no longer attached, the result is dropped without touching
                // views, but the busy flag is still cleared so later checks can run.
                if (!isAdded()) {
                    mIsLoginChecking = false;
                    return;
                }
                // Only a communication timeout (PRIV_RESCODE_COM_TIMEOUT) is retried, as in
                // WifiLoginService, and only while retryCount is below the configured count, so a
                // count of 3 allows up to 4 requests. mIsLoginChecking stays true through every
                // retry and is cleared only when a final result is shown.
                if (wifiAuthResult.getResponseCode() == WifiAuthResult.PRIV_RESCODE_COM_TIMEOUT
                        && retryCount < retryLimit) {
                    doWISPrStateCheckImpl(retryCount + 1);
                } else {
                    mIsLoginChecking = false;
                    showMessage(wifiAuthResult);
                }
            }
        };
        task.execute();
    }

    /**
     * Logoff uses no busy flag and no overlay, so it can run alongside other requests; its result
     * is shown without dialogs or event logging.
     */
    void doLogoff() {
        AsyncTask<Void, Void, WifiAuthResult> task = new AsyncTask<Void, Void, WifiAuthResult>() {
            @Override
            protected WifiAuthResult doInBackground(Void... voids) {
                return WISPrAuthUtil.doLogoff(getActivity(),
                        getResources().getInteger(R.integer.wifi_connection_timeout),
                        getResources().getInteger(R.integer.wifi_socket_timeout));
            }

            @Override
            protected void onPostExecute(WifiAuthResult wifiAuthResult) {
                LogEx.d(wifiAuthResult.toString());
                showMessage(wifiAuthResult);
            }
        };
        task.execute();
    }

    void doLogin() {
        // When the fragment is detached, neither the overlay nor the service is started. Once
        // shown, the overlay stays until a result broadcast arrives or onStop runs.
        if (!isAdded()) return;
        setProgressDialogVisible(true);
        Intent intent = new Intent(getActivity(), WifiLoginService.class);
        getActivity().startService(intent);
    }

    void setProgressDialogVisible(boolean isVisible) {
        if (isVisible) {
            mProgressBarContainer.setVisibility(View.VISIBLE);
        } else {
            mProgressBarContainer.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the overlay is VISIBLE; both GONE and INVISIBLE count as not visible.
     */
    boolean isProgressDialogVisible() {
        return mProgressBarContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * The flag changes at once, but the view changes are queued on mHandler and applied in call
     * order. In showMessage a false post followed by a true post therefore ends with the enabled
     * icon and the reconnect label.
     */
    void showWifiStatus(final boolean isEnabled) {
        mIsWifiStateEnabled = isEnabled;
        mHandler.post(new Runnable() {

            public void run() {
                if(isEnabled) {
                    mWifiIconView.setImageResource(R.drawable.wifi_enabled);
                    mLoginButton.setText(R.string.wifi_str_btn_wifi_reconnect);
                }
                else {
                    mWifiIconView.setImageResource(R.drawable.wifi_disabled);
                    mLoginButton.setText(R.string.wifi_str_btn_wifi_connect);
                }
            }

        });
    }

    /**
     * Used by the state check and by logoff, so these results never open dialogs or log events.
     */
    void showMessage(WifiAuthResult wifiAuthResult) {
        showMessage(wifiAuthResult, false);
    }

    /**
     * Response codes not listed in either switch leave msg null, so no log line is added for them,
     * although the status changes still apply.
     */
    void showMessage(WifiAuthResult wifiAuthResult, boolean showsErrorDialog) {
        String msg = null;

        // Set at once, before the posted status updates. For a message type that is neither auth
        // nor logoff, the icon stays disabled and no status is posted.
        mWifiIconView.setImageResource(R.drawable.wifi_disabled);
        if (wifiAuthResult.getMessageType() == WifiAuthResult.WISPR_MSGTYPE_AUTH) {
            // The status is first reset to disabled. Only WISPR_RESCODE_LOGIN_SUCCEEDED, or
            // PRIV_RESCODE_NO_WISPR_PARAM on a supported SSID, posts enabled after it.
            showWifiStatus(false);
            switch (wifiAuthResult.getResponseCode()) {
                case WifiAuthResult.WISPR_RESCODE_LOGIN_SUCCEEDED:
                    showWifiStatus(true);
                    msg = "AUTH: ログイン成功";
                    break;
                case WifiAuthResult.PRIV_RESCODE_WISPR_LOGIN_REQUIRED:
                    msg = "AUTH: ログイン必要";
                    break;
                case WifiAuthResult.WISPR_RESCODE_LOGIN_FAILED:
                    msg = "AUTH: ログイン失敗";
                    break;
                case WifiAuthResult.PRIV_RESCODE_NO_WISPR_PARAM:
                    // Compares with the SSID text that doLoginStateCheck last wrote into
                    // mSSIDTextView, not with a fresh Wi-Fi lookup.
                    if (WifiInfoUtil.getSupportedSSIDs(getActivity()).contains(mSSIDTextView.getText())) {
                        showWifiStatus(true);
                    }
                    msg = "AUTH: インターネット接続済み";
                    break;
                case WifiAuthResult.WISPR_RESCODE_GATEWAY_ERROR:
                    msg = "AUTH: ゲートウェイエラー";
                    break;
                case WifiAuthResult.PRIV_RESCODE_PROCESS_TIMEOUT:
                    msg = "AUTH: タイムアウト";
                    break;
                case WifiAuthResult.PRIV_RESCODE_OTHER_ERROR:
                    msg = "AUTH: その他のエラー";
                    break;
            }

            // Dialogs and the 1717/1718 events happen only for results from the login service,
            // which passes true.
            if (showsErrorDialog) {
                if (wifiAuthResult.getResponseCode() == WifiAuthResult.PRIV_RESCODE_NO_WISPR_PARAM) {
                    // The response code is formatted into the message with Locale.US, so its
                    // digits do not depend on the device locale.
                    showErrorDialog(getString(R.string.wifi_str_alert_title_already_wifi_connected),
                            String.format(Locale.US, getString(R.string.wifi_str_alert_msg_already_wifi_connected), wifiAuthResult.getResponseCode()));
                } else if (wifiAuthResult.getResponseCode() == WifiAuthResult.PRIV_RESCODE_PROCESS_TIMEOUT
                        || wifiAuthResult.getResponseCode() == WifiAuthResult.WIFI_API_RESCODE_COM_TIMEOUT
                        || wifiAuthResult.getResponseCode() == WifiAuthResult.PRIV_RESCODE_COM_TIMEOUT) {
                    // These three timeout codes all get the timeout dialog. Any other code except
                    // WISPR_RESCODE_LOGIN_SUCCEEDED and PRIV_RESCODE_NO_WISPR_PARAM gets the
                    // connection-failed dialog.
                    showErrorDialog(getString(R.string.wifi_str_alert_title_timeout),
                            String.format(Locale.US, getString(R.string.wifi_str_alert_msg_timeout), wifiAuthResult.getResponseCode()));
                }else if(wifiAuthResult.getResponseCode()==WifiAuthResult.WISPR_RESCODE_LOGIN_SUCCEEDED){
                    // ログイン成功時はダイアログを表示しない
                } else {
                    showErrorDialog(getString(R.string.wifi_str_alert_title_wifi_connection_failed),
                            String.format(Locale.US, getString(R.string.wifi_str_alert_msg_wifi_connection_failed), wifiAuthResult.getResponseCode()));
                }

                //ログイン成功・接続済みのときは1717を、それ以外はすべて1718を送信する。
                if(wifiAuthResult.getResponseCode()==WifiAuthResult.WISPR_RESCODE_LOGIN_SUCCEEDED||wifiAuthResult.getResponseCode()==WifiAuthResult.PRIV_RESCODE_NO_WISPR_PARAM){
                    AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 1717, 3, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null);
                }else{
                    AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 1718, 3, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null);
                }
            }
        } else if (wifiAuthResult.getMessageType() == WifiAuthResult.WISPR_MSGTYPE_LOGOFF) {
            switch (wifiAuthResult.getResponseCode()) {
                // Of the logoff results, only WISPR_RESCODE_LOGOFF_SUCCEEDED changes the Wi-Fi
                // status.
                case WifiAuthResult.WISPR_RESCODE_LOGOFF_SUCCEEDED:
                    showWifiStatus(false);
                    msg = "LOGOFF: ログオフ成功";
                    break;
                case WifiAuthResult.PRIV_RESCODE_NO_LOGOFF_URL:
                    msg = "LOGOFF: ログオフURLなし";
                    break;
                case WifiAuthResult.WISPR_RESCODE_GATEWAY_ERROR:
                    msg = "LOGOFF: ゲートウェイエラー";
                    break;
                case WifiAuthResult.PRIV_RESCODE_OTHER_ERROR:
                    msg = "LOGOFF: その他のエラー";
                    break;
            }
        }
        // Each new line goes above the earlier ones, so the newest message is always at the top.
        if (msg != null)
            mLogTextView.setText(msg + "\n" + mLogTextView.getText());
    }

    /**
     * Posted rather than written at once, so within a single pass a line added here shows after
     * any lines that showMessage writes directly.
     */
    void appendDebugLog(final String msg) {
        mHandler.post(new Runnable() {

            public void run() {
                mLogTextView.setText(msg + "\n" + mLogTextView.getText());
            }
        });
    }

    /**
     * Handles the login service's result broadcast: shows the result with dialogs and event
     * logging, then hides the overlay that doLogin showed.
     */
    class WifiLoginServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // The result comes as a serializable extra under the key "extraWISPrAuthResult".
                WifiAuthResult wifiAuthResult = (WifiAuthResult) intent.getSerializableExtra("extraWISPrAuthResult");
                LogEx.d(wifiAuthResult.toString());
                showMessage(wifiAuthResult, true);
                setProgressDialogVisible(false);

                // ここではServiceを終了しない。
                // Serviceはログイン画面がstopする時に停止する
            }
        }
    }

    /**
     * Wi-Fiの接続/切断でログイン状態チェックを行う。
     */
    class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    NetworkInfo networkInfo = (NetworkInfo) extras.getParcelable(WifiManager.EXTRA_NETWORK_INFO);
                    if (networkInfo != null) {
                        LogEx.d("NetworkState: " + networkInfo.getState());
                        // CONNECTED and DISCONNECTED both start a check; other states such as
                        // CONNECTING are only logged. A check that is already running ignores the
                        // call because of mIsLoginChecking.
                        if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                            doLoginStateCheck();
                        } else if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                            doLoginStateCheck();
                        }
                    }
                }
            }
        }
    }

    protected WifiManager getWifiManager() {
        // Obtained through the application context rather than the activity, on each call.
        return (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Built in onCreateView and reused on every info-button tap; its items and listener are set
     * again each time it opens.
     */
    PopupChooser mChooser;

    /**
     * The dialog cannot be cancelled, so only Close or Help closes it, and Help also opens
     * WifiHelpActivity. The caller ignores the dialog that is returned.
     */
    private AlertDialog showWifiDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Select SSID");
        alertDialogBuilder.setMessage("An invalid Wi-Fi point has been selected. If there is an SSID access point nearby, select that SSID.");
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogBuilder.setNegativeButton("Close",null);
        alertDialogBuilder.setPositiveButton("Help", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface utilDialog, int which) {
                Intent intent = new Intent(getActivity(), WifiHelpActivity.class);
                startActivity(intent);
            }
        });

        alertDialogBuilder.setCancelable(false);

        return alertDialogBuilder.show();
    }

    /**
     * Returns true only when the active network is Wi-Fi and its SSID contains some supported
     * entry. A supported "ABC" matches "ABC_5G", for example. A null SSID, an empty list or no
     * active network gives false.
     */
    private boolean isConnectable(){

        String ssid = WifiSSIDUtil.getNotQuotedSSID(getWifiManager().getConnectionInfo());
        boolean isSupportedSSID = false;
        List<String> ssids = WifiInfoUtil.getSupportedSSIDs(getActivity());
        for (String supportedSsid : ssids) {
            // The loop stops at the first match; a later non-match cannot reset the result to
            // false.
            isSupportedSSID = ssid != null && ssid.contains(supportedSsid);
            if (isSupportedSSID) break;
        }

        boolean isConnectableNetwork = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        //選択されたネットワークがWIFIか判定
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // For any active network that is not Wi-Fi, the result stays false whatever the SSID match
        // was.
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            //対応SSIDに接続しているか
            if (isSupportedSSID) {
                isConnectableNetwork = true;
            } else {
                isConnectableNetwork = false;
            }
        }
        return isConnectableNetwork;
    }
}
