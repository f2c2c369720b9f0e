/*
 * Holds process-wide state for the app: at startup it registers itself for activity callbacks,
 * installs crash logging, opens the databases, reads the language tables into parallel arrays and
 * fails fast if the default locale is missing from them, then starts background downloads. A
 * single-thread scheduled executor probes a 204 endpoint in a self-rescheduling loop and keeps
 * isGoogleBlocked current, and isGoogleBlockedIndeed can force an immediate recheck. The battery
 * receiver is registered only once the terms of use are agreed, and it writes the level back
 * through setBatteryLevel. Static counters fed by the activity callbacks answer the visibility and
 * foreground queries.
 */
package jp.co.ralsato.j2g.okinawa2go;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.co.ralsato.j2g.okinawa2go.background.BackgroundLocationManager;
import jp.co.ralsato.j2g.okinawa2go.background.LocationRepository;
import jp.co.ralsato.j2g.okinawa2go.background.UpdateLocationWorker;
import jp.co.ralsato.j2g.okinawa2go.j2g.clashlog.CustomUncaughtExceptionHandler;
import jp.co.ralsato.j2g.okinawa2go.j2g.new_ee.DatabaseUtilNewEE;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AgreeToTermsOfUseUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.CountryDBOpenHelper;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.EmbassyManager;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.IngressManager;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.SeasonsInfoGetUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.kochizu.MappingDBOpenHelper;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.kochizu.MappingDBUtils;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

public class ApplicationShare extends Application implements Application.ActivityLifecycleCallbacks, Configuration.Provider {
    private BatteryStatusReceiver mBatteryStatusReceiver = null;
    private int mBatteryLevel = 0;
    public int mDefaltLocaleIndex;
    /**
     * Static reference set in onCreate, so getContext returns null until the Application object
     * has been created.
     */
    private static ApplicationShare mContext;
    private Handler mHandler;
    private boolean mFromTopScreen = false;
    public Locale[] mLangListAndroidLocale;
    public String[] mLangListIdentifier;
    public String[] mLangListServer;
    public String[] mLanguageListDisplayname;
    /**
     * These four counters are static and never reset. Each activity callback only increments one
     * of them, so the visibility checks compare running totals rather than tracking individual
     * activities.
     */
    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;
    public String mPushMsg;
    public Intent mIntent;
    public Locale mDefaltLocale;
    public boolean mTopFlg;

    /**
     * アプリで言語変更をしても変わらない基準のロケールを保持する
     */
    public Locale mHardwareLocal = null;

    // Google への接続がブロックされているかどうか
    public volatile boolean isGoogleBlocked = true;
    /**
     * One Runnable is built on the first scheduling call and reused for every later check.
     * mGoogleCheckFuture always points at the most recently scheduled run.
     */
    private Runnable mGoogleCheckTask = null;
    private ScheduledFuture<?> mGoogleCheckFuture = null;
    /**
     * A single worker thread means at most one probe runs at a time, so checks never overlap.
     */
    private ScheduledThreadPoolExecutor mExecutor = null;
    private final boolean USE_GENERATE_204              = true;
    private final int GOOGLE_CHECK_CONNECT_TIMEOUT      = 5000;
    private final int GOOGLE_CHECK_READ_TIMEOUT         = 6000;
    private final int GOOGLE_CHECK_NORMAL_NEXT_DELAY    = 300;
    /**
     * Delays are in seconds: 300 between checks once the state is settled, and 10 while failures
     * have not yet reached the block threshold.
     */
    private final int GOOGLE_CHECK_RAPID_NEXT_DELAY     = 10;
    private final int GOOGLE_CHECK_BLOCK_DETECT_COUNT   = 3;
    /**
     * Counts consecutive failed probes. Any success resets it to 0, and reaching 3 marks Google as
     * blocked.
     */
    private int mConnectFailCount = 0;




    public ApplicationShare() {
        super();
    }


    public boolean isFromTopScreen() {
        return mFromTopScreen;
    }


    public void setFromTopScreen(boolean fromTopScreen) {
        mFromTopScreen = fromTopScreen;
    }



    // アプリケーションの表示領域サイズを保存
    public void setAppArea( int width, int height) {

        // commit writes synchronously, so the values are stored before this returns. The key
        // spelling must match the getters below.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("keyDisplayWhidth", width);
        editor.putInt("keyDisplayHeight", height);
        editor.commit();
    }



