/*
 * Holds a trip's header fields and its points, tracks and routes, guarded by a fair read-write
 * lock that callers take through readLock/readUnlock and writeLock/writeUnlock. Header setters
 * that take a setDirtyFlag can only raise syncDirty, never clear it. Removing a contained point,
 * track or route bumps revisionNumber. toGPX is the one method here that takes the lock itself: it
 * reads every list under a read hold and writes GPX 1.1 text, leaving null fields out.
 * getNextMediaId and getAndIncrementNextPoiOrder derive their numbers from the points list.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.util.Flags;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A recorded outing: its header (names, activity, times, flags, ids) and its tracks, routes and
 * points of interest. Flag bits: 0 uploaded, 6 share requested, 10 only the header is downloaded,
 * 11 upload held back, 13 shared to Facebook, 15 not synced (not the user's).
 */
public class Trip {

	/**
	 * These ids start at -1 until a setter assigns them.
	 */
	private int id = -1;
	private int serverId = -1;
	private int productId = -1;
	private int owningTeamServerId = -1;
	private String name;
	private String description;
	private String summary;
	private String trailHead;
	private Activity activity;
	private long timestamp;
	private long updateTimestamp;
	private int revisionNumber;
	private int mediaCount;
	private Flags flags = new Flags();
	/** Header fields changed and not yet sent to the server. */
	private boolean syncDirty;
	private boolean toDelete;
	private boolean active;
	/** Only the header was read from the store: saving leaves the stored tracks, routes and points. */
	private boolean headerOnly;
	/**
	 * -1 means the counter has not yet been derived from the points; see
	 * getAndIncrementNextPoiOrder.
	 */
	private int nextPoiOrder = -1;

	private final Vector<PointOfInterest> points = new Vector<PointOfInterest>();
	private final Vector<Track> tracks = new Vector<Track>();
	private final Vector<Route> routes = new Vector<Route>();

	/**
	 * Fair mode hands the lock out roughly in arrival order, so a stream of readers cannot hold
	 * off a waiting writer indefinitely.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

	/**
	 * Leaves timestamp at 0, which toGPX treats as no time and omits.
	 */
	public Trip() {
	}

