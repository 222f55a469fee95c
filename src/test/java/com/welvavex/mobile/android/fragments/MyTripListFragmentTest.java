/*
 * Exercises the trip popup of MyTripsActivity against the server that StandInServerRule runs, with
 * a logged-in user and one saved trip, "Ridge". Helpers open the first trip's popup, find an
 * action cell by its icon resource and click it, and collect the activity that the action starts.
 * Results of started dialogs are fed back with receiveResult. Each check then goes to the trip
 * manager's database, the server's trips, the clipboard, files or the MapPackManager. A last test
 * hosts TripListFragment directly in FragmentHost.
 */
package com.welvavex.mobile.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.FragmentHost;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.TripDetailsActivity;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.inapp.SQLitePurchaseManager;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.android.MyTripsActivity;
import com.welvavex.outdoors.backpacker.android.MyTripsActivityTest;
import com.welvavex.outdoors.backpacker.android.TripReviewActivity;
import com.welvavex.outdoors.backpacker.dialogs.DialogTripEdit;
import com.welvavex.outdoors.gpsapp.dao.InAppPurchase;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.standin.StandInServerRule;
import com.welvavex.standin.TestLogin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Each test builds its own MyTripsActivity into screen after changing the saved trips, because the
 * list is read when the screen is set up.
 */
