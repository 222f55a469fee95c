package com.welvavex.mobile.android.synchronization.Trip;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Xml;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

/**
 * The user's trips on the app server. syncTrips (run by TripSyncService) uploads the trips changed
 * here, deletes on the server those deleted here and stores the headers of trips that are only on
 * the server (flag 10); getTrip downloads the whole of such a trip; shareTrip shares an uploaded
 * one. Callbacks run on the main looper with the result, or a WelvavexException.
 * <p>
 * A trip goes up as its header fields (request parameters) and its content: the tracks, then the
 * routes, each as a count and per item its server id (-1 when new), length and bytes; the server
 * ids of the points the trip still holds; then the points as PointOfInterest.serialize(false)
 * writes them, so only their changed fields. It comes down in the same form, points complete.
 */
public class AndroidOnlineTripManager {

	private static final AndroidOnlineTripManager instance = new AndroidOnlineTripManager();

	private volatile boolean syncing;
	private volatile boolean savingTrip;
	private volatile boolean activeTripBeingSynced;
	private volatile boolean cancelled;
	private volatile Trip recordingTrip;

	public static AndroidOnlineTripManager getInstance() {
		return instance;
	}

	public boolean isSyncing() {
		return syncing;
	}

	public boolean isSavingTrip() {
		return savingTrip;
	}

	public boolean isActiveTripBeingSynced() {
		return activeTripBeingSynced;
	}

	/** The trip being recorded: a sync works on this instance instead of a copy from the store. */
	public void setRecordingTrip(Trip trip) {
		recordingTrip = trip;
	}

	/** The trip being downloaded is neither stored nor handed to its callback. */
	public void cancelGettingTrip() {
		cancelled = true;
	}

	/**
	 * Downloads the whole trip with this server id; with store true it is stored under localId
	 * (flag 10 cleared). The callback gets the trip.
	 */
	public void getTrip(final CallbackHandler callback, final int serverId, final boolean store, final int localId) {
		cancelled = false;
		new Thread() {
			public void run() {
				Object result;
				try {
					Trip trip = readTrips(call("Trip.Get", null, "serverId", Integer.toString(serverId)), null).firstElement();
					trip.setFlag(0, true);
					if (cancelled) {
						return;
					}
					if (store) {
						trip.setId(localId);
						store((SQLiteTripManager) TripManager.getInstance(), trip);
					}
					result = trip;
				} catch (Exception e) {
					result = error(e);
				}
				callBack(callback, result, "getTrip");
			}
		}.start();
	}

	/** Shares an uploaded trip (on Facebook with toFacebook). The callback gets null on success. */
	public void shareTrip(final CallbackHandler callback, final Trip trip, final boolean toFacebook) {
		new Thread() {
			public void run() {
				Object result = null;
				try {
					call("Trip.Share", null, "serverId", Integer.toString(trip.getServerId()), "facebook",
							Boolean.toString(toFacebook));
					trip.setFlag(6, false);
					trip.setFlag(13, toFacebook);
					SQLiteTripManager tm = (SQLiteTripManager) TripManager.getInstance();
					tm.updateTrip(trip, tm.isDirty(trip.getId()));
				} catch (Exception e) {
					result = error(e);
				}
				callBack(callback, result, "shareTrip");
			}
		}.start();
	}

