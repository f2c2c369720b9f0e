/*
 * Wraps Android location providers and the compass sensors behind one lazily created
 * LocationUtilCore kept in a static field, so every static helper shares the same listeners and
 * best-known fix. Fixes from last-known locations and from registered provider listeners pass
 * through evalNewLocation, which keeps the preferred one in myLocation. Continuous mode also runs
 * accelerometer and magnetometer listeners whose azimuth overwrites the fix's bearing. While
 * saving is switched on, each fix is stored together with an activity type guessed from speed.
 * Static helpers compare a fix with bounding boxes from resources, substitute the airport
 * coordinates from resources, reverse-geocode the country and compute great-circle distance.
 */
package jp.co.ralsato.j2g.okinawa2go.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.LocationSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.new_ee.DatabaseUtilNewEE;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DatabaseUtilLocation;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.RestrictLogsForGDPR;

public class LocationUtil {

	/**
	 * Holds all mutable location state; callers should reach it through getCore so that listeners
	 * registered by one call can be removed by another.
	 */
	public static class LocationUtilCore {
        /**
         * Set by startContiniousListening and cleared by stopContiniousListening; while true,
         * every listener callback writes the current fix and a guessed activity to the NewEE
         * store.
         */
        boolean mSavingForEEEnabled = false;
        LocationManager locationManager;
        Location mPrevLocation = null;
        /**
         * Null whenever no provider listeners are registered; initiateLocation uses a non-null
         * value to unregister the previous set first.
         */
        ArrayList<LocationListener> arrayListeners;
        Context						mContext;
        AppEnvironment				mAppEnv;

		public LocationUtilCore(Context context) {
            mContext = context;
            mAppEnv = new AppEnvironment(context);
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            sensorManager = (SensorManager) mContext.getSystemService(
                    Context.SENSOR_SERVICE);
		}

		/**
		 * Merges the last known fix of every provider, enabled or not, into the shared myLocation,
		 * so a fix delivered earlier by a listener can still win. Returns null without
		 * fine-location permission or when no fix exists yet.
		 */
		public Location getCurrentLocation() {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            List<String> providers = locationManager.getAllProviders();
            for (String provider: providers) {
                // getLastKnownLocation may return null; evalNewLocation ignores it.
                Location location = locationManager.getLastKnownLocation(provider);
                evalNewLocation(location);
            }
            if (myLocation == null) return null;
            // A copy is returned so callers can change it without altering the shared fix.
            return new Location(myLocation);
		}

