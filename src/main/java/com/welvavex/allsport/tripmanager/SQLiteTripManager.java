/*
 * Keeps trips in a local SQLite database, one table per kind of object, with child rows tied to
 * their parent by trip_id, track_id or route_id. saveTrip writes a whole trip in one transaction:
 * first the header row, then tracks with positions, routes with points, and points of interest.
 * New rows get their ids written back into the objects, and stored rows the trip no longer holds
 * are removed. retrieveTrip reads the same rows back in their stored order, either into a new trip
 * or into one passed in. Every write takes this object's monitor, while reads and cursor queries
 * do not. saveTrip, updateTrip, updateColumn, updateNested and deleteTrip end with a local
 * broadcast, sent after that monitor is released.
 */
package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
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
import com.welvavex.outdoors.gpsapp.weather.CurrentWeather;

import java.io.File;
import java.util.Vector;

/**
 * The trips in an SQLite database: trips, their tracks with positions, routes with points, points
 * of interest with their media and precision location, the weather of each trip, and the GPX files
 * exported from trips. Every change of a trip is announced with the local broadcast
 * BROADCAST_TRIP_UPDATED (EXTRA_TRIP_ID, EXTRA_UPDATE_TIME, and EXTRA_DELETED after a delete).
 * Writes are serialised on this object, so worker threads may call it.
 */
public class SQLiteTripManager extends TripManager {

	public static final String BROADCAST_TRIP_UPDATED = "BROADCAST_TRIP_UPDATED";
	public static final String EXTRA_TRIP_ID = "EXTRA_TRIP_ID";
	public static final String EXTRA_UPDATE_TIME = "EXTRA_UPDATE_TIME";
	/**
	 * Every broadcast carries this extra; it is true only in the broadcast sent by deleteTrip.
	 */
	public static final String EXTRA_DELETED = "EXTRA_DELETED";

	private static final String DATABASE_NAME = "trips.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * onCreate runs these statements in this order. A server_id of -1 marks an object the server
	 * does not have, and dirty starts at 1, so a newly inserted trip counts as unsynced. No
	 * foreign keys are declared, so deleteTrip and the save methods remove child rows themselves.
	 */
	private static final String[] SCHEMA = {
		"CREATE TABLE trips (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER NOT NULL DEFAULT -1,"
			+ " product_id INTEGER NOT NULL DEFAULT -1, owner_uid INTEGER NOT NULL DEFAULT -1,"
			+ " team_server_id INTEGER NOT NULL DEFAULT -1, other INTEGER NOT NULL DEFAULT 0, name TEXT, description TEXT,"
			+ " summary TEXT, trail_head TEXT, activity_id INTEGER, timestamp INTEGER NOT NULL DEFAULT 0,"
			+ " update_timestamp INTEGER NOT NULL DEFAULT 0, revision INTEGER NOT NULL DEFAULT 0,"
			+ " flags INTEGER NOT NULL DEFAULT 0, to_delete INTEGER NOT NULL DEFAULT 0, sync_dirty INTEGER NOT NULL DEFAULT 0,"
			+ " dirty INTEGER NOT NULL DEFAULT 1, media_count INTEGER NOT NULL DEFAULT 0)",
		"CREATE TABLE tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, trip_id INTEGER NOT NULL, ord INTEGER,"
			+ " server_id INTEGER NOT NULL DEFAULT -1, name TEXT, description TEXT, sync_dirty INTEGER NOT NULL DEFAULT 0)",
		"CREATE TABLE positions (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER NOT NULL, ord INTEGER,"
			+ " lat REAL, lon REAL, alt INTEGER, heading INTEGER, speed REAL, fix_time INTEGER, distance REAL, time INTEGER,"
			+ " type INTEGER, nav_action INTEGER, nav_label TEXT, has_fix INTEGER)",
		"CREATE TABLE routes (_id INTEGER PRIMARY KEY AUTOINCREMENT, trip_id INTEGER NOT NULL, ord INTEGER,"
			+ " server_id INTEGER NOT NULL DEFAULT -1, name TEXT, description TEXT, sync_dirty INTEGER NOT NULL DEFAULT 0)",
		"CREATE TABLE route_points (_id INTEGER PRIMARY KEY AUTOINCREMENT, route_id INTEGER NOT NULL, ord INTEGER,"
			+ " lat REAL, lon REAL, alt INTEGER, name TEXT)",
		"CREATE TABLE pois (_id INTEGER PRIMARY KEY AUTOINCREMENT, trip_id INTEGER NOT NULL, server_id INTEGER,"
			+ " guid TEXT, ord INTEGER, name TEXT, description TEXT, timestamp INTEGER, lat REAL, lon REAL, alt INTEGER,"
			+ " type INTEGER, sub_type INTEGER, to_delete INTEGER, deleted_on_web INTEGER, sync_dirty_flags INTEGER,"
			+ " flags INTEGER, media_type TEXT, media_uri TEXT, media_server_id INTEGER, media_size INTEGER,"
			+ " media_author TEXT, media_copyright TEXT, media_content_type TEXT, media_timestamp INTEGER,"
			+ " media_to_delete INTEGER, prec_mode INTEGER, prec_accuracy REAL, prec_lat REAL, prec_lon REAL,"
			+ " prec_sync_flags INTEGER)",
		"CREATE TABLE trip_weather (_id INTEGER PRIMARY KEY AUTOINCREMENT, trip_id INTEGER NOT NULL, lat REAL, lon REAL,"
			+ " temperature REAL, conditions TEXT, wind_speed REAL, wind_direction INTEGER, humidity INTEGER,"
			+ " observation_time INTEGER)",
		"CREATE TABLE imported_trips (_id INTEGER PRIMARY KEY AUTOINCREMENT, trip_id INTEGER NOT NULL, path TEXT,"
			+ " timestamp INTEGER)",
		"CREATE INDEX positions_track ON positions (track_id, ord)",
		"CREATE INDEX pois_trip ON pois (trip_id)",
	};

