/*
 * Location source for a Google map that fans each location update out to two optional listeners,
 * one meant for the map itself and one for map events. activate and deactivate do nothing, so the
 * listener the map hands over is not stored; only the map-event listener can be set from outside,
 * through setOnLocationChangedListener.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.LocationSource;

import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil;

/**
 * Google Map向けの位置情報ソース。<br>
 * 位置情報の変化を、GoogleMap用とマップイベント用の２つのリスナに通知する。
 */
public class MapLocationSource implements LocationSource{

	/** 位置情報ユーティリティ */
	LocationUtil.LocationUtilCore locationUtilCore;

	/** ２つのリスナへ位置情報変化を通知するリスナ */
	MapLocationChangedListener mapLocationChangedListner;

	/**
	 * コンストラクタ
	 * @param mContext　コンテキスト
	 */
	public MapLocationSource(Context mContext) {

		// 位置情報ユーティリティのインスタンス取得
		locationUtilCore = new LocationUtil.LocationUtilCore(mContext);

		// 位置情報ソースリスナのインスタンス生成
		mapLocationChangedListner = new MapLocationChangedListener();
	}

	/**
	 * 　何もしない。
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
	}

	/**
	 * 　何もしない。
	 */
	@Override
	public void deactivate() {
	}

	/**
	 * 内部クラス：位置情報の変化を通知するリスナを二つ持つクラス。
	 */
	class MapLocationChangedListener implements LocationSource.OnLocationChangedListener {

	    /**
	     * Either listener may be null; notifying skips a null one.
	     */
	    OnLocationChangedListener googleMapOnLocationChangedListener;
	    OnLocationChangedListener mapEventOnLocationChangedListener;

	    public MapLocationChangedListener() {
	    }

	    public void setGoogleMapOnLocationChangeLister(OnLocationChangedListener listener) {
	    	googleMapOnLocationChangedListener = listener;
	    }

	    public void setMapEventOnLocationChangeLister(OnLocationChangedListener listener) {
	    	mapEventOnLocationChangedListener = listener;
	    }

	    /**
	     * Calls the map listener before the map-event listener, passing both the same Location
	     * object.
	     */
	    @Override
		public void onLocationChanged(Location location) {
	    	// GoogleMap用リスナへ通知
			if (googleMapOnLocationChangedListener != null) {
				googleMapOnLocationChangedListener.onLocationChanged(location);
			}

			// マップイベント用リスナへ通知
			if (mapEventOnLocationChangedListener != null) {
				mapEventOnLocationChangedListener.onLocationChanged(location);
			}
		}
	}

	/**
	 * マップイベント用の位置情報変更リスナを設定する。
	 */
	public void setOnLocationChangedListener(OnLocationChangedListener listener) {
		// Replaces any previously set map-event listener; passing null stops those notifications.
		mapLocationChangedListner.setMapEventOnLocationChangeLister(listener);
	}
}
