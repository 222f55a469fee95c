/*
 * Covers two application-level behaviours. While a track is being navigated, reaching a point
 * inside the arrival radius shows a toast and stores the following point in the default
 * preferences. A switched-on Wi-Fi counts as a connection only when it is connected.
 */
package com.welvavex.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.welvavex.mobile.android.gps.FakeGps;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.navigating.TrackNavigator;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OutdoorsApplicationTest {

	@Test
	public void arrivingAtAPointShowsTheToastAndStoresTheNextWaypoint() {
		ConfigurationManager.arrivalRadius.set(30);
		FakeGps gps = new FakeGps();
		Track track = new Track("track");
		// The points lie 0.002 degree of latitude apart, about 222 m, which matches the distance
		// and time given for the second one.
		track.getPositions().add(new GpsPosition(new GpsFixData(45.000, 7.0, 0), 0, 0, GpsPosition.TYPE_POSITION, 0, "Spring"));
		track.getPositions().add(new GpsPosition(new GpsFixData(45.002, 7.0, 0), 222, 10000, GpsPosition.TYPE_POSITION, 0, "Saddle"));
		OutdoorsApplication.startNavigatingTrack(gps.context, track, true, TrackNavigator.MODE_BEGINNING);

		// 0.001 degree south is about 111 m from Spring, too far to arrive; the next fix lands on
		// it.
		gps.fix(44.999, 7.0);
		gps.fix(45.000, 7.0);

		assertEquals("You have arrived at Spring", ShadowToast.getTextOfLatestToast());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gps.context);
		assertEquals("Saddle", prefs.getString("pref_cwp_name", null));
		// The latitude is stored as a long in millionths of a degree: 45.002 gives 45002000.
		assertEquals(45002000L, prefs.getLong("pref_cwp_lat", 0));
		// Navigation is stopped so it does not carry into the next test.
		OutdoorsApplication.stopNavigating(gps.context);
	}

	@Test
	public void wifiSwitchedOnButJoinedToNoNetworkIsNoConnection() {
		OutdoorsApplication app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi that is enabled but disconnected is expected to count as no connection.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(app.isConnectedToNetwork());
		// The same network counts once it is connected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(app.isConnectedToNetwork());
	}
}
