package com.welvavex.mobile.android.inapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.restapi.PlacesXML;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * The places whose maps are sold (states, national parks, counties), kept in a local table and
 * loaded again from the server's places XML ({@code <place id="" name="" type="" parent=""/>...})
 * when older than a week.
 */
public class PlacesManager {

	private static final String LOADED_PREF = "places_loaded_time";
	private static final long MAX_AGE = DateTime.daysToMilliseconds(7);

	private final Context context;
	private final SQLiteDatabase db;

	public PlacesManager(Context context) {
		this.context = context.getApplicationContext();
		db = new SQLiteOpenHelper(this.context, "PLACES_DB", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE places (_id INTEGER PRIMARY KEY, place_id INTEGER, place_name VARCHAR, "
						+ "place_type VARCHAR, parent_id INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	/** The places of a type (State, NationalPark, County) in a parent place (0: anywhere), by name. */
	public Cursor getPlacesCursor(String type, int parentPlaceId) {
		return getPlacesCursor(type, parentPlaceId, "");
	}

	/** As above, of the places whose name holds the filter text. */
	public Cursor getPlacesCursor(String type, int parentPlaceId, CharSequence nameFilter) {
		String filter = "%" + (nameFilter == null ? "" : nameFilter.toString()) + "%";
		String[] columns = new String[] { "_id", "place_id", "place_name" };
		if (parentPlaceId == 0) {
			return db.query("places", columns, "place_type=? AND place_name LIKE ?", new String[] { type, filter }, null, null,
					"place_name");
		}
		return db.query("places", columns, "place_type=? AND parent_id=? AND place_name LIKE ?",
				new String[] { type, Integer.toString(parentPlaceId), filter }, null, null, "place_name");
	}

	/** Loads the places from the server when there are none or they are older than a week. */
	public synchronized void checkPlacesValidity() {
		long loaded = PreferenceManager.getDefaultSharedPreferences(context).getLong(LOADED_PREF, 0);
		if (System.currentTimeMillis() - loaded < MAX_AGE && countPlaces() > 0) {
			return;
		}
		PlacesXML placesXML = new PlacesXML(null);
		placesXML.execute(false);
		if (placesXML.getInputStream() != null) {
			try {
				store(placesXML.getInputStream());
				PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(LOADED_PREF, System.currentTimeMillis()).apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void checkPlacesValidityAsync() {
		new Thread() {
			public void run() {
				checkPlacesValidity();
			}
		}.start();
	}

	private int countPlaces() {
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM places", null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/** Replaces the places with those of the XML; on an error the old ones stay. */
	private void store(InputStream placesXML) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(placesXML, "UTF-8");
		db.beginTransaction();
		try {
			db.delete("places", null, null);
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("place")) {
					ContentValues values = new ContentValues();
					values.put("place_id", Integer.parseInt(parser.getAttributeValue(null, "id")));
					values.put("place_name", parser.getAttributeValue(null, "name"));
					values.put("place_type", parser.getAttributeValue(null, "type"));
					values.put("parent_id", Integer.parseInt(parser.getAttributeValue(null, "parent")));
					db.insert("places", null, values);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
