/*
 * Runs the app's splash screen: it records the window size, marks the app as booting and starts
 * InitializeTask on a background thread, which either builds the data environment on first run or
 * updates it afterwards. On success, checkFetchData either starts a data fetch (waiting for it, or
 * leaving it to run in the background) or simply waits two seconds, and gotoNextActivity then
 * saves a default launcher list and opens TopActivity. progressTaskState records which phase is
 * running so that onDestroy stops the right work. Initialization progress and DB-update progress
 * share one progress bar, each scaled into its own band. A failed initialization ends in a dialog
 * that finishes the activity.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.opening;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import jp.co.ralsato.j2g.okinawa2go.ApplicationShare;
import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DataUpdateChecker;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.InitializeData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.NotificationChannelUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ServiceUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.UpdateDBData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.toplauncher.LauncherItem;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.toplauncher.LauncherItemDataUtil;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.top.TopActivity;

public class OpeningActivity extends BaseActivity {
    ProgressBar progressBarLoading;
    TextView textViewMessage;

    // 初期化処理が占める経過率の割合
    static float mProgressRateInitialize;
    /**
     * Scale for non-update-log DB progress in progressUpdateDB, which pairs it with offset 98, so
     * those types only move the bar from 98 to 100; for example 50 of 100 gives 50 * 0.02 + 98 =
     * 99.
     */
    final static float PROGRESS_RATE_RSS = 0.02f;
    /**
     * Set to true on the background thread when no earlier initialization is recorded. It is then
     * read on the UI thread to pick the dialog title and the start offset of update-log progress.
     */
    boolean isInitialize;

    /**
     * Phase values for progressTaskState, which starts as IDLE (0) by field default and is read
     * only by onDestroy.
     */
    final static int PROGRESS_TASK_IDLE = 0;
    final static int PROGRESS_TASK_INITIALIZING = 1;
    final static int PROGRESS_TASK_DBUPDATING = 2;

    int progressTaskState;
    // 初期化用AsyncTask
    InitializeTask initTask;

    /**
     * 画面のセットアップ
     */
    @Override
    protected void setupView() {
        super.setupView();
        setContentView(R.layout.activity_opening);

        final ApplicationShare applicationShare = (ApplicationShare)getApplication();
        final View rootView = findViewById(R.id.activity_opening_root);
        // リスナのセット(ビューのレイアウト完了後)
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = rootView.getWidth();
                int height = rootView.getHeight();
                applicationShare.setAppArea(width, height);
                LogEx.d("AppArea(h:" + height + "w:" + width + ")");
            }
        });

        textViewMessage = (TextView)findViewById(R.id.textViewMessage);
        progressBarLoading = (ProgressBar)findViewById(R.id.progressBarLoading);
        // Stays indeterminate until a progress callback reports a non-zero max.
        progressBarLoading.setIndeterminate(true);
        progressBarLoading.setSecondaryProgress(100);

        // 起動フラグON
        SharedPreferences.Editor edit = getPrefs().edit();
        // Nothing in this class sets this flag back to false.
        edit.putBoolean("keyIsAppBooting", true);
        edit.apply();

        // バックグラウンド更新ではなく、起動時にデータ更新を行う場合
        if (!getResources().getBoolean(R.bool.app_function_system_background_update) && getResources().getBoolean(R.bool.app_function_system_startup_update)) {
            // フェッチ時の初期化の割合少
            mProgressRateInitialize = 0.1f;
        }else{
            // データ更新がない時の初期化の割合
            mProgressRateInitialize = 0.98f;
        }

        // mProgressRateInitialize must already be set here, because initialization progress
        // callbacks use it. It is 0.1 only when data is updated at startup in the foreground,
        // leaving the 10% to 98% band for the update log; otherwise initialization fills up to
        // 98%.
        doInitialProcess();
        return;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the worker thread, and onCancelled then also cancels
        // initializeData.
        if (progressTaskState == PROGRESS_TASK_INITIALIZING) {
            initTask.cancel(true);
            // Only the first-run initializer is stopped part-way (it runs again on the next start,
            // since keyIsDataInitialized stays false); an update must finish.
            if (isInitialize && initTask.initializeData != null) {
                initTask.initializeData.cancel();
            }
        }else if(progressTaskState == PROGRESS_TASK_DBUPDATING){
            // Only a foreground startup update is stopped here, and no completion handler is
            // passed, so no further fetch or navigation is started from a screen that is gone. A
            // background update keeps running.
            if (!getResources().getBoolean(R.bool.app_function_system_background_update)) {
                DataUpdateChecker.setOpeningUpdateFlag(false);
                DataUpdateChecker.stopUpdating(getApplicationContext(), null);
            }
        }
    }
    /**
     * 初期処理
     */
    protected void doInitialProcess() {
        // An AsyncTask instance can be executed only once, so each call builds a new one.
        initTask = new InitializeTask();
        progressTaskState = PROGRESS_TASK_INITIALIZING;
        // The thread pool lets this run alongside other AsyncTasks instead of queueing behind them
        // on the serial executor.
        initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    /**
     * データフェッチのチェック
     */
    protected void checkFetchData() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The default -1 stays below any version, so a missing key always refreshes the HTML
        // template. If the package lookup fails, nowVersion stays 0 and -1 < 0 still triggers it.
        // This method only reads the key and never writes it.
        int lastVersion = pref.getInt("keyLastCheckDataUpdateVersion", -1);
        int nowVersion = 0;
        try {
            PackageManager pm = getPackageManager();
            nowVersion = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            OGLogUtility.OGLog(e.toString());
        }
        if (lastVersion < nowVersion) {
            // バージョンが異なる場合はHTMLテンプレートも更新
            DataUpdateChecker.updateHTMLTemplate(this);
        }

        // There are three cases. Startup update with background update fetches at once. Startup
        // update without background update first stops any running update. No startup update just
        // waits two seconds.
        if (getResources().getBoolean(R.bool.app_function_system_startup_update)) {
            if (getResources().getBoolean(R.bool.app_function_system_background_update)) {
                doFetchData();
            }else{
                // 実行中の更新を停止してからフェッチする
                if (!DataUpdateChecker.stopUpdating(getApplicationContext(), new DataUpdateChecker.CompletionHandler() {
                    @Override
                    public void onCompleted() {
                        doFetchData();
                    }
                })) {
                    // When stopUpdating returns false the fetch starts here; otherwise it is left
                    // to the onCompleted handler above, so it is started once either way.
                    doFetchData();
                }
            }
        } else {
            // 起動時のデータ更新が不要な場合は、少し待ってから次画面へ
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // Keeps the splash visible for 2000 ms. An interrupt is ignored and
                        // navigation still follows.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);

                    // onPostExecute runs on the UI thread, so the views can be touched here.
                    gotoNextActivity();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            return;
        }
    }
    /**
     * データフェッチ開始
     */
    protected void doFetchData() {
        // Switching the state means onDestroy now stops the update instead of cancelling initTask.
        progressTaskState = PROGRESS_TASK_DBUPDATING;
        if (getResources().getBoolean(R.bool.app_function_system_background_update)) {
            // バックグラウンドで更新処理起動
            DataUpdateChecker.checkDataUpdate(this, 0L, true, null, null, null);

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Thread.sleep(2000);/*ちょっと待つ*/
                    } catch (InterruptedException e) {
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);

                    gotoNextActivity();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            return;
        } else {
            // 更新完了後に次画面へ
            DataUpdateChecker.checkDataUpdate(this, getResources().getInteger(R.integer.opening_display_wait), false, new DataUpdateChecker.CompletionHandler() {
                @Override
                public void onCompleted() {
                    gotoNextActivity();
                }
            }, new UpdateDBData.ProgressHandler() {
                @Override
                public void onProgressed(int progress, int max, int type) {
                    progressUpdateDB(progress, max, type);
                }
            }, null);
        }
    }
    /**
     * 次画面へ
     */
    protected void gotoNextActivity() {
        // 100%
        progressBarLoading.setIndeterminate(false);
        // Forces the bar to full whatever the last reported progress was.
        progressBarLoading.setProgress(100);

        // 一番最初のランチャーを保存
        applyTopLauncherItemConfig();

        // 更新チェックを終了
        DataUpdateChecker.setOpeningUpdateFlag(false);
        // TopActivityへ
        if (!isFinishing()) {
            // Skips navigation when the activity is already finishing.
            Intent launchIntent = getIntent();
            Intent intent = new Intent(this, TopActivity.class);

            ApplicationShare applicationShare = (ApplicationShare)getApplicationContext();
            applicationShare.startBatteryStatusReceiver();

            // Copies every extra of the launching intent, so TopActivity receives what opened the
            // app.
            intent.putExtras(launchIntent);
            startActivity(intent);
            isSuppressGotoBackgroundLog = true;
            this.finish();
        }
    }
    /**
     * 進捗表示(データ初期化)
     *
     * @param progress
     * @param max
     */
    protected void progressInitialize(final int progress, final int max) {
        if (max != 0) {
            // The integer division runs before the float scaling, so the percentage is truncated
            // first. For example, progress 3 of max 7 with rate 0.1 gives 300 / 7 = 42, then 4.2,
            // then 4. A max of 0 skips the division and switches to indeterminate instead.
            final int newProgress = (int) ((progress * 100 / max) * mProgressRateInitialize);
            // This method is called from the InitializeTask worker thread, so the view updates are
            // posted to the UI thread.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBarLoading.setProgress(newProgress);
                    progressBarLoading.setIndeterminate(false);
                }
            });
            LogEx.d("Initialize Progress:" + newProgress + "(" + progress + "/" + max + ")");
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBarLoading.setIndeterminate(true);
                }
            });
        }

    }

    /**
     * 進捗表示(DB更新)
     *
     * @param progress
     * @param max
     * @param type
     */
    protected void progressUpdateDB(int progress, int max, int type) {
        // width: 進捗の上限, offset: 開始位置, rate: 割合
        int width = 100;
        // Defaults for every type except the update log: the band is 98 to 100 and the cap is 100.
        int offset = 98;
        float rate = PROGRESS_RATE_RSS;
        // 更新ログの場合は98%までとし、初期化済みの分を開始位置にする
        if (type == UpdateDBData.PROGRESS_TYPE_UPDATELOG) {
            width = 98;
            if (isInitialize) {
                // The update log continues where initialization stopped. For example, with
                // mProgressRateInitialize 0.1, offset is 10 and rate is 0.88, so 50 of 100 gives
                // 50 * 0.88 + 10 = 54.
                rate = 0.98f - mProgressRateInitialize;
                offset = (int) (100.0f * mProgressRateInitialize);
            } else {
                // Without a first-run initialization, the update log uses the whole 0 to 98 band.
                rate = 0.98f;
                offset = 0;
            }
        }
        float prog = 100.0f;
        if (max != 0) {
            // Truncated by the same integer division as progressInitialize. A max of 0 leaves prog
            // at 100, which the cap below lowers to 98 for the update log.
            prog = (progress * 100 / max) * rate + offset;
        }
        // Keeps the bar from passing 98% for update-log progress, leaving the rest to
        // gotoNextActivity.
        if (prog > width) {
            prog = width;
        }

        // This touches the views directly, so callers must be on the UI thread.
        progressBarLoading.setIndeterminate(false);
        progressBarLoading.setProgress((int)prog);
        LogEx.d("Progress:" + prog + "(" + progress + "/" + max + ")");
    }

    /**
     * Databaseアップグレードエラーダイアログ
     */
    private void databaseUpgradeErrorDialog() {
        // ダイアログ表示
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("本体の空き容量を増やしてからもう一度立ち上げてください。");
        // The title depends on whether this was a first-run initialization or an update of
        // existing data.
        if (isInitialize) {
            builder.setTitle("データベースの初期化に失敗しました。");
        } else {
            builder.setTitle("データベースのアップグレードに失敗しました。");
        }
        builder.setNegativeButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Confirming closes the dialog and finishes the activity without going to
                        // TopActivity.
                        dialog.cancel();
                        // アプリ終了
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        /*setCanceledOnTouchOutside(false)により画面外をタッチしてもダイアログが閉じなくなる*/
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }
    /**
     * Database破損ダイアログ
     */
    private void databaseRestoreDialog() {
        // ダイアログ表示
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Shown when initialization failed with InitializeData.restoreflg set.
        builder.setTitle("データベース破損");
        builder.setMessage("データに不整合が発生し、データベースが破損しました。データベースを初期化します。アプリケーションをもう一度立ち上げてください。");
        builder.setNegativeButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // アプリ終了
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        /*setCanceledOnTouchOutside(false)により画面外をタッチしてもダイアログが閉じなくなる*/
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * 最初のLauncherの設定反映(保存済みの設定が無い場合)
     */
    protected void applyTopLauncherItemConfig() {
        // 保存済みのJSONが存在しない場合
        String keyName = LauncherItemDataUtil.getLauncherItemPrefKey(this);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored empty string counts as no saved configuration, the same as a missing key.
        if (!pref.contains(keyName) || pref.getString(keyName, "").length() == 0) {
            SharedPreferences.Editor edit = pref.edit();

            // 全アイテムを登録済みにする
            for(LauncherItem item:LauncherItemDataUtil.getLauncherItemList(this, true)) {
                LauncherItemDataUtil.updateRegistered(this, item, true);
            }
            String json = LauncherItemDataUtil.toJSONObjectFromLauncherItemArray(LauncherItemDataUtil.getLauncherItemList(this, false, true));

            LogEx.d("JSON: " + json);
            edit.putString(keyName, json);
            edit.apply();
        }
    }
    //------------------------------------------------------------------------------------------
    //
    // 初期化タスク
    //
    //------------------------------------------------------------------------------------------
    protected class InitializeTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Kept as a field so that onDestroy and onCancelled can reach the running InitializeData.
         */
        InitializeData initializeData;
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ret;
            // Runs on the worker thread. The flag is written only in onPostExecute after a true
            // result.
            if (getPrefs().getBoolean("keyIsDataInitialized", false) == false) {
                // 初回起動時は初期化
                isInitialize = true;

                initializeData = new InitializeData(OpeningActivity.this, new InitializeData.ProgressHandler() {
                    @Override
                    public void onProgressed(int progress, int max) {
                        progressInitialize(progress, max);
                    }
                });
                // Both branches report progress through progressInitialize. A false return leads
                // to one of the error dialogs.
                ret = initializeData.initializeEnvironment();
            } else {
                // 初期化済みの場合は更新
                initializeData = new InitializeData(OpeningActivity.this, new InitializeData.ProgressHandler() {
                    @Override
                    public void onProgressed(int progress, int max) {
                        progressInitialize(progress, max);
                    }
                });
                ret = initializeData.updateEnvironment();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The flag is written with commit() before anything else, only when the result is
            // true. A failed first run therefore initializes again on the next start.
            if (result) {
                SharedPreferences.Editor edit = getPrefs().edit();
                edit.putBoolean("keyIsDataInitialized", true);
                edit.commit();
            }
            // The notification channels and the GPS notification restart happen whether or not
            // initialization succeeded.
            NotificationChannelUtil.createDefaultChannels(OpeningActivity.this, NotificationChannelUtil.DEFAULT);
            ServiceUtil.restartGpsNotify(getApplicationContext());

            // The static InitializeData.restoreflg decides between the corruption dialog and the
            // plain failure dialog.
            if (result == false) {
                if (InitializeData.restoreflg == true) {
                    databaseRestoreDialog();
                } else {
                    databaseUpgradeErrorDialog();
                }
            } else {
                // データフェッチ開始
                checkFetchData();
            }
        }

        // キャンセル
        @Override
        protected void onCancelled() {
            super.onCancelled();

            // initializeData may also be cancelled directly by onDestroy. Both calls go to the
            // same object.
            if (initializeData != null) {
                initializeData.cancel();
            }
        }
    }
    /**
     * These overrides return fixed identifiers for this screen: function 0, screen 2000 and data
     * type 0.
     */
    @Override
    public int getFunctionID() {
        return 0;
    }
    @Override
    public int getScreenID() {
        return 2000;
    }
    @Override
    public int getDataType() {
        return 0;
    }
}
