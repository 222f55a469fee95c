package com.welvavex.mobile.android.fragments;

public class ActiveTripFragment extends TripReviewFragment {

	@Override
	public void setupTrip() {
		// Falls back to the trip being recorded when none was supplied. If that is also null,
		// setupTripItems leaves the screen unchanged.
		if (trip == null) {
			trip = getOutdoorsApplication().getRecordingTrip();
		}
		
		setupTripItems();
		
	}
	
	@Override
	protected void setupTripItems() {
		if (trip != null) {
    		cleanupTripItems();
    		
    		// setup the type of view
    		setViewType();
    		
    		// setup any summary items
    		setupSummaryItem();
    		
    		// setup the media items
    		setupMediaItem();
    		
    		// setup the details items
    		setupWaypointsItem();
    	
    		// setup the trailhead
    		setupTrailheadItem();

    		// setup trip description
    		setupDescriptionItem();
    			
    		// setup the tracks
    		setupTracksItem();

    		// setup the routes
    		setupRoutesItem();
		}
	}
	
}
