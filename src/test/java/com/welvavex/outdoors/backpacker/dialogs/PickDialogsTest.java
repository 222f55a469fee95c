package com.welvavex.outdoors.backpacker.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.locations.UserLocationManager;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.outdoors.backpacker.android.MyTripsActivityTest;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.standin.StandInServerRule;
import com.welvavex.standin.TestLogin;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Picking a trip (DialogPickTripList) and a saved location (DialogUserLocation). */
@RunWith(RobolectricTestRunner.class)
public class PickDialogsTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	private OutdoorsApplication app;

	@Before
	public void setUp() {
		app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		// Each test starts from an initialised application; the location test later takes its
		// UserLocationManager from it.
		app.initialize();
	}

	/**
	 * Builds the row for a position straight from the adapter with no recycled view, so rows can
	 * be read and clicked without laying out the list.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void picksATripDownloadingAHeaderOnlyTripFirst() throws Exception {
		TestLogin.logIn("hiker@example.com");
		SQLiteTripManager tm = (SQLiteTripManager) TripManager.getInstance();
		// Saving the trip with one point and syncing it puts the full trip, point included, on the
		// server.
		Trip ridge = MyTripsActivityTest.saveTrip("Ridge", 2000000000000L, -1);
		ridge.getPoints().add(new PointOfInterest(46.5, 8.0, 1200));
		tm.saveTrip(ridge);
		AndroidOnlineTripManager.getInstance().syncTrips();
		// only on the server now: the next sync brings its header back
		tm.deleteTrip(ridge.getId());
		AndroidOnlineTripManager.getInstance().syncTrips();
		MyTripsActivityTest.saveTrip("Lake", 3000000000000L, -1);

		DialogPickTripList dialog = Robolectric.buildActivity(DialogPickTripList.class).setup().get();
		ListView list = (ListView) dialog.findViewById(R.id.trip_list_container);
		// The assertion expects Ridge at position 1 of the list.
		View header = row(list, 1);
		assertEquals("Ridge", ((TextView) header.findViewById(R.id.tripName)).getText().toString());
		ImageView status = (ImageView) header.findViewById(R.id.statusImage);
		// A header-only row is recognised by the resource its status drawable was created from.
		assertEquals(R.drawable.trip_sync_icon_headers, shadowOf(status.getDrawable()).getCreatedFromResId());
		header.performClick();
		// The dialog may not finish straight after the click, so the test waits on isFinishing
		// before it reads the result.
		StandInServerRule.waitFor(dialog::isFinishing);
		assertEquals(2, shadowOf(dialog).getResultCode());
		// The picked trip's id comes back as the tripId extra and is looked up again in the local
		// store.
		Trip picked = tm.retrieveTrip(null, shadowOf(dialog).getResultIntent().getIntExtra("tripId", -1), false);
		assertEquals("Ridge", picked.getName());
		// After the pick, flag 10 is expected to be off and the single point is expected to be
		// stored.
		assertFalse(picked.getFlag(10));
		assertEquals(1, picked.getPoints().size());
	}

	@Test
	public void choosesAndDeletesSavedLocations() {
		UserLocationManager locations = app.getUserLocationManager();
		// Opening and closing the cursor once leaves locations.db in place, which the open below
		// needs because flags 0 opens read-write and doesn't create the file.
		locations.getLocationsCursor().close();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("locations.db").getPath(), null, 0);
		for (String name : new String[] { "Home", "Camp" }) {
			ContentValues values = new ContentValues();
			values.put("name", name);
			db.insert("locations", null, values);
		}
		db.close();
		// The two inserted rows get ids 1 and 2, so preferring 2 checks Camp, which sits at list
		// position 2 after the current-location row.
		locations.setPreferredLocation(2);

		DialogUserLocation dialog = Robolectric.buildActivity(DialogUserLocation.class).setup().get();
		ListView list = (ListView) dialog.findViewById(R.id.location_list);
		assertEquals("<Current Location>", ((TextView) row(list, 0).findViewById(R.id.location_name)).getText().toString());
		// Row 0 is the fixed current-location entry, and its delete button is expected to be
		// hidden.
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.delete_button).getVisibility());
		assertTrue(((CheckBox) row(list, 2).findViewById(R.id.default_check)).isChecked());

		// deleting the preferred Camp, after the prompt, makes the current location preferred
		row(list, 2).findViewById(R.id.delete_button).performClick();
		// Returns result code 2 to the prompt that the delete click started; the list then keeps
		// only the current-location row and Home.
		shadowOf(dialog).receiveResult(shadowOf(dialog).getNextStartedActivityForResult().intent, 2, null);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(0, locations.getPreferredLocation().getId());

		// Clicking Home (position 1, id 1) should finish with RESULT_OK, return 1 as locationId
		// and make it the preferred location.
		list.performItemClick(row(list, 1), 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals(1, shadowOf(dialog).getResultIntent().getLongExtra("locationId", -1));
		assertEquals(1, locations.getPreferredLocation().getId());
	}
}
