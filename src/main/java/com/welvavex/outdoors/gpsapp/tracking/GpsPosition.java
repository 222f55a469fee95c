package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.mobile.gps.GpsFixData;

/** One position of a recorded track: the fix, and how far along the track and when it was taken. */
public class GpsPosition {

	/** An ordinary recorded position. */
	public static final int TYPE_POSITION = 1;
	/** The first position of a new lap. */
	public static final int TYPE_LAP = 2;
	/** Marks a pause; the charts leave it out. */
	public static final int TYPE_PAUSE = 3;

	private GpsFixData gpsFixData;
	private double distance;
	private long time;
	private int type;
	private int navAction;
	private String navLabel;

	/**
	 * @param distance metres from the start of the track
	 * @param time milliseconds (of the fix, or since the start of the track)
	 */
	public GpsPosition(GpsFixData gpsFixData, double distance, long time, int type) {
		this(gpsFixData, distance, time, type, 0, null);
	}

	public GpsPosition(GpsFixData gpsFixData, double distance, long time, int type, int navAction, String navLabel) {
		this.gpsFixData = gpsFixData;
		this.distance = distance;
		this.time = time;
		this.type = type;
		this.navAction = navAction;
		this.navLabel = navLabel;
	}

	public GpsFixData getGpsFixData() {
		return gpsFixData;
	}

	public double getDistance() {
		return distance;
	}

	public long getTime() {
		return time;
	}

	public int getType() {
		return type;
	}

	public boolean hasPositionData() {
		return gpsFixData != null && gpsFixData != GpsFixData.BAD_FIX && gpsFixData != GpsFixData.FIX_NOT_UPDATED;
	}

	/** What to do at this point when navigating the track (0 = go on). */
	public int getNavAction() {
		return navAction;
	}

	public String getNavLabel() {
		return navLabel;
	}
}
