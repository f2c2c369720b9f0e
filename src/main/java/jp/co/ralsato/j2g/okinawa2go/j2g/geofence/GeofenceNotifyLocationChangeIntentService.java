/*
 * Handles fused-location updates delivered as intents. When an intent carries a Location under
 * KEY_LOCATION_CHANGED, it asks GeofenceNotifyUtil to re-evaluate the area filters. It refreshes
 * nearby spot info when the distance check passes, then posts a debug notification and logs the
 * fix. The location is stored in the database only when the GDPR resource flag is true and
 * restrictLogsForGDPR returns false. Intents without that extra are ignored.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.geofence;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderApi;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DatabaseUtilLocation;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.NotificationUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.RestrictLogsForGDPR;

public class GeofenceNotifyLocationChangeIntentService extends IntentService {

    static final String TAG = "GeofenceNotifyLocationChangeIntentService: ";

    public GeofenceNotifyLocationChangeIntentService(){
        super( "GeofenceNotifyLocationChangeIntentService" );
    }

    @Override
    protected void onHandleIntent( final Intent intent ) {
        // システム コンテキストの取得
        Context context = this.getApplicationContext();

        Location location;
        // An intent without this extra skips everything below: no refresh, no notification, no
        // storage.
        if ( intent.hasExtra( FusedLocationProviderApi.KEY_LOCATION_CHANGED ) ) {
            // 位置情報の取得
            location = ( Location )intent.getParcelableExtra( FusedLocationProviderApi.KEY_LOCATION_CHANGED );

            // エリア再構成判定
            GeofenceNotifyUtil.GeofenceFilterRefresh(context, location);

            // 移動距離がしきい値を超えたら周辺スポット情報を再更新
            if (GeofenceNotifyUtil.isRefreshDistance(location)) {
                // The number of spots asked for comes from the gps_spotinfo_num integer resource.
                GeofenceNotifyUtil.spotInfoUpdates(context, location, getResources().getInteger(R.integer.gps_spotinfo_num));
                NotificationUtil.debugRefreshNotify(context, "GeofenceNotifyLocationChangeIntentService: Geofence Refresh(Distance)");
            }

            // Each fix is shown as latitude, longitude and accuracy, whether or not it triggered a
            // refresh.
            NotificationUtil.debugRefreshNotify(context, "Geofence:Location Changed:"+  location.getLatitude() + ", " +  location.getLongitude() + ", " +  location.getAccuracy());
            LogEx.d(TAG + "onHandleIntent: Geofence:Location Changed" +  location.getLatitude() + ", " +  location.getLongitude() + ", " +  location.getAccuracy());
            //-----------------------------------------------------------------------
            // GDPR対応
            //-----------------------------------------------------------------------
            if (getResources().getBoolean(R.bool.logRestrictForGDPR)) {
                // 取得位置情報をDBに蓄積する
                LogEx.d(TAG +  "onHandleIntent: RestrictLogsForGDPR: =============");
                // A true result from restrictLogsForGDPR skips storing. When the resource flag is
                // false, this service never stores locations at all.
                if (!RestrictLogsForGDPR.restrictLogsForGDPR(context)) {
                    DatabaseUtilLocation.setLocation(new AppEnvironment(context), location);
                }
            }

        }
    }
}
