/*
 * A test activity that places whatever fragment is in next into a framed container under the tag
 * toolfragment. It implements the trip-edit callbacks by writing "edit" or "delete" plus the
 * item's name into edits. Tests can then check which dialog a fragment asked for without opening
 * it.
 */
package com.welvavex.mobile.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.ArrayList;
import java.util.List;

/** A tracking screen holding one fragment under the tool tag; it notes the edit requests it gets. */
public class FragmentHost extends TrackingBaseActivity implements ITripEditActivity {

	/**
	 * Has to be set before the activity is built, since onCreate adds this instance.
	 */
	public static Fragment next;
	public final List<Object> edits = new ArrayList<Object>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		((OutdoorsApplication) getApplication()).initialize();
		// The application is initialised before the base class runs its own setup.
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		// The id gives the fragment transaction below a container to add to.
		frame.setId(android.R.id.custom);
		setContentView(frame);
		getSupportFragmentManager().beginTransaction().add(android.R.id.custom, next, "toolfragment").commit();
	}

	/** Continuous fixes, as the compass and computer tools keep. */
	@Override
	protected int defaultTrackMode() {
		return 1;
	}

	public void launchEditPositionDialog(Trip trip, PointOfInterest poi) {
		// Entries such as "edit Spring" are the strings the review test compares.
		edits.add("edit " + poi.getName());
	}

	public void launchDeletePositionDialog(Trip trip, PointOfInterest poi) {
		edits.add("delete " + poi.getName());
	}

	public void launchEditTrackDialog(Trip trip, Track track) {
		edits.add("edit " + track.getName());
	}

	public void launchDeleteTrackDialog(Trip trip, Track track) {
		edits.add("delete " + track.getName());
	}

	public void launchEditRouteDialog(Trip trip, Route route) {
		edits.add("edit " + route.getName());
	}

	public void launchDeleteRouteDialog(Trip trip, Route route) {
		edits.add("delete " + route.getName());
	}
}
