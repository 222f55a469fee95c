package com.welvavex.mobile.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Screen opened from the main page; its issue fills it. */
public class FindTripsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.find_trips_title);
		setContentView(text);
	}
}
