package com.welvavex.mobile.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.standin.StandInServerRule;
import com.welvavex.standin.TestLogin;
import com.welvavex.standin.TripStore.StoredTrip;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TripSyncServiceTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	private final List<Object> heard = new ArrayList<Object>();
	/**
	 * A null object is recorded as its request type, such as "syncTrips".
	 */
	private final CallbackHandler listener = (object, requestType) -> heard.add(object == null ? requestType : object);
	private SQLiteTripManager tm;

	@Before
	public void setUp() {
		TripManager.init(RuntimeEnvironment.getApplication());
		// init must run before getInstance. The cast gives access to isDirty and getMyTrips.
		tm = (SQLiteTripManager) TripManager.getInstance();
		// The registry is static, so tearDown removes the listener to keep tests from hearing each
		// other.
		TripSyncService.registerListener(listener);
		ConfigurationManager.lastSyncedDateTime.set(Integer.MIN_VALUE);
	}

	@After
	public void tearDown() {
		TripSyncService.removeListener(listener);
	}

	private void sync() throws Exception {
		int before = heard.size();
		// Starts the service with flags 0 and start id 1.
		Robolectric.buildService(TripSyncService.class).create().startCommand(0, 1);
		// before is taken first, so only a callback from this run ends the wait.
		StandInServerRule.waitFor(() -> heard.size() > before);
	}

	private Trip saveTrip(String name) {
		Trip trip = new Trip(ActivityManager.getActivityById(11));
		trip.setName(name, true);
		Track track = new Track("Up");
		track.getPositions().add(new GpsPosition(new GpsFixData(46.5, 8.0, 1200), 0, 1000, GpsPosition.TYPE_POSITION));
		trip.getTracks().add(track);
		PointOfInterest hut = new PointOfInterest(46.5, 8.0, 1200);
		hut.setName("Hut");
		// The precision location is set on the local point, and a later assert checks it is still
		// there after the sync.
		hut.setPrecisionLocation(new PrecisionLocation(46.50001, 8.00002, PrecisionLocation.Mode.MANUAL.getIntValue(), 3, false));
		trip.getPoints().add(hut);
		tm.saveTrip(trip);
		return trip;
	}

	@Test
	public void syncsTheUsersTripsBothWays() throws Exception {
		Trip ridge = saveTrip("Ridge walk");
		Robolectric.buildService(TripSyncService.class).create().startCommand(0, 1);
		// Checked right after the start, with no wait: without a login nothing is reported and the
		// sync time is unchanged.
		assertTrue("no sync without a login", heard.isEmpty());
		assertEquals(Integer.MIN_VALUE, ConfigurationManager.lastSyncedDateTime.get());

		TestLogin.logIn("hiker@example.com");
		long userId = ConfigurationManager.userId.get();
		sync();
		assertEquals("syncTrips", heard.get(0));
		assertTrue(ConfigurationManager.lastSyncedDateTime.get() > Integer.MIN_VALUE);
		StoredTrip onServer = rule.server.trips.getTrips(userId).get(0);
		assertEquals("Ridge walk", onServer.header.get("name"));
		Trip synced = tm.retrieveTrip(null, ridge.getId(), false);
		// The server's id is copied to the local trip, flag 0 is set, and the trip is no longer
		// dirty.
		assertEquals(onServer.serverId, synced.getServerId());
		assertTrue(synced.getFlag(0));
		assertFalse(tm.isDirty(ridge.getId()));
		PointOfInterest hut = synced.getPoints().get(0);
		assertTrue(onServer.pois.containsKey(hut.getServerId()));
		assertNotNull("the precision location stays in the local record", hut.getPrecisionLocation());

		// a changed trip and a new one go up; a trip deleted here goes on the server too
		synced.setName("Ridge walk 2", true);
		tm.saveTrip(synced);
		Trip lake = saveTrip("Lake loop");
		sync();
		// onServer was taken before this sync, so the store changed that object in place: the name
		// and revision 2 show on it.
		assertEquals("Ridge walk 2", onServer.header.get("name"));
		assertEquals(2, onServer.revision);
		assertEquals(2, rule.server.trips.getTrips(userId).size());
		lake = tm.retrieveTrip(null, lake.getId(), true);
		// Marking the trip for deletion and syncing removes it from the server and drops the local
		// row.
		lake.setToDelete(true);
		tm.updateTrip(lake, true);
		sync();
		assertEquals(1, rule.server.trips.getTrips(userId).size());
		assertNull(tm.retrieveTrip(null, lake.getId(), true));

		// a trip only on the server comes down as its header
		tm.deleteTrip(ridge.getId());
		sync();
		Cursor mine = tm.getMyTrips((int) userId, "name", true, false);
		assertEquals(1, mine.getCount());
		assertTrue(mine.moveToFirst());
		Trip header = tm.retrieveTrip(null, mine.getInt(mine.getColumnIndex("_id")), false);
		mine.close();
		assertEquals("Ridge walk 2", header.getName());
		assertEquals(onServer.serverId, header.getServerId());
		// The downloaded trip has flag 10 set and no points.
		assertTrue(header.getFlag(10));
		assertTrue(header.getPoints().isEmpty());
	}

	@Test
	public void periodicSyncReportsAFailureAndKeepsTheLastSyncTime() throws Exception {
		// With the token "expired", the server refuses, and the one callback carries a
		// WelvavexException saying "Please log in.".
		ConfigurationManager.authToken.set("expired");
		ServiceController<TripSyncService> service = Robolectric.buildService(TripSyncService.class,
				new Intent("ACTION_PERIODIC")).create().startCommand(0, 1);
		// isPeriodic holds while a service started with ACTION_PERIODIC is alive and is false
		// after destroy.
		assertTrue(TripSyncService.isPeriodic());
		StandInServerRule.waitFor(() -> heard.size() == 1);
		assertEquals("Please log in.", ((WelvavexException) heard.get(0)).getMessage());
		assertEquals(Integer.MIN_VALUE, ConfigurationManager.lastSyncedDateTime.get());
		service.destroy();
		assertFalse(TripSyncService.isPeriodic());
	}
}
