package com.welvavex.mobile.android;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.welvavex.mobile.android.dialogs.DialogCreateTrip;
import com.welvavex.mobile.android.dialogs.DialogPositionPrompt;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.android.inapp.PlacesManager;
import com.welvavex.mobile.android.inapp.SQLitePackageManager;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.inapp.SQLitePurchaseManager;
import com.welvavex.mobile.android.locations.UserLocationManager;
import com.welvavex.mobile.android.map.packs.MapPackEditMapZoomLevels;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.messages.MessageManager;
import com.welvavex.mobile.android.store.StoreFrontList;
import com.welvavex.mobile.config.ConfigurationItem;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.backpacker.android.BuildConfig;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.android.AndroidWeatherManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;

import java.util.Hashtable;

/**
 * Base of the application classes: keeps the recording and guide trips, hands out the managers
 * and names the screens that shared code starts. onCreate sets up what every screen needs; the
 * splash calls initialize once the licence allows it, which looks for a trip left recording.
 */
public abstract class WelvavexBaseApplication extends Application {

	protected static final String DEBUG_TAG = "Welvavex";

	private static WelvavexBaseApplication instance;

	protected Trip recordingTrip;
	protected ActivityRecorder activityRecorder;
	protected Trip guideTrip;
	protected Hashtable<String, ConfigurationItem> settings;
	private boolean initialized;
	private boolean socialNetworksUpdated;
	private AndroidWeatherManager weatherManager;
	private PlacesManager placesManager;
	private UserLocationManager userLocationManager;
	private SQLitePackageManager tripPackageManager;

	public static WelvavexBaseApplication getInstance() {
		return instance;
	}

	/** The active location manager; the application makes one at its start. */
	public static LocationManager getLocationManager() {
		return LocationManager.getActiveLocationManager();
	}

	/** Drops the continuous fixes that nothing needs any more: a recorder that no longer records. */
	public static void trySwitchingToTheMostPowerSavingLocationTrackMode() {
		ActivityRecorder recorder = instance == null ? null : instance.activityRecorder;
		if (recorder != null && (!recorder.isRecording() || recorder.isPaused())) {
			getLocationManager().releaseLocationTrackMode(recorder);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ConfigurationManager.init(this);
		com.welvavex.mobile.Application.init(new com.welvavex.mobile.Application(ConfigurationManager.applicationName.get(),
				BuildConfig.VERSION_NAME, !BuildConfig.DEBUG, new AndroidPlatformProvider(this)));
		TripManager.init(this);
		new AndroidLocationManager(this);
		initLoginManager();
		initAppSpecifics();
		initMaps();
	}

	/** The rest of the start-up, run once by the splash when the licence allows it. */
	public void initialize() {
		if (!initialized) {
			checkSuspendedTrip();
			initialized = true;
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	protected abstract void initLoginManager();

	protected void initAppSpecifics() {
	}

	public void initMaps() {
	}

	protected void checkSuspendedTrip() {
	}

	/** The last screen has gone. */
	public void onLastActivityDestroy() {
	}

	protected void registerForLocalBroadcast(String action, int priority) {
		IntentFilter filter = new IntentFilter(action);
		filter.setPriority(priority);
		LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				broadcastReceived(context, intent.getAction(), intent);
			}
		}, filter);
	}

	protected void broadcastReceived(Context context, String action, Intent intent) {
	}

	public ActivityRecorder getActivityRecorder() {
		return activityRecorder;
	}

	public void setActivityRecorder(ActivityRecorder newRecorder) {
		activityRecorder = newRecorder;
	}

	public Trip getRecordingTrip() {
		return recordingTrip;
	}

	public void setRecordingTrip(Trip trip) {
		recordingTrip = trip;
	}

	/** The trip being recorded, or the guide trip when none records. */
	public Trip getCurrentTrip() {
		return recordingTrip != null ? recordingTrip : guideTrip;
	}

	/** The current trip's activity; with no trip, the one a new trip gets (TrackingBaseActivity's auto-create default). */
	public com.welvavex.outdoors.gpsapp.Activity getCurrentActivity() {
		Trip trip = getCurrentTrip();
		return trip != null ? trip.getActivity() : com.welvavex.outdoors.gpsapp.ActivityManager.getActivityById(
				android.preference.PreferenceManager.getDefaultSharedPreferences(this).getInt("auto_create_activityId", 11));
	}