		/**
		 * Applies the same selection rules but starts from null and never touches myLocation, so
		 * only the providers' current last known fixes count; returns null when permission is
		 * missing.
		 */
		public Location getCurrentLocationWithoutHistory() {
            Location pLocation = null;
            List<String> providers = locationManager.getAllProviders();
            for (String provider: providers) {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    Location location = locationManager.getLastKnownLocation(provider);
                    pLocation = evalNewLocation(location, pLocation);
                }
            }
            return pLocation;
        }
        Location myLocation;
        /**
         * Replaces myLocation when none is held yet or when the new fix is more than 60,000 ms
         * newer; otherwise a newer fix wins only if it comes from GPS or reports a smaller
         * accuracy radius. Example: holding a network fix at t=0 with 30 m accuracy, a network fix
         * at t=30 s with 50 m is rejected, but at t=61 s it is taken regardless. Older or equally
         * timed fixes are always ignored.
         */
        protected void evalNewLocation(Location location) {
            if (location != null) {
                if (myLocation == null) {
                    myLocation = location;
                } else if (location.getTime() - myLocation.getTime() > 1000*60) {
                    myLocation = location;
                } else if (location.getTime() > myLocation.getTime()) {
                    if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                        myLocation = location;
                    } else if (location.getTime() > myLocation.getTime() &&
                            myLocation.getAccuracy() > location.getAccuracy()) {
                        myLocation = location;
                    }
                }
            }
            // Bearing is replaced by the compass azimuth only for fixes that already carry a
            // bearing and only while orientation sensors run, which happens in continuous mode.
            if (myLocation != null && myLocation.hasBearing() && mySensorEventListener !=null) {
                myLocation.setBearing((float)mySensorEventListener.getAzimuth());
            }
        }
        /**
         * Same rules as the single-argument form, applied to the caller's prior instead of shared
         * state, so nothing is kept between calls.
         */
        protected Location evalNewLocation(Location location, Location prior) {
            Location returnLocation = prior;
            if (location != null) {
                if (returnLocation == null) {
                    returnLocation = location;
                } else if (location.getTime() - returnLocation.getTime() > 1000*60) {
                    returnLocation = location;
                } else if (location.getTime() > returnLocation.getTime()) {
                    if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                        returnLocation = location;
                    } else if (location.getTime() > returnLocation.getTime() &&
                            returnLocation.getAccuracy() > location.getAccuracy()) {
                        returnLocation = location;
                    }
                }
            }
            if (returnLocation != null && returnLocation.hasBearing() && mySensorEventListener !=null) {
                returnLocation.setBearing((float)mySensorEventListener.getAzimuth());
            }
            return returnLocation;
        }

		/**
		 * Map listener that receives the best fix; when null, neither provider callbacks nor the
		 * sensor listener forward anything.
		 */
		LocationSource.OnLocationChangedListener listener;

		public void initiateLocation(boolean isContinuous) {
			// Captured once here, so listeners created by this call keep using the value current
			// at registration, while the sensor listener reads the field each time.
			LocationSource.OnLocationChangedListener fListener = listener;
            // avoid registering the listeners twice
            if (arrayListeners != null) {
                removeLocationSearches();
            }
            arrayListeners = new ArrayList<>();
			// Only providers enabled at this moment get a listener; one enabled later is not
			// picked up until initiateLocation runs again.
			List<String> providers = locationManager.getProviders(true);
			for (String provider: providers) {
                LogEx.d("Provider:" + provider);
				LocationListener locationListner = new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
                        LogEx.d("location:" + location.getLatitude() + ", " + location.getLongitude() + ", " + location.getAccuracy() + ", " + location.getProvider());
                        // The incoming fix may be rejected, so everything below works with
                        // myLocation, which can be an earlier fix.
                        evalNewLocation(location);
                        // The raw incoming fix is stored only when the GDPR resource flag is true
                        // and restrictLogsForGDPR returns false.
                        if (mContext.getResources().getBoolean(R.bool.logRestrictForGDPR) == true) {
                            LogEx.d("LocationUtilCore: initiateLocation: onLocationChanged: RestrictLogsForGDPR: =============");
                            if (!RestrictLogsForGDPR.restrictLogsForGDPR(mContext)) {
                                DatabaseUtilLocation.setLocation(mAppEnv, location);
                            }
                        }
						if (fListener != null && myLocation != null) {
                            fListener.onLocationChanged(myLocation);
						}
                        if (mSavingForEEEnabled && myLocation != null) {
                            DatabaseUtilNewEE.setLocation(mContext, myLocation);
                            // Confidence is fixed at 50, and the result pairs the fix time with
                            // the current elapsed-realtime clock.
                            int newType = createProbableActivityType(myLocation);
                            DetectedActivity newActivity =
                                    new DetectedActivity(newType, 50);
                            ActivityRecognitionResult newRecognized =
                                    new ActivityRecognitionResult(newActivity,
                                            myLocation.getTime(),
                                            SystemClock.elapsedRealtime());
                            DatabaseUtilNewEE.setActivity(mContext, newRecognized);
                        }

					}
					
					@Override
					public void onProviderDisabled(String provider) {
					}

					@Override
					public void onProviderEnabled(String provider) {
					}

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {
					}};
				if (isContinuous) {
					// Updates arrive at most every 10 s and after 10 m of movement;
					// initiateOrientation is called once per provider, but its null check
					// registers the sensors only once.
					locationManager.requestLocationUpdates(provider, 1000*10, 10, locationListner);
					initiateOrientation();
				} else {
					// With a null looper the single update is delivered on the calling thread's
					// Looper.
					locationManager.requestSingleUpdate(provider, locationListner, null);
				}
				// Kept for removeLocationSearches; single-update listeners are kept too and
				// removed along with the rest.
				arrayListeners.add(locationListner);
			}
		}
        /* simple version: use speed */
        private int createProbableActivityType(Location location) {
            // Maps speed in m/s to an activity: up to 1 is STILL, above 1 to 2 ON_FOOT, above 2 to
            // 5 ON_BICYCLE, above 5 IN_VEHICLE. Example: 3.0 gives ON_BICYCLE. A slow fix whose
            // latitude or longitude is exactly 0.0 falls through to UNKNOWN.
            int activityType;
            float speed = location.getSpeed();
            if (speed <= 1.0 && location.getLatitude() != 0.0 && location.getLongitude() != 0.0)
                activityType = DetectedActivity.STILL;
            else if (speed > 1.0f && speed <= 2.0f)
                activityType = DetectedActivity.ON_FOOT;
            else if (speed > 2.0f && speed <= 5.0f)
                activityType = DetectedActivity.ON_BICYCLE;
            else if (speed > 5.0f)
                activityType = DetectedActivity.IN_VEHICLE;
            else
                activityType = DetectedActivity.UNKNOWN;
            return activityType;
        }
        public void startContiniousListening(Context context) {
            // The flag is set before registering so the first callbacks already save; the
            // currently held fix, if any, is then saved at once.
            mSavingForEEEnabled = true;
            initiateLocation(true);
            if (myLocation != null) {
                DatabaseUtilNewEE.setLocation(mContext, myLocation);

                int newType = createProbableActivityType(myLocation);
                DetectedActivity newActivity =
                        new DetectedActivity(newType, 50);
                ActivityRecognitionResult newRecognized =
                        new ActivityRecognitionResult(newActivity,
                                myLocation.getTime(),
                                SystemClock.elapsedRealtime());
                DatabaseUtilNewEE.setActivity(mContext, newRecognized);
            }
		}
        public void stopContiniousListening() {
            // Clearing the flag first stops saving even if a callback is still queued; removal
            // then drops both provider and sensor listeners.
            mSavingForEEEnabled = false;
            removeLocationSearches();
        }
        /**
         * Unregisters every provider listener and the orientation sensors; both references are
         * nulled, so repeated calls do nothing further.
         */
        public void removeLocationSearches() {
            if (arrayListeners != null) {
                for (LocationListener listener : arrayListeners) {
                    locationManager.removeUpdates(listener);
                }
                arrayListeners = null;
            }
            cancelOrientationSearches();
        }
		SensorManager sensorManager;
		MySensorEventListener mySensorEventListener;
		protected void initiateOrientation() {
			// One listener object receives both sensors at UI rate; the null check keeps repeated
			// calls from registering it twice.
			if (mySensorEventListener == null) {
				// initiate orientation
				Sensor magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				mySensorEventListener = new MySensorEventListener();
				sensorManager.registerListener(mySensorEventListener, magneticSensor, SensorManager.SENSOR_DELAY_UI);
				sensorManager.registerListener(mySensorEventListener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
			}
		}
		protected void cancelOrientationSearches() {
			if (mySensorEventListener != null) {
				sensorManager.unregisterListener(mySensorEventListener);
				mySensorEventListener = null;
			}
		}
		/**
		 * Keeps the latest accelerometer and magnetometer readings and computes the azimuth once
		 * both have arrived.
		 */
		class MySensorEventListener implements SensorEventListener {
			float[] gravity;
			float[] geomag;
			double azimuth;
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
			public double getAzimuth() {
				return azimuth;
			}
			Date oldLocationChanged;
			@Override
			public void onSensorChanged(SensorEvent event) {
				float R[] = new float[16];
				float I[] = new float[16];
				float orientation[] = new float[3];
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					// The values are copied so later events do not change the stored reading.
					gravity = event.values.clone();
				}
				if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
					geomag = event.values.clone();
				}
				if (gravity != null && geomag != null) {
					boolean success=SensorManager.getRotationMatrix(R, I, gravity, geomag);
					if (success) {
						SensorManager.getOrientation(R, orientation);
						//Z_Direction
						azimuth = Math.toDegrees(orientation[0]);
						if (azimuth < 0) azimuth += 360; 
						if (listener != null && myLocation != null) {
							// Only the bearing of the shared fix changes here; its position stays
							// as the providers reported it.
							if (myLocation != null && myLocation.hasBearing()) {
								myLocation.setBearing((float)azimuth);
								// The first timestamp is taken on the first qualifying event, so
								// the first notification comes at least a second later.
								if (oldLocationChanged == null) {
									oldLocationChanged = new Date();
								}
								Date newLocationChanged = new Date();
								// Integer division floors to whole seconds: 1,999 ms gives 1 and
								// notifies, while 999 ms gives 0 and waits.
								long sa = (newLocationChanged.getTime() - oldLocationChanged.getTime()) / 1000;
								// notify at most once per second
								if (sa >= 1) {
									oldLocationChanged = newLocationChanged;
									listener.onLocationChanged(myLocation);
								}
							}
						}
					}
				}
			}
			
		}
        /**
         * True only when both the GPS and the network provider are enabled; either one off gives
         * false.
         */
        public boolean isLocationEnabled() {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
    }
    /**
     * Reverse-geocodes the current fix and checks the first address's country code. Any exception,
     * including no fix, an empty result or a missing country code, is swallowed and gives false.
     */
    public static boolean searchCurrentPositionInJapan(Context context) {
        Location locationNow = getCurrentLocation(context);
        Geocoder geocoder = new Geocoder(context);
        boolean isJapan = false;
        try {
            List<Address> addresses = geocoder.getFromLocation(locationNow.getLatitude(), locationNow.getLongitude(), 1);
            Address addressNow = addresses.get(0);
            if (addressNow.getCountryCode().equals("JP"))
                isJapan = true;
        } catch (Exception e) {
        }
        return isJapan;
    }
    public static void startLocationListener(Context context) {
        getCore(context).startContiniousListening(context);
    }
    public static void stopLocationListener(Context context) {
        getCore(context).stopContiniousListening();
    }
	/**
	 * Returns the real fix, with its provider field replaced by a display string, when it lies
	 * inside the map area. With no fix or a fix outside the area, it returns the airport
	 * coordinates from resources, accuracy -1 and the airport label as provider.
	 */
	public static Location getMyLocation(Context context) {
		boolean rc;
		Location loc = getCurrentLocation(context);
		if(loc == null) {
			rc = false;
			// Empty provider name because the provider field is overwritten with a label below.
			loc = new Location("");
		} else {
			rc = isInArea(context, loc);
		}
		if (rc == false) {
			// 他の場所にいる場合は那覇空港を現在地として扱う
			String latitude  = context.getResources().getString(R.string.map_area_airport_latitude);
			String longitude = context.getResources().getString(R.string.map_area_airport_longitude);
			loc.setLatitude  (Double.parseDouble(latitude));
			loc.setLongitude (Double.parseDouble(longitude));
			loc.setAccuracy  (-1.0f);
			loc.setProvider  (context.getResources().getString(R.string.okinawa_airport));
		} else {
			loc.setProvider  (context.getResources().getString(R.string.current_location));
		}
		return loc;
	}
	/**
	 * Shared core; it keeps the context of whichever caller created it.
	 */
	private static LocationUtilCore locationUtilCore;
    /**
     * Created on the first call with that caller's context; later contexts are ignored.
     */
    public static LocationUtilCore getCore(Context context) {
		if (locationUtilCore == null) {
			locationUtilCore = new LocationUtilCore(context);
		}
		return locationUtilCore;
	}
	public static void initiate(Context context) {
        // Requests one update per enabled provider without starting orientation sensors or saving.
        getCore(context).initiateLocation(false);
	}
    public static Location getCurrentLocation(Context context) {
		return getCore(context).getCurrentLocation();
	}

	public static Location getCurrentLocationWithoutHistory(Context context) {
		return getCore(context).getCurrentLocationWithoutHistory();
    }
    /**
     * Does nothing if the core was never created; unlike stopLocationListener it leaves the saving
     * flag unchanged.
     */
    public static void stop() {
        if (locationUtilCore != null)
            locationUtilCore.removeLocationSearches();
    }

    public static boolean isInArea(Context context, Location chkLocation) {

        // When this resource flag is true every location counts as inside, whatever its
        // coordinates.
        boolean isAlwaysInOkinawa = context.getResources().getBoolean(R.bool.map_always_true_is_in_okinawa);
        if (isAlwaysInOkinawa) {
            return true;
        } else {
            double minLatitude  = Double.parseDouble(context.getResources().getString(R.string.map_area_min_latitude));
            double minLongitude = Double.parseDouble(context.getResources().getString(R.string.map_area_min_longitude));
            double maxLatitude  = Double.parseDouble(context.getResources().getString(R.string.map_area_max_latitude));
            double maxLongitude = Double.parseDouble(context.getResources().getString(R.string.map_area_max_longitude));

            // The box is inclusive: a point exactly on a minimum or maximum edge counts as inside.
            // Example: with a minimum latitude of 24.0, latitude 24.0 passes and 23.99 fails.
            if (chkLocation.getLatitude() < minLatitude)
                return false;
            else if (maxLatitude < chkLocation.getLatitude())
                return false;
            else if (chkLocation.getLongitude() < minLongitude)
                return false;
            else if (maxLongitude < chkLocation.getLongitude())
                return false;
            else
                return true;
        }
    }
    /**
     * Same inclusive bounding-box test using the emotional-record resources, with no always-true
     * override.
     */
    public static boolean isInEmotionalRecordArea(Context context, Location chkLocation) {

        double minLatitude  = Double.parseDouble(context.getResources().getString(R.string.emotional_record_area_min_latitude));
        double minLongitude = Double.parseDouble(context.getResources().getString(R.string.emotional_record_area_min_longitude));
        double maxLatitude  = Double.parseDouble(context.getResources().getString(R.string.emotional_record_area_max_latitude));
        double maxLongitude = Double.parseDouble(context.getResources().getString(R.string.emotional_record_area_max_longitude));

        if (chkLocation.getLatitude() < minLatitude) return false;
        if (maxLatitude < chkLocation.getLatitude()) return false;
        if (chkLocation.getLongitude() < minLongitude) return false;
        if (maxLongitude < chkLocation.getLongitude()) return false;

        return true;
    }


	// great-circle distance in km (spherical law of cosines)
	public static double getDistance(Double pLocationLat1, Double pLocationLon1, Double pLocationLat2, Double pLocationLon2)
	{
		// Degrees are converted to radians, since Math's trigonometric functions expect radians.
		double lat1Rad = Math.PI * pLocationLat1.doubleValue() / 180.0D;
		double lon1Rad = Math.PI * pLocationLon1.doubleValue() / 180.0D;
		double lat2Rad = Math.PI * pLocationLat2.doubleValue() / 180.0D;
		double lon2Rad = Math.PI * pLocationLon2.doubleValue() / 180.0D;
		double cosLonDiff = Math.cos(lon1Rad - lon2Rad);
		// Cosine of the central angle between the two points on a sphere.
		double cosAngle = Math.sin(lat1Rad) * Math.sin(lat2Rad) + Math.cos(lat1Rad) * Math.cos(lat2Rad) * cosLonDiff;
		// rounding can push the value slightly outside [-1, 1]
		double centralAngle = Math.acos(Math.max(-1.0D, Math.min(1.0D, cosAngle)));

		// Mean Earth radius 6371 km turns the angle into a distance; points 1° of latitude apart
		// give about 0.01745 rad, or roughly 111.2 km.
		return centralAngle * 6371.0D;
	}
}
