/*
 * A started Android service that keeps a Google Play services client connected and, once
 * connected, registers fused location updates delivered to
 * GeofenceNotifyLocationChangeIntentService, using one of three accuracy levels read from default
 * shared preferences. The client sits in a static field so the static addGeofence and
 * removeGeofense methods can register or remove geofences through it, and those calls do nothing
 * until the service has been created and connected. Control runs from onCreate, which builds the
 * client and starts connecting, to onConnected, which replaces any earlier update request and
 * refreshes the spot list. onStartCommand repeats the replacement when already connected.
 * onDestroy removes updates, disconnects and clears the static client.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.geofence;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.NotificationChannelUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.NotificationUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;
import jp.co.ralsato.j2g.okinawa2go.ui.top.TopActivity;

/*
 * Geofence通知用の位置情報更新サービス
 */
public class GeofenceNotifyLocationService extends Service implements
        ConnectionCallbacks, OnConnectionFailedListener {

    /**
     * Prefixed to every log message from this class so its entries can be told apart in the log.
     */
    private static final String TAG = "GeofenceNotifyLocationService: ";

    // 位置情報取得強度の低
    public static final int ACQUISITION_LOCATION_STRATEGY_LOW = 0;

    // 位置情報取得強度の中
    public static final int ACQUISITION_LOCATION_STRATEGY_MIDDLE = 1;

    // 位置情報取得強度の高
    public static final int ACQUISITION_LOCATION_STRATEGY_HIGH = 2;

    // Google APIのインタフェースを取得
    private static GoogleApiClient mGoogleApiClient;

    /**
     * Returning null means clients cannot bind to this service; it runs only when started, and its
     * work is driven by the Play services connection callbacks.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * The client is built on the application context and kept in the static field, so the static
     * geofence methods can reach it; connect() is asynchronous, and the location request is made
     * later in onConnected.
     */
    @Override
    public void onCreate() {
        LogEx.d(TAG + "onCreate: GoogleAPIに接続する");

        // Google APIに位置情報のAPIを指定する
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        //Google APIに接続
        mGoogleApiClient.connect();
    }

    /**
     * Each start re-applies the saved strategy. While the client is still unconnected it only asks
     * to connect and leaves registration to onConnected. Once connected it swaps the old update
     * request for one built from the current preference, so a strategy saved with saveStrategy
     * takes effect on the next start.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        LogEx.d(TAG + "onStartCommand");


        
        //Google APIに接続済みかチェックして未接続なら接続
        if (!mGoogleApiClient.isConnected()) {
            LogEx.d(TAG + "onStartCommand: GoogleAPIに接続する");

            mGoogleApiClient.connect();
        } else if ( mGoogleApiClient.isConnected() ){
            // 接続済みなら位置情報取得設定の変更＋更新する

            // 位置情報更新停止
            removeLocationUpdates();

            //確度を変更
            int strategy = loadStrategy(this);
            LocationRequest locationRequest = changeAcquisitionLocationStrategy(strategy);

            //上記で設定されたParameterを元にしてLocationUpdates
            requestLocationUpdates(locationRequest);

        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and rebuilds and reconnects the client.
        return Service.START_STICKY;
    }

    @Override
    public void onConnected(final Bundle bundle) {
        LogEx.d(TAG + "onConnected");

        Context applicationContext = getApplicationContext();
        // If the client is not connected here, another connect() is issued and registration waits
        // for the next onConnected call.
        if (!mGoogleApiClient.isConnected()) {
            LogEx.d(TAG + "removeLocationUpdates: not isConnected");

            //Google API接続を待って位置情報の更新登録
            mGoogleApiClient.connect();
        } else {
            //位置情報の更新を開始
            //確度を変更
            int strategy = this.loadStrategy(applicationContext);
            // Removing first clears any update request registered earlier with this service's
            // PendingIntent before the new one is added; the spot list is then refreshed with the
            // count from the gps_spotinfo_num resource.
            LocationRequest locationRequest = this
                    .changeAcquisitionLocationStrategy(strategy);

            // 位置情報更新停止
            removeLocationUpdates();

            // 位置情報更新開始
            requestLocationUpdates(locationRequest);

            // 起動時にspotListを更新
            GeofenceNotifyUtil.spotInfoUpdates(applicationContext,
                    applicationContext.getResources().getInteger(R.integer.gps_spotinfo_num));

            /**
             * 動作確認用の通知
             */
            NotificationUtil
                    .debugRefreshNotify(applicationContext,
                            TAG + "GeofenceNotify:Start");
        }
    }

    @Override
    public void onConnectionSuspended(final int i) {
    }

    /**
     * A failed connection is only logged and nothing retries here, so location updates and the
     * static geofence methods stay inactive until a later onStartCommand calls connect() again.
     */
    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        OGLogUtility.OGLog(TAG + "onConnectionFailed: ConnectionResult: " + connectionResult.toString());
    }

    /**
     * Updates are removed only while still connected, because removal needs a live client. The
     * client is then disconnected and the static field cleared, so addGeofence and removeGeofense
     * return early afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        LogEx.d(TAG + "onDestroy");

        /**
         * 動作確認用の通知
         */
        NotificationUtil.debugRefreshNotify(this.getApplicationContext(),
                TAG + "onDestroy");

        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                removeLocationUpdates();
            }

            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }

        this.stopSelf();
    }

    /**
     * 位置情報取得強度の指定
     *
     * @param strategy 位置情報取得強度(ACQUISITION_LOCATION_STRATEGY_LOW,
     *                 ACQUISITION_LOCATION_STRATEGY_MIDDLE,
     *                 ACQUISITION_LOCATION_STRATEGY_HIGH)
     */
    protected void saveStrategy(final Context context, final Integer strategy) {
        // The value is written to the default shared preferences under the same key that
        // loadStrategy reads. apply() updates the in-memory values at once and writes to disk in
        // the background, so a later loadStrategy in this process sees it. Values outside 0 to 2
        // are stored as they are and later select the low settings.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Editorを取得します。
        Editor editor = sharedPreferences.edit();

        // キーと値を追加します。
        editor.putInt("keyGeofenceNotifyStrategy", strategy);

        // 保存します。
        editor.apply();

        LogEx.d(TAG + "saveStrategy: " + strategy);
    }

    /**
     * 現在指定されている位置情報取得強度の取得
     *
     * @return 位置情報取得強度
     */
    protected Integer loadStrategy(final Context context) {

        final int strategy;
        // When no strategy has been saved, the low setting is returned, which gives the least
        // frequent updates.
        final int DEFAULT_STRATEGY = ACQUISITION_LOCATION_STRATEGY_LOW;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        strategy = sharedPreferences.getInt("keyGeofenceNotifyStrategy", DEFAULT_STRATEGY);

        LogEx.d(TAG + "loadStrategy: " + strategy);

        return strategy;
    }

    /**
     * 位置情報取得強度の変更
     */
    protected LocationRequest changeAcquisitionLocationStrategy(
            final int strategy) {

        // Builds a new LocationRequest for the strategy. Higher levels shorten the interval and
        // the minimum displacement; for example, middle halves the low interval from 600000 to
        // 300000 ms and the displacement from 200 to 100 m. Any value other than MIDDLE or HIGH,
        // such as 5 or -1, falls into the default branch and gets the low settings.
        final LocationRequest locationRequest;

        // 位置情報取得の項目を用意
        switch (strategy) {
            case GeofenceNotifyLocationService.ACQUISITION_LOCATION_STRATEGY_LOW:
            default:
                LogEx.d(TAG + "changeAcquisitionLocationStrategy: ACQUISITION_LOCATION_STRATEGY_LOW");
                // 設置登録済みのGeofenceが範囲外に行ったことを検知するためIntervalを短くし、現在値を知るためFastestを設定する
                locationRequest = LocationRequest.create()
                        .setPriority(
                                LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                        // 10分間隔(600000ミリ秒間隔)
                        .setInterval(10 * 60 * 1000)
                        // 1分間隔(60000ミリ秒間隔)
                        .setFastestInterval(1 * 60 * 1000)
                        // 最低移動条件 200m移動すると通知される
                        .setSmallestDisplacement(200);
                break;
            case GeofenceNotifyLocationService.ACQUISITION_LOCATION_STRATEGY_HIGH:
                LogEx.d(TAG + "changeAcquisitionLocationStrategy: ACQUISITION_LOCATION_STRATEGY_HIGH");
                // 設置登録済みのGeofenceが範囲外に行ったことを検知するためIntervalを短くし、現在値を知るためFastestを設定する
                locationRequest = LocationRequest
                        .create()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        // 5秒間隔(5000ミリ秒間隔)
                        .setInterval(5 * 1000)
                        // 1秒間隔(1000ミリ秒間隔)
                        .setFastestInterval(1 * 1000)
                        // 最低移動条件 1m移動すると通知される
                        .setSmallestDisplacement(1);
                break;
            case GeofenceNotifyLocationService.ACQUISITION_LOCATION_STRATEGY_MIDDLE:
                LogEx.d(TAG + "changeAcquisitionLocationStrategy: ACQUISITION_LOCATION_STRATEGY_MIDDLE");
                // 設置登録済みのGeofenceが範囲外に行ったことを検知するためIntervalを短くし、現在値を知るためFastestを設定する
                locationRequest = LocationRequest
                        .create()
                        .setPriority(
                                LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                        // 5分間隔(300000ミリ秒間隔)
                        .setInterval(5 * 60 * 1000)
                        // 1分間隔(60000ミリ秒間隔)
                        .setFastestInterval(1 * 60 * 1000)
                        // 最低移動条件 100m移動すると通知される
                        .setSmallestDisplacement(100);
                break;
        }

        return locationRequest;
    }

    /**
     * Geofenceの追加
     *
     * @param geofenceList  追加するGeofence
     * @param pendingIntent Geofence通知時のPendingIntent
     */
    @SuppressWarnings("unchecked")
    public static void addGeofence(final ArrayList<Geofence> geofenceList,
            final PendingIntent pendingIntent) {

        // These static methods depend on the client held by a running, connected service. With no
        // client the request is dropped silently, and with no connection it is dropped after a log
        // line, so nothing is registered.
        if (mGoogleApiClient == null) {
            return;
        }

        if (!mGoogleApiClient.isConnected()) {
            LogEx.d(TAG + "addGeofence: not connected");
            return;
        }

        // 指定されたGeofenceに対して通知を登録する
        LocationServices.GeofencingApi
                .addGeofences(mGoogleApiClient, geofenceList, pendingIntent)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(final Status status) {
                        // The geofence request is asynchronous; its outcome arrives here and is
                        // only logged, so callers get no signal of failure.
                        if (!status.isSuccess()) {
                            LogEx.d(TAG + "addGeofence: onResult: Failure");
                        } else {
                            LogEx.d(TAG + "addGeofence: onResult: Success");
                        }
                    }
                });
    }

    /**
     * Geofenceの削除
     *
     * @param pendingIntent 削除するGeofenceの属するgroupのpendingIntent
     */
    public static void removeGeofense(final PendingIntent pendingIntent) {

        if (mGoogleApiClient == null) {
            return;
        }

        if (!mGoogleApiClient.isConnected()) {

            LogEx.d(TAG + "removeGeofense: not connected");
            return;
        }

        // A null PendingIntent is rejected before the call because removal identifies the geofence
        // group by that PendingIntent.
        if (pendingIntent == null) {

            LogEx.d(TAG + "removeGeofense: PendingIntent null");
            return;
        }

        // 指定されたGeofenceの通知登録を削除する
        LocationServices.GeofencingApi
                .removeGeofences(mGoogleApiClient, pendingIntent)
                .setResultCallback(new ResultCallback<Status>() {

                    @Override
                    public void onResult(final Status status) {
                        if (!status.isSuccess()) {
                            LogEx.d(TAG
                                    + "removeGeofense: onResult: Failure");
                        } else {
                            LogEx.d(TAG
                                    + "removeGeofense: onResult: Success");
                        }
                    }
                });
    }

    /**
     * 位置情報更新登録
     *
     * @param locationReq 位置情報取得設定
     */
    private void requestLocationUpdates(final LocationRequest locationReq) {
        // The intent targets GeofenceNotifyLocationChangeIntentService with request code 0.
        // removeLocationUpdates builds an identical PendingIntent, which the system treats as the
        // same one, so removal matches this registration. FLAG_MUTABLE lets Play services add the
        // location result to the intent when it delivers an update.
        Intent intent = new Intent(this,
                GeofenceNotifyLocationChangeIntentService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                intent, PendingIntent.FLAG_MUTABLE);
        LocationServices.FusedLocationApi
                .requestLocationUpdates(mGoogleApiClient, locationReq,
                        pendingIntent)
                .setResultCallback(new ResultCallback<Status>() {

                    @Override
                    public void onResult(final Status status) {
                        if (!status.isSuccess()) {
                            LogEx.d(
                                    TAG
                                            + "requestLocationUpdates: onResult: Failure");
                        } else {
                            LogEx.d(
                                    TAG
                                            + "requestLocationUpdates: onResult: Success");
                        }
                    }
                });
    }

    /**
     * 位置情報更新停止
     */
    private void removeLocationUpdates() {
        // With no connection the method returns after logging, so it can be called before
        // connecting has finished.
        if (!mGoogleApiClient.isConnected()) {
            LogEx.d(TAG + "removeLocationUpdates: not isConnected");
            return;
        }

        Intent intent = new Intent(this,
                GeofenceNotifyLocationChangeIntentService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                intent, PendingIntent.FLAG_MUTABLE);
        LocationServices.FusedLocationApi
                .removeLocationUpdates(mGoogleApiClient, pendingIntent)
                .setResultCallback(new ResultCallback<Status>() {

                    @Override
                    public void onResult(final Status status) {
                        if (!status.isSuccess()) {
                            LogEx.d(
                                    TAG
                                            + "removeLocationUpdates: onResult: Failure");
                        } else {
                            LogEx.d(
                                    TAG
                                            + "removeLocationUpdates: onResult: Success");
                        }
                    }
                });
    }

    /**
     * 通知を表示してフォアグラウンドサービスとして動かす
     */
    @SuppressWarnings("deprecation")
    private void startForeground() {
        // Notification id 1 and channel CHANNEL_ID_FOREGROUND_SERVICE identify this foreground
        // notification.
        LogEx.d(TAG + "startForeground");

        // Tapping the notification opens TopActivity. CLEAR_TOP with SINGLE_TOP reuses an existing
        // instance at the top of the task instead of stacking a new one, and NEW_TASK is needed
        // because the intent is started from a service rather than an activity.
        PendingIntent pendingIntent = PendingIntent
                .getActivity(this,
                        0,
                        new Intent(this, TopActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationUtil().createNotification(
                this, NotificationChannelUtil.CHANNEL_ID_FOREGROUND_SERVICE, "Okinawa2Go!",
                "アプリを表示", "", pendingIntent);
        // startForeground attaches the notification to this service and runs the service in the
        // foreground.
        startForeground(1, notification);
    }
}
