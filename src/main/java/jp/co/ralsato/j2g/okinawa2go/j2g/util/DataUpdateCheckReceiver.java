/*
 * Receiver for the periodic update check. Each delivery cancels the loading notification. Once
 * data has been initialised, it runs DataUpdateChecker only while the app is in the foreground and
 * the screen is on, and then sends the location log.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.util.Date;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.LocationLogUtil;

public class DataUpdateCheckReceiver extends AbstractBroadcastReceiver {
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// パブリックメソッド
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public void onReceive(Context context, Intent intent) {
    LogEx.d("DataUpdateCheckReceiver: onReceive: " + new Date().toString());
    NotificationUtil.cancelLoadingNotification(context);
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    boolean isDataInitialized = sp.getBoolean("keyIsDataInitialized", false);
    PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    // When the screen is off, the update check is skipped, but the location log below is still
    // sent.
    boolean isInteractive = powerManager.isScreenOn();
    if (isDataInitialized) {
      // 一定間隔(5分)でのチェック
      if (ActivityTaskStackUtil.isAppForeground(context) && isInteractive) {
        LogEx.d("DataUpdateCheckReceiver: onReceive: checkDataUpdate class:" + ActivityTaskStackUtil.getTopClassName(context));
        String limitTimeKey = context.getResources().getString(R.string.app_function_fiveminits_update_limit);
        // The limit key comes from app_function_fiveminits_update_limit. This is the same call the
        // daily receiver makes with its own key.
        DataUpdateChecker.checkDataUpdate(context, 0, true, null, null, limitTimeKey);
      }
    }
    
    // Runs whenever data is initialised, even when the foreground or screen test above skipped the
    // update.
    if(isDataInitialized){
      new LocationLogUtil().sendLog(context);
    }
  }
}
