/*
 * Receives geofence transition intents and, when the triggering location is precise enough, passes
 * the triggered geofences and that location to GeofenceNotifyUtil.GeofenceNotify. Events that are
 * missing, carry an error, lack a location or are too imprecise are dropped.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.GeofencingEvent;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;

/*
 * Geofence通知の処理本体
 */
public class GeofenceNotifySpotIntentService extends IntentService {
    protected static final String TAG = "GeofenceNotifySpotIntentService";

    public GeofenceNotifySpotIntentService() {
        super("GeofenceNotifySpotIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // Geofenceから情報を取得
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent == null) {
            // 取得失敗
            return;
        }
        if (geofencingEvent.hasError()) {
            // 取得エラー
            LogEx.d(TAG + ":error code:" + geofencingEvent.getErrorCode());
            return;
        }
        int accuracyRadiusLimit = getResources().getInteger(R.integer.gps_proximity_alert_accuuracy_radius);

        // 位置情報を取得
        Location location = geofencingEvent.getTriggeringLocation();

        if(location!=null){
            // Accuracy is a radius in metres and is floored before it is compared with the
            // resource limit. If the limit were 50, an accuracy of 50.9 would floor to 50 and
            // pass, while 51.0 would be rejected.
            if ((int)Math.floor(location.getAccuracy()) > accuracyRadiusLimit){
                LogEx.d("onHandleIntent:accuracy over");
                return;
            }

            // 取得した位置でGeofence通知を行う
            GeofenceNotifyUtil.GeofenceNotify(this, geofencingEvent.getTriggeringGeofences(), location);
        }
    }

}
