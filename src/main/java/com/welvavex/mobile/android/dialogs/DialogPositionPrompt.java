/*
 * Reads the intent extras once in onCreate to fill the name and description and to fix the
 * position, which it shows as plain latitude, longitude text. okClicked then packages the entries.
 * A provided location takes precedence, then the active location manager's last good position;
 * with neither, position stays null and OK only shows a toast. okClicked is protected so
 * subclasses can change what OK does.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.LocationManager;

/**
 * Asks for the name and description of a point. Its position comes in the extras
 * (extra_bool_location_provided, extra_lat, extra_long, extra_mode, extra_accuracy) or else is the
 * last good GPS fix. OK returns result 2 with extra_name, extra_desc, extra_lat, extra_long and,
 * when a mode came in, extra_mode (as a long) and extra_accuracy.
 */
public class DialogPositionPrompt extends Activity {

	protected EditText nameEntry, descEntry;
	/**
	 * Fixed in onCreate; null when neither the extras nor a location manager supplied a position.
	 */
	private GeodeticCoordinate position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_position_prompt);
		// An intent without extras is read as an empty Bundle, so every lookup returns its
		// default: null text, false or 0.
		Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
		nameEntry = (EditText) findViewById(R.id.name_entry);
		descEntry = (EditText) findViewById(R.id.desc_entry);
		nameEntry.setText(extras.getString("extra_name"));
		descEntry.setText(extras.getString("extra_desc"));
		// When the flag is false, extra_lat and extra_long are ignored even if they are present.
		if (extras.getBoolean("extra_bool_location_provided")) {
			position = new GeodeticCoordinate(extras.getDouble("extra_lat"), extras.getDouble("extra_long"));
		} else if (LocationManager.getActiveLocationManager() != null) {
			position = LocationManager.getActiveLocationManager().getLastGoodPosition();
		}
		((TextView) findViewById(R.id.position_text)).setText(position == null ? getString(R.string.no_position)
				: position.getLatitude() + ", " + position.getLongitude());
		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				okClicked();
			}
		});
		findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	protected void okClicked() {
		if (position == null) {
			Toast.makeText(this, R.string.no_position, Toast.LENGTH_SHORT).show();
			return;
		}
		Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
		Intent result = new Intent();
		result.putExtra("extra_name", nameEntry.getText().toString());
		result.putExtra("extra_desc", descEntry.getText().toString());
		result.putExtra("extra_lat", position.getLatitude());
		result.putExtra("extra_long", position.getLongitude());
		if (extras.containsKey("extra_mode")) {
			// extra_mode arrives as an int and leaves as a long. extra_accuracy is copied only
			// together with the mode, and is 0.0 if it was absent.
			result.putExtra("extra_mode", (long) extras.getInt("extra_mode"));
			result.putExtra("extra_accuracy", extras.getDouble("extra_accuracy"));
		}
		setResult(2, result);
		finish();
	}
}
