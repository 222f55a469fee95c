/*
 * Shows the signed-in user's trips in a list backed by a database cursor, with a per-row popup of
 * trip actions and a sync status line. onActivityCreated binds the views, builds the cursor
 * adapter and shows the sync status, while refreshTripList replaces the cursor whenever sort,
 * filter or data change and onPause/onResume deactivate and requery it. Row taps and popup items
 * open, edit, delete, upload, share, export or fetch maps for a trip, and many of them are refused
 * while a sync or trip save is running. Edit and delete results come back through
 * onActivityResult, which reads the trip id that showActionBar stored in currentTripId, so that
 * field must be set before those dialogs open.
 */
package com.welvavex.mobile.android.fragments;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.OutdoorsBaseActivity;
import com.welvavex.mobile.android.TrackingBaseActivity;
import com.welvavex.mobile.android.WelvavexFragment;
import com.welvavex.mobile.android.UtilBarBaseActivity;
import com.welvavex.outdoors.backpacker.dialogs.DialogTripEdit;
import com.welvavex.mobile.android.dialogs.LoginRequiredDialog;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.Flags;
import com.welvavex.outdoors.backpacker.android.BackpackerApplication;
import com.welvavex.outdoors.backpacker.android.TripReviewActivity;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.restapi.GetSecretLink;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

public class MyTripListFragment extends WelvavexFragment {
	/**
	 * Sort settings are passed to getMyTrips on every refresh, so the list starts ordered by the
	 * timestamp column descending; the setters below take effect only at the next refresh, for
	 * example via refreshTripListSort.
	 */
	protected String sortField = "timestamp";
	protected boolean sortAsc = false;
	/**
	 * Owned by this fragment: refreshTripList replaces it, closeCursor and refreshTripListSort
	 * close it, and getView reads rows straight from this field rather than from the adapter's
	 * copy.
	 */
	protected Cursor myTripsCursor;
	
	protected ListView tripListView;
	protected TextView noTripsView;
	protected TextView syncStatusTxt;
	
	/**
	 * Set by showActionBar and read later by onActivityResult for both the edit result (request
	 * 24) and the delete confirmation (30).
	 */
	public int currentTripId;
	/**
	 * Refreshed from ConfigurationManager.userId on every requery and narrowed to int for the trip
	 * query.
	 */
	protected long lastUserId;
	protected SQLiteTripManager sqliteTM;
	protected boolean showQuickActionLabels=false;
	
	private PopupActionBar actionBar;
	
	/**
	 * Filter state handed to getTripsCursor on the next requery; storing it alone does not change
	 * the visible list.
	 */
	private Integer filteringTeamServerId = null;
    private boolean showAll;
    private boolean showOnlyMyTrips;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.my_trip_list_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tripListView = (ListView) mActivity.findViewById(R.id.trip_list_container);
		noTripsView = (TextView) mActivity.findViewById(R.id.no_trips);
		syncStatusTxt = (TextView) mActivity.findViewById(R.id.sync_status);
		sqliteTM = (SQLiteTripManager) TripManager.getInstance();
		setupListView();
		
