/*
 * Shows a compass aimed at the current navigation waypoint and drops that target when navigation
 * ends. The end can arrive as a local NAVIGATION_FINISH broadcast or come from the clear button,
 * which sends that same broadcast itself. The target is re-read from getCurrentWaypoint on every
 * resume and in updatedWaypoint.
 */
package com.welvavex.outdoors.backpacker.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.welvavex.mobile.android.fragments.CompassFragment;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.backpacker.android.ToolBaseActivity;

/**
 * The CompassActivity shows the compass, pointing to the current navigation
 * target if there is one.
 * 
 */
public class CompassActivity extends ToolBaseActivity {
	private CompassFragment compass;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is looked up once here and used by every later handler, so those handlers
		// rely on onCreate having run.
		compass = (CompassFragment) getSupportFragmentManager()
				.findFragmentById(R.id.compassfragment);
		rightButton.setVisibility(View.INVISIBLE);
		// Subscribes to the same action that clearClicked sends, so broadcastReceived sees
		// navigation ending from any local sender.
		registerForLocalBroadcast("com.welvavex.mobile.android.NAVIGATION_FINISH");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		compass.setNavLocation(getCurrentWaypoint());
	}
	
	@Override
	protected void broadcastReceived(Context context, String action, Intent intent) {
		// react on navigation being finished
		super.broadcastReceived(context, action, intent);
		if ("com.welvavex.mobile.android.NAVIGATION_FINISH".equals(action)) {
			updatedWaypoint();
		}
	}

	@Override
	protected int defaultTrackMode() {
		return LocationManager.TRACK_MODE_LOCATION;
	}

	@Override
	protected String getToolName() {
		return getString(R.string.tool_compass);
	}

	@Override
	protected String getViewTitle() {
		return getString(R.string.tool_compass);
	}

	@Override
	public void leftClicked(View sender) {
		gotoRequest();
	}

	public void clearClicked(View sender) {
		// Other local listeners learn of the cleared target through the broadcast, while the
		// compass itself is given a null location directly.
		Intent it = new Intent("com.welvavex.mobile.android.NAVIGATION_FINISH");
		LocalBroadcastManager.getInstance(this).sendBroadcast(it);
	    compass.setNavLocation(null);
	}

	@Override
	protected int toolViewLayout() {
		return R.layout.compass_activity;
	}

	public void toggleNorthClicked(View sender) {
		compass.toggleNorthClicked(sender);
	}

	@Override
	public void updatedWaypoint() {
		compass.setNavLocation(getCurrentWaypoint());
	}
}
