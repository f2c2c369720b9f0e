/*
 * Acts as the launch screen: it stores the default language if the saved default index is out of
 * range, registers the periodic data-update, daily data-update and error-log alarms, and resets
 * the launcher tab. It then applies the device locale, starts a logging session, logs an
 * activation record, hands over to RestartAppActivity and finishes. The static helpers work with
 * any Context. Each builds a broadcast PendingIntent with request code 0 for its own receiver
 * class, which keeps the three alarms distinct. scheduleDataUpdateCancel rebuilds the two update
 * intents to cancel those alarms.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.startup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import jp.co.ralsato.j2g.okinawa2go.ApplicationShare;
import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DataUpdateCheckReceiver;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DataUpdateCheckReceiverOneday;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.InAppLocaleUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.SendErrorLogCheckReceiver;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.restartapp.RestartAppActivity;

public class StartupActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApplicationShare appShare = (ApplicationShare) this.getApplicationContext();
        // Writes the default language only when mDefaltLocaleIndex is at or past the length of
        // mLangListIdentifier, e.g. index 5 with a list of 5 entries; apply() saves in the
        // background.
        if (appShare.mLangListIdentifier.length <= appShare.mDefaltLocaleIndex) {
            SharedPreferences.Editor prefsEditor = getPrefs().edit();
            prefsEditor.putInt("keyAppSettingAppLanguage", appShare.mDefaltLocaleIndex);
            prefsEditor.putString("keyLocaleChangerLanguage", appShare.mDefaltLocale.toString());
            prefsEditor.apply();
        }

        // Setting an alarm with an equal PendingIntent replaces the earlier one, so running these
        // on every launch does not stack duplicate alarms.
        scheduleDataUpdate(StartupActivity.this);
        scheduleDaliyDataUpdate(StartupActivity.this);
        scheduleSendErrorLog(StartupActivity.this);

        resetTopPageIndex(StartupActivity.this);

        InAppLocaleUtil.setAppLocale(this, Locale.getDefault());

        // The session is started before the first log call so the activation record below, with
        // mode 1 and the fixed IDs returned by the getters at the end of this class, falls inside
        // it.
        AppLogger.getInstance(this).startSession();

        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put(AppLogger.APP_ACTIVE_MODE, Integer.toString(1));
        AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 0, 3, getDataType(), 0, null, paramMap);

        Intent intent = new Intent(this, RestartAppActivity.class);
        // The static flag is set before startActivity so it is already true when
        // RestartAppActivity starts; finish() takes this screen off the back stack.
        RestartAppActivity.isRestartApp = true;
        startActivity(intent);
        finish();
    }


    /**
     * ランチャー画面表示タブ情報リセット処理
     * @param context
     */
    public static void resetTopPageIndex(Context context) {
        // Tab 1 when the map-shortcut flag is on, otherwise tab 0; commit() writes synchronously,
        // so the value is stored before this returns.
        SharedPreferences.Editor prefsEditor = getPrefs(context).edit();
        if (context.getResources().getBoolean(R.bool.app_function_contents_map_shortcut)) {
            prefsEditor.putInt("keyTopLauncherPageIndex", 1);
        } else {
            prefsEditor.putInt("keyTopLauncherPageIndex", 0);
        }
        prefsEditor.commit();
    }


    /**
     * データ更新チェック
     * @param context
     */
    public static void scheduleDataUpdate(Context context) {
        // タイマー生成
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, DataUpdateCheckReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        Resources res = context.getResources();
        int interval = res.getInteger(R.integer.data_update_check_interval);

        // タイマー指定
        if (alarmManager != null) {
            // The interval resource is taken as milliseconds on the elapsed-time clock, so the
            // first check fires one full interval from now and wakes the device if it sleeps.
            long firstTime = SystemClock.elapsedRealtime() + interval;
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, interval, pendingIntent);
        }
    }

    /**
     * 毎日データ更新チェックする処理(翌日01:00-05:00の間でランダム時刻)
     * @param context
     */
    public static void scheduleDaliyDataUpdate(Context context) {
        // タイマー生成
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Random r = new Random();

        Intent intent = new Intent(context, DataUpdateCheckReceiverOneday.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // Example: called at 22:30, the date moves to tomorrow at 01:00:00; an offset of 7200 s
        // gives 03:00:00 and the largest offset, 14399 s, gives 04:59:59. Milliseconds keep the
        // current value.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.DATE, 1);

        cal.set(Calendar.HOUR_OF_DAY,1);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        // 翌日01:00から4時間(14400秒)以内のランダム時刻
        int randomOffsetSeconds = r.nextInt(14400);
        cal.add(Calendar.SECOND , randomOffsetSeconds);
        LogEx.d("scheduleDaliyDataUpdate:NextUpdate:"+DateFormat.format("yyyy/MM/dd kk:mm:ss",cal));


        long nextcheck = cal.getTimeInMillis();

        // タイマー指定
        if (alarmManager != null) {
            // set() fires once; in this class it is re-armed only by the next call from onCreate.
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextcheck, pendingIntent);
        }
    }

    public static void scheduleDataUpdateCancel(Context context) {
        // タイマー生成
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            // 定期データ取得をキャンセル
            Intent cancelIntent = new Intent(context, DataUpdateCheckReceiver.class);
            PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(
                    context, 0, cancelIntent, PendingIntent.FLAG_IMMUTABLE);
            // Both the PendingIntent token and its alarm are cancelled; the intent must match the
            // one built in scheduleDataUpdate (same receiver class, request code 0) for the alarm
            // to be found.
            cancelPendingIntent.cancel();
            alarmManager.cancel(cancelPendingIntent);

            Intent cancelIntentoneday = new Intent(context, DataUpdateCheckReceiverOneday.class);
            PendingIntent cancelPendingIntentoneday = PendingIntent.getBroadcast(
                    context, 0, cancelIntentoneday, PendingIntent.FLAG_IMMUTABLE);
            cancelPendingIntentoneday.cancel();
            alarmManager.cancel(cancelPendingIntentoneday);

        }
    }

    public static void scheduleSendErrorLog(Context context) {
        // タイマー生成
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, SendErrorLogCheckReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        Resources res = context.getResources();
        int interval = res.getInteger(R.integer.send_error_log_check_interval);

        // タイマー指定
        long firstTime = SystemClock.elapsedRealtime() + interval;
        if (alarmManager != null) {
            // Unlike the update alarm, ELAPSED_REALTIME does not wake the device; an alarm that
            // comes due while asleep is delivered at the next wake-up.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime, interval, pendingIntent);
        }
    }

    /**
     * Fixed identifiers passed to AppLogger.log in onCreate.
     */
    @Override
    public int getFunctionID() {
        return 0;
    }

    @Override
    public int getScreenID() {
        return 0;
    }

    @Override
    public int getDataType() {
        return 9;
    }
}
