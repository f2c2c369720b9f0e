/*
 * Runs a started Android service that connects a Google Play services client with the Activity
 * Recognition API and, once connected, asks for activity updates every 10 seconds, delivered to
 * RecognitionIntentService through a PendingIntent. onCreate builds the client and starts
 * connecting. The connection result arrives later in onConnected, which requests updates, or in
 * onConnectionFailed, which only logs. onStartCommand reconnects when needed or requests updates
 * again when already connected. onDestroy removes updates while still connected and then
 * disconnects. The client and the PendingIntent are static, so every instance of the class shares
 * them, and removal depends on the PendingIntent stored by the last request.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.new_ee;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

/**
 * Activity Recognition(アクティビティ認識)Service
 */
public class ActivityRecognitionService extends Service implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Prefix put before every log message from this service.
	 */
	private static final String TAG = "ActivityRecognitionService: ";

	// Google APIs Client
	private static GoogleApiClient mGoogleApiClient;
	// 認識結果を受け取るサービスへのPendingIntent
	private static PendingIntent pendingIntent;

	public ActivityRecognitionService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null gives binding clients no interface, so the service only works when it is
		// started.
		return null;
	}

	@Override
	public void onCreate() {
		// connect() is asynchronous, so updates are not requested here; they are requested from
		// onConnected once the client is ready.
		LogEx.d(TAG + "onCreate: GoogleAPIに接続する");

		// GoogleApiClientをActivityRecognitionを使用して初期化
		mGoogleApiClient = new GoogleApiClient.Builder(this.getApplicationContext()).addApi(
				ActivityRecognition.API).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();
		// 接続する
		mGoogleApiClient.connect();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogEx.d(TAG + "onStartCommand");

		// Calls the local method below, which only logs and never makes the service a foreground
		// service.
		startForeground();

		// A client still connecting from onCreate is not yet connected, so connect is called
		// again; a connected client requests updates again, which replaces the stored
		// PendingIntent.
		if (!mGoogleApiClient.isConnected()) {
			LogEx.d(TAG + "onStartCommand: GoogleAPIに接続する");
			mGoogleApiClient.connect();
		} else if (mGoogleApiClient.isConnected()) {
			requestActivityUpdates();
		}

		// START_STICKY asks the system to recreate the service after it is killed; the intent
		// passed to onStartCommand is not read.
		return START_STICKY;
	}

	/**
	 * Google APIに接続した際にコールバックされる
	 * 
	 * @param connectionHint
	 *            追加の情報
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		// Runs on every successful connection, including reconnections, so updates are requested
		// again each time.
		LogEx.d(TAG + "onConnected");

		requestActivityUpdates();
	}

	/**
	 * Google APIへの接続を一時停止する場合にコールバックされる
	 * 
	 * @param cause
	 *            原因を示す値
	 */
	@Override
	public void onConnectionSuspended(int cause) {
	}

	/**
	 * Google APIへの接続に失敗した際にコールバックされる
	 * 
	 * @param result
	 *            失敗時の原因の追加情報
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// The failure is only logged; there is no retry and no resolution of the result.
		OGLogUtility.OGLog(TAG + "onConnectionFailed: ConnectionResult: " + result.toString());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		LogEx.d(TAG + "onDestroy");

		// GoogleApiClient破棄
		if (mGoogleApiClient != null) {
			// The API call needs a connected client, so removal is skipped when the connection is
			// already gone.
			if (mGoogleApiClient.isConnected()) {
				removeActivityUpdates();
			}
			mGoogleApiClient.disconnect();
		}

		stopSelf();
	}

	/**
	 * Request activity updates
	 */
	private void requestActivityUpdates() {
		// Recive Callback...
		Intent intent = new Intent(this, RecognitionIntentService.class);
		// Same target class and request code 0 each time, so repeated requests produce an equal
		// PendingIntent; FLAG_MUTABLE lets Play services add the recognition result extras to the
		// intent.
		pendingIntent = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_MUTABLE);

		// 10 * 1000 is the detection interval in milliseconds, 10 seconds; the result callback
		// only logs success or failure.
		ActivityRecognition.ActivityRecognitionApi
				.requestActivityUpdates(mGoogleApiClient, 10 * 1000, pendingIntent).setResultCallback(
						new ResultCallback<Status>() {

							@Override
							public void onResult(Status status) {
								// 処理結果がFailureだったらエラーメッセージを表示する
								if (!status.isSuccess()) {
									LogEx.d(TAG + "requestActivityUpdates: onResult: Failure");
								} else {
									LogEx.d(TAG + "requestActivityUpdates: onResult: Success");
								}
							}
						});
	}

	/**
	 * Remove activity updates
	 */
	private void removeActivityUpdates() {
		// Removes updates for the PendingIntent created by the most recent requestActivityUpdates
		// call.
		ActivityRecognition.ActivityRecognitionApi
				.removeActivityUpdates(mGoogleApiClient, pendingIntent).setResultCallback(
						new ResultCallback<Status>() {

							@Override
							public void onResult(Status status) {
								// 処理結果がFailureだったらエラーメッセージを表示する
								if (!status.isSuccess()) {
									LogEx.d(TAG + "removeActivityUpdates: onResult: Failure");
								} else {
									LogEx.d(TAG + "removeActivityUpdates: onResult: Success");
								}
							}
						});
	}

	/**
	 * フォアグラウンド化は行わず、ログ出力のみ
	 */
	private void startForeground() {
		// Only logs; nothing is shown and Service.startForeground is not called.
		LogEx.d(TAG + "startForeground");
	}

}
