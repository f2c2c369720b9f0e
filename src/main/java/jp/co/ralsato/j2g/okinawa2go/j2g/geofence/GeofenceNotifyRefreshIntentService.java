/*
 * Handles geofence transition intents on the IntentService worker thread. For a valid event it
 * refreshes the stored spot information around the location that fired the geofence, limited to
 * the gps_spotinfo_num resource count, and then posts a debug notification.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.NotificationUtil;

/*
 * Geofence通知によるスポット情報更新の処理本体
 */
public class GeofenceNotifyRefreshIntentService extends IntentService {
    protected static final String TAG = "GeofenceNotifyRefreshIntentService";

    public GeofenceNotifyRefreshIntentService() {
        super("GeofenceNotifyRefreshIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {


        // Geofenceから情報を取得
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // An event that reports an error only logs its code and ends, so no spot refresh or
        // notification happens for it.
        if (geofencingEvent.hasError()) {
            // 取得エラー
            LogEx.d(TAG + ":error code:" + geofencingEvent.getErrorCode());
            return;
        }
        GeofenceNotifyUtil.spotInfoUpdates(this,
                geofencingEvent.getTriggeringLocation(), getResources().getInteger(R.integer.gps_spotinfo_num));

        /**
         * 動作確認用のログと通知
         */
        LogEx.d(TAG + ":Geofence Refresh(Geofence)");
        NotificationUtil
                .debugRefreshNotify(this, "Geofence Refresh(Geofence)");

    }

}
