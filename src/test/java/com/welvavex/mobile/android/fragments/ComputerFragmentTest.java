/*
 * Hosts a ComputerFragment in FragmentHost while an ActivityRecorder records from FakeGps fixes,
 * then checks what the stat slots show. The test then re-picks one slot through its choice dialog
 * and checks the choice in preferences and in a freshly built fragment. The recorder is set up,
 * registered on the application, attached to the location manager and started before the fragment
 * is shown.
 */
package com.welvavex.mobile.android.fragments;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.mobile.android.FragmentHost;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.gps.FakeGps;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The trip computer's seven stat slots, as the computer tool shows them. */
@RunWith(RobolectricTestRunner.class)
public class ComputerFragmentTest {

	/**
	 * A stat view holds the label at child 0 and a group at child 1, whose first two children are
	 * the value and the unit. They are joined as "Label: value unit".
	 */
	private static String slot(FragmentHost host, int id) {
		ViewGroup stat = (ViewGroup) host.findViewById(id);
		ViewGroup value = (ViewGroup) stat.getChildAt(1);
		return ((TextView) stat.getChildAt(0)).getText() + ": " + ((TextView) value.getChildAt(0)).getText() + " "
				+ ((TextView) value.getChildAt(1)).getText();
	}

	/**
	 * Each call builds a new host around a new fragment. Calling it twice shows that a choice
	 * outlives the fragment that made it.
	 */
	private static FragmentHost show() {
		FragmentHost.next = new ComputerFragment();
		return Robolectric.buildActivity(FragmentHost.class).setup().get();
	}

	@Test
	public void showsAndChoosesStats() {
		ConfigurationManager.unitSystem.set(GeodeticUtil.metricSystem);
		FakeGps gps = new FakeGps();
		OutdoorsApplication app = (OutdoorsApplication) gps.context;
		ActivityRecorder recorder = new ActivityRecorder(ActivityManager.getActivityById(11), gps.context);
		recorder.setup();
		app.setActivityRecorder(recorder);
		app.setRecordingTrip(recorder.getCurrentTrip());
		// Attaching the recorder to the location manager lets the fixes below reach the trip being
		// recorded.
		gps.locationManager.retainLocationTrackMode(recorder);
		recorder.start();
		FragmentHost host = show();
		assertEquals("Distance: 0 m", slot(host, R.id.TripViewStatsFirstRow));

		// The two fixes are 0.001 degrees of latitude apart, at altitudes 100 and 120 m and speeds
		// 10 and 11 m/s.
		gps.fix(45.000, 7, 100, 10);
		gps.fix(45.001, 7, 120, 11);
		((ComputerFragment) FragmentHost.next).updateStats();
		// Runs the UI work that updateStats posted before the slots are read.
		FakeGps.idle();
		// The expected distance comes from the DISTANCE field itself, so the test checks what the
		// slot shows rather than the distance arithmetic.
		assertEquals("Distance: " + TripFieldManager.getFieldById(TripFieldManager.DISTANCE).getValue() + " m",
				slot(host, R.id.TripViewStatsFirstRow));
		assertEquals("Elevation: 120 m", slot(host, R.id.TripViewStatsThirdRowRight));

		// Clicking a slot opens a list dialog of TripFields, and the loop clicks the one whose id
		// is MAX_ELEVATION.
		host.findViewById(R.id.TripViewStatsSecondRowLeft).performClick();
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < choices.getCount(); i++) {
			if (((TripField) choices.getItemAtPosition(i)).getId() == TripFieldManager.MAX_ELEVATION) {
				choices.performItemClick(null, i, i);
			}
		}
		assertEquals("Max Elev: 120 m", slot(host, R.id.TripViewStatsSecondRowLeft));
		// The slots are saved under a key ending in the activity id 11, as seven ids that are each
		// followed by a comma.
		assertEquals("1,8,3,10,5,6,7,", PreferenceManager.getDefaultSharedPreferences(app).getString("stats_fields_11", ""));
		assertEquals("Max Elev: 120 m", slot(show(), R.id.TripViewStatsSecondRowLeft));
	}
}
