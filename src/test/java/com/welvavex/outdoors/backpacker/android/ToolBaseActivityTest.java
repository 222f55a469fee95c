/*
 * Checks what ToolBaseActivity gives the tools, using CompassActivity and MapActivity. Covered are
 * starting and pausing a recording, marking a position, the tool jump list, the upgrade button and
 * the options menu. answer() runs each dialog activity a tool starts for a result and returns that
 * result to the tool, since Robolectric delivers no results itself. Both tests initialise the app
 * first.
 */
package com.welvavex.outdoors.backpacker.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvavex.mobile.android.HelpActivity;
import com.welvavex.mobile.android.dialogs.DialogCreateTrip;
import com.welvavex.mobile.android.dialogs.DialogPositionPrompt;
import com.welvavex.mobile.android.dialogs.ToolJumpDialog;
import com.welvavex.mobile.android.gps.FakeGps;
import com.welvavex.mobile.android.store.StoreFrontList;
import com.welvavex.outdoors.backpacker.tools.CompassActivity;
import com.welvavex.outdoors.backpacker.tools.MapActivity;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.standin.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The frame every tool stands on, through the compass. */
@RunWith(RobolectricTestRunner.class)
public class ToolBaseActivityTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	/** Runs the dialog screen the tool asked for and hands its result back. */
	private static Activity answer(Activity tool, Class<? extends Activity> expected, int okButton, String name) {
		IntentForResult request = shadowOf(tool).getNextStartedActivityForResult();
		assertEquals(expected.getName(), request.intent.getComponent().getClassName());
		Activity dialog = Robolectric.buildActivity(expected, request.intent).setup().get();
		((EditText) dialog.findViewById(com.welvavex.mobile.android.R.id.name_entry)).setText(name);
		dialog.findViewById(okButton).performClick();
		shadowOf(tool).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		return dialog;
	}

	@Test
	public void recordsMarksAndJumps() {
		BackpackerApplication app = (BackpackerApplication) RuntimeEnvironment.getApplication();
		app.initialize();
		FakeGps gps = new FakeGps();
		CompassActivity tool = Robolectric.buildActivity(CompassActivity.class).setup().get();
		// The fix at 45, 7 after setup is the position the mark later stores.
		gps.fix(45.0, 7.0);
		int ok = com.welvavex.mobile.android.R.id.ok_button;

		// With nothing recording, the toggle asks for a trip name; the second toggle pauses the
		// recording rather than ending it.
		tool.toggleTrackClicked(null);
		answer(tool, DialogCreateTrip.class, ok, "Lake loop");
		Trip trip = app.getRecordingTrip();
		assertEquals("Lake loop", trip.getName());
		assertTrue(app.isRecording());
		tool.toggleTrackClicked(null);
		assertTrue(app.getActivityRecorder().isPaused());

		// The mark dialog's mark button starts DialogPositionPrompt; the saved point takes the
		// typed name and the fix's latitude.
		tool.markClicked(null);
		ShadowDialog.getLatestDialog().findViewById(com.welvavex.mobile.android.R.id.mark_button).performClick();
		answer(tool, DialogPositionPrompt.class, ok, "Spring");
		assertEquals("Spring", trip.getPoints().lastElement().getName());
		assertEquals(45.0, trip.getPoints().lastElement().getLatitude(), 1e-9);

		tool.jumpClicked(null);
		Dialog jump = ShadowDialog.getLatestDialog();
		assertTrue(jump instanceof ToolJumpDialog);
		// The tool list is the first child of the dialog's content; item 4 only toasts that it is
		// not in the demo, and the tool stays open.
		ListView tools = (ListView) ((ViewGroup) jump.findViewById(android.R.id.content)).getChildAt(0);
		tools.performItemClick(null, 4, 4);
		ShadowLooper.idleMainLooper();
		assertEquals(tool.getString(R.string.feature_not_available_in_demo), ShadowToast.getTextOfLatestToast());
		assertFalse(tool.isFinishing());
	}

	@Test
	public void upgradeOpensTheStoreAndTheMenuEndsWithTheToolsHelp() {
		((BackpackerApplication) RuntimeEnvironment.getApplication()).initialize();
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		map.findViewById(R.id.upgrade_button).performClick();
		assertEquals(StoreFrontList.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

		map.openOptionsMenu();
		// Item 0 is My location and item 2 Help; Help opens HelpActivity showing the map's own
		// help text as the first child of its scroll view.
		Menu menu = shadowOf(map).getOptionsMenu();
		assertEquals(map.getString(R.string.my_location), menu.getItem(0).getTitle().toString());
		assertEquals("Help", menu.getItem(2).getTitle().toString());
		map.onOptionsItemSelected(menu.getItem(2));
		Activity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
		ScrollView content = (ScrollView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(map.getString(R.string.help_map), ((TextView) content.getChildAt(0)).getText().toString());
	}
}
