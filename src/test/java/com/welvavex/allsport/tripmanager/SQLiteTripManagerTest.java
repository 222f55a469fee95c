/*
 * Drives one trip through the SQLite trip manager the way the app's screens do, in a single test
 * whose steps build on each other. It covers a full save and a re-save with their broadcasts, a
 * full read back, a header-only edit, and a point deletion. It then covers dirty and server-id
 * updates, trip lists sorted per user, and a delete from another thread. Broadcasts are collected
 * in a shared list once the main looper is idled, and the user set during the test is reset
 * afterwards.
 */
package com.welvavex.allsport.tripmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Keeping trips as the recorder, the trip list and the trip screens do. */
@RunWith(RobolectricTestRunner.class)
public class SQLiteTripManagerTest {

	/**
	 * Every intent broadcast under the trip-updated action, in delivery order; it fills only when
	 * the main looper is idled.
	 */
	private final List<Intent> updates = new ArrayList<Intent>();

	@After
	public void logOut() {
		// Puts the user id back to -1 so the user 7 set by the test does not carry into other
		// tests.
		ConfigurationManager.userId.set(-1);
	}

	/**
	 * A fix whose altitude and time follow the distance: for distance 222 the altitude is 500 +
	 * 222 = 722 and the time is 222000 ms after the base, at a fixed speed of 1.5 and longitude
	 * 7.0.
	 */
	private static GpsPosition position(double lat, double distance) {
		GpsFixData fix = new GpsFixData(lat, 7.0, 500 + (int) distance);
		fix.setSpeed(1.5);
		fix.setTime(1700000000000L + (long) distance * 1000);
		return new GpsPosition(fix, distance, fix.getTime(), GpsPosition.TYPE_POSITION);
	}

	private static PointOfInterest poi(String name, Media media) {
		PointOfInterest poi = new PointOfInterest(45.1, 7.1, 900);
		poi.setName(name);
		poi.setMedia(media);
		return poi;
	}

	private Trip newTrip(String name, long timestamp) {
		Trip trip = new Trip(ActivityManager.getActivityById(11));
		trip.setName(name, true);
		trip.setTimestamp(timestamp);
		return trip;
	}

	private static List<String> names(Cursor c) {
		List<String> names = new ArrayList<String>();
		while (c.moveToNext()) {
			// Each row becomes name@timestamp, e.g. Alpha@1000, so the sort checks below compare a
			// single string.
			names.add(c.getString(c.getColumnIndex("name")) + "@" + Long.parseLong(c.getString(c.getColumnIndex("timestamp"))));
		}
		// The cursor is closed here, so each call needs a fresh cursor.
		c.close();
		return names;
	}

