package com.welvavex.mobile.gps;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;

/** One position fix from the GPS, with its heading and speed when the receiver gives them. */
public class GpsFixData extends GeodeticCoordinate {

	/** Marks a fix that could not be used. */
	public static final GpsFixData BAD_FIX = new GpsFixData();
	/** Marks that no new fix arrived since the last one. */
	public static final GpsFixData FIX_NOT_UPDATED = new GpsFixData();

	private int heading = -1;
	private double speed = -1;
	private long time;

	public GpsFixData() {
	}

	public GpsFixData(double latitude, double longitude, int altitude) {
		super(latitude, longitude, altitude);
	}

	public static GpsFixData FromGeodeticCoordinate(GeodeticCoordinate coordinate) {
		return new GpsFixData(coordinate.getLatitude(), coordinate.getLongitude(), coordinate.getAltitude());
	}

	/** Degrees clockwise from north, or -1 when the fix has none. */
	public int getHeading() {
		return heading;
	}

	public void setHeading(int heading) {
		this.heading = heading;
	}

	public boolean hasBearing() {
		return heading >= 0;
	}

	/** Kilometres per hour, or -1 when the fix has none. */
	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public boolean hasSpeed() {
		return speed >= 0;
	}

	/** Milliseconds since the epoch. */
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
