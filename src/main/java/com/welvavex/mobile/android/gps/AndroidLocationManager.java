/*
 * Bridges Android's location and sensor services to the app's LocationManager. A track mode change
 * resets the GPS request and makes a new one on the main looper. Each Android fix goes through
 * toFix and then firePositionChanged, and a disabled provider is reported as out of service. The
 * compass listener keeps compassHeading up to date so toFix can use it for fixes without a
 * bearing.
 */
package com.welvavex.mobile.android.gps;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;

/**
 * Fixes from Android's GPS provider, requested while a track mode is retained, and the heading of
 * the orientation sensor while the compass runs (used for fixes that carry no bearing).
 */
public class AndroidLocationManager extends LocationManager {

	/**
	 * Update intervals in milliseconds: one a second in location mode, one a minute in any other
	 * retained mode.
	 */
	private static final long OCCASIONAL_INTERVAL = 60000;
	private static final long LOCATION_INTERVAL = 1000;

	private final android.location.LocationManager androidManager;
	private final SensorManager sensorManager;
	/**
	 * Volatile because the sensor callback writes it and fix conversion reads it. -1 means no
	 * heading is known.
	 */
	private volatile int compassHeading = -1;
	private boolean compassRunning = false;

	private final android.location.LocationListener gpsListener = new android.location.LocationListener() {
		public void onLocationChanged(Location location) {
			firePositionChanged(toFix(location));
		}

		public void onProviderDisabled(String provider) {
			fireGpsStatusChange(GPS_STATUS_OUT_OF_SERVICE, System.currentTimeMillis());
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	private final SensorEventListener compassListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			// Folds the azimuth into 0 to 359. For example 359.7 gives 359, and -10.5 truncates to
			// -10, which gives (-10 + 360) % 360 = 350.
			compassHeading = ((int) event.values[0] + 360) % 360;
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/** Makes itself the active location manager. */
	public AndroidLocationManager(Context context) {
		androidManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		setActiveLocationManager(this);
	}

	@Override
	protected void trackModeChanged(int mode) {
		try {
			// The old request is removed first so a mode change never leaves two requests running.
			// In TRACK_MODE_NONE nothing is requested again.
			androidManager.removeUpdates(gpsListener);
			if (mode != TRACK_MODE_NONE) {
				long interval = mode == TRACK_MODE_LOCATION ? LOCATION_INTERVAL : OCCASIONAL_INTERVAL;
				androidManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, interval, 0,
						gpsListener, Looper.getMainLooper());
			}
		} catch (RuntimeException e) {
			// no GPS provider, or no permission for it
			Debug.debugWrite("AndroidLocationManager: " + e.getMessage());
		}
	}

	private GpsFixData toFix(Location location) {
		GpsFixData fix = new GpsFixData(location.getLatitude(), location.getLongitude(), (int) Math.round(location.getAltitude()));
		if (location.hasBearing()) {
			fix.setHeading((int) location.getBearing());
		} else {
			fix.setHeading(compassHeading);
		}
		if (location.hasSpeed()) {
			// Android gives speed in metres per second, and multiplying by 3.6 gives km/h; 5 m/s
			// becomes 18.
			fix.setSpeed(location.getSpeed() * 3.6);
		}
		fix.setTime(location.getTime());
		return fix;
	}

	/** The last good fix, else the position Android last knew, else null. */
	public GeodeticCoordinate getUserLocation() {
		GpsFixData fix = getLastGoodPosition();
		if (fix != null) {
			return fix;
		}
		try {
			// Only enabled providers are tried, in the order Android lists them. The first one
			// with a last known location supplies the result.
			for (String provider : androidManager.getProviders(true)) {
				Location location = androidManager.getLastKnownLocation(provider);
				if (location != null) {
					return toFix(location);
				}
			}
		} catch (RuntimeException e) {
			Debug.debugWrite("AndroidLocationManager: " + e.getMessage());
		}
		return null;
	}

	@SuppressWarnings("deprecation")
	public synchronized void startCompass(Context context) {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// The listener is registered only once. compassRunning records whether the registration
		// succeeded.
		if (!compassRunning && sensor != null) {
			compassRunning = sensorManager.registerListener(compassListener, sensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public synchronized void stopCompass(Context context) {
		if (compassRunning) {
			sensorManager.unregisterListener(compassListener);
			compassRunning = false;
			compassHeading = -1;
		}
	}
}
