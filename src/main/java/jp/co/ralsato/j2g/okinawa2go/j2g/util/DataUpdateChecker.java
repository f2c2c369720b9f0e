package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

/**
 * コンテンツデータ更新（UpdateDBData.UpdateDataTask）の起動・停止を管理する。
 * Only one update runs at a time. All methods are called on the main thread.
 */
public class DataUpdateChecker {

    /** Called on the main thread when an update ends, whether it finished or was stopped. */
    public static abstract class CompletionHandler {
        public abstract void onCompleted();
    }

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /** The running update, or null. */
    private static UpdateDBData.UpdateDataTask sTask;
    /** An update waiting for its start delay, or null. */
    private static Runnable sPendingStart;
    /** Handlers of the checks that wait for the current update to end. */
    private static final List<CompletionHandler> sCompletionHandlers = new ArrayList<>();
    /** True while the opening screen waits for its own update; its callbacks go only to it then. */
    private static boolean sIsOpeningUpdate;

    /**
     * Starts an update after delayMillis. isBackground is false only for the opening screen's
     * update, which the user watches: it reports progress and skips the slow photo download that
     * background updates do. limit is sent to the server as the number of update log entries to
     * fetch (null: no limit). If an update is already running or waiting, no second one starts and
     * handler is called when that one ends. Offline, the update ends at once.
     */
    public static void checkDataUpdate(Context context, long delayMillis, final boolean isBackground,
                                       final CompletionHandler handler,
                                       final UpdateDBData.ProgressHandler progressHandler,
                                       final String limit) {
        final Context appContext = context.getApplicationContext();
        if (!isBackground) {
            sIsOpeningUpdate = true;
        }
        if (handler != null) {
            // The opening screen's handler is dropped once the screen has cleared the flag.
            sCompletionHandlers.add(isBackground ? handler : new CompletionHandler() {
                @Override
                public void onCompleted() {
                    if (sIsOpeningUpdate) {
                        handler.onCompleted();
                    }
                }
            });
        }
        if (sTask != null || sPendingStart != null) {
            LogEx.d("DataUpdateChecker: checkDataUpdate: already updating");
            return;
        }
        sPendingStart = new Runnable() {
            @Override
            public void run() {
                sPendingStart = null;
                if (!Connectivity.isOnline(appContext)) {
                    LogEx.d("DataUpdateChecker: checkDataUpdate: offline");
                    finish(appContext, false);
                    return;
                }
                startUpdate(appContext, isBackground, progressHandler, limit);
            }
        };
        sHandler.postDelayed(sPendingStart, delayMillis);
    }

    /**
     * Stops the running or waiting update. Returns true if one was running: handler is then called
     * when it has stopped. Returns false (and never calls handler) when nothing was running.
     */
    public static boolean stopUpdating(Context context, CompletionHandler handler) {
        if (sPendingStart != null) {
            sHandler.removeCallbacks(sPendingStart);
            sPendingStart = null;
            finish(context.getApplicationContext(), false);
            return false;
        }
        if (sTask == null) {
            return false;
        }
        if (handler != null) {
            sCompletionHandlers.add(handler);
        }
        // The task checks isCancelled() between its steps and ends through onCancelled.
        sTask.cancel(false);
        return true;
    }

    public static void setOpeningUpdateFlag(boolean isOpeningUpdate) {
        sIsOpeningUpdate = isOpeningUpdate;
    }

    /**
     * Copies the HTML templates of the assets (initialData/web) into the web folder of every
     * language, replacing the ones of the previous app version.
     */
    public static void updateHTMLTemplate(Context context) {
        for (String langCode : context.getResources().getStringArray(R.array.language_list_server)) {
            AppEnvironment env = new AppEnvironment(context);
            env.setLangCode(langCode);
            try {
                copyAssets(context, "initialData/web", new File(env.getHtmlDirPath()));
            } catch (IOException e) {
                OGLogUtility.OGLog(e.toString());
            }
        }
    }

    private static void startUpdate(final Context context, boolean isBackground,
                                    final UpdateDBData.ProgressHandler progressHandler, String limit) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The first update after an install or app update also downloads the maps again.
        boolean isFirstStart = prefs.getInt("keyLastCheckDataUpdateVersion", -1) < getVersionCode(context);
        long lastUpdateDate = prefs.getLong("keyLastCheckDataUpdateDate", 0);

        UpdateDBData.ProgressHandler progress = null;
        if (!isBackground && progressHandler != null) {
            progress = new UpdateDBData.ProgressHandler() {
                @Override
                public void onProgressed(int finishContentsNum, int contentsAllNum, int progressType) {
                    if (sIsOpeningUpdate) {
                        progressHandler.onProgressed(finishContentsNum, contentsAllNum, progressType);
                    }
                }
            };
        }
        UpdateDBData updateDBData = new UpdateDBData(context, progress);
        sTask = updateDBData.new UpdateDataTask(progress, isBackground, isFirstStart, lastUpdateDate, limit) {
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                finish(context, true);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                finish(context, false);
            }
        };
        LogEx.d("DataUpdateChecker: startUpdate: first=" + isFirstStart + " limit=" + limit);
        sTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void finish(Context context, boolean isCompleted) {
        sTask = null;
        if (isCompleted) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putInt("keyLastCheckDataUpdateVersion", getVersionCode(context))
                    .putLong("keyLastCheckDataUpdateDate", System.currentTimeMillis())
                    .apply();
        }
        List<CompletionHandler> handlers = new ArrayList<>(sCompletionHandlers);
        sCompletionHandlers.clear();
        for (CompletionHandler handler : handlers) {
            handler.onCompleted();
        }
    }

    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            OGLogUtility.OGLog(e.toString());
            return 0;
        }
    }

    /**
     * Copies an asset file, or an asset folder with everything in it, to toFile.
     */
    private static void copyAssets(Context context, String assetPath, File toFile) throws IOException {
        String[] children = context.getAssets().list(assetPath);
        if (children != null && children.length > 0) {
            toFile.mkdirs();
            for (String child : children) {
                copyAssets(context, assetPath + "/" + child, new File(toFile, child));
            }
            return;
        }
        try (InputStream in = context.getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(toFile)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
