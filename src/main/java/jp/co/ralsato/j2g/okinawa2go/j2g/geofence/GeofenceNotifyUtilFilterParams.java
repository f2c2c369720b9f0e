/*
 * Holds a spot identifier with its latitude and longitude and measures the distance from that
 * point to another; it implements Serializable with a fixed serialVersionUID.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.geofence;

import android.location.Location;

import java.io.Serializable;

public class GeofenceNotifyUtilFilterParams implements Serializable  {

	
	private String mSpotId;
	private double mLatitude;
	private double mLongitude;
	private static final long serialVersionUID = 8528372547733828830L;


	GeofenceNotifyUtilFilterParams(final String spotId, final double lat,
			final double lon) {
		setSpotId(spotId);
		this.mLatitude = lat;
		this.mLongitude = lon;
	}

	/**
	 * Location.distanceBetween fills results[0] with the distance in metres and the later slots
	 * with bearings, so only the first entry is returned.
	 */
	float getDistanse(final double endLat, final double endLon) {
		float results[] = new float[3];
		Location.distanceBetween(this.mLatitude, this.mLongitude, endLat,
				endLon, results);
		return results[0];
	}

	public String getSpotId() {
		return mSpotId;
	}

	public void setSpotId(String mSpotId) {
		this.mSpotId = mSpotId;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double mLatitude) {
		this.mLatitude = mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double mLongitude) {
		this.mLongitude = mLongitude;
	}


}
