/*
 * On each battery-changed broadcast, stores the level in the application object and logs it with a
 * status label. When the level drops below a configured threshold, it switches off the
 * EmotionalExperience service, and also GPS notify when a resource flag says so. It then rechecks
 * services through ServiceUtil and broadcasts "<package>.LOW_BATTERY_GPS_STOPPED".
 */
package jp.co.ralsato.j2g.okinawa2go;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import jp.co.ralsato.j2g.okinawa2go.j2g.new_ee.DatabaseUtilNewEE;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppSettingUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ServiceUtil;

public class BatteryStatusReceiver extends BroadcastReceiver {

    PendingIntent pendingIntent;
    Intent notifyIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            // A missing extra reads as 0. The status then falls to UNKNOWN, and the level counts
            // as below any positive threshold.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) ;
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0) ;
            String statusString = "UNKNOWN" ;
            // Codes other than the four listed leave "UNKNOWN". The status only feeds the log
            // line.
            switch(status) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    statusString = "CHARGING" ;
                    break ;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    statusString = "DISCHARGING" ;
                    break ;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    statusString = "NOT CHARGING" ;
                    break ;
                case BatteryManager.BATTERY_STATUS_FULL:
                    statusString = "FULL" ;
                    break ;
            }
            ((ApplicationShare)context.getApplicationContext()).setBatteryLevel(level) ;
            // Example: level 42 while charging logs "BATTERY: 42%:    CHARGING", since %3d pads
            // the level to three characters and %12s pads the status to twelve.
            LogEx.d(String.format("BATTERY:%3d%%:%12s", level, statusString));

            // With the resource flag false, only the EmotionalExperience service is checked and
            // switched off. With it true, either service being on triggers the stop, and both are
            // switched off.
            if(!(context.getResources().getBoolean(R.bool.app_function_low_battery_GPS_Notification_Stop))){
                // エモ機能のみで判断

                if(AppSettingUtil.isUseServiceEmotionalExperience(context)) {
                    // Uses a strict less-than: with a threshold of 20, level 20 keeps running and
                    // 19 stops. Because the setting is turned off below, later broadcasts skip
                    // this block until it is turned on again, so the stop runs once per
                    // low-battery event.
                    if (level < context.getResources().getInteger(R.integer.low_battery_GPS_Disabled_Threshold)) {
                        // エモ機能停止
                        DatabaseUtilNewEE.insertTimeLineStop( context);
                        // エモ機能 終了通知
                        notification( context);
                        //エモ設定更新
                        AppSettingUtil.setUseServiceEmotionalExperience( context, false);

                        // The setting is cleared before checkAllService, so the service check
                        // already sees the feature as disabled.
                        ServiceUtil.checkAllService( context);
                        //低残量終了時にブロードキャスト
                        Intent l_intent = new Intent( context.getPackageName() + ".LOW_BATTERY_GPS_STOPPED");
                        // The action is the package name plus ".LOW_BATTERY_GPS_STOPPED", so
                        // listeners must build it the same way.
                        context.sendBroadcast( l_intent);
                    }
                }

            }else {
                // GPS通知も停止対象とする場合
                if(
                        // エモ機能 | GPS通知 が 動作中
                        (AppSettingUtil.isUseServiceGpsNotify(context)
                                ||
                                AppSettingUtil.isUseServiceEmotionalExperience(context))
                        &&
                                // バッテリー残量が規定値以下
                                level < context.getResources().getInteger(R.integer.low_battery_GPS_Disabled_Threshold)
                ){

                    // The timeline stop row is written only when EmotionalExperience was on. If
                    // only GPS notify was active, just the settings change.
                    if(AppSettingUtil.isUseServiceEmotionalExperience(context)){
                        // エモ機能停止
                        DatabaseUtilNewEE.insertTimeLineStop( context);
                    }

                    // エモ機能 GPS通知 の終了通知
                    notification(context);

                    // エモ機能 GPS通知 の使用 ステータスを更新
                    AppSettingUtil.setUseServiceEmotionalExperience(context, false);
                    // Both settings are cleared even if only one service was running.
                    AppSettingUtil.setUseServiceGpsNotify( context, false);

                    ServiceUtil.checkAllService( context);
                    //低残量終了時にブロードキャスト
                    Intent l_intent = new Intent( context.getPackageName() + ".LOW_BATTERY_GPS_STOPPED");
                    context.sendBroadcast( l_intent);
                }


            }
        }
    }
    private void notification(Context context){
    }

}