@RunWith(RobolectricTestRunner.class)
public class MyTripListFragmentTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	private OutdoorsApplication app;
	private SQLiteTripManager tm;
	private MyTripsActivity screen;
	private Trip ridge;

	/**
	 * Runs before each test: initializes the application, logs a user in and saves the trip
	 * "Ridge" through the SQLite trip manager.
	 */
	@Before
	public void setUp() {
		app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		app.initialize();
		TestLogin.logIn("hiker@example.com");
		tm = (SQLiteTripManager) TripManager.getInstance();
		ridge = MyTripsActivityTest.saveTrip("Ridge", 2000000000000L, -1);
	}

	/** Opens the popup of the first trip and gives the cells of its items. */
	private List<ViewGroup> popup() {
		// Every call clicks the quick action button of row 0 again, so the popup is rebuilt from
		// the current state, for example the recording trip. The latest popup window's content is
		// a row whose children are the action cells.
		ListView list = (ListView) screen.findViewById(R.id.trip_list_container);
		list.getAdapter().getView(0, null, list).findViewById(R.id.quickActionButton).performClick();
		ViewGroup row = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		List<ViewGroup> cells = new ArrayList<ViewGroup>();
		for (int i = 0; i < row.getChildCount(); i++) {
			cells.add((ViewGroup) row.getChildAt(i));
		}
		return cells;
	}

	/**
	 * A cell is identified by the resource id that its first child's drawable was created from.
	 */
	private static int icon(ViewGroup cell) {
		return shadowOf(((ImageView) cell.getChildAt(0)).getDrawable()).getCreatedFromResId();
	}

	private boolean offers(int iconId) {
		for (ViewGroup cell : popup()) {
			if (icon(cell) == iconId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clicks the first matching cell. If no cell matches, the test fails and names the icon id.
	 */
	private void tap(int iconId) {
		for (ViewGroup cell : popup()) {
			if (icon(cell) == iconId) {
				cell.performClick();
				return;
			}
		}
		fail("no item " + iconId);
	}

	/**
	 * Waits until the shadow has recorded a started activity, then removes and returns it. That
	 * leaves the next call to find the following start.
	 */
	private Intent started() throws Exception {
		StandInServerRule.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void editsViewsAndDeletesATrip() throws Exception {
		// The photo is a real temporary file attached to a point of the trip, so that deleting the
		// trip can be seen removing its media.
		File photo = File.createTempFile("photo", ".jpg");
		PointOfInterest point = new PointOfInterest(46.5, 8.0, 1200);
		point.setMedia(new Media(photo.getPath(), Media.TYPE_PHOTO));
		ridge.getPoints().add(point);
		tm.saveTrip(ridge);
		screen = Robolectric.buildActivity(MyTripsActivity.class).setup().get();

		tap(R.drawable.icon_trip_edit);
		IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
		// The edit action starts DialogTripEdit for a result. The test builds that activity from
		// the same intent.
		DialogTripEdit dialog = Robolectric.buildActivity(DialogTripEdit.class, edit.intent).setup().get();
		assertEquals("Ridge", ((EditText) dialog.findViewById(R.id.TitleEditView)).getText().toString());
		((EditText) dialog.findViewById(R.id.TitleEditView)).setText("Ridge walk");
		((EditText) dialog.findViewById(R.id.SummaryEditView)).setText("Up and down");
		((EditText) dialog.findViewById(R.id.ToTrailHeadEditView)).setText("Take the bus");
		// leftClicked confirms the edit. Its result code and intent are then delivered back to the
		// screen, as the system would do.
		dialog.leftClicked(null);
		shadowOf(screen).receiveResult(edit.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		// The trip is read back from the database, so the assertions check what was saved.
		Trip edited = tm.retrieveTrip(null, ridge.getId(), true);
		assertEquals("Ridge walk", edited.getName());
		assertEquals("Up and down", edited.getSummary());
		assertEquals("Take the bus", edited.getTrailHead());

		tap(R.drawable.icon_trip_view);
		Intent view = started();
		assertEquals(TripReviewActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(ridge.getId(), view.getIntExtra("tripId", -1));

		// the recording trip cannot be deleted; another one goes after the prompt, its media too
		app.setRecordingTrip(edited);
		// While the edited trip is the recording trip, the popup offers no delete action.
		assertFalse(offers(R.drawable.icon_trip_delete));
		app.setRecordingTrip(null);
		ConfigurationManager.deleteMediaOnTripDelete.set(true);
		tap(R.drawable.icon_trip_delete);
		IntentForResult prompt = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(AlertDialogActivity.class.getName(), prompt.intent.getComponent().getClassName());
		// Result code 2 from the prompt confirms the deletion. The trip then leaves the database,
		// and the photo's file URI appears among the content resolver's deleted URIs.
		shadowOf(screen).receiveResult(prompt.intent, 2, null);
		StandInServerRule.waitFor(() -> tm.retrieveTrip(null, ridge.getId(), true) == null);
		assertTrue(shadowOf(screen.getContentResolver()).getDeletedUris().contains(Uri.fromFile(photo)));
	}

	@Test
	public void uploadsSharesLinksAndExports() throws Exception {
		ridge.setFlag(11, true);
		tm.updateTrip(ridge, true);
		screen = Robolectric.buildActivity(MyTripsActivity.class).setup().get();

		tap(R.drawable.icon_trip_upload);
		// Tapping upload clears flag 11 on the stored trip at once, before the sync runs.
		assertFalse(tm.retrieveTrip(null, ridge.getId(), true).getFlag(11));
		// The upload starts a service. The test then calls syncTrips directly, after which the
		// server holds one trip for the logged-in user.
		StandInServerRule.waitFor(() -> shadowOf(screen).peekNextStartedService() != null);
		AndroidOnlineTripManager.getInstance().syncTrips();
		assertEquals(1, rule.server.trips.getTrips(ConfigurationManager.userId.get()).size());

		// no Facebook session: the app asks Facebook to log in and posts nothing
		tap(R.drawable.icon_facebook_unchecked_disabled);
		// The share action shows no alert dialog and leaves the server trip's sharedTo list empty.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(rule.server.trips.getTrips(ConfigurationManager.userId.get()).get(0).sharedTo.isEmpty());

		tap(R.drawable.icon_trip_secret);
		ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
		// The secret-link action copies the server trip's secretLink to the clipboard.
		StandInServerRule.waitFor(() -> clipboard.hasPrimaryClip());
		assertEquals(rule.server.trips.getTrips(ConfigurationManager.userId.get()).get(0).secretLink,
				clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		tap(R.drawable.icon_getgpx);
		// The GPX export writes a file named after the trip into the GPX folder.
		File gpx = new File(Utils.Files.getGpxFolder(), "Ridge.gpx");
		assertTrue(new String(Files.readAllBytes(gpx.toPath()), "UTF-8").contains("Ridge"));
	}

	@Test
	public void getMapsOpensTheMapPackToolOnlyWithMapCaching() throws Exception {
		// Without a map-caching purchase, the get-maps action starts AlertDialogActivity with
		// request code 93 and closes the popup.
		screen = Robolectric.buildActivity(MyTripsActivity.class).setup().get();
		tap(R.drawable.icon_getmaps);
		StandInServerRule.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		IntentForResult prompt = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(93, prompt.requestCode);
		assertEquals(AlertDialogActivity.class.getName(), prompt.intent.getComponent().getClassName());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		// Clears the recorded starts, so that started() below sees only what the second tap
		// starts.
		shadowOf(screen).clearNextStartedActivities();

		// Test code pays for offline maps: the only way the purchase is ever in force here.
		SQLitePurchaseManager.getInstance().savePurchases(-1,
				Arrays.asList(new InAppPurchase(998, "OfflineMaps", "Offline maps", System.currentTimeMillis(), 0)));
		// With the purchase saved, the same action starts an activity that carries the trip's id.
		tap(R.drawable.icon_getmaps);
		assertEquals(ridge.getId(), started().getIntExtra("tripId", -1));
	}

	@Test
	public void otherTripsOpenAndGetTheirMapPacks() throws Exception {
		// External storage is reported as mounted before the map pack is downloaded below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Trip bought = MyTripsActivityTest.saveTrip("Bought", 1000000000000L, 7);
		bought.getPoints().add(new PointOfInterest(46.5, 8.0, 1200));
		tm.saveTrip(bought);
		screen = Robolectric.buildActivity(MyTripsActivity.class).setup().get();
		// Switches the screen to the other trips, then runs what that posted so the list holds
		// "Bought".
		screen.selectedOther(null);
		shadowOf(Looper.getMainLooper()).idle();

		tap(R.drawable.icon_trip_view);
		Intent view = started();
		// Another trip opens TripDetailsActivity instead of TripReviewActivity. The intent carries
		// the trip id and a serverId of -1.
		assertEquals(TripDetailsActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(bought.getId(), view.getIntExtra("tripId", 0));
		assertEquals(-1, view.getIntExtra("serverId", 0));
		// a product trip cannot be deleted, and has no map pack yet
		assertFalse(offers(R.drawable.icon_trip_delete));
		// There is no map-pack delete action until a pack exists.
		assertFalse(offers(R.drawable.icon_mdelete));

		MapPackManager packs = app.getMapPackManager();
		tap(R.drawable.icon_getmaps);
		// The pack is ready once it exists and is no longer in the download queue; both must hold
		// before it can be deleted.
		StandInServerRule.waitFor(() -> packs.mapPackExists(bought.getId()) && !packs.tripInDownloadQueue(bought.getId()));
		tap(R.drawable.icon_mdelete);
		IntentForResult prompt = shadowOf(screen).getNextStartedActivityForResult();
		// Result code 2 confirms the prompt, and the test waits until the pack is gone.
		shadowOf(screen).receiveResult(prompt.intent, 2, null);
		StandInServerRule.waitFor(() -> !packs.mapPackExists(bought.getId()));
	}

	@Test
	public void tripListFragmentShowsAndClearsItsRows() {
		// The fragment is given its trips before it is hosted. Rows are numbered from 1, and
		// clearList removes every row view.
		TripListFragment trips = new TripListFragment();
		trips.setTripList(new Vector<Trip>(Arrays.asList(ridge)));
		FragmentHost.next = trips;
		FragmentHost host = Robolectric.buildActivity(FragmentHost.class).setup().get();
		ViewGroup rows = (ViewGroup) host.findViewById(R.id.trip_container);
		assertEquals("1. Ridge", ((TextView) rows.getChildAt(0).findViewById(R.id.tripName)).getText().toString());
		trips.clearList();
		assertEquals(0, rows.getChildCount());
	}
}
