/*
 * Shows the guide trip held by the application in a TripDetailsFragment, or an info message when
 * there is none. The open button launches MyTripsActivity and the clear button resets the guide
 * trip. The view is rebuilt on every resume, so a trip picked in MyTrips appears on return; it is
 * also rebuilt directly after a clear.
 */
package com.welvavex.outdoors.backpacker.tools;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.welvavex.mobile.android.fragment.TripDetailsFragment;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.outdoors.backpacker.android.MyTripsActivity;
import com.welvavex.outdoors.backpacker.android.ToolBaseActivity;
import com.welvavex.outdoors.gpsapp.dao.Trip;

/**
 * Shows details of the guide trip, or a message when none is set; the open
 * button launches MyTrips so that the user can pick a trip.
 * 
 */
public class GuideTripActivity extends ToolBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		leftButton.setImageResource(R.drawable.button_open);
		rightButton.setImageResource(R.drawable.button_clear);
		setMarkerMove(false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateGuideTripView();
		// setMarkerMove(false) is applied again each time the activity returns, not only on
		// creation.
		setMarkerMove(false);
	}
	
	private void updateGuideTripView() {
		Trip guideTrip = this.getOutdoorsApplication().guideTrip();
		
		ViewGroup messageGroup = (ViewGroup) findViewById(R.id.no_guide_trip_info);
		
		TripDetailsFragment fragment = (TripDetailsFragment) this.getSupportFragmentManager().findFragmentById(R.id.guide_trip);
		// The clear button is visible only when a guide trip exists, since otherwise there is
		// nothing to reset.
		if (guideTrip != null) {
			fragment.setTrip(guideTrip);
			fragment.setTripId(guideTrip.getId());
			fragment.setViewType();
			messageGroup.setVisibility(View.GONE);
			fragment.getView().setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
		} else {
			// The fragment's trip is set to null and its id to -1, so it keeps no stale trip while
			// hidden.
			fragment.setTrip(null);
			fragment.setTripId(-1);
			messageGroup.setVisibility(View.VISIBLE);
			fragment.getView().setVisibility(View.GONE);
			rightButton.setVisibility(View.INVISIBLE);
		}
		// Runs in both branches so the fragment refreshes from the trip and id just set.
		fragment.updatedTrip();
	}
	
	/**
	 * This method and selectedMap take a View, matching the layout onClick handler signature, and
	 * forward the click to the fragment found by id.
	 */
	public void selectedDetails(View sender) {
		TripDetailsFragment fragment = (TripDetailsFragment) this.getSupportFragmentManager().findFragmentById(R.id.guide_trip);
		fragment.selectedDetails(sender);
	}

	public void selectedMap(View sender) {
		TripDetailsFragment fragment = (TripDetailsFragment) this.getSupportFragmentManager().findFragmentById(R.id.guide_trip);
		fragment.selectedMap(sender);
	}
	
	@Override
	public void leftClicked(View v) { // called when the open button is pressed
		startActivity(new Intent(this, MyTripsActivity.class));
	}

	@Override
	public void rightClicked(View v) { // Called when the clear trip button is pressed
		getOutdoorsApplication().resetGuideTrip();
		updateGuideTripView();
	}

	@Override
	protected String getViewTitle() {
		return getString(R.string.tool_guide);
	}

	@Override
	protected int toolViewLayout() {
		return R.layout.guide_trip_activity;
	}

	@Override
	protected String getToolName() {
		return getString(R.string.tool_guide);
	}

}
