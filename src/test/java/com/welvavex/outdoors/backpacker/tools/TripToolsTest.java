/*
 * Drives the backpacker tool screens under Robolectric against one recording trip that setUp
 * builds, saves, starts recording and gives a first fake GPS fix at 45.0, 7.0. Each test builds
 * one screen and stores it in tool, which every helper acts on. tapAction opens a row's popup and
 * picks an item, edit plays the dialog that item started and hands back its result, and yes
 * answers a prompt. Tests then check view visibility, or read the trip back through the trip
 * manager to see what was saved.
 */
package com.welvavex.outdoors.backpacker.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.DialogPositionPrompt;
import com.welvavex.mobile.android.gps.FakeGps;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.android.BackpackerApplication;
import com.welvavex.outdoors.backpacker.android.MyTripsActivity;
import com.welvavex.outdoors.backpacker.dialogs.DialogEditRoute;
import com.welvavex.outdoors.backpacker.dialogs.DialogEditTrack;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.standin.StandInServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The compass, computer, active-trip and guide-trip tools, on a recording trip holding a waypoint. */
@RunWith(RobolectricTestRunner.class)
public class TripToolsTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	private BackpackerApplication app;
	private FakeGps gps;
	private Trip trip;
	/**
	 * The screen under test; each test sets it before calling tapAction, edit, yes or visibility,
	 * which all read it.
	 */
	private Activity tool;

	@Before
	public void setUp() {
		app = (BackpackerApplication) RuntimeEnvironment.getApplication();
		app.initialize();
		gps = new FakeGps();
		// The trip comes from the recorder, so it is the trip being recorded; it then gets the
		// point and the two routes the tests act on.
		ActivityRecorder recorder = new ActivityRecorder(ActivityManager.getActivityById(11), app);
		trip = recorder.getCurrentTrip();
		trip.setName("Ridge walk");
		PointOfInterest spring = new PointOfInterest(45.002, 7.002, 0);
		spring.setName("Spring");
		trip.getPoints().add(spring);
		trip.getRoutes().add(new Route("Loop"));
		trip.getRoutes().add(new Route("Pass"));
		// Saved before recording starts, so later reads through retrieveTrip start from this
		// stored record.
		TripManager.getInstance().saveTrip(trip);
		recorder.setup();
		// The application, the configuration and the recorder are all pointed at the same trip,
		// which the active-trip screen then shows.
		app.setActivityRecorder(recorder);
		app.setRecordingTrip(trip);
		ConfigurationManager.currentlyRecordingTripId.set(trip.getId());
		recorder.start();
		// Keeps the fake GPS delivering fixes to the recorder; after start and this fix the trip
		// holds a track, which the tests reach as trip.getTracks().get(0).
		gps.locationManager.retainLocationTrackMode(recorder);
		gps.fix(45.0, 7.0);
	}

	/** Taps the details row with this text, then the popup's item at the index. */
	private void tapAction(String row, int item) {
		ViewGroup items = (ViewGroup) tool.findViewById(R.id.trip_items);
		// Every row whose text matches is clicked, so the text should name one row; each row is
		// read as a TextView.
		for (int i = 0; i < items.getChildCount(); i++) {
			if (row.equals(((TextView) items.getChildAt(i)).getText().toString())) {
				items.getChildAt(i).performClick();
			}
		}
		((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(item).performClick();
	}

	/** Opens the dialog screen the tool asked for, names it, confirms it and hands its result back. */
	private void edit(Class<? extends Activity> type, int nameId, String name) {
		// peek leaves the start request queued so that the last line can take it when delivering
		// the result; once taken, the next edit sees the next request rather than this one.
		Activity dialog = Robolectric.buildActivity(type, shadowOf(tool).peekNextStartedActivityForResult().intent).setup().get();
		((EditText) dialog.findViewById(nameId)).setText(name);
		// Position prompts confirm with ok_button, while the track and route dialogs confirm with
		// left_button.
		dialog.findViewById(dialog instanceof DialogPositionPrompt ? R.id.ok_button : R.id.left_button).performClick();
		shadowOf(tool).receiveResult(shadowOf(tool).getNextStartedActivityForResult().intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	/** Answers yes to the prompt the tool showed. */
	private void yes() {
		// Result code 2, with no data, is what this test hands back as the yes answer; taking the
		// request lets the next prompt be answered next.
		shadowOf(tool).receiveResult(shadowOf(tool).getNextStartedActivityForResult().intent, 2, null);
	}

	private int visibility(int id) {
		return tool.findViewById(id).getVisibility();
	}

	@Test
	public void activeTripEditsDeletesAndCloses() {
		ActiveTripActivity active = Robolectric.buildActivity(ActiveTripActivity.class).setup().get();
		tool = active;
		// With a recording trip the no-trip notice is hidden.
		assertEquals(View.GONE, visibility(R.id.no_active_trip_info));
		// In point and track popups item 1 renames and item 2 deletes; in route popups item 0
		// renames and item 1 deletes, as the calls below use them.
		tapAction("Spring", 1);
		edit(DialogPositionPrompt.class, R.id.name_entry, "Spring 2");
		tapAction(trip.getTracks().get(0).getName(), 1);
		edit(DialogEditTrack.class, R.id.TitleEditView, "Climb");
		tapAction("Loop", 0);
		edit(DialogEditRoute.class, R.id.TitleEditView, "Lake loop");
		// Reading back through SQLiteTripManager shows the three renames reached storage, not just
		// the screen.
		Trip saved = ((SQLiteTripManager) TripManager.getInstance()).retrieveTrip(null, trip.getId(), false);
		assertEquals("Spring 2 Climb Lake loop", saved.getPoints().get(0).getName() + " " + saved.getTracks().get(0).getName() + " "
				+ saved.getRoutes().get(0).getName());

		// the route deleted is the one asked for, not the one edited before
		tapAction("Pass", 1);
		yes();
		// Climb and Spring 2 are found by their new names, so the rows were rebuilt after the
		// edits.
		tapAction("Climb", 2);
		yes();
		tapAction("Spring 2", 2);
		yes();
		saved = ((SQLiteTripManager) TripManager.getInstance()).retrieveTrip(null, trip.getId(), false);
		assertEquals("Lake loop", saved.getRoutes().get(0).getName());
		// Tracks plus points plus routes minus one is zero, so only the Lake loop route is left.
		assertEquals(0, saved.getTracks().size() + saved.getPoints().size() + saved.getRoutes().size() - 1);

		// rightClicked with a null view, then yes, closes the trip: the recording trip is cleared,
		// the notice shows and mid_right_button is hidden.
		active.rightClicked(null);
		yes();
		assertNull(app.getRecordingTrip());
		assertEquals(View.VISIBLE, visibility(R.id.no_active_trip_info));
		assertEquals(View.INVISIBLE, visibility(R.id.mid_right_button));
	}

	@Test
	public void trackIsFollowedFromItsFirstPoint() {
		// This fix, about 444 m north of the first one at 45.0, adds a later point to the recorded
		// track.
		gps.fix(45.004, 7.0);
		tool = Robolectric.buildActivity(ActiveTripActivity.class).setup().get();
		tapAction(trip.getTracks().get(0).getName(), 0);
		gps.fix(45.0039, 7.0);
		// Item 0 of the track popup started following; even after a fix about 11 m from the later
		// point, the point navigated to is still the first one, at 45.0.
		assertEquals(45.0, OutdoorsApplication.getNavigatingTrackPoint().getGpsFixData().getLatitude(), 1e-9);
		// The navigation is held statically on OutdoorsApplication, so it is stopped here.
		OutdoorsApplication.stopNavigating(app);
	}

	@Test
	public void guideTripIsShownOpenedAndCleared() {
		app.setGuideTrip(trip);
		// The controller is kept so the screen can be paused and resumed later.
		ActivityController<GuideTripActivity> controller = Robolectric.buildActivity(GuideTripActivity.class).setup();
		tool = controller.get();
		assertEquals(View.GONE, visibility(R.id.no_guide_trip_info));
		// The first row holds the guide trip's name.
		assertEquals("Ridge walk", ((TextView) ((ViewGroup) tool.findViewById(R.id.trip_items)).getChildAt(0)).getText().toString());

		// mid_right_button clears the guide trip; mid_left_button then opens MyTripsActivity.
		tool.findViewById(R.id.mid_right_button).performClick();
		assertNull(app.guideTrip());
		assertEquals(View.VISIBLE, visibility(R.id.no_guide_trip_info));
		tool.findViewById(R.id.mid_left_button).performClick();
		assertEquals(MyTripsActivity.class.getName(), shadowOf(tool).getNextStartedActivity().getComponent().getClassName());
		app.setGuideTrip(trip);
		// A pause and resume picks up the guide trip set while the screen was shown, and hides the
		// notice again.
		controller.pause().resume();
		assertEquals(View.GONE, visibility(R.id.no_guide_trip_info));
	}

	@Test
	public void compassClearEndsTheNavigation() {
		OutdoorsApplication.setCurrentWaypointLocation(app, trip.getPoints().get(0));
		tool = Robolectric.buildActivity(CompassActivity.class).setup().get();
		// The compass shows the waypoint name once a fix arrives.
		gps.fix(45.0, 7.0);
		assertEquals("Spring", ((TextView) tool.findViewById(R.id.waypoint_name)).getText().toString());
		tool.findViewById(R.id.clearButton).performClick();
		// Runs work queued on the main looper, so the clear has taken effect before the checks.
		ShadowLooper.idleMainLooper();
		assertNull(((CompassActivity) tool).getCurrentWaypoint());
		assertEquals(View.INVISIBLE, visibility(R.id.clearButton));
	}

	@Test
	public void computerLeftButtonSwitchesStatsAndCharts() {
		tool = Robolectric.buildActivity(ComputerActivity.class).setup().get();
		// mid_left_button flips between stats and charts; while charts show, the header reads
		// tool_charts.
		tool.findViewById(R.id.mid_left_button).performClick();
		assertEquals(View.GONE, visibility(R.id.stats_layout));
		assertEquals(View.VISIBLE, visibility(R.id.charts_layout));
		assertEquals(tool.getString(R.string.tool_charts), ((TextView) tool.findViewById(R.id.header_view)).getText().toString());
		tool.findViewById(R.id.mid_left_button).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.stats_layout));
		assertEquals(View.GONE, visibility(R.id.charts_layout));
	}

	@Test
	public void computerFollowsTheRecording() {
		ConfigurationManager.unitSystem.set("metric");
		tool = Robolectric.buildActivity(ComputerActivity.class).setup().get();
		// From 45.0 to 45.01 on one meridian is about 1.11 km, which the second cell of the first
		// stats row shows in metric.
		gps.fix(45.01, 7.0);
		ViewGroup distance = (ViewGroup) ((ViewGroup) tool.findViewById(R.id.TripViewStatsFirstRow)).getChildAt(1);
		assertEquals("1.11", ((TextView) distance.getChildAt(0)).getText().toString());
	}

	@Test
	public void computerOpensWithNoTrip() {
		// With the trip closed, the computer still opens on its stats view.
		app.closeTrip();
		tool = Robolectric.buildActivity(ComputerActivity.class).setup().get();
		assertEquals(View.VISIBLE, visibility(R.id.stats_layout));
	}
}
