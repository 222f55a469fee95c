/*
 * Feeds GPS fixes to an AndroidLocationManager through Robolectric's shadow of the platform
 * LocationManager. The constructor grants fine location permission and enables the GPS provider
 * before it creates the AndroidLocationManager on the application. Each fix advances the fix time
 * and the looper clock by 10 s, sends one location and runs the main-looper tasks it caused; idle
 * runs those tasks without moving the clock.
 */
package com.welvavex.mobile.android.gps;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

/** Feeds GPS fixes into an AndroidLocationManager through Robolectric's location service. */
public class FakeGps {

	public final Application context = RuntimeEnvironment.getApplication();
	public final AndroidLocationManager locationManager;
	private final android.location.LocationManager androidManager;
	/**
	 * Fix time in milliseconds. It starts at a fixed value and grows by 10000 with each fix, so
	 * the first fix is 10 s after it.
	 */
	private long time = 1000000000000L;

	public FakeGps() {
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		androidManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(androidManager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		locationManager = new AndroidLocationManager(context);
	}

	/** Sends one fix 10 s after the previous one and runs what it posted. */
	public void fix(double latitude, double longitude, double altitude, float speedMetersPerSecond) {
		time += 10000;
		Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(altitude);
		// A negative speed leaves the location without a speed; the two-argument fix passes -1 for
		// that.
		if (speedMetersPerSecond >= 0) {
			location.setSpeed(speedMetersPerSecond);
		}
		location.setAccuracy(5);
		location.setTime(time);
		// Moving the looper clock 10 s runs the tasks due in that time and advances SystemClock.
		// Elapsed realtime is read only afterwards, so it matches the new time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(androidManager).simulateLocation(location);
		idle();
	}

	/**
	 * Sends a fix at altitude 0 with no speed.
	 */
	public void fix(double latitude, double longitude) {
		fix(latitude, longitude, 0, -1);
	}

	/** Turns the GPS provider off or on. */
	public void setEnabled(boolean enabled) {
		shadowOf(androidManager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, enabled);
		idle();
	}

	/**
	 * Runs every task already due on the main looper, without advancing the clock.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
