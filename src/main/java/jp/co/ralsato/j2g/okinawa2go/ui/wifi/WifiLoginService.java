/*
 * Runs as a started service that gets the device onto a supported Wi-Fi access point, logs in
 * through WISPrAuthUtil, broadcasts the outcome and stops itself. If the device is already on a
 * supported SSID with a valid network ID, onStartCommand logs in at once. Otherwise it disables
 * the supported networks, registers WiFiStatusReceiver and starts a scan. Delayed scan handling
 * calls evalAccessPoint, which enables the strongest supported AP. A later switch to CONNECTED on
 * a supported SSID leads, after another delay, to performLogin. A Timer set on every start sends a
 * PRIV_RESCODE_PROCESS_TIMEOUT broadcast if nothing ends the process first.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.wifi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi.WISPrAuthUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi.WifiAuthResult;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi.WifiInfoUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi.WifiSSIDUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi.WifiUtil;

/**
 * WiFiネットワークログインサービス
 */
public class WifiLoginService extends Service {

    /**
     * Set only on the scan path of onStartCommand, and onDestroy unregisters it only when it is
     * set.
     */
    private WiFiStatusReceiver mWifiStatusReceiver;
    /**
     * Holds the state from the previous NETWORK_STATE_CHANGED broadcast. It stays UNKNOWN until
     * the first broadcast arrives, so that first broadcast never starts a login.
     */
    private NetworkInfo.State mPrevState;
    private Timer mTimer;
    /**
     * SSID last handed to WifiUtil for connecting. evalAccessPoint skips it until a Wi-Fi or
     * network state broadcast clears it, so the same AP is not re-enabled on every scan.
     */
    private String mLastDetectedSSID;
    /**
     * Counts broadcasts over the whole service lifetime; onStartCommand does not reset it.
     */
    private int mBroadcastCount = 0;
    /**
     * Set by performLogin() and cleared by onStartCommand. While it is set, delayed scan handling
     * does not call evalAccessPoint.
     */
    private boolean mIsLoginStarted = false;

