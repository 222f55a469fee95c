/*
 * Saves a trip with two waypoints, one with a photo, and a track, then shows it in
 * TripReviewFragment hosted by FragmentHost. It checks the row texts and the edit and delete
 * requests that the popups pass to the host. It also checks the current-waypoint action, the trip
 * id the map action sends, and that an unset trip id empties the list.
 */
package com.welvavex.mobile.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvavex.mobile.android.FragmentHost;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.fragments.TripReviewFragment;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A trip's details and the edit and delete actions of its waypoint and track popups. */
@RunWith(RobolectricTestRunner.class)
public class TripReviewFragmentTest {

	/**
	 * Every child of the group has to be a TextView.
	 */
	private static List<String> texts(ViewGroup group) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			texts.add(((TextView) group.getChildAt(i)).getText().toString());
		}
		return texts;
	}

	/** Taps the row, then the popup's item at the index. */
	private static void tapAction(ViewGroup items, int row, int item) {
		items.getChildAt(row).performClick();
		// The popup opened by the row tap is the latest one the application shows.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) popup.getContentView()).getChildAt(item).performClick();
	}

	@Test
	public void showsTripAndLaunchesEdits() {
		// Metric units make the distance read "0 m".
		ConfigurationManager.unitSystem.set(GeodeticUtil.metricSystem);
		Trip trip = new Trip(ActivityManager.getActivityById(11));
		trip.setName("Lake loop", true);
		trip.setDescription("Around the lake", true);
		PointOfInterest spring = new PointOfInterest(45.1, 7.1, 900);
		spring.setName("Spring");
		PointOfInterest view = new PointOfInterest(45.2, 7.1, 900);
		view.setName("View");
		view.setMedia(new Media("/sdcard/v.jpg", Media.TYPE_PHOTO));
		trip.getPoints().add(spring);
		trip.getPoints().add(view);
		trip.getTracks().add(new Track("Track 1"));
		// The save gives the trip the id the fragment loads it by.
		TripManager.getInstance().saveTrip(trip);

		FragmentHost.next = new TripReviewFragment();
		FragmentHost host = Robolectric.buildActivity(FragmentHost.class).setup().get();
		// The fragment is read back through next because the host added that instance.
		TripDetailsFragment fragment = (TripDetailsFragment) FragmentHost.next;
		fragment.setTripId(trip.getId());
		ViewGroup items = (ViewGroup) host.findViewById(R.id.trip_items);
		// Row indexes used below are 5 for Spring, 6 for View and 10 for Track 1. The other rows
		// are the name, the distance, the section headers, the media entry and the description.
		assertEquals(List.of("Lake loop", "0 m", "Media", "View (photo)", "Waypoints", "Spring", "View", "Description", "Around the lake",
				"Tracks", "Track 1"), texts(items));

		// Item 1 of a popup is edit and item 2 is delete, for waypoints and tracks alike.
		tapAction(items, 5, 1);
		tapAction(items, 6, 2);
		tapAction(items, 10, 1);
		tapAction(items, 10, 2);
		assertEquals(List.of("edit Spring", "delete View", "edit Track 1", "delete Track 1"), host.edits);
		// Item 0 makes the tapped waypoint the host's current one.
		tapAction(items, 5, 0);
		assertEquals("Spring", host.getCurrentWaypoint().getName());

		fragment.selectedMap(null);
		// The map action starts an activity with the trip's id as an extra.
		assertEquals(trip.getId(), shadowOf(host).getNextStartedActivity().getIntExtra("extra_trip_id_to_show", -1));
		// A trip id of -1 clears every row.
		fragment.setTripId(-1);
		assertEquals(0, items.getChildCount());
	}
}
