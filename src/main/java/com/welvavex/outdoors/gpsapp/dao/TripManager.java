package com.welvavex.outdoors.gpsapp.dao;

import android.content.Context;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;

/** Keeps the trips. The one instance is made by init, when the application starts. */
public abstract class TripManager {

	private static TripManager instance;

	public static synchronized void init(Context context) {
		instance = new SQLiteTripManager(context.getApplicationContext());
	}

	public static synchronized TripManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("TripManager.init has not been called");
		}
		return instance;
	}

	/** Stores the trip and what it holds; a new trip gets its id. */
	public abstract void saveTrip(Trip trip);

	/** The trip with its tracks, routes and points, or null when there is none with this id. */
	public abstract Trip getFullTrip(int tripId);
}