    /**
     * Lets a client in this package that binds to the service get the instance directly.
     */
    public class LocalBinder extends Binder {
        WifiLoginService getService() {
            return WifiLoginService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * ログインを実施します。
     */
    protected void performLogin() {
        // Marking the login as started stops pending scan results from enabling another AP;
        // attempts are counted from 0.
        mIsLoginStarted = true;
        performLogin(0);
    }

    /**
     * ログインを実施します。
     */
    protected void performLogin(int retryCount) {
        performWISPrAuthImpl(retryCount);
    }

    /**
     * WIFI認証を実行します。
     */
    protected void performWISPrAuthImpl(final int retryCount){
        // doInBackground waits and runs the blocking login off the main thread. onPostExecute then
        // decides on the main thread whether to retry or broadcast.
        new android.os.AsyncTask<Void, Void, WifiAuthResult>(){

            @Override
            protected WifiAuthResult doInBackground(Void... params) {
                // リトライの場合、リトライ回数に応じて待機時間を倍増させてから実施する
                if (retryCount > 0) {
                    try {
                        // The wait doubles with each retry. With a base of 1000, retries 1, 2 and
                        // 3 wait 1000, 2000 and 4000 ms. The first attempt does not wait, and an
                        // interrupted wait just goes ahead with the login.
                        Thread.sleep(
                                (long) (getResources().getInteger(R.integer.wifi_wispr_retry_delay_base)
                                                * Math.pow(2.0, (double) (retryCount - 1)))
                        );
                    } catch (InterruptedException e) {

                    }
                }

                // Uses the configured connection and socket timeouts; a timeout result is what
                // leads to a retry in onPostExecute.
                return WISPrAuthUtil.doLogin(
                        WifiLoginService.this,
                        false,
                        getResources().getInteger(R.integer.wifi_connection_timeout),
                        getResources().getInteger(R.integer.wifi_socket_timeout));
            }

            @Override
            protected void onPostExecute(final WifiAuthResult response) {
                super.onPostExecute(response);
                // もし通信タイムアウトの場合、設定回数までリトライする
                if (response.getResponseCode() == WifiAuthResult.PRIV_RESCODE_COM_TIMEOUT
                        && retryCount < getResources().getInteger(R.integer.wifi_wispr_retry_count)) {
                    // Total attempts are at most wifi_wispr_retry_count + 1. Every other result,
                    // or the last PRIV_RESCODE_COM_TIMEOUT, is broadcast.
                    performLogin(retryCount + 1);
                } else {
                    sendLoginBroadcast(response);
                }
            }
        }.execute();
    }

    /**
     * ログインサービスインテントからのレスポンスを通知します。
     * @param wifiAuthResult WifiAuthResultインスタンス。
     */
    protected void sendLoginBroadcast(final WifiAuthResult wifiAuthResult) {
        Intent intent = new Intent();
        // Listeners must register for this package name followed by .WIFI_SERVICE, and read the
        // result from the extraWISPrAuthResult extra.
        intent.setAction(getPackageName() + ".WIFI_SERVICE");
        intent.putExtra("extraWISPrAuthResult",wifiAuthResult);
        // WiFi APと自動接続したタイミングで多重でログインが呼ばれるのを抑止する
        if (!(mBroadcastCount > 0 && wifiAuthResult.getResponseCode()==WifiAuthResult.PRIV_RESCODE_NO_WISPR_PARAM)){
            sendBroadcast(intent);
        }
        // Only the first broadcast may carry PRIV_RESCODE_NO_WISPR_PARAM; later ones with that code
        // are dropped, while all other codes are always sent. The count grows either way.
        mBroadcastCount++;

        //ログイン完了、ログインエラーの場合プロセス終了
        stopLoginProcess();
    }

    /**
     * WiFi APのSSIDを評価し、最も電波強度の強いSSIDを見つけた上で接続しています。
     */
    protected void evalAccessPoint() {
        WifiManager wm = getWifiManager();

        List<ScanResult> scanResults = wm.getScanResults();
        if (scanResults == null) {
            return;
        }

        List<String> ssids = WifiInfoUtil.getSupportedSSIDs(this);
        // Matches follow the order of the supported-SSID list, not the scan order. An SSID seen on
        // several APs adds each of them.
        List<ScanResult> sorted = new ArrayList<>();
        for (String ssid : ssids) {
            for (ScanResult r : scanResults) {
                if (ssid.equals(WifiSSIDUtil.getNotQuotedSSID(r))) {
                    sorted.add(r);
                }
            }
        }
        ScanResult maxLevelResult = null;
        for (ScanResult r : sorted) {
            // The strict comparison keeps the first of equal levels, so a tie goes to the SSID
            // listed earlier. Levels are in dBm, so -55 beats -70.
            if (maxLevelResult==null || maxLevelResult.level < r.level) {
                maxLevelResult = r;
            }
        }
        if (maxLevelResult != null) {
            String matchedSSID = WifiSSIDUtil.getNotQuotedSSID(maxLevelResult);
            LogEx.d("matchedSSID=" + matchedSSID);
            LogEx.d("mLastDetectedSSID=" + mLastDetectedSSID);
            LogEx.d("AP level:" + maxLevelResult.level);

            // 既に接続済みの場合は接続試行をしない
            WifiInfo currentWifiInfo = wm.getConnectionInfo();
            if (currentWifiInfo != null) {
                String ssid = WifiSSIDUtil.getNotQuotedSSID(currentWifiInfo);
                if (matchedSSID.equals(ssid)) {
                    // 既にWiFi APと接続済みの場合は処理しない
                    return ;
                }
            }

            // Keeps the AP from the previous attempt from being enabled again on each scan until a
            // state broadcast clears mLastDetectedSSID.
            if (matchedSSID.equals(mLastDetectedSSID)) {
                return;
            }

            // Wi-Fiの電波強度が低い場合は、接続試行をしない
            if (maxLevelResult.level < getResources().getInteger(R.integer.wifi_ap_detect_min_level)) {
                return ;
            }

            // WiFi APとの接続を試行する
            WifiUtil wifiUtil = new WifiUtil(this);
            // The AP is added as an open network with an empty password and then enabled. The
            // resulting connection arrives later as a NETWORK_STATE_CHANGED broadcast, which is
            // what starts the login.
            wifiUtil.addWifiConfig(matchedSSID, "", WifiUtil.TYPE_NO_PASS);
            wifiUtil.enableNetworkForSSID(matchedSSID);
            LogEx.d("mLastDetectedSSID is saved as " + matchedSSID);
            // Recorded only after a real attempt, so the cases that return early never block a
            // later try.
            mLastDetectedSSID = matchedSSID;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogEx.d("WifiLoginService onCreate");
        LogEx.d("mLastDetectedSSID reset onCreate");
        // A new instance starts with no attempted SSID and an UNKNOWN previous state.
        mLastDetectedSSID = "";
        mPrevState = NetworkInfo.State.UNKNOWN;
    }

    @Override
    public void onDestroy() {
        LogEx.d("WifiLoginService onDestroy");

        if (mWifiStatusReceiver != null) {
            unregisterReceiver(mWifiStatusReceiver);
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        LogEx.d("WifiLoginService onStartCommand");
        // Each start clears the login flag, so scan results after a restart can again pick an AP.
        mIsLoginStarted = false;
        WifiManager wm = getWifiManager();
        // 現状接続しているWiFiを取得
        WifiInfo currentWifiInfo = wm.getConnectionInfo();
        // サポート対象のSSIDを取得
        List<String> supportedSSIDs = WifiInfoUtil.getSupportedSSIDs(this);

        // When already on a supported SSID with a valid network ID, login runs at once and no
        // receiver is registered.
        if (supportedSSIDs.contains(WifiSSIDUtil.getNotQuotedSSID(currentWifiInfo))
                && currentWifiInfo.getNetworkId() != WifiConfiguration.INVALID_NETWORK_ID) {
            // サポート対象かつ有効なネットワークIDと紐づいていれば接続・ログイン試行
            this.performLogin();

        } else {
            // サポート対象のSSIDが未接続あるいはネットワークIDが無効ならAP検出
            // WIFIが有効になっているかを確認し、無効になっていれば有効にする
            WifiUtil wifiUtil = new WifiUtil(this);
            // Wi-Fi is turned on and every supported network is disabled before scanning;
            // evalAccessPoint later enables only the one it picks.
            wifiUtil.setWifiEnabled(true);
            // サポート対象のSSIDのネットワーク接続を使用しないようにする
            for (String ssid : supportedSSIDs) {
                wifiUtil.disableNetworkForSSID(ssid);
            }


            // WiFi状態変更の通知を受け取るReceiverを登録
            // A receiver left by an earlier start is released before it is replaced.
            if (mWifiStatusReceiver != null) {
                unregisterReceiver(mWifiStatusReceiver);
            }
            mWifiStatusReceiver = new WiFiStatusReceiver();
            IntentFilter filter = new IntentFilter();
            // RSSI changes are received, but onReceive only logs them.
            filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(mWifiStatusReceiver, filter);

            //　AP検出処理
            getWifiManager().startScan();
        }

        // ログイン処理終了タイマー起動
        // A timer left by an earlier start is cancelled, so only this start's timeout fires.
        if (mTimer != null) {
            mTimer.cancel();
        }
        // The delay from wifi_login_process_timeout is in milliseconds. The task runs on the
        // Timer's own thread, broadcasts PRIV_RESCODE_PROCESS_TIMEOUT and stops the service.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // タイムアウト通知
                WifiAuthResult wifiAuthResult = new WifiAuthResult();
                wifiAuthResult.setMessageType(WifiAuthResult.WISPR_MSGTYPE_AUTH);
                wifiAuthResult.setResponseCode(WifiAuthResult.PRIV_RESCODE_PROCESS_TIMEOUT);
                sendLoginBroadcast(wifiAuthResult);
                // プロセス終了
                stopLoginProcess();
            }
        }, getResources().getInteger(R.integer.wifi_login_process_timeout));

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * ログイン処理を終了させます。
     */
    protected void stopLoginProcess() {
        // Cancelling the timer stops a later timeout broadcast after a real result has been sent.
        // stopSelf then ends the service, and onDestroy releases the receiver.
        if (mTimer!=null) {
            mTimer.cancel();
            mTimer = null;
        }
        stopSelf();
    }

    /**
     * The system service is fetched from the application context on every call.
     */
    protected WifiManager getWifiManager() {
        Context appContext = getApplicationContext();
        return (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * WiFi状態変更通知を受け取るレシーバ
     */
    private class WiFiStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogEx.d("WifiLoginService: WiFiStatusReceiver: " +  intent.getAction());
            // Scan results are acted on only after wifi_ap_detect_delay. The login flag is checked
            // after that wait, so a login started in the meantime wins.
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                android.os.AsyncTask<Void, Void, Void> task = new android.os.AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // AP検出前に待機する
                        try {
                            Thread.sleep(getResources().getInteger(R.integer.wifi_ap_detect_delay));
                        } catch (InterruptedException e) {
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        // まだログイン処理が開始されていない場合のみ処理する
                        if (mIsLoginStarted)
                            return;

                        // スキャンした結果でサポート対象のAPがあるか判定
                        evalAccessPoint();
                    }
                };
                // execute uses AsyncTask's serial executor, so delayed scan tasks run one after
                // another.
                task.execute(new Void[]{null});
            } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // WIFIの状態が変わった場合は検出済みSSIDをリセットする
                LogEx.d("mLastDetectedSSID reset WIFI_STATE_CHANGED_ACTION");
                mLastDetectedSSID = "";
            } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    NetworkInfo networkInfo = bundle.getParcelable(WifiManager.EXTRA_NETWORK_INFO);
                    if (networkInfo != null) {
                        LogEx.d("NetworkState: " + networkInfo.getState());

                        // 接続済み(CONNECTED)または切断された場合(DISCONNECTED)は検出済みSSIDをリセットする
                        // （再接続できるようにするため）
                        if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED) ||
                                networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {

                            LogEx.d("mLastDetectedSSID reset NETWORK_STATE_CHANGED_ACTION");
                            mLastDetectedSSID = "";
                        }

