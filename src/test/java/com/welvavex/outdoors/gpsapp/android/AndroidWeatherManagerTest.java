/*
 * Checks on one AndroidWeatherManager the three outcomes of asking for current weather: no known
 * position, a fetch from the rule's server at the last GPS location, and a failure once that
 * server is stopped. The listener appends each outcome to heard, and the test reads index 0, 1 and
 * 2 right after each call, so each call is expected to report exactly once before it returns.
 */
package com.welvavex.outdoors.gpsapp.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.welvavex.outdoors.gpsapp.weather.CurrentWeather;
import com.welvavex.standin.StandInServerRule;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidWeatherManagerTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	private final List<Object> heard = new ArrayList<Object>();

	/**
	 * Weather objects and error codes go into the same list, so each check casts or compares by
	 * position.
	 */
	private final AndroidWeatherManager.CurrentWeatherListener listener = new AndroidWeatherManager.CurrentWeatherListener() {
		public void updatedCurrent(CurrentWeather updatedWeather) {
			heard.add(updatedWeather);
		}

		public void fetchCurrentFailed(int responseErrorCode) {
			heard.add(responseErrorCode);
		}
	};

	@Test
	public void fetchesTheWeatherAtTheLastPosition() {
		Context context = RuntimeEnvironment.getApplication();
		AndroidWeatherManager weatherManager = new AndroidWeatherManager(context);
		weatherManager.getCurrentWeather(listener);
		assertEquals(AndroidWeatherManager.NO_POSITION, heard.get(0));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.0);
		fix.setLongitude(-105.3);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		weatherManager.getCurrentWeather(listener);
		CurrentWeather weather = (CurrentWeather) heard.get(1);
		assertEquals(10.0, weather.getTemperature(), 1e-9);
		assertEquals("Clear", weather.getConditions());

		// With the server stopped, the failure reported carries code 0.
		rule.server.stop();
		weatherManager.getCurrentWeather(listener);
		assertEquals(0, heard.get(2));
	}
}
