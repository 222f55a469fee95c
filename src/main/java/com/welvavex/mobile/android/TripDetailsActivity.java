package com.welvavex.mobile.android;

import android.os.Bundle;
import android.view.View;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.fragment.TripDetailsFragment;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

/**
 * Shows the stored trip named by the "tripId" extra in the details fragment, with Details and Map
 * tabs. The lists also send "serverId" and "productId" (-1 from the other trips list); nothing
 * here needs them.
 */
public class TripDetailsActivity extends UtilBarBaseActivity {

	protected int tripId;
	protected boolean isGuideTrip;
	protected TripDetailsFragment detailsFragment;

	@Override
	protected String getViewTitle() {
		return getString(R.string.trip_details);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.trip_details_activity;
	}

	protected TripDetailsFragment getDetailsFragment() {
		return new TripDetailsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tripId = getIntent().getIntExtra("tripId", -1);
		detailsFragment = getDetailsFragment();
		detailsFragment.setTrip(((SQLiteTripManager) TripManager.getInstance()).retrieveTrip(null, tripId, false));
		detailsFragment.setTripId(tripId);
		// Under the tool fragment tag, so the edits that TrackingBaseActivity handles redraw it.
		getSupportFragmentManager().beginTransaction().replace(R.id.trip_details_container, detailsFragment, "toolfragment").commit();
		updateViews();
	}

	public void selectedDetails(View sender) {
		detailsFragment.selectedDetails(sender);
	}

	public void selectedMap(View sender) {
		detailsFragment.selectedMap(sender);
	}
}