                        // ConnectionStateが未接続あるいは切断されていたが、ConnectionStateが接続に変わった場合のみ処理
                        if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)
                                && (mPrevState != NetworkInfo.State.UNKNOWN && !networkInfo.getState().equals(mPrevState))) {
                            // サポート対象のSSIDを取得
                            List<String> ssids = WifiInfoUtil.getSupportedSSIDs(context);
                            // 接続Wi-Fi情報を取得
                            WifiInfo connectedWifiInfo = getWifiManager().getConnectionInfo();

                            // The network ID check and the supported-SSID check must both pass; a
                            // connection to any other network starts nothing.
                            if (connectedWifiInfo != null
                                    && connectedWifiInfo.getNetworkId() != WifiConfiguration.INVALID_NETWORK_ID
                                    && ssids.contains(WifiSSIDUtil.getNotQuotedSSID(connectedWifiInfo))) {
                                // サポート対象のSSIDが接続された場合はログイン試行

                                // 接続完了直後はインターネット接続完了状態にまだなっていないため、
                                // 少し待ってからログインを実施する
                                android.os.AsyncTask<Void, Void, Void> loginDelayTask = new android.os.AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        try {
                                            Thread.sleep(getResources().getInteger(R.integer.wifi_login_after_connected_to_wifi_ap));
                                        } catch (InterruptedException e) {
                                            OGLogUtility.OGLog(e.toString());
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(final Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        // performLogin() sets mIsLoginStarted, so scan results
                                        // that arrive during the login no longer reach
                                        // evalAccessPoint.
                                        performLogin();
                                    }
                                };
                                // The thread-pool executor keeps this wait from queueing behind
                                // scan-delay tasks on the serial executor.
                                loginDelayTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                        } else {
                            // 状態変化が来る=接続状態が変わった可能性があるので再スキャンを実施する
                            getWifiManager().startScan();
                        }

                        // Stored after both branches so the next broadcast compares against this
                        // one. DISCONNECTED followed by CONNECTED starts a login. A repeated
                        // CONNECTED, or the first broadcast after UNKNOWN, takes the rescan branch
                        // instead.
                        mPrevState = networkInfo.getState();
                    }
                }
            }
        }
    }
}
