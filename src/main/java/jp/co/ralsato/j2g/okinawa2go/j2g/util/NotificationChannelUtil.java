/*
 * Registers the app's Android notification channels from a list of seeds, each an id and a title
 * resource. Each seed's id picks the importance and vibration setting. Every channel is hidden on
 * the lock screen and shows no badge, and all are registered in one batch call. DEFAULT lists only
 * the GPS and foreground-service channels, not the info channel.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;

public class NotificationChannelUtil {
	public static final String CHANNEL_ID_INFO = "CHANNEL_ID_0";
	public static final String CHANNEL_ID_GPS_NOTIFY = "CHANNEL_ID_1";
	public static final String CHANNEL_ID_FOREGROUND_SERVICE = "CHANNEL_ID_2";

	public static final ChannelSeed[] DEFAULT = new ChannelSeed[]{
		new ChannelSeed(CHANNEL_ID_GPS_NOTIFY, R.string.notification_channel_gps_notify),
		new ChannelSeed(CHANNEL_ID_FOREGROUND_SERVICE, R.string.notification_channel_service)
	};

	/**
	 * NotificationChannel exists only from API 26, and the annotation adds no runtime check, so
	 * callers must guard the version. Re-registering an existing id may update its name, but
	 * Android keeps the importance chosen when the channel was first created.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static void createDefaultChannels(Context context, ChannelSeed[] channelSeeds) {
		List<NotificationChannel> list = new ArrayList<>();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (ChannelSeed seed : channelSeeds) {
			NotificationChannel channel;
			switch (seed.id) {
				case CHANNEL_ID_GPS_NOTIFY:
					channel = new NotificationChannel(seed.id,
                            context.getString(seed.titleResId),
                            NotificationManager.IMPORTANCE_HIGH);
					channel.enableVibration(true);
					break;
				case CHANNEL_ID_FOREGROUND_SERVICE:
					channel = new NotificationChannel(seed.id,
                            context.getString(seed.titleResId),
                            NotificationManager.IMPORTANCE_LOW);
					channel.enableVibration(false);
					break;
			case CHANNEL_ID_INFO:
					channel = new NotificationChannel(seed.id,
							context.getString(seed.titleResId),
							NotificationManager.IMPORTANCE_DEFAULT);
					channel.enableVibration(true);
					break;
				// Unknown ids fall back to default importance with vibration, the same as the info
				// channel.
				default:
					channel = new NotificationChannel(seed.id,
                            context.getString(seed.titleResId),
                            NotificationManager.IMPORTANCE_DEFAULT);
					channel.enableVibration(true);

			}
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			list.add(channel);
		}
		// When the service is unavailable, the built channels are discarded without error.
		if (notificationManager != null) {
			notificationManager.createNotificationChannels(list);
		}
	}

	public static class ChannelSeed {
		final String id;
		final int titleResId;

		/**
		 * Package-private, so only code in this package can build seeds beyond DEFAULT.
		 */
		ChannelSeed(String id, int titleResId) {
			this.id = id;
			this.titleResId = titleResId;
		}
	}
}