	@Test
	public void keepsTrips() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The manager is initialised with the context before getInstance is used.
		TripManager.init(context);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) {
				updates.add(intent);
			}
		}, new IntentFilter("BROADCAST_TRIP_UPDATED"));
		ConfigurationManager.userId.set(7);
		// getInstance returns the SQLite implementation here, and the cast lets the test call its
		// methods directly.
		SQLiteTripManager tm = (SQLiteTripManager) TripManager.getInstance();

		Trip trip = newTrip("Bravo", 1000);
		Track track = new Track("Track 1");
		track.getPositions().add(position(45.000, 0));
		track.getPositions().add(position(45.001, 111));
		trip.getTracks().add(track);
		// A track with no positions, which is read back empty further down.
		trip.getTracks().add(new Track("Empty"));
		Route route = new Route("Pass");
		route.addRoutePoint(new RoutePoint(45.0, 7.0, 0, "Start"));
		route.addRoutePoint(new RoutePoint(45.01, 7.0, 0, "Top"));
		trip.getRoutes().add(route);
		Media photo = new Media("/sdcard/p1.jpg", Media.TYPE_PHOTO);
		photo.setAuthor("ann");
		photo.setSize(2048);
		PointOfInterest photoPoi = poi("photo1", photo);
		// A manually set precision location, which is expected back with its sync dirty flag set.
		photoPoi.setPrecisionLocation(new PrecisionLocation(45.10001, 7.10002, PrecisionLocation.Mode.MANUAL.getIntValue(), 0.0, false));
		trip.getPoints().add(photoPoi);
		trip.getPoints().add(poi("audio1", new Media("/sdcard/a1.3gp", Media.TYPE_AUDIO)));
		// A point without media, whose media reads back as null.
		trip.getPoints().add(poi("Spring", null));
		TripManager.getInstance().saveTrip(trip);
		// The id is assigned by the first save.
		int id = trip.getId();
		// the recorder goes on and saves again
		track.getPositions().add(position(45.002, 222));
		// The second save of the same trip has to store the third position as well.
		TripManager.getInstance().saveTrip(trip);
		// Idling the main looper delivers the queued local broadcasts; the second one comes from
		// the second save and carries its trip id and update time.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(id, updates.get(1).getIntExtra("EXTRA_TRIP_ID", -1));
		assertEquals(trip.getUpdateTimestamp(), updates.get(1).getLongExtra("EXTRA_UPDATE_TIME", -1));

		// A null trip with false asks for a new, fully loaded trip object.
		Trip full = tm.retrieveTrip(null, id, false);
		assertEquals("Bravo", full.getName());
		assertEquals("Hiking", full.getActivity().getName());
		assertEquals(3, full.getTracks().get(0).getPositions().size());
		GpsPosition last = full.getTracks().get(0).getPositions().get(2);
		assertEquals(45.002, last.getGpsFixData().getLatitude(), 1e-9);
		// 722 is 500 + 222 from the position helper.
		assertEquals(722, last.getGpsFixData().getAltitude());
		assertEquals(1.5, last.getGpsFixData().getSpeed(), 1e-9);
		assertEquals(222, last.getDistance(), 1e-9);
		assertEquals(0, full.getTracks().get(1).getPositions().size());
		assertEquals("Top", full.getRoutes().get(0).getRoutePoints().get(1).getName());
		// 0.01 degree of latitude is about 1112 m, allowed 2 m either way.
		assertEquals(1112, full.getRoutes().get(0).getRoutePoints().get(1).getDistanceToFirst(), 2);
		PointOfInterest p = full.getPoints().get(0);
		assertEquals("photo1", p.getName());
		assertEquals("ann", p.getMedia().getAuthor());
		assertEquals(2048, p.getMedia().getSize());
		assertEquals(PrecisionLocation.Mode.MANUAL.getIntValue(), p.getPrecisionLocation().getMode());
		assertEquals(7.10002, p.getPrecisionLocation().getLongitude(), 1e-9);
		assertTrue(p.getSyncDirtyFlag(PointOfInterest.FLAG_DIRTY_PREC_LOC));
		assertNull(full.getPoints().get(2).getMedia());

		// the trip list's Edit: header only, renamed, saved; the rest stays
		Trip header = tm.retrieveTrip(null, id, true);
		// The header-only read carries no points.
		assertEquals(0, header.getPoints().size());
		header.setName("Alpha", true);
		TripManager.getInstance().saveTrip(header);
		// Passing the existing trip refills that same object: it picks up the new name while its
		// points and positions stay as they were.
		assertSame(full, tm.retrieveTrip(full, id, false));
		assertEquals("Alpha", full.getName());
		assertEquals(3, full.getPoints().size());
		assertEquals(3, full.getTracks().get(0).getPositions().size());

		// delete a point as the trip review does
		full.deletePoi(full.getPoints().get(2));
		// The deletion is saved before the revision number is stored.
		tm.saveTrip(full);
		tm.updateTripRevisionNum(id, full.getRevisionNumber());
		full = TripManager.getInstance().getFullTrip(id);
		assertEquals(2, full.getPoints().size());
		assertEquals(1, full.getRevisionNumber());
		assertEquals(1, tm.getMediaCount(id, Media.TYPE_PHOTO));
		assertEquals(1, tm.getMediaCount(id, Media.TYPE_AUDIO));
		assertEquals(0, tm.getMediaCount(id, Media.TYPE_VIDEO));
		// The expected count lines up with two tracks, three positions, one route, two route
		// points and the two points left, 10 in all.
		assertEquals(2 + 3 + 1 + 2 + 2, tm.retrieveTripNestedObjCount(id));

		// the Upload item, the sync, then a track renamed on the trip screen
		full.setFlag(11, true);
		// Updating with false leaves the trip not dirty; with true, as in the next call, it
		// becomes dirty.
		tm.updateTrip(full, false);
		assertFalse(tm.isDirty(id));
		full.setFlag(11, false);
		tm.updateTrip(full, true);
		assertTrue(tm.isDirty(id));
		// The cleared flag is what a fresh header read returns.
		assertFalse(tm.retrieveTrip(null, id, true).getFlag(11));
		// No server id has been set yet, so -1 comes back.
		assertEquals(-1, tm.getTripServerIdByLocalId(id));
		full.setServerId(42);
		tm.updateTrip(full, false);
		assertEquals(42, tm.getTripServerIdByLocalId(id));
		Track first = full.getTracks().get(0);
		first.setName("Morning", true);
		// Renaming a single track marks its trip dirty again, and a full read shows the new name.
		tm.updateTrack(first);
		assertTrue(tm.isDirty(id));
		assertEquals("Morning", tm.getFullTrip(id).getTracks().get(0).getName());

		tm.saveTrip(newTrip("charlie", 2000));
		tm.saveTrip(newTrip("Delta", 500));
		// Name order ignores case: charlie sorts between Alpha and Delta, where plain character
		// order would put Delta first.
		assertEquals("[Alpha@1000, charlie@2000, Delta@500]", names(tm.getMyTrips(7, "name", true, false, null)).toString());
		// Timestamp order is descending: 2000, 1000, 500.
		assertEquals("[charlie@2000, Alpha@1000, Delta@500]", names(tm.getMyTrips(7, "timestamp", false, false)).toString());
		// Another user id lists none of these trips, and with the fourth argument true none are
		// listed either.
		assertEquals(0, names(tm.getMyTrips(8, "name", true, false)).size());
		assertEquals(0, names(tm.getMyTrips(7, "name", true, true)).size());

		// the trip list deletes on a worker thread
		Thread worker = new Thread() {
			public void run() {
				((SQLiteTripManager) TripManager.getInstance()).deleteTrip(trip.getId());
			}
		};
		// Joining the worker makes the delete finish before the checks run.
		worker.start();
		worker.join();
		// Deleting the trip removes its media count as well.
		assertNull(tm.retrieveTrip(null, id, false));
		assertEquals(0, tm.getMediaCount(id, Media.TYPE_PHOTO));
		// Only the two newer trips are left for user 7.
		assertEquals(2, names(tm.getMyTrips(7, "name", true, false)).size());
		// The delete broadcast reaches the receiver only once the main looper runs; the last one
		// carries the deleted flag.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(updates.get(updates.size() - 1).getBooleanExtra("EXTRA_DELETED", false));
	}
}
