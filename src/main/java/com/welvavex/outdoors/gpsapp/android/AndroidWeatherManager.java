package com.welvavex.outdoors.gpsapp.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.GetCurrentWeather;
import com.welvavex.outdoors.gpsapp.weather.CurrentWeather;

/** Fetches the weather at the device's last known position from the web service. */
public class AndroidWeatherManager {

	/** fetchCurrentFailed code when the device knows no position yet. */
	public static final int NO_POSITION = -1;

	public interface CurrentWeatherListener {
		void updatedCurrent(CurrentWeather updatedWeather);

		/** responseErrorCode: the HTTP status of the answer, 0 without one, or NO_POSITION. */
		void fetchCurrentFailed(int responseErrorCode);
	}

	private final Context context;

	public AndroidWeatherManager(Context context) {
		this.context = context.getApplicationContext();
	}

	/** Asks the service and tells the listener before returning: call it on a worker thread. */
	public void getCurrentWeather(final CurrentWeatherListener listener) {
		Location location = getLastKnownLocation();
		if (location == null) {
			listener.fetchCurrentFailed(NO_POSITION);
			return;
		}
		new GetCurrentWeather(new RestAPISuccessFailureListener() {
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				listener.updatedCurrent(((GetCurrentWeather) successfulMethod).getCurrentWeather());
			}

			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
				listener.fetchCurrentFailed(failedMethod.getResponseCode());
			}
		}, location.getLatitude(), location.getLongitude()).execute(false);
	}

	/** The newest fix any location provider has, or null. */
	private Location getLastKnownLocation() {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : locationManager.getProviders(false)) {
			Location location;
			try {
				location = locationManager.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				location = null;
			}
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}
}
