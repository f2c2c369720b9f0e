/*
 * Handles Parse push messages. onPushReceive drops a message when the push setting is off, and
 * opens the dialog at once while the app is in front. Otherwise it posts a notification, and a tap
 * on it comes back through onPushOpen to the same dialog. startDialog hands the payload to
 * PushNotifyDialogActivity through its static fields before starting it, so those fields must be
 * set before the activity starts.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.dialogactivity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager

import com.parse.ParsePushBroadcastReceiver

import org.json.JSONObject

import jp.co.ralsato.j2g.okinawa2go.ApplicationShare
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.NotificationUtil

/**
 * @description プッシュ通知の受信 (Parse)
 * アプリの画面が前面にあればダイアログを開き, なければ通知を出す. 通知を開くとダイアログへ.
 */
class PushNotifyReceiver : ParsePushBroadcastReceiver() {

    override fun onPushReceive(context: Context, intent: Intent) {
        // プッシュ通知設定がオフ(0以外)なら何もしない
        if (PreferenceManager.getDefaultSharedPreferences(context).getInt("keyParsePush", 0) != 0) {
            return
        }
        // A payload that gives null ends handling here, with nothing shown.
        val data = getPushData(intent) ?: return
        if (ApplicationShare.isApplicationInForeground()) {
            startDialog(context, data, true)
            return
        }
        val alert = data.optString("alert")
        // 通知をタップすると Parse の OPEN が届く
        val channel = getNotificationChannel(context, intent)
        createNotificationChannel(context, channel)
        // The millisecond clock, truncated to Int, serves as both the notification id and the
        // request code. Successive pushes therefore get separate notifications and PendingIntents;
        // two pushes in the same millisecond would share one.
        val id = System.currentTimeMillis().toInt()
        // The broadcast carries the push's own extras, so the tap reaches onPushOpen with the same
        // payload. FLAG_UPDATE_CURRENT refreshes those extras if a request code repeats.
        val open = PendingIntent.getBroadcast(context, id, getContentIntent(intent.extras, context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        NotificationUtil.showNotification(context,
            NotificationUtil().createNotification(context, channel.id, context.getString(R.string.app_name), alert, alert, open), id)
    }

    override fun onPushOpen(context: Context, intent: Intent) {
        // A tap whose payload cannot be read opens nothing.
        startDialog(context, getPushData(intent) ?: return, false)
    }

    private fun startDialog(context: Context, data: JSONObject, foreground: Boolean) {
        // The static fields hold only one push at a time, so each push overwrites the last and the
        // dialog shows the most recent one.
        PushNotifyDialogActivity.foregroundFlg = foreground
        PushNotifyDialogActivity.alert = data.optString("alert")
        PushNotifyDialogActivity.msg = data.optString("msg")
        PushNotifyDialogActivity.screen = data.optString("screen")
        PushNotifyDialogActivity.kbn = data.optString("kbn")
        context.startActivity(Intent(context, PushNotifyDialogActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
