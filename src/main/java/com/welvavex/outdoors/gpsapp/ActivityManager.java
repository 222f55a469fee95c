package com.welvavex.outdoors.gpsapp;

import java.util.Vector;

/** The activities a trip can be recorded for, and the fields the computer shows for each. */
public class ActivityManager {

	private static final Activity[] activities = {
		new Activity(1, "Walking"),
		new Activity(2, "Running"),
		new Activity(3, "Biking"),
		new Activity(4, "Paddling"),
		new Activity(5, "Skiing"),
		new Activity(11, "Hiking"),
		new Activity(26, "Hunting"),
	};

	private static final int[] defaultFieldIds = {
		TripFieldManager.DISTANCE, TripFieldManager.SPEED, TripFieldManager.AVERAGE_SPEED,
		TripFieldManager.ELAPSED_TIME, TripFieldManager.ELEVATION, TripFieldManager.ELEVATION_GAIN,
		TripFieldManager.ELEVATION_LOSS };

	/** The activity with this id, or null when there is none. */
	public static Activity getActivityById(int id) {
		for (Activity activity : activities) {
			if (activity.getId() == id) {
				return activity;
			}
		}
		return null;
	}

	/** The seven fields the computer shows for an activity until the user picks others. */
	public static Vector<TripField> getDefaultFields(int activityId) {
		Vector<TripField> fields = new Vector<TripField>();
		for (int id : defaultFieldIds) {
			fields.add(TripFieldManager.getFieldById(id));
		}
		return fields;
	}
}
