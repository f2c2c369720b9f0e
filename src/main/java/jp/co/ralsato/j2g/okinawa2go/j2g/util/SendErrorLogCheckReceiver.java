/*
 * Broadcast receiver that uploads the app's stored error log through AppLogUploader. It does this
 * only once the default shared preference "keyIsDataInitialized" is true, meaning the first data
 * fetch has been marked done. Each broadcast first logs the time it was received.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Date;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogUploader;

/**
 * エラーログ送信を行うレシーバクラス
 */
public class SendErrorLogCheckReceiver extends AbstractBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        
        LogEx.d("DataUpdateCheckReceiver: onReceive: " + new Date().toString());

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key reads as false, so broadcasts before the first data fetch do nothing.
		Boolean isDataInited = preference.getBoolean("keyIsDataInitialized", false);

        // データ初回取得済の場合のみ処理を行う
        if (isDataInited) {
        // エラーログを送信する
            final AppLogUploader logUploader = new AppLogUploader();
            // A new uploader is created for each broadcast; the log is read and sent from the
            // given context.
            logUploader.sendErrorLog( context);
        }
	}
}
