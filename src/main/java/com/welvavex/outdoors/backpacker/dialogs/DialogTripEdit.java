package com.welvavex.outdoors.backpacker.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.R;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.dialogs.DialogActivity;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

/**
 * Edits a trip's name, description, summary and trail head. The trip is not saved here; the edited
 * values go back to the caller in the result intent.
 */
public class DialogTripEdit extends DialogActivity {
	protected EditText nameField, descriptionField, summary, toTrailHead;
	private Trip trip;

	@Override
	protected String getViewTitle() {
		return getString(R.string.edit_trip);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.dialog_trip_edit;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// grab the intent and the trip id
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		// Callers must pass the "tripId" extra. Trip is only loaded inside this branch, yet it is
		// used without a check below.
		if (extras != null) {
			// Bundle.getInt gives 0 when the key is absent.
			int tripId = extras.getInt("tripId");
			// This cast requires the TripManager singleton to be an SQLiteTripManager.
			SQLiteTripManager sqLiteTripManager = (SQLiteTripManager) TripManager.getInstance();
			this.trip =  sqLiteTripManager.retrieveTrip(tripId,true,false);
		}

		//grab the text elements
		nameField = (EditText) findViewById(R.id.TitleEditView);
		descriptionField = (EditText) findViewById(R.id.DescriptionEditView);

		//push the values in as default text
		nameField.setText(trip.getName());
		descriptionField.setText(trip.getDescription());


		// Set Trip's Summary
		summary = (EditText) findViewById(R.id.SummaryEditView);
		//Set Trip's Trail Head
		toTrailHead = (EditText) findViewById(R.id.ToTrailHeadEditView);

		//push the text in there
		summary.setText(trip.getSummary());
		toTrailHead.setText(trip.getTrailHead());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {  
		// This code stores the user's entered text if we rotate from portrait to
		// landscape and back again
		outState.putString("trip-name", nameField.getText().toString());
		outState.putString("trip-desc", descriptionField.getText().toString());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns the edited trip values to the caller and closes the dialog.
	 */
	@Override
	public void leftClicked(View view) {
		
		Intent intent = new Intent();
		intent.putExtra("tripId", trip.getId());
		intent.putExtra("tripName", nameField.getText().toString());
		intent.putExtra("tripDesc", descriptionField.getText().toString());
		intent.putExtra("tripSummary", summary.getText().toString());
		intent.putExtra("tripTrailHead", toTrailHead.getText().toString());
		
		// The caller must check result code 2 and read the same extra keys put above.
		setResult(2, intent);
		this.finish();
	}

}
