package com.welvavex.outdoors.backpacker.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.welvavex.mobile.android.ITripEditActivity;
import com.welvavex.mobile.android.TripDetailsActivity;
import com.welvavex.mobile.android.dialogs.DialogPositionPrompt;
import com.welvavex.mobile.android.fragment.TripDetailsFragment;
import com.welvavex.mobile.android.fragments.TripReviewFragment;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.dialogs.DialogEditRoute;
import com.welvavex.outdoors.backpacker.dialogs.DialogEditTrack;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;

/**
 * Read-only trip view from which a trip can become the guide trip (left button) or be continued as
 * the recording trip (right button).
 */
public class TripReviewActivity extends TripDetailsActivity implements ITripEditActivity
{
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
		rightButton.setBackgroundResource(R.drawable.button_continue);
		
		setMarkerMove(false);
    }
	
	@Override
	protected TripDetailsFragment getDetailsFragment()
	{
		return new TripReviewFragment();
	}
	
	@Override
	protected void updateViews()
	{
		// True only when the application's guide trip has this screen's trip id.
		isGuideTrip = getOutdoorsApplication().guideTrip() != null && getOutdoorsApplication().guideTrip().getId() == tripId;
	}
	
	@Override
	public void leftClicked(View sender) 
	{
		Trip viewTrip = detailsFragment.getTrip();
		if(viewTrip != null)
		{
			// The trip currently being recorded cannot also be its own guide.
			if(!getOutdoorsApplication().tripActive() || viewTrip.getId() != getOutdoorsApplication().getRecordingTrip().getId())
			{
				// Set as guide trip even if re-setting.
				getOutdoorsApplication().setGuideTrip(viewTrip);
				isGuideTrip = true;
				SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(this).edit();
				// Turns on the guide overlay so the map opens showing the trip.
				settings.putBoolean(getString(R.string.pref_overlay_guide_trip), true);
				settings.commit();
				
				// Show map with guide trip.
				Intent intent = new Intent(this, getOutdoorsApplication().getMapActivityClass());
				startActivity(intent);
				// Closes the review so going back does not return here.
				finish();
			}
			else
			{
				Toast.makeText(this, R.string.use_active_trip_as_guide_error_msg, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void rightClicked(View sender) 
	{
		Trip viewTrip = detailsFragment.getTrip();
		if(viewTrip != null)
		{
			// We need to "unset" any guide trip.
			if(isGuideTrip)
			{
				// A trip being continued must not stay as the guide.
				getOutdoorsApplication().resetGuideTrip(); // Now reset guide.
				isGuideTrip = false;
			}
			
			if(getOutdoorsApplication().tripActive())
			{
				// Continuing the trip that is already recording is refused.
				if(getOutdoorsApplication().getRecordingTrip().getId() == viewTrip.getId())
				{
					Toast.makeText(this, R.string.error_continue_active_trip, Toast.LENGTH_SHORT).show();
					return;
				}
				else
				{
					// Any other active trip is closed first so only one trip records.
					closeActiveTrip(false);
				}
			}
				
			// Set as current trip so tracking can be continued (with that trip).
			ActivityRecorder activityRecorder = new ActivityRecorder(viewTrip.getActivity(), viewTrip, this);
			getOutdoorsApplication().setActivityRecorder(activityRecorder);
      		// Store the id of the trip now being recorded.
			ConfigurationManager.currentlyRecordingTripId.set(viewTrip.getId());
			getOutdoorsApplication().setRecordingTrip(viewTrip);
			
			// Return to map with selected trip active.
			Intent intent = new Intent(this, getOutdoorsApplication().getMapActivityClass());
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * Launch the delete track dialog.
	 * 
	 * @param trip Source trip of the track.
	 * @param track Track to be deleted.
	 */
	@Override
	public void launchDeleteTrackDialog(Trip trip, Track track)
	{
		// The trip and target are stored before the dialog opens because the result handling reads
		// them; 37 identifies this confirmation.
		safelyAssignCurrentTrip(trip);
		activeTrack = track;
		
		showAlertDialog(37, R.string.title_confirm_deletion_track, 
			R.string.action_confirm_deletion_track, R.string.action_delete, R.string.cancel);
	}
	
	/**
	 * Launch the delete route dialog.
	 * 
	 * @param trip Source trip of the route.
	 * @param route Route to be deleted.
	 */
	@Override
	public void launchDeleteRouteDialog(Trip trip, Route route)
	{
		safelyAssignCurrentTrip(trip);
		selectedRoute = route;
		
		// 102 identifies the route deletion confirmation.
		showAlertDialog(102, R.string.title_confirm_deletion_route, 
			R.string.action_confirm_deletion_route, R.string.action_delete, R.string.cancel);
	}
	
	/**
	 * Launch the edit track window.
	 * 
	 * @param trip Source trip of the track.
	 * @param track Track to be edited.
	 */
	@Override
	public void launchEditTrackDialog(Trip trip, Track track)
	{
		safelyAssignCurrentTrip(trip);
		activeTrack = track;

		Intent intent = new Intent(this, DialogEditTrack.class);
		intent.putExtra("trackName", track.getName());
		intent.putExtra("trackDesc", track.getDescription());
		// Result code 38 returns the edited track name and description.
		startActivityForResult(intent, 38);
	}
	
	/**
	 * Launch the edit route window.
	 * 
	 * @param trip Source trip of the route.
	 * @param route Route to be edited.
	 */
	@Override
	public void launchEditRouteDialog(Trip trip, Route route)
	{
		safelyAssignCurrentTrip(trip);
		selectedRoute = route;

		Intent intent = new Intent(this, DialogEditRoute.class);
		intent.putExtra("routeName", route.getName());
		intent.putExtra("routeDesc", route.getDescription());
		// Result code 103 returns the edited route.
		startActivityForResult(intent, 103);
	}
	
	/**
	 * Launch the edit waypoint window.
	 * 
	 * @param trip Source trip of the point.
	 * @param poi Waypoint to be edited.
	 */
	@Override
	public void launchEditPositionDialog(Trip trip, PointOfInterest poi)
	{
		safelyAssignCurrentTrip(trip);
		activePoi = poi;

		Intent intent = new Intent(this, DialogPositionPrompt.class);
		intent.putExtra("extra_bool_location_provided", true);
		intent.putExtra("extra_lat", activePoi.getLatitude());
		intent.putExtra("extra_long", activePoi.getLongitude());
		intent.putExtra("extra_name", activePoi.getName());
		intent.putExtra("extra_desc", activePoi.getDescription());

		PrecisionLocation precLoc = activePoi.getPrecisionLocation();
		if(null != precLoc)
		{
			// Mode is sent only when known, and accuracy only when the location has one.
			if(PrecisionLocation.Mode.UNKNOWN.getIntValue() != precLoc.getMode())
			{
				intent.putExtra("extra_mode", precLoc.getMode());
				if(precLoc.hasAccuracy())
				{
					intent.putExtra("extra_accuracy", precLoc.getAccuracy());
				}
			}
		}

		// Result code 17 returns the edited waypoint.
		startActivityForResult(intent, 17);
	}
	
	/**
	 * Launch the delete position dialog.
	 * 
	 * @param trip Source trip of the waypoint.
	 * @param poi Waypoint.
	 */
	@Override
	public void launchDeletePositionDialog(Trip trip, PointOfInterest poi)
	{
		safelyAssignCurrentTrip(trip);
		activePoi = poi;
		
		// 34 identifies the waypoint deletion confirmation.
		showAlertDialog(34, R.string.title_confirm_deletion_point, 
			R.string.action_confirm_deletion_point, R.string.action_delete, R.string.cancel);
	}
	
	/**
	 * Assign the active trip, holding the previous trip's write
	 * lock while swapping.
	 * 
	 * @param newActiveTrip New active trip object to assign.
	 */
	public void safelyAssignCurrentTrip(Trip newActiveTrip)
	{
		// The outgoing trip is write-locked during the swap. It is unlocked through tmpActiveTrip
		// because activeTrip already points to the new trip by then.
		if (activeTrip != null)
		{
			Trip tmpActiveTrip = null;

			// Lock the current trip before replacing it.
			activeTrip.writeLock();

			try
			{
				tmpActiveTrip = activeTrip;
				activeTrip = newActiveTrip;
			}
			finally
			{
				//Unlock or release the access
				tmpActiveTrip.writeUnlock();
			}
		}
		else
		{
			// With no previous trip there is nothing to lock.
			activeTrip = newActiveTrip;	
		}
	}
	
	@Override
	public void selectedDetails(View sender)
	{
		// Tab switching is handled by the details fragment.
		detailsFragment.selectedDetails(sender);
	}
	
	@Override
	public void selectedMap(View sender)
	{
		detailsFragment.selectedMap(sender);
	}
}
