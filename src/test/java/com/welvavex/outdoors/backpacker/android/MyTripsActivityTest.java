/*
 * Checks MyTripsActivity, which lists the logged-in user's trips and offers sort, sync and an
 * Other tab. setUp initialises the app and logs in. saveTrip stores trips, and row, text and image
 * read views built by the list adapter. The single test runs every step on one screen, so later
 * checks depend on the sort and sync done before them.
 */
package com.welvavex.outdoors.backpacker.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Media;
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
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyTripsActivityTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	private MyTripsActivity screen;

	@Before
	public void setUp() {
		((OutdoorsApplication) RuntimeEnvironment.getApplication()).initialize();
		TestLogin.logIn("hiker@example.com");
	}

	/** A trip of the user (productId -1) or someone else's product trip. */
	public static Trip saveTrip(String name, long timestamp, int productId) {
		Trip trip = new Trip(ActivityManager.getActivityById(11));
		trip.setName(name, true);
		trip.setTimestamp(timestamp);
		trip.setProductId(productId);
		TripManager.getInstance().saveTrip(trip);
		return trip;
	}

	/**
	 * Asks the adapter for a new view with no view to reuse, so each call reflects the current
	 * list data.
	 */
	private View row(int position) {
		ListView list = (ListView) screen.findViewById(R.id.trip_list_container);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Gives the resource id the row's drawable was created from, so icons are compared by
	 * resource.
	 */
	private static int image(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listsSortsAndSyncsTrips() throws Exception {
		// Timestamps 3e12, 2e12 and 1e12 ms put Zulu, Alpha, Bought in newest-first order; Bought
		// has product id 7, so only Zulu and Alpha are the user's, giving two rows.
		Trip zulu = saveTrip("Zulu", 3000000000000L, -1);
		Trip alpha = new Trip(ActivityManager.getActivityById(11));
		alpha.setName("Alpha", true);
		alpha.setTimestamp(2000000000000L);
		// A point carrying photo media turns Alpha's photo icon on while its video icon stays off.
		PointOfInterest photo = new PointOfInterest(46.5, 8.0, 1200);
		photo.setMedia(new Media("file:///sdcard/a.jpg", Media.TYPE_PHOTO));
		alpha.getPoints().add(photo);
		TripManager.getInstance().saveTrip(alpha);
		saveTrip("Bought", 1000000000000L, 7);
		// Marks Zulu as the recording trip, so only its row shows the active image.
		ConfigurationManager.currentlyRecordingTripId.set(zulu.getId());

		screen = Robolectric.buildActivity(MyTripsActivity.class).setup().get();
		// newest first: Zulu, the recording trip, then Alpha with its photo; neither is synced yet
		assertEquals(2, ((ListView) screen.findViewById(R.id.trip_list_container)).getAdapter().getCount());
		assertEquals("Zulu", text(row(0), R.id.tripName));
		assertEquals(new DateTime(3000000000000L).getDateOnlyString(), text(row(0), R.id.tripDate));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.activeImage).getVisibility());
		assertEquals(View.GONE, row(1).findViewById(R.id.activeImage).getVisibility());
		assertEquals(R.drawable.icon_photo_small_on, image(row(1), R.id.photoImage));
		assertEquals(R.drawable.icon_video_small_off, image(row(1), R.id.videoImage));
		assertEquals(R.drawable.trip_sync_icon_dirty, image(row(1), R.id.statusImage));

		// sort by name, ascending
		screen.leftClicked(null);
		AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
		// Picks sort item 0 and confirms; idling the main looper lets the list refresh before row
		// 0 is read.
		sort.getListView().performItemClick(null, 0, 0);
		sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Alpha", text(row(0), R.id.tripName));

		// the sync button syncs and spins until the sync ends
		screen.rightClicked(null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent sync = shadowOf(screen).getNextStartedService();
		assertEquals(TripSyncService.class.getName(), sync.getComponent().getClassName());
		assertFalse(screen.findViewById(R.id.right_button).isClickable());
		assertNotNull(screen.findViewById(R.id.right_button).getAnimation());
		// Robolectric does not run started services, so the test builds one from the captured
		// intent and runs its start itself, then waits for the button to become clickable again.
		Robolectric.buildService(TripSyncService.class, sync).create().startCommand(0, 1);
		StandInServerRule.waitFor(() -> screen.findViewById(R.id.right_button).isClickable());
		// Row 0 is Alpha after the name sort; it now shows the synced icon and has a server id
		// other than -1.
		assertEquals(R.drawable.trip_sync_icon_ok, image(row(0), R.id.statusImage));
		assertTrue(text(screen.getWindow().getDecorView(), R.id.sync_status).startsWith(screen.getString(R.string.lastSync)));
		assertTrue(((SQLiteTripManager) TripManager.getInstance()).getTripServerIdByLocalId(alpha.getId()) != -1);

		// Other trips: the product trip only, without sync state
		screen.selectedOther(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Bought", text(row(0), R.id.tripName));
		assertEquals(View.GONE, screen.findViewById(R.id.sync_status).getVisibility());
	}
}
