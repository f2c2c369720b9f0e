/*
 * Handles geofence transitions for the high-frequency areas. For each intent it reads the
 * GeofencingEvent, decides between enter and exit from the request ids, waits until the shared
 * GoogleApiClient is connected, then switches the location strategy and posts a debug
 * notification. The client is a static field, built and connected in the first onCreate of the
 * process and reused by every later service instance. IntentService runs onHandleIntent on a
 * single worker thread, so transition events are handled one at a time, in order.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.geofence;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.NotificationUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

public class GeofenceNotifyAreaIntentService extends IntentService {

    protected static final String TAG = "GeofenceNotifyAreaIntentService";

    /**
     * The connection-failure listener below uses this field to show its notification. Because the
     * client is built only once, the field always refers to the instance that built it.
     */
    Context context = this;

    /**
     * API接続用
     */
    static GoogleApiClient mGoogleApiClient;

    public GeofenceNotifyAreaIntentService() {
        super("GeofenceNotifyAreaIntentService");
    }

    @Override
    public void onCreate() {

        // 一度だけ行う
        if (mGoogleApiClient == null) {

            // ApiClientを作成
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.addApi(LocationServices.API);

            builder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {

                    OGLogUtility.OGLog("GeofenceNotifyAreaIntentService" + "onConnectionFailed: ConnectionResult: " + connectionResult.toString());
                    int errorCode = connectionResult.getErrorCode();
                    // The error code from the failed connection is turned into a Google Play
                    // services error notification.
                    GooglePlayServicesUtil.showErrorNotification(errorCode, context);
                }
            });

            builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    LogEx.d("onConnected.");
                }

                @Override
                public void onConnectionSuspended(int i) {
                    LogEx.d(String.format("onConnectionSuspended.:%d", i));
                }
            });

            mGoogleApiClient = builder.build();
            // connect() returns at once and connects in the background; onHandleIntent waits for
            // it before changing strategy.
            mGoogleApiClient.connect();

        }

        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);


        // エラー判定
        if (geofencingEvent.hasError()) {
            LogEx.d(TAG + ":error code:" + geofencingEvent.getErrorCode());
            // A geofencing error ends handling with the current strategy left unchanged.
            return;
        }

        // ログ取得の開始/終了（ENTER、EXIT）
        int transitionType = 1; // EXIT


        // The type starts as exit. If any triggering geofence has a request id ending in "enter",
        // the type becomes enter. So a batch with ids "a_exit" and "b_enter" counts as enter.
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            LogEx.d(TAG + ":" + geofence.toString());

            // 対象のEnterEvent、ExitEventを抽出
            if (geofence.getRequestId().endsWith("enter")) {
                transitionType = 0; // ENTER
            }
        }

        // mGoogleApiClientが接続されるまで待つ
        while (true) {
            // Waits in 10 ms steps for the shared client. If it is neither connected nor connecting,
            // one blocking reconnect is tried and the event is dropped if that fails. An interrupt
            // is only logged and the wait goes on. Later intents queue behind this one.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                OGLogUtility.OGLog(e.toString());
            }
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
                break;
            if (mGoogleApiClient != null && !mGoogleApiClient.isConnecting()
                    && !mGoogleApiClient.blockingConnect().isSuccess()) {
                LogEx.d(TAG + ":GoogleApiClient connection failed.");
                return;
            }
        }


        // ログ取得：EXIT
        if (transitionType != 0) {
            // Exit goes back to the LOW strategy that Start sets; enter raises it to MIDDLE.
            GeofenceNotify.changeAcquisitionLocationStrategy(this, GeofenceNotifyLocationService.ACQUISITION_LOCATION_STRATEGY_LOW);
            LogEx.d(TAG + ":Exit High Interval Area.");
            // The notification text matches the log line, so either can be used to follow
            // transitions.
            NotificationUtil.debugRefreshNotify(this, "Exit High Interval Area.");
        } else {
            // ログ取得：ENTER
            GeofenceNotify.changeAcquisitionLocationStrategy(this, GeofenceNotifyLocationService.ACQUISITION_LOCATION_STRATEGY_MIDDLE);
            LogEx.d(TAG + ":Enter High Interval Area.");
            NotificationUtil.debugRefreshNotify(this, "Enter High Interval Area.");
        }
    }

}
