/*
 * Runs PointNavigator against a FakeGps and checks what it publishes: the trip fields read through
 * TripFieldManager by id, and the NAVIGATION_FINISH broadcasts collected in finished. setUp fixes
 * metric units, a 30 m arrival radius and location format 0 so the expected strings match. start
 * retains the fake GPS's track mode for the navigator before starting it, and tearDown stops it
 * and releases that mode. One test walks up to a waypoint and around its radius; the other takes
 * the heading from an orientation sensor.
 */
package com.welvavex.outdoors.gpsapp.navigating;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.content.LocalBroadcastManager;

import com.welvavex.mobile.android.gps.FakeGps;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Navigating to a waypoint, as OutdoorsApplication.setCurrentWaypointLocation starts it. */
@RunWith(RobolectricTestRunner.class)
public class PointNavigatorTest {

	private FakeGps gps;
	private PointNavigator navigator;
	/**
	 * Each finish broadcast is kept, so the count tells how many arrivals were announced.
	 */
	private final List<Intent> finished = new ArrayList<Intent>();

	@Before
	public void setUp() {
		ConfigurationManager.unitSystem.set(GeodeticUtil.metricSystem);
		ConfigurationManager.arrivalRadius.set(30);
		ConfigurationManager.locationFormat.set(0);
		gps = new FakeGps();
		LocalBroadcastManager.getInstance(gps.context).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				finished.add(intent);
			}
		}, new IntentFilter("com.welvavex.mobile.android.NAVIGATION_FINISH"));
	}

	@After
	public void tearDown() {
		navigator.stop();
		gps.locationManager.releaseLocationTrackMode(navigator);
	}

	private void start(PointNavigator pointNavigator) {
		navigator = pointNavigator;
		gps.locationManager.retainLocationTrackMode(navigator);
		navigator.start();
	}

	private static String field(int id) {
		return TripFieldManager.getFieldById(id).getValue();
	}

	@Test
	public void navigateToWaypoint() {
		PointOfInterest poi = new PointOfInterest(45.002, 7.0, 0);
		poi.setName("Summit");
		start(new PointNavigator(gps.context, poi));

		// a rejected fix before the first good one leaves the fields empty
		navigator.positionChanged(GpsFixData.BAD_FIX);
		// Before any good fix, field 28 reads as the formatted zero distance, 29 as BLANK and 32
		// as empty.
		assertEquals(new UnitFormatter().getDistanceValue(0), field(28));
		assertEquals(TripField.BLANK, field(29));
		assertEquals("", field(32));

		gps.fix(45.000, 7.0);
		GpsFixData here = LocationManager.getActiveLocationManager().getLastGoodPosition();
		// At 45.000 the waypoint is about 222 m north: 28 and 31 give that distance formatted, 30
		// the true course to it with one decimal, and 29 reads N.
		assertEquals(new UnitFormatter().getDistanceValue(GeodeticUtil.getDistance(here, poi)), field(28));
		assertEquals(field(28), field(31));
		assertEquals(String.format("%2.1f", GeodeticUtil.findTC(here, poi)), field(30));
		assertEquals("N", field(29));
		assertEquals(here.formatLocationWithCurrentLocationFormat(), field(32));
		assertEquals(0, finished.size());

		// 45.0015 is about 56 m short, outside 30 m; 45.0019 is about 11 m short, inside, so one
		// finish is sent naming the waypoint and its coordinates.
		gps.fix(45.0015, 7.0);
		assertEquals(0, finished.size());
		gps.fix(45.0019, 7.0);
		assertEquals(1, finished.size());
		Intent intent = finished.get(0);
		assertEquals("NAVIGATOR_TYPE_POINT", intent.getStringExtra("EXTRA_NAVIGATOR_TYPE"));
		assertEquals("Summit", intent.getStringExtra("extra_previous_point_label"));
		assertEquals(45.002, intent.getDoubleExtra("extra_previous_point_lat", 0), 1e-9);
		assertEquals(7.0, intent.getDoubleExtra("extra_previous_point_lon", 0), 1e-9);

		// once per entry: staying inside, or stepping out less than 10 m past the radius, sends no more
		gps.fix(45.002, 7.0);
		gps.fix(45.00235, 7.0);
		gps.fix(45.002, 7.0);
		assertEquals(1, finished.size());
		gps.fix(45.0025, 7.0);
		gps.fix(45.002, 7.0);
		assertEquals(2, finished.size());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void navigateToRoutePointWithCompass() {
		// without a GPS bearing the heading comes from the orientation sensor while the compass runs
		SensorManager sensors = (SensorManager) gps.context.getSystemService(Context.SENSOR_SERVICE);
		// The sensor manager gets an orientation sensor, and an event with azimuth 90 is sent once
		// the compass listens.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		gps.locationManager.startCompass(gps.context);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 90, 0, 0 }).build());
		start(new PointNavigator(gps.context, new RoutePoint(45.002, 7.0, 0, "Pass")));
		// The first fix is about 11 m from the route point, inside the radius, so it also ends the
		// navigation; field 33 shows the sensor's 90.0.
		gps.fix(45.0021, 7.0);
		assertEquals("90.0", field(33));
		gps.locationManager.stopCompass(gps.context);
		assertEquals(1, finished.size());
		assertEquals("NAVIGATOR_TYPE_ROUTE_POINT", finished.get(0).getStringExtra("EXTRA_NAVIGATOR_TYPE"));
		assertEquals("Pass", finished.get(0).getStringExtra("extra_previous_point_label"));
	}
}
