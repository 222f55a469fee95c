/*
 * Shows a trips screen that swaps two list fragments in one container, applies a stored sort order
 * to both, and drives a sync button. onCreate builds both fragments and shows the own-trips list
 * first. selectedMine and selectedOther replace the container's contents only when their fragment
 * is not already attached. The sync start and finish callbacks refresh the own-trips list only
 * while it is attached, and they switch the right button's clickability and spin. A trip-updated
 * local broadcast refreshes the own-trips list, and onDestroy closes both lists' cursors.
 */
package com.welvavex.outdoors.backpacker.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.welvavex.mobile.android.UtilBarBaseActivity;
import com.welvavex.mobile.android.dialogs.DialogTripSort;
import com.welvavex.mobile.android.fragments.MyTripListFragment;
import com.welvavex.mobile.android.fragments.OtherTripsListFragment;
import com.welvavex.mobile.backpackerlib.R;

public class MyTripsActivity extends UtilBarBaseActivity
{
	/** My Trips list fragment UI. */
	private MyTripListFragment myTripsList;
	/** Other trips list fragment UI. */
	private OtherTripsListFragment otherTripsList;
	/** Sync button rotation animation handler. */
	private RotateAnimation rotateAnimation;
	
	
	@Override
	protected int utilViewLayout()
	{
		return R.layout.my_trips_activity;
	}

	@Override
	protected String getViewTitle()
	{
		return "Trips";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Requested before super.onCreate, because Android rejects window features once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		myTripsList = new MyTripListFragment();
		// Created up front but attached only by selectedOther; it still receives sort changes and
		// cursor closing while detached.
		otherTripsList = new OtherTripsListFragment(); 
		
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_container, myTripsList);
		transaction.commit();
		
		leftButton.setBackgroundResource(R.drawable.button_sort);
		
		// One full counter-clockwise turn about the button's centre (0.5 of its width and height),
		// repeating every 1500 ms until tripSyncFinished drops the repeat count.
		rotateAnimation = new RotateAnimation(0.0f, -360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, 
				 RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setRepeatMode(Animation.RESTART);
	    rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setDuration(1500);
		
		rightButton.setBackgroundResource(R.drawable.button_sync);
		rightButtonLabel.setText(R.string.action_sync);
		rightButtonLabel.setVisibility(View.VISIBLE);
		
		// Only this action is handled in broadcastReceived, where it refreshes the own-trips list.
		registerForLocalBroadcast("BROADCAST_TRIP_UPDATED");
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Both cursors are closed even when otherTripsList was never shown.
		myTripsList.closeCursor();
		otherTripsList.closeCursor();
	}
	
	@Override
	protected void broadcastReceived(Context context, String action, Intent intent)
	{
		super.broadcastReceived(context, action, intent);
		
		if("BROADCAST_TRIP_UPDATED".equals(action))
		{
			myTripsList.refreshTripList();
		}
	}
	
	@Override
	public void leftClicked(View sender)
	{
		DialogTripSort sortDialog = new DialogTripSort(MyTripsActivity.this, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{   
				// Only the positive button applies a sort; any other button leaves both lists
				// unchanged.
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:        
			        	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyTripsActivity.this);
			        	// With nothing stored, the defaults are field 1 and descending. Field 0
			        	// maps to "name" and any other value to "timestamp", so 1 becomes
			        	// "timestamp".
			        	int sortField = sp.getInt("trip_sort_field", 1);
			        	boolean sortAsc = sp.getBoolean("trip_sort_asc", false);
			            
			            myTripsList.setSortField(sortField == 0 ? "name" : "timestamp");
			            myTripsList.setSortAsc(sortAsc);
						myTripsList.refreshTripListSort();
						
						otherTripsList.setSortField(sortField == 0 ? "name" : "timestamp");
						otherTripsList.setSortAsc(sortAsc);
						otherTripsList.refreshTripListSort();
						
						break;					
				}
			}		
		});

		sortDialog.show();
	}
	
	@Override
	public void rightClicked(View sender)
	{
		// Sync starts only while one of the lists is attached to the activity.
		if((myTripsList.isAdded() || otherTripsList.isAdded()))
		{
			startSyncingTrips(true);
		}
	}
	
	public void selectedMine(View sender)
	{
		// Skipped when the fragment is already attached, so the same fragment is not added to the
		// container again.
		if(!myTripsList.isAdded())
		{
			// Create new fragment and transaction
	        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			
			// Replace whatever is in the fragment_container view with this fragment
			transaction.replace(R.id.fragment_container, myTripsList);
	
			// Commit the transaction
			transaction.commit();
		}
	}
	
	public void selectedOther(View sender)
	{
		if(!otherTripsList.isAdded())
		{
			// Create new fragment and transaction
	        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			
			// Replace whatever is in the fragment_container view with this fragment
			transaction.replace(R.id.fragment_container, otherTripsList);
	
			// Commit the transaction
			transaction.commit();
		}
	}
	
	@Override
	protected void tripSyncStarted()
	{
		if(myTripsList.isAdded())
		{
			myTripsList.showSyncProgress(true);
			myTripsList.setSyncStatus(getString(R.string.syncing));
		}
		
		rightButton.setClickable(false);
		// Restores infinite repeats, because tripSyncFinished set the count to 0.
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rightButton.startAnimation(rotateAnimation);
	}

	@Override
	protected void tripSyncFinished(Object object, String message)
	{
		if(myTripsList.isAdded())
		{
			myTripsList.updateSyncStatusString();
			myTripsList.refreshTripList();
		}
		
		// A repeat count of 0 lets the running turn finish its current cycle and then stop,
		// instead of cutting it off.
		rotateAnimation.setRepeatCount(0);
		rightButton.setClickable(true);
	}
}
