/*
 * Base activity that the tool screens extend to record trips and to mark waypoints, including
 * waypoints that carry a photo, video or audio clip. It also edits and deletes points, tracks and
 * routes, and starts trip syncing. User actions either open managed dialogs by numeric id, through
 * showDialog and onCreateDialog, or start child activities with startActivityForResult.
 * onActivityResult then dispatches on the same request codes to create trips, save points and
 * resume recording. Between those steps the work in progress lives in protected fields: activePoi,
 * activeTrip, activeTrack, selectedRoute, currentEditPosition and the shouldStartTracking and
 * shouldCreateWaypoint flags. Part of it is saved to and restored from the instance-state bundle.
 * Changes are written through the trip manager, and the fragment tagged toolfragment is then told
 * to refresh.
 */
package com.welvavex.mobile.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.dialogs.ActionMenuDialogFragment;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.dialogs.DialogMediaPositionPrompt;
import com.welvavex.mobile.android.dialogs.DialogPositionPrompt;
import com.welvavex.mobile.android.dialogs.ForwardGeocodingDialog;
import com.welvavex.mobile.android.dialogs.InfoDialogFragment;
import com.welvavex.mobile.android.dialogs.ToolJumpDialog;
import com.welvavex.mobile.android.file.FileUtils;
import com.welvavex.mobile.android.fragment.OutdoorsFragment;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.android.inapp.SQLitePurchaseManager;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.map.OverlayItem;
import com.welvavex.mobile.android.map.overlays.PopupMapInfo;
import com.welvavex.mobile.android.media.GalleryActivity;
import com.welvavex.mobile.android.media.IMediaViewer;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.android.AndroidWeatherManager;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;
import com.welvavex.outdoors.gpsapp.weather.CurrentWeather;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;

/**
 * Base activity providing the shared tracking, waypoint, media and trip
 * handling for the tool activities.
 */
public abstract class TrackingBaseActivity extends OutdoorsBaseActivity implements IMediaViewer {
    // Pre-condition definitions
    private static final String URI                      = "com.welvavex.mobile.android.media.URI";
    /**
     * Precondition codes compared with ToolJumpDialog.getPrecondition() in the jump dialog's
     * dismiss listener. The login and map caching access checks there use these constants to
     * decide whether a jump runs at once or waits.
     */
    protected static final int  PRECONDITION_LOGIN            = 1;
    protected static final int  PRECONDITION_FACEBOOK_LOGIN   = 2;
    protected static final int  PRECONDITION_MAP_CACHING_ACCESS  = 8;

    /**
     * Popup shown for the tapped POI. setActivePoi records it, and the delete button of dialog 22
     * dismisses it and sets it to null.
     */
    protected PopupMapInfo      activePopupMapInfo;
    /**
     * The point the current dialog or child activity works on. setActivePoi, markPosition, the
     * media handlers and launchAddMediaDialogPositionPrompt set it. It is read back when request
     * codes 17, 19 and 34 return, so it must outlive the child activity, which is why
     * storeCurrentEditablePoi saves it to the instance-state bundle.
     */
    protected PointOfInterest   activePoi;
    /**
     * Trip that owns activePoi, activeTrack or selectedRoute. The delete and edit handlers save
     * it. A BROADCAST_TRIP_UPDATED broadcast that names its id reloads it in place.
     */
    protected Trip              activeTrip;
    /**
     * Deferred-action flags. They are set before ensureActiveTrip may send the user to a continue
     * prompt or the create-trip dialog. They are checked and cleared once a trip exists, either in
     * ensureActiveTrip's auto-create branch or on request codes 4, 5 and 14, so the action the
     * user first asked for still runs afterwards.
     */
    protected boolean           shouldStartTracking = false;
    protected boolean           shouldCreateWaypoint = false;
    /**
     * Position captured for a new mark. getPOI consumes it and sets it to null; markPosition(null,
     * ...) uses it directly. storeWaypoint saves it under the lat, long and alt keys.
     */
    protected PointOfInterest   currentEditPosition;
    /**
     * The POI being moved on the map. markerMoveSavePosition puts it into the recording trip in
     * place of the element that has the same id.
     */
    protected PointOfInterest   currentMovablePoi;
    /**
     * Track targeted by request codes 37 (delete) and 38 (edit). Both cases read it together with
     * activeTrip.
     */
    protected Track             activeTrack;
    /**
     * Route targeted by request codes 102 (delete) and 103 (edit). Both set it back to null, or
     * only read it, once they are done.
     */
    protected Route             selectedRoute;
    /**
     * When true, the social network sync completed broadcast runs
     * ensureValidLoginAndFacebookConnection again instead of firing the pending precondition
     * handler directly.
     */
    protected boolean           ensureFacebookConnectionOnLogin;
    
    /**
     * One-shot continuation that holds the jump to perform once a login or Facebook precondition
     * is met. Every path that fires it sets it to null in the same step, so a parked jump runs at
     * most once. The REQUEST_LOGIN result also clears it when login did not succeed.
     */
    private Handler             toolPreconditionCheckHandler;    
    /**
     * Output URI prepared for a photo capture or library pick. It is kept across process death
     * under the URI key so that request codes 65 and 104 can still find the file, and it is set to
     * null after each result is handled.
     */
    protected Uri               photoUri;
    protected Bitmap			currentMediaBitmap;
    /**
     * Set after a track is deleted through request code 37. The next startTracking on a paused
     * recorder then starts recording straight away instead of asking continue or new lap, and the
     * flag is reset.
     */
    private boolean 			isCurrentTrackDeleted = false;
    /**
     * Defaults to true. When it is false, onPrepareDialog hides the edit button of POI menu dialog
     * 22, so the marker cannot be moved.
     */
    private boolean				isMarkerMove = true;
    
    
    /**
     * Listener registered with TripSyncService only while the activity is resumed. It is built
     * lazily in registerSyncHandler and set to null in unregisterSyncHandler.
     */
    protected CallbackHandler   tripSyncHandler;
    
