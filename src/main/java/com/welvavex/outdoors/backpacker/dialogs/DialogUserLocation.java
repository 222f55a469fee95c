/*
 * Lists the user's saved locations from a cursor, with id 0 shown as a special current-location
 * row. Tapping a row or its check box stores that location as preferred and finishes with
 * RESULT_OK and the id in "locationId". A delete button records the id in locationToDelete and
 * asks for confirmation; onActivityResult deletes only on result code 2, and -1 means no delete is
 * pending. The cursor is deactivated on pause, requeried on resume and closed on destroy.
 */
package com.welvavex.outdoors.backpacker.dialogs;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.welvavex.mobile.android.dialogs.DialogActivity;
import com.welvavex.mobile.android.locations.UserLocation;
import com.welvavex.mobile.android.locations.UserLocationManager;

public class DialogUserLocation extends DialogActivity {

	protected static final int ADD_LOCATION = 15;
	private static final int	DELETE_LOCATION	= 16;

	private UserLocationManager locationManager;
	private Cursor locationCursor;
	private UserLocation preferredLocation;
	private long locationToDelete;
	private ListView locationListView;
	/**
	 * Id 0 is the id the list treats as the current-location row; this object is also the fallback
	 * preferred location.
	 */
	private final UserLocation currentLocation = new UserLocation(0L, "<Current Location>", 0.0, 0.0, null);

	@Override
	protected String getViewTitle() {
		return getString(R.string.location);
	}
	
	@Override
	protected int utilViewLayout() {
		return R.layout.dialog_locations;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		locationManager = getOutdoorsApplication().getUserLocationManager();
		preferredLocation = locationManager.getPreferredLocation();
		// Falling back here and in reallyDeleteLocation keeps preferredLocation non-null for the
		// row binding below.
		if (preferredLocation == null) {
			preferredLocation = currentLocation;
		}
		setupListView();
	}
	
	public void addLocation() {
		showDialog(ADD_LOCATION);
	}
	
	private void reallyDeleteLocation(long locationId) {
		// Deleting the preferred entry resets the stored preference to 0 and the local copy to
		// currentLocation, so the check mark moves to the current-location row.
		if (locationToDelete != -1) {
			locationManager.deleteLocation(locationId);
			if (locationId == preferredLocation.getId()) {
				locationManager.setPreferredLocation(0);
				preferredLocation = currentLocation;
			}
			// Requerying refreshes the list in place without building a new adapter.
			updateList();
		}
		locationToDelete = -1;
	}
	
	private void deleteLocation(long locationId) {
		// The id is held until the confirmation result arrives in onActivityResult.
		locationToDelete = locationId;
		showAlertDialog(DELETE_LOCATION, R.string.delete_location_title, "",R.string.ok, R.string.cancel);
	}
	
	private void setPreferredLocation(long locationId) {
		locationManager.setPreferredLocation(locationId);
		Intent intent = new Intent();
		intent.putExtra("locationId", locationId);
		// Every pick, from a row tap or a check box, stores the preference and closes this screen.
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
    public void onPause() {
        super.onPause();
        if (locationCursor != null) {
        	locationCursor.deactivate();
        }
    }
	
	@Override
    public void onResume() {
        super.onResume();
        if (locationCursor != null) {
        	locationCursor.requery();
        }
    }
	
	@Override
    public void onDestroy() {
        // The cursor is closed before the superclass teardown and never reused after this.
        if (locationCursor != null) {
        	locationCursor.close();
        }
        super.onDestroy();
    }
	
	private void locationSelected(long locationId) {
		setPreferredLocation(locationId);
	}

	private void updateList() {
		if (locationCursor != null) {
        	locationCursor.requery();
        }
	}
	
	private void setupListView() {
		locationCursor = locationManager.getLocationsCursor();
		
		locationListView = (ListView) findViewById(R.id.location_list);
		locationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg3 is the row id the adapter reports for the tapped position.
				locationSelected(arg3);
			}
			
		});
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.item_location_checkable, locationCursor, new String[] {"name"}, new int[] {R.id.location_name}) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are built here rather than by the adapter's own column binding: a recycled
				// row is reused, otherwise a new one is inflated.
				if (convertView == null) {
	                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                convertView = inflater.inflate(R.layout.item_location_checkable, null);
				}
				TextView nameText = (TextView) convertView.findViewById(R.id.location_name);
				CheckBox defaultCheck = (CheckBox) convertView.findViewById(R.id.default_check);
				ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.delete_button);

				// The shared cursor is moved to this row first; column 0 is then read as the id
				// and column 1 as the name.
				locationCursor.moveToPosition(position);
				final long id = locationCursor.getLong(0);

				// The listener is replaced on every bind, since a recycled row would otherwise
				// keep the id of the row it last showed.
				defaultCheck.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						setPreferredLocation(id);
					}
				});

				
				//Special handling for "Current Location" - it is displayed as "<Current Location>"
				if (id == 0L) {
					// Its delete button is hidden with INVISIBLE, which keeps its space, and it is
					// checked when the preferred id is 0, for example when no preference was
					// stored.
					deleteButton.setVisibility(View.INVISIBLE);
					nameText.setText(currentLocation.getName());
					defaultCheck.setChecked(currentLocation.getId() == preferredLocation.getId());
				}			
				else {
					nameText.setText(locationCursor.getString(1));
					defaultCheck.setChecked(id == preferredLocation.getId());
					
					deleteButton.setVisibility(View.VISIBLE);
					deleteButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							deleteLocation(id);
						}
					});
				}				


				return convertView;
			}
			
		};

		locationListView.setAdapter(adapter);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case DELETE_LOCATION:
			// Only result code 2 from the confirmation runs the delete; any other code just clears
			// the pending id.
			if (resultCode == 2) {
				reallyDeleteLocation(locationToDelete);
			}
			else {
				locationToDelete = -1;
			}
					
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
}