	public Trip(Activity activity) {
		this.activity = activity;
		timestamp = System.currentTimeMillis();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public int getOwningTeamServerId() {
		return owningTeamServerId;
	}

	public void setOwningTeamServerId(int owningTeamServerId, boolean setDirtyFlag) {
		this.owningTeamServerId = owningTeamServerId;
		// The OR means a false argument never clears a pending change; only setSyncDirty(false)
		// does.
		syncDirty |= setDirtyFlag;
	}

	public String getName() {
		return name;
	}

	/**
	 * Changes the name without touching syncDirty, unlike the two-argument overload.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public void setName(String name, boolean setDirtyFlag) {
		this.name = name;
		syncDirty |= setDirtyFlag;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description, boolean setDirtyFlag) {
		this.description = description;
		syncDirty |= setDirtyFlag;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary, boolean setDirtyFlag) {
		this.summary = summary;
		syncDirty |= setDirtyFlag;
	}

	public String getTrailHead() {
		return trailHead;
	}

	public void setTrailHead(String trailHead, boolean setDirtyFlag) {
		this.trailHead = trailHead;
		syncDirty |= setDirtyFlag;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/** Milliseconds since the epoch when the trip was started. */
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/** When the stored trip last changed; the trip-updated broadcast carries it. */
	public long getUpdateTimestamp() {
		return updateTimestamp;
	}

	public void setUpdateTimestamp(long updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}

	public int getRevisionNumber() {
		return revisionNumber;
	}

	public void setRevisionNumber(int revisionNumber) {
		this.revisionNumber = revisionNumber;
	}

	public int getMediaCount() {
		return mediaCount;
	}

	public void setMediaCount(int mediaCount) {
		this.mediaCount = mediaCount;
	}

	public void incrementMediaCount() {
		mediaCount++;
	}

	/** One more than the number of points holding media of this type. */
	public int getNextMediaId(String type) {
		// Counts points whose media has exactly this type; for example, two "photo" media give 3.
		// A null type throws NullPointerException as soon as a point with media is reached.
		int count = 0;
		for (PointOfInterest poi : points) {
			if (poi.getMedia() != null && type.equals(poi.getMedia().getType())) {
				count++;
			}
		}
		return count + 1;
	}

	public int getAndIncrementNextPoiOrder() {
		// The counter is derived once, on first call, from the highest orderInTrip. For example,
		// orders 0, 4 and 2 give 5, and each call then returns and advances it (5, then 6). With
		// no points it starts at 0. Points changed after that first scan are not rescanned.
		if (nextPoiOrder < 0) {
			nextPoiOrder = 0;
			for (PointOfInterest poi : points) {
				nextPoiOrder = Math.max(nextPoiOrder, poi.getOrderInTrip() + 1);
			}
		}
		return nextPoiOrder++;
	}

	public boolean getFlag(int flag) {
		return flags.getFlag(flag);
	}

	public void setFlag(int flag, boolean enabled) {
		flags.setFlag(flag, enabled);
	}

	public int getFlags() {
		return flags.getIntegerValue();
	}

	public void setFlags(int flags) {
		this.flags = new Flags(flags);
	}

	public boolean isSyncDirty() {
		return syncDirty;
	}

	public void setSyncDirty(boolean syncDirty) {
		this.syncDirty = syncDirty;
	}

	public boolean isToDelete() {
		return toDelete;
	}

	public void setToDelete(boolean toDelete) {
		this.toDelete = toDelete;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isHeaderOnly() {
		return headerOnly;
	}

	public void setHeaderOnly(boolean headerOnly) {
		this.headerOnly = headerOnly;
	}

	public Vector<PointOfInterest> getPoints() {
		return points;
	}

	public Vector<Track> getTracks() {
		return tracks;
	}

	public Vector<Route> getRoutes() {
		return routes;
	}

	public void deletePoi(PointOfInterest poi) {
		// Vector.remove matches by equals, and revisionNumber rises only when something was
		// actually removed.
		if (points.remove(poi)) {
			revisionNumber++;
		}
	}

	public void deleteTrack(Track track) {
		if (tracks.remove(track)) {
			revisionNumber++;
		}
	}

	public void deleteRoute(Route route) {
		if (routes.remove(route)) {
			revisionNumber++;
		}
	}

	/** Metres: the sum of the last distance of each track. */
	public double getTotalDistance() {
		// Each track's last position carries its distance; for example, tracks ending at 1200 and
		// 800 give 2000. Empty tracks add nothing.
		double total = 0;
		for (Track track : tracks) {
			Vector<GpsPosition> positions = track.getPositions();
			if (!positions.isEmpty()) {
				total += positions.lastElement().getDistance();
			}
		}
		return total;
	}

	/** @return the hold count to hand back to readUnlock, -1 when this thread holds the write lock */
	public int readLock() {
		// A thread holding the write lock already excludes all readers, so no read hold is taken
		// and -1 tells readUnlock to release nothing.
		if (lock.getWriteHoldCount() > 0) {
			return -1;
		}
		lock.readLock().lock();
		return lock.getReadHoldCount();
	}

	public void readUnlock(int pairingReadHoldCount) {
		// The hold-count check means an unmatched call, or one made after writeLock dropped this
		// thread's read holds, releases nothing instead of throwing IllegalMonitorStateException.
		if (pairingReadHoldCount != -1 && lock.getReadHoldCount() > 0) {
			lock.readLock().unlock();
		}
	}

	/** Read holds of this thread are released first, as a read hold cannot be upgraded. */
	public void writeLock() {
		// Every read hold of this thread is dropped here, and writeUnlock does not restore them,
		// so a caller that read-locked earlier loses that hold.
		while (lock.getReadHoldCount() > 0) {
			lock.readLock().unlock();
		}
		lock.writeLock().lock();
	}

	public void writeUnlock() {
		lock.writeLock().unlock();
	}

	/**
	 * The trip as a GPX 1.1 document: points as waypoints, routes as routes, tracks as tracks
	 * with one segment per lap.
	 * 
	 * @param includeMetadata true to write the trip's name, description and time as metadata
	 */
	public String toGPX(boolean includeMetadata) {
		StringBuilder gpx = new StringBuilder();
		gpx.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		gpx.append("<gpx version=\"1.1\" creator=\"Backpacker\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
		// The XML header is written before the lock is taken. All list reads below happen under
		// one read hold, which is released in finally even when a getter throws.
		int holds = readLock();
		try {
			if (includeMetadata) {
				gpx.append("<metadata>");
				element(gpx, "name", name);
				element(gpx, "desc", description);
				element(gpx, "time", gpxTime(timestamp));
				gpx.append("</metadata>\n");
			}
			for (PointOfInterest poi : points) {
				gpx.append("<wpt lat=\"").append(decimal(poi.getLatitude())).append("\" lon=\"").append(decimal(poi.getLongitude())).append("\">");
				element(gpx, "ele", Integer.toString(poi.getAltitude()));
				element(gpx, "time", gpxTime(poi.getTimestamp()));
				element(gpx, "name", poi.getName());
				element(gpx, "desc", poi.getDescription());
				if (poi.getMedia() != null && poi.getMedia().getFilename() != null) {
					gpx.append("<link href=\"").append(escape(poi.getMedia().getFilename())).append("\"/>");
				}
				gpx.append("</wpt>\n");
			}
			for (Route route : routes) {
				gpx.append("<rte>");
				element(gpx, "name", route.getName());
				element(gpx, "desc", route.getDescription());
				for (RoutePoint rp : route.getRoutePoints()) {
					gpx.append("<rtept lat=\"").append(decimal(rp.getLatitude())).append("\" lon=\"").append(decimal(rp.getLongitude())).append("\">");
					element(gpx, "ele", Integer.toString(rp.getAltitude()));
					element(gpx, "name", rp.getName());
					gpx.append("</rtept>");
				}
				gpx.append("</rte>\n");
			}
			for (Track track : tracks) {
				gpx.append("<trk>");
				element(gpx, "name", track.getName());
				element(gpx, "desc", track.getDescription());
				gpx.append("<trkseg>");
				// A lap-type position closes the current segment and opens a new one, but only
				// after this track has written a point, so a lap at the very start makes no empty
				// first segment.
				boolean segmentStarted = false;
				for (GpsPosition p : track.getPositions()) {
					if (p.getType() == GpsPosition.TYPE_LAP && segmentStarted) {
						gpx.append("</trkseg><trkseg>");
					}
					// A position without position data adds no trkpt, though a lap-type one still
					// splits the segment above.
					if (p.hasPositionData()) {
						segmentStarted = true;
						gpx.append("<trkpt lat=\"").append(decimal(p.getGpsFixData().getLatitude())).append("\" lon=\"")
								.append(decimal(p.getGpsFixData().getLongitude())).append("\">");
						element(gpx, "ele", Integer.toString(p.getGpsFixData().getAltitude()));
						element(gpx, "time", gpxTime(p.getTime()));
						gpx.append("</trkpt>");
					}
				}
				gpx.append("</trkseg></trk>\n");
			}
		} finally {
			readUnlock(holds);
		}
		gpx.append("</gpx>\n");
		return gpx.toString();
	}

	private static void element(StringBuilder gpx, String tag, String value) {
		// A null value writes no element at all; for example, a point without a description gets
		// no desc tag.
		if (value != null) {
			gpx.append('<').append(tag).append('>').append(escape(value)).append("</").append(tag).append('>');
		}
	}

	/** Plain decimal notation, never 1.0E-4. */
	private static String decimal(double value) {
		// For example, 45.50 gives "45.5" and 100.0 gives "100", since stripTrailingZeros gives
		// 1E+2 and toPlainString writes it out in full.
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	private static String gpxTime(long time) {
		// A time of 0 or less returns null, which element() turns into no time tag.
		if (time <= 0) {
			return null;
		}
		// A new formatter is made per call because SimpleDateFormat is not thread-safe; it writes
		// UTC with a literal Z, and Locale.US keeps the digits ASCII.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}

	private static String escape(String text) {
		// & is replaced first so that the & of entities added afterwards is not escaped again; for
		// example, "A<B" becomes "A&lt;B".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
