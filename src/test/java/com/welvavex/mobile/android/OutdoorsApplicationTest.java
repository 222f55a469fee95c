package com.welvavex.mobile.android;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OutdoorsApplicationTest {

	@Test
	public void arrivingAtAPointShowsTheToastAndStoresTheNextWaypoint() {
		ConfigurationManager.arrivalRadius.set(30);
		FakeGps gps = new FakeGps();
		Track track = new Track("track");
		track.getPositions().add(new GpsPosition(new GpsFixData(45.000, 7.0, 0), 0, 0, GpsPosition.TYPE_POSITION, 0, "Spring"));
		track.getPositions().add(new GpsPosition(new GpsFixData(45.002, 7.0, 0), 222, 10000, GpsPosition.TYPE_POSITION, 0, "Saddle"));
		OutdoorsApplication.startNavigatingTrack(gps.context, track, true, TrackNavigator.MODE_BEGINNING);

		gps.fix(44.999, 7.0);
		gps.fix(45.000, 7.0);

		assertEquals("You have arrived at Spring", ShadowToast.getTextOfLatestToast());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gps.context);
		assertEquals("Saddle", prefs.getString("pref_cwp_name", null));
		assertEquals(45002000L, prefs.getLong("pref_cwp_lat", 0));
		OutdoorsApplication.stopNavigating(gps.context);
	}
}