	/**
	 * Syncs the trips of the logged-in user on the calling thread: deletes, then uploads of changed
	 * trips (not those with flag 10, 11 or 15), then the headers of trips only on the server.
	 */
	public synchronized void syncTrips() throws Exception {
		SQLiteTripManager tm = (SQLiteTripManager) TripManager.getInstance();
		syncing = true;
		try {
			Vector<int[]> trips = new Vector<int[]>();
			Cursor c = tm.getTripsToSync((int) ConfigurationManager.userId.get());
			while (c.moveToNext()) {
				trips.add(new int[] { c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4) });
			}
			c.close();
			Set<Integer> known = new HashSet<Integer>();
			for (int[] trip : trips) {
				Flags flags = new Flags(trip[2]);
				known.add(trip[1]);
				if (trip[4] != 0) {
					if (trip[1] != -1) {
						call("Trip.Delete", null, "serverId", Integer.toString(trip[1]));
					}
					tm.deleteTrip(trip[0]);
				} else if (trip[3] != 0 && !flags.getFlag(10) && !flags.getFlag(11) && !flags.getFlag(15)) {
					known.add(upload(tm, trip[0]));
				}
			}
			for (Trip header : readTrips(call("Trip.List", null), null)) {
				if (!known.contains(header.getServerId())) {
					header.setFlag(0, true);
					header.setFlag(10, true);
					header.setHeaderOnly(true);
					store(tm, header);
				}
			}
		} finally {
			syncing = false;
		}
	}

	/** @return the server id of the trip */
	private int upload(SQLiteTripManager tm, int tripId) throws Exception {
		Trip recording = recordingTrip;
		Trip trip = recording != null && recording.getId() == tripId ? recording : tm.retrieveTrip(null, tripId, false);
		activeTripBeingSynced = trip == recording;
		trip.writeLock();
		try {
			Vector<PointOfInterest> sent = new Vector<PointOfInterest>();
			byte[] content = writeContent(trip, sent);
			Hashtable<String, String> answer = new Hashtable<String, String>();
			readTrips(call("Trip.Save", content, "serverId", Integer.toString(trip.getServerId()), "name", trip.getName(),
					"description", trip.getDescription(), "summary", trip.getSummary(), "trailHead", trip.getTrailHead(),
					"activityId", trip.getActivity() == null ? null : Integer.toString(trip.getActivity().getId()),
					"timestamp", Long.toString(trip.getTimestamp()), "flags", Integer.toString(trip.getFlags())), answer);
			trip.setServerId(Integer.parseInt(answer.get("serverId")));
			trip.setRevisionNumber(Integer.parseInt(answer.get("revision")));
			trip.setFlag(0, true);
			trip.setSyncDirty(false);
			String[] ids = ids(answer.get("tracks"));
			for (int i = 0; i < ids.length; i++) {
				trip.getTracks().elementAt(i).setServerId(Integer.parseInt(ids[i]));
				trip.getTracks().elementAt(i).setSyncDirty(false);
			}
			ids = ids(answer.get("routes"));
			for (int i = 0; i < ids.length; i++) {
				trip.getRoutes().elementAt(i).setServerId(Integer.parseInt(ids[i]));
				trip.getRoutes().elementAt(i).setSyncDirty(false);
			}
			for (String pair : ids(answer.get("pois"))) {
				String[] localAndServer = pair.split("=");
				for (PointOfInterest poi : sent) {
					if (Integer.toString(poi.getId()).equals(localAndServer[0])) {
						poi.setServerId(Integer.parseInt(localAndServer[1]));
					}
				}
			}
			for (PointOfInterest poi : sent) {
				poi.onUploadComplete();
				if (poi.isDeletedOnWeb()) {
					trip.getPoints().remove(poi);
				}
			}
			store(tm, trip);
			return trip.getServerId();
		} finally {
			trip.writeUnlock();
			activeTripBeingSynced = false;
		}
	}

	/** Stores the trip as the server has it: nothing left to send. */
	private void store(SQLiteTripManager tm, Trip trip) {
		savingTrip = true;
		try {
			tm.saveTrip(trip);
			tm.updateTrip(trip, false);
		} finally {
			savingTrip = false;
		}
	}

	private static void callBack(final CallbackHandler callback, final Object result, final String requestType) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.callbackAction(result, requestType);
			}
		});
	}

	private static WelvavexException error(Exception e) {
		return e instanceof WelvavexException ? (WelvavexException) e : new WelvavexException(String.valueOf(e.getMessage()));
	}

	private static String[] ids(String list) {
		return list == null || list.length() == 0 ? new String[0] : list.split(",");
	}

	/** Calls the server on this thread. @param parameters names and values; null values are left out */
	private static byte[] call(final String method, final byte[] body, final String... parameters) throws Exception {
		final Exception[] error = new Exception[1];
		final byte[][] answer = new byte[1][];
		new RestAPIMethod(new RestAPISuccessFailureListener() {
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
			}

			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
				error[0] = e;
			}
		}) {
			protected boolean isAuthTokenRequired() {
				return true;
			}

			protected String getMethodName() {
				return method;
			}

			protected Hashtable<String, String> getParameters() {
				Hashtable<String, String> values = new Hashtable<String, String>();
				for (int i = 0; i < parameters.length; i += 2) {
					if (parameters[i + 1] != null) {
						values.put(parameters[i], parameters[i + 1]);
					}
				}
				return values;
			}

			protected byte[] getPostData() {
				return body;
			}

			protected void processData(byte[] data) {
				answer[0] = data;
			}
		}.execute(false);
		if (error[0] != null) {
			throw error[0];
		}
		return answer[0];
	}

	/**
	 * The trips of an answer from its trip elements, a content element filling the trip before it.
	 * The texts of other elements go into values.
	 */
	private static Vector<Trip> readTrips(byte[] answer, Hashtable<String, String> values) throws Exception {
		Vector<Trip> trips = new Vector<Trip>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new ByteArrayInputStream(answer), "UTF-8");
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG || parser.getDepth() != 2) {
				continue;
			}
			if ("trip".equals(parser.getName())) {
				Trip trip = new Trip();
				trip.setServerId(Integer.parseInt(parser.getAttributeValue(null, "serverId")));
				trip.setRevisionNumber(Integer.parseInt(parser.getAttributeValue(null, "revision")));
				trip.setName(parser.getAttributeValue(null, "name"), false);
				trip.setDescription(parser.getAttributeValue(null, "description"), false);
				trip.setSummary(parser.getAttributeValue(null, "summary"), false);
				trip.setTrailHead(parser.getAttributeValue(null, "trailHead"), false);
				String activityId = parser.getAttributeValue(null, "activityId");
				trip.setActivity(activityId == null ? null : ActivityManager.getActivityById(Integer.parseInt(activityId)));
				trip.setTimestamp(Long.parseLong(parser.getAttributeValue(null, "timestamp")));
				trip.setFlags(Integer.parseInt(parser.getAttributeValue(null, "flags")));
				trips.add(trip);
			} else if ("content".equals(parser.getName())) {
				readContent(trips.lastElement(), Base64.decode(parser.nextText(), Base64.DEFAULT));
			} else if (values != null) {
				values.put(parser.getName(), parser.nextText());
			}
		}
		return trips;
	}

	/** @param sent receives the points whose changes are sent */
	private static byte[] writeContent(Trip trip, Vector<PointOfInterest> sent) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(trip.getTracks().size());
		for (Track track : trip.getTracks()) {
			ByteArrayOutputStream part = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(part);
			writeText(d, track.getName());
			writeText(d, track.getDescription());
			d.writeInt(track.getPositions().size());
			for (GpsPosition p : track.getPositions()) {
				d.writeBoolean(p.hasPositionData());
				if (p.hasPositionData()) {
					GpsFixData fix = p.getGpsFixData();
					d.writeDouble(fix.getLatitude());
					d.writeDouble(fix.getLongitude());
					d.writeInt(fix.getAltitude());
					d.writeInt(fix.getHeading());
					d.writeDouble(fix.getSpeed());
					d.writeLong(fix.getTime());
				}
				d.writeDouble(p.getDistance());
				d.writeLong(p.getTime());
				d.writeInt(p.getType());
				d.writeInt(p.getNavAction());
				writeText(d, p.getNavLabel());
			}
			writePart(out, track.getServerId(), part);
		}
		out.writeInt(trip.getRoutes().size());
		for (Route route : trip.getRoutes()) {
			ByteArrayOutputStream part = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(part);
			writeText(d, route.getName());
			writeText(d, route.getDescription());
			d.writeInt(route.getRoutePoints().size());
			for (RoutePoint rp : route.getRoutePoints()) {
				d.writeDouble(rp.getLatitude());
				d.writeDouble(rp.getLongitude());
				d.writeInt(rp.getAltitude());
				writeText(d, rp.getName());
			}
			writePart(out, route.getServerId(), part);
		}
		Vector<Integer> kept = new Vector<Integer>();
		for (PointOfInterest poi : trip.getPoints()) {
			if (poi.getServerId() > 0) {
				kept.add(poi.getServerId());
			}
		}
		out.writeInt(kept.size());
		for (int serverId : kept) {
			out.writeInt(serverId);
		}
		for (PointOfInterest poi : trip.getPoints()) {
			byte[] changes = poi.serialize(false);
			if (changes.length > 0) {
				out.write(changes);
				sent.add(poi);
			}
		}
		return bytes.toByteArray();
	}

	private static void writePart(DataOutputStream out, int serverId, ByteArrayOutputStream part) throws IOException {
		out.writeInt(serverId);
		out.writeInt(part.size());
		part.writeTo(out);
	}

	private static void readContent(Trip trip, byte[] content) throws IOException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(content));
		for (int n = in.readInt(); n > 0; n--) {
			int serverId = in.readInt();
			in.readInt();
			Track track = new Track(readText(in));
			track.setServerId(serverId);
			track.setDescription(readText(in), false);
			for (int positions = in.readInt(); positions > 0; positions--) {
				GpsFixData fix = null;
				if (in.readBoolean()) {
					fix = new GpsFixData(in.readDouble(), in.readDouble(), in.readInt());
					fix.setHeading(in.readInt());
					fix.setSpeed(in.readDouble());
					fix.setTime(in.readLong());
				}
				track.getPositions().add(new GpsPosition(fix, in.readDouble(), in.readLong(), in.readInt(), in.readInt(),
						readText(in)));
			}
			trip.getTracks().add(track);
		}
		for (int n = in.readInt(); n > 0; n--) {
			int serverId = in.readInt();
			in.readInt();
			Route route = new Route(readText(in));
			route.setServerId(serverId);
			route.setDescription(readText(in), false);
			for (int points = in.readInt(); points > 0; points--) {
				route.addRoutePoint(new RoutePoint(in.readDouble(), in.readDouble(), in.readInt(), readText(in)));
			}
			trip.getRoutes().add(route);
		}
		for (int n = in.readInt(); n > 0; n--) {
			in.readInt();
		}
		while (in.peek() == 4) {
			in.read();
			PointOfInterest poi = PointOfInterest.deserialize(in, false);
			poi.onDownloadComplete();
			trip.getPoints().add(poi);
		}
	}

	private static void writeText(DataOutputStream out, String text) throws IOException {
		out.writeBoolean(text != null);
		if (text != null) {
			out.writeUTF(text);
		}
	}

	private static String readText(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}
}