		updateSyncStatusString();
	}
	
	/**
	 * Only stores the values; the caller must call refreshTripList or refreshTripListSort for the
	 * list to reflect them.
	 */
	public void setTripListFilter(Integer teamServerId, boolean showAll, boolean showOnlyMyTrips){
		this.filteringTeamServerId = teamServerId;
		this.showAll = showAll;
		this.showOnlyMyTrips = showOnlyMyTrips;
	}
	
	public void setShowQuickActionLabels(boolean show){
		this.showQuickActionLabels = show ;
	}
	
	/**
	 * refreshTripList runs first so myTripsCursor exists before the adapter is built; on that
	 * first call the list has no adapter yet, so no changeCursor happens. Also rerun after a share
	 * completes, which builds a fresh adapter.
	 */
	protected void setupListView(){
		refreshTripList();
		final SimpleCursorAdapter tripAdapter = new SimpleCursorAdapter(mActivity, 
				R.layout.list_item_mytrip, 
				myTripsCursor,
				new String[] { "name", "timestamp" }, 
				new int[] { R.id.tripName , R.id.tripDate }) {
			
			// Binds every row by hand instead of relying on the from/to column mapping, moving the
			// shared cursor to this position and reading _id, name, flags and timestamp from it.
			@Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // assign the view we are converting to a local variable
                View v = convertView;

                // first check to see if the view is null. if so, we have to inflate it.
                // to inflate it basically means to render, or show, the view.
                if (v == null) {
                    LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
                    v = inflater.inflate(R.layout.list_item_mytrip, null);
                }
                
                View myTripListItemView = v.findViewById(R.id.myTripListItem);
                
            	// Alternates row backgrounds by position: rows 0, 2, 4 get the light drawable and
            	// rows 1, 3, 5 the dark one.
            	if(position%2==0) myTripListItemView.setBackgroundResource(R.drawable.list_item_background_light);
            	else myTripListItemView.setBackgroundResource(R.drawable.list_item_background_dark);
                
             // the child views in each row.
                myTripsCursor.moveToPosition(position);
                final int tripId = myTripsCursor.getInt(myTripsCursor.getColumnIndex("_id"));
                String tripName = myTripsCursor.getString(myTripsCursor.getColumnIndex("name"));
                
                TextView nameText = (TextView) v.findViewById(R.id.tripName);
                nameText.setText(tripName);
                
                // Marks the row whose id equals the configured recording trip id; after the
                // recording trip is deleted that setting becomes -1.
                boolean isTripActive = ConfigurationManager.currentlyRecordingTripId.get() == tripId ;
                final ImageView tripActiveIcon = (ImageView) v.findViewById(R.id.activeImage);
                tripActiveIcon.setVisibility(isTripActive ? View.VISIBLE : View.GONE);
                
                // The sync status icon is only updated for a logged-in user; the if/else chain
                // takes the first match, so flag 15 hides the icon even when flag 10 is set or the
                // trip is dirty.
                if(mActivity.getLoginManager().isUserLoggedIn()){
	                final ImageView downloadedStatusIcon = (ImageView) v.findViewById(R.id.statusImage);
	                Flags tripFlags = new Flags(myTripsCursor.getInt(myTripsCursor.getColumnIndex("flags")));
	                downloadedStatusIcon.setVisibility(View.VISIBLE);
	            	
	            	if(tripFlags.getFlag(15)){
	            		downloadedStatusIcon.setVisibility(View.GONE);
	            	}else if(tripFlags.getFlag(10)){
	            		downloadedStatusIcon.setImageResource(R.drawable.trip_sync_icon_headers);
	            	}else if(sqliteTM.isDirty(tripId) ){
	            		// trips with too many nested objects cannot be synced
	            		if((sqliteTM.retrieveTripNestedObjCount(tripId)>19600))
	            			downloadedStatusIcon.setImageResource(R.drawable.sync_impossible);
	            		else
	            			downloadedStatusIcon.setImageResource(R.drawable.trip_sync_icon_dirty);
	            	}else{
	            		downloadedStatusIcon.setImageResource(R.drawable.trip_sync_icon_ok);
	            	}
                }
            	
                // The timestamp column is read as a string and parsed; a non-numeric value would
                // throw NumberFormatException out of getView.
                long ts = Long.parseLong(myTripsCursor.getString(myTripsCursor.getColumnIndex("timestamp")));
                TextView dateText = (TextView) v.findViewById(R.id.tripDate);
                dateText.setText(new DateTime(ts).getDateOnlyString());
                
                // Overridable hook that fills the media indicators for this row.
                setupAdditionalInfo(tripId,v);
                
                ImageButton btn = (ImageButton) v.findViewById(R.id.quickActionButton);
                // Listeners are recreated on every bind so the captured tripId always matches the
                // row currently shown, even when a recycled view is reused for another position.
                btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						showActionBar(arg0, tripId);
					}
				});
                
                v.setOnClickListener( new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Opening a trip is blocked while a sync or trip save is in progress; the
						// user only gets a wait toast.
						if(!AndroidOnlineTripManager.getInstance().isSyncing() && !AndroidOnlineTripManager.getInstance().isSavingTrip()){
							getTripAndLaunch(tripId, false);
						}else{
							displaySyncInProgressAlert();
						}
					}
                	
                });
                
                return v;

            }
		};
		
		tripListView.setAdapter(tripAdapter);

	}
	
	/**
	 * Runs three getMediaCount queries per row, one each for photo, video and audio, and switches
	 * each icon on when its count is above zero.
	 */
	protected void setupAdditionalInfo(int tripId, View tripView){
				
		ImageView photo = (ImageView) tripView.findViewById(R.id.photoImage);
		ImageView video = (ImageView) tripView.findViewById(R.id.videoImage);
		ImageView audio = (ImageView) tripView.findViewById(R.id.audioImage);
		
		if(((SQLiteTripManager) TripManager.getInstance()).getMediaCount(tripId, Media.TYPE_PHOTO)>0)
			photo.setImageResource(R.drawable.icon_photo_small_on);
		else
			photo.setImageResource(R.drawable.icon_photo_small_off);
		
		if(((SQLiteTripManager) TripManager.getInstance()).getMediaCount(tripId, Media.TYPE_VIDEO)>0)
			video.setImageResource(R.drawable.icon_video_small_on);
		else
			video.setImageResource(R.drawable.icon_video_small_off);
		
		if(((SQLiteTripManager) TripManager.getInstance()).getMediaCount(tripId, Media.TYPE_AUDIO)>0)
			audio.setImageResource(R.drawable.icon_audio_small_on);
		else
			audio.setImageResource(R.drawable.icon_audio_small_off);
	}
	
	
	/**
	 * While syncing shows the progress bar and the syncing text; otherwise builds "last sync date
	 * time" plus a second line about backed-up trips, or passes null when the stored time is
	 * Integer.MIN_VALUE, which hides the text.
	 */
	public void updateSyncStatusString(){
		if(AndroidOnlineTripManager.getInstance().isSyncing()){
			showSyncProgress(true);
			setSyncStatus(getString(R.string.syncing));
		}else{
			showSyncProgress(false);
			String syncStatus = null;
			long lastSyncedTime = ConfigurationManager.lastSyncedDateTime.get();
			if(lastSyncedTime!=Integer.MIN_VALUE){
		        	syncStatus = getString(R.string.lastSync);
		        	
		        	DateTime dt = new DateTime(lastSyncedTime);
		        	
		        	syncStatus += " "+ dt.getDate(true) + " " + dt.getThisTimeOfDay(true) + "\n" + getString(R.string.trips_backup);
		     }
			setSyncStatus(syncStatus);			
		}
	}
	
	public void showSyncProgress(boolean show){
		mActivity.findViewById(R.id.sync_progressBar).setVisibility((show ? View.VISIBLE : View.INVISIBLE));
	}
	
	/**
	 * A null status hides the view with INVISIBLE rather than GONE, so the status area keeps its
	 * space in the layout.
	 */
	public void setSyncStatus(String syncStatus){
		if(syncStatus==null){
			syncStatusTxt.setText(null);
			syncStatusTxt.setVisibility(View.INVISIBLE);
		}else{
			syncStatusTxt.setText(syncStatus);
			syncStatusTxt.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		if (myTripsCursor != null) {
			myTripsCursor.deactivate();
		}
	}
	
	@Override
	public void onResume(){
		// Requeries so trips changed by other screens, for example after an edit or sync, show on
		// return.
		super.onResume();
		refreshTripList();		
	}
	
	/**
	 * Closes without clearing the field, so a later refreshTripList takes its else branch and
	 * closes this cursor again before requerying.
	 */
	public void closeCursor(){
		if (myTripsCursor != null) {
			myTripsCursor.close();
		}
	}
	
	/**
	 * Nulling the field sends refreshTripList down its first branch; either way the list is
	 * requeried with the current sortField and sortAsc.
	 */
	public void refreshTripListSort(){
		if (myTripsCursor != null) {
			myTripsCursor.close();
		}
		
		myTripsCursor = null;
		refreshTripList();
	}
	
	
	/**
	 * Both branches requery with the current user, sort and filter and hand the new cursor to the
	 * adapter when one exists; changeCursor also closes the adapter's previous cursor. An empty
	 * result shows the no-trips text.
	 */
	public void refreshTripList(){
		if (myTripsCursor == null) {
			lastUserId = ConfigurationManager.userId.get();
			myTripsCursor = getTripsCursor((int)lastUserId,sortField, sortAsc, filteringTeamServerId, showAll, showOnlyMyTrips);
			if (tripListView != null && tripListView.getAdapter()!=null)
				((SimpleCursorAdapter) tripListView.getAdapter()).changeCursor(myTripsCursor);
		} else {
			myTripsCursor.close();
			lastUserId = ConfigurationManager.userId.get();
			myTripsCursor = getTripsCursor((int)lastUserId,sortField, sortAsc, filteringTeamServerId, showAll, showOnlyMyTrips);
			
			if (tripListView != null && tripListView.getAdapter()!=null)
				((SimpleCursorAdapter) tripListView.getAdapter()).changeCursor(myTripsCursor);
		}
		
		if (noTripsView != null) {
			noTripsView.setVisibility(myTripsCursor.getCount() == 0 ? View.VISIBLE
					: View.GONE);
		}
		
	}
	
	/**
	 * Dismisses any open popup first so only one is on screen, and records the trip id before
	 * items are added because later results depend on it.
	 */
	protected void showActionBar(View anchor, final int tripId){
		
		if(actionBar!=null) actionBar.dismiss();
		
		actionBar = new PopupActionBar(anchor);

		currentTripId = tripId;
			
		addActionItems(actionBar, tripId);
		
		actionBar.show(getView());
	}
	
	/**
	 * Adds items in this order: edit, view, delete, upload, share, get maps, secret link and
	 * export; delete, upload and secret link are conditional, and text labels appear only when
	 * showQuickActionLabels is true.
	 */
	protected void addActionItems(PopupActionBar actionBar, final int tripId) {
		ActionBarItem item;
		
		/**
		 * Edit trip button.
		 */
		item = new ActionBarItem(R.drawable.icon_trip_edit, showQuickActionLabels ? getString(R.string.action_edit) : null, new ActionBarItem.ItemAction() {

			@Override
			public void action(PopupActionBar pab) {
				
				if(!AndroidOnlineTripManager.getInstance().isSyncing() && !AndroidOnlineTripManager.getInstance().isSavingTrip()){
					Intent i = new Intent(mActivity, DialogTripEdit.class);
					i.putExtra("tripId", tripId);
					// Request code 24 is handled by the first case in onActivityResult, which
					// applies the returned fields to the trip in currentTripId.
					startActivityForResult(i, 24);
				}else{
					displaySyncInProgressAlert();
				}
				pab.dismiss();			
			}
			
		});
		actionBar.addActionItem(item);

		item = new ActionBarItem(R.drawable.icon_trip_view, showQuickActionLabels ? getString(R.string.action_view) : null, new ActionBarItem.ItemAction() {

			@Override
			public void action(PopupActionBar pab) {
				
				if(!AndroidOnlineTripManager.getInstance().isSyncing() && !AndroidOnlineTripManager.getInstance().isSavingTrip()){
					getTripAndLaunch(tripId, false);
				}else{
					displaySyncInProgressAlert();
				}
				pab.dismiss();
			}
			
		});
		actionBar.addActionItem(item);

		// The delete item is left out for the trip that is currently recording.
		if (getBaseApplication().getRecordingTrip() == null
				|| getBaseApplication().getRecordingTrip().getId() != tripId) {
			item = new ActionBarItem(R.drawable.icon_trip_delete, showQuickActionLabels ? getString(R.string.action_delete) : null, new ActionBarItem.ItemAction() {

				@Override
				public void action(PopupActionBar pab) {
					if(!AndroidOnlineTripManager.getInstance().isSyncing() && !AndroidOnlineTripManager.getInstance().isSavingTrip()){
						((OutdoorsBaseActivity)mActivity).showAlertDialog(MyTripListFragment.this,
								30,
								R.string.confirm_delete,
								getString(R.string.action_confirm_deletion),
								R.string.action_delete,R.string.cancel);
					}else{
						displaySyncInProgressAlert();
					}
					pab.dismiss();
				}
				
			});
			actionBar.addActionItem(item);
		}

		addUploadItem(actionBar, tripId);
		
		addFacebookItem(actionBar, tripId);
		
		item = new ActionBarItem(R.drawable.icon_getmaps,
							 showQuickActionLabels ? getString(R.string.action_getmaps) : null,
							 new ActionBarItem.ItemAction() {

			@Override
			public void action(PopupActionBar pab) {
				if(!AndroidOnlineTripManager.getInstance().isSyncing() && !AndroidOnlineTripManager.getInstance().isSavingTrip()){
					getTripAndLaunch(tripId, true);
				}else{
					displaySyncInProgressAlert();
				}
				pab.dismiss();
			}
			
		});
		actionBar.addActionItem(item);
		
		// The secret link item is only added outside the TNP app and only for trips that have a
		// server id; -1 means the trip has none.
		if(!mActivity.isTNPApp()){
			final ClipboardManager clipboard = (ClipboardManager)mActivity.getSystemService(Service.CLIPBOARD_SERVICE); 
			final int serverId = sqliteTM.getTripServerIdByLocalId(tripId);
			
			if(serverId!=-1){
				item = new ActionBarItem(R.drawable.icon_trip_secret, null, new ActionBarItem.ItemAction() {
	
					@Override
					public void action(final PopupActionBar pab) {						
						pab.dismiss();
						// Runs the request asynchronously; on success the returned link is copied
						// to the clipboard as plain text, and on failure only a toast is shown.
						new GetSecretLink(new RestAPISuccessFailureListener() {
							
							@Override
							public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
								ClipData clip = ClipData.newPlainText(getString(R.string.secret_link), ((GetSecretLink) method).getSecretLink());
								clipboard.setPrimaryClip(clip);
								mActivity.showToast(R.string.secret_link_copied);
								return;
							}
							
							@Override
							public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
								mActivity.showToast(R.string.secret_link_failed);
								return;
							}
						},serverId).execute();
					}
				});
	
				actionBar.addActionItem(item);
			}
		}
		
		item = new ActionBarItem(R.drawable.icon_getgpx, showQuickActionLabels ? getString(R.string.action_export) : null, new ActionBarItem.ItemAction() {
			
			@Override
			public void action(PopupActionBar pab) {
				pab.dismiss();
				// Exports without the sync guard: writes the trip's GPX text to the GPX folder as
				// the encoded trip name plus ".gpx", overwriting through writeToFile, and records
				// the file in the imported trips table. Any exception, including a null trip, ends
				// in the export_failed toast.
				Trip trip = sqliteTM.retrieveTrip(null, tripId, false);
				try{
					String fileName =  Utils.Files.encodeFilename(trip.getName()) + ".gpx";
					File gpxFolder = Utils.Files.getGpxFolder();
					File gpxFile = new File(gpxFolder, fileName);
					
		    		InputStream is = new ByteArrayInputStream(trip.toGPX(true).getBytes());
		    		Utils.Files.writeToFile(gpxFile, is, true);

		    		SQLiteTripManager tm = ((SQLiteTripManager) TripManager.getInstance());
		    		tm.insertToImportedTripsTable(gpxFile, trip.getId());
		    		
		        	mActivity.showToast(getString(R.string.export_successful,fileName,gpxFolder.getPath()));			
		        	
				}catch(Exception e){
		        	mActivity.showToast(R.string.export_failed);
		        	e.printStackTrace();
				}
				return;
			}
		});
		actionBar.addActionItem(item);
		
	}

	/**
	 * When the app is not logged in to the sharing service this only starts that login and
	 * returns, so the user has to choose share again afterwards.
	 */
	private void shareTripWithFacebook(
			final Trip tripToShare) {
		//if we are not logged in, log in. 
		if( !((OutdoorsApplication) mActivity.getApplication()).isLoggedInToFacebook() ){
			((OutdoorsApplication)mActivity.getApplication()).loginToFacebook(mActivity);
		}else{
			new AlertDialog.Builder(mActivity)
		    .setMessage(getString(R.string.action_post_facebook))
		    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
		    {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	/*
		        	 * the trip must be uploaded before it can be posted
		        	 */
		        	if(!tripToShare.getFlag(0)){
    					((UtilBarBaseActivity)mActivity).showDialog(R.string.error, R.string.error_not_uploaded);
    					
    					return;
    				}
		        	
		        	mActivity.showProgressDialog(R.string.working);
		        	// Flag 6 is set on the trip object before it is handed to shareTrip.
		        	tripToShare.setFlag(6, true);
		        	CallbackHandler shareTripCallbackHandler = new CallbackHandler(){
		        		@Override
		        		public boolean callbackAction(Object error, String optionalParam) {

		        			if(error != null){
		        				if( error instanceof WelvavexException)
		        					mActivity.showToast(((WelvavexException)error).getMessage());
							else
		        					mActivity.showToast(R.string.facebook_post_failure);
		        			}else{
		        				mActivity.showToast(R.string.facebook_post_success);
		        			}
		        			mActivity.dismissProgressDialog();
		        			// The list is rebuilt through runOnUiThread so the views are touched
		        			// on the UI thread, whichever thread delivers the callback.
		        			mActivity.runOnUiThread(new Runnable(){

							@Override
							public void run() {
								setupListView();
							}
		        			});
		        			return true;
		        		}
		        	};
		        	AndroidOnlineTripManager.getInstance().shareTrip(shareTripCallbackHandler, tripToShare, true);
		        }

		    })
		    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
		    {
		        @Override
		        public void onClick(DialogInterface arg0, int arg1) {
		            // do absolutely nothing
		        }

		    })
		    .show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		Bundle extras;
		switch(requestCode) {
		

		case 24:
            if (resultCode == 2) {
            	extras = data.getExtras();
                if (extras != null) {
                	Trip tripToEdit = null;
                	int tripId = currentTripId ;
                	// When the edited trip is the one being recorded, the app's live recording
                	// object is changed and saved instead of a fresh copy from the database, so
                	// the recording keeps the new name and details.
                	if( getBaseApplication().getRecordingTrip() != null && getBaseApplication().getRecordingTrip().getId() == tripId ){
                		tripToEdit = getBaseApplication().getRecordingTrip();
                	}else{
                		tripToEdit = sqliteTM.retrieveTrip(null, tripId, true);
                	}
                	tripToEdit.setName(extras.getString("tripName"),true);
                	tripToEdit.setDescription(extras.getString("tripDesc"),true);
                	tripToEdit.setSummary(extras.getString("tripSummary"), true);
                	tripToEdit.setTrailHead(extras.getString("tripTrailHead"), true);
                	TripManager.getInstance().saveTrip(tripToEdit);
                	refreshTripList();
                }
            }
            break;
		case 30:
			if (resultCode == 2) {
				// Before deleting, an active guide trip with this id is reset, or a recording trip
				// with this id is closed and the recording settings are cleared, so nothing keeps
				// using the removed trip.
				final int tripId = currentTripId;
				final Trip tripToDelete = sqliteTM.retrieveTrip(null, tripId, false);
				OutdoorsApplication app = (OutdoorsApplication)getBaseApplication();
				if ( app.guideTrip() != null && app.guideTrip().getId() == tripId ){
					app.resetGuideTrip();
				}else if( app.tripActive() && tripId == app.getRecordingTrip().getId() ){
					app.closeTrip();
					ConfigurationManager.currentlyRecordingTripId.set(-1);
	    			ConfigurationManager.currentlyRecordingTripPaused.set(false);
				}
				int tripServerId = ((SQLiteTripManager)TripManager.getInstance()).getTripServerIdByLocalId(tripId);
				
				// trips known to the server are marked for deletion and removed by the sync
				if(tripServerId!=-1 && !(tripToDelete.getFlag(15))){
					tripToDelete.setToDelete(true);
					sqliteTM.updateTrip(tripToDelete, true);				
					// The revision number is written alongside the delete mark before a sync is
					// started, unless a trip save is already running.
					sqliteTM.updateTripRevisionNum(tripToDelete.getId(), tripToDelete.getRevisionNumber());
					
					if(!AndroidOnlineTripManager.getInstance().isSavingTrip()){
						((TrackingBaseActivity)mActivity).startSyncingTrips(true);
					}
				}else{
					mActivity.showProgressDialog(R.string.loading);
					// Created on the thread running onActivityResult, so the refresh posted below
					// runs there and not on the worker thread.
					final Handler handler = new Handler();
					(new Thread(){

						@Override
						public void run() {
							if( ConfigurationManager.deleteMediaOnTripDelete.get() ){
								// The lock number from readLock is passed back to readUnlock in
								// finally, so the lock is released even if deleting a media file
								// throws.
								int lockNum = tripToDelete.readLock();
								try{
									for(int i = 0; i < tripToDelete.getPoints().size(); i++){
										PointOfInterest poi = tripToDelete.getPoints().elementAt(i);
										if( poi.getMedia() != null ){
											MediaManager.deleteMediaData(mActivity, poi.getMedia());
										}
									}
								}finally{
									tripToDelete.readUnlock(lockNum);
								}
							}
							((SQLiteTripManager)TripManager.getInstance()).deleteTrip(tripId);
							// The list refresh and progress dismissal are posted as soon as the
							// database row is gone; the map pack cleanup that follows runs
							// afterwards on the worker thread.
							handler.post(new Runnable(){

								@Override
								public void run() {
									refreshTripList();
									mActivity.dismissProgressDialog();
								}
								
							});

							MapPackManager mapPackManager = ((BackpackerApplication)mActivity.getApplication()).getMapPackManager();
							if( mapPackManager != null ){
								mapPackManager.deleteMapPackForTrip(tripId, null);
							}
						}
						
					}).start();
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Chooses one of four share icons from flag 13 and whether the app is logged in to the sharing
	 * service; the item requires an app login first and shares only after a successful
	 * LoginRequiredDialog.
	 */
	protected void addFacebookItem(PopupActionBar actionBar, final int tripId){
		int ficon;
		final Trip trip = sqliteTM.retrieveTrip(null, tripId, true);
		if(trip.getFlag(13)){
			if(((OutdoorsApplication) mActivity.getApplication()).isLoggedInToFacebook()){
				ficon = R.drawable.icon_facebook_checked;
			}else{
				ficon = R.drawable.icon_facebook_checked_disabled;
			}
		}else{
			if(((OutdoorsApplication) mActivity.getApplication()).isLoggedInToFacebook())
				ficon  = R.drawable.icon_facebook_unchecked;
			else
				ficon  = R.drawable.icon_facebook_unchecked_disabled;
		}
		ActionBarItem item = new ActionBarItem(ficon, null, new ActionBarItem.ItemAction() {

			@Override
			public void action(PopupActionBar pab) {
				pab.dismiss();			//dismiss this dialog when this action is clicked.
				if( !LoginManager.getInstance().isUserLoggedIn() ){
						LoginRequiredDialog loginRequiredDialog = new LoginRequiredDialog(mActivity, LoginManager.getInstance(), new SuccessFailListener(){

							@Override
							public void success(Object successfulItem) {
								shareTripWithFacebook(trip);
							}

							@Override
							public void failure(Object failureItem, String details) {
								//we do nothing.
							}
						});

						loginRequiredDialog.show();
			        }else{
			        	shareTripWithFacebook(trip);
				}
			}
		});

		actionBar.addActionItem(item);
	}
	
	/**
	 * Adds the upload item only when flag 15 is clear and flag 11 is set; flag 10 selects the "on"
	 * icon and makes the action show a partial upload error instead of uploading.
	 */
	private void addUploadItem(PopupActionBar actionBar, final int tripId){
		int icon_upload_id;
		
		final Trip trip = ((SQLiteTripManager)TripManager.getInstance()).retrieveTrip(null, tripId, false);
		
		if(!trip.getFlag(15) && trip.getFlag(11)){
			if(trip.getFlag(10))
				icon_upload_id = R.drawable.icon_trip_upload_on;
			else
				icon_upload_id = R.drawable.icon_trip_upload;
			
			
			ActionBarItem item = new ActionBarItem(icon_upload_id, showQuickActionLabels ? getString(R.string.action_upload): null, new ActionBarItem.ItemAction() {
	
				@Override
				public void action(PopupActionBar pab) {
					pab.dismiss();			//dismiss this dialog when this action is clicked.
					if(!AndroidOnlineTripManager.getInstance().isSyncing() && !AndroidOnlineTripManager.getInstance().isSavingTrip()){
						if(trip.getFlag(10)){
							Toast.makeText(mActivity, getString(R.string.error_partial_trip_upload), Toast.LENGTH_LONG).show();
						}else{
							// Clearing flag 11 and saving the trip before starting the sync is
							// what queues it for upload; the item then no longer appears for this
							// trip.
							trip.setFlag(11, false);
							((SQLiteTripManager)TripManager.getInstance()).updateTrip(trip, true);
							((TrackingBaseActivity)mActivity).startSyncingTrips(true);
						}
					}else{
						displaySyncInProgressAlert();
					}
				}
				
			});
			
			actionBar.addActionItem(item);
		}
	}
	
	/**
	 * Overridable query hook; this version returns getMyTrips for the given user, sort and team
	 * id, with false as its fourth argument.
	 */
	protected Cursor getTripsCursor(int lastUserId, String sortField, boolean sortAsc, Integer filteringTeamServerId, boolean showAll, boolean showOnlyMyTrips){
		
		return ((SQLiteTripManager)TripManager.getInstance()).getMyTrips(lastUserId, sortField, sortAsc, false, filteringTeamServerId);

	}
	
	
	/*
	 * Loads the trip in the background, fetching the full trip from the server
	 * first if only its header is on the device, then opens it.
	 */
	protected void getTripAndLaunch(final int tripId, final boolean createMapPack){
		// Resets the shared cancel flag before showing a cancellable progress dialog, then loads
		// the trip on a new thread; a null trip just closes the dialog.
		cancelled = false;
		mActivity.showProgressDialog(R.string.loading, new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				cancelled = true;
			}
			
		}, false);
				
		(new Thread( new Runnable(){
			@Override
			public void run() {
				final Trip trip = sqliteTM.retrieveTrip(null, tripId, true);
				if(trip!=null){
					// Flag 10 sends the trip through AndroidOnlineTripManager.getTrip by its
					// server id before launching; otherwise it is launched straight from the local
					// copy.
					if(trip.getFlag(10)){
						
						
						CallbackHandler getTripCallbackHandler = new CallbackHandler(){
							
				    		@Override
				    		public boolean callbackAction(Object returnData, String optionalParam){
				    			// On a WelvavexException the message is shown and nothing is
				    			// launched.
				    			if(returnData instanceof WelvavexException){
				    				((WelvavexException) returnData).printStackTrace();
				    				mActivity.showToast(((WelvavexException)returnData).getMessage());
				    				mActivity.dismissProgressDialog();
				    			}else if(cancelled) {
				    				// A cancelled load returns without launching or dismissing
				    				// anything, since cancelling has already closed the dialog.
				    				return true;
				    			}else{
				    				if(createMapPack)
				    					getBaseApplication().openMapCacheTool(mActivity,trip.getId());
				    				else
				    					launchTripView(trip.getId());
				    				mActivity.dismissProgressDialog();
				    			}
				    			return true;
				    		}
				    	};
				    	AndroidOnlineTripManager.getInstance().getTrip(getTripCallbackHandler, trip.getServerId(), true,tripId);
					
					}else{
						// With createMapPack the map cache tool is opened instead of the trip
						// view; a cancel checked at this point prevents either launch.
						if(createMapPack && !cancelled)
	    					getBaseApplication().openMapCacheTool(mActivity,trip.getId());
	    				else if(!cancelled)
	    					launchTripView(trip.getId());
	    				mActivity.dismissProgressDialog();
					}
				}else{
					mActivity.dismissProgressDialog();
				}
			}

		})).start();

	}
	
	/**
	 * Starts whichever activity getTripViewClass returns, passing the local trip id as the
	 * "tripId" extra.
	 */
	protected void launchTripView(int id){
		Intent i = new Intent(mActivity, getTripViewClass());
		i.putExtra("tripId",id);
		startActivity(i);
	}
	
	private void displaySyncInProgressAlert(){
		mActivity.showToast(R.string.sync_notification_wait);
	}
	
	/**
	 * Shared between the progress dialog's cancel listener on the UI thread and the loader thread
	 * in getTripAndLaunch.
	 */
	private boolean cancelled;
	
	public interface ActionSelectedListener {
		public void showProgress();
		public void dismissProgress();
	}
	
	
	public String getSortField() {
		return sortField;
	}
	
	public void setSortField(String sortField) {
		this.sortField = sortField;
	}
	
	public boolean isSortAsc() {
		return sortAsc;
	}
	
	public void setSortAsc(boolean sortAsc) {
		this.sortAsc = sortAsc;
	}
	
	/**
	 * Overridable hook choosing the activity used to open a trip; this version returns
	 * TripReviewActivity.
	 */
	protected Class getTripViewClass(){
    	return TripReviewActivity.class;
    }
}
