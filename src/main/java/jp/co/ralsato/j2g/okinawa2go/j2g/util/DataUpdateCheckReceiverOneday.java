/*
 * Daily receiver that runs DataUpdateChecker with the daily limit key, cancels the scheduled
 * update through StartupActivity, and sends the location log. It does this only when the stored
 * previous version code equals the installed one and data has been initialised.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.Date;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.LocationLogUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;
import jp.co.ralsato.j2g.okinawa2go.ui.startup.StartupActivity;

public class DataUpdateCheckReceiverOneday extends AbstractBroadcastReceiver {

  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  // パブリックメソッド

  //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void onReceive(Context context, Intent intent) {
    LogEx.d("DataUpdateCheckReceiverOneday: onReceive: " + new Date().toString());
    PackageManager manager = context.getPackageManager();
    // Stays 0 if the package lookup fails; the test below then passes only if 0 is also the stored
    // value.
    int verCodeCurrent = 0;
    try {
      PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
      verCodeCurrent = info.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      OGLogUtility.OGLog(e.toString());
    }

    // A missing version key reads as -1, so an unrecorded version never matches and all of the
    // daily work is skipped.
    if (PreferenceManager.getDefaultSharedPreferences(context).getInt("keyPrevisousVersionCode", -1) == verCodeCurrent
        && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyIsDataInitialized", false)) {
      LogEx.d("DataUpdateCheckReceiverOneday: onReceive: checkDataUpdate class:" + ActivityTaskStackUtil.getTopClassName(context));
      String limitTimeKey = context.getResources().getString(R.string.app_function_daily_update_limit);
      DataUpdateChecker.checkDataUpdate(context, 0, true, null, null, limitTimeKey);
      // Reached only on the path where the update check was started, so the scheduled update stays
      // in place whenever the conditions above fail.
      StartupActivity.scheduleDataUpdateCancel(context);
      new LocationLogUtil().sendLog(context);
    }
  }
}
