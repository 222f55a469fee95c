package com.welvavex.mobile.android.locations;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

/**
 * The user's saved locations in SQLite. Row 0 stands for the current location and is made with the
 * table. The id of the preferred location is kept in the default preferences.
 */
public class UserLocationManager {

	private static final String PREF_PREFERRED_LOCATION = "pref_preferred_location_id";

	private final SharedPreferences prefs;
	private final SQLiteOpenHelper helper;

	public UserLocationManager(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		helper = new SQLiteOpenHelper(context, "locations.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE locations (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
						+ " latitude REAL, longitude REAL, type TEXT)");
				db.execSQL("INSERT INTO locations (_id, name, latitude, longitude) VALUES (0, ?, 0, 0)",
						new Object[] {"<Current Location>"});
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** Columns _id and name, row 0 first. */
	public Cursor getLocationsCursor() {
		return helper.getReadableDatabase().query("locations", new String[] {"_id", "name"}, null, null, null, null, "_id");
	}

	/** Null when no preferred location is stored or its row is gone. */
	public UserLocation getPreferredLocation() {
		Cursor c = helper.getReadableDatabase().query("locations",
				new String[] {"_id", "name", "latitude", "longitude", "type"}, "_id = ?",
				new String[] {String.valueOf(prefs.getLong(PREF_PREFERRED_LOCATION, -1))}, null, null, null);
		try {
			return c.moveToFirst() ? new UserLocation(c.getLong(0), c.getString(1), c.getDouble(2), c.getDouble(3), c.getString(4)) : null;
		} finally {
			c.close();
		}
	}

	public void setPreferredLocation(long locationId) {
		prefs.edit().putLong(PREF_PREFERRED_LOCATION, locationId).commit();
	}

	public void deleteLocation(long locationId) {
		helper.getWritableDatabase().delete("locations", "_id = ?", new String[] {String.valueOf(locationId)});
	}
}
