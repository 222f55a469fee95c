/*
 * Checks MainPageActivity on an application that setUp has already initialised. The first test
 * fetches server messages so the messages button shows its badge. It then clicks the carousel and
 * each button, reading every start in turn through opened(). The second test builds a recording
 * trip fed by FakeGps and stops it through the stop button's confirm prompt. It checks that the
 * track no longer grows and that Back stops TripRecordingService.
 */
package com.welvavex.outdoors.backpacker.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.welvavex.mobile.android.FindTripsActivity;
import com.welvavex.mobile.android.HelpActivity;
import com.welvavex.mobile.android.OffTheGridMapsActivity;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.gps.FakeGps;
import com.welvavex.mobile.android.messages.MessageManager;
import com.welvavex.mobile.android.service.TripRecordingService;
import com.welvavex.mobile.android.widgets.WarpFlow;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.standin.StandInServerRule;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

/** The main page as it opens behind the licence check, on an initialised application. */
@RunWith(RobolectricTestRunner.class)
public class MainPageActivityTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	/**
	 * app is set in setUp; page is built by each test before opened() is used.
	 */
	private BackpackerApplication app;
	private MainPageActivity page;

	@Before
	public void setUp() {
		app = (BackpackerApplication) RuntimeEnvironment.getApplication();
		app.initialize();
	}

	/**
	 * Consumes the next started activity, so each call checks the start caused by the click just
	 * before it.
	 */
	private String opened() {
		return shadowOf(page).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void carouselBadgeAndButtons() throws Exception {
		final List<Object> fetched = new ArrayList<Object>();
		// The handler on the main looper collects what the fetch posts; waiting until something
		// arrives makes sure messages are loaded before the page is built, so the badge can show.
		MessageManager.getInstance().fetchMessagesFromServer(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				fetched.add(msg);
			}
		});
		StandInServerRule.waitFor(() -> !fetched.isEmpty());
		page = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		// badgeVisible is read by reflection, as the test reaches the field by name.
		assertTrue((Boolean) ReflectionHelpers.getField(page.findViewById(R.id.buttonMessages), "badgeVisible"));

		WarpFlow carousel = (WarpFlow) page.findViewById(R.id.activityPicker);
		// Carousel position 1 must start the class at index 1 of tool_classes_main, and 1 is
		// stored as lastUsedTool; the -1 default would show nothing was stored.
		carousel.performItemClick(null, 1, 1);
		assertEquals(toolClassNames()[1], opened());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(page).getInt("lastUsedTool", -1));

		page.findViewById(R.id.findTrips).performClick();
		assertEquals(FindTripsActivity.class.getName(), opened());
		page.findViewById(R.id.offTheGridMaps).performClick();
		assertEquals(OffTheGridMapsActivity.class.getName(), opened());
		page.findViewById(R.id.buttonMessages).performClick();
		assertEquals(MessageListActivity.class.getName(), opened());
		page.openTripList(null);
		assertEquals("com.welvavex.outdoors.backpacker.android.MyTripsActivity", opened());
		page.openSettings(null);
		assertEquals("com.welvavex.outdoors.backpacker.android.SettingsActivity", opened());
		page.openHelp(null);
		assertEquals(HelpActivity.class.getName(), opened());
	}

	/**
	 * Carousel positions are matched against indexes of this resource array.
	 */
	private String[] toolClassNames() {
		return app.getResources().getStringArray(R.array.tool_classes_main);
	}

	@Test
	public void stopButtonClosesTheRecordingTripAndBackStopsTheService() {
		FakeGps gps = new FakeGps();
		// The trip is named and saved so it has an id in TripManager. The recorder is then set up
		// and registered on the app as recorder and recording trip, started, and attached to the
		// FakeGps location manager so fixes reach it.
		ActivityRecorder recorder = new ActivityRecorder(ActivityManager.getActivityById(11), app);
		Trip trip = recorder.getCurrentTrip();
		trip.setName("Ridge walk");
		TripManager.getInstance().saveTrip(trip);
		recorder.setup();
		app.setActivityRecorder(recorder);
		app.setRecordingTrip(trip);
		recorder.start();
		gps.locationManager.retainLocationTrackMode(recorder);
		// The first fix gives the recording track its positions.
		gps.fix(45.0, 7.0);

		page = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		assertEquals("Recording: Ridge walk", ((TextView) page.findViewById(R.id.activeTripName)).getText().toString());
		page.findViewById(R.id.stopActiveTripButton).performClick();
		IntentForResult prompt = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(AlertDialogActivity.class.getName(), prompt.intent.getComponent().getClassName());
		// Result code 2 from the prompt is what closes the trip here.
		shadowOf(page).receiveResult(prompt.intent, 2, new Intent());

		assertNull(app.getRecordingTrip());
		assertEquals(View.GONE, page.findViewById(R.id.stopActiveTripButton).getVisibility());
		// After the stop, the stored track has the same position count as the in-memory one, and a
		// further fix 0.001 degrees north adds nothing, so the recorder takes no more fixes.
		int positions = trip.getTracks().lastElement().getPositions().size();
		assertEquals(positions, TripManager.getInstance().getFullTrip(trip.getId()).getTracks().lastElement().getPositions().size());
		gps.fix(45.001, 7.0);
		assertEquals(positions, trip.getTracks().lastElement().getPositions().size());

		// Back on the main page stops the recording service.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(TripRecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