	/**
	 * Used for the open helper and for LocalBroadcastManager.
	 */
	private final Context context;
	private final SQLiteOpenHelper helper;

	public SQLiteTripManager(Context context) {
		this.context = context;
		// onCreate runs only when the database file does not exist yet, on the first call to db().
		helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : SCHEMA) {
					db.execSQL(sql);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * Reads go through the writable database too, so every method shares one connection from the
	 * helper.
	 */
	private SQLiteDatabase db() {
		return helper.getWritableDatabase();
	}

	/**
	 * LocalBroadcastManager delivers only to receivers registered in this process.
	 */
	private void broadcastTripUpdated(int tripId, long updateTime, boolean deleted) {
		Intent intent = new Intent(BROADCAST_TRIP_UPDATED);
		intent.putExtra(EXTRA_TRIP_ID, tripId);
		intent.putExtra(EXTRA_UPDATE_TIME, updateTime);
		intent.putExtra(EXTRA_DELETED, deleted);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Stores the header and everything the trip holds. New objects get their ids. Unless the trip
	 * was read header only, stored objects the trip no longer holds are deleted.
	 */
	@Override
	public void saveTrip(Trip trip) {
		// Taken once, so the row, the trip object and the broadcast all carry the same time.
		long now = System.currentTimeMillis();
		// the trip's lock first: a thread holding it may be waiting here to save
		int holds = trip.readLock();
		try {
			// Taken inside the trip's read lock, so the order is always trip lock first, then this
			// monitor.
			synchronized (this) {
				SQLiteDatabase db = db();
				db.beginTransaction();
				try {
					// A trip never stored on the server (server id -1) counts as dirty even when
					// its sync flag is clear.
					boolean dirty = trip.isSyncDirty() || trip.getServerId() == -1;
					ContentValues values = headerValues(trip);
					values.put("update_timestamp", now);
					// An id of -1 marks a trip that has no row yet.
					if (trip.getId() == -1) {
						// owner_uid is written only on insert; headerValues has no owner column,
						// so later saves keep the first owner.
						values.put("owner_uid", ConfigurationManager.userId.get());
						// A timestamp of 0 counts as unset and is replaced by the save time, both
						// in the object and in the row.
						if (trip.getTimestamp() == 0) {
							trip.setTimestamp(now);
							values.put("timestamp", now);
						}
						// A failed insert throws, so endTransaction runs without
						// setTransactionSuccessful and every change of this save is rolled back.
						// The broadcast is then skipped. The row id comes back as a long and is
						// narrowed to int.
						trip.setId((int) db.insertOrThrow("trips", null, values));
					} else {
						db.update("trips", values, "_id = ?", args(trip.getId()));
					}
					// Becomes the first element of each kept list and the first bound argument of
					// the delete statements.
					String tripId = Integer.toString(trip.getId());
					dirty |= saveTracks(db, trip, tripId);
					dirty |= saveRoutes(db, trip, tripId);
					dirty |= savePois(db, trip, tripId);
					// Only ever sets the column; saveTrip never clears it, and only updateTrip can
					// write 0.
					if (dirty) {
						db.execSQL("UPDATE trips SET dirty = 1 WHERE _id = ?", new Object[] { trip.getId() });
					}
					db.setTransactionSuccessful();
					// The object gets the new time only once the transaction is marked successful.
					trip.setUpdateTimestamp(now);
				} finally {
					db.endTransaction();
				}
			}
		} finally {
			trip.readUnlock(holds);
		}
		// Runs after the trip lock and this monitor are both released; it is not reached when the
		// save throws.
		broadcastTripUpdated(trip.getId(), now, false);
	}

	/**
	 * Leaves out owner_uid, dirty and update_timestamp, which the callers set themselves.
	 */
	private ContentValues headerValues(Trip trip) {
		ContentValues values = new ContentValues();
		values.put("server_id", trip.getServerId());
		values.put("product_id", trip.getProductId());
		values.put("team_server_id", trip.getOwningTeamServerId());
		// A trip with a product id above 0 is stored as other = 1; with 42 this gives 1, and with
		// -1 or 0 it gives 0. getTripsToSync leaves such trips out, and getMyTrips lists them only
		// when other is true.
		values.put("other", trip.getProductId() > 0 ? 1 : 0);
		values.put("name", trip.getName());
		values.put("description", trip.getDescription());
		values.put("summary", trip.getSummary());
		values.put("trail_head", trip.getTrailHead());
		// A trip with no activity gets NULL, which retrieveTrip turns back into null.
		values.put("activity_id", trip.getActivity() != null ? trip.getActivity().getId() : null);
		values.put("timestamp", trip.getTimestamp());
		values.put("revision", trip.getRevisionNumber());
		values.put("flags", trip.getFlags());
		values.put("to_delete", trip.isToDelete() ? 1 : 0);
		values.put("sync_dirty", trip.isSyncDirty() ? 1 : 0);
		values.put("media_count", trip.getMediaCount());
		return values;
	}

	/** @return true when something was changed that the server does not have */
	private boolean saveTracks(SQLiteDatabase db, Trip trip, String tripId) {
		boolean dirty = false;
		Vector<Track> tracks = trip.getTracks();
		// Collects the ids of the tracks kept by this save; the deletes below remove the other
		// rows of the trip.
		Vector<String> kept = kept(tripId);
		for (int i = 0; i < tracks.size(); i++) {
			Track track = tracks.elementAt(i);
			ContentValues values = new ContentValues();
			values.put("trip_id", trip.getId());
			values.put("ord", i);
			values.put("server_id", track.getServerId());
			values.put("name", track.getName());
			values.put("description", track.getDescription());
			values.put("sync_dirty", track.isSyncDirty() ? 1 : 0);
			// ord records the track's position in the vector, so readTracks rebuilds the same
			// order.
			if (track.getId() == -1) {
				track.setId((int) db.insertOrThrow("tracks", null, values));
			} else {
				db.update("tracks", values, "_id = ?", args(track.getId()));
			}
			// The non-short-circuit | makes savePositions run even when the track is already sync
			// dirty; with || new positions of a dirty track would never be written.
			dirty |= track.isSyncDirty() | savePositions(db, track);
			kept.add(Integer.toString(track.getId()));
		}
		// A header-only trip was read without children, so its lists are empty, and deleting here
		// would wipe every stored track.
		if (!trip.isHeaderOnly()) {
			// For trip 7 keeping tracks 3 and 5, kept is ["7","3","5"] and the clause becomes
			// "trip_id = ? AND _id NOT IN (-1,?,?)".
			String others = "trip_id = ? AND _id NOT IN (" + placeholders(kept) + ")";
			// Positions go first because the subquery finds their tracks through rows that the
			// next statement deletes. Both statements have the same placeholders, so they take the
			// same arguments.
			db.delete("positions", "track_id IN (SELECT _id FROM tracks WHERE " + others + ")", kept.toArray(new String[0]));
			db.delete("tracks", others, kept.toArray(new String[0]));
		}
		return dirty;
	}

	/**
	 * Positions are only ever appended while recording: those beyond the stored ones are inserted.
	 * 
	 * @return true when positions were added
	 */
	private boolean savePositions(SQLiteDatabase db, Track track) {
		// Relies on the track already having its row id, which saveTracks sets before calling
		// this.
		String[] trackId = args(track.getId());
		Vector<GpsPosition> positions = track.getPositions();
		// The stored rows are taken to be the first positions of the vector, in order.
		int stored = count(db, "SELECT COUNT(*) FROM positions WHERE track_id = ?", trackId);
		// With 120 rows stored and 100 in memory, all rows are deleted and the 100 rewritten. With
		// 100 stored and 130 in memory, only positions 100 to 129 are inserted, with ord 100 to
		// 129.
		if (stored > positions.size()) {
			db.delete("positions", "track_id = ?", trackId);
			stored = 0;
		}
		ContentValues values = new ContentValues();
		for (int i = stored; i < positions.size(); i++) {
			GpsPosition p = positions.elementAt(i);
			// One ContentValues is reused for every row, so clearing it keeps the fix columns of
			// one position off the next. A position without a fix stores NULL in lat through
			// fix_time.
			values.clear();
			values.put("track_id", track.getId());
			values.put("ord", i);
			values.put("has_fix", p.hasPositionData() ? 1 : 0);
			if (p.hasPositionData()) {
				GpsFixData fix = p.getGpsFixData();
				values.put("lat", fix.getLatitude());
				values.put("lon", fix.getLongitude());
				values.put("alt", fix.getAltitude());
				values.put("heading", fix.getHeading());
				values.put("speed", fix.getSpeed());
				values.put("fix_time", fix.getTime());
			}
			values.put("distance", p.getDistance());
			values.put("time", p.getTime());
			values.put("type", p.getType());
			values.put("nav_action", p.getNavAction());
			values.put("nav_label", p.getNavLabel());
			db.insertOrThrow("positions", null, values);
		}
		// False when nothing was inserted, including when the rows were rewritten for an empty
		// vector (0 < 0).
		return stored < positions.size();
	}

	private boolean saveRoutes(SQLiteDatabase db, Trip trip, String tripId) {
		boolean dirty = false;
		Vector<Route> routes = trip.getRoutes();
		Vector<String> kept = kept(tripId);
		for (int i = 0; i < routes.size(); i++) {
			Route route = routes.elementAt(i);
			ContentValues values = new ContentValues();
			values.put("trip_id", trip.getId());
			values.put("ord", i);
			values.put("server_id", route.getServerId());
			values.put("name", route.getName());
			values.put("description", route.getDescription());
			values.put("sync_dirty", route.isSyncDirty() ? 1 : 0);
			if (route.getId() == -1) {
				route.setId((int) db.insertOrThrow("routes", null, values));
			} else {
				db.update("routes", values, "_id = ?", args(route.getId()));
			}
			// Only the route's own flag makes the trip dirty; rewriting its points does not.
			dirty |= route.isSyncDirty();
			// Runs for every route on every save, whether or not it changed.
			saveRoutePoints(db, route);
			kept.add(Integer.toString(route.getId()));
		}
		if (!trip.isHeaderOnly()) {
			String others = "trip_id = ? AND _id NOT IN (" + placeholders(kept) + ")";
			db.delete("route_points", "route_id IN (SELECT _id FROM routes WHERE " + others + ")", kept.toArray(new String[0]));
			db.delete("routes", others, kept.toArray(new String[0]));
		}
		return dirty;
	}

	/** A route is short: its points are written anew. */
	private void saveRoutePoints(SQLiteDatabase db, Route route) {
		// readLock returns a hold count, and readUnlock takes it back.
		int holds = route.readLock();
		try {
			// Clearing the old points first means a shorter route leaves no rows behind.
			db.delete("route_points", "route_id = ?", args(route.getId()));
			Vector<RoutePoint> points = route.getRoutePoints();
			for (int i = 0; i < points.size(); i++) {
				RoutePoint rp = points.elementAt(i);
				ContentValues values = new ContentValues();
				values.put("route_id", route.getId());
				values.put("ord", i);
				values.put("lat", rp.getLatitude());
				values.put("lon", rp.getLongitude());
				values.put("alt", rp.getAltitude());
				values.put("name", rp.getName());
				db.insertOrThrow("route_points", null, values);
			}
		} finally {
			route.readUnlock(holds);
		}
	}

	/** Points that did not change since they were read or saved are not written again. */
	private boolean savePois(SQLiteDatabase db, Trip trip, String tripId) {
		// Unlike tracks and routes, points are not given an ord from their place in the vector;
		// ord comes from getOrderInTrip.
		boolean dirty = false;
		Vector<String> kept = kept(tripId);
		for (PointOfInterest poi : trip.getPoints()) {
			// Every point counts toward the trip's dirty flag, including points that are not
			// written again.
			dirty |= poi.getSyncDirtyFlags() != 0;
			// A point is written when it has no row yet or when it, its media or its precision
			// location reports unsaved changes.
			if (poi.getId() == -1 || poi.needsSavingToLocalStorage() || poi.needsSavingMedia() || poi.needsSavingPrecLoc()) {
				// Holds the point's read lock only while its values are copied and written.
				int holds = poi.readLock();
				try {
					ContentValues values = poiValues(poi);
					values.put("trip_id", trip.getId());
					if (poi.getId() == -1) {
						poi.setId((int) db.insertOrThrow("pois", null, values));
					} else {
						db.update("pois", values, "_id = ?", args(poi.getId()));
					}
				} finally {
					poi.readUnlock(holds);
				}
				// Clears the point's and its media's unsaved marks, so the next save skips the
				// point unless it changes again.
				poi.onSavedToLocalStorage();
				if (poi.getMedia() != null) {
					poi.getMedia().onSavedToLocalStorage();
				}
			}
			// Added after any insert, so a newly stored point is also kept.
			kept.add(Integer.toString(poi.getId()));
		}
		// For a header-only trip the point list is empty, so this delete would remove every stored
		// point.
		if (!trip.isHeaderOnly()) {
			db.delete("pois", "trip_id = ? AND _id NOT IN (" + placeholders(kept) + ")", kept.toArray(new String[0]));
		}
		return dirty;
	}

	private ContentValues poiValues(PointOfInterest poi) {
		ContentValues values = new ContentValues();
		values.put("server_id", poi.getServerId());
		values.put("guid", poi.getGUIDString());
		values.put("ord", poi.getOrderInTrip());
		values.put("name", poi.getName());
		values.put("description", poi.getDescription());
		values.put("timestamp", poi.getTimestamp());
		values.put("lat", poi.getLatitude());
		values.put("lon", poi.getLongitude());
		values.put("alt", poi.getAltitude());
		values.put("type", poi.getType());
		values.put("sub_type", poi.getSubType());
		values.put("to_delete", poi.isToDelete() ? 1 : 0);
		values.put("deleted_on_web", poi.isDeletedOnWeb() ? 1 : 0);
		values.put("sync_dirty_flags", poi.getSyncDirtyFlags());
		values.put("flags", poi.getFlags());
		Media media = poi.getMedia();
		// Without media, every media column is NULL. readPois decides whether a point has media by
		// checking media_type for NULL.
		values.put("media_type", media != null ? media.getType() : null);
		values.put("media_uri", media != null ? media.getFilename() : null);
		values.put("media_server_id", media != null ? media.getServerId() : null);
		values.put("media_size", media != null ? media.getSize() : null);
		values.put("media_author", media != null ? media.getAuthor() : null);
		values.put("media_copyright", media != null ? media.getCopyright() : null);
		values.put("media_content_type", media != null ? media.getContentType() : null);
		values.put("media_timestamp", media != null ? media.getTimestamp() : null);
		// Stored as 0 rather than NULL when there is no media.
		values.put("media_to_delete", media != null && media.isToDelete() ? 1 : 0);
		PrecisionLocation precLoc = poi.getPrecisionLocation();
		// A NULL prec_mode tells readPois that the point has no precision location.
		values.put("prec_mode", precLoc != null ? precLoc.getMode() : null);
		values.put("prec_accuracy", precLoc != null ? precLoc.getAccuracy() : null);
		values.put("prec_lat", precLoc != null ? precLoc.getLatitude() : null);
		values.put("prec_lon", precLoc != null ? precLoc.getLongitude() : null);
		values.put("prec_sync_flags", precLoc != null ? precLoc.getSyncDirtyFlags() : null);
		return values;
	}

	@Override
	public Trip getFullTrip(int tripId) {
		// A missing trip gives null.
		return retrieveTrip(null, tripId, false);
	}

	/** As retrieveTrip(null, tripId, headerOnly); the last flag has no use here. */
	public Trip retrieveTrip(int tripId, boolean headerOnly, boolean ignored) {
		return retrieveTrip(null, tripId, headerOnly);
	}

	/**
	 * Reads a trip.
	 * 
	 * @param reuse a trip to fill in place, or null for a new one
	 * @param headerOnly true to read only the header, without tracks, routes and points
	 * @return the trip, or null when there is none with this id
	 */
	public Trip retrieveTrip(Trip reuse, int tripId, boolean headerOnly) {
		// For an id with no row the method returns null and leaves reuse untouched.
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery("SELECT * FROM trips WHERE _id = ?", args(tripId));
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			Trip trip = reuse != null ? reuse : new Trip();
			// The write lock is held while fields and child lists are replaced, so a concurrent
			// saveTrip, which takes the read lock, cannot see a half-filled trip.
			trip.writeLock();
			try {
				trip.setId(tripId);
				trip.setServerId(getInt(c, "server_id"));
				trip.setProductId(getInt(c, "product_id"));
				trip.setOwningTeamServerId(getInt(c, "team_server_id"), false);
				trip.setName(getString(c, "name"), false);
				trip.setDescription(getString(c, "description"), false);
				trip.setSummary(getString(c, "summary"), false);
				trip.setTrailHead(getString(c, "trail_head"), false);
				int activity = c.getColumnIndexOrThrow("activity_id");
				// The stored id is resolved through ActivityManager; a NULL column gives no
				// activity.
				trip.setActivity(c.isNull(activity) ? null : ActivityManager.getActivityById(c.getInt(activity)));
				trip.setTimestamp(getLong(c, "timestamp"));
				trip.setUpdateTimestamp(getLong(c, "update_timestamp"));
				trip.setRevisionNumber(getInt(c, "revision"));
				trip.setFlags(getInt(c, "flags"));
				trip.setToDelete(getInt(c, "to_delete") != 0);
				trip.setSyncDirty(getInt(c, "sync_dirty") != 0);
				trip.setMediaCount(getInt(c, "media_count"));
				// Marks the trip so that a later saveTrip keeps its stored children instead of
				// deleting them.
				trip.setHeaderOnly(headerOnly);
				// A reused trip could still hold children from before, and in header-only mode
				// these lists stay empty.
				trip.getTracks().clear();
				trip.getRoutes().clear();
				trip.getPoints().clear();
				if (!headerOnly) {
					readTracks(db, trip);
					readRoutes(db, trip);
					readPois(db, trip);
				}
			} finally {
				trip.writeUnlock();
			}
			return trip;
		} finally {
			c.close();
		}
	}

	private void readTracks(SQLiteDatabase db, Trip trip) {
		// Sorting by ord restores the vector order written by saveTracks.
		Cursor c = db.rawQuery("SELECT * FROM tracks WHERE trip_id = ? ORDER BY ord", args(trip.getId()));
		try {
			while (c.moveToNext()) {
				Track track = new Track(getString(c, "name"));
				track.setId(getInt(c, "_id"));
				track.setServerId(getInt(c, "server_id"));
				track.setDescription(getString(c, "description"), false);
				track.setSyncDirty(getInt(c, "sync_dirty") != 0);
				// Issues one more query per track.
				readPositions(db, track);
				trip.getTracks().addElement(track);
			}
		} finally {
			c.close();
		}
	}

	private void readPositions(SQLiteDatabase db, Track track) {
		Cursor c = db.rawQuery("SELECT * FROM positions WHERE track_id = ? ORDER BY ord", args(track.getId()));
		try {
			while (c.moveToNext()) {
				GpsFixData fix = null;
				// When has_fix is 0 the fix columns are not read and the position gets a null fix.
				if (getInt(c, "has_fix") != 0) {
					fix = new GpsFixData(getDouble(c, "lat"), getDouble(c, "lon"), getInt(c, "alt"));
					fix.setHeading(getInt(c, "heading"));
					fix.setSpeed(getDouble(c, "speed"));
					fix.setTime(getLong(c, "fix_time"));
				}
				track.getPositions().addElement(new GpsPosition(fix, getDouble(c, "distance"), getLong(c, "time"),
						getInt(c, "type"), getInt(c, "nav_action"), getString(c, "nav_label")));
			}
		} finally {
			c.close();
		}
	}

	private void readRoutes(SQLiteDatabase db, Trip trip) {
		Cursor c = db.rawQuery("SELECT * FROM routes WHERE trip_id = ? ORDER BY ord", args(trip.getId()));
		try {
			while (c.moveToNext()) {
				Route route = new Route(getString(c, "name"));
				route.setId(getInt(c, "_id"));
				route.setServerId(getInt(c, "server_id"));
				route.setDescription(getString(c, "description"), false);
				route.setSyncDirty(getInt(c, "sync_dirty") != 0);
				// The points cursor is opened per route and closed in its own finally, while the
				// routes cursor stays open.
				Cursor p = db.rawQuery("SELECT * FROM route_points WHERE route_id = ? ORDER BY ord", args(route.getId()));
				try {
					while (p.moveToNext()) {
						RoutePoint rp = new RoutePoint(getDouble(p, "lat"), getDouble(p, "lon"), getInt(p, "alt"),
								getString(p, "name"));
						route.addRoutePoint(rp);
					}
				} finally {
					p.close();
				}
				trip.getRoutes().addElement(route);
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Sorting by ord follows getOrderInTrip, the value poiValues stored.
	 */
	private void readPois(SQLiteDatabase db, Trip trip) {
		Cursor c = db.rawQuery("SELECT * FROM pois WHERE trip_id = ? ORDER BY ord", args(trip.getId()));
		try {
			while (c.moveToNext()) {
				PointOfInterest poi = new PointOfInterest();
				poi.setId(getInt(c, "_id"));
				poi.setServerId(getInt(c, "server_id"));
				poi.setGUIDString(getString(c, "guid"));
				poi.setOrderInTrip(getInt(c, "ord"));
				poi.setName(getString(c, "name"));
				poi.setDescription(getString(c, "description"));
				poi.setTimestamp(getLong(c, "timestamp"));
				poi.setLatitude(getDouble(c, "lat"));
				poi.setLongitude(getDouble(c, "lon"));
				poi.setAltitude(getInt(c, "alt"));
				poi.setType(getInt(c, "type"));
				poi.setSubType(getInt(c, "sub_type"));
				poi.setToDelete(getInt(c, "to_delete") != 0);
				poi.setDeletedOnWeb(getInt(c, "deleted_on_web") != 0);
				poi.setFlags(getInt(c, "flags"));
				// Only rows that have media_type build a Media object.
				if (!c.isNull(c.getColumnIndexOrThrow("media_type"))) {
					Media media = new Media(getString(c, "media_uri"), getString(c, "media_type"));
					media.setServerId(getInt(c, "media_server_id"));
					media.setSize(getInt(c, "media_size"));
					media.setAuthor(getString(c, "media_author"));
					media.setCopyright(getString(c, "media_copyright"));
					media.setContentType(getString(c, "media_content_type"));
					media.setTimestamp(getLong(c, "media_timestamp"));
					media.setToDelete(getInt(c, "media_to_delete") != 0);
					// Marks the media as stored, so savePois does not write it again unless it
					// changes.
					media.onSavedToLocalStorage();
					poi.setMedia(media);
				}
				if (!c.isNull(c.getColumnIndexOrThrow("prec_mode"))) {
					PrecisionLocation precLoc = new PrecisionLocation(getDouble(c, "prec_lat"), getDouble(c, "prec_lon"),
							getInt(c, "prec_mode"), getDouble(c, "prec_accuracy"), true);
					precLoc.setSyncDirtyFlags(getInt(c, "prec_sync_flags"));
					// Marks the precision location as stored, so needsSavingPrecLoc stays false
					// until it changes.
					precLoc.onSavedToLocalStorage();
					poi.setPrecisionLocation(precLoc);
				}
				// last, as the setters above mark fields for syncing
				poi.setSyncDirtyFlags(getInt(c, "sync_dirty_flags"));
				poi.onInflatedFromLocalStorage();
				trip.getPoints().addElement(poi);
			}
		} finally {
			c.close();
		}
	}

	/** Stores the header of a trip; dirty says whether the trip has changes to send to the server. */
	public void updateTrip(Trip trip, boolean dirty) {
		// Writes only the header row, outside any transaction and without the trip's lock. Unlike
		// saveTrip it can clear the dirty column.
		long now = System.currentTimeMillis();
		synchronized (this) {
			ContentValues values = headerValues(trip);
			values.put("update_timestamp", now);
			values.put("dirty", dirty ? 1 : 0);
			db().update("trips", values, "_id = ?", args(trip.getId()));
			trip.setUpdateTimestamp(now);
		}
		broadcastTripUpdated(trip.getId(), now, false);
	}

	public void updateTripRevisionNum(int tripId, int revisionNumber) {
		updateColumn(tripId, "revision", revisionNumber);
	}

	public void updateTeamServerIdForTrip(int teamServerId, int tripId) {
		updateColumn(tripId, "team_server_id", teamServerId);
	}

	/**
	 * Changes no Trip object and leaves the dirty column as it was; only update_timestamp moves
	 * with the value.
	 */
	private void updateColumn(int tripId, String column, int value) {
		long now = System.currentTimeMillis();
		synchronized (this) {
			ContentValues values = new ContentValues();
			values.put(column, value);
			values.put("update_timestamp", now);
			db().update("trips", values, "_id = ?", args(tripId));
		}
		broadcastTripUpdated(tripId, now, false);
	}

	/** Stores the name and description of a track. */
	public void updateTrack(Track track) {
		updateNested("tracks", track.getId(), track.getName(), track.getDescription(), track.isSyncDirty());
	}

	/** Stores the name and description of a route. */
	public void updateRoute(Route route) {
		updateNested("routes", route.getId(), route.getName(), route.getDescription(), route.isSyncDirty());
	}

	/**
	 * Changes only the one row, and moves the owning trip's update time.
	 */
	private void updateNested(String table, int id, String name, String description, boolean syncDirty) {
		long now = System.currentTimeMillis();
		int tripId;
		synchronized (this) {
			SQLiteDatabase db = db();
			// count reads the first column of the first row, so this returns the owning trip_id.
			// For a missing row it gives 0, the update then matches nothing, and the broadcast
			// goes out for trip id 0.
			tripId = count(db, "SELECT trip_id FROM " + table + " WHERE _id = ?", args(id));
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("description", description);
			values.put("sync_dirty", syncDirty ? 1 : 0);
			db.update(table, values, "_id = ?", args(id));
			// "dirty OR ?" only raises the flag. With dirty 1 and syncDirty false it stays 1; with
			// dirty 0 and syncDirty true it becomes 1.
			db.execSQL("UPDATE trips SET update_timestamp = ?, dirty = dirty OR ? WHERE _id = ?", new Object[] { now,
					syncDirty ? 1 : 0, tripId });
		}
		broadcastTripUpdated(tripId, now, false);
	}

	/**
	 * Each call adds a new row and sends no broadcast. The values are built outside the monitor,
	 * which is held only for the insert.
	 */
	public void saveWeatherDataForTripId(CurrentWeather weather, int tripId, double latitude, double longitude) {
		ContentValues values = new ContentValues();
		values.put("trip_id", tripId);
		values.put("lat", latitude);
		values.put("lon", longitude);
		values.put("temperature", weather.getTemperature());
		values.put("conditions", weather.getConditions());
		values.put("wind_speed", weather.getWindSpeed());
		values.put("wind_direction", weather.getWindDirection());
		values.put("humidity", weather.getHumidity());
		values.put("observation_time", weather.getTime());
		synchronized (this) {
			db().insertOrThrow("trip_weather", null, values);
		}
	}

	/** Remembers a GPX file made from a trip. */
	public void insertToImportedTripsTable(File file, int tripId) {
		ContentValues values = new ContentValues();
		values.put("trip_id", tripId);
		values.put("path", file.getAbsolutePath());
		values.put("timestamp", System.currentTimeMillis());
		synchronized (this) {
			db().insertOrThrow("imported_trips", null, values);
		}
	}

	/** Deletes the trip and everything stored with it. */
	public void deleteTrip(int tripId) {
		// The same one-element argument array serves every statement below.
		String[] id = args(tripId);
		synchronized (this) {
			SQLiteDatabase db = db();
			db.beginTransaction();
			try {
				// Positions and route points are deleted before their tracks and routes, because
				// the subqueries find them through those rows.
				db.delete("positions", "track_id IN (SELECT _id FROM tracks WHERE trip_id = ?)", id);
				db.delete("tracks", "trip_id = ?", id);
				db.delete("route_points", "route_id IN (SELECT _id FROM routes WHERE trip_id = ?)", id);
				db.delete("routes", "trip_id = ?", id);
				db.delete("pois", "trip_id = ?", id);
				db.delete("trip_weather", "trip_id = ?", id);
				db.delete("imported_trips", "trip_id = ?", id);
				// The trip row goes last; all eight deletes commit together or not at all.
				db.delete("trips", "_id = ?", id);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		// The time is read after the commit, and deleted is true only in this broadcast.
		broadcastTripUpdated(tripId, System.currentTimeMillis(), true);
	}

	/** -1 when the trip is not on the server, or not stored. */
	public int getTripServerIdByLocalId(int tripId) {
		// intOr gives -1 both when the row is missing and when the column holds NULL.
		return intOr(db(), "SELECT server_id FROM trips WHERE _id = ?", args(tripId), -1);
	}

	public int getTripProductIdByTripId(int tripId) {
		return intOr(db(), "SELECT product_id FROM trips WHERE _id = ?", args(tripId), -1);
	}

	/** Whether the trip has changes that the server does not have. */
	public boolean isDirty(int tripId) {
		// A missing trip reads as 0, so it counts as not dirty.
		return intOr(db(), "SELECT dirty FROM trips WHERE _id = ?", args(tripId), 0) != 0;
	}

	/** Tracks, positions, routes, route points and points of interest of the trip. */
	public int retrieveTripNestedObjCount(int tripId) {
		// Each ? is bound separately, so the id is repeated once for each of the five subqueries.
		String[] id = { Integer.toString(tripId), Integer.toString(tripId), Integer.toString(tripId),
				Integer.toString(tripId), Integer.toString(tripId) };
		// With 2 tracks holding 300 positions, 1 route with 10 points and 4 points of interest,
		// this gives 2 + 300 + 1 + 10 + 4 = 317.
		return count(db(), "SELECT (SELECT COUNT(*) FROM tracks WHERE trip_id = ?)"
				+ " + (SELECT COUNT(*) FROM positions WHERE track_id IN (SELECT _id FROM tracks WHERE trip_id = ?))"
				+ " + (SELECT COUNT(*) FROM routes WHERE trip_id = ?)"
				+ " + (SELECT COUNT(*) FROM route_points WHERE route_id IN (SELECT _id FROM routes WHERE trip_id = ?))"
				+ " + (SELECT COUNT(*) FROM pois WHERE trip_id = ?)", id);
	}

	/** The number of points of the trip holding media of this type (Media.TYPE_*). */
	public int getMediaCount(int tripId, String type) {
		// Skips points marked to_delete; media_to_delete is not checked.
		return count(db(), "SELECT COUNT(*) FROM pois WHERE trip_id = ? AND media_type = ? AND to_delete = 0",
				new String[] { Integer.toString(tripId), type });
	}

	/**
	 * For the sync: _id, server_id, flags, dirty and to_delete of the trips of a user and of those
	 * recorded before anyone logged in, products left out.
	 */
	public Cursor getTripsToSync(int userId) {
		// The caller must close the returned cursor.
		return db().rawQuery("SELECT _id, server_id, flags, dirty, to_delete FROM trips WHERE other = 0 AND owner_uid IN (?, -1)",
				args(userId));
	}

	public Cursor getMyTrips(int userId, String sortField, boolean ascending, boolean other) {
		return getMyTrips(userId, sortField, ascending, other, null);
	}

	/** The trips to pick from: as getMyTrips. */
	public Cursor getAllTripsByTypeCursorForCabelas(int userId, String sortField, boolean ascending, boolean other) {
		return getMyTrips(userId, sortField, ascending, other);
	}

	/**
	 * The trips of a user (and those recorded before anyone logged in), or with other true the
	 * trips of others (products), not those waiting to be deleted.
	 * 
	 * @param sortField "name" or "timestamp"
	 * @param teamServerId only the trips of this team, or null for all
	 * @return a cursor with the columns of the trips table, _id, name, flags and timestamp among
	 *         them
	 */
	public Cursor getMyTrips(int userId, String sortField, boolean ascending, boolean other, Integer teamServerId) {
		// sortField is never put into the SQL itself; it only chooses between two fixed orders.
		// Any value other than "name" sorts by timestamp, and names sort without regard to case.
		String order = "name".equals(sortField) ? "name COLLATE NOCASE" : "timestamp";
		Vector<String> args = new Vector<String>();
		String sql = "SELECT * FROM trips WHERE to_delete = 0 AND other = ?";
		args.add(other ? "1" : "0");
		// With other true the owner filter is left out, so product trips of any owner are listed.
		if (!other) {
			sql += " AND owner_uid IN (?, -1)";
			args.add(Integer.toString(userId));
		}
		if (teamServerId != null) {
			sql += " AND team_server_id = ?";
			args.add(teamServerId.toString());
		}
		sql += " ORDER BY " + order + (ascending ? " ASC" : " DESC");
		return db().rawQuery(sql, args.toArray(new String[0]));
	}

	/** The trip id followed by the ids of the rows a save keeps. */
	private static Vector<String> kept(String tripId) {
		Vector<String> kept = new Vector<String>();
		kept.add(tripId);
		return kept;
	}

	/** "?" for each kept row id (all but the leading trip id). */
	private static String placeholders(Vector<String> kept) {
		// The leading -1 keeps the list from ever being empty; when no row is kept, "NOT IN (-1)"
		// lets the delete remove all rows of the trip. For a kept list of size 3 this gives
		// "-1,?,?".
		StringBuilder marks = new StringBuilder("-1");
		for (int i = 1; i < kept.size(); i++) {
			marks.append(",?");
		}
		return marks.toString();
	}

	private static String[] args(int id) {
		return new String[] { Integer.toString(id) };
	}

	private static int count(SQLiteDatabase db, String sql, String[] args) {
		return intOr(db, sql, args, 0);
	}

	/**
	 * Reads the first column of the first row, or returns none when there is no row or the value
	 * is NULL.
	 */
	private static int intOr(SQLiteDatabase db, String sql, String[] args, int none) {
		Cursor c = db.rawQuery(sql, args);
		try {
			return c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : none;
		} finally {
			c.close();
		}
	}

	/**
	 * getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no such column.
	 */
	private static int getInt(Cursor c, String column) {
		return c.getInt(c.getColumnIndexOrThrow(column));
	}

	private static long getLong(Cursor c, String column) {
		return c.getLong(c.getColumnIndexOrThrow(column));
	}

	private static double getDouble(Cursor c, String column) {
		return c.getDouble(c.getColumnIndexOrThrow(column));
	}

	private static String getString(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}
}
