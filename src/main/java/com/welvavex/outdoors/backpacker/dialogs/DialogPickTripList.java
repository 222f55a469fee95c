package com.welvavex.outdoors.backpacker.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.dialogs.DialogActivity;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.Flags;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Contains Trip selection list for all Trips owned by user logged in.
 * 
 */
public class DialogPickTripList extends DialogActivity {
    protected ListView tripListView;
    protected TextView noTripsView;

    /**
     * The name of the field by which the my trips list will be sorted
     */
    private String sortField = "timestamp";

    /**
     * Whether the my trips list is to be sorted ascending or descending
     */
    private boolean sortAsc = false;

    /**
     * The trip cursor in use for the trip lists and group by trip selection
     */
    protected Cursor myTripsCursor;

    /**
     * The last user ID when we created the trip lists
     */
    protected long lastUserId;

    /**
     * A trip manager reference to retrieve/create trips/etc. on the android platform
     */
    private SQLiteTripManager sqliteTM;


    @Override
    protected String getViewTitle() {
	return getString(R.string.tool_pick_trip);
    }

    @Override
    protected int utilViewLayout() {
	return R.layout.my_trip_list_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Assumes the shared TripManager instance is the SQLite implementation; any other type fails
	// this cast.
	sqliteTM = (SQLiteTripManager) TripManager.getInstance();
	// No confirm button is needed. Tapping a row returns the pick and finishes the activity.
	leftButton.setVisibility(View.GONE);

	tripListView = (ListView) findViewById(R.id.trip_list_container);
	noTripsView = (TextView) findViewById(R.id.no_trips);
	
	setupListView();
    }

