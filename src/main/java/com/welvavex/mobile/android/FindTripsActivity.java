package com.welvavex.mobile.android;

import android.os.Bundle;
import android.view.View;

/** The pro trips on offer, most recent or most popular, in ProTripsFragment. */
public class FindTripsActivity extends UtilBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		leftButton.setVisibility(View.INVISIBLE);
		rightButton.setVisibility(View.INVISIBLE);
	}

	@Override
	protected String getViewTitle() {
		return getString(R.string.find_trips_title);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.find_trips;
	}
}
