/*
 * Each override calls the parent's version first, then appends an edit item followed by a delete
 * item, so the parent's items stay ahead in the popup. Each new item closes the popup and passes
 * the fragment's current trip and the chosen POI, track or route to the host activity. The host
 * activity must implement ITripEditActivity, because every action casts getActivity() to it. The
 * id arguments are used only to forward to the parent. Item labels are shown only when
 * showQuickActionLabels is set.
 */
package com.welvavex.mobile.android.fragments;

import com.welvavex.mobile.android.ITripEditActivity;
import com.welvavex.mobile.android.fragment.TripDetailsFragment;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.ActionBarItem.ItemAction;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.Track;

/**
 * Trip details screen that adds edit and delete actions for each POI, track and route, after the
 * actions from the parent class.
 */
public class TripReviewFragment extends TripDetailsFragment {
	
	/**
	 * added implementation to add the edit and delete action items to the action bar
	 */
	@Override
	protected void addActionItemsForPOIs(PopupActionBar actionBar, final int poiId, final PointOfInterest poi) {
		// Calling super first keeps the parent's items at the front, with edit and then delete
		// after them.
		super.addActionItemsForPOIs(actionBar, poiId, poi);
		
		ActionBarItem item = new ActionBarItem(R.drawable.icon_trip_edit, showQuickActionLabels?getString(R.string.action_edit):null, new ItemAction() {
			@Override
			public void action(PopupActionBar actionBar) {
				// The POI edit item dismisses the popup before opening its dialog. Every other
				// item here opens the dialog first and dismisses afterward.
				actionBar.dismiss();
				((ITripEditActivity)getActivity()).launchEditPositionDialog(trip, poi);
			}
		});
		actionBar.addActionItem(item);
		
		item = new ActionBarItem(R.drawable.icon_trip_delete, showQuickActionLabels?getString(R.string.action_delete):null, new ItemAction() {
			@Override
			public void action(PopupActionBar actionBar) {
				((ITripEditActivity) getActivity()).launchDeletePositionDialog(trip,poi);
				actionBar.dismiss();
			}
		});
		actionBar.addActionItem(item);    
	}
	
	/**
	 * added implementation to add the edit and delete action items to the action bar
	 */
	@Override
	protected void addActionItemsForTracks(PopupActionBar actionBar, final int trackId, final Track track) {
		// Tracks get the same pair of items as POIs, after the parent's items.
		super.addActionItemsForTracks(actionBar, trackId, track);
		
		ActionBarItem item = new ActionBarItem(R.drawable.icon_trip_edit, showQuickActionLabels?getString(R.string.action_edit):null, new ItemAction() {
			@Override
			public void action(PopupActionBar actionBar) {
				((ITripEditActivity) getActivity()).launchEditTrackDialog(trip, track);
				// Dismissing after the call leaves the popup open until the activity has been
				// asked to show the edit dialog.
				actionBar.dismiss();
			}
		});
		actionBar.addActionItem(item);
	    	
		item = new ActionBarItem(R.drawable.icon_trip_delete, showQuickActionLabels?getString(R.string.action_delete):null, new ItemAction() {
			@Override
			public void action(PopupActionBar actionBar) {
				((ITripEditActivity) getActivity()).launchDeleteTrackDialog(trip, track);
				actionBar.dismiss();
			}
		});
		actionBar.addActionItem(item);    	
	}
	
	/**
	 * added implementation to add the edit and delete action items to the action bar
	 */
	@Override
	protected void addActionItemsForRoutes(PopupActionBar actionBar, final int routeId, final Route route) {
		// Routes follow the same pattern, adding edit then delete after the parent's items.
		super.addActionItemsForRoutes(actionBar, routeId, route);
		
		ActionBarItem item = new ActionBarItem(R.drawable.icon_trip_edit, showQuickActionLabels?getString(R.string.action_edit):null, new ItemAction() {
			@Override
			public void action(PopupActionBar actionBar) {
				((ITripEditActivity) getActivity()).launchEditRouteDialog(trip, route);
				actionBar.dismiss();
			}
		});
		actionBar.addActionItem(item);
		
		item = new ActionBarItem(R.drawable.icon_trip_delete, showQuickActionLabels?getString(R.string.action_delete):null, new ItemAction() {
			@Override
			public void action(PopupActionBar actionBar) {
				((ITripEditActivity) getActivity()).launchDeleteRouteDialog(trip, route);
				// The delete item only asks the activity to show its delete dialog. Any
				// confirmation and removal happen in the activity, not in this fragment.
				actionBar.dismiss();
			}
		});
		actionBar.addActionItem(item);
	}
}
