/*
 * Shows the trip currently being recorded in a TripDetailsFragment, or an info message when none
 * is, and lets the user edit or delete that trip's tracks, routes and points. Recording state is
 * read from ConfigurationManager.currentlyRecordingTripId, where -1 means no trip. The view is
 * refreshed on creation and again after the base class closes or creates a trip. Each launch
 * method first makes the given trip the shared activeTrip and stores the chosen item in a shared
 * field. It then opens a confirmation alert, or a dialog activity whose result comes back under
 * its request code.
 */
package com.welvavex.outdoors.backpacker.tools;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.welvavex.mobile.android.ITripEditActivity;
import com.welvavex.mobile.android.dialogs.DialogPositionPrompt;
import com.welvavex.mobile.android.fragment.TripDetailsFragment;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.android.ToolBaseActivity;
import com.welvavex.outdoors.backpacker.dialogs.DialogEditRoute;
import com.welvavex.outdoors.backpacker.dialogs.DialogEditTrack;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;

/**
 * A ToolBaseActivity that acts as simple TripEdit activity so users can alter
 * anything about the currently active trip, optionally closing it when done.
 * 
 */
public class ActiveTripActivity extends ToolBaseActivity implements
		ITripEditActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the clear button is used here, and updateTripStatus shows or hides it depending on
		// whether a trip is recording.
		leftButton.setVisibility(View.INVISIBLE);
		rightButton.setImageResource(R.drawable.button_clear);
		updateTripStatus();
	}

	@Override
	protected String getViewTitle() {
		return getString(R.string.tool_active_trip);
	}

	@Override
	protected int toolViewLayout() {
		return R.layout.active_trip_activity;
	}

	@Override
	protected String getToolName() {
		return getString(R.string.tool_active_trip);
	}

	/**
	 * Updates the TripDetailsFragment, and message displayed when no trip is in
	 * progress
	 */
	protected void updateTripStatus() {
		TripDetailsFragment fragment = (TripDetailsFragment) getSupportFragmentManager()
				.findFragmentById(R.id.active_trip);
		
		ViewGroup messageGroup = (ViewGroup) findViewById(R.id.no_active_trip_info);
		
		// -1 means nothing is recording; any other value is the recording trip's id, narrowed to
		// int when passed to the fragment.
		if (ConfigurationManager.currentlyRecordingTripId.get() != -1) {
			// The fragment gets both the trip object and its id. The clear button appears only in
			// this branch, since only here is there a trip to close.
			fragment.setTrip(getOutdoorsApplication().getRecordingTrip());
			fragment.getView().setVisibility(View.VISIBLE);
			fragment.setTripId((int) ConfigurationManager.currentlyRecordingTripId.get());
			messageGroup.setVisibility(View.GONE);
			rightButton.setVisibility(View.VISIBLE);
		} else {
			// Resetting the id to -1 keeps the hidden fragment from holding the id of a trip that
			// is no longer recording.
			fragment.setTripId(-1);
			fragment.getView().setVisibility(View.GONE);
			messageGroup.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void leftClicked(View sender) {
		gotoRequest();
	}

	@Override
	public void rightClicked(View sender) {
		showCloseTripPrompt();
	}

	@Override
	protected void closeActiveTrip() {
		// The refresh runs after the base class call, so the view reflects whatever recording
		// state that call leaves behind.
		super.closeActiveTrip();
		updateTripStatus();
	}
	
	@Override
	protected void createdTrip() {
		super.createdTrip();
		updateTripStatus();
	}
	

	/**
	 * Asks the user to confirm deleting the given track.
	 */
	@Override
	public void launchDeleteTrackDialog(Trip trip, Track track) {
		safelyAssignCurrentTrip(trip);
		// The alert call takes only ids and string resources, so the track to delete is kept in
		// the shared activeTrack field.
		activeTrack = track;
		showAlertDialog(37,
				R.string.title_confirm_deletion_track,
				R.string.action_confirm_deletion_track,
				R.string.action_delete, R.string.cancel);
	}
	
	/**
	 * Launches the edit track dialog to let user edit the name of a track.
	 */
	@Override
	public void launchEditTrackDialog(Trip trip, Track track) {
		safelyAssignCurrentTrip(trip);
		activeTrack = track;

		Intent intent = new Intent(this, DialogEditTrack.class);

		// The edit dialog opens prefilled with the track's current name and description. The route
		// and position dialogs below follow the same pattern.
		intent.putExtra("trackName", track.getName());
		intent.putExtra("trackDesc", track.getDescription());
		startActivityForResult(intent, 38);
	}


	@Override
	public void launchDeleteRouteDialog(Trip trip, Route route) {
		safelyAssignCurrentTrip(trip);
		selectedRoute = route;
		showAlertDialog(102,
				R.string.title_confirm_deletion_route,
				R.string.action_confirm_deletion_route,
				R.string.action_delete, R.string.cancel);
	}

	/**
	 * Launches the edit route dialog to let user edit the name of a route.
	 */
	@Override
	public void launchEditRouteDialog(Trip trip, Route route) {
		safelyAssignCurrentTrip(trip);
		
		selectedRoute = route;
		Intent intent = new Intent(this, DialogEditRoute.class);

		intent.putExtra("routeName", route.getName());
		intent.putExtra("routeDesc", route.getDescription());
		startActivityForResult(intent, 103);
	}

	@Override
	public void launchEditPositionDialog(Trip trip, PointOfInterest poi) {
		safelyAssignCurrentTrip(trip);
		
		activePoi = poi;

		Intent intent = new Intent(this, DialogPositionPrompt.class);

		// Mode is added only when the point has a precision location whose mode is not UNKNOWN,
		// and accuracy only when one is recorded. Otherwise the dialog receives just the
		// coordinates, name and description.
		intent.putExtra("extra_bool_location_provided", true);
		intent.putExtra("extra_lat", activePoi.getLatitude());
		intent.putExtra("extra_long",
				activePoi.getLongitude());
		intent.putExtra("extra_name", activePoi.getName());
		intent.putExtra("extra_desc",
				activePoi.getDescription());

		final PrecisionLocation precLoc = activePoi.getPrecisionLocation();
		if (precLoc != null
				&& precLoc.getMode() != PrecisionLocation.Mode.UNKNOWN
						.getIntValue()) {
			intent.putExtra("extra_mode", precLoc.getMode());
			if (precLoc.hasAccuracy()) {
				intent.putExtra("extra_accuracy",
						precLoc.getAccuracy());
			}
		}
		startActivityForResult(intent, 17);
	}

	@Override
	public void launchDeletePositionDialog(Trip trip, PointOfInterest poi) {
		safelyAssignCurrentTrip(trip);
		activePoi = poi;

		showAlertDialog(34,
				R.string.title_confirm_deletion_point,
				R.string.action_confirm_deletion_point,
				R.string.action_delete, R.string.cancel);
	}
	
	
	/**
	 * Makes the given trip the activeTrip shared with the base class, holding the previous trip's
	 * write lock while the field is swapped. The lock is released through theTrip, the old
	 * reference, because by then activeTrip already points to the new trip. Unlocking through the
	 * field would release a lock that was never taken. When there is no previous trip, the field
	 * is simply set.
	 */
	public void safelyAssignCurrentTrip(Trip trip) {
		// if our current trip is not being edited elsewhere, assign it, otherwise
		// we can't switch
		if (activeTrip != null) {
			Trip theTrip = null;
			activeTrip.writeLock();
			try {
				theTrip  = activeTrip;
				activeTrip = trip;
			} finally {
				theTrip.writeUnlock();
			}
		} else {
			activeTrip  = trip;
		}
	}

}
