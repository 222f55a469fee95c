package com.welvavex.mobile.android.fragment;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.WelvavexFragment;

/**
 * Base of the tool fragments. The screen tells it what changed; each callback redraws the
 * fragment by default, and the tracking ones also call startedTracking or pausedTracking.
 */
public abstract class OutdoorsFragment extends WelvavexFragment {

	public OutdoorsApplication getOutdoorsApplication() {
		return (OutdoorsApplication) getBaseApplication();
	}

	public void updateViews() {
	}

	public void updatedTrip() {
		updateViews();
	}

	public void locationChanged() {
		updateViews();
	}

	public void updatedWaypoint() {
		updateViews();
	}

	public void updatedPOIs() {
		updateViews();
	}

	public void createdTrip() {
		updateViews();
	}

	public void startedTracking() {
		updateViews();
	}

	public void pausedTracking() {
		updateViews();
	}

	public void onTrackingStarted() {
		startedTracking();
	}

	public void onTrackingPaused() {
		pausedTracking();
	}

	public void onTrackingStopped() {
		updateViews();
	}
}
