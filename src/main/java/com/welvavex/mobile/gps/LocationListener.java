package com.welvavex.mobile.gps;

/** Receives the fixes and GPS status changes of the active LocationManager. */
public interface LocationListener {

	/** A new fix; BAD_FIX when the receiver gave one that cannot be used. */
	public void positionChanged(GpsFixData position);

	/** One of LocationManager.GPS_STATUS_*, at the given time in milliseconds. */
	public void gpsStatusChange(int gpsStatus, long time);
}
