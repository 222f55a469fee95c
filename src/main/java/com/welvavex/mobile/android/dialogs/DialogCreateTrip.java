package com.welvavex.mobile.android.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.welvavex.mobile.android.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Names a new trip. OK returns result 2 with tripName, animal ("Generic"), huntType 0,
 * activityId 11 (the activity of an automatically created trip) and teamServerId -1 (a local trip).
 */
public class DialogCreateTrip extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_create_trip);
		final EditText nameEntry = (EditText) findViewById(R.id.name_entry);
		nameEntry.setText(getString(R.string.trip) + " " + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date()));
		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent result = new Intent().putExtra("tripName", nameEntry.getText().toString()).putExtra("animal", "Generic")
						.putExtra("huntType", 0).putExtra("activityId", 11).putExtra("teamServerId", -1);
				setResult(2, result);
				finish();
			}
		});
		findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