    /**
     * Restores the edit position from the creation bundle first. It then subscribes to login
     * completion, trip updates and SD card activation checks; all three arrive in
     * broadcastReceived.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restoring here as well as in onRestoreInstanceState means currentEditPosition is already
		// back while the rest of onCreate and onStart run.
		restoreWaypoint(savedInstanceState);
		registerForLocalBroadcast("com.welvavex.mobile.android.login.LOGIN_COMPLETED");
		registerForLocalBroadcast("BROADCAST_TRIP_UPDATED");
		registerForLocalBroadcast("BROADCAST_ACTION_SDCARD_ACTIVATION_CHECKED");
	}
	
	/**
	 * The location manager unavailable broadcast is registered through the onStart variant of the
	 * helper rather than in onCreate with the other actions.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		registerForLocalBroadcastInOnStart("BROADCAST_ACTION_LEAP_LOCATION_MANAGER_HAS_BECOME_UNAVAILABLE");
		
	}
	
	/**
	 * The sync listener is added here and removed in onPause, so tripSyncFinished only reaches an
	 * activity that is in the foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();
		registerSyncHandler();
		
	}
	
    @Override
    public void onPause(){
    	super.onPause();
    	unregisterSyncHandler();    	
    }
    
    
    /**
     * Handler invoked when we receive broadcasts that are 
     * registered for.
     */
    @Override
    protected void broadcastReceived(Context context, String action, Intent intent) {
    	// Dispatches on the action string after the superclass has handled the broadcast. Each
    	// branch below acts on one action and ignores the others.
    	super.broadcastReceived(context, action, intent);
    	
    	// After a login, an existing anonymous purchase is either offered for moving to the new
    	// account or, in the TNP app, moved without asking. The offer is alert request code 89,
    	// whose positive result (2) in onActivityResult performs the move.
    	if ("com.welvavex.mobile.android.login.LOGIN_COMPLETED".equals(action)) {
			
			// check for connecting anonymous in-app purchase
			if (SQLitePurchaseManager.getInstance().anonymousPurchaseExists()) {
				if (!isTNPApp()) {
					// isFinishing keeps the alert off an activity that is closing. Subclasses can
					// suppress the offer by overriding showConnectPurchasesDialog.
					if (!isFinishing() && showConnectPurchasesDialog()) {
						showAlertDialog(89, 
								R.string.connect_purchases,
								R.string.access_purchases_everywhere_msg,
								R.string.connect,
								R.string.skip);
					}
				} else { // auto connect for TNP
					getPurchaseManager().moveAnonymousPurchasesToThisUser();
				}	
			}				
		} else if ("com.welvavex.mobile.android.synchronization.SOCIAL_NETWORK_SYNC_COMPLETED".equals(action)) {
			// When a Facebook connection is still required, the check is run again so that the
			// next missing step is prompted. Otherwise the parked jump fires and is cleared.
			if (ensureFacebookConnectionOnLogin) {
				ensureValidLoginAndFacebookConnection();
			} else if (toolPreconditionCheckHandler != null) {
				toolPreconditionCheckHandler.sendEmptyMessage(0);
				toolPreconditionCheckHandler = null;
			}
		} else if ("BROADCAST_TRIP_UPDATED".equals(action)) {       	
        	// receive trip-updated message
        	int updatedTripId = intent.getIntExtra("EXTRA_TRIP_ID", -1);
        	// Both extras default to -1 when missing, so a broadcast without a trip id never
        	// matches a loaded trip's id unless that id is -1.
        	long updateTime = intent.getLongExtra("EXTRA_UPDATE_TIME", -1);
        	// Reloads only when the broadcast names the active trip, its update timestamp differs
        	// from the loaded copy's, and the trip is not the object being recorded. The in-memory
        	// recording trip is therefore never overwritten from the database here.
        	if (activeTrip != null && activeTrip.getId() == updatedTripId 
        			&& activeTrip.getUpdateTimestamp() != updateTime 
        			&& WelvavexBaseApplication.getInstance().getRecordingTrip() != activeTrip) {
        		// refresh trip
        		((SQLiteTripManager) TripManager.getInstance()).retrieveTrip(activeTrip, updatedTripId, false);        		
        		// the reload makes new waypoints, tracks and routes: the views take them up
        		updatedTrip();
        	}
		} else if ("BROADCAST_ACTION_SDCARD_ACTIVATION_CHECKED".equals(action)) {
			// The login prompt appears only outside the TNP app, only when no user is logged in,
			// and only when showLoginDialog allows it.
			if (!isTNPApp()) { // no login/register prompt for the TNP app
				if (!getLoginManager().isUserLoggedIn()){
					if (showLoginDialog()) {
						promptLoginRegister(R.string.login_dmb_msg);
					}
				}
			}
		} else if ("BROADCAST_ACTION_LEAP_LOCATION_MANAGER_HAS_BECOME_UNAVAILABLE".equals(action)) {
			// Recording is paused before the prompt. No stops tracking, Yes resumes it, and
			// cancelling the dialog leaves it paused.
			if (getOutdoorsApplication().isRecording()) {
				pauseTracking();
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setMessage(R.string.leap_becomes_unavailable_tracking_prompt)
				      .setCancelable(true)              
				       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								stopTracking();
						}	
								}
				       )
				       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								resumeTracking();
							}	
								})
					  .setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {	
								// Take no action, let the dialog just be dismissed
							}		
					});
				     adb.show();
			}
		}
    }
   
    
    /**
     * Hook that returns true. A subclass overrides it to suppress the connect purchases alert
     * shown after login.
     */
    protected boolean showConnectPurchasesDialog() {
    	return true;
    } 
    
    /**
     * Hook that returns true. A subclass overrides it to suppress the login prompt shown after the
     * SD card activation check.
     */
    protected boolean showLoginDialog() {
    	return true;
    }
    
    /**
     * The handler is created once and reused. Every callback is passed to runOnUiThread before
     * tripSyncFinished runs, so subclasses can touch views in that method.
     */
    protected void registerSyncHandler() {
		if (tripSyncHandler == null) {
			// Create the trip sync callback handler used to asynchronously
			// handle trip syncs
			tripSyncHandler = new CallbackHandler() {
				public boolean callbackAction(final Object object, final String message) {
					runOnUiThread(new Runnable() {
						public void run() {
							tripSyncFinished(object, message);
						}
					});
					return true;
				}
			};
		}
		
		// Register for the trip sync return callback messages
		TripSyncService.registerListener(tripSyncHandler);
	}
	
	// Unregister the trip sync result handler
	protected void unregisterSyncHandler() {
		// Setting the field to null makes the next registerSyncHandler build a fresh handler
		// instead of registering the old one again.
		if (tripSyncHandler != null) {
			TripSyncService.removeListener(tripSyncHandler);
			tripSyncHandler = null;
		}
	}
    
    /** Called when the activity is destroyed */
    @Override
    protected void onDestroy() {
		
    	// Requests garbage collection and finalization twice around runFinalization, before the
    	// superclass teardown runs.
    	System.gc();
    	System.runFinalization();
    	System.gc();        
        super.onDestroy();

    }

    /**
     * Show the action menu for a trip or one of its nested objects.
     */
    protected void showActionMenuForTripOrNestedObject(Object tripOrNestedObject, Object optionalChild1,
            Object optionalChild2) {
        // Any dialog fragment already under the shared dialog tag is removed in the same
        // transaction, so only one menu or info dialog is on screen at a time.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(Constants.Fragment.Tag.dialog);
        if (prev != null) {
            ft.remove(prev);
        }
        ActionMenuDialogFragment actionMenu = ActionMenuDialogFragment.newInstance();
        actionMenu.setTripOrNestedObject(tripOrNestedObject);
        actionMenu.setChildObjects(optionalChild1, optionalChild2);
        // Starting navigation to a route point only refreshes the waypoint display and keeps this
        // activity open. Starting any goto on a whole route or track finishes this activity.
        actionMenu.setRoutePointActionSelectedListener(new ActionMenuDialogFragment.RoutePointActionSelectedListener() {
            public void onGotoStarted(RoutePoint routePointToNavigate) {
                onWaypointUpdated();
            }
        });
        actionMenu.setRouteActionSelectedListener(new ActionMenuDialogFragment.RouteActionSelectedListener() {
            public void onGotoNearestStarted(Route routeToNavigate) {
                finish();
            }

            public void onGotoEndStarted(Route routeToNavigate) {
                finish();
            }

            public void onGotoBeginningStarted(Route routeToNavigate) {
                finish();
            }
        });
        actionMenu.setTrackActionSelectedListener(new ActionMenuDialogFragment.TrackActionSelectedListener() {
            public void onGotoNearestStarted(Track trackToNavigate) {
                finish();
            }

            public void onGotoEndStarted(Track trackToNavigate) {
                finish();
            }

            public void onGotoBeginningStarted(Track trackToNavigate) {
                finish();
            }
        });
        // Committing a fragment transaction after onSaveInstanceState throws
        // IllegalStateException, so the menu is simply not shown while state is being saved.
        if (!isInvokingOnSaveInstanceState()) {
            actionMenu.show(ft, Constants.Fragment.Tag.dialog);
        }
    }

    /**
     * Show the info dialog for a trip or one of its nested objects.
     */
    protected void showTripOrNestedObjectInfoDialog(Object tripOrNestedObject, Object optionalChild1,
            Object optionalChild2) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(Constants.Fragment.Tag.dialog);
        if (prev != null) {
            ft.remove(prev);
        }
        // Unlike the action menu, the info dialog goes on the back stack, so pressing Back removes
        // it and brings back any dialog it replaced.
        ft.addToBackStack(null);
        InfoDialogFragment infoDialog = InfoDialogFragment.newInstance();
        infoDialog.setTripOrNestedObject(tripOrNestedObject);
        infoDialog.setChildObjects(optionalChild1, optionalChild2);
        if (!isInvokingOnSaveInstanceState()) {
            infoDialog.show(ft, Constants.Fragment.Tag.dialog);
        }
    }

    /**
     * Store the current edit position into the given state bundle.
     */
    protected void storeWaypoint(Bundle outState) {
        // Nothing is written when there is no edit position; restoreWaypoint detects this through
        // the absence of the lat key. Mode is stored only for a known mode, and accuracy only when
        // the precision location has one.
        if (currentEditPosition != null) {
            outState.putDouble("lat", currentEditPosition.getLatitude());
            outState.putDouble("long", currentEditPosition.getLongitude());
            outState.putInt("alt", currentEditPosition.getAltitude());
            outState.putInt("saveFlags", currentEditPosition.getSaveDirtyFlags());
            outState.putInt("syncFlags", currentEditPosition.getSyncDirtyFlags());
            PrecisionLocation precLoc = currentEditPosition.getPrecisionLocation();
            if (precLoc != null && precLoc.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue()) {
                outState.putInt("mode", precLoc.getMode());
                if (precLoc.hasAccuracy()) {
                    outState.putDouble("accuracy", precLoc.getAccuracy());
                }
            }
        }
    }

    /**
     * Restore the current edit position from the given state bundle.
     */
    public void restoreWaypoint(Bundle state) {
        // If mode was stored without accuracy, Bundle.getDouble returns 0.0, so the restored
        // precision location has accuracy 0 rather than no accuracy.
        if (state != null && state.containsKey("lat")) {
            currentEditPosition = new PointOfInterest(state.getDouble("lat"), state.getDouble("long"),
                    state.getInt("alt"));
            if (state.containsKey("mode")) {
                PrecisionLocation precLoc = new PrecisionLocation(currentEditPosition.getLatitude(),
                        currentEditPosition.getLongitude(), state.getInt("mode"), state.getDouble("accuracy"), true);
                currentEditPosition.setPrecisionLocation(precLoc);
            }
            // The dirty flags are applied last, so the saved values overwrite whatever the
            // constructor and setPrecisionLocation left on the point.
            currentEditPosition.setSyncDirtyFlags(state.getInt("syncFlags"));
            currentEditPosition.setSaveDirtyFlags(state.getInt("saveFlags"));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Restores the photo URI, then the media manager state, then the active POI, then the edit
        // position, all before the superclass restores its own state. onSaveInstanceState writes
        // the same parts.
        photoUri = (Uri) state.get(URI);
        MediaManager.onRestoreActivityInstanceState(state);
        restoreCurrentEditablePoi(state);
        restoreWaypoint(state);
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the parts that onRestoreInstanceState reads back, under the same keys.
        storeWaypoint(outState);
        outState.putParcelable(URI, photoUri);
        MediaManager.onSaveActivityInstanceState(outState);
        storeCurrentEditablePoi(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Global handler for the jump button, shows the tool jump dialog.
     */
    public void jumpClicked(View sender) {
        // Dialog 6 is the ToolJumpDialog built in onCreateDialog; its dismiss listener performs
        // the jump. An analytics event is logged. Any exception is printed and otherwise ignored.
        try {
            showDialog(6);
            tracker.send(new HitBuilders.EventBuilder().setLabel("Jump Dialog").build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the POI, its owning trip and its popup together. The handlers for dialog 22 and
     * request codes 17 and 34 expect all three to belong to the same selection.
     */
    public void setActivePoi(PointOfInterest poi, Trip parent, PopupMapInfo activePopupMapInfo) {
        activePoi = poi;
        activeTrip = parent;
        this.activePopupMapInfo = activePopupMapInfo;
    }

    /** The map's tap on a POI marker: shows the POI's popup; a click on it opens the POI menu (dialog 22). */
    public void poiTapped(final OverlayItem item, final Trip trip, View map, int x, int y) {
        // popupPOI and popupOverlayItem are inherited fields. The click listener reads
        // item.getPoi() rather than popupPOI, so a later tap that replaces popupPOI does not
        // change which POI this popup opens.
        popupPOI = item.getPoi();
        popupOverlayItem = item;
        final PopupMapInfo popup = new PopupMapInfo(this, popupPOI.getName());
        popup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setActivePoi(item.getPoi(), trip, popup);
                showDialog(22);
            }
        });
        popup.show(map, x, y);
    }

    /**
     * Store the active POI and its media into the given state bundle.
     */
    protected void storeCurrentEditablePoi(Bundle outState) {
        // Stores only scalar fields. The media is flattened into poi-media-* keys, and
        // poi-hasmedia tells restoreCurrentEditablePoi whether to rebuild a Media object.
        if (activePoi != null) {
            outState.putInt("poi-id", activePoi.getId());
            outState.putString("poi-name", activePoi.getName());
            outState.putString("poi-desc", activePoi.getDescription());
            outState.putLong("poi-timestamp", activePoi.getTimestamp());
            outState.putDouble("poi-lat", activePoi.getLatitude());
            outState.putDouble("poi-long", activePoi.getLongitude());
            outState.putInt("poi-alt", activePoi.getAltitude());
            if (activePoi.getMedia() != null) {
                outState.putBoolean("poi-hasmedia", true);
                outState.putInt("poi-media-size", activePoi.getMedia().getSize());
                outState.putString("poi-media-author", activePoi.getMedia().getAuthor());
                outState.putString("poi-media-copyright", activePoi.getMedia().getCopyright());
                outState.putString("poi-media-content-type", activePoi.getMedia().getContentType());
                outState.putLong("poi-media-content-ts", activePoi.getMedia().getTimestamp());
                outState.putString("poi-media-content-uri", activePoi.getMedia().getFilename());
                outState.putString("poi-media-content-mediatype", activePoi.getMedia().getType());
            } else {
                outState.putBoolean("poi-hasmedia", false);
            }
        }
    }

    /**
     * Restore the active POI from the given state bundle, looking it up in the
     * recording trip when it has an ID.
     */
    protected void restoreCurrentEditablePoi(Bundle state) {
        if (state != null && state.containsKey("poi-name")) {
            // A POI with an id is looked up in the recording trip, so the restored activePoi is
            // the same object the trip holds and later edits land in that trip. Without a
            // recording trip the method returns and leaves activePoi as it was.
            if (state.getInt("poi-id") != -1) {
                Trip localTrip = getOutdoorsApplication().getRecordingTrip();
                if (localTrip == null) {
                    return;
                }
                int poiId = state.getInt("poi-id");
                // readLock returns a hold count that must be passed back to readUnlock. The
                // finally block releases the lock even if the iteration throws.
                int readHolds = localTrip.readLock();
                try {
                    Vector points = localTrip.getPoints();
                    for (Iterator it = points.iterator(); it.hasNext();) {
                        PointOfInterest poi = (PointOfInterest) it.next();
                        if (poi.getId() == poiId) {
                            activePoi = poi;
                            break;
                        }
                    }
                } finally {
                    localTrip.readUnlock(readHolds);
                }
            }
            // When nothing matched, or the id is -1, a new point is made at the saved coordinates.
            // The saved name, description, timestamp and id are then applied to whichever object
            // was chosen.
            if (activePoi == null) {
                activePoi = new PointOfInterest(state.getDouble("poi-lat"), state.getDouble("poi-long"),
                        state.getInt("poi-alt"));
            }
            activePoi.setName(state.getString("poi-name"));
            activePoi.setDescription(state.getString("poi-desc"));
            activePoi.setTimestamp(state.getLong("poi-timestamp"));
            activePoi.setId(state.getInt("poi-id"));
            // The Media object is rebuilt from the poi-media-* keys; the uri and mediatype keys
            // are the ones passed to its constructor.
            if (state.getBoolean("poi-hasmedia")) {
                Media media = new Media(state.getString("poi-media-content-uri"),
                        state.getString("poi-media-content-mediatype"));
                media.setSize(state.getInt("poi-media-size"));
                media.setAuthor(state.getString("poi-media-author"));
                media.setCopyright(state.getString("poi-media-copyright"));
                media.setContentType(state.getString("poi-media-content-type"));
                media.setTimestamp(state.getLong("poi-media-content-ts"));
                activePoi.setMedia(media);
            }
        }
    }
    
    /**
     * Get the tool fragment and let it know that the trip was updated
     */
    protected void updatedTrip(){
        // Like the other forwarders below, this does nothing when no tool fragment is attached, so
        // it is safe to call before the fragment is added.
        OutdoorsFragment frag = getToolFragment();
        if(frag != null){
        	frag.updatedTrip();
        }
    }

    /**
     * Get the tool fragment and let it know that the views need to be updated
     */
    protected void updateViews(){
        OutdoorsFragment frag = getToolFragment();
        if(frag != null){
        	frag.updateViews();
        }
    }

    /**
     * Get the tool fragment and let it know that the location has changed
     */
    protected void locationChanged(){
        OutdoorsFragment frag = getToolFragment();
        if(frag != null){
        	frag.locationChanged();
        }
    }
    
    /**
     * Get the tool fragment and let it know that the current waypoint was updated
     */
    @Override
    public void updatedWaypoint(){
        OutdoorsFragment frag = getToolFragment();
        if(frag != null){
        	frag.updatedWaypoint();
        }
    }
    
    /**
     * Get the tool fragment and let it know that the waypoint were updated
     */
    protected void updatedPOIs(){
        OutdoorsFragment frag = getToolFragment();
        if(frag != null){
        	frag.updatedPOIs();
        }
    }
    
    /**
     * Get the tool fragment and let it know that we created a new 
     * trip. This new trip will be tracked when tracking commences.
     */
    protected void createdTrip(){
        OutdoorsFragment frag = getToolFragment();
        if(frag != null){
        	frag.createdTrip();
        }
        
    }
    
    /**
     * Notify that we are currently tracking
     */
    protected void onTrackingStarted() {
        OutdoorsFragment frag = getToolFragment();
        if (frag != null) {
            frag.onTrackingStarted();
        }
    }

    /**
     * Notify that we are currently pausing
     */
    protected void onTrackingPaused() {
        OutdoorsFragment frag = getToolFragment();
        if (frag != null) {
            frag.onTrackingPaused();
        }
    }

    /**
     * Notify that tracking has been stopped
     */
    protected void onTrackingStopped() {
        OutdoorsFragment frag = getToolFragment();
        if (frag != null) {
            frag.onTrackingStopped();
        }
    }

    /**
     * Fetch the current fragment
     * 
     * @return the current OutdoorsTool fragment.
     */
    protected OutdoorsFragment getToolFragment() {
        // The fragment must have been added with the tag toolfragment. Any fragment of another
        // type under that tag would fail this cast.
        return (OutdoorsFragment) getSupportFragmentManager().findFragmentByTag("toolfragment");
    }
    
    /**
     * Create a new waypoint in the current trip given all the required pieces of information.
     * 
     * @param pointName The name of the waypoint
     * @param description The description of the waypoint
     * @param position The position of the waypoint
     * @param mode The GPS mode of the position
     * @param accuracy The accuracy of the position
     */
    public void markWaypoint(String pointName, String description, GeodeticCoordinate position, int mode, double accuracy) {

        // must be sync'd
        PointOfInterest point = new PointOfInterest();
        // Reached through request code 2: createWaypoint opens dialog 3, its mark button calls
        // markPosition, and the position prompt's result calls this method with the values the
        // user entered.
        point.setSyncDirtyFlags(Integer.MAX_VALUE);  // assume maximum versions of everything waypoint related
        point.setName(pointName);
        point.setDescription(description);
        
        // The TNP app stamps System.currentTimeMillis; other apps stamp the value from
        // DateTime.getCurrentTimeInLocalTimeZone. The same split appears in addCurrentEditablePoi
        // and the media handlers.
        if (isTNPApp()) {
        	point.setTimestamp(System.currentTimeMillis());
        }else{
        	point.setTimestamp(DateTime.getCurrentTimeInLocalTimeZone());
        }
        
        point.setLatitude(position.getLatitude());
        point.setLongitude(position.getLongitude());
        
        // Only the TNP app attaches a precision location. A manual mode gets accuracy 0 whatever
        // accuracy was passed in.
        if (isTNPApp()) {
	        //create PrecisionLocation for tracking precise location information
	        PrecisionLocation precLoc = new PrecisionLocation(position.getLatitude(), position.getLongitude(), mode, accuracy, false);
	        if (mode == PrecisionLocation.Mode.MANUAL.getIntValue()) {
	        	precLoc.setAccuracy(0.0, false);
	        }
	        point.setPrecisionLocation(precLoc);
        }
        
        // Expects an activity recorder with a current trip. ensureActiveTrip runs before dialog 3
        // opens, which is what normally provides one.
        ActivityRecorder recorder = getOutdoorsApplication().getActivityRecorder();
        Trip trip = recorder.getCurrentTrip();
        // The order number is taken and the point appended while the write lock is held, so two
        // additions cannot take the same order number. The database save runs after the lock is
        // released.
        trip.writeLock();
        try {
	        point.setOrderInTrip(trip.getAndIncrementNextPoiOrder());
	        trip.getPoints().addElement(point);
        }
        finally {
        	trip.writeUnlock();
        }
      //persist the updated trip into the local db
        TripManager.getInstance().saveTrip(trip);
        
        updatedPOIs();
        // Clears the deferred flag that createWaypoint set, now that the mark has been stored.
        shouldCreateWaypoint = false;
    }
    
    /**
     * Create a new waypoint with the current position and GPS datum 
     */
    public void createWaypoint() {
		// Sets only the waypoint flag. When ensureActiveTrip returns false, a prompt or the
		// create-trip dialog is showing, and createWaypoint is called again from onActivityResult
		// once a trip exists. That second call opens mark dialog 3.
		this.shouldStartTracking = false;
		this.shouldCreateWaypoint = true;
		if (ensureActiveTrip(14, R.string.trip_continue_title, R.string.point_continue_message)) {
			showDialog(3);
			tracker.send(new HitBuilders.EventBuilder().setLabel("Mark Dialog").build());
		}		
	}
	
	/**
	 * Global handler, when the button is pressed. 
     */
    public void markWaypoint() {
        createWaypoint();
    }

    /**
     * Callback for when the User has clicked the toggle tracking button
     */
    public void toggleTracking() {
        // While recording, non-TNP apps pause and the TNP app stops; both show the paused toast.
        // Otherwise the start is deferred through shouldStartTracking, and it runs at once only
        // when an active trip is not suspended.
        if (getOutdoorsApplication().isRecording()) {
        	if (!isTNPApp())
        		pauseTracking();
        	else
        		stopTracking();//stop recording for real
            showToast(R.string.paused);           
        } else {
        	this.shouldStartTracking = true;
        	if (ensureActiveTrip(5, R.string.trip_continue_title, R.string.trip_continue_message)) {        		
        		startTracking();
        	}
        }
    }
    
    /**
     * Attempt to ensure that we have an active trip and are willing to act on it.
     * <p>
     * This method may show a prompt for continuing, or create a new trip.
     * </p>
     * 
     * @param requestCode The request code of the continue prompt
     * @param titleId The title of the continue dialog
     * @param messageId The message of the continue dialog
     * @return Whether or not an action can be executed on an active trip.
     */
    protected boolean ensureActiveTrip(int requestCode, int titleId, int messageId) {
        // Returns true only for an active trip that was not suspended. For a suspended trip it
        // shows the continue prompt and returns false, and onActivityResult cases 5 and 14 finish
        // the deferred action.
        boolean ready = false;
        if (getOutdoorsApplication().tripActive()) {
            // requestCode is that of the continue prompt. onActivityResult cases 5
            // and 14 treat result 2 as continue and 3 as start a new trip.
            if (getOutdoorsApplication().tripWasSuspended()) {
                showContinuePrompt(requestCode, titleId, messageId);
            }
            else {
                updateViews();
                ready = true;
            }
        }
        else {
            // With auto_create on, a trip is built from stored preferences and the deferred start
            // and mark actions run right here. false is still returned, so the caller does not act
            // a second time.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean autoCreate = prefs.getBoolean("auto_create", false);
            if (true == autoCreate) {
            	// Defaults used when the preferences are missing: activity id 11, animal Generic,
            	// and the trip name from R.string.trip.
            	int activityId = prefs.getInt("auto_create_activityId", 11);
				String animal = prefs.getString("auto_create_animal", "Generic");
				String autoTripName = prefs.getString("auto_create_tripName", getString(R.string.trip));
				String dateString;
				// The trip name is the preference name, a space and the date. When the configured
				// application name matches this literal, ignoring case, the date uses the MM-dd-yy
				// pattern; other apps use the locale's short date format.
				if ("TerrainNavigatorMobile".equalsIgnoreCase(ConfigurationManager.applicationName.get())) {
					SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yy");
					dateString = formatter.format(Calendar.getInstance().getTime());
				} else {
					DateFormat formatter = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
					dateString = formatter.format(Calendar
							.getInstance().getTime());
				}
				String tripName = autoTripName + " " + dateString;
				//team server id -1 as this is the case for creating a auto activated, which belongs to the current user.
            	createActiveTrip(activityId, tripName, animal, -1);
                if (shouldStartTracking) {
			    	shouldStartTracking = false;
			    	startTracking();
				}
                if(shouldCreateWaypoint){
                	shouldCreateWaypoint = false;
                	createWaypoint();
				}
                updateViews();
            } else {
        	// let the user create a new trip
            openCreateTripDialog();
            }
        }
        return ready;
    }
    
    /**
     * Nothing happens when the location manager has no user location. The weather fetch runs on a
     * new thread. On success the result is saved on the UI thread with the trip id and the
     * location captured when this method was called. A failed fetch is ignored.
     */
    protected void storeCurrentWeatherData(final Trip trip) {
		final AndroidWeatherManager weatherManager = getBaseApplication().getWeatherManager();
		final GeodeticCoordinate lastLocation = ((AndroidLocationManager) LocationManager.getActiveLocationManager()).getUserLocation();
		if(lastLocation != null) {
			final AndroidWeatherManager.CurrentWeatherListener currentListener = new AndroidWeatherManager.CurrentWeatherListener() {
				public void updatedCurrent(final CurrentWeather updatedWeather) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((SQLiteTripManager) TripManager.getInstance()).saveWeatherDataForTripId(updatedWeather,
									trip.getId(), lastLocation.getLatitude(), lastLocation.getLongitude());
						}
					});
				}

				public void fetchCurrentFailed(int responseErrorCode) {
				}
			};
			// this api call must be done on a background thread
			Thread fetchCurrentWeather = new Thread() {
				public void run() {
					weatherManager.getCurrentWeather(currentListener);
				}
			};
			fetchCurrentWeather.start();
		}
	}																	    

    
    /**
     * Create a new activity based on the given parameters.
     * 
     * @param activityId The ID of the activity to record.
     * @param name The name of the new trip
     * @param animal The animal for this trip
     * @param teamServerId The server ID of the owning team, or -1 for a local trip
     */
    protected void createActiveTrip(int activityId, String name, String animal, int teamServerId){
    	// Any existing recorder is closed before a new one replaces it on the application, so only
    	// one recorder is attached at a time.
    	Activity activity = ActivityManager.getActivityById(activityId); 
        ActivityRecorder recorder = getOutdoorsApplication().getActivityRecorder();
        if(recorder != null){
            recorder.close();
        }
        recorder = new ActivityRecorder(activity, this);
        getOutdoorsApplication().setActivityRecorder(recorder);       
            
        Trip trip = recorder.getCurrentTrip();
        trip.setName(name);
        // set the trip's owning team server ID for a non-local trip
        if (teamServerId != -1) {
        	trip.setOwningTeamServerId(teamServerId, true);
        }        
        SQLiteTripManager sqlTM = (SQLiteTripManager)TripManager.getInstance();
        // The trip is saved before updateTeamServerIdForTrip and the weather save, both of which
        // key on trip.getId().
        sqlTM.saveTrip(trip);  
        sqlTM.updateTeamServerIdForTrip(trip.getOwningTeamServerId(), trip.getId());		
		//store weather data if available
		storeCurrentWeatherData(trip);
        // setup runs after the save. The trip then becomes the application's recording trip, and
        // only after that is the fragment told through createdTrip.
        recorder.setup();       
        getOutdoorsApplication().setRecordingTrip(trip);        
        createdTrip();
    }
    
    /**
     * Attempt to cleanly resume tracking through a recorder.
     * <p>
     * It is assumed that UI manipulation happens in a different context
     * </p>
     */
    protected void resumeTracking() {
        // Does nothing unless there is a recording trip and a recorder that is currently paused. A
        // recorder that is already running is not restarted.
        ActivityRecorder recorder = getOutdoorsApplication().getActivityRecorder();
        if (getOutdoorsApplication().getRecordingTrip() != null && recorder != null && recorder.isPaused()) {
            recorder.resume();
            updatedTrip();
            onTrackingStarted();
        }
    }

    /**
     * Resume previous tracking or start recording if the recording trip
     * is not already recording.
     */
    protected void startTracking() {
        // Does nothing without a recording trip. A running recorder is left alone and an idle one
        // starts. A paused one either starts again after a track deletion or asks continue or new
        // lap through request code 94.
        if (getOutdoorsApplication().getRecordingTrip() != null) {
            ActivityRecorder recorder = getOutdoorsApplication().getActivityRecorder();
            ensureRecordingService();
            // The recording service and the location track mode are set before the recorder is
            // started or resumed.
            LocationManager.getActiveLocationManager().retainLocationTrackMode(recorder);
            if (!recorder.isPaused()) {
                if (!recorder.isRecording()) {
                    recorder.start();
                    showToast(R.string.recording_track);
                }
            }
            else {
            	if (isCurrentTrackDeleted) {
            		isCurrentTrackDeleted = false;
            		recorder.start();
                    showToast(R.string.recording_track);
            	}else{
            		showContinuePrompt(94, R.string.track_continue_title, R.string.track_continue_message);
            	}
            	
            }
            if (LoginManager.getInstance().isUserLoggedIn() && isTNPApp())//for TNP, sync the trip data periodically
				startSyncingTripsPeriodically();
            // The fragments are notified even when only the continue prompt was shown and the
            // recorder is still paused.
            updatedTrip();
            onTrackingStarted();
        }
    }

    /**
     * As part of the pause action also notify the tool fragment.
     */
    @Override
    protected void pauseTracking() {
    	// The superclass does the actual pause. The fragment is told afterwards, so it sees the
    	// recorder already paused.
    	super.pauseTracking();
        onTrackingPaused();
    }
    
    /**
     * As part of the stop action also notify the tool fragment.
     */
    @Override
    protected void stopTracking() {
    	// The superclass stops the recording first. The fragment is then notified through
    	// onTrackingStopped.
    	super.stopTracking();
        onTrackingStopped();        
    }
    
    /**
     * Shows a continue prompt with the default icon. 
     * 
     * @param requestCode The request code.
     * @param titleId Title of the dialog
     * @param messageId The message related to the continuation
     */
    protected void showContinuePrompt(int requestCode, int titleId, int messageId) {
        // AlertDialogActivity answers under the given request code. Cases 5, 14 and 94 in
        // onActivityResult treat result 2 as the continue button and result 3 as the new button.
        Intent intent = new Intent(this, AlertDialogActivity.class);
        intent.putExtra("title", titleId);
        intent.putExtra("message", messageId);
        intent.putExtra("pos", R.string.continue_label);
        intent.putExtra("neg", R.string.new_label);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Formats and returns string version of the poi
     * 
     * @param poi The poi with the data to be formatted
     * @return HTML formatted string for use in the info dialogs
     */
    protected String getPoiInfoInHtmlFormat(PointOfInterest poi) {

        // The description is appended only when it has non-blank text. It is inserted as is, so
        // any markup in it is rendered by Html.fromHtml in dialog 21.
        StringBuffer buffer = new StringBuffer(200);
        buffer.append(getPoiLocationInfoInHtmlFormat(poi));
        
        String desc = poi.getDescription();
        if (desc != null && desc.trim().length() > 0) {
            buffer.append("<br/><b>").append(getString(R.string.description)).append("</b><br/>").append(desc).append(
                    "<br/>");
        }

        return buffer.toString();
    }

    
    /**
     * Formats and returns the location information of the POI
     * @param poi The poi with location info to be formatted
     * @return information about location of the POI
     */
    protected String getPoiLocationInfoInHtmlFormat(PointOfInterest poi) {
        StringBuffer buffer = new StringBuffer(200);
        // Heading with the name of the configured location format, then the formatted coordinates,
        // then the datum in small text. The small tag opened here is closed at the end, after the
        // optional mode and accuracy lines.
        buffer.append("<b>").append(getString(R.string.location)).append(" (").append(GeodeticCoordinate.getFormatNameById((int)ConfigurationManager.locationFormat.get())).append(")").append("</b><br/>").append(
                poi.formatLocationWithCurrentLocationFormat()).append("<br/>").append("<small>").append(
                getString(R.string.gps_datum)).append(": ").append(Datum.fromName(ConfigurationManager.datum.get()).getName());
        
        if (poi.getPrecisionLocation() != null) {
        	UnitFormatter unitFormatter = new UnitFormatter();
        	if (poi.getPrecisionLocation().getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue()) {
        		buffer.append("<br/>").append(getString(R.string.mode)).append(": ");
        		// RTX mode is written as an img tag that the ImageGetter of dialog 21 turns into
        		// the logo_rtx drawable. Other modes use their mode string.
        		if (poi.getPrecisionLocation().getMode() == PrecisionLocation.Mode.RTX.getIntValue()) {
        			buffer.append("<img src=\"logo_rtx.png\" align=\"middle\">");
        		}else buffer.append(poi.getPrecisionLocation().getModeString());
            }
        	// Accuracy is left out for standalone GPS. getDisplayDistanceValueAndUnit returns the
        	// value at index 0 and the unit at index 1, which are joined with a space after the
        	// label.
        	if (poi.getPrecisionLocation().hasAccuracy()&&poi.getPrecisionLocation().getMode() != PrecisionLocation.Mode.STANDALONE_GPS.getIntValue()) {
        		String[] distanceAndUnit = unitFormatter.getDisplayDistanceValueAndUnit(poi.getPrecisionLocation().getAccuracy());
        		buffer.append("<br/>").append(getString(R.string.accuracy)+": "+distanceAndUnit[0]+" "+distanceAndUnit[1]);
        	}
        	
        }
        buffer.append("</small>").append("<br/>");
        return buffer.toString();
    }
    
    /**
	 * Sets the marker move flag
	 * 
	 * @param isMarkerMove true if marker move is allowed
	 */
	public void setMarkerMove(boolean isMarkerMove) {
		// Read by onPrepareDialog for dialog 22: false hides the edit button that starts a marker
		// move.
		this.isMarkerMove = isMarkerMove;
	}
	
    /**
	 * Gets the marker move flag
	 * 
	 * @return true if marker move is allowed
	 */
	public boolean isMarkerMove() {
		return isMarkerMove;
	}
    
    
	/**
	 * Callback when the marker is selected for edit and has been moved to a new position.
	 * 
	 * @param isDone . If true, the edit is complete, if false, the edit has just begun.
	 */
	protected void onMarkerEdit(boolean isDone) {
		// Only the finished edit is saved. A call with false, as made by the edit button of dialog
		// 22, has no effect in this class.
		if (isDone) {
			markerMoveSavePosition();
		}	
	}
    
    /**
	 * Replace the moved POI in the recording trip, switch its precision location
	 * to manual for TNP, and persist the updated trip into the local db.
	 */
	private void markerMoveSavePosition() {
		Trip trip;		
		trip = getOutdoorsApplication().getRecordingTrip();
		if (trip != null) {
			trip.writeLock();
			try {
				// Matches by id, skipping the moved object itself and unsaved points (id -1). The
				// first match is replaced by currentMovablePoi, which takes over the old order
				// number unless that was -1.
				for (int i = 0; i < trip.getPoints().size(); i++) {
					PointOfInterest poi = (PointOfInterest) trip.getPoints().get(i);
					//Update the POI that has the same ID as the one we move
                    if (poi != currentMovablePoi && poi.getId() == currentMovablePoi.getId() && poi.getId() != -1) {
                        int orderInTripOriginal = poi.getOrderInTrip();
                        if (orderInTripOriginal != -1) {
                            //preserve the original order of POI
                            currentMovablePoi.setOrderInTrip(orderInTripOriginal);
                        }
                        //replace the original POI with currentMovablePoi
                        trip.getPoints().setElementAt(currentMovablePoi, i);
                        break;
                    }
				}	
				// In the TNP app, a moved point whose precision location has a real mode is
				// switched to manual with accuracy 0 and the point's new coordinates. Unknown and
				// already manual modes are left as they are.
				PrecisionLocation precLoc = currentMovablePoi.getPrecisionLocation();
				if (precLoc != null && isTNPApp() && (precLoc.getMode()!=PrecisionLocation.Mode.MANUAL.getIntValue())&& (precLoc.getMode()!=PrecisionLocation.Mode.UNKNOWN.getIntValue())) {
					 precLoc.setMode(PrecisionLocation.Mode.MANUAL.getIntValue(), true);
					 precLoc.setAccuracy(0.0, true);
					 precLoc.setLatitude(currentMovablePoi.getLatitude(), true);
	                 precLoc.setLongitude(currentMovablePoi.getLongitude(), true);					 
				}				
			}			
			finally {
				trip.writeUnlock();
			}
			//persist the updated trip into the local db
	        TripManager.getInstance().saveTrip(trip);
	        updatedPOIs();
		}
	}
    
	/**
     * Add the current editable POI to the recording trip
     * @param pointName
     * @param description
     * @param position
     * @param mode
     * @param accuracy
     */
    public void addCurrentEditablePoi(String pointName, String description, GeodeticCoordinate position, int mode, double accuracy) {
		// add user-defined name and description
        activePoi.setName(pointName,(pointName != null && !pointName.equals(activePoi.getName()))||(activePoi.getName() != null && !activePoi.getName().equals(pointName)));
        // The second argument is true only when the value changed, compared in both directions so
        // that null is handled. For example, old name null and new A gives true, while both null
        // gives false.
        activePoi.setDescription(description, (description != null && !description.equals(activePoi.getDescription()))||(activePoi.getDescription() != null && !activePoi.getDescription().equals(description)));

        // updating position information in POI
        if (isTNPApp()) {
        	activePoi.setTimestamp(System.currentTimeMillis());
        }else{
        	activePoi.setTimestamp(DateTime.getCurrentTimeInLocalTimeZone());
        }
        
        activePoi.setLatitude(position.getLatitude());
        activePoi.setLongitude(position.getLongitude());

        // updating PrecisionLocation
        if (isTNPApp()) {
	        PrecisionLocation precLoc = activePoi.getPrecisionLocation();
	        // A known mode with a real accuracy creates a precision location or updates the
	        // existing one. Otherwise an existing precision location becomes manual at the new
	        // position only if it has no pending sync flags (0); with pending flags it is removed.
	        if (!Double.isNaN(accuracy) && mode != PrecisionLocation.Mode.UNKNOWN.getIntValue()) {
	            if (precLoc == null) {    	
	                precLoc = new PrecisionLocation(activePoi.getLatitude(), activePoi.getLongitude(), mode, accuracy, false);
	                activePoi.setPrecisionLocation(precLoc);
	            }
	            else {
	                precLoc.setAccuracy(accuracy, true);
	                precLoc.setMode(mode, true);
	                precLoc.setLatitude(position.getLatitude(), true);
	                precLoc.setLongitude(position.getLongitude(), true);
	                activePoi.updatePrecisionLocationSyncFlag();
	            }
	        }
	        else {
	            if (precLoc != null) {
	            	if (precLoc.getSyncDirtyFlags() == 0) {
	            		precLoc.setAccuracy(0.0, true);
	                    precLoc.setMode(PrecisionLocation.Mode.MANUAL, true);
	                    precLoc.setLatitude(position.getLatitude(), true);
	                    precLoc.setLongitude(position.getLongitude(), true);
	                    activePoi.updatePrecisionLocationSyncFlag();
	            	} else {
	            		// the precision location info is dropped
	                    activePoi.setPrecisionLocation(null);
	            	}
	            }
	        }
        }
           
        // Expects a recording trip. The point gets the next order number and is appended, and a
        // point with media also raises the trip's media count, all under the write lock.
        Trip trip = getOutdoorsApplication().getRecordingTrip();
        trip.writeLock();
        try {
            activePoi.setOrderInTrip(trip.getAndIncrementNextPoiOrder());
            trip.getPoints().addElement(activePoi);
            if (activePoi.getMedia() != null) {
                // increment media count
                trip.incrementMediaCount();
            }
        }
        finally {
        	trip.writeUnlock();
        }
        //persist the updated trip into the local db
        TripManager.getInstance().saveTrip(trip);
        updatedPOIs();    
    }
   
    /**
     * @return the POI created by pressing mark button
     */
    protected PointOfInterest getPOI() {
        // Returns a new point at the edit position and consumes that position, so a second call
        // returns null. The media handlers take null to mean no location information.
        PointOfInterest poi;

        if (currentEditPosition != null) {
            poi = new PointOfInterest(currentEditPosition.getLatitude(), currentEditPosition.getLongitude(),
            		currentEditPosition.getAltitude());
            currentEditPosition = null;
        }
        else {
            poi = null;
        }
        return poi;
    }
    
    /**
     * Open the media gallery for the recording trip
     */
    public void openGallery() {
    	// Opens the gallery and finishes this activity when the recording trip has at least one
    	// point. Otherwise it shows the no-media toast.
    	Intent intent = null;
		Trip trip = null;
		trip = getOutdoorsApplication().getRecordingTrip();        	
		if (trip.getPoints().size() != 0)
		{
			intent = new Intent(this,GalleryActivity.class);
			startActivity(intent);
			finish();
		}
		else
		{
			Toast.makeText(this, R.string.nomedia_in_trip, Toast.LENGTH_SHORT).show();
		}
    
    }
    
    public void takePhoto() {
    	// onSaveMovableMarkerState lets a subclass keep the marker being moved before the camera
    	// takes over. If no output URI can be created (the error is printed), the no SD card toast
    	// is shown. The capture returns on request code 65.
    	onSaveMovableMarkerState();
        photoUri = null;
        try {
            photoUri = MediaManager.createMediaOutputUri(this, Media.TYPE_PHOTO);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (photoUri != null) {
            MediaManager.takePhoto(this, 65, photoUri);
        }
        else {
            Toast.makeText(this, getString(R.string.error_no_sd_card), Toast.LENGTH_SHORT).show();
        }
    }
    
    public void selectPhotoFromLibrary() {
    	// Same preparation as takePhoto, but the pick returns on request code 104, where the
    	// chosen file is copied into photoUri.
    	onSaveMovableMarkerState();
         photoUri = null;
        try {
            photoUri = MediaManager.createMediaOutputUri(this, Media.TYPE_PHOTO);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (photoUri != null) {
            MediaManager.selectPhotoFromLibrary(this, 104, photoUri);
        }
        else {
            Toast.makeText(this, getString(R.string.error_no_sd_card), Toast.LENGTH_SHORT).show();
        }
    }
    
    public void takeVideo() {
    	// The application starts the capture. The result comes back on request code 66, which
    	// passes the returned URI to videoRecorded.
    	onSaveMovableMarkerState();
        getBaseApplication().takeVideo(this, 66);
    }
    
    /**
     * Launch the media viewer for the given POI
     * @param poi The poi containing the Media to be viewed
     * @param tripId The integer ID of the trip containing the POI
     */
    public void viewMedia(PointOfInterest poi, int tripId) {
        MediaManager.launchMediaViewer(this, poi.getMedia());
    }
    
	public void recordAudio() {
		// The result comes back on request code 67, where the media manager's own recording URI is
		// tried before the returned data.
		MediaManager.recordAudio(this, 67);
	}
	
	private void audioRecorded(String uriPath, int size) {
    	Debug.debugWrite("audioRecorded()-uriPath="+uriPath);
        Trip trip = getOutdoorsApplication().getRecordingTrip();
        
        // The name is the configured prefix followed by a dash when the prefix is non-empty, then
        // the audio label and the trip's next audio media id. For example, prefix Camp, label
        // Audio and next id 4 give Camp - Audio 4. Without a recording trip the number is 1.
        String objStr;
        String prefix = ConfigurationManager.objectPrefix.get();
        if (prefix.length() > 0) {
            objStr = prefix + " - " + getString(R.string.audio);    
        } else {
            objStr = prefix + getString(R.string.audio);
        }
        
        if (trip != null) {
        	// The next media id is read under a read lock, and the hold count it returns is passed
        	// back to readUnlock in the finally block.
        	int levelCount = trip.readLock();
        	try
        	{	
        		objStr += " " + trip.getNextMediaId(Media.TYPE_AUDIO);
        	}
        	finally
        	{
        		trip.readUnlock(levelCount);
        	}
        }
        else{
        	objStr += " " + 1;
        }

        if (ConfigurationManager.serverUrl.get().indexOf("vdev") != -1) {
            // add a reference to Android to help differentiate on the
            // (vdev) servers
            objStr += " Android";
        }

        Media media = new Media(uriPath, Media.TYPE_AUDIO);
        media.setSize(size);
        media.setAuthor(ConfigurationManager.username.get());
        media.setCopyright(((WelvavexBaseApplication) getApplication()).getUserDisplayName());
        media.setContentType("audio/3gpp");
        media.setTimestamp(System.currentTimeMillis());
        
        // Without an edit position, the point is placed at 0,0 and the prompt is told no location
        // was provided, so it gets no coordinates to prefill.
        boolean hasLocationInfo = true;
        PointOfInterest point = getPOI();
        if (point == null) {
            hasLocationInfo = false;
            point = new PointOfInterest(0.0, 0.0, 0);
        }
        
        point.setMedia(media);
        point.setName(objStr);
        if (isTNPApp()) {
        	point.setTimestamp(System.currentTimeMillis());
        }else{
        	point.setTimestamp(DateTime.getCurrentTimeInLocalTimeZone());
        }
        activePoi = point;
        // The prompt returns on request code 19, where addCurrentEditablePoi adds activePoi to the
        // recording trip using the position the user chose.
        launchAddMediaDialogPositionPrompt(point, hasLocationInfo);
    }

    public void videoRecorded(String uriPath, int size) {
        // Builds the point the same way as audioRecorded, with the video label, TYPE_VIDEO
        // numbering and the video/3gpp content type, then opens the same position prompt.
        Trip trip = getOutdoorsApplication().getRecordingTrip();
        
        String objStr;
        String prefix = ConfigurationManager.objectPrefix.get();
        if (prefix.length() > 0) {
            objStr = prefix + " - " + getString(R.string.video);    
        } else {
            objStr = prefix + getString(R.string.video);
        }
        if (trip != null) {
        	int levelCount = trip.readLock();
        	try
        	{
        		objStr += " " + trip.getNextMediaId(Media.TYPE_VIDEO);
        	}
            finally
            {
            	trip.readUnlock(levelCount);
            }
        }
        else{
        	objStr += " " + 1;
        }

        if (ConfigurationManager.serverUrl.get().indexOf("vdev") != -1) {
            // add a reference to Android to help differentiate on the
            // (vdev) servers
        	objStr += " Android";
        }

        Media media = new Media(uriPath, Media.TYPE_VIDEO);
        media.setSize(size);
        media.setAuthor(ConfigurationManager.username.get());
        media.setCopyright(((WelvavexBaseApplication) getApplication()).getUserDisplayName());
        media.setContentType("video/3gpp");
        media.setTimestamp(System.currentTimeMillis());

        boolean hasLocationInfo = true;
        PointOfInterest point = getPOI();
        if (point == null) {
            hasLocationInfo = false;
            point = new PointOfInterest(0.0, 0.0, 0);
        }

        point.setMedia(media);
        point.setName(objStr);
        activePoi = point;
        launchAddMediaDialogPositionPrompt(point, hasLocationInfo);
    }

    public void photoTaken(final String uriPath, int size, boolean autoSave) {
        // removeDuplicatePhoto runs on its own thread and any Throwable from it is swallowed, so a
        // failed cleanup never stops the photo from being added.
        new Thread(new Runnable() {
            public void run() { 
            	try { 
            		removeDuplicatePhoto(uriPath);
            	} catch (Throwable t){
            		
            	}
            }
        }).start();
        
        Trip trip = getOutdoorsApplication().getRecordingTrip();
        
        String objStr;
        String prefix = ConfigurationManager.objectPrefix.get();
        if (prefix.length() > 0) {
            objStr = prefix + " - " + getString(R.string.photo);    
        } else {
            objStr = prefix + getString(R.string.photo);
        }
        if (trip != null) {
        	int levelCount = trip.readLock();
        	try
        	{
        		objStr += " " + trip.getNextMediaId(Media.TYPE_PHOTO);
        	}
            finally
            {
            	trip.readUnlock(levelCount);
            }
        }
        else{
        	objStr += " " + 1;
        }

        if (ConfigurationManager.serverUrl.get().indexOf("vdev") != -1) {
            // add a reference to Android to help differentiate on the
            // (vdev) servers
            objStr += " Android";
        }

        Media media = new Media(uriPath, Media.TYPE_PHOTO);
        media.setSize(size);
        media.setAuthor(ConfigurationManager.username.get());
        media.setCopyright(((WelvavexBaseApplication) getApplication()).getUserDisplayName());
        media.setContentType("image/jpeg");
        media.setTimestamp(System.currentTimeMillis());

        boolean hasLocationInfo = true;
        PointOfInterest point = getPOI();
        if (point == null) {
            hasLocationInfo = false;
            // Without an edit position, a default point is used and hasLocationInfo is false, so
            // the prompt gets no coordinates to prefill.
            point = new PointOfInterest();
        }
        point.setMedia(media);
        point.setName(objStr);
        if (isTNPApp()) {
        	point.setTimestamp(System.currentTimeMillis());
        }else{
        	point.setTimestamp(DateTime.getCurrentTimeInLocalTimeZone());
        }
        activePoi = point;
        // With autoSave, the point goes straight into the recording trip at the last good GPS fix.
        // It keeps its existing coordinates when there is no fix. Without autoSave, position
        // prompt 19 decides where the point goes.
        if (autoSave) {
        	if (trip != null) {
        		trip.writeLock();
        		try {
        			// use the last good GPS position for the photo
        			GpsFixData gpsFix = LocationManager.getActiveLocationManager().getLastGoodPosition();
					if (null != gpsFix) {
						point.setLatitude(gpsFix.getLatitude());
						point.setLongitude(gpsFix.getLongitude());
					}
					point.setOrderInTrip(trip.getAndIncrementNextPoiOrder());
					trip.getPoints().addElement(point);					
					if (point.getMedia() != null) {
						// increment media count
						trip.incrementMediaCount();
					}
        		}
				finally {
					trip.writeUnlock();
				}
				TripManager.getInstance().saveTrip(trip);	                
        	}
            // The refresh is passed to runOnUiThread, so the fragment is notified on the UI
            // thread.
            runOnUiThread(new Runnable() {
				public void run() {
					updatedPOIs();
				}
			});
        }
        else {
            launchAddMediaDialogPositionPrompt(point, hasLocationInfo);
        }
    }
    
    private void removeDuplicatePhoto(String uriPath) {
		// Only content URIs are handled. The last path segment is parsed as the photo's MediaStore
		// id; a segment that is not a number throws NumberFormatException, which the calling
		// thread swallows.
		if (uriPath.startsWith("content://")) {
			String lastPart = uriPath.substring(uriPath.lastIndexOf('/') + 1, uriPath.length());
			int newId = Integer.parseInt(lastPart);
			int id = -1;
			String[] projection = { MediaStore.Images.Media._ID };
			String selection = null;
			String[] selectionArgs = null;
			// Sorting by id in descending order makes the first row the highest image id in the
			// store.
			String sortOrder = MediaStore.Images.Media._ID + " DESC";

			Cursor myCursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
					selection, selectionArgs, sortOrder);

			// Get the highest image ID.
			try {
				if (myCursor.moveToFirst()) {
					id = myCursor.getInt(myCursor.getColumnIndex(MediaStore.Images.Media._ID));
				}

			} finally {
				myCursor.close();
			}
			
			// A newer image with a higher id is deleted. For example, a photo at .../media/120
			// with the highest id 121 causes row 121 to be deleted; if the highest id is 120,
			// nothing is removed.
			if (newId != -1 && id != -1 && id > newId) {
				getContentResolver().delete(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Images.Media._ID + "= ?",
						new String[] { Integer.toString(id) });
			}
		}
    }
    
	public void startSyncingTrips(final boolean showMsgOnConcurrentSyncDetected) {
		// The body always runs on the UI thread, which is why the edit and delete handlers can
		// call this method from short-lived threads. A user who is not logged in gets the login
		// prompt. If a sync or save is already running, the wait toast appears only when the
		// caller asks for it.
		runOnUiThread(new Runnable() {
			public void run() {				
				// Prompt for login before attempting to sync
				if (!LoginManager.getInstance().isUserLoggedIn()) {
					promptLoginRegister();					
				} else if (!AndroidOnlineTripManager.getInstance().isSyncing() && !AndroidOnlineTripManager.getInstance().isSavingTrip()){
					Intent intent = new Intent(getApplicationContext(), TripSyncService.class);
					startService(intent);
					tripSyncStarted();
				} else if (showMsgOnConcurrentSyncDetected) {
					Toast.makeText(TrackingBaseActivity.this, R.string.sync_notification_wait, Toast.LENGTH_LONG).show();
				}
			}
		});
    }
	
	protected void startSyncingTripsPeriodically() {
			// The ACTION_PERIODIC action starts TripSyncService in periodic mode; startTracking
			// uses this for logged-in TNP users.
			Intent it = new Intent(getApplicationContext(), TripSyncService.class);
			it.setAction("ACTION_PERIODIC");
			startService(it);
	}
	
	protected void stopSyncingTripsPeriodically() {
		// The service is stopped only when it reports periodic mode, so a one-off sync started by
		// startSyncingTrips is left running.
		if (TripSyncService.isPeriodic()) {
			Intent it = new Intent(getApplicationContext(), TripSyncService.class);
		    stopService(it);
		}
	}
	
	/**
	 * Invoked when the trip syncing has started.
	 */
	protected void tripSyncStarted() {		
	}

	/**
	 * Invoked when the trip syncing has completed.
	 * 
	 * @param syncNotifyObject the notification object from the sync task, app-specific data.
	 */
	protected void tripSyncFinished(Object syncNotifyObject, String message) {		
	}	
    
    /**
     * Extensibility point for appending onto the existing dialog prepared routine
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown. The content set here therefore follows the
        // current activePoi, not the one present when the dialog was created.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 21:
                if (activePoi != null) {
                    ((TextView) dialog.findViewById(R.id.titleText)).setText(activePoi.getName());
                    // The ImageGetter returns logo_rtx, sized to its intrinsic bounds, for any
                    // source containing rtx, and null for any other source.
                    Spanned poiInfoText = Html.fromHtml(getPoiInfoInHtmlFormat(activePoi), new Html.ImageGetter() {
                        @Override
                        public Drawable getDrawable(String source) {
                        	Log.i("mydebug", "source: "+source);
                            Drawable d = null;
                            if(source.contains("rtx")){
                            	d = getResources().getDrawable(R.drawable.logo_rtx);
                                d.setBounds(0, 0, d.getIntrinsicWidth(),d.getIntrinsicHeight());
                            }
                            return d; 
                        }
                    }, null);
                    ((TextView) dialog.findViewById(R.id.info_text)).setText(poiInfoText);
                    
                    if (activePoi.getMedia() != null) {
                        ImageView mediaView = (ImageView) dialog.findViewById(R.id.media_container);
                        // The thumbnail is requested at Size97x97. Tapping it opens the media
                        // viewer for activePoi's media as it is at the time of the tap.
                        mediaView.setImageBitmap(MediaManager.getThumbnailForDisplay(this, activePoi.getMedia(), "Size97x97"));
                        mediaView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                MediaManager.launchMediaViewer(TrackingBaseActivity.this, activePoi.getMedia());
                            }
                        });
                    }

                }
                break;
            case 22:
            	if (activePoi != null) {
            		Button editButton = (Button) dialog.findViewById(R.id.edit_button);
                	// The edit button is hidden for guided trip POIs and whenever marker moves are
                	// disabled.
                	editButton.setVisibility(!activePoi.isGuidedTripPOI()&&isMarkerMove?View.VISIBLE :View.GONE);
            	}
            
            break;
            case 101:
                if (activePoi != null) {
                    ((TextView) dialog.findViewById(R.id.titleText)).setText("Edit Details");
                    ((EditText) dialog.findViewById(R.id.name_entry)).setText(activePoi.getName());
                    ((EditText) dialog.findViewById(R.id.desc_entry)).setText(activePoi.getDescription());
                    if (activePoi.getMedia() != null) {
                        ImageView mediaView = (ImageView) dialog.findViewById(R.id.media_container);
                        if (mediaView != null) {
                            mediaView.setImageBitmap(MediaManager.getThumbnailForDisplay(this, activePoi.getMedia(), "Size97x97"));
                            mediaView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    MediaManager.launchMediaViewer(TrackingBaseActivity.this, activePoi.getMedia());
                                }
                            });
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Custom override for the creation of other known dialogs
     */
    @Override
    public Dialog onCreateDialog(int id) {
        // Each id is built once by the managed dialog mechanism. Dialogs 21 and 101 call
        // removeDialog when closed, so they are rebuilt fresh the next time they are shown.
        Dialog result;
        switch (id) {
            case 3:
                result = createMarkDialog();
                break;
            case 6:
                final ToolJumpDialog jump = new ToolJumpDialog(this);
                jump.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						final String activityName = jump.getActivityName();
                        // Nothing happens when the dialog leaves no activity name behind.
                        if(activityName != null){
                        	// A jump gated on login or Facebook is parked in
                        	// toolPreconditionCheckHandler. It fires once the condition holds:
                        	// from ensureLogin, from ensureValidLoginAndFacebookConnection, on the
                        	// REQUEST_LOGIN result, or on the sync completed broadcast.
                        	if(jump.getPrecondition() == PRECONDITION_LOGIN){
	                            // this requires logging in
	                        	toolPreconditionCheckHandler = new Handler(new Handler.Callback() {		                        		
		                            public boolean handleMessage(Message msg) {
		                                executeJump(activityName);
		                                return true;
		                            }
		                        });
	                        	ensureLogin();
                        	} else if(jump.getPrecondition() == 3){
	                            // this requires logging in to facebook
	                        	toolPreconditionCheckHandler = new Handler(new Handler.Callback() {		                        		
		                            public boolean handleMessage(Message msg) {
		                                executeJump(activityName);
		                                return true;
		                            }
		                        });
	                        	ensureValidLoginAndFacebookConnection();
                        	} 
                        	else if (jump.getPrecondition() == PRECONDITION_MAP_CACHING_ACCESS) {
                        		// this requires purchase of map caching package
                        		if (getPurchaseManager().isMapCachingAvailable()) {
                        			executeJump(activityName);
                        		} else {
                                    showAlertDialog(93, 
                                    		R.string.elite_offline_maps,
                                    		R.string.elite_required_msg,
                                            R.string.learn_more,
                                            R.string.cancel);  
                        		}
                        	} else {
                            	executeJump(activityName);
                        	}
                        }
					}
				});
                result = jump;
                break;
            case 7:
                result = new ForwardGeocodingDialog(this);
                break;
            case 21:
            	Dialog alertDialog = new Dialog(this, R.style.DefaultDialogTheme);
            	
            	alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            	alertDialog.setContentView(R.layout.dialog_popup_info_details);
            	alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            		public void onCancel(DialogInterface dialog) {            			
						// Removing the dialog on cancel means dialog 21 is built again, and
						// refilled by onPrepareDialog, the next time it is shown.
						removeDialog(21);
					}
				});
            	
            	 Button okButton = (Button) alertDialog.findViewById(R.id.ok_button);
            	 okButton.setOnClickListener(new View.OnClickListener() {
     	       	 	public void onClick(View view) {
     	        	 	removeDialog(21);
     	       	 	}
     	       });
            	 
                result = alertDialog;
                break;
            case 22:
                // POI menu opened from a popup. Each button acts on activePoi and then dismisses
                // the menu.
                final Dialog popupMenuDialog = new Dialog(this, R.style.DefaultDialogTheme);
                popupMenuDialog.setCanceledOnTouchOutside(true);
                popupMenuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                popupMenuDialog.setContentView(R.layout.dialog_popup_info_menu);

                Button showDetailsButton = (Button) popupMenuDialog.findViewById(R.id.show_details_button);
                showDetailsButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showDialog(21);
                        tracker.send(new HitBuilders.EventBuilder().setLabel("POI Info Dialog").build());
                        popupMenuDialog.dismiss();
                    }
                });
                showDetailsButton.setVisibility(View.VISIBLE);

                Button gotoButton = (Button) popupMenuDialog.findViewById(R.id.goto_button);

                gotoButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // Makes activePoi the current navigation target and tells the fragment
                        // that the waypoint changed.
                        OutdoorsApplication.setCurrentWaypointLocation(getOutdoorsApplication(), activePoi);
                        updatedWaypoint();
                        popupMenuDialog.dismiss();
                    }
                });
                gotoButton.setVisibility(View.VISIBLE);
                
                Button editDetailsButton = (Button) popupMenuDialog.findViewById(R.id.edit_details_button);                
                editDetailsButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {        	
                        // Opens the position prompt filled from activePoi, including the mode and
                        // accuracy when known. The result comes back as request code 17.
                        Intent intent = new Intent(getApplicationContext(), DialogPositionPrompt.class);
                        intent.putExtra("extra_bool_location_provided", true);
                        intent.putExtra("extra_lat", activePoi.getLatitude());
                        intent.putExtra("extra_long", activePoi.getLongitude());
                        intent.putExtra("extra_name", activePoi.getName());
                        intent.putExtra("extra_desc", activePoi.getDescription());
                        PrecisionLocation precLoc = activePoi.getPrecisionLocation();
                        if (precLoc != null && precLoc.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue()) {
                            intent.putExtra("extra_mode", precLoc.getMode());
                            if (precLoc.hasAccuracy()) {
                                intent.putExtra("extra_accuracy", precLoc.getAccuracy());
                        	}
                        }
                        startActivityForResult(intent, 17);
                        popupMenuDialog.dismiss();
                    }
                });               
                editDetailsButton.setVisibility(View.VISIBLE);
                Button editButton = (Button) popupMenuDialog.findViewById(R.id.edit_button);
                editButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	// Only marks the start of a marker move. The save happens when
                    	// onMarkerEdit(true) is called later.
                    	onMarkerEdit(false);//mark the start of a edit
                        popupMenuDialog.dismiss();
                    }
                });
                editButton.setVisibility(View.VISIBLE);
                
                Button deleteButton = (Button) popupMenuDialog.findViewById(R.id.delete_button);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	// In the TNP app, deletion is refused with a wait toast while a sync or
                    	// save is running. Either way the menu and popup are then closed and the
                    	// active fields cleared.
                    	if (isTNPApp() && (AndroidOnlineTripManager.getInstance().isSyncing() || AndroidOnlineTripManager.getInstance().isSavingTrip())) {
    						Toast.makeText(TrackingBaseActivity.this, R.string.sync_notification_wait, Toast.LENGTH_SHORT).show();
    					} else {
    						activeTrip.deletePoi(activePoi);
    						TripManager.getInstance().saveTrip(activeTrip);
    						// A sync is started only for a point whose server id is not -1. A
    						// point with id -1 is only removed from the local database.
    						if (activePoi.getServerId() != -1) {
    							new Thread() {
    								public void run() {
    									startSyncingTrips(true);
    								}
    							}.start();
    						}
    					}

    					popupMenuDialog.dismiss();
    					activePopupMapInfo.dismiss();
    					activePopupMapInfo = null;				
    					activePoi = null;
    					activeTrip = null;
    					updatedPOIs();
                    }
                });
                deleteButton.setVisibility(View.VISIBLE);               
                result = popupMenuDialog;
                break;
            case 101:
            	final Dialog editDialog = new Dialog(this, R.style.DefaultDialogTheme);
            	editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            	editDialog.setContentView(R.layout.dialog_popup_edit_details);
            	editDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            		public void onCancel(DialogInterface dialog) {            			
						removeDialog(101);
					}
				});

            	Button okButton2 = (Button) editDialog.findViewById(R.id.cancel_button);
            	okButton2.setOnClickListener(new View.OnClickListener() {
     	       	 	public void onClick(View view) {
     	        	 	removeDialog(101);
     	       	 	}
     	        });
            	
                okButton2 = (Button) editDialog.findViewById(R.id.ok_button);
                // Writes both fields with the changed flag forced to true. It then saves
                // activeTrip and its revision number, syncs when the POI has a server id, and
                // refreshes the POIs and the current waypoint.
                okButton2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // update name, description
                        activePoi.setName(((EditText) editDialog.findViewById(R.id.name_entry)).getText().toString(), true);
                        activePoi.setDescription(((EditText) editDialog.findViewById(R.id.desc_entry)).getText().toString(), true);
                                            
                        //persist the updated trip into the local db
                        TripManager.getInstance().saveTrip(activeTrip);                       
                        ((SQLiteTripManager) TripManager.getInstance()).updateTripRevisionNum(activeTrip.getId(), activeTrip.getRevisionNumber());                        
                        if (activePoi.getServerId() != -1) {
                        	new Thread() {
        						public void run() {
        							startSyncingTrips(true);
        						}
                        	}.start();
                        }
                        updatedPOIs();
                        // Lets the navigation target pick up the new name and description when it
                        // is this POI.
                        checkUpdateCurrentWaypoint(activePoi);
                        removeDialog(101);

                        Toast.makeText(TrackingBaseActivity.this, R.string.marker_edit_success, Toast.LENGTH_SHORT).show();
                    }
                });
                                
                result = editDialog;
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }
    
    /**
     * Execute jump to selected activity
     */
    protected void executeJump(String activityName) {
    	// The target activity is resolved from its class name at runtime; an unknown name is
    	// printed and nothing else happens. FLAG_ACTIVITY_CLEAR_TOP closes any activities above an
    	// existing instance of the target, and this activity then finishes.
    	Class activityClass;
		try {
			activityClass = Class.forName(activityName);
		} catch (ClassNotFoundException e1) {			
			e1.printStackTrace();
			return;
		}
    	Intent intent = new Intent(this, activityClass);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
        finish();
    } 
    
    /**
     * Ensure valid user login before executing the jump
     */
    private void ensureLogin(){
    	// Offline, only a toast is shown and the parked jump stays set. When the user is not
    	// logged in, the login prompt opens and the REQUEST_LOGIN result handling fires the jump
    	// on success. When already logged in, the jump fires at once.
    	if (isOnline()) {
    		if (!getLoginManager().isUserLoggedIn()) {
    			promptLoginRegister();
    		} else if(toolPreconditionCheckHandler != null){
    			toolPreconditionCheckHandler.sendEmptyMessage(0);
    			toolPreconditionCheckHandler = null;
    		}	
    	} else {
	    	Toast.makeText(this, R.string.no_internet_connection_msg, Toast.LENGTH_SHORT).show();
	    }
    }
    
    /**
     * Ensure valid login and social network (Facebook) connection before executing the jump
     */
    private void ensureValidLoginAndFacebookConnection() {
		// Checks one step at a time: the offline toast, then dialog 72 when not logged in, then
		// Facebook login when not connected, and otherwise the parked jump fires. The sync
		// completed broadcast comes back here when ensureFacebookConnectionOnLogin is set.
		if (isOnline()) {
			if (getLoginManager().isUserLoggedIn()) {
				if (!getOutdoorsApplication().isLoggedInToFacebook()) {
					getOutdoorsApplication().loginToFacebook(this);
				} else if (toolPreconditionCheckHandler != null) {
					toolPreconditionCheckHandler.sendEmptyMessage(0);
					toolPreconditionCheckHandler = null;
				}
			} else {
				showDialog(72);
				tracker.send(new HitBuilders.EventBuilder().setLabel("Social Network Login Prompt").build());
			}
		} else {
			Toast.makeText(this, R.string.no_internet_connection_msg, Toast.LENGTH_SHORT).show();
		}
	}
    
    /**
     * Return flag indicating it's Fish app
     */
    protected boolean isFishApp() {
		// Case-insensitive substring test on the package name, so any package name containing fish
		// matches.
		String packageName = this.getPackageName();
		if (packageName.toLowerCase().contains("fish")) {
			return true;
		} else {
			return false;
		}
	}

    /**
     * Return flag indicating it's Hunt app
     */
	protected boolean isHuntApp() {
		// Case-insensitive substring test on the package name, so any package name containing hunt
		// matches.
		String packageName = this.getPackageName();
		if (packageName.toLowerCase().contains("hunt")) {
			return true;
		} else {
			return false;
		}
	}	
	
	//Checks the wifi and mobile service connectivity
	protected boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    // A null active network means there is no connection. A network that exists but is not
	    // connected also returns false.
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
 	    if (netInfo != null && netInfo.isConnected()) 
 	        return true;
 	    return false;
	}
	
    /**
     * Create the Mark Waypoint dialog
     *  
     */
    protected Dialog createMarkDialog() {
    	
        // Each button dismisses the mark dialog before acting. Mark opens the position prompt for
        // the current edit position; photo offers camera or library; video, gallery and audio
        // start their action directly.
        final Dialog markDialog = new Dialog(this, R.style.DefaultDialogTheme);
        
        markDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        markDialog.setContentView(R.layout.dialog_mark);
        
        Button markButton = (Button) markDialog.findViewById(R.id.mark_button);
        markButton.setOnClickListener(new View.OnClickListener() {
	       	 	public void onClick(View view) {
	        	 	markDialog.dismiss();
	        	 	markPosition(null, false);
	       	 	}
	       });
        
        
        
        Button photoButton = (Button) markDialog.findViewById(R.id.photo_button);
        photoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	markDialog.dismiss();
            	
                // Single choice list item dialog;
            	final CharSequence[] items = { "Take a Picture", "Choose from Library" };
                AlertDialog.Builder builder = new AlertDialog.Builder(TrackingBaseActivity.this);
                builder.setTitle("Select an option");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int item) {
                        // The item index follows the order of items: 0 is the camera and 1 is the
                        // library. Any other index does nothing.
                        switch (item) {
                        case 0:
                        	takePhoto();
                        	break;
                        case 1:
                        	selectPhotoFromLibrary();
                        	break;
                        default:
                        	break;
                        }
                    }
                });
                builder.show();
            }
        });
        
        /* Launch the video capture */
        Button videoButton = (Button) markDialog.findViewById(R.id.video_button);        
        videoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                markDialog.dismiss();
                takeVideo();
            }
        });
        
        /* Launch the Gallery window*/
        ImageButton galleryButton = (ImageButton) markDialog.findViewById(R.id.gallery_button);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                markDialog.dismiss();
                openGallery();
            }
        });
        
        /* Launch Audio recorder */
        Button audioButton = (Button) markDialog.findViewById(R.id.audio_button);
        audioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                markDialog.dismiss();
                	recordAudio();
            }
        });
        return markDialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Most cases treat result code 2 as confirmation, and cases 5, 14 and 94 also use 3.
        // Request codes not listed here go to the superclass.
        switch (requestCode) {
            case 2:
                if (resultCode == 2 && data != null && data.getExtras() != null) {
                    Bundle extras = data.getExtras();
                    GeodeticCoordinate pos = new GeodeticCoordinate(extras.getDouble("extra_lat"), extras
                            .getDouble("extra_long"));
                    int gpsMode = PrecisionLocation.Mode.UNKNOWN.getIntValue();
                    double gpsAccuracy = 0;
                    // Without extra_mode, the mode stays UNKNOWN and the accuracy stays 0.
                    if (extras.containsKey("extra_mode")) {
                        gpsMode = (int) extras.getLong("extra_mode");
                        gpsAccuracy = extras.getDouble("extra_accuracy");
                    }
                    markWaypoint(extras.getString("extra_name"), extras.getString("extra_desc"),
                            pos, gpsMode, gpsAccuracy);
                }
                break;
            case 4:
                if (resultCode == 2 && data != null && data.getExtras() != null) {
                    Bundle extras = data.getExtras();
                    String tripName = extras.getString("tripName");
                    String animal = extras.getString("animal");
                    int huntType = extras.getInt("huntType");
                    int activityId = extras.getInt("activityId");
                    int teamServerId = extras.getInt("teamServerId", -1);              
                    if (huntType == 1){
                    	//create FOR-HIRE if the hunt type is market
                    	activityId = 26;
                 	}
                 	// Creates the trip, then runs whichever action was deferred before the
                 	// create-trip dialog opened.
                 	createActiveTrip(activityId, tripName,animal, teamServerId);
                    if (shouldStartTracking) {
                    	shouldStartTracking = false;
                    	startTracking();
                    }
                    if(shouldCreateWaypoint){
                    	shouldCreateWaypoint = false;
                    	createWaypoint();
                    }
                    updateViews();
                }
                break;
            case 5:
            case 14:
                if (resultCode == 3) {
                    // yes to continue, no to new
                    closeActiveTrip(false);
                    openCreateTripDialog();
                }
                else if (resultCode == 2) {
                	// Continues the suspended trip and runs whichever action was deferred through
                	// the flags.
                	getOutdoorsApplication().continueActiveTrip();
                    if (shouldStartTracking) {
                    	shouldStartTracking = false;
                    	startTracking();
                    }
                    if(shouldCreateWaypoint){
                    	shouldCreateWaypoint = false;
                    	createWaypoint();
                    }
                }
                break;
            case 17:
                // Update on popup dialog
                if (resultCode == 2 && data != null && data.getExtras() != null) {
                    String poiName = data.getExtras().getString("extra_name");
                    String poiDescb = data.getExtras().getString("extra_desc");
                    double poiLat = data.getExtras().getDouble("extra_lat");
                    double poiLong = data.getExtras().getDouble("extra_long");
                    
                    // Change flags are true when the text differs and either the new text is
                    // non-empty or the old one was non-null. For example, old null and new empty
                    // stays false, so leaving an empty field untouched is not counted as an edit.
                    activePoi.setName(poiName,(!poiName.equals(activePoi.getName())&&(poiName.length()!=0 || activePoi.getName()!=null)));
                    activePoi.setDescription(poiDescb,(!poiDescb.equals(activePoi.getDescription())&&(poiDescb.length()!=0 || activePoi.getDescription()!=null)));
                    // Changing either coordinate turns a precision location with a known mode into
                    // a manual one with accuracy 0 at the new value. Latitude and longitude are
                    // handled separately.
                    if(poiLat!=activePoi.getLatitude()){
                    	activePoi.setLatitude(poiLat,true);
	                    PrecisionLocation precLoc = activePoi.getPrecisionLocation();
	                    if (precLoc != null && precLoc.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue()) {
	                        precLoc.setMode(PrecisionLocation.Mode.MANUAL.getIntValue(), true);
	                        precLoc.setAccuracy(0, true);
	                        precLoc.setLatitude(activePoi.getLatitude(), true);
	                        activePoi.updatePrecisionLocationSyncFlag();
	                    }                    	
                    }
                    if(poiLong!=activePoi.getLongitude()){
                    	activePoi.setLongitude(poiLong,true);
	                    PrecisionLocation precLoc = activePoi.getPrecisionLocation();
	                    if (precLoc != null && precLoc.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue()) {
	                        precLoc.setMode(PrecisionLocation.Mode.MANUAL.getIntValue(), true);
	                        precLoc.setAccuracy(0, true);
	                        precLoc.setLongitude(activePoi.getLongitude(), true);
	                        activePoi.updatePrecisionLocationSyncFlag();	                        
	                    }	
                    }
                    
                    TripManager.getInstance().saveTrip(activeTrip);                    
                    ((SQLiteTripManager) TripManager.getInstance()).updateTripRevisionNum(activeTrip.getId(), activeTrip.getRevisionNumber());
                    if (activePoi.getServerId() != -1) {//only sync the trip that the POI belongs
                    	new Thread() {
    						public void run() {
    							startSyncingTrips(true);
    						}
                    	}.start();
                    }
                    updatedPOIs();
                    checkUpdateCurrentWaypoint(activePoi);
                }
                break;
            case 19:
                // Add the media POI
                if (resultCode == 2 && data != null && data.getExtras() != null) {
                    Bundle extras = data.getExtras();
                    int gpsMode = PrecisionLocation.Mode.UNKNOWN.getIntValue();
                    double gpsAccuracy = 0;
                    if (extras.containsKey("extra_mode")) {
                        gpsMode = (int) extras.getLong("extra_mode");
                        gpsAccuracy = extras.getDouble("extra_accuracy");
                    }
                    // Adds activePoi, prepared by a media handler before the prompt opened, with
                    // the name, description and position the user confirmed.
                    addCurrentEditablePoi(extras.getString("extra_name"), extras.getString("extra_desc"), new GeodeticCoordinate(extras
                            .getDouble("extra_lat"), extras.getDouble("extra_long")), gpsMode, gpsAccuracy);

                }
                break;
            case 34:
                // delete POI 
                if (resultCode == 2) {
                    // tempPoi keeps the deleted point after activePoi is cleared, so that
                    // checkForDeletingCurrentWaypoint can compare it with the navigation target.
                    activeTrip.deletePoi(activePoi);
                    TripManager.getInstance().saveTrip(activeTrip);
                    ((SQLiteTripManager) TripManager.getInstance()).updateTripRevisionNum(activeTrip.getId(), activeTrip.getRevisionNumber());
                    if (activePoi.getServerId() != -1) {//only sync the trip that the POI belongs
                    	new Thread() {
    						public void run() {
    							startSyncingTrips(true);
    						}
                    	}.start();
                    }    
                    PointOfInterest tempPoi = activePoi;
                    activePoi = null;
                    activeTrip = null;                    
                    updatedPOIs();
                    checkForDeletingCurrentWaypoint(tempPoi);
                }
                break;
            case 37:
                // delete track
                if (resultCode == 2) {
                    // Deletes the track, saves the trip with its revision number and syncs when
                    // the track has a server id. The flag set below makes the next startTracking
                    // start fresh instead of asking continue or new lap.
                    activeTrip.deleteTrack(activeTrack);
                    TripManager.getInstance().saveTrip(activeTrip);
                    ((SQLiteTripManager) TripManager.getInstance()).updateTripRevisionNum(activeTrip.getId(), activeTrip.getRevisionNumber());
                    if(activeTrack.getServerId() != -1){
                    	new Thread(){
                    		public void run(){ 
                    			startSyncingTrips(true);
                    		}
                    	}.start();
                    }             
                    activeTrack = null;
                    activeTrip = null;
                    isCurrentTrackDeleted = true;
                    updatedTrip();
                }
                break;
            case 38:
                // update on track edit dialog
                if (resultCode == 2 && data != null && data.getExtras() != null) {
                    Bundle extras = data.getExtras();
                    if (activeTrack != null && activeTrip != null){
                        String trkName = extras.getString("trackName");
                        String trkDesc = extras.getString("trackDesc");
                        // Same change test as request code 17. Only the track is written, through
                        // updateTrack, instead of saving the whole trip.
                        activeTrack.setName(trkName,(!trkName.equals(activeTrack.getName())&&(trkName.length()!=0 || activeTrack.getName()!=null)));
                        activeTrack.setDescription(trkDesc,(!trkDesc.equals(activeTrack.getDescription())&&(trkDesc.length()!=0 || activeTrack.getDescription()!=null)));
                        ((SQLiteTripManager) TripManager.getInstance()).updateTrack(activeTrack);
                        if (activeTrack.getServerId() != -1) {//only sync the trip that the track belongs
                        	new Thread() {
        						public void run() {
        							startSyncingTrips(true);
        						}
                        	}.start();
                        }
                        updatedTrip();
                    }
                    
                }
                break;
            case 58:
                // Only RESULT_OK tells the fragment that the location changed; any other result is
                // ignored.
                if (resultCode == RESULT_OK) {
                    locationChanged();
                }
                break;
            case 59:
                // Result 2 refreshes the waypoint display and the fragment's views.
                if (resultCode == 2) {
                	updatedWaypoint();
                	updateViews();                   
                }
                break;
                
            case 65:
                // When the camera app returns its own URI in data, that URI replaces the prepared
                // one. The size is read and the file is passed to the media scanner before
                // photoTaken runs. A cancel discards the prepared output.
                if (resultCode == RESULT_OK && photoUri != null) {
                    if (data != null && data.getData() != null) {
                        photoUri = data.getData();
                    }
                    
                    int size = MediaManager.getSizeFromUri(this, photoUri);
                    MediaManager.scanMedia(this, photoUri.getPath());
                    photoTaken(photoUri.toString(), size, false);
                    photoUri = null;
                }
                else if (resultCode == RESULT_CANCELED && photoUri != null) {
                    MediaManager.cancelPhotoCapture(this, photoUri);
                    photoUri = null;
                }
                break;
            case 66:
                // The size and the media scan both use the URI returned in data before
                // videoRecorded builds the point.
                if (resultCode == RESULT_OK && data != null) {
                    Uri videoUri = data.getData();
                    int size = MediaManager.getSizeFromUri(this, videoUri);
                    MediaManager.scanMedia(this, videoUri.getPath());
                    videoRecorded(videoUri.toString(), size);
                }
                break;
            case 67:
                // The media manager's own recording URI is used first. The returned data URI is
                // the fallback for a successful external recorder. With no URI and a result other
                // than cancel, an unexpected error toast appears.
                Uri audioUri = MediaManager.onAudioRecordingStopped(TrackingBaseActivity.this);
                if (audioUri == null && data != null && resultCode == RESULT_OK) {
                    audioUri = data.getData();
                }
                    
                if (audioUri != null) {
                	int size = MediaManager.getSizeFromUri(this, audioUri);
                    MediaManager.scanMedia(this, audioUri.getPath());
                    audioRecorded(audioUri.toString(), size);
                }
                else {
                	 if (resultCode != RESULT_CANCELED) {
                         Toast.makeText(TrackingBaseActivity.this, R.string.errorUnexpected, Toast.LENGTH_SHORT).show();
                	 }
                }
                break;
            case REQUEST_LOGIN:{
            	// The parked jump runs only on RESULT_OK.
            	if (resultCode == RESULT_OK) {
                    if (toolPreconditionCheckHandler != null) {
                        toolPreconditionCheckHandler.sendEmptyMessage(0);
                    }
                }
                // clear the handler if there was a prompt
                toolPreconditionCheckHandler = null;
            	break;
            }
            case 89: {
				if (resultCode == 2) {
					// Positive answer to the connect purchases alert raised in broadcastReceived:
					// the anonymous purchases move to the logged-in user.
					getPurchaseManager().moveAnonymousPurchasesToThisUser();
				}
				break;
			}  
            case 93:{
				if (resultCode == 2) {
					// Positive answer to alert 93 from the jump dialog opens the upgrade activity.
					getOutdoorsApplication().showUpgradeActivity(TrackingBaseActivity.this);                
				}  
				break;
			}
            case 94:
                // Expects the recorder that startTracking found paused before showing the prompt.
                // Any result other than 2 or 3 leaves it paused.
                ActivityRecorder recorder = getOutdoorsApplication().getActivityRecorder();
                if (resultCode == 3) {
                    // new lap
                    recorder.newLap();
                    recorder.resume();
                    showToast(R.string.recording_track);
                    
                }
                else if (resultCode == 2) {
                    // continue
                    recorder.resume();
                    showToast(R.string.recording_track);
                }
                break;
            case 102: //delete a route   		
				if (resultCode == 2) {
					// Deletes the route, saves the trip and its revision number, syncs when the
					// route has a server id, and clears the selection.
					activeTrip.deleteRoute(selectedRoute);
					TripManager.getInstance().saveTrip(activeTrip);
					((SQLiteTripManager) TripManager.getInstance()).updateTripRevisionNum(activeTrip.getId(), activeTrip.getRevisionNumber());
					if (selectedRoute.getServerId() != -1) {
						new Thread() {
							public void run() {
								startSyncingTrips(true);
							}
						}.start();
					}
					selectedRoute = null;
					activeTrip = null;
					updatedTrip();
				}
				break;
	    	case 103:// update on route edit dialog
				if (resultCode == 2 && data != null && data.getExtras() != null) {
					Bundle extras = data.getExtras();
					if (selectedRoute != null && activeTrip != null) {
						String rtName = extras.getString("routeName");
						String rtDesc = extras.getString("routeDesc");
						// Same change test as the track edit. Only the route is written, through
						// updateRoute.
						selectedRoute.setName(rtName, (!rtName.equals(selectedRoute.getName()) && (rtName.length() != 0 || selectedRoute.getName() != null)));
						selectedRoute.setDescription(rtDesc, (!rtDesc.equals(selectedRoute.getDescription()) && (rtDesc.length() != 0 || selectedRoute.getDescription() != null)));
						((SQLiteTripManager) TripManager.getInstance()).updateRoute(selectedRoute);
						if (selectedRoute.getServerId() != -1) {
							new Thread() {
								public void run() {
									startSyncingTrips(true);
								}
							}.start();
						}
						updatedTrip();
					}
				}
				break;
            case 104:
            	if (resultCode == RESULT_OK && photoUri != null) {
            		if (data != null && data.getData()!= null) {
                        // The picked image's file path, taken from the media store's DATA column,
                        // is copied into the file at photoUri, which is then handled like a camera
                        // photo. A failed copy is printed and processing continues with whatever
                        // is at photoUri.
                        File srcFile = new File(getFileNameByUri(this, data.getData()));
                    	File destFile = new File(photoUri.getPath());
                    	try {
    						FileUtils.copyFile(srcFile, destFile);
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
            		}
            		int size = MediaManager.getSizeFromUri(this, photoUri);
                    MediaManager.scanMedia(this, photoUri.getPath());
                    photoTaken(photoUri.toString(), size, false);
                    photoUri = null;
            	} else if (resultCode == RESULT_CANCELED && photoUri != null) {
                    MediaManager.cancelPhotoCapture(this, photoUri);
                    photoUri = null;
                }
            	break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

	/**
     * Open the dialog for creating a new trip
     */
    public void openCreateTripDialog() {        
            // The dialog class comes from the application. Its result comes back on request code
            // 4.
            Intent intent = new Intent(this, ((WelvavexBaseApplication) getApplication()).getDialogCreateTripClass());
            startActivityForResult(intent, 4);
    }
    
    /**
     * 
     * @param poi The point of interest to save, or null to use the current edit position
     * @param poiHasLocationInfo Whether the given point has location information
     */
    public void markPosition(PointOfInterest poi, boolean poiHasLocationInfo) {

        // set current editable waypoint
        if (poi != null) {
            // A null poi means the current edit position is used, and location is then treated as
            // provided. No coordinates are sent when the edit position is also null.
            activePoi = poi;
        } else {
        	activePoi = currentEditPosition;
        	poiHasLocationInfo = true;
        }
        Intent intent = new Intent(this, ((WelvavexBaseApplication) getApplication()).getPositionDialogClass());
        intent.putExtra("extra_is_new_point", true);
        if (activePoi != null && poiHasLocationInfo) {
            intent.putExtra("extra_bool_location_provided", true);
            intent.putExtra("extra_lat", activePoi.getLatitude());
            intent.putExtra("extra_long", activePoi.getLongitude());
            PrecisionLocation precLoc = activePoi.getPrecisionLocation();
            if (precLoc != null && precLoc.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue()) {
                intent.putExtra("extra_mode", precLoc.getMode());
                if (precLoc.hasAccuracy()) {
                    intent.putExtra("extra_accuracy", precLoc.getAccuracy());
                }
            }
        }

        // The result, request code 2, calls markWaypoint with the entered values.
        startActivityForResult(intent, 2);
    }

    public void launchAddMediaDialogPositionPrompt(PointOfInterest poi, boolean poiHasLocationInfo) {
        // Expects poi to carry media, because every media field is read without a check. The keys
        // match those of storeCurrentEditablePoi, and altitude is sent here, unlike in
        // markPosition.
        activePoi = poi;
        Intent intent = new Intent(this, DialogMediaPositionPrompt.class);
        intent.putExtra("extra_name", activePoi.getName());
        intent.putExtra("extra_desc", activePoi.getDescription());
        if (poiHasLocationInfo) {
            intent.putExtra("extra_bool_location_provided", true);
            intent.putExtra("extra_lat", activePoi.getLatitude());
            intent.putExtra("extra_long", activePoi.getLongitude());
            intent.putExtra("extra_alt", activePoi.getAltitude());
            PrecisionLocation precLoc = activePoi.getPrecisionLocation();
            if (precLoc != null && precLoc.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue()) {
                intent.putExtra("extra_mode", precLoc.getMode());
                if (precLoc.hasAccuracy()) {
                    intent.putExtra("extra_accuracy", precLoc.getAccuracy());
                }
            }
        }
        intent.putExtra("extra_has_media", true);
        intent.putExtra("poi-media-size", activePoi.getMedia().getSize());
        intent.putExtra("poi-media-author", activePoi.getMedia().getAuthor());
        intent.putExtra("poi-media-copyright", activePoi.getMedia().getCopyright());
        intent.putExtra("poi-media-content-type", activePoi.getMedia().getContentType());
        intent.putExtra("poi-media-content-ts", activePoi.getMedia().getTimestamp());
        intent.putExtra("poi-media-content-uri", activePoi.getMedia().getFilename());
        intent.putExtra("poi-media-content-mediatype", activePoi.getMedia().getType());

        startActivityForResult(intent, 19);
    }

    /**
     * Empty hook that takePhoto, selectPhotoFromLibrary and takeVideo call before leaving the
     * activity.
     */
    protected void onSaveMovableMarkerState() {
    }
    
  //Finds the file and returns its name 
    public static String getFileNameByUri(Context context, Uri selectedImage) {
    	
    	// Returns the DATA column value from the first row that the content resolver gives for the
    	// URI. The result code 104 handler uses it as the path of the file to copy.
    	String[] filePathColumn = { MediaStore.Images.Media.DATA };
    	 
    	Cursor cursor = context.getContentResolver().query(selectedImage,
    	                filePathColumn, null, null, null);
    	cursor.moveToFirst();
    	 
    	int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
    	String picturePath = cursor.getString(columnIndex);
    	cursor.close();
    	
    	return picturePath;
	}
    
   public boolean isAppInstalledFromAmazonAppStore(){
    	
    	// True when the app_store string resource equals the store name given in the literal,
    	// ignoring case.
    	return (this.getString(R.string.app_store).equalsIgnoreCase("Amazon"));
    }
}
