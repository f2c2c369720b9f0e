/*
 * Decides from an incoming broadcast whether the app's background work must be set up again, and
 * if so re-checks services and re-registers the schedulers. Each action is tested on its own and
 * can only set needServiceRestart. Boot completion always sets it, a fresh install of Google Play
 * services sets it, and a replacement of either Google Play services or this app sets it. When the
 * flag ends up true, ServiceUtil.checkAllService runs before the three StartupActivity schedule
 * calls.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Arrays;

import jp.co.ralsato.j2g.okinawa2go.ui.startup.StartupActivity;

/**
 * 再起動通知を受け取るクラス
 *
 * <li>Androidの再起動を受け取る </li>
 * <li>GooglePlayServiceのインストール(アップデート)が完了した際に通知される (特定の状況下のみ) </li>
 * <li>配信アプリがアップデートされた場合の通知を受け取る </li>
 * <li>上記のイベントを受け取ると各種スケジューラの追加を行う </li>
 */
public class BootCompletedReceiver extends AbstractBroadcastReceiver {

    /**
     * 各種処理開始
     */
	@Override
	public void onReceive(Context context, Intent intent) {
        LogEx.d("BootCompletedReceiver:incoming.:action:" + intent.getAction());

        boolean needServiceRestart = false;

        // Android起動完了の受信
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            LogEx.d("BootCompletedReceiver:ACTION_BOOT_COMPLETED");
            needServiceRestart = true;
        }

        // GooglePlayServiceインストールの受信
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            // EXTRA_REPLACING is true when the add is the second half of an update, so only first
            // installs pass here, and the extra reads as false when absent.
            if (!intent.getExtras().getBoolean(Intent.EXTRA_REPLACING)) {
                // The package is found through the uid in the broadcast: getPackagesForUid lists
                // every package sharing that uid, and the check passes if Google Play services is
                // among them.
                int uid = intent.getExtras().getInt(Intent.EXTRA_UID);
                if (Arrays.asList(context.getPackageManager().getPackagesForUid(uid)).contains(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE)) {
                    LogEx.d("BootCompletedReceiver:com.google.android.gms:インストール");
                    needServiceRestart = true;
                }
            }
        }

        // GooglePlayService更新の受信
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            // A removal that keeps data and is marked replacing is the first broadcast of an
            // update, so it is treated as an update rather than an uninstall.
            if (!intent.getExtras().getBoolean(Intent.EXTRA_DATA_REMOVED)) {
                if( intent.getExtras().getBoolean(Intent.EXTRA_REPLACING)) {
                    int uid = intent.getExtras().getInt(Intent.EXTRA_UID);
                    String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
                    // GooglePlayService
                    if (Arrays.asList(packageNames).contains(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE)) {
                        LogEx.d("BootCompletedReceiver:com.google.android.gms:更新");
                        needServiceRestart = true;
                    }
                    // 当アプリ
                    if( Arrays.asList(packageNames).contains(context.getPackageName())) {
                        LogEx.d("BootCompletedReceiver:" + context.getPackageName() + ":更新");
                        needServiceRestart = true;
                    }
                }
            }
        }

        // 一応対応しておく
        if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
            // アプリ追加・削除・更新があった場合に通知されるらしい
            if( intent.getExtras().getBoolean(Intent.EXTRA_REPLACING)) {
                // This branch repeats the two package checks of the removal branch, so a single
                // update can set the flag from both broadcasts, and the work below runs once per
                // broadcast received.
                int uid = intent.getExtras().getInt(Intent.EXTRA_UID);
                String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
                // GooglePlayService
                if (Arrays.asList(packageNames).contains(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE)) {
                    LogEx.d("BootCompletedReceiver:com.google.android.gms:更新");
                    needServiceRestart = true;
                }
                // 当アプリ
                if( Arrays.asList(packageNames).contains(context.getPackageName())) {
                    LogEx.d("BootCompletedReceiver:" + context.getPackageName() + ":更新");
                    needServiceRestart = true;
                }
            }
        }

        // サービス再起動処理
        if(needServiceRestart == true) {
            LogEx.d("BootCompletedReceiver:ServiceRestart.");
            // パーミッション（GPS等)判定
            ServiceUtil.checkAllService(context);
            // スケジューラを追加
            StartupActivity.scheduleDataUpdate(context);
            StartupActivity.scheduleDaliyDataUpdate(context);
            StartupActivity.scheduleSendErrorLog(context);
        }
    }
}
