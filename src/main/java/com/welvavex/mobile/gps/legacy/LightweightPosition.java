package com.welvavex.mobile.gps.legacy;

/** A position in sub-minutes (1/6,000,000 degree) with its altitude in metres. */
public class LightweightPosition {

	public final long latitude;
	public final long longitude;
	public final int altitude;

	public LightweightPosition(long latitude, long longitude, int altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}
}
