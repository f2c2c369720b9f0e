/*
 * Handles the intents sent by the activity recognition PendingIntent on IntentService's worker
 * thread. Intents without a recognition result are ignored. For the others it builds a text of
 * every probable activity with its confidence, posts it as a debug notification, and hands the
 * full result to DatabaseUtilNewEE.setActivity for storage.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.new_ee;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.NotificationUtil;

/**
 * アクティビティからの通知を受け取るインテントサービス
 */
public class RecognitionIntentService extends IntentService {

	/**
	 * Prefix put before every log message from this service.
	 */
	private static final String TAG = "RecognitionIntentService: ";

	/** コンストラクタ. */
	public RecognitionIntentService() {
		// The name given to IntentService's worker thread.
		super("RecognitionIntentService");
	}

	/**
	 * アクティビティからのインテントを処理する
	 *
	 * @param intent
	 *            アクティビティからのインテント
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();

		// アクティビティ結果がなければ無視。
		if (!ActivityRecognitionResult.hasResult(intent)) {
			// Intents that carry no recognition result are only logged, and nothing is stored.
			LogEx.d(TAG + "onHandleIntent: RecognitionIntentService:no result.");
			return;
		}
		// アクティビティ結果を取得。
		ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);


		// 各アクティビティの信頼度を文字列にまとめる。
		String confidenceSummary = "";
		// Builds text such as "車で移動中:80% 待機中:20% " from the probable activities.
		for (DetectedActivity activity : result.getProbableActivities()) {
			String name = getTypeName(activity.getType());
			// A type missing from getTypeName makes name null, which appears as "null" in the
			// text.
			confidenceSummary += name + ":" + activity.getConfidence() + "% ";
		}

		//DEBUG
		 notification(confidenceSummary);

		//行動データベースに書き込み
		DatabaseUtilNewEE.setActivity(context, result);

	}

	/**
	 * 通知。
	 *
	 * @param message
	 *            通知する文字列
	 */
	private void notification(String message) {
		// コンテキスト。
		Context context = getApplicationContext();

		// 通知。
		LogEx.d(TAG + "notification: " + message);
		// Each result refreshes the debug notification with the latest text.
		NotificationUtil.debugRefreshNotify(context, message);
	}

	/**
	 * Maps each listed activity type to a Japanese label and returns null for any other type.
	 */
	private String getTypeName(int type) {

		// アクティビティの種類。
		String name = null;

		// アクティビティ種類により処理分岐。
		switch (type) {
			case DetectedActivity.IN_VEHICLE:
				name = "車で移動中";
				break;
			case DetectedActivity.ON_BICYCLE:
				name = "自転車で移動中";
				break;
			case DetectedActivity.ON_FOOT:
				name = "足で移動中";
				break;
			case DetectedActivity.STILL:
				name = "待機中";
				break;
			case DetectedActivity.UNKNOWN:
				name = "不明";
				break;
			case DetectedActivity.TILTING:
				name = "デバイスが傾き中";
				break;
			case DetectedActivity.WALKING:
				name = "歩いて移動中";
				break;
			case DetectedActivity.RUNNING:
				name = "走って移動中";
				break;
		}

		return name;
	}

}
