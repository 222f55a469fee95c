package com.welvavex.mobile.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.Session;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.dialogs.LoginRequiredDialog;
import com.welvavex.mobile.android.inapp.PlacesManager;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.locations.UserLocation;
import com.welvavex.mobile.android.map.DigitalMapBundlesManager;
import com.welvavex.mobile.android.map.OverlayItem;
import com.welvavex.mobile.android.service.TripRecordingService;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;

/**
 * Base of the outdoor screens: opens the splash until the application is initialised, keeps the
 * screen's location track mode while it is visible, asks yes/no questions through
 * AlertDialogActivity (result 2 yes, 3 no), pauses, stops and closes the recording, and keeps the
 * current waypoint.
 */
public abstract class OutdoorsBaseActivity extends WelvavexBaseActivity {

	protected static final int REQUEST_SPLASH = 1;
	protected static final int REQUEST_CLOSE_TRIP = 71;
	protected static final int REQUEST_LOGIN = 77;

	/** The POI whose popup the map shows and its overlay item, set by the map's POI tap. */
	protected PointOfInterest popupPOI;
	protected OverlayItem popupOverlayItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!getOutdoorsApplication().isInitialized()) {
			startActivityForResult(new Intent(this, getOutdoorsApplication().getSplashActivityClass()), REQUEST_SPLASH);
		}
	}

	/** Sends layout fragment tags to the support library, which only knows the three-argument form. */
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		if ("fragment".equals(name)) {
			return super.onCreateView(name, context, attrs);
		}
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	protected void onStart() {
		super.onStart();
		WelvavexBaseApplication.getLocationManager().retainTrackMode(defaultTrackMode(), this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The recorder, which may be new since the last visit, gets this screen's listener back.
		if (getOutdoorsApplication().getActivityRecorder() != null) {
			registerRecordingListener(getOutdoorsApplication().getActivityRecorder());
		}
	}

	@Override
	protected void onStop() {
		WelvavexBaseApplication.getLocationManager().releaseTrackMode(defaultTrackMode(), this);
		super.onStop();
	}

	/** The location track mode kept while the screen is visible: 0 occasional, 1 continuous. */
	protected int defaultTrackMode() {
		return LocationManager.TRACK_MODE_OCCASIONAL;
	}

	public OutdoorsApplication getOutdoorsApplication() {
		return (OutdoorsApplication) getApplication();
	}

	public PurchaseManager getPurchaseManager() {
		return getBaseApplication().getPurchaseManager();
	}

	public PlacesManager getPlacesManager() {
		return getBaseApplication().getPlacesManager();
	}

	public DigitalMapBundlesManager getDigitalMapBundlesManager() {
		return DigitalMapBundlesManager.getInstance();
	}

	/** What follows the splash: the rate prompt, now and then. */
	protected void postSplashSequence() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int launchCount = prefs.getInt("launch_count", 0);
		if (prefs.getBoolean("remind_rate", true) && launchCount > 0 && launchCount % 5 == 0) {
			Intent intent = alertIntent(R.string.rate_title, getString(R.string.rate_msg), R.string.rate_now, R.string.rate_never);
			startActivityForResult(intent.putExtra("neutral", R.string.rate_later), 70);
		}
	}

	/** Asks a user who is not logged in to log in or register. */
	protected void checkLogin() {
		if (!getLoginManager().isUserLoggedIn()) {
			promptLoginRegister();
		}
	}

	public void promptLoginRegister() {
		new LoginRequiredDialog(this, getLoginManager(), new SuccessFailListener() {
			public void success(Object result) {
				onActivityResult(REQUEST_LOGIN, RESULT_OK, null);
			}

			public void failure(Object result, String message) {
				onActivityResult(REQUEST_LOGIN, RESULT_CANCELED, null);
			}
		}).show();
	}

	public void promptLoginRegister(int messageId) {
		showToast(messageId);
		promptLoginRegister();
	}

	private Intent alertIntent(int titleId, String message, int posId, int negId) {
		return new Intent(this, AlertDialogActivity.class).putExtra("title", titleId).putExtra("messageText", message)
				.putExtra("pos", posId).putExtra("neg", negId);
	}

	public void showAlertDialog(int requestCode, int titleId, int messageId, int posId, int negId) {
		showAlertDialog(requestCode, titleId, getString(messageId), posId, negId);
	}

	public void showAlertDialog(int requestCode, int titleId, String message, int posId, int negId) {
		startActivityForResult(alertIntent(titleId, message, posId, negId), requestCode);
	}

	/** As above; the answer goes to the fragment's onActivityResult. */
	public void showAlertDialog(Fragment fragment, int requestCode, int titleId, String message, int posId, int negId) {
		fragment.startActivityForResult(alertIntent(titleId, message, posId, negId), requestCode);
	}

	/** Screens that show the GPS state override this. */
	protected void updateGPSIndicator() {
	}

	/** Screens that show the recording live give the recorder their listener here. */
	protected void registerRecordingListener(ActivityRecorder recorder) {
	}

	protected void pauseTracking() {
		ActivityRecorder recorder = getOutdoorsApplication().getActivityRecorder();
		if (recorder != null) {
			recorder.pause();
		}
		WelvavexBaseApplication.trySwitchingToTheMostPowerSavingLocationTrackMode();
	}

	protected void stopTracking() {
		ActivityRecorder recorder = getOutdoorsApplication().getActivityRecorder();
		if (recorder != null) {
			recorder.close();
		}
		WelvavexBaseApplication.trySwitchingToTheMostPowerSavingLocationTrackMode();
		stopTripRecordingService();
	}

	/** Keeps the application running in the background while a trip records. */
	protected void ensureRecordingService() {
		startService(new Intent(this, TripRecordingService.class));
	}

	protected void stopTripRecordingService() {
		stopService(new Intent(this, TripRecordingService.class));
	}

	public void showCloseTripPrompt() {
		showAlertDialog(REQUEST_CLOSE_TRIP, R.string.close_trip_title, R.string.close_trip_msg, R.string.yes, R.string.no);
	}

	protected void closeActiveTrip() {
		closeActiveTrip(true);
	}

	/** Closes the recording trip; a new one may follow at once when stopService is false. */
	protected void closeActiveTrip(boolean stopService) {
		getOutdoorsApplication().closeTrip();
		ConfigurationManager.currentlyRecordingTripId.set(-1);
		ConfigurationManager.currentlyRecordingTripPaused.set(false);
		if (stopService) {
			stopTripRecordingService();
		}
	}

	/** The point navigated to, or null. */
	public UserLocation getCurrentWaypoint() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String name = prefs.getString(getString(R.string.pref_cwp_name), null);
		if (name == null) {
			return null;
		}
		return new UserLocation(prefs.getInt(getString(R.string.pref_cwp_id), -1), name,
				prefs.getLong(getString(R.string.pref_cwp_lat), 0) / 1000000.0,
				prefs.getLong(getString(R.string.pref_cwp_long), 0) / 1000000.0, prefs.getString(getString(R.string.pref_cwp_type), null));
	}

	public void setCurrentWaypointLocation(PointOfInterest poi) {
		OutdoorsApplication.setCurrentWaypointLocation(this, poi);
		onWaypointUpdated();
	}

	private boolean isCurrentWaypoint(PointOfInterest poi) {
		UserLocation current = getCurrentWaypoint();
		return current != null && "POI".equals(current.getType()) && current.getId() == poi.getId();
	}

	/** Follows a moved or renamed point that is the current waypoint. */
	protected void checkUpdateCurrentWaypoint(PointOfInterest poi) {
		if (isCurrentWaypoint(poi)) {
			setCurrentWaypointLocation(poi);
		}
	}

	protected void checkForDeletingCurrentWaypoint(PointOfInterest poi) {
		if (isCurrentWaypoint(poi)) {
			OutdoorsApplication.setCurrentWaypointLocation(this, null);
			onWaypointUpdated();
		}
	}

	protected void onWaypointUpdated() {
		updatedWaypoint();
	}

	public void updatedWaypoint() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 72) {
			return new AlertDialog.Builder(this).setMessage(R.string.social_network_login_msg)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							promptLoginRegister();
						}
					}).setNegativeButton(R.string.no, null).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SPLASH) {
			if (resultCode == RESULT_OK) {
				postSplashSequence();
			} else {
				finish();
			}
		} else if (requestCode == REQUEST_CLOSE_TRIP && resultCode == 2) {
			closeActiveTrip();
		} else if (requestCode == OutdoorsApplication.REQUEST_CODE_FACEBOOK && Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
