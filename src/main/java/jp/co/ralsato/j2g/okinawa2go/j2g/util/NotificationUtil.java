/*
 * Builds and posts status-bar notifications through the system NotificationManager, and manages an
 * ongoing "updating" notification that is posted and cancelled under ID 200. showNotification is
 * the single posting path used here. For request ID 2000 it rotates through five IDs, so that many
 * such notifications can be visible side by side. Any other ID replaces whatever is already posted
 * under it. The rotation counter is a static field shared by every caller in the process.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import jp.co.ralsato.j2g.okinawa2go.R;

/**
 * 通知に関するユーティリティクラス
 *
 */
public class NotificationUtil {
    /**
     * Offset added to request ID 2000, cycling 0 to 4, so posted IDs run 2000, 2001, 2002, 2003,
     * 2004 and then wrap back to 2000, replacing the oldest of the five.
     */
    private static  int notifyIdCycle = 0;

	/**
	 * 通知する
	 *
	 * @param context		コンテキスト
	 * @param notification 	通知のデータ
	 * @param requestId	　　 通知時に使うID
	 */
    public static void showNotification(final Context context,
            final Notification notification, final int requestId) {

    	// If the service lookup yields null, nothing is posted and the call returns silently.
    	final NotificationManager notificationManager =
    	        (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			// Only the exact value 2000 is rotated; for example, 200 from showLoadingNotification
			// is posted as-is, so repeated calls update one notification in place.
			if(requestId == 2000) {
				notificationManager.notify(requestId + notifyIdCycle, notification);
				notifyIdCycle++;
				// Reset after incrementing keeps the offset in 0..4; after the post with offset 4
				// the counter becomes 5 and is set back to 0.
				if (notifyIdCycle >= 5) {
					notifyIdCycle = 0;
				}
			} else
			notificationManager.notify(requestId, notification);
		}
	}

    /**
     * 通知を作成する.
     * @param context コンテキスト
     * @param channelId チャンネルID
     * @param contentTitle タイトル
     * @param contentText 本文
     * @param tickerText ステータスバー掲示用
     * @param contentIntent 通知時に起動すユーザーインテント
     * @return 通知のデータ
     */
    public Notification createNotification(final Context context, final String channelId,
                                           final String contentTitle, final String contentText,
                                           final String tickerText, final PendingIntent contentIntent) {

        final Notification.Builder notificationBuilder;
        // isOreoOrLater returns a constant true, so the channel-aware constructor is always used;
        // channelId must name a channel already registered on API 26+ for the notification to be
        // shown.
        if (isOreoOrLater()) {
            notificationBuilder = new Notification.Builder(context, channelId);
        } else {
            notificationBuilder = new Notification.Builder(context);
        }

	    // Auto-cancel removes the notification when the user taps it, and the shown time is the
	    // moment of building, not of posting.
	    notificationBuilder
                .setSmallIcon(R.drawable.j2g_logo)
	            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setTicker(tickerText)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setAutoCancel(true);

	    return notificationBuilder.build();
    }

    /**
     * 更新中通知を表示する
     * @param context コンテキスト
     */
    public static void showLoadingNotification(final Context context) {

	    final String contentTitle = context.getResources().getString(R.string.app_name);

        final String contentText = context.getString(R.string.data_update_message);

	    // 何もしないPendingIntent生成
        final PendingIntent contentIntent =
                PendingIntent.getActivity(
                        context,
                        200,
                        new Intent(),
                        PendingIntent.FLAG_IMMUTABLE);


        // Same constant-true check as createNotification, so this always uses the
        // foreground-service channel ID from NotificationChannelUtil.
        final Notification.Builder builder;
        if (isOreoOrLater()) {
            builder = new Notification.Builder(context, NotificationChannelUtil.CHANNEL_ID_FOREGROUND_SERVICE);
        } else {
            builder = new Notification.Builder(context);
        }

        builder
                .setSmallIcon(android.R.drawable.ic_popup_sync)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setTicker("")
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent);

	    // Flags are assigned after build(), replacing rather than OR-ing whatever flags the
	    // builder set, so the result is marked only as an ongoing event that the user cannot swipe
	    // away.
	    final Notification notification = builder.build();

	    // 通知を永続化させる
	    notification.flags = Notification.FLAG_ONGOING_EVENT;

        // ID 200 must match the one passed in cancelLoadingNotification, otherwise the ongoing
        // notification could never be removed.
        NotificationUtil.showNotification(
                context, notification, 200
        );
    }

    /**
     * 更新中通知を消す
     * @param context コンテキスト
     */
    public static void cancelLoadingNotification(final Context context) {
        // Same ID 200 that showLoadingNotification posts under; since that notification is
        // ongoing, this is the way it gets removed.
        NotificationUtil.cancelNotification(context, 200);
    }


    /**
     * 通知を消す
     * @param context コンテキスト
     * @param requestCode 通知を消したいIDを指定
     */
    public static void cancelNotification(final Context context, final int requestCode) {
        final NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        //nullでは想定しない
        if(notificationManager != null){
            // Cancelling an ID with nothing posted under it has no effect.
            notificationManager.cancel(requestCode);
	    }
    }

    // デバッグ用（何もしない）
    public static void debugRefreshNotify(final Context context, final String useDebugServer) {
    }

    /**
     * Constant result; both builder branches that test it always take the channel path.
     */
    private static boolean isOreoOrLater() {
        return true;
    }

}