    // アプリケーションの表示領域幅を取得
    public int getAppAreaWidth() {
        // Returns 0 until setAppArea has stored a size.
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("keyDisplayWhidth", 0);
    }


    // アプリケーションの表示領域高さを取得
    public int getAppAreaHeight() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("keyDisplayHeight", 0);
    }


    public void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }


    public int getBatteryLevel() {
        return mBatteryLevel;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        ApplicationShare.mContext = this;

        // Registering here feeds the started, resumed, paused and stopped counters for every
        // activity of the process.
        registerActivityLifecycleCallbacks(this);

        // Reset to an empty string and null on each process start. Both are also public fields, so
        // callers may write them directly.
        mPushMsg = "";
        mIntent = null;
        OGLogUtility.initializeApplicationInstance(getApplicationContext());
        // 強制終了時のスタックトレースを保存し、次回起動時に KickAppActivity で表示する
        Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler(getApplicationContext()));

        // データベース初期化
        DatabaseUtilNewEE.getDataBase( mContext);
        // マッピング用DBをセットアップ
        if(getResources().getBoolean(R.bool.app_function_map_change_kochizu)){
            MappingDBOpenHelper.createSharedInstance( mContext);
            MappingDBUtils.init();
        }

        // Created on the main thread during onCreate, so runnables posted from the check thread
        // run on the main looper.
        mHandler = new Handler();

        // Google への接続状態の定期チェックを開始
        startGoogleBlockCheck(5);

        /****************************************
         * ここからアプリケーションの言語設定関連の情報を取得する
         ****************************************/
        // 基準ロケールは日本語で固定
        if(mHardwareLocal == null){
            mHardwareLocal = Locale.JAPAN;
        }

        // Battery monitoring starts at launch only if the terms were already agreed; otherwise
        // startBatteryStatusReceiver has to be called later.
        if(AgreeToTermsOfUseUtil.isTermsOfUseAgreed(this)){
            startBatteryStatusReceiver() ;
            LogEx.d("ApplicationShare: onCreate: バッテリーの状態取得処理を開始");

        }
        // アプリで利用できる言語の一覧
        mLangListIdentifier = getResources().getStringArray(R.array.language_list_furatto);

        // 言語パラメータリスト
        mLangListServer = getResources().getStringArray(R.array.language_list_server) ;

        // 利用可能なアプリの言語リスト
        String[] l_language_list_android = getResources().
                getStringArray(R.array.language_list_android);

        // 上の言語リストに紐付く言語表示名
        mLanguageListDisplayname = getResources().getStringArray(R.array.language_list_displayname) ;


        // 上記より Locale を生成
        mLangListAndroidLocale = new Locale[ l_language_list_android.length];
        for(int l_t_count = 0; l_t_count < l_language_list_android.length; l_t_count++){
            // Each entry must be "language-COUNTRY". For example, "ja-JP" splits into ["ja","JP"]
            // and becomes Locale("ja","JP"). An entry without a hyphen makes index 1 throw
            // ArrayIndexOutOfBoundsException, which aborts onCreate.
            String[] l_t_temp = l_language_list_android[l_t_count].split("-");
            mLangListAndroidLocale[l_t_count] = new Locale( l_t_temp[0], l_t_temp[1]);
        }


        // 言語リストに含まれなかったとき用のデフォルト言語
        String[] l_language_list_default = (getResources().getString(R.string.language_list_default)).split("-");
        // Uses the same "language-COUNTRY" format as the list entries, with the same failure if
        // the hyphen is missing.
        mDefaltLocale = new Locale(l_language_list_default[0], l_language_list_default[1]);

        //デフォルトの言語が言語リストの何番目かを取得
        mDefaltLocaleIndex = -1;
        // Locale.equals compares language and country, so the default must match a list entry
        // exactly. If it appears twice, the later index wins because the loop does not stop at the
        // first match.
        for(int i=0;i<mLangListAndroidLocale.length;i++) {
            if (mLangListAndroidLocale[i].equals(mDefaltLocale)) {
                mDefaltLocaleIndex = i;
            }
        }


        if( -1 == mDefaltLocaleIndex){
            LogEx.d("デフォルト言語が言語リストに含まれていません。\"res\\value\\lanlist.xml\"を確認して下さい。");
            // Thrown from onCreate, so a mismatched resource configuration stops the process at
            // launch instead of leaving the index at -1 for later lookups.
            throw new RuntimeException("デフォルト言語が言語リストに含まれていません。\"res\\value\\lanlist.xml\"を確認して下さい。");
        }
        /****************************************
         * アプリケーションの言語設定関連の情報を取得する ここまで
         ****************************************/

        //カテゴリID取得
        SeasonsInfoGetUtil l_seasonsInfoGetUtil = SeasonsInfoGetUtil.getInstance(this);
        l_seasonsInfoGetUtil.getSeasonsInfoCategories();


        //SQLiteDBの初期化
        CountryDBOpenHelper.createSharedInstance(mContext);

        //在外公館情報のダウンロード
        if(getResources().getBoolean(R.bool.app_function_emergency)){
            EmbassyManager.getInstance(this).downloadEmbassyInfos();
        }
        // Ingress 表示制限情報のダウンロード
        if(getResources().getInteger(R.integer.contents_ingress_display) ==2){
            IngressManager.getInstance(this).downloadIngressRestrict();
        }

        // 利用規約の同意バージョン取得
        AgreeToTermsOfUseUtil.getAgreedTOSVersion(this);
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        // The receiver is registered only once the terms are agreed (and cleared by stopBatteryStatusReceiver).
        if(mBatteryStatusReceiver != null) {
            unregisterReceiver(mBatteryStatusReceiver) ;
        }
    }


    /**
     * WorkManager's configuration: UpdateLocationWorker is created with the LocationRepository it
     * writes through; other workers are left to the default factory (null).
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).setWorkerFactory(new WorkerFactory() {
            @Override
            public ListenableWorker createWorker(Context appContext, String workerClassName, WorkerParameters workerParameters) {
                if (!UpdateLocationWorker.class.getName().equals(workerClassName)) {
                    return null;
                }
                // Each UpdateLocationWorker gets a fresh LocationRepository whose coroutine scope
                // runs on the IO dispatcher.
                return new UpdateLocationWorker(appContext, workerParameters, new LocationRepository(new AppEnvironment(appContext),
                        new BackgroundLocationManager(appContext), CoroutineScopeKt.CoroutineScope(Dispatchers.getIO())));
            }
        }).build();
    }

    /**
     * Returns null before onCreate has run.
     */
    public static Context getContext() {
        return ApplicationShare.mContext;
    }


    // 通信状態を取得
    // 戻り値
    //   true  ：通信可
    //   false ：通信不可
    private boolean testGoogleConnection() {
        boolean connect = false;
        HttpURLConnection httpUrlConnection = null;
        try {
            URL url = new URL("https://clients3.google.com/generate_204");
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setRequestProperty("User-Agent", "Android");
            httpUrlConnection.setRequestProperty("Connection", "close");
            httpUrlConnection.setConnectTimeout(GOOGLE_CHECK_CONNECT_TIMEOUT);
            // In the worst case a probe takes about 11 seconds: 5 to connect plus 6 to read.
            httpUrlConnection.setReadTimeout(GOOGLE_CHECK_READ_TIMEOUT);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.connect();
            // getContentLength returns -1 when no length is reported, so a 204 without a
            // Content-Length header also counts as not connected. Any other response code also
            // yields false.
            if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT
                    && 0 == httpUrlConnection.getContentLength()) {
                connect = true;    // 通信OK
            }
        } catch (IOException e) {
        } finally {
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
        // An IOException, such as an unreachable host or a timeout, is swallowed and leaves the
        // result false. The finally block disconnects in every case.
        return connect;
    }


    // 通信状態定期チェック
    private synchronized void startGoogleBlockCheck(int aSecond) {
        // Creates the executor and task lazily. The method is synchronized so the check thread and
        // isGoogleBlockedIndeed cannot create two executors or two tasks.
        if (null == mExecutor) {
            mExecutor = new ScheduledThreadPoolExecutor(1);
        }
        if (null == mGoogleCheckTask) {
            mGoogleCheckTask = new Runnable() {
                @Override
                public void run() {
                    // Runs on the executor thread. Each run schedules the next one, so the loop
                    // continues for the life of the process.
                    boolean isConnected = testGoogleConnection();
                    boolean before = isGoogleBlocked;
                    if (isConnected) {
                        // 通信OK
                        isGoogleBlocked = false;
                        mConnectFailCount = 0;
                        startGoogleBlockCheck(GOOGLE_CHECK_NORMAL_NEXT_DELAY);
                    } else {
                        // 通信不可
                        mConnectFailCount++;
                        // Example: after failures one and two, the next check runs in 10 s. On the
                        // third failure the state is marked blocked and the delay returns to 300
                        // s, and later failures keep the 300 s delay. A success at any point
                        // clears the count and waits 300 s.
                        int second = GOOGLE_CHECK_RAPID_NEXT_DELAY;    // 再チェックまでの時間
                        if(mConnectFailCount >= GOOGLE_CHECK_BLOCK_DETECT_COUNT){
                            isGoogleBlocked = true;
                            second = GOOGLE_CHECK_NORMAL_NEXT_DELAY;
                        }
                        startGoogleBlockCheck(second);
                    }
                    if (before != isGoogleBlocked) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }
            };
        }
        // aSecond is in seconds. The returned future is kept so isGoogleBlockedIndeed can pull a
        // check that is still queued.
        mGoogleCheckFuture = mExecutor.schedule(mGoogleCheckTask, aSecond, TimeUnit.SECONDS);
    }

    // 確実にgoogle系がブロックされているかどうか。
    public boolean isGoogleBlockedIndeed() {
        // When the cached state says not blocked, it is returned at once without probing.
        boolean oldValue = this.isGoogleBlocked;
        // isGoogleBlocked starts true, so calls made before the first probe (5 s after launch) has
        // finished take this recheck path.
        if (oldValue) {
            // ブロック中と判定されている場合は即時に再チェックする
            if (null == mExecutor) {
                // No executor yet means the periodic check was never started, so this starts the
                // loop with an immediate probe.
                startGoogleBlockCheck(0);
            } else {
                synchronized (this) {
                    // タスクがキューに残っている場合があるので一度削除
                    // Only a check still waiting in the queue is replaced; a running check
                    // schedules its own successor.
                    if (null == mGoogleCheckFuture || mGoogleCheckFuture.isDone()
                            || mExecutor.remove((Runnable) mGoogleCheckFuture)) {
                        // Once the earlier future has completed, or has been pulled from the
                        // queue, this immediate run replaces it and the periodic chain continues
                        // from it.
                        startGoogleBlockCheck(0);
                    }
                }
            }
            // Sleeps the calling thread for 700 ms, then reads the flag whatever the probe has
            // reached. A probe slower than that, up to about 11 s with these timeouts, leaves the
            // previous value of true in place.
            SystemClock.sleep(700); // 再チェックの結果を待つ
            return this.isGoogleBlocked;
        } else {
            return oldValue;
        }
    }


    public void startBatteryStatusReceiver() {
        // The null check means repeated calls register only one receiver.
        if(mBatteryStatusReceiver == null) {
            IntentFilter ifilter = new IntentFilter() ;
            mBatteryStatusReceiver = new BatteryStatusReceiver() ;
            ifilter.addAction(Intent.ACTION_BATTERY_CHANGED) ;
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current
            // battery state as soon as it is registered.
            registerReceiver(mBatteryStatusReceiver, ifilter) ;
        }
    }


    public void stopBatteryStatusReceiver() {
        unregisterReceiver(mBatteryStatusReceiver) ;
        // Clearing the field lets onTerminate skip unregistering and lets
        // startBatteryStatusReceiver register again later.
        mBatteryStatusReceiver = null ;
    }


    public String getPushMessage() {
        return mPushMsg;
    }


    public void setPushMessage(String msg) {
        mPushMsg = msg;
    }


    public Intent getIntent() {
        return mIntent;
    }


    public void setIntent(Intent i) {
        mIntent = i;
    }

    // ライフサイクルフック ----------
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }


    @Override
    public void onActivityDestroyed(Activity activity) {

    }


    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }


    @Override
    public void onActivityStarted(Activity activity) {
        ++started;

    }
    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;

    }
    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;

    }
    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;

    }

    /**
     * True while more starts than stops have been counted. For example, two activities started and
     * one stopped gives 2 > 1, so the app counts as visible.
     */
    public static boolean isApplicationVisible() {
        return started > stopped;
    }

    /**
     * Makes the same comparison for resumes against pauses, so it is true only while some activity
     * is resumed.
     */
    public static boolean isApplicationInForeground() {
        return resumed > paused;
    }

    public void setLifecycleObserver(LifecycleObserver observer) {

        // Observers added here receive process-wide lifecycle events from ProcessLifecycleOwner.
        // removeLifecycleObserver needs the same instance to detach one.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(observer);

    }

    public void removeLifecycleObserver(LifecycleObserver observer) {

        ProcessLifecycleOwner.get().getLifecycle().removeObserver(observer);
    }
}
