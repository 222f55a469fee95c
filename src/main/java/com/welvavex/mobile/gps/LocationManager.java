package com.welvavex.mobile.gps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The source of position fixes. Listeners are shared by every manager; the active manager hands
 * them its fixes. Fixes are only requested while some holder retains a track mode: mode 0 asks
 * for occasional fixes, mode 1 (the location track mode) for continuous ones; the highest retained
 * mode applies.
 */
public abstract class LocationManager {

	public static final int TRACK_MODE_NONE = -1;
	public static final int TRACK_MODE_OCCASIONAL = 0;
	public static final int TRACK_MODE_LOCATION = 1;

	public static final int GPS_STATUS_OUT_OF_SERVICE = 0;
	public static final int GPS_STATUS_UNAVAILABLE = 1;
	public static final int GPS_STATUS_AVAILABLE = 2;

	private static final CopyOnWriteArrayList<LocationListener> listeners = new CopyOnWriteArrayList<LocationListener>();
	private static volatile LocationManager activeLocationManager;

	private final List<Set<Object>> trackModeHolders = new ArrayList<Set<Object>>();
	private int trackMode = TRACK_MODE_NONE;
	private volatile GpsFixData lastGoodPosition;

	protected LocationManager() {
		for (int mode = TRACK_MODE_OCCASIONAL; mode <= TRACK_MODE_LOCATION; mode++) {
			trackModeHolders.add(Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
		}
	}

	public static LocationManager getActiveLocationManager() {
		return activeLocationManager;
	}

	/** Makes this manager the one whose fixes reach the listeners. */
	public static void setActiveLocationManager(LocationManager manager) {
		activeLocationManager = manager;
	}

	public static void addListener(LocationListener listener) {
		listeners.addIfAbsent(listener);
	}

	public static void removeListener(LocationListener listener) {
		listeners.remove(listener);
	}

	/** The last fix that was not BAD_FIX, or null before the first. */
	public GpsFixData getLastGoodPosition() {
		return lastGoodPosition;
	}

	public void retainLocationTrackMode(Object holder) {
		retainTrackMode(TRACK_MODE_LOCATION, holder);
	}

	public void releaseLocationTrackMode(Object holder) {
		releaseTrackMode(TRACK_MODE_LOCATION, holder);
	}

	public synchronized void retainTrackMode(int mode, Object holder) {
		trackModeHolders.get(mode).add(holder);
		updateTrackMode();
	}

	public synchronized void releaseTrackMode(int mode, Object holder) {
		trackModeHolders.get(mode).remove(holder);
		updateTrackMode();
	}

	/** The highest retained mode, or TRACK_MODE_NONE. */
	public synchronized int getTrackMode() {
		return trackMode;
	}

	private void updateTrackMode() {
		int mode = TRACK_MODE_NONE;
		for (int i = 0; i < trackModeHolders.size(); i++) {
			if (!trackModeHolders.get(i).isEmpty()) {
				mode = i;
			}
		}
		if (mode != trackMode) {
			trackMode = mode;
			trackModeChanged(mode);
		}
	}

	/** Starts, changes or (TRACK_MODE_NONE) stops the fixes from the device. */
	protected abstract void trackModeChanged(int mode);

	protected void firePositionChanged(GpsFixData position) {
		if (position != null && position != GpsFixData.BAD_FIX && position != GpsFixData.FIX_NOT_UPDATED) {
			lastGoodPosition = position;
		}
		for (LocationListener listener : listeners) {
			listener.positionChanged(position);
		}
	}

	protected void fireGpsStatusChange(int gpsStatus, long time) {
		for (LocationListener listener : listeners) {
			listener.gpsStatusChange(gpsStatus, time);
		}
	}
}