    /**
     * configures the individual trip view item for a list of trips
     * 
     * @param itemView
     *            a view for the individual item in the trip list
     * @param tripId
     *            the ID of the trip the list item represents
     */
    protected void setupTripItemView(View itemView, final int tripId) {
	// Hook on the "next" view
	itemView.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		launchTripView(tripId);
	    }
	});

    }

    /**
     * Initiates the display of the trip represented by the caller
     * 
     * @param tripId
     *            the ID of the trip to display
     */
    protected void launchTripView(int tripId) {
	final Handler handler = new Handler();
	final ProgressDialog progressDialog = new ProgressDialog(this, R.style.DefaultProgressDialogTheme);

	progressDialog.setMessage(getString(R.string.loading));
	progressDialog.setCancelable(true);

	// Set on the UI thread by the cancel listeners and read on the worker or callback thread, so
	// it must be thread-safe.
	final AtomicBoolean canceled = new AtomicBoolean(false);
	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    @Override
	    public void onCancel(DialogInterface dialog) {
		canceled.set(true);
		progressDialog.dismiss();
	    }
	});

	// Create a dialog to help the user understand that their request to view the
	// trip is being processed
	progressDialog.show();

	// The anonymous Thread and callbacks below capture this final copy of the id.
	final int finalTripId = tripId;

	// Trip lookup and download run off the UI thread. Every dialog change is posted back through
	// the handler created on the UI thread.
	new Thread() {

	    @Override
	    public void run() {
		// Only a found trip leads to a result.
		Trip trip = sqliteTM.retrieveTrip(null, finalTripId, true);
		if (trip != null) {

		    // Note that the trip may be remote and needs to be retrieved first
		    // As part of that retrieval it needs to be transformed into type local
		    if (trip.getFlag(10)) {
			// Launch the "get trip" call back and provide a callback handler in
			// turn
			CallbackHandler getTripCallbackHandler = new CallbackHandler() {
			    @Override
			    public boolean callbackAction(final Object object, String requestType) {
				// If this is a trip callback (success) return the picked trip
				if (object instanceof Trip) {
				    // A result is returned only if the user has not cancelled. The wait dialog is
				    // dismissed in either case.
				    if (canceled.get() == false) {
					Intent intent = new Intent();
					intent.putExtra("tripId", finalTripId);
					
					setResult(2, intent);
					finish();
				    }

				    // Remove the wait dialog
				    handler.post(new Runnable() {
					@Override
					public void run() {
					    progressDialog.dismiss();
					}
				    });
				} else if (object instanceof WelvavexException) {
				    // Otherwise if this is an error (welvavex exception) then display the
				    // exception message
				    ((WelvavexException) object).printStackTrace();
				    // The error message is shown on the UI thread, after the wait dialog is gone.
				    handler.post(new Runnable() {
					@Override
					public void run() {
					    progressDialog.dismiss();
					    showDialog(getString(R.string.error), ((WelvavexException) object)
						    .getMessage());
					}
				    });
				} else {
				    // Take no action and just remove the wait dialog
				    handler.post(new Runnable() {
					@Override
					public void run() {
					    progressDialog.dismiss();
					}
				    });
				}
				return true;
			    }
			};

			// In order for something interactive to happen wrap this in a post
			handler.post(new Runnable() {
			    // The listener swap is posted, so a cancel that arrives before it runs only sets
			    // the flag. The download then continues, but its result is dropped.
			    @Override
			    public void run() {
				// replace the wait cancel so that it knows how to cancel a get trip
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				    @Override
				    public void onCancel(DialogInterface dialog) {
					progressDialog.dismiss();
					// Besides hiding the dialog, cancelling here also stops the download in
					// progress.
					AndroidOnlineTripManager.getInstance().cancelGettingTrip();
					canceled.set(true);
				    }
				});
				// update the dialog message to help the user understand what is
				// happening
				progressDialog.setMessage(getString(R.string.downloading));
			    }
			});

			// The download is keyed by server id. The local id is what gets returned to the caller
			// on success.
			AndroidOnlineTripManager.getInstance().getTrip(getTripCallbackHandler, trip.getServerId(), true,
				finalTripId);

		    } else {
			// A trip that is already local is returned at once without downloading.
			if (canceled.get() == false) {
			    Intent intent = new Intent();
			    intent.putExtra("tripId", finalTripId);
			    
			    setResult(2, intent);
			    finish();
			}
			// Remove the wait dialog
			handler.post(new Runnable() {
			    @Override
			    public void run() {
				progressDialog.dismiss();
			    }
			});
		    }
		} else {
		    // No trip, no result: only the wait dialog goes
		    handler.post(new Runnable() {
			@Override
			public void run() {
			    progressDialog.dismiss();
			}
		    });
		}
	    }
	}.start();

    }

    /**
     * Deactivates the cursor so the system knows we are done with the cursor "for now".
     */
    @Override
    public void onPause() {
	super.onPause();
	if (myTripsCursor != null) {
	    // The cursor can be null if onPause runs before setupListView has assigned it.
	    myTripsCursor.deactivate();
	}
    }

    /**
     * Requeries the cursor to refresh the data.
     */
    @Override
    public void onResume() {
	super.onResume();
	// The cursor is assigned in onCreate, which runs before the first onResume.
	myTripsCursor.requery();
    }

    @Override
    public void onDestroy() {
	myTripsCursor.close();
	super.onDestroy();
    }
    
    /**
     * Displays the list of trips that the current user owns.
     */
    private void setupListView() {
	// Setup the cursor to retrieve trips by the currently logged in user
	lastUserId = ConfigurationManager.userId.get();
	// Lists only the logged-in user's trips, newest first ("timestamp", descending). The user id
	// is narrowed to int for the query.
	myTripsCursor = sqliteTM.getAllTripsByTypeCursorForCabelas((int) lastUserId, sortField, sortAsc, false);

	// An empty result shows the no-trips message and sets no adapter, so the list has no rows to
	// pick.
	if (myTripsCursor.getCount() == 0) {
	    noTripsView.setVisibility(View.VISIBLE);
	} else {
	    noTripsView.setVisibility(View.GONE);
	    // getView is overridden and inflates list_item_pick_trip, so the from/to mapping below is
	    // not what fills the row.
	    SimpleCursorAdapter tripAdapter = new SimpleCursorAdapter(this, R.layout.list_item_mytrip, myTripsCursor,
		    new String[] { "name", "timestamp" }, new int[] { R.id.tripName, R.id.tripDate }) {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    View itemView = convertView;

		    // If there is not a reusable view then create a new view
		    if (itemView == null) {
			// Create a view from the model
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(R.layout.list_item_pick_trip, null);
		    }

		    // Populate the view with appropriate data for the specific entry
		    myTripsCursor.moveToPosition(position);

		    // Retrieve the trip identifier
		    int tripId = myTripsCursor.getInt(myTripsCursor.getColumnIndex("_id"));

		    // Retrieve the trip name and set it in the title
		    String tripName = myTripsCursor.getString(myTripsCursor.getColumnIndex("name"));
		    TextView tripNameText = (TextView) itemView.findViewById(R.id.tripName);
		    tripNameText.setText(tripName);

		    // Update the trip status
		    if (getLoginManager().isUserLoggedIn()) {
			ImageView downloadedStatusIcon = (ImageView) itemView.findViewById(R.id.statusImage);
			Flags flags = new Flags(myTripsCursor.getInt(myTripsCursor.getColumnIndex("flags")));
			boolean tripNeedsDownload = flags.getFlag(10);
			int numTripNestedObjects = 0;
			if (tripNeedsDownload) {
			    downloadedStatusIcon.setImageResource(R.drawable.trip_sync_icon_headers);
			} else if (sqliteTM.isDirty(tripId)) {
			    numTripNestedObjects = sqliteTM.retrieveTripNestedObjCount(tripId);
			    // A dirty trip with up to 19600 nested objects shows the dirty icon. At 19601 or
			    // more it shows sync_impossible.
			    if (numTripNestedObjects <= 19600) {
				downloadedStatusIcon.setImageResource(R.drawable.trip_sync_icon_dirty);
			    } else {
				downloadedStatusIcon.setImageResource(R.drawable.sync_impossible);
			    }
			} else {
			    downloadedStatusIcon.setImageResource(R.drawable.trip_sync_icon_ok);
			}
			downloadedStatusIcon.setVisibility(View.VISIBLE);
		    }

		    // Retrieve the date and set it on the view

		    String tripDateStr = myTripsCursor.getString(myTripsCursor.getColumnIndex("timestamp"));
		    // The timestamp column is read as text and parsed; a non-numeric value throws
		    // NumberFormatException.
		    long tripDateNumer = Long.parseLong(tripDateStr);
		    DateTime tripDateTime = new DateTime(tripDateNumer);
		    TextView tripDateText = (TextView) itemView.findViewById(R.id.tripDate);
		    tripDateText.setText(tripDateTime.getDateOnlyString());

		    // Hook on the click handler for this row
		    setupTripItemView(itemView, tripId);

		    return itemView;
		}
	    };
	    tripListView.setAdapter(tripAdapter);
	}
    }
    
    
}
