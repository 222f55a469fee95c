/*
 * Keeps one shared TripField per statistic in a static list built once when the class loads.
 * Lookups hand back those same instances, so a value set on a field found by getFieldById is the
 * value every screen reading that field sees. getFields returns a new Vector holding the same
 * field objects: adding to or removing from it leaves the shared list alone, but value changes
 * still reach it. resetAllValues blanks the values in place.
 */
package com.welvavex.outdoors.gpsapp;

import java.util.Vector;

/**
 * The trip statistics fields. ActivityRecorder fills 1-14, the navigators 28-34 (28 distance to
 * the point, 29 direction, 30 bearing, 31 distance to the end, 32 location, 33 heading, 34 route
 * point count).
 */
public class TripFieldManager {

	public static final int DISTANCE = 1;
	public static final int SPEED = 2;
	public static final int AVERAGE_SPEED = 3;
	public static final int MAX_SPEED = 4;
	public static final int ELEVATION = 5;
	public static final int ELEVATION_GAIN = 6;
	public static final int ELEVATION_LOSS = 7;
	public static final int MAX_ELEVATION = 8;
	public static final int MIN_ELEVATION = 9;
	public static final int ELAPSED_TIME = 10;
	public static final int LAP = 11;
	public static final int LAP_DISTANCE = 12;
	public static final int LAP_TIME = 13;
	public static final int RACE = 14;

	/**
	 * Filled in the static block below and never changed afterwards; if an id were added twice,
	 * getFieldById would return the first entry only.
	 */
	private static final Vector<TripField> fields = new Vector<TripField>();

	static {
		fields.add(new TripField(DISTANCE, "Distance", "Distance", false));
		fields.add(new TripField(SPEED, "Speed", "Speed", true));
		fields.add(new TripField(AVERAGE_SPEED, "Average Speed", "Avg Speed", false));
		fields.add(new TripField(MAX_SPEED, "Max Speed", "Max Speed", false));
		fields.add(new TripField(ELEVATION, "Elevation", "Elevation", true));
		fields.add(new TripField(ELEVATION_GAIN, "Elevation Gain", "Elev Gain", false));
		fields.add(new TripField(ELEVATION_LOSS, "Elevation Loss", "Elev Loss", false));
		fields.add(new TripField(MAX_ELEVATION, "Max Elevation", "Max Elev", false));
		fields.add(new TripField(MIN_ELEVATION, "Min Elevation", "Min Elev", false));
		fields.add(new TripField(ELAPSED_TIME, "Elapsed Time", "Time", false));
		fields.add(new TripField(LAP, "Lap", "Lap", false));
		fields.add(new TripField(LAP_DISTANCE, "Lap Distance", "Lap Dist", false));
		fields.add(new TripField(LAP_TIME, "Lap Time", "Lap Time", false));
		fields.add(new TripField(RACE, "Ahead of Guide", "Race", true));
		// The navigator fields from 28 to 34 have no named constants, so they are looked up by
		// their bare numbers.
		fields.add(new TripField(28, "Distance to Point", "To Point", true));
		fields.add(new TripField(29, "Direction", "Direction", true));
		fields.add(new TripField(30, "Bearing", "Bearing", true));
		fields.add(new TripField(31, "Distance to End", "To End", true));
		fields.add(new TripField(32, "Location", "Location", true));
		fields.add(new TripField(33, "Heading", "Heading", true));
		fields.add(new TripField(34, "Route Points", "Points", true));
	}

	/** The field with this id, or null for an unknown id (0 included). */
	public static TripField getFieldById(int id) {
		// This is a linear scan over the 21 entries, so there is no map to keep in step when a
		// field is added.
		for (TripField field : fields) {
			if (field.getId() == id) {
				return field;
			}
		}
		return null;
	}

	public static Vector<TripField> getFields() {
		// Only the list is new; its elements are the shared fields.
		return new Vector<TripField>(fields);
	}

	/** Blanks every field, as when the recording trip is closed. */
	public static void resetAllValues() {
		for (TripField field : fields) {
			// The one-argument setValue also sets the unit label to "", so a blanked field shows
			// "----" with no unit.
			field.setValue(TripField.BLANK);
		}
	}
}
