/*
 * Renders a supplied Vector of trips as inflated rows inside the activity's trip_container view.
 * setTripList must be called first; onResume then builds the rows only if a list is set. Each row
 * shows an optional number, the name, the formatted distance and the activity. Tapping a row opens
 * getTripViewClass with the trip's id and server id.
 */
package com.welvavex.mobile.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvavex.mobile.android.WelvavexFragment;
import com.welvavex.mobile.android.TripDetailsActivity;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.Vector;

public class TripListFragment extends WelvavexFragment {

	protected Vector<Trip> trips;
	protected boolean useNumbering = true;

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container,
            Bundle savedInstanceState) {
		View view = inflator.inflate(R.layout.trip_list_fragment, container, false);	
        return view;
    }
    	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
     	super.onActivityCreated(savedInstanceState);
    }

	@Override
	public void onResume() {
		super.onResume();
		
		// setupList requires a non-null trips list, so nothing is drawn until setTripList has been
		// called.
		if (trips != null) {
			setupList();
		}
	}

	

	/**
	 * Only the reference is stored. The rows change on the next setupList call or onResume.
	 */
	public void setTripList(Vector<Trip> tripList){
		trips = tripList;
	}

	public void setUseNumbering(boolean enabled) {
		useNumbering = enabled; 
	}
	
	public void setupList() {
		ViewGroup tripView = (ViewGroup) getActivity().findViewById(R.id.trip_container);
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final UnitFormatter uf = new UnitFormatter();
		
		// Old rows are removed first so repeated calls, such as one per resume, don't duplicate
		// entries.
		tripView.removeAllViews();
		
		for(int i = 0; i < trips.size(); i++)
		{
			View v = inflater.inflate(R.layout.list_item_trip_product, null);

			final Trip trip = trips.elementAt(i);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(), getTripViewClass());
					intent.putExtra("tripId", trip.getId());
					intent.putExtra("serverId", trip.getServerId());
					
					startActivity(intent);
					
				}
			});
			
			// Rows 0, 2, 4 and so on get the light background and 3px padding. Odd rows keep the
			// layout's defaults.
			if(i % 2 == 0)
			{
				v.setBackgroundResource(R.drawable.list_item_background_light);
				v.setPadding(3, 3, 3, 3);
			}
			

			TextView name = (TextView) v.findViewById(R.id.tripName);
			
			// With numbering on, index 0 and the name "Ridge" give "1. Ridge". With numbering off,
			// the text is just "Ridge".
			name.setText(useNumbering?(i + 1) + ". " + trip.getName():trip.getName());
			
			TextView stats = (TextView) v.findViewById(R.id.tripStats);
			
			// The distance goes through UnitFormatter, but the "Activity" label is a literal
			// string, not a resource.
			stats.setText(getString(R.string.distance) + ": " + uf.getDistanceValue(trip.getTotalDistance()) + " | Activity: " + trip.getActivity().getName());
			
			tripView.addView(v);
		}
	}
	
	/**
	 * Clears the list of trips by removing all views from the container
	 */
	public void clearList() {
		ViewGroup tripView = (ViewGroup) getActivity().findViewById(R.id.trip_container);
		tripView.removeAllViews();
	}
	

	/**
	 * The row click handlers call this when tapped, so subclasses can override it to open a
	 * different screen.
	 */
	protected Class getTripViewClass() {
		return TripDetailsActivity.class;
	}
	
}
