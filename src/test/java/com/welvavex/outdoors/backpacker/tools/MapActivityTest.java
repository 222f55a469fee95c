/*
 * Tests MapActivity on an initialised application that is recording a trip with one waypoint,
 * Spring, while a FakeGps feeds in position fixes. Each test opens the map through a Robolectric
 * controller and drives it with synthetic touches, menu items and dialog buttons. It then reads
 * back the trip in memory, the stored trip, the map centre, the tile source and the overlays.
 * Dialog screens the map starts for a result are built by answer from the recorded request and
 * returned by back, which pauses and resumes the map around the result. answer must run before
 * back, because back reuses the request that answer stored.
 */
package com.welvavex.outdoors.backpacker.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.DialogGotoPoint;
import com.welvavex.mobile.android.dialogs.DialogMapOverlay;
import com.welvavex.mobile.android.dialogs.DialogPositionPrompt;
import com.welvavex.mobile.android.gps.FakeGps;
import com.welvavex.mobile.android.locations.TeamTrackingService;
import com.welvavex.mobile.android.map.overlays.GraticuleOverlay;
import com.welvavex.mobile.android.map.overlays.MapOverlayCrosshair;
import com.welvavex.mobile.android.map.overlays.MapOverlayTrip;
import com.welvavex.mobile.android.map.overlays.MapPopupTable;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.outdoors.backpacker.android.BackpackerApplication;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.dao.User;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.standin.StandInServerRule;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The map tool, on an initialised application with a recording trip holding a waypoint. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	private BackpackerApplication app;
	private FakeGps gps;
	private Trip trip;
	private PointOfInterest spring;
	private MapActivity map;
	/**
	 * Kept so that back and the camera test can drive the map's lifecycle.
	 */
	private ActivityController<MapActivity> controller;
	/**
	 * Set by answer and read by back: the last request the map started.
	 */
	private IntentForResult request;

	@Before
	public void setUp() {
		app = (BackpackerApplication) RuntimeEnvironment.getApplication();
		// Set to -1 before initialize, and set to the new trip's id only once that trip has been
		// saved.
		ConfigurationManager.currentlyRecordingTripId.set(-1);
		app.initialize();
		gps = new FakeGps();
		// A recorder for activity 11; its current trip gets the waypoint before it is saved, set
		// up and started.
		ActivityRecorder recorder = new ActivityRecorder(ActivityManager.getActivityById(11), app);
		trip = recorder.getCurrentTrip();
		trip.setName("Ridge walk");
		spring = new PointOfInterest(45.002, 7.002, 0);
		spring.setName("Spring");
		// Spring takes the trip's next point order, and the trip moves its counter on.
		spring.setOrderInTrip(trip.getAndIncrementNextPoiOrder());
		trip.getPoints().add(spring);
		// Saved first, so the trip has the id that is stored as the recording trip id below.
		TripManager.getInstance().saveTrip(trip);
		recorder.setup();
		app.setActivityRecorder(recorder);
		app.setRecordingTrip(trip);
		ConfigurationManager.currentlyRecordingTripId.set(trip.getId());
		recorder.start();
		// Routes the fixes to the recorder; both fixes lie just south-west of Spring.
		gps.locationManager.retainLocationTrackMode(recorder);
		gps.fix(45.0, 7.0);
		gps.fix(45.001, 7.001);
	}

	/** Opens the map centred on the waypoint at zoom 15. */
	private void open() {
		open(new Intent(app, MapActivity.class));
		map.mapView.getController().setZoom(15);
		map.mapView.getController().setCenter(new GeoPoint(45.002, 7.002));
		draw();
	}

	/** Draws the map (which also brings its projection up to date). */
	private void draw() {
		map.mapView.draw(new Canvas(Bitmap.createBitmap(map.mapView.getWidth(), map.mapView.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/**
	 * Idles the looper after setup so work posted while the screen was built has run before the
	 * test touches the map.
	 */
	private void open(Intent intent) {
		controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
		map = controller.get();
		ShadowLooper.idleMainLooper();
	}

	private Point pixel(double lat, double lon) {
		Point p = map.mapView.getProjection().toPixels(new GeoPoint(lat, lon), null);
		// Shifts the projected point by half the view size minus the scroll, which puts it in the
		// view coordinates that the touch events use.
		p.offset(map.mapView.getWidth() / 2 - map.mapView.getScrollX(), map.mapView.getHeight() / 2 - map.mapView.getScrollY());
		return p;
	}

	private void touch(int action, Point p) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta state.
		map.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, p.x, p.y, 0));
	}

	/** Taps just above the point, where the marker stands. */
	private void tap(Point p) {
		// The point is moved in place, so a Point passed here has changed afterwards.
		p.offset(0, -8);
		touch(MotionEvent.ACTION_DOWN, p);
		touch(MotionEvent.ACTION_UP, p);
		ShadowLooper.idleMainLooper();
	}

	/** Starts the dialog screen the map asked for (with this request code). */
	private Activity answer(Class<? extends Activity> expected, int requestCode) {
		// Fails if the map started a different screen or used another request code.
		request = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(expected.getName(), request.intent.getComponent().getClassName());
		assertEquals(requestCode, request.requestCode);
		return Robolectric.buildActivity(expected, request.intent).setup().get();
	}

	/** Hands the dialog's result back to the map, which then resumes. */
	private void back(Activity dialog) {
		// Pausing first lets the result arrive on a paused map, which then resumes.
		controller.pause();
		shadowOf(map).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		controller.resume();
	}

	private double[] centre() {
		IGeoPoint c = map.mapView.getMapCenter();
		// Rounds each microdegree value to thousandths of a degree: 45001490 becomes 45001.49,
		// which rounds to 45001 and gives 45.001.
		return new double[] { Math.round(c.getLatitudeE6() / 1e3) / 1e3, Math.round(c.getLongitudeE6() / 1e3) / 1e3 };
	}

	@Test
	public void opensWithTheChosenMapTypeTheTripItsWaypointAndTheGuideTrip() throws Exception {
		// Type 1 is chosen through preferences before opening, so the tile source name must end
		// with that type's id.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_map_type", 1).commit();
		Trip guide = new Trip();
		app.setGuideTrip(guide);
		open();

		assertEquals("welvavex-" + app.getAvailableMapTypes().get(1).getId(), map.mapView.getTileProvider().getTileSource().name());
		// Waits until the tile provider returns that zoom-15 tile.
		StandInServerRule.waitFor(() -> map.mapView.getTileProvider().getMapTile(new MapTile(15, 16956, 11713)) != null);
		List<Trip> drawn = new ArrayList<Trip>();
		// Collects the trip of every trip overlay, so both the recording trip and the guide trip
		// can be checked.
		for (Overlay overlay : map.mapView.getOverlays()) {
			if (overlay instanceof MapOverlayTrip) {
				drawn.add(((MapOverlayTrip) overlay).getTrip());
			}
		}
		assertTrue(drawn.contains(trip) && drawn.contains(guide));
	}

	@Test
	public void longPressMarksAWaypointThroughThePositionPrompt() {
		open();
		// A down event sets where the press happened and the long-click handler is called
		// directly; the mark button then opens the position prompt with request code 2.
		touch(MotionEvent.ACTION_DOWN, pixel(45.004, 7.003));
		map.onLongClick(map.mapView);
		ShadowDialog.getLatestDialog().findViewById(R.id.mark_button).performClick();
		Activity prompt = answer(DialogPositionPrompt.class, 2);
		((EditText) prompt.findViewById(R.id.name_entry)).setText("Camp");
		prompt.findViewById(R.id.ok_button).performClick();
		back(prompt);

		// Once the result is back, the new waypoint is the last point in memory, and the stored
		// trip holds two points.
		PointOfInterest camp = trip.getPoints().lastElement();
		assertEquals("Camp", camp.getName());
		assertEquals(45.004, camp.getLatitude(), 1e-4);
		assertEquals(2, TripManager.getInstance().getFullTrip(trip.getId()).getPoints().size());
	}

	@Test
	public void tappedWaypointIsMovedAndSavedThenDeleted() {
		open();
		// The tap opens a popup; clicking its content shows a dialog whose edit button starts the
		// move and shows marker_action.
		tap(pixel(45.002, 7.002));
		shadowOf(app).getLatestPopupWindow().getContentView().performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_button).performClick();
		assertEquals(View.VISIBLE, map.findViewById(R.id.marker_action).getVisibility());
		Point to = pixel(45.003, 7.003);
		// Down on Spring, move and up drag it, and save stores the moved latitude.
		touch(MotionEvent.ACTION_DOWN, pixel(45.002, 7.002));
		touch(MotionEvent.ACTION_MOVE, to);
		touch(MotionEvent.ACTION_UP, to);
		map.findViewById(R.id.save).performClick();
		assertEquals(45.003, TripManager.getInstance().getFullTrip(trip.getId()).getPoints().get(0).getLatitude(), 1e-4);

		tap(pixel(45.003, 7.003));
		shadowOf(app).getLatestPopupWindow().getContentView().performClick();
		// Delete removes the waypoint from the trip in memory and from the stored trip.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_button).performClick();
		assertTrue(trip.getPoints().isEmpty());
		assertTrue(TripManager.getInstance().getFullTrip(trip.getId()).getPoints().isEmpty());
	}

	/** Starts moving the waypoint, leaves for the camera, and saves the move on the rebuilt screen. */
	private void moveCutShortByTheCameraIsSavedOnTheRebuiltScreen() {
		open();
		tap(pixel(45.002, 7.002));
		shadowOf(app).getLatestPopupWindow().getContentView().performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_button).performClick();
		// takePhoto leaves the screen and the activity is destroyed, so the rebuilt screen has to
		// bring back the pending move.
		map.takePhoto();
		controller.pause().stop().destroy();

		open();
		assertEquals(View.VISIBLE, map.findViewById(R.id.marker_action).getVisibility());
		map.findViewById(R.id.save).performClick();
		// Save clears the move flag on the stored point and hides marker_action.
		assertFalse(TripManager.getInstance().getFullTrip(trip.getId()).getPoints().get(0).isMarkerMovePOI());
		assertEquals(View.GONE, map.findViewById(R.id.marker_action).getVisibility());
	}

	@Test
	public void aMoveCutShortByTheCameraIsSaved() {
		moveCutShortByTheCameraIsSavedOnTheRebuiltScreen();
	}

	@Test
	public void aMoveCutShortIsSavedWhenAnEarlierWaypointWasDeleted() {
		// Spring gets order 1, the case of an earlier waypoint having been deleted, before the
		// same steps run.
		spring.setOrderInTrip(1);
		moveCutShortByTheCameraIsSavedOnTheRebuiltScreen();
	}

	@Test
	public void mapTypeAndLayersAreChosenInTheOverlayDialogAndKept() {
		open();
		// rightClicked opens the overlay dialog with request code 9.
		map.rightClicked(null);
		Activity dialog = answer(DialogMapOverlay.class, 9);
		((Spinner) dialog.findViewById(R.id.map_type_spinner)).setSelection(2);
		((Spinner) dialog.findViewById(R.id.map_layer_spinner)).setSelection(1);
		// Child 3 of overlay_checks is the box whose clearing removes the recording trip's
		// overlay, as the loop below checks.
		CheckBox tracks = (CheckBox) ((LinearLayout) dialog.findViewById(R.id.overlay_checks)).getChildAt(3);
		tracks.setChecked(false);
		((DialogMapOverlay) dialog).leftClicked(null);
		back(dialog);

		assertEquals("welvavex-" + app.getAvailableMapTypes().get(2).getId(), map.mapView.getTileProvider().getTileSource().name());
		int layers = 0;
		for (Overlay overlay : map.mapView.getOverlays()) {
			assertFalse(overlay instanceof MapOverlayTrip && ((MapOverlayTrip) overlay).getTrip() == trip);
			// Counts only overlays whose class is exactly TilesOverlay; subclasses are not
			// counted.
			layers += overlay.getClass() == TilesOverlay.class ? 1 : 0;
		}
		assertEquals(2, layers); // the land ownership layer and the chosen extra layer
		// A fresh dialog still shows the choices, so they were stored and not only applied.
		dialog = Robolectric.buildActivity(DialogMapOverlay.class).setup().get();
		assertEquals(2, ((Spinner) dialog.findViewById(R.id.map_type_spinner)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) dialog.findViewById(R.id.map_layer_spinner)).getSelectedItemPosition());
		assertFalse(((CheckBox) ((LinearLayout) dialog.findViewById(R.id.overlay_checks)).getChildAt(3)).isChecked());
	}

	@Test
	public void switchedOffWaypointsAreNotDrawn() {
		open();
		map.rightClicked(null);
		Activity dialog = answer(DialogMapOverlay.class, 9);
		((CheckBox) ((LinearLayout) dialog.findViewById(R.id.overlay_checks)).getChildAt(1)).setChecked(false);
		((DialogMapOverlay) dialog).leftClicked(null);
		back(dialog);
		for (Overlay overlay : map.mapView.getOverlays()) {
			assertFalse(overlay instanceof ItemizedIconOverlay && ((ItemizedIconOverlay<?>) overlay).size() > 0);
		}
	}

	@Test
	public void goesToATypedPositionAndZoomsToGivenExtents() {
		// The extents give two corners and the map centres between them: (45.2 + 45.0) / 2 = 45.1
		// and (7.1 + 7.3) / 2 = 7.2.
		open(new Intent(app, MapActivity.class).putExtra("extra_zoom_extents", new double[] { 45.2, 7.1, 45.0, 7.3 }));
		assertEquals(45.1, centre()[0], 0.01);
		assertEquals(7.2, centre()[1], 0.01);

		// The goto result moves the centre and makes the named place the current waypoint.
		back(goTo("Summit", "46.5", "8.25"));
		assertEquals(46.5, centre()[0], 1e-3);
		assertEquals(8.25, centre()[1], 1e-3);
		assertEquals("Summit", map.getCurrentWaypoint().getName());
	}

	/** Types a place into the goto dialog the map opens, and confirms it. */
	private Activity goTo(String name, String latitude, String longitude) {
		// leftClicked opens the goto dialog with request code 59.
		map.leftClicked(null);
		Activity dialog = answer(DialogGotoPoint.class, 59);
		((EditText) dialog.findViewById(R.id.name_entry)).setText(name);
		((EditText) dialog.findViewById(R.id.lat_entry)).setText(latitude);
		((EditText) dialog.findViewById(R.id.long_entry)).setText(longitude);
		dialog.findViewById(R.id.ok_button).performClick();
		return dialog;
	}

	@Test
	public void goesToPositionsTypedAsTheAppShowsThemAndRefusesOnesOutOfRange() {
		open();
		// Latitude 123.5 is past 90, so the dialog stays open with the no_position toast and no
		// waypoint is set.
		Activity dialog = goTo("Nowhere", "123.5", "11.8");
		assertFalse(dialog.isFinishing());
		assertEquals(app.getString(R.string.no_position), ShadowToast.getTextOfLatestToast());
		assertNull(map.getCurrentWaypoint());

		// Degrees, minutes and seconds separated by spaces: 46 + 33/60 + 52.3/3600 = 46.56453 and
		// 11 + 41/60 + 7.9/3600 = 11.68553.
		back(goTo("Hut", "46 33 52.3", "11 41 07.9"));
		assertEquals(46.56453, map.getCurrentWaypoint().getLatitude(), 1e-5);
		assertEquals(11.68553, map.getCurrentWaypoint().getLongitude(), 1e-5);
		// A UTM zone with easting goes in the latitude field and the northing in the longitude
		// field.
		back(goTo("Lake", "32T 707990", "5161100"));
		assertEquals(46.571, centre()[0], 1e-3);
		assertEquals(11.714, centre()[1], 1e-3);
	}

	@Test
	public void rulerShowsTheCentreAndTheGridAndTheOwnIconShowsTheUsersRow() {
		// Location format 1 is set so that GeodeticCoordinate formats the centre the same way the
		// ruler does below.
		ConfigurationManager.locationFormat.set(1);
		open();
		// Menu item FIRST + 2 is expected to switch on the ruler and grid that the drawing below
		// records.
		shadowOf(map).clickMenuItem(android.view.Menu.FIRST + 2);
		final List<String> texts = new ArrayList<String>();
		final int[] lines = { 0 };
		// This canvas records every drawn text and counts drawn lines in place of drawing them.
		map.mapView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}

			public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
				lines[0]++;
			}
		});
		IGeoPoint c = map.mapView.getMapCenter();
		String centre = new GeodeticCoordinate(c.getLatitudeE6() / 1e6, c.getLongitudeE6() / 1e6).formatLocationWithCurrentLocationFormat();
		// Only the first line of the formatted centre has to be among the drawn texts.
		assertTrue(texts.contains(centre.split("\n")[0]));
		assertTrue(lines[0] > 4);

		// The team member has id 7, which matches ConfigurationManager.userId, and a tracking
		// position at the fix; the static field makes TeamTrackingService report this team.
		Team team = new Team();
		User me = new User(1, 7, "me", "me@example.org", "555");
		me.setTrackingInfo(45.001, 7.001, "On the ridge", System.currentTimeMillis());
		team.getMembers().add(me);
		ConfigurationManager.userId.set(7);
		ReflectionHelpers.setStaticField(TeamTrackingService.class, "currentlyTrackingTeam", team);
		map.mapView.getController().setCenter(new GeoPoint(45.001, 7.001));
		gps.fix(45.001, 7.001);
		draw();
		tap(pixel(45.001, 7.001));
		// Tapping the user's own icon is expected to open a MapPopupTable popup.
		assertTrue(shadowOf(app).getLatestPopupWindow() instanceof MapPopupTable);
	}

	@Test
	public void placeCodeShowsItsKmlOutlineAndZoomsToIt() throws Exception {
		// Its three coordinates are longitude,latitude,altitude, with bounds from 46.0 to 46.2 and
		// from 8.0 to 8.2, so the expected centre is 46.1, 8.1.
		java.io.File kml = new java.io.File(app.getFilesDir(), "kml/lake.kml");
		kml.getParentFile().mkdirs();
		java.nio.file.Files.write(kml.toPath(), "<kml><coordinates>8.0,46.0,0 8.2,46.0,0 8.2,46.2,0</coordinates></kml>".getBytes());
		open(new Intent(app, MapActivity.class).putExtra("extra_place_code", "lake"));
		// Each poll idles the main looper first so posted work can run, until the centre latitude
		// is within 0.01 of 46.1.
		StandInServerRule.waitFor(() -> {
			ShadowLooper.idleMainLooper();
			return Math.abs(centre()[0] - 46.1) < 0.01;
		});
		assertEquals(8.1, centre()[1], 0.01);
	}

	@Test
	public void followsTheNextPointWhileNavigating() {
		open();
		// Broadcasts the next point of the navigation.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED")
				.putExtra("extra_next_point_lat", 45.01).putExtra("extra_next_point_lon", 7.02));
		// Idles two seconds of looper time, and computeScroll then applies the scrolled position
		// before the centre is read.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		map.mapView.computeScroll();
		assertEquals(45.01, centre()[0], 1e-3);
		assertEquals(7.02, centre()[1], 1e-3);
	}
}
