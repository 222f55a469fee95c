package com.welvavex.mobile.android.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;

import java.util.ArrayList;

/**
 * Asks for a point to go to (name, and a position in any format the settings offer, read in the
 * settings' datum), makes it the current waypoint and returns result 2 with the point as the map's
 * extents; text holding no position, or one out of range, is refused.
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
				ArrayList<GeodeticCoordinate> found = GeodeticUtil.extractCoordinates(lat.getText() + ", " + lon.getText(),
						Datum.fromName(ConfigurationManager.datum.get()), 0);
				if (found.isEmpty() || Math.abs(found.get(0).getLatitude()) > 90 || Math.abs(found.get(0).getLongitude()) > 180) {
					Toast.makeText(DialogGotoPoint.this, R.string.no_position, Toast.LENGTH_SHORT).show();
					return;
				}
				double latitude = found.get(0).getLatitude(), longitude = found.get(0).getLongitude();
				OutdoorsApplication.setCurrentWaypointLocation(DialogGotoPoint.this, name.getText().toString(), -1, latitude, longitude, null);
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
