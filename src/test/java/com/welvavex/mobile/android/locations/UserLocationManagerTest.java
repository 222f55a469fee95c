/*
 * Checks that deleting the preferred location clears the preference, while the list still starts
 * with the current-location row. A row is written straight into locations.db with raw SQL, and the
 * manager is then driven through set, read and delete.
 */
package com.welvavex.mobile.android.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The location list as the location dialog shows it: current location first, preferred, delete. */
@RunWith(RobolectricTestRunner.class)
public class UserLocationManagerTest {

	@Test
	public void currentLocationStaysWhenThePreferredLocationIsDeleted() {
		Context context = RuntimeEnvironment.getApplication();
		UserLocationManager manager = new UserLocationManager(context);
		assertNull(manager.getPreferredLocation());
		// The cursor request comes before the raw open below, which uses flags 0: that opens
		// read-write but does not create a missing file.
		manager.getLocationsCursor().close();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("locations.db").getPath(), null, 0);
		// The first row in the empty table gets id 1, the id the calls below pass.
		db.execSQL("INSERT INTO locations (name, latitude, longitude) VALUES (?, ?, ?)", new Object[] {"Camp", 47.5, -121.2});
		db.close();

		manager.setPreferredLocation(1);
		assertEquals("Camp", manager.getPreferredLocation().getName());
		assertEquals(-121.2, manager.getPreferredLocation().getLongitude(), 1e-9);
		manager.deleteLocation(1);
		assertNull(manager.getPreferredLocation());
		Cursor c = manager.getLocationsCursor();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The one remaining row has id 0, the current-location entry, so only the saved row was
		// deleted.
		assertEquals(0L, c.getLong(0));
		c.close();
	}
}
