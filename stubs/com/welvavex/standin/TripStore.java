package com.welvavex.standin;

import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.standin.WebServiceStandIn.Failure;
import com.welvavex.standin.WebServiceStandIn.Request;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The trip side of the web service stand-in (WebServiceStandIn), standing in for the app's trip
 * sync service: the trips users upload, kept with server ids and revision numbers, their shares
 * and secret links.
 * <p>
 * Trip content, as uploaded and as given back: int n, then n times (int serverId, int length, the
 * track's bytes); the same for routes; int k and k server ids of the points the trip still holds
 * (others are deleted); then point-of-interest objects (type 4) of the app's object format, each
 * followed by its media (5) and precision location (23) objects. Track and route bytes are kept as
 * they came; points are kept field by field, so an upload of changed fields updates only those,
 * and a negative server id deletes the point.
 * <p>
 * Methods (all need a login): Trip.Save (serverId or -1, name, description, summary, trailHead,
 * activityId, timestamp, flags; POST body: the content; serverId, revision, tracks and routes (their
 * server ids in order), pois (localId=serverId of the new points)) · Trip.List (a trip element per
 * trip, header fields as attributes) · Trip.Get (serverId; trip element, content in base64) ·
 * Trip.Delete (serverId) · Trip.Share (serverId, facebook; Facebook needs a linked account) ·
 * Trip.GetSecretLink (serverId; secretLink).
 */
public class TripStore {

	/** Field types of a point object by index, as PointOfInterest writes them: int, UTF, boolean. */
	private static final String POI_FIELDS = "iiiiiiUUbiUU";
	private static final int POI_LOCAL_ID = 9;
	private static final String[] HEADER = { "name", "description", "summary", "trailHead", "activityId",
			"timestamp", "flags" };

	/** A trip on the server. */
	public static class StoredTrip {
		public final int serverId;
		public final long owner;
		public int revision;
		public final Map<String, String> header = new LinkedHashMap<String, String>();
		final Map<Integer, byte[]> tracks = new LinkedHashMap<Integer, byte[]>();
		final Map<Integer, byte[]> routes = new LinkedHashMap<Integer, byte[]>();
		/** The fields of each point by server id (index 0 the server id). */
		public final Map<Integer, Object[]> pois = new LinkedHashMap<Integer, Object[]>();
		/** The media and precision location objects of each point, by object type. */
		final Map<Integer, Map<Integer, byte[]>> poiObjects = new TreeMap<Integer, Map<Integer, byte[]>>();
		public final Set<String> sharedTo = new HashSet<String>();
		public String secretLink;

		StoredTrip(int serverId, long owner) {
			this.serverId = serverId;
			this.owner = owner;
		}
	}

	private final WebServiceStandIn server;
	private final List<StoredTrip> trips = new ArrayList<StoredTrip>();
	private int nextId = 100;

	TripStore(WebServiceStandIn server) {
		this.server = server;
		server.add("Trip.Save", true, this::save);
		server.add("Trip.List", true, r -> {
			StringBuilder answer = new StringBuilder();
			for (StoredTrip t : getTrips(r.account.id)) {
				answer.append(tripElement(t));
			}
			return answer.toString();
		});
		server.add("Trip.Get", true, r -> tripElement(trip(r)) + WebServiceStandIn.element("content",
				Base64.getEncoder().encodeToString(content(trip(r)))));
		server.add("Trip.Delete", true, r -> {
			trips.remove(trip(r));
			return "";
		});
		server.add("Trip.Share", true, r -> {
			StoredTrip t = trip(r);
			if (Boolean.parseBoolean(r.get("facebook"))) {
				if (!r.account.socialNetworks.contains("Facebook")) {
					throw new Failure(409, "NotConnected", "Connect Facebook before sharing.");
				}
				t.sharedTo.add("Facebook");
			}
			return "";
		});
		server.add("Trip.GetSecretLink", true, r -> {
			StoredTrip t = trip(r);
			if (t.secretLink == null) {
				t.secretLink = "http://" + this.server.getAddress() + "/trip/" + UUID.randomUUID();
			}
			return WebServiceStandIn.element("secretLink", t.secretLink);
		});
	}

	/** The trips of a user, oldest first. */
	public synchronized List<StoredTrip> getTrips(long owner) {
		List<StoredTrip> own = new ArrayList<StoredTrip>();
		for (StoredTrip t : trips) {
			if (t.owner == owner) {
				own.add(t);
			}
		}
		return own;
	}

	private StoredTrip trip(Request r) throws Failure {
		int serverId = Integer.parseInt(r.require("serverId"));
		for (StoredTrip t : getTrips(r.account.id)) {
			if (t.serverId == serverId) {
				return t;
			}
		}
		throw new Failure(404, "NotFound", "There is no such trip.");
	}

	private String save(Request r) throws Failure {
		StoredTrip t;
		if ("-1".equals(r.require("serverId"))) {
			t = new StoredTrip(nextId++, r.account.id);
			trips.add(t);
		} else {
			t = trip(r);
		}
		for (String field : HEADER) {
			if (r.get(field) != null) {
				t.header.put(field, r.get(field));
			}
		}
		t.revision++;
		StringBuilder pois = new StringBuilder();
		String tracks, routes;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(r.body));
			tracks = readParts(in, t.tracks);
			routes = readParts(in, t.routes);
			Set<Integer> kept = new HashSet<Integer>();
			for (int n = in.readInt(); n > 0; n--) {
				kept.add(in.readInt());
			}
			t.pois.keySet().retainAll(kept);
			t.poiObjects.keySet().retainAll(kept);
			while (in.read() == 4) {
				Object[] fields = readPoi(in);
				Integer serverId = (Integer) fields[0];
				if (serverId == null) {
					serverId = nextId++;
					fields[0] = serverId;
					pois.append(pois.length() > 0 ? "," : "").append(fields[POI_LOCAL_ID]).append('=').append(serverId);
				}
				fields[POI_LOCAL_ID] = null;
				Map<Integer, byte[]> objects = new TreeMap<Integer, byte[]>();
				while (in.peek() == 5 || in.peek() == 23) {
					int type = in.read();
					byte[] raw = new byte[in.readInt()];
					in.readFully(raw);
					objects.put(type, raw);
				}
				if (serverId < 0) {
					t.pois.remove(-serverId);
					t.poiObjects.remove(-serverId);
				} else if (t.pois.containsKey(serverId)) {
					Object[] stored = t.pois.get(serverId);
					for (int i = 0; i < fields.length; i++) {
						stored[i] = fields[i] != null ? fields[i] : stored[i];
					}
					t.poiObjects.get(serverId).putAll(objects);
				} else {
					t.pois.put(serverId, fields);
					t.poiObjects.put(serverId, objects);
				}
			}
		} catch (IOException e) {
			throw new Failure(400, "BadContent", "The trip content cannot be read.");
		}
		return WebServiceStandIn.element("serverId", t.serverId) + WebServiceStandIn.element("revision", t.revision)
				+ WebServiceStandIn.element("tracks", tracks) + WebServiceStandIn.element("routes", routes)
				+ WebServiceStandIn.element("pois", pois);
	}

	/** Replaces the parts with those sent; new parts get server ids. @return the ids in order */
	private String readParts(ObjectInputStream in, Map<Integer, byte[]> parts) throws IOException {
		parts.clear();
		StringBuilder ids = new StringBuilder();
		for (int n = in.readInt(); n > 0; n--) {
			int serverId = in.readInt();
			byte[] part = new byte[in.readInt()];
			in.readFully(part);
			serverId = serverId == -1 ? nextId++ : serverId;
			parts.put(serverId, part);
			ids.append(ids.length() > 0 ? "," : "").append(serverId);
		}
		return ids.toString();
	}

	private static Object[] readPoi(ObjectInputStream in) throws IOException {
		Object[] fields = new Object[POI_FIELDS.length()];
		in.startReadingObject();
		for (int i = 0; i < fields.length; i++) {
			if (in.nextFieldPresent()) {
				char type = POI_FIELDS.charAt(i);
				fields[i] = type == 'i' ? (Object) in.readInt() : type == 'U' ? in.readUTF() : (Object) in.readBoolean();
			}
		}
		in.doneReadingObject();
		return fields;
	}

	private static byte[] content(StoredTrip t) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			DataOutputStream out = new DataOutputStream(bytes);
			writeParts(out, t.tracks);
			writeParts(out, t.routes);
			out.writeInt(0);
			for (Map.Entry<Integer, Object[]> poi : t.pois.entrySet()) {
				ObjectOutputStream oos = new ObjectOutputStream();
				DataOutputStream dos = new DataOutputStream(oos);
				oos.startObject((byte) 4);
				for (int i = 0; i < POI_FIELDS.length(); i++) {
					Object value = poi.getValue()[i];
					oos.addField(value != null);
					if (value instanceof Integer) {
						dos.writeInt((Integer) value);
					} else if (value instanceof String) {
						dos.writeUTF((String) value);
					} else if (value != null) {
						dos.writeBoolean((Boolean) value);
					}
				}
				oos.endObject();
				for (Map.Entry<Integer, byte[]> object : t.poiObjects.get(poi.getKey()).entrySet()) {
					dos.write(object.getKey());
					dos.writeInt(object.getValue().length);
					dos.write(object.getValue());
				}
				out.write(oos.toByteArray());
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	private static void writeParts(DataOutputStream out, Map<Integer, byte[]> parts) throws IOException {
		out.writeInt(parts.size());
		for (Map.Entry<Integer, byte[]> part : parts.entrySet()) {
			out.writeInt(part.getKey());
			out.writeInt(part.getValue().length);
			out.write(part.getValue());
		}
	}

	private static String tripElement(StoredTrip t) {
		StringBuilder element = new StringBuilder("<trip serverId=\"" + t.serverId + "\" revision=\"" + t.revision + "\"");
		for (Map.Entry<String, String> field : t.header.entrySet()) {
			element.append(' ').append(field.getKey()).append("=\"").append(WebServiceStandIn.escape(field.getValue())).append('"');
		}
		return element.append("/>").toString();
	}
}
