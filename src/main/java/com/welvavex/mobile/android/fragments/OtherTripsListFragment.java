/*
 * Shows the trips from getMyTrips (last argument true) and gives each one a popup of actions:
 * view, delete, download maps and delete maps. The delete-trip item appears only when the trip has
 * no positive product id. Both map items require the Trip's own product id to differ from -1, and
 * map delete also requires an existing map pack. Delete actions open a confirmation dialog with a
 * request code. onActivityResult handles code 63 itself and passes every other code to the
 * superclass. The sync status views from the parent layout are hidden because this list has no
 * sync state.
 */
package com.welvavex.mobile.android.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.MyCallback;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.OutdoorsBaseActivity;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.TripDetailsActivity;
import com.welvavex.mobile.android.UtilBarBaseActivity;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.ActionBarItem.ItemAction;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

public class OtherTripsListFragment extends MyTripListFragment {
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		syncStatusTxt.setVisibility(View.GONE);
		getActivity().findViewById(R.id.sync_progressBar).setVisibility(View.GONE);
	}

	@Override
	protected void addActionItems(final PopupActionBar actionBar, final int tripId) {
		// The trip is loaded once, when the popup is built. The download action captures it, so it
		// checks the tracks and points the trip had at that moment.
		final Trip trip = ((SQLiteTripManager)TripManager.getInstance()).retrieveTrip(null, tripId, false);
		// The map pack manager can be null. The delete and download actions check for null before
		// using it.
		final MapPackManager mapPackManager = ((OutdoorsApplication)getActivity().getApplication()).getMapPackManager();
		
		ActionBarItem item = new ActionBarItem(R.drawable.icon_trip_view, showQuickActionLabels?getString(R.string.action_view):null, new ItemAction() {
			@Override
			public void action(PopupActionBar actionBar) {
				actionBar.dismiss();
				launchTripView(tripId);
				
			}
		});
		actionBar.addActionItem(item);   
							
		// Delete is offered only when this lookup returns zero or less. For example, 0 or -1 shows
		// the item and 5 hides it.
		int tripproductId = ((SQLiteTripManager)TripManager.getInstance()).getTripProductIdByTripId(tripId);
		if (tripproductId <= 0) {
			item = new ActionBarItem(R.drawable.icon_trip_delete, showQuickActionLabels?getString(R.string.action_delete):null, new ItemAction() {
				@Override
				public void action(PopupActionBar actionBar) {
					// Check to see if any tiles are in the download queue for this trip
					if (mapPackManager != null && mapPackManager.tripInDownloadQueue(tripId)) {
						((OutdoorsBaseActivity)getActivity()).showToast(R.string.error_delete_download_in_progress );
					} 
					else {
						((UtilBarBaseActivity)getActivity()).showAlertDialog(OtherTripsListFragment.this, 30, R.string.confirm_delete, 
	    						OtherTripsListFragment.this.getString(R.string.action_confirm_deletion_other), R.string.action_delete, R.string.cancel);
					}
					// The popup is dismissed in both branches, whether a toast or the dialog was
					// shown.
					actionBar.dismiss();
				}
			});
			actionBar.addActionItem(item);    	                
		}
                            
		// This uses the Trip object's product id, not the lookup above. Only -1 hides the map
		// items, so a trip with product id 0 gets both the delete and map items.
		if(trip.getProductId() != -1) {
			item = new ActionBarItem(R.drawable.icon_getmaps, showQuickActionLabels?getString(R.string.action_download):null, new ItemAction() {
				@Override
				public void action(PopupActionBar actionBar) {
					// The checks run in order: storage, then queue, then content. A trip with no
					// tracks and no points is rejected only after storage and queue pass.
					if (mapPackManager == null || !mapPackManager.ensureTileStorage()) {
						((OutdoorsBaseActivity)getActivity()).showToast(R.string.error_no_sd_card);
					}
					else if (mapPackManager.tripInDownloadQueue(tripId)) { 
						((OutdoorsBaseActivity)getActivity()).showToast(R.string.error_already_queued);
					}
					else if (trip.getTracks().size() == 0 && trip.getPoints().size() == 0) {
						((OutdoorsBaseActivity)getActivity()).showToast(R.string.error_no_maps_available);
					}
					else { 
						// getMapPack runs on its own thread so the tap returns at once. No result
						// or error is reported back to this fragment.
						new Thread() {
							@Override
							public void run() {
								mapPackManager.getMapPack(trip);
							}
						}.start();
					}
					actionBar.dismiss();
				}
			});
			
			actionBar.addActionItem(item);
			
			// check to see if this trip has an existing map pack associated with it
			if (mapPackManager != null && mapPackManager.mapPackExists(trip.getId())) {
				// add in the delete to the action menu
				item = new ActionBarItem(R.drawable.icon_mdelete, showQuickActionLabels?getString(R.string.action_delete):null, new ItemAction() {
					@Override
					public void action(PopupActionBar actionBar) {
	    		
						// The manager is fetched again at tap time instead of using the one
						// captured when the popup was built.
						MapPackManager mapPackManager = ((OutdoorsApplication)getActivity().getApplication()).getMapPackManager();
						if (mapPackManager == null) {
							((OutdoorsBaseActivity)getActivity()).showToast(R.string.error_no_sd_card);
						}
						// Check to see if any tiles are in the download queue for this trip
						else if (mapPackManager.tripInDownloadQueue(tripId)) {
							((OutdoorsBaseActivity)getActivity()).showToast(R.string.error_delete_download_in_progress);
						}
						else {
							((UtilBarBaseActivity)getActivity()).showAlertDialog(OtherTripsListFragment.this, 63, R.string.confirm_delete, 
									OtherTripsListFragment.this.getString(R.string.action_confirm_map_deletion), R.string.action_delete, R.string.cancel);
						}
						actionBar.dismiss();
					}
				});
				
				actionBar.addActionItem(item);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Code 63 comes from the map-pack delete confirmation. Only result code 2 starts the
		// deletion; any other result does nothing.
		case 63:
			if (resultCode == 2) {
				((WelvavexBaseActivity)this.getActivity()).showProgressDialog(R.string.loading);
				
				((OutdoorsApplication)getActivity().getApplication()).getMapPackManager().deleteMapPackForTrip(this.currentTripId,
					new MyCallback() 
    	        {
    	            // The progress dialog shown before the async delete is closed here, whether or
    	            // not the delete was cancelled.
    	            @Override
    	            public void onComplete(Object result, boolean cancelled) 
    	            {
    	            	((WelvavexBaseActivity)OtherTripsListFragment.this.getActivity()).dismissProgressDialog();
    	            }
    	        });
			}
			
			break;
		// Other codes, including 30 from the delete-trip confirmation, go to the superclass.
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	

	@Override
	protected Cursor getTripsCursor(int tripIndex, String orderBy, boolean byAsc, Integer selectedTeamOrByIdApp, boolean selectedUseAllTeams, boolean selectedIsMultiGroupMode) {
		// The team and group arguments are ignored. The same query runs for every selection state.
		return ((SQLiteTripManager)TripManager.getInstance()).getMyTrips(tripIndex, orderBy, byAsc, true);
	}
	
	@Override
	protected void launchTripView(int tripId) {
		Intent intent = new Intent(getActivity(), getTripViewClass());
		intent.putExtra("tripId", tripId);
		// The details screen gets -1 for both the server and product ids.
		intent.putExtra("serverId", -1);
		intent.putExtra("productId", -1);
		startActivity(intent);
	}

	@Override
	protected Class getTripViewClass() {
		return TripDetailsActivity.class;
	}
	
}
