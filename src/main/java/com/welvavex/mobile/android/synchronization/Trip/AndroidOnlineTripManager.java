package com.welvavex.mobile.android.synchronization.Trip;

import com.welvavex.outdoors.gpsapp.dao.Trip;

/** Smallest version with the members called so far; its owner's class replaces it. */
public class AndroidOnlineTripManager {
	private static final AndroidOnlineTripManager instance = new AndroidOnlineTripManager();
	public static AndroidOnlineTripManager getInstance() { return instance; }
	public void setRecordingTrip(Trip trip) {}
	public boolean isSavingTrip() { return false; }
	public boolean isSyncing() { return false; }
	public boolean isActiveTripBeingSynced() { return false; }
}
