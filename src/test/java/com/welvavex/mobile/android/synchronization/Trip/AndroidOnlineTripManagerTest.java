/*
 * Exercises AndroidOnlineTripManager against the server held by StandInServerRule, with a
 * logged-in user and one uploaded trip prepared before each test. Results arrive through callback,
 * which records the returned object or, when that is null, the request type, so each test waits on
 * the size of results. The trip is re-read after the first sync so it carries the server id that
 * later calls need.
 */
package com.welvavex.mobile.android.synchronization.Trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.restapi.ConnectSocialNetwork;
import com.welvavex.outdoors.gpsapp.restapi.GetSecretLink;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.standin.StandInServerRule;
import com.welvavex.standin.TestLogin;
import com.welvavex.standin.TripStore.StoredTrip;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidOnlineTripManagerTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	private final List<Object> results = new ArrayList<Object>();
	/**
	 * Successful calls that return nothing report their request type here, such as shareTrip;
	 * failures arrive as the exception object.
	 */
	private final CallbackHandler callback = (object, requestType) -> results.add(object == null ? requestType : object);
	/**
	 * A single shared manager instance, so every test talks to the same object.
	 */
	private final AndroidOnlineTripManager online = AndroidOnlineTripManager.getInstance();
	private SQLiteTripManager tm;
	private Trip trip;

	/** A logged-in user's trip, synced up. */
	@Before
	public void uploadATrip() throws Exception {
		// TripManager has to be initialized with the application before getInstance, and the cast
		// expects the SQLite implementation back.
		TripManager.init(RuntimeEnvironment.getApplication());
		tm = (SQLiteTripManager) TripManager.getInstance();
		TestLogin.logIn("hiker@example.com");
		trip = new Trip(ActivityManager.getActivityById(11));
		trip.setName("Ridge walk", true);
		Track track = new Track("Up");
		// One real fix and one pause with no fix; the download test later expects both positions,
		// and the fix's altitude of 1200, to come back.
		track.getPositions().add(new GpsPosition(new GpsFixData(46.5, 8.0, 1200), 0, 1000, GpsPosition.TYPE_POSITION));
		track.getPositions().add(new GpsPosition(null, 0, 2000, GpsPosition.TYPE_PAUSE));
		trip.getTracks().add(track);
		Route route = new Route("Pass");
		route.addRoutePoint(new RoutePoint(46.6, 8.1, 2100, "Top"));
		trip.getRoutes().add(route);
		PointOfInterest hut = new PointOfInterest(46.5, 8.0, 1200);
		hut.setName("Hut");
		// A manual precision location slightly off the point, whose longitude 8.00002 is checked
		// after the download.
		hut.setPrecisionLocation(new PrecisionLocation(46.50001, 8.00002, PrecisionLocation.Mode.MANUAL.getIntValue(), 3, false));
		trip.getPoints().add(hut);
		tm.saveTrip(trip);
		online.syncTrips();
		// Reading the trip back after the sync picks up the server id assigned during the upload.
		trip = tm.retrieveTrip(null, trip.getId(), true);
	}

	@Test
	public void downloadsATripThatIsOnlyAHeader() throws Exception {
		// on another device: only the header comes down with the sync
		tm.deleteTrip(trip.getId());
		// After the local copy is deleted, syncing again stores only the header under a new local
		// id.
		online.syncTrips();
		// The first row of the current user's trips is the only trip, and its _id column gives the
		// new local id.
		Cursor mine = tm.getMyTrips((int) ConfigurationManager.userId.get(), "name", true, false);
		mine.moveToFirst();
		int localId = mine.getInt(mine.getColumnIndex("_id"));
		mine.close();

		// An unknown server id fails with a WelvavexException and leaves flag 10 set on the local
		// header.
		online.getTrip(callback, 9999, true, localId);
		StandInServerRule.waitFor(() -> results.size() == 1);
		assertEquals("There is no such trip.", ((WelvavexException) results.get(0)).getMessage());
		assertTrue(tm.retrieveTrip(null, localId, true).getFlag(10));
		// With the real server id the full trip fills the same local row, flag 10 is cleared and
		// the row is not marked dirty.
		online.getTrip(callback, trip.getServerId(), true, localId);
		StandInServerRule.waitFor(() -> results.size() == 2);
		assertEquals(localId, ((Trip) results.get(1)).getId());
		Trip full = tm.retrieveTrip(null, localId, false);
		assertFalse(full.getFlag(10));
		assertEquals("Ridge walk", full.getName());
		assertEquals(2, full.getTracks().get(0).getPositions().size());
		assertEquals(1200, full.getTracks().get(0).getPositions().get(0).getGpsFixData().getAltitude());
		assertEquals("Top", full.getRoutes().get(0).getRoutePoints().get(0).getName());
		PointOfInterest hut = full.getPoints().get(0);
		assertEquals("Hut", hut.getName());
		assertEquals(8.00002, hut.getPrecisionLocation().getLongitude(), 1e-6);
		assertFalse(tm.isDirty(localId));
	}

	@Test
	public void sharesATripAndGetsItsSecretLink() throws Exception {
		// The trip as stored on the server for this user, used to check the share targets and the
		// secret link.
		StoredTrip onServer = rule.server.trips.getTrips(ConfigurationManager.userId.get()).get(0);
		trip.setFlag(6, true);
		// Sharing fails with a message asking to connect Facebook, since no account is linked yet.
		online.shareTrip(callback, trip, true);
		StandInServerRule.waitFor(() -> results.size() == 1);
		assertEquals("Connect Facebook before sharing.", ((WelvavexException) results.get(0)).getMessage());

		new ConnectSocialNetwork(null, "Facebook", "fb-1", "fb-token").execute(false);
		online.shareTrip(callback, trip, true);
		StandInServerRule.waitFor(() -> results.size() == 2);
		// Sharing returns no object, so the callback records the request type instead.
		assertEquals("shareTrip", results.get(1));
		assertTrue(onServer.sharedTo.contains("Facebook"));
		// After sharing, the local trip has flag 13 set and the server trip lists Facebook.
		assertTrue(tm.retrieveTrip(null, trip.getId(), true).getFlag(13));

		final List<Object> links = new ArrayList<Object>();
		RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener() {
			public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
				links.add(((GetSecretLink) method).getSecretLink());
			}

			public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception e) {
				links.add(e);
			}
		};
		// execute(false) has called the listener before it returns, which the assertions right
		// after rely on; the first link begins with the server's address and /trip/, and the
		// second equals the one stored on the server.
		new GetSecretLink(listener, trip.getServerId()).execute(false);
		new GetSecretLink(listener, trip.getServerId()).execute(false);
		assertTrue(((String) links.get(0)).startsWith("http://" + rule.server.getAddress() + "/trip/"));
		assertEquals(onServer.secretLink, links.get(1));
		// An unknown trip id makes the listener receive an exception instead of a link.
		new GetSecretLink(listener, -7).execute(false);
		assertEquals("There is no such trip.", ((Exception) links.get(2)).getMessage());
	}
}
