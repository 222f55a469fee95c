/*
 * Runs RouteNavigator and TrackNavigator over three points, A, B and C, about 222 m apart
 * northward along one meridian, fed by a FakeGps. A receiver turns each broadcast into a string,
 * "prev -> next" for a point reached or FINISH, so each test compares the whole sequence its walk
 * produced. The start helpers retain the GPS track mode for the navigator before starting it.
 * tearDown removes the navigator as a location listener and releases the mode. Each kind is tried
 * from the beginning, backwards from the end, from the nearest point, and empty.
 */
package com.welvavex.outdoors.gpsapp.navigating;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.welvavex.mobile.android.gps.FakeGps;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Following a route and a track point by point, as OutdoorsApplication starts them. */
@RunWith(RobolectricTestRunner.class)
public class RouteTrackNavigatorTest {

	/**
	 * 0.002 degrees of latitude is about 222 m, so A to C is about 444 m.
	 */
	private static final double A = 45.000, B = 45.002, C = 45.004, LON = 7.0;

	private FakeGps gps;
	private LocationListener navigator;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		ConfigurationManager.unitSystem.set(GeodeticUtil.metricSystem);
		ConfigurationManager.arrivalRadius.set(30);
		gps = new FakeGps();
		LocalBroadcastManager.getInstance(gps.context).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().endsWith("FINISH")) {
					events.add("FINISH");
				} else {
					String previous = intent.getStringExtra("extra_previous_point_label");
					// The first broadcast has no previous label, which gives "-> A".
					events.add((previous == null ? "" : previous + " ") + "-> " + intent.getStringExtra("extra_next_point_label"));
				}
			}
		}, filter());
	}

	private static IntentFilter filter() {
		IntentFilter filter = new IntentFilter("com.welvavex.mobile.android.NAVIGATION_FINISH");
		filter.addAction("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
		return filter;
	}

	@After
	public void tearDown() {
		LocationManager.removeListener(navigator);
		gps.locationManager.releaseLocationTrackMode(navigator);
	}

	/**
	 * Names pair with A, B and C in order, so at most three fit; no names give an empty route.
	 */
	private static Route route(String... names) {
		Route route = new Route("route");
		double[] lats = { A, B, C };
		for (int i = 0; i < names.length; i++) {
			route.addRoutePoint(new RoutePoint(lats[i], LON, 0, names[i]));
		}
		return route;
	}

	private static Track track(String... names) {
		Track track = new Track("track");
		double[] lats = { A, B, C };
		for (int i = 0; i < names.length; i++) {
			GpsFixData fix = new GpsFixData(lats[i], LON, 0);
			// Distances of 0, 222 and 444 m and times of 0, 10 and 20 s match the spacing of the
			// points.
			track.getPositions().add(new GpsPosition(fix, 222.0 * i, 10000L * i, GpsPosition.TYPE_POSITION, 0, names[i]));
		}
		if (names.length > 0) {
			// a track recorded until a pause ends with the pause mark, which has no position
			track.getPositions().add(new GpsPosition(null, 444, 20000, GpsPosition.TYPE_PAUSE));
		}
		return track;
	}

	private RouteNavigator start(Route route, boolean forward, int mode) {
		RouteNavigator routeNavigator = new RouteNavigator(gps.context, route, forward);
		// navigator keeps only the latest one started, which is what tearDown removes.
		navigator = routeNavigator;
		gps.locationManager.retainLocationTrackMode(routeNavigator);
		routeNavigator.start(mode);
		return routeNavigator;
	}

	private TrackNavigator start(Track track, boolean forward, int mode) {
		TrackNavigator trackNavigator = new TrackNavigator(gps.context, track, forward);
		navigator = trackNavigator;
		gps.locationManager.retainLocationTrackMode(trackNavigator);
		trackNavigator.start(mode);
		return trackNavigator;
	}

	private List<String> walk(double... latitudes) {
		for (double latitude : latitudes) {
			gps.fix(latitude, LON);
		}
		return events;
	}

	private static String field(int id) {
		return TripFieldManager.getFieldById(id).getValue();
	}

	private static String distance(double meters) {
		return new UnitFormatter().getDistanceValue(meters);
	}

	@Test
	public void routeFromTheBeginning() {
		start(route("A", "B", "C"), true, RouteNavigator.MODE_BEGINNING);
		// 44.999 is about 111 m south of A: the start announces A, field 28 shows the distance to
		// it, 31 the 444 m of the route, 29 reads N and 34 counts the three points.
		gps.fix(44.999, LON);
		assertEquals(Arrays.asList("-> A"), events);
		assertEquals(distance(GeodeticUtil.getDistance(new GpsFixData(44.999, LON, 0), new GpsFixData(A, LON, 0))), field(28));
		assertEquals(distance(444), field(31));
		assertEquals("N", field(29));
		assertEquals("3", field(34));
		// Reaching the last point yields "C -> C", followed by FINISH.
		assertEquals(Arrays.asList("-> A", "A -> B", "B -> C", "C -> C", "FINISH"), walk(A, B, C, A));
	}

	@Test
	public void routeFromTheEndBackwards() {
		start(route("A", "B", "C"), false, RouteNavigator.MODE_END);
		// 45.005 lies about 111 m past C, so backward navigation from the end first announces C
		// and then runs C, B, A.
		assertEquals(Arrays.asList("-> C", "C -> B", "B -> A", "A -> A", "FINISH"), walk(45.005, C, B, A));
	}

	@Test
	public void routeFromTheNearestPoint() {
		start(route("A", "B", "C"), true, RouteNavigator.MODE_NEAREST);
		// 45.0025 is about 56 m from B, 167 m from C and 278 m from A, so nearest mode starts at B
		// and never announces A.
		assertEquals(Arrays.asList("-> B", "B -> C", "C -> C", "FINISH"), walk(45.0025, B, C));
	}

	@Test
	public void emptyRoute() {
		start(route(), true, RouteNavigator.MODE_NEAREST);
		// events is not cleared between the two starts, so the empty list after the second walk
		// shows that neither empty route sent anything; field 34 then reads 0 and 31 a zero
		// distance.
		walk(A, B);
		start(route(), true, RouteNavigator.MODE_BEGINNING);
		assertEquals(Arrays.asList(), walk(A));
		assertEquals("0", field(34));
		assertEquals(distance(0), field(31));
	}

	@Test
	public void trackFromTheBeginning() {
		start(track("A", "B", "C"), true, TrackNavigator.MODE_BEGINNING);
		gps.fix(44.999, LON);
		// The trailing pause mark at 444 m leaves field 31 at the 444 m of the last real point.
		assertEquals(distance(444), field(31));
		// The pause mark after C adds no point of its own, so the sequence ends at C just as it
		// does for the route.
		assertEquals(Arrays.asList("-> A", "A -> B", "B -> C", "C -> C", "FINISH"), walk(A, B, C, A));
	}

	@Test
	public void trackFromTheEndBackwards() {
		start(track("A", "B", "C"), false, TrackNavigator.MODE_END);
		assertEquals(Arrays.asList("-> C", "C -> B", "B -> A", "A -> A", "FINISH"), walk(45.005, C, B, A));
	}

	@Test
	public void trackFromTheNearestPoint() {
		start(track("A", "B", "C"), true, TrackNavigator.MODE_NEAREST);
		assertEquals(Arrays.asList("-> B", "B -> C", "C -> C", "FINISH"), walk(45.0025, B, C));
	}

	@Test
	public void emptyTrack() {
		start(track(), true, TrackNavigator.MODE_NEAREST);
		// As with the route, events keeps both walks, so the empty list checked next covers the
		// nearest-mode walk too.
		walk(A, B);
		start(track(), true, TrackNavigator.MODE_BEGINNING);
		assertEquals(Arrays.asList(), walk(A));
		assertEquals(distance(0), field(31));
	}
}
