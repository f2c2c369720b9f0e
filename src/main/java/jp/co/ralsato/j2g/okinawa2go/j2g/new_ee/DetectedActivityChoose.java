/*
 * Reduces a time-ordered stream of activity samples to a list of sustained activity segments held
 * in mItems. add first merges activity types: bicycle, on foot and running become walking, while
 * unknown and tilting samples are dropped. A repeat of the last activity only refines a still
 * segment's location. A change closes the last segment by setting its duration, then either
 * removes it as too short, using a hold time that depends on the old and new activity, or appends
 * the new sample when the rule for the old activity allows. Samples must arrive in timestamp
 * order, since durations are computed as differences. mArea is set to null and not otherwise used
 * here.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.new_ee;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.model.LatLngBounds;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Locale;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.StringUtil;

public class DetectedActivityChoose {
	/**
	 * One segment: its id, activity, start timestamp, location and time zone; time is filled in
	 * only when the next different activity arrives.
	 */
	public class DetectesActivityChooser {
		public long id;
		public Integer activity;
		public long timestamp;
		public long time;
		/**
		 * An accuracy of 0 is treated as having no accuracy when a still segment picks its best
		 * location.
		 */
		public float accuracy;
		public double latitude;
		public double longitude;
		public String timeZone;

		DetectesActivityChooser(long id, Integer activityType, long ts, float acc,
								double lat, double lng, String timeZone) {
			this.id = id;
			this.activity = activityType;
			this.timestamp = ts;
			this.accuracy = acc;
			this.latitude = lat;
			this.longitude = lng;
			this.timeZone = timeZone;
		}
	};

	public LatLngBounds mArea;
	public LinkedList<DetectesActivityChooser> mItems;
	public Context mContext;
	public SimpleDateFormat sdf;

	/**
	* コンストラクタ
	 * @param  context
	*/
	public DetectedActivityChoose(Context context) {
		mContext = context;
		mItems = new LinkedList<DetectesActivityChooser>();
		// Used only to format timestamps for log output.
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
		mArea = null;
	}

	/**
	 * データを追加評価する
	 *
	 * @param id アクティビティID
	 * @param activityType アクティビティtype
	 * @param ts アクティビティtimstamp
	 * @param acc 位置の精度
	 * @param lat 緯度
	 * @param lng 経度
	 * @param tz タイムゾーン
	 * @return 追加したかどうか
	 */
	boolean add(long id, int activityType, long ts, float acc, double lat, double lng, String tz) {
		boolean insert = false;

		// 一番最後のアイテム
		DetectesActivityChooser last = mItems.peekLast();

		// アクティビティ種別をまとめ、不明・傾きは処理をスキップ。
		switch (activityType) {
			// Types not listed here, such as IN_VEHICLE and STILL, keep their value.
			case DetectedActivity.ON_BICYCLE:
			case DetectedActivity.ON_FOOT:
				activityType = DetectedActivity.WALKING;
				break;
			case DetectedActivity.UNKNOWN:
			case DetectedActivity.TILTING:
				return false;
			case DetectedActivity.WALKING:
			case DetectedActivity.RUNNING:
				activityType = DetectedActivity.WALKING;
				break;
		}

		// The first sample always starts the list, but the return value reports false, so true
		// means only an append after a change.
		if (last == null) {
			// データなし
			mItems.addLast(new DetectesActivityChooser(id, new Integer(activityType), ts, acc, lat, lng, tz));
			return false;
		}

		// activity is an Integer and activityType an int, so this compares the values after
		// unboxing.
		if (last.activity != activityType) {
			// アクティビティ変化
			LogEx.d(StringUtil.format("DetectedActivityChoose:%d->%d %s->%s",
					last.activity, activityType, sdf.format(last.timestamp), sdf.format(ts)));

			// Duration of the closing segment, e.g. started 10:00:00 and a new activity at
			// 10:05:00 gives 300,000 ms.
			last.time = ts - last.timestamp;

			// Hold times in milliseconds: 600,000 (10 min), 120,000, 120,000 and a default of
			// 30,000.
			final long KEEP_TICK_STILL = 10 * 60 * 1000;
			final long KEEP_TICK_IN_VEHICLE = 2 * 60 * 1000;
			final long KEEP_TICK_WALKING = 2 * 60 * 1000;
			final long KEEP_TICK_DEFAULT = 30 * 1000;

			long keepTick;
			// The longer hold applies only for the listed transitions, e.g. STILL to WALKING after
			// 5 min: 600,000 > 300,000, so the still segment is removed.
			switch (last.activity) {
				case DetectedActivity.STILL:
						keepTick = KEEP_TICK_DEFAULT;
						if (activityType == DetectedActivity.IN_VEHICLE ||
								activityType == DetectedActivity.WALKING) {
							keepTick = KEEP_TICK_STILL;
						}
					break;
				case DetectedActivity.IN_VEHICLE:
						keepTick = KEEP_TICK_DEFAULT;
						if (activityType == DetectedActivity.STILL ||
								activityType == DetectedActivity.WALKING) {
							keepTick = KEEP_TICK_IN_VEHICLE;
						}
					break;
				case DetectedActivity.WALKING:
						keepTick = KEEP_TICK_DEFAULT;
						if (activityType == DetectedActivity.STILL ||
								activityType == DetectedActivity.IN_VEHICLE) {
							keepTick = KEEP_TICK_WALKING;
						}
					break;
				default:
					keepTick = KEEP_TICK_DEFAULT; // 通常
					break;
			}

			// After a removal the new sample is not appended, so the next sample is compared
			// against the entry that is now last, or starts the list again if it is empty.
			if (keepTick > last.time) {
				// 一定時間に満たないのでアクティビティを削除
				mItems.removeLast();
				LogEx.d(StringUtil.format("DetectedActivityChoose:remove:%d %s",
						last.activity, sdf.format(last.timestamp)));
			} else {
				insert = false;
				switch (last.activity) {
					case DetectedActivity.IN_VEHICLE:
							// Leaving a vehicle for still is kept only when acc is below 100; any
							// other change from vehicle is always kept.
							insert = activityType == DetectedActivity.STILL ?
									(acc < 100.0f ? true : false) : true;
						break;
					case DetectedActivity.STILL:
						{
							float[] result = new float[3];
							// distanceBetween writes the distance in meters into result[0].
							Location.distanceBetween(last.latitude, last.longitude,
									lat, lng, result);
							// Leaving still counts only after moving more than 300 m; otherwise
							// insert stays false and nothing is added.
							if (result[0] > 300.0f) {
								insert = true;
								if (DetectedActivity.WALKING == activityType) {
									// 0.0022 m per ms is 2.2 m/s; 660 m gives 300,000 ms, so the
									// new segment starts 5 minutes earlier, but only if that is
									// still after the still segment's start.
									float metersPerMillisecond = 0.0022f; // 2.2m/sec
									long interpolatedTs = ts - (long)(result[0] / metersPerMillisecond);
									if(last.timestamp < interpolatedTs) {
										ts = interpolatedTs;
									} else {
										LogEx.d("OverShoot." + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).format(last.timestamp));
									}
								}
								// Same back-dating for a vehicle start, using the same walking
								// speed.
								if (DetectedActivity.IN_VEHICLE == activityType) {
									float metersPerMillisecond = 0.0022f; // 2.2m/sec
									long interpolatedTs = ts - (long)(result[0] / metersPerMillisecond);
									if(last.timestamp < interpolatedTs) {
										ts = interpolatedTs;
									} else {
										LogEx.d("OverShoot." + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).format(last.timestamp));
									}
								}
							}
						}
						break;
					// Any change away from walking is always kept; old activities with no case
					// here are never followed by an append.
					case DetectedActivity.WALKING:
							insert = true;
					break;
				}
				if (insert) {
					mItems.addLast(new DetectesActivityChooser(id, new Integer(activityType), ts, acc, lat, lng, tz));
					return true;
				}
			}
		} else {
			// アクティビティ変化なし、一番精度の良い位置を使う。
			if (activityType == DetectedActivity.STILL)
			{
				// Same still activity: keep the segment's start but take the new location when the
				// stored accuracy is 0, or when the new acc is smaller and non-zero; e.g. stored
				// 50, new 20 replaces, new 0 does not.
				DetectesActivityChooser chooser = mItems.peekLast();
				if (0.0f == chooser.accuracy ||
					0.0f != chooser.accuracy &&
					chooser.accuracy > acc && 0.0f != acc) {
					chooser.id = id;
					chooser.latitude = lat;
					chooser.longitude = lng;
					chooser.accuracy = acc;
				}
			}
		}

		return false;
	}

}
