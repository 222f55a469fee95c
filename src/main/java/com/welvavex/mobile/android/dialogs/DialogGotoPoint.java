package com.welvavex.mobile.android.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;

/**
 * Asks for a point to go to (name, latitude, longitude in degrees), makes it the current waypoint
 * and returns result 2 with the point as the map's extents.
 */
public class DialogGotoPoint extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_goto_point);
		final EditText name = (EditText) findViewById(R.id.name_entry);
		final EditText lat = (EditText) findViewById(R.id.lat_entry);
		final EditText lon = (EditText) findViewById(R.id.long_entry);
		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					OutdoorsApplication.setCurrentWaypointLocation(DialogGotoPoint.this, name.getText().toString(), -1,
							Double.parseDouble(lat.getText().toString()), Double.parseDouble(lon.getText().toString()), null);
				} catch (NumberFormatException e) {
					Toast.makeText(DialogGotoPoint.this, R.string.no_position, Toast.LENGTH_SHORT).show();
					return;
				}
				double latitude = Double.parseDouble(lat.getText().toString()), longitude = Double.parseDouble(lon.getText().toString());
				// The map zooms to these extents (north, west, south, east): here the point itself.
				setResult(2, new Intent().putExtra("extra_zoom_extents", new double[] { latitude, longitude, latitude, longitude }));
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
