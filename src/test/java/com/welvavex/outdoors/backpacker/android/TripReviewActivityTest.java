/*
 * Checks TripReviewActivity on a trip that setUp saves with one point Hut, one track Up and one
 * route Loop. open() builds the screen for the trip's id, and tapAction clicks a details row and
 * then an item of its popup. dialog() builds the dialog activity from the pending request without
 * taking it off the queue, and answer() then takes it and hands back the dialog's result. The
 * tests cover using the trip as a guide or continuing it, edits and deletes, and several edits in
 * one review, reading back through retrieveTrip.
 */
package com.welvavex.outdoors.backpacker.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.dialogs.DialogPositionPrompt;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.dialogs.DialogEditRoute;
import com.welvavex.outdoors.backpacker.dialogs.DialogEditTrack;
import com.welvavex.outdoors.backpacker.tools.MapActivity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TripReviewActivityTest {

	/**
	 * Set in setUp; the trip is saved so it has an id, and screen is replaced by each open().
	 */
	private OutdoorsApplication app;
	private SQLiteTripManager tm;
	private Trip trip;
	private TripReviewActivity screen;

	@Before
	public void setUp() {
		app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		app.initialize();
		tm = (SQLiteTripManager) TripManager.getInstance();
		trip = new Trip(ActivityManager.getActivityById(11));
		trip.setName("Ridge", true);
		PointOfInterest hut = new PointOfInterest(46.5, 8.0, 1200);
		hut.setName("Hut");
		trip.getPoints().add(hut);
		trip.getTracks().add(new Track("Up"));
		trip.getRoutes().add(new Route("Loop"));
		tm.saveTrip(trip);
	}

	private TripReviewActivity open() {
		Intent intent = new Intent().putExtra("tripId", trip.getId());
		return Robolectric.buildActivity(TripReviewActivity.class, intent).setup().get();
	}

	private String opened() {
		return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
	}

	/** Taps the details row with this text, then the popup's item at the index. */
	private void tapAction(String row, int item) {
		ViewGroup items = (ViewGroup) screen.findViewById(R.id.trip_items);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (row.equals(((TextView) items.getChildAt(i)).getText().toString())) {
				items.getChildAt(i).performClick();
			}
		}
		ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.getChildAt(item).performClick();
	}

	/** Answers the dialog last started for a result with what the dialog gives back. */
	private void answer(Activity dialog) {
		IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	private <T extends Activity> T dialog(Class<T> type) {
		// peekNext leaves the request queued for answer() to take.
		return Robolectric.buildActivity(type, shadowOf(screen).peekNextStartedActivityForResult().intent).setup().get();
	}

	@Test
	public void usesTheTripAsGuideOrContinuesRecordingIt() {
		screen = open();
		// Left uses the trip as guide: sets the guide trip and overlay preference, opens
		// MapActivity and finishes the review.
		screen.leftClicked(null);
		assertEquals(trip.getId(), app.guideTrip().getId());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.pref_overlay_guide_trip), false));
		assertEquals(MapActivity.class.getName(), opened());
		assertTrue(screen.isFinishing());

		screen = open();
		// Right continues the trip: the guide is cleared, the trip becomes the recording trip in
		// ConfigurationManager and the app, and is the recorder's current trip.
		screen.rightClicked(null);
		assertNull(app.guideTrip());
		assertEquals(trip.getId(), ConfigurationManager.currentlyRecordingTripId.get());
		assertEquals(trip.getId(), app.getRecordingTrip().getId());
		assertSame(app.getRecordingTrip(), app.getActivityRecorder().getCurrentTrip());
		assertEquals(MapActivity.class.getName(), opened());

		// the recording trip can be neither continued again nor a guide
		screen = open();
		// The trip is now recording, so both buttons are refused with toasts and the guide stays
		// null.
		screen.rightClicked(null);
		assertEquals(app.getString(R.string.error_continue_active_trip), ShadowToast.getTextOfLatestToast());
		screen.leftClicked(null);
		assertEquals(app.getString(R.string.use_active_trip_as_guide_error_msg), ShadowToast.getTextOfLatestToast());
		assertNull(app.guideTrip());
	}

	private void renamePoint(String name, String newName) {
		// Item 1 on a point row opens DialogPositionPrompt; idling after answer lets the rename be
		// saved.
		tapAction(name, 1);
		DialogPositionPrompt point = dialog(DialogPositionPrompt.class);
		((EditText) point.findViewById(R.id.name_entry)).setText(newName);
		point.findViewById(R.id.ok_button).performClick();
		answer(point);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void editsAndDeletesWaypointsTracksAndRoutes() {
		screen = open();
		renamePoint("Hut", "Hut 2");
		// Item 1 on a track row opens DialogEditTrack, and item 0 on a route row opens
		// DialogEditRoute, prefilled with the route's name; leftClicked confirms each.
		tapAction("Up", 1);
		DialogEditTrack track = dialog(DialogEditTrack.class);
		((EditText) track.findViewById(R.id.TitleEditView)).setText("Up 2");
		track.leftClicked(null);
		answer(track);
		tapAction("Loop", 0);
		DialogEditRoute route = dialog(DialogEditRoute.class);
		assertEquals("Loop", ((EditText) route.findViewById(R.id.TitleEditView)).getText().toString());
		((EditText) route.findViewById(R.id.DescriptionEditView)).setText("Round the lake");
		route.leftClicked(null);
		answer(route);
		// Reading from the store checks what was saved, not the in-memory trip.
		Trip saved = tm.retrieveTrip(null, trip.getId(), false);
		assertEquals("Hut 2", saved.getPoints().get(0).getName());
		assertEquals("Up 2", saved.getTracks().get(0).getName());
		assertEquals("Round the lake", saved.getRoutes().get(0).getDescription());

		// each delete goes after its prompt
		tapAction("Up 2", 2);
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 2, null);
		tapAction("Loop", 1);
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 2, null);
		tapAction("Hut 2", 2);
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 2, null);
		saved = tm.retrieveTrip(null, trip.getId(), false);
		// A sum of zero means the track, route and point were all removed.
		assertEquals(0, saved.getTracks().size() + saved.getRoutes().size() + saved.getPoints().size());
	}

	@Test
	public void storesEveryEditOfOneReview() {
		// The second point is saved before the screen opens, so both rows are listed.
		PointOfInterest dam = new PointOfInterest(46.6, 8.1, 1500);
		dam.setName("Dam");
		trip.getPoints().add(dam);
		tm.saveTrip(trip);
		screen = open();
		renamePoint("Hut", "Lodge");
		renamePoint("Dam", "Dam 2");
		tapAction("Lodge", 2);
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 2, null);
		// Two renames and a delete in one review are all stored: only Dam 2 remains.
		Trip saved = tm.retrieveTrip(null, trip.getId(), false);
		assertEquals(1, saved.getPoints().size());
		assertEquals("Dam 2", saved.getPoints().get(0).getName());
	}
}