	public Trip guideTrip() {
		return guideTrip;
	}

	public void setGuideTrip(Trip trip) {
		guideTrip = trip;
	}

	public void resetGuideTrip() {
		guideTrip = null;
	}

	public boolean guideTripActive() {
		return guideTrip != null;
	}

	public Hashtable<String, ConfigurationItem> getSettings() {
		return settings;
	}

	public String getUserIdentification() {
		return ConfigurationManager.username.get();
	}

	public String getUserDisplayName() {
		String name = ConfigurationManager.username.get();
		return name.length() > 0 ? name : ConfigurationManager.userEmail.get();
	}

	/** Takes the datum the user chose; false keeps the old one. */
	public boolean changeDatum(String datumName, Activity activity) {
		ConfigurationManager.datum.set(Datum.fromName(datumName).getName());
		return true;
	}

	public void setSocialNetworksUpdated() {
		socialNetworksUpdated = true;
	}

	public boolean socialNetworksUpdated() {
		return socialNetworksUpdated;
	}

	/** Opens the store front. */
	public void showUpgradeActivity(Activity activity) {
		activity.startActivity(new Intent(activity, StoreFrontList.class));
	}

	public abstract Class getMobileMapsActivityClass();

	public void takeVideo(WelvavexBaseActivity activity, int requestCode) {
		MediaManager.takeVideo(activity, requestCode);
	}

	public LoginManager getLoginManager() {
		return LoginManager.getInstance();
	}

	public PurchaseManager getPurchaseManager() {
		return PurchaseManager.getInstance();
	}

	public SQLitePurchaseManager getSqlPurchaseManager() {
		return SQLitePurchaseManager.getInstance();
	}

	public synchronized PlacesManager getPlacesManager() {
		if (placesManager == null) {
			placesManager = new PlacesManager(this);
		}
		return placesManager;
	}

	public MessageManager getMessageManager() {
		return MessageManager.getInstance();
	}

	public synchronized UserLocationManager getUserLocationManager() {
		if (userLocationManager == null) {
			userLocationManager = new UserLocationManager(this);
		}
		return userLocationManager;
	}

	public synchronized SQLitePackageManager getTripPackageManager() {
		if (tripPackageManager == null) {
			tripPackageManager = new SQLitePackageManager(this);
		}
		return tripPackageManager;
	}

	public synchronized AndroidWeatherManager getWeatherManager() {
		if (weatherManager == null) {
			weatherManager = new AndroidWeatherManager(this);
		}
		return weatherManager;
	}

	/** Help for map packs; none by default. */
	public Intent getMapPackHelpIntent() {
		return null;
	}

	/** Opens the map pack tool on the region of the trip; without map caching the upgrade prompt (alert 93) comes instead. */
	public void openMapCacheTool(Activity activity, int tripId) {
		if (getPurchaseManager().isMapCachingAvailable()) {
			activity.startActivity(new Intent(activity, getMapPackRegionSelectClass()).putExtra("tripId", tripId));
		} else {
			((OutdoorsBaseActivity) activity).showAlertDialog(93, R.string.elite_offline_maps, R.string.elite_required_msg,
					R.string.learn_more, R.string.cancel);
		}
	}

	public abstract Class getMapPackRegionSelectClass();

	/** The screen showing a pack on the map. */
	public Class getMapPackReviewClass() {
		return com.welvavex.outdoors.backpacker.map.MapPackReviewActivity.class;
	}

	public Class getMapPackZoomSelectClass() {
		return MapPackEditMapZoomLevels.class;
	}

	/** Keeps the map type at this index of the app's map types as the one the map shows. */
	public void changeMapType(int mapTypeIndex, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt(context.getString(R.string.pref_map_type), mapTypeIndex).commit();
	}

	public Class getDialogCreateTripClass() {
		return DialogCreateTrip.class;
	}

	public Class getPositionDialogClass() {
		return DialogPositionPrompt.class;
	}

	public abstract Class getLoginActivityClass();

	public abstract Class getRegisterActivityClass();
}
