/*
 * Serves as the abstract application base for an outdoor GPS app. It holds process-wide state: the
 * map base-layer and overlay lists, the current recording trip and its recorder, and three static
 * navigators (track, route and single point). Each start path for navigation calls stopNavigating
 * first, so starting one kind of navigation ends the others. Every navigator retains a location
 * track mode on the active LocationManager when it starts and releases it when it stops. Local
 * broadcasts drive navigation clean-up and waypoint preferences, and login and logout events
 * trigger a social-network status sync. The class also handles notifications, the Facebook
 * session, map packs on external storage and trip sync.
 */
package com.welvavex.mobile.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.map.WelvavexMapTileProvider;
import com.welvavex.mobile.android.map.WelvavexMapTileSource;
import com.welvavex.mobile.android.map.WelvavexMapType;
import com.welvavex.mobile.android.service.TripSyncService;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.android.tasks.FacebookConnectTask;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.User;
import com.welvavex.outdoors.gpsapp.navigating.PointNavigator;
import com.welvavex.outdoors.gpsapp.navigating.RouteNavigator;
import com.welvavex.outdoors.gpsapp.navigating.TrackNavigator;
import com.welvavex.outdoors.gpsapp.restapi.GetSocialNetworkStatus;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Date;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osmdroid.tileprovider.MapTileProviderArray;

public abstract class OutdoorsApplication extends WelvavexBaseApplication
{
	/**
	 * Compared in isDebugBuild against the string form of a package's first signing certificate.
	 */
	private static final String DEBUG_KEY = "308201e53082014ea00302010202044e5eae84300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3131303833313231353832385a170d3431303832333231353832385a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d0030818902818100d2d0b4cbdf4b2f31bd6d0b9bcd323f6f682d9d9fc667dcae9880662b8abd237a4cd3188eb6324de08cac5199b9bca79904309b4a474ddc5cc58d24bc0c1a912bb384ab4ccef4c8ec288700a2f52adcf27e25df8310e7e122a908b6103388af9809e9fa2cb8dcb31182c990976275b830a38df2e372e5a6b9dd270779283a500b0203010001300d06092a864886f70d0101050500038181002bf0508cf701fcfcb07dbb3005c712197cdac2ae5e8d30b3aae88c3fa45a1637c9918955d5f9687ab0bc024ff0429eaae7733b9bb60d4bc6aff7eeb3e48c29ad99f92cce68408d8e69cd7867d8bf3cef0b08ccfede90b758ca1c3004c71748d4700425c80c65a279a6223fb0f319ac0db6f7a447a002f9c6866b9dc776fb6971";

	/**
	 * Request code given to the Facebook open request, so the activity handling the result can
	 * tell this request apart from others.
	 */
	public static final int REQUEST_CODE_FACEBOOK=1234;
	public static final int SHOW_STATS=44;
	public boolean bloodInfoShown=false;
	/**
	 * Filled by initMaps. Copy-on-write lists let readers iterate over a snapshot while initMaps
	 * clears and refills them.
	 */
	protected CopyOnWriteArrayList<WelvavexMapType> availableMapTypes=new CopyOnWriteArrayList<WelvavexMapType>();
	protected CopyOnWriteArrayList<WelvavexMapType> availableMapOverlays=new CopyOnWriteArrayList<WelvavexMapType>();	
	
	/**
	 * Created and registered lazily, and only once, by getMapPackManager. It drops the cached map
	 * pack manager when media is ejected.
	 */
	private BroadcastReceiver mUnmountReceiver;
	/**
	 * The navigators are static so the static start and stop methods can work with only a Context.
	 * A non-null navigator holds a retained location track mode, which must be released before the
	 * field is cleared.
	 */
	private static TrackNavigator trackNavigator;
	private static PointNavigator pointNavigator;
	protected MapPackManager mapPackManager;
	private static RouteNavigator routeNavigator;
	private BroadcastReceiver navigationStoppedReceiver;
	private BroadcastReceiver currentPointReachedReceiver;
	/**
	 * Set by checkSuspendedTrip when a trip id is stored but no trip object is loaded. It is
	 * cleared by closeTrip and continueActiveTrip.
	 */
	private static boolean tripWasSuspended=false;

	/**
	 * Subclasses supply the concrete activity classes used for screens and notification intents.
	 */
	public abstract Class getMainActivityClass();	
	public abstract Class getTripReviewActivityClass();
	public abstract Class getSplashActivityClass();
	public abstract Class getSettingsActivityClass();
	public abstract Class getMyTripsActivityClass();
	public abstract Class getMapActivityClass();
	public abstract Class getMapOverlayActivityClass();	
	public abstract Class getMobileMapsActivityClass();	
	public abstract Class getMessageViewActivityClass();

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Runs once per process start. The null guards inside keep the navigation receivers from
		// being registered twice.
		setupBroadcastListeners();
	}

	@Override
	protected void initAppSpecifics() 
	{
		ResourceManager.addResource("lap", "track");
	}
	
	@Override
	public void initMaps() 
	{
        // Clearing first means a second call to initMaps rebuilds the list rather than appending
        // duplicates. The char ids are the keys that getMapTypeIndexById,
        // getMapTypeUserFriendlyName and getDefaultMapTypeIndex (which looks for 't') match
        // against.
        availableMapTypes.clear();
        availableMapTypes.add(new WelvavexMapType(getString(R.string.map_type_topo), "Topo", 't', 2, 18, 16, 25));
        availableMapTypes.add(new WelvavexMapType(getString(R.string.map_type_aerial), "Aerial", 'a', 2, 19, 16));
        availableMapTypes.add(new WelvavexMapType(getString(R.string.map_type_hybrid), "Hybrid", 'h', 2, 19, 17));
        availableMapTypes.add(new WelvavexMapType(getString(R.string.map_type_outdoors), "Outdoors", 'k', 2, 19, 17));
        availableMapTypes.add(new WelvavexMapType(getString(R.string.map_type_street), "Streets", 's', 2, 19, 5));
        availableMapTypes.add(new WelvavexMapType(getString(R.string.map_type_ocycle), "OpenCycleMap", 'c', 2, 17, 12));
        
        availableMapOverlays.clear();
        // The 'n' entry with an empty name sits at index 0, so the first overlay choice is the one
        // labelled none.
        availableMapOverlays.add(new WelvavexMapType(getString(R.string.none), "", 'n', 0, 0));
        availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_forest), "ForestRoads", 'z', 9, 18));
        availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_public_land), "PublicLandOverlay", 'b', 2, 20));
        availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_land_ownership), "Plat", 'u', 9, 18));
        availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_lake_contours), "LakeContours", 'l', 8, 20));
        availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_satellite), "WeatherIrSatellite", 'e', 2, 20));
        availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_doppler), "WeatherDopplerRadar", 'd', 2, 20));
        availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_doppler_ca), "WeatherCanadaDopplerRadar", 'q', 2, 20));
        availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_otemp), "WeatherOceanTemperature", 'g', 2, 20));
        availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_temp), "WeatherCurrentTemperature", 'f', 2, 20));
        availableMapOverlays.add(new WelvavexMapType(getString(R.string.map_layer_wind), "WeatherCurrentWindSpeed", 'w', 2, 20));
	}

	protected void setupBroadcastListeners()
	{
		// These two actions arrive in broadcastReceived below.
		registerForLocalBroadcast("BROADCAST_ACTION_LOGOUT",1);
		registerForLocalBroadcast("com.welvavex.mobile.android.login.LOGIN_COMPLETED",1);
		
		// The null check means repeated calls to setupBroadcastListeners keep a single receiver.
		if (currentPointReachedReceiver == null) 
    	{
    		currentPointReachedReceiver =  new BroadcastReceiver() 
    		{
				@Override
				public void onReceive(Context context, Intent intent) 
                {
                    if (intent.getExtras() != null)
                    {
                        // A previous-point label means a point was just reached, so the user gets
                        // an arrival toast naming it.
                        String oldWaypoint = intent.getExtras().getString("extra_previous_point_label");
                        if (oldWaypoint != null){
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.you_have_arrived_at) + " "
                                            + oldWaypoint, Toast.LENGTH_LONG)
                                    .show();
                        }
                        String waypointName = intent.getExtras().getString("extra_next_point_label");
                        String navigatorType = intent.getExtras().getString("EXTRA_NAVIGATOR_TYPE");
                        //will set pref_cwp(Current WayPoint) for NAVIGATOR_TYPE_POINT
                        if (waypointName != null && !"NAVIGATOR_TYPE_ROUTE".equals(navigatorType) && !"NAVIGATOR_TYPE_ROUTE_POINT".equals(navigatorType)) {
                            // change current waypoint
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OutdoorsApplication.this);
                            SharedPreferences.Editor prefEditor = prefs.edit();
                            // The broadcast carries only a label and coordinates, so the id is
                            // stored as -1.
                            prefEditor.putInt(OutdoorsApplication.this.getString(R.string.pref_cwp_id), -1);
                            prefEditor.putString(OutdoorsApplication.this.getString(R.string.pref_cwp_name), waypointName);
                            // Coordinates are stored as longs in millionths of a degree. For
                            // example, 45.123456 becomes 45123456, and the cast truncates toward
                            // zero, so -93.1234567 becomes -93123456.
                            prefEditor.putLong(OutdoorsApplication.this.getString(R.string.pref_cwp_lat), (long) (intent.getExtras().getDouble("extra_next_point_lat") * 1000000));
                            prefEditor.putLong(OutdoorsApplication.this.getString(R.string.pref_cwp_long), (long) (intent.getExtras().getDouble("extra_next_point_lon") * 1000000));
                            prefEditor.commit();
                        }
                    }
				}
			};
			IntentFilter intentFilter = new IntentFilter("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
			intentFilter.setPriority(1);
    		LocalBroadcastManager.getInstance(this).registerReceiver(currentPointReachedReceiver, intentFilter);
    	}
		
		if (navigationStoppedReceiver == null) 
    	{
			navigationStoppedReceiver =  new BroadcastReceiver() 
    		{
				@Override
				public void onReceive(Context context, Intent intent) 
                {
						// Ends every kind of navigation. With no navigator retaining a location
						// mode any more, the base is then asked to drop to its most power-saving
						// track mode.
						stopNavigating(OutdoorsApplication.this);
                        trySwitchingToTheMostPowerSavingLocationTrackMode();
				}
			};
			IntentFilter intentFilter = new IntentFilter("com.welvavex.mobile.android.NAVIGATION_FINISH");
			intentFilter.setPriority(1);
    		LocalBroadcastManager.getInstance(this).registerReceiver(navigationStoppedReceiver, intentFilter);
    	}
	}

    @Override
    protected void broadcastReceived(Context context, String strAction, Intent intent) {
        // On logout the guide trip is reset before the base class handles the action.
        if ("BROADCAST_ACTION_LOGOUT".equals(strAction)) {
            resetGuideTrip();
            super.broadcastReceived(context, strAction, intent);
        } else if ("com.welvavex.mobile.android.login.LOGIN_COMPLETED".equals(strAction)) {
            // the social network status of the user who logged in
            syncSocialNetworks(null);
        } else {
            // Login completion is handled only here; every other action goes to the base class.
            super.broadcastReceived(context, strAction, intent);
        }
    }

	public boolean isRecording()
	{
		ActivityRecorder recorder=getActivityRecorder();
		// A paused recorder counts as not recording, as does a missing recorder.
		return recorder!=null&&recorder.isRecording()&&!recorder.isPaused();
	}
	
	private int getTripId()
	{
		// The stored id is cast to int. A value of -1 means no trip is recording, as tripActive
		// and checkSuspendedTrip assume.
		return (int)ConfigurationManager.currentlyRecordingTripId.get();
	}
	
	public boolean tripActive()
	{
		// Both the stored id and a loaded trip object are required. An id with no object is the
		// suspended case.
		return getTripId() != -1 && getRecordingTrip()!=null;
	}

    @Override
    public void initialize() {
        // at the start, the social network status of a user who is already logged in
        if (!isInitialized() && getLoginManager().isUserLoggedIn()) {
            syncSocialNetworks(null);
        }
        super.initialize();
    }

    @Override
    protected void checkSuspendedTrip() {
        // Only when no trip object is loaded does a stored trip id mark the trip as suspended.
        // With a loaded trip the flag is left unchanged.
        if (recordingTrip == null) {
            tripWasSuspended = getTripId() != -1;
        }
    }

    public boolean tripWasSuspended()
    {
    	return tripWasSuspended;
    }
    
	public void showNotification(int notificationUniqueId, Intent intentForActivityToStart, int text, int imageResourceId, int imageResourceIdOld)
    {
	    // Making the intent a launcher main intent with single-top and clear-top flags brings an
	    // existing activity forward instead of stacking a new one. No-history and
	    // exclude-from-recents keep it out of the back stack and the recents list.
	    intentForActivityToStart.setAction(Intent.ACTION_MAIN);
	    intentForActivityToStart.addCategory(Intent.CATEGORY_LAUNCHER);
	    intentForActivityToStart.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	
	    // With request code 0 and flags 0, an intent that matches an existing PendingIntent (by
	    // filterEquals) gets the existing one back, keeping its old extras.
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intentForActivityToStart, 0);
	
	    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    Notification.Builder b = new Notification.Builder(this)
	    	.setSmallIcon(imageResourceId)
			.setTicker(getString(R.string.app_name))
			.setWhen(System.currentTimeMillis())
			.setContentTitle(getString(R.string.app_name))
			.setContentText(getString(text))
			.setContentIntent(contentIntent)
			.setAutoCancel(true);

	    Notification n;
	    if( Build.VERSION.SDK_INT < 16 )
	    {
	    	// build() is only available from API 16
	    	n = b.getNotification();
	    }
	    else
	    {
	    	n = b.build();
	    }
				
	    // Posting with an id that is already shown replaces that notification rather than adding
	    // another.
	    mNotificationManager.notify(notificationUniqueId, n);
    }
	
	/**
	 * Behaves the same as the overload above, except that the notification title is the caller's
	 * free text instead of the app name.
	 */
	public void showNotification(int notificationUniqueId, Intent intentForActivityToStart, String titleFreeText, int text, int imageResourceId, int imageResourceIdOld)
    {
	    intentForActivityToStart.setAction(Intent.ACTION_MAIN);
	    intentForActivityToStart.addCategory(Intent.CATEGORY_LAUNCHER);
	    intentForActivityToStart.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intentForActivityToStart, 0);
	
	    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		    Notification.Builder b = new Notification.Builder(this)
	    			.setSmallIcon(imageResourceId)
					.setTicker(getString(R.string.app_name))
					.setWhen(System.currentTimeMillis())
					.setContentTitle(titleFreeText)
					.setContentText(getString(text))
					.setContentIntent(contentIntent)
					.setAutoCancel(true);

	    Notification n;
	    if( Build.VERSION.SDK_INT < 16 )
	    {
	    	// build() is only available from API 16
	    	n = b.getNotification();
	    }
	    else
	    {
	    	n = b.build();
	    }
				
	    mNotificationManager.notify(notificationUniqueId, n);
    }

    public String getFacebookAppId(){
        return "";
    }

	public boolean isLoggedInToFacebook()
	{
        Session session = com.facebook.Session.getActiveSession();
        // Falls back to a session restored from the token cache when no session is active.
        if (session == null) {
            session = Session.openActiveSessionFromCache(this);
        }
		boolean expired = false;
        if (session != null){
            // A session counts as expired only when its expiry lies more than a day in the past.
            // If it expires at noon on day D, at 11:00 on D+1 the threshold is 11:00 on D, so it
            // is not expired; at 13:00 on D+1 the threshold is 13:00 on D, so it is.
            expired = session.getExpirationDate().before(new Date(System.currentTimeMillis() - DateTime.daysToMilliseconds(1)));
        }
		// Returns true only when Facebook is set up, a session exists, it is not expired by the
		// rule above, and it is open.
		return !ConfigurationManager.facebookSetup.get() || session == null || expired || !session.isOpened() ? false : true;
	}
	
	public Session getFacebookSession(){
		Session session = com.facebook.Session.getActiveSession();
        if (session == null) {
            session = Session.openActiveSessionFromCache(this);
        }
		// Returns null when there is no session or the session is not open, so callers must check
		// for null.
		if (session != null && session.isOpened()){
			return session;
		}
		return null;
	}

	public void loginToFacebook(final Activity context)
	{
		// The new session is made active before it opens, so later getActiveSession calls,
		// including those in the callback, see this same session.
		Session session = new Session(this);
		session.setApplicationId(getFacebookAppId());
		Session.setActiveSession(session);
		
		session.openForPublish(new Session.OpenRequest(context)
		.setRequestCode(REQUEST_CODE_FACEBOOK)
		.setPermissions("publish_actions")
		
		.setCallback(new Session.StatusCallback(){
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // The status callback can fire for several session states. The user lookup is made
                // only once a non-empty access token exists.
                if (session != null && session.getAccessToken().length() > 0) 
                {
                	// A "me" request fetches the user's id. On success, that id and the access
                	// token go to FacebookConnectTask; on error, the error message is shown as a
                	// toast.
                	Request request = Request.newMeRequest(session, new Request.GraphUserCallback(){
						@Override
						public void onCompleted(GraphUser user, Response response) {
							
							if (response.getError() != null){
								Toast.makeText(context, response.getError().getErrorMessage(), Toast.LENGTH_LONG).show();
							}
							else{
								(new FacebookConnectTask(context, OutdoorsApplication.this)).execute(user.getId(), session.getAccessToken());
							}
						}
                	});
                	
                	request.executeAsync();
                }
            }
        }));
	}
	
	public void clearNotification(int id){
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    mNotificationManager.cancel(id);
	}
	
	public CopyOnWriteArrayList<WelvavexMapType> getAvailableMapTypes()
	{
		return availableMapTypes;
	}
	
	public CopyOnWriteArrayList<WelvavexMapType> getAvailableMapOverlays()
	{
		return availableMapOverlays;
	}
	
	/**
	 * Returns the index of the 't' type. If 't' is absent it falls back to 0, the same result as
	 * when 't' comes first.
	 */
	public int getDefaultMapTypeIndex()
	{
		int defaultMapIndex=0;
		char defaultMapTypeId='t';
		for(WelvavexMapType mapType : availableMapTypes)
		{
			if(mapType.getId()==defaultMapTypeId)
				return defaultMapIndex;
			defaultMapIndex++;
		}
		return 0;
	}
	
	/**
	 * Get the type index by the map type identifier.
	 * @param mapTypeId
	 * @return index or -1
	 */
	public int getMapTypeIndexById(char mapTypeId)
	{
		// A linear scan that returns the first match's position, in the same order initMaps added
		// the types.
		int mapIndex=0;
		for(WelvavexMapType mapType : availableMapTypes)
		{
			if(mapType.getId()==mapTypeId)
				return mapIndex;
			mapIndex++;
		}
		return -1;
	}
	
    public String getMapTypeUserFriendlyName(char nameToGet)
    {
    	// Base map types are searched first, then overlays; the first matching id wins.
    	for(WelvavexMapType mapType: availableMapTypes)
    	{
    		if (mapType != null && nameToGet == mapType.getId()) 
    		{
    			return mapType.getName();
    		}
    	}
    	
    	for(WelvavexMapType mapOverlay : availableMapOverlays)
    	{
    		if (mapOverlay != null && nameToGet == mapOverlay.getId()) 
    		{
    			return mapOverlay.getName();
    		}
    	}
    	
    	// The 'u' and 'b' overlays are also added by initMaps, so these fallbacks apply only when
    	// the overlay list lacks them. Any other unknown id is returned as the character itself.
    	if (nameToGet == 'u') 
		{
			return getString(R.string.map_layer_land_ownership);
		} 
		else if (nameToGet == 'b') 
		{
			return getString(R.string.map_layer_public_land);
		}
		return Character.toString(nameToGet);		
	}
	
	public void closeTrip()
	{
		
		if(recordingTrip!=null)
		{
			// The trip is marked inactive before it is detached, so it is no longer active once
			// references to it are dropped.
			recordingTrip.setActive(false);
			Trip tmpTrip=null;
			recordingTrip.writeLock();
			try
			{
			    // The trip is held in tmpTrip because recordingTrip is nulled inside the lock. The
			    // finally block must unlock the same object that was locked.
			    tmpTrip=recordingTrip;
			    recordingTrip=null;
			    // The online trip manager's reference is cleared under the same lock as the local
			    // field.
			    AndroidOnlineTripManager.getInstance().setRecordingTrip(null);
			}
			finally 
			{
				tmpTrip.writeUnlock();
			}
		}
			
		if(activityRecorder!=null)
		{
			// The recorder is closed and its location track mode released before the reference is
			// dropped, so the mode it retained does not stay held.
			activityRecorder.close();
			getLocationManager().releaseTrackMode(LocationManager.TRACK_MODE_LOCATION, activityRecorder);
			activityRecorder = null;
		}

		tripWasSuspended=false;
		
		// Trip display fields are reset so the next trip starts from empty values.
		TripFieldManager.resetAllValues();
	}

	public void continueActiveTrip() {
		tripWasSuspended=false;
	}
	
	@Override
	public void setActivityRecorder(ActivityRecorder newRecorder) 
	{
		super.setActivityRecorder(newRecorder);					
		// While a guide trip is active, each newly set recorder starts a race against it at once.
		if(guideTripActive())
			newRecorder.startRace(guideTrip, false);
	}

	public static void stopNavigating(Context context) {
		// Stops track and route navigation, then clears the waypoint preferences and any point
		// navigator.
		stopNavigatingTrack(context);
		stopNavigatingRoute();
		setCurrentWaypointLocation(context,null);
        setNavigatingRoutePoint(context, null);
	}

	public static void setNavigatingRoutePoint(Context context, RoutePoint point) {
        // A null point stops only the point navigator and releases its location mode. A non-null
        // point first ends all navigation.
        if (point == null){
            if(pointNavigator != null) {
                pointNavigator.stop();

                LocationManager locationManager = LocationManager.getActiveLocationManager();
                if (locationManager != null) {
                    locationManager.releaseLocationTrackMode(pointNavigator);
                }

                pointNavigator = null;
            }
            return;
        }

        stopNavigating(context);
        pointNavigator = new PointNavigator(context, point);

        LocationManager locationManager = LocationManager.getActiveLocationManager();
        if (locationManager != null){
            // The location mode is retained before start, so it is already in place when the
            // navigator begins.
            locationManager.retainLocationTrackMode(pointNavigator);
        }

        pointNavigator.start();
	}

	public static boolean isNavigatingToPoint() {
		return pointNavigator != null;
	}

	public static RoutePoint getNavigatingRoutePoint(){
		// The point navigator takes precedence. If its current point is not a RoutePoint (for
		// example a point built by setCurrentWaypointLocation), the result is null and the route
		// navigator is not consulted.
		if (pointNavigator != null){
			Object currentPoint = pointNavigator.getCurrentlyNavigatedPoint();
			if (currentPoint instanceof RoutePoint) return (RoutePoint)currentPoint;
		}
		else if (routeNavigator != null){
			return routeNavigator.getCurrentlyNavigatedPoint();
		}
		return null;
	}

	public static GpsPosition getNavigatingTrackPoint() {
		return trackNavigator != null ? trackNavigator.getCurrentlyNavigatedPoint() : null;
	}
	
	public static void startNavigatingRoute(Context context, Route route, boolean fromBeginning, int startIndex) {
		// A null route is ignored and leaves any current navigation running. startIndex chooses
		// the route point to begin from.
		if (route != null){
			stopNavigating(context);
			routeNavigator = new RouteNavigator(context, route, fromBeginning);
			
			LocationManager locationManager = LocationManager.getActiveLocationManager();
            if (locationManager != null){
                locationManager.retainLocationTrackMode(routeNavigator);
            }
            
            routeNavigator.start(startIndex);
		}
	}
	
	public static void startNavigatingTrack(Context context, Track track, boolean fromBeginning, int startIndex) {
		// A null track is ignored. Otherwise all navigation stops, and a new navigator retains a
		// location mode and starts at startIndex.
		if (track != null){
			stopNavigating(context);
			trackNavigator = new TrackNavigator(context, track, fromBeginning);
			
			LocationManager locationManager = LocationManager.getActiveLocationManager();
            if (locationManager != null){
                locationManager.retainLocationTrackMode(trackNavigator);
            }
            
            trackNavigator.start(startIndex);
		}
	}
	
	public static Route getNavigatingRoute() {
		return routeNavigator != null ? routeNavigator.getRoute() : null;
	}

	public static void stopNavigatingRoute(){
		if (routeNavigator != null){
			routeNavigator.stop();
			
			LocationManager locationManager = LocationManager.getActiveLocationManager();
			if (locationManager != null){
				locationManager.releaseLocationTrackMode(routeNavigator);
			}
			
			routeNavigator = null;
		}
	}
	
	public static void moveToNextPointInRoute(){
		if (routeNavigator != null){
			routeNavigator.moveToNext();
		}
	}
	
	public static void moveToPrevPointInRoute(){
		if (routeNavigator != null){
			routeNavigator.moveToPrev();
		}
	}
	
	public static boolean canMoveToNextPointInRoute(){
		return routeNavigator != null ? routeNavigator.canMoveToNext() : false;
	}
	
	public static boolean canMoveToPrevPointInRoute(){
		return routeNavigator != null ? routeNavigator.canMoveToPrev() : false;
	}
	
	public static boolean isNavigatingRoute(){
		return routeNavigator != null;
	}

	/**
	 * Persists the followed track id, nav point position and direction flags, then starts a
	 * TrackNavigator with isForward. The call to start takes no index, unlike
	 * startNavigatingTrack.
	 */
	public static void setFollowedTrack(Context context, Track track, int indexForNavPoint, boolean isToNavPointOnly, boolean isForward) {
		if (track != null) {

            stopNavigating(context);

			// These preferences are committed before the navigator starts. isNavigatingToNavPoint
			// reads pref_goto_navpoint_only.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putInt(context.getString(R.string.pref_followed_track_id), track.getId());
			prefEditor.putInt(context.getString(R.string.pref_nav_point_pos), indexForNavPoint);
			prefEditor.putBoolean(context.getString(R.string.pref_goto_navpoint_only), isToNavPointOnly);
			prefEditor.putBoolean(context.getString(R.string.pref_followed_track_forward), isForward);
			prefEditor.commit();

			LocationManager locationManager = LocationManager.getActiveLocationManager();
			
			if (trackNavigator != null){
				trackNavigator.stop();
				
				if (locationManager != null){
					locationManager.releaseLocationTrackMode(trackNavigator);
				}
			}

			trackNavigator = new TrackNavigator(context, track, isForward);
			if (locationManager != null){
	            locationManager.retainLocationTrackMode(trackNavigator);
			}
			
			trackNavigator.start();
		}
	}
	
	public static void stopNavigatingTrack(Context context) {
		if (trackNavigator != null) {
			trackNavigator.stop();

			LocationManager locationManager = LocationManager.getActiveLocationManager();
			if (locationManager != null) {
				locationManager.releaseLocationTrackMode(trackNavigator);
			}

			trackNavigator = null;
		}

        // Preferences are cleared even when no track navigator existed. Passing null to putString
        // removes the current-waypoint name key.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt(context.getString(R.string.pref_followed_track_id), -1);
        prefEditor.putInt(context.getString(R.string.pref_nav_point_pos), -1);
        prefEditor.putString(context.getString(R.string.pref_cwp_name), null);
        prefEditor.commit();
	}

	public static void moveToNextPointInTrack() {
		if (trackNavigator != null) {
			trackNavigator.moveToNext();
		}
	}

	public static void moveToPrevPointInTrack() {
		if (trackNavigator != null) {
			trackNavigator.moveToPrev();
		}
	}

	public static boolean canMoveToNextPointInTrack() {
		return trackNavigator != null ? trackNavigator.canMoveToNext() : false;
	}

	public static boolean canMoveToPrevPointInTrack() {
		return trackNavigator != null ? trackNavigator.canMoveToPrev() : false;
	}

	public static boolean isNavigatingTrack() {
		return trackNavigator != null;
	}

	public boolean isNavigatingToNavPoint() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to false when setFollowedTrack has never stored the flag.
		return prefs.getBoolean(getString(R.string.pref_goto_navpoint_only), false);
	}

    public static void setCurrentWaypointLocation(Context context, Object current_waypoint) {
        // Null clears the waypoint. A PointOfInterest or User is stored with a type tag, and a
        // User supplies its last known location as latitude [0] and longitude [1]. Any other type
        // changes nothing.
        if(current_waypoint == null) {
            setCurrentWaypointLocation(context,null,0,0,0, null);
        } else {
            if(current_waypoint instanceof PointOfInterest) {
                PointOfInterest poi = (PointOfInterest)current_waypoint;
                setCurrentWaypointLocation(context,poi.getName(),poi.getId(),poi.getLatitude(),poi.getLongitude(), "POI");
            } else if(current_waypoint instanceof User) {
                User user = (User)current_waypoint;
                setCurrentWaypointLocation(context,user.getName(),user.getId(),user.getLastKnownLocation()[0],user.getLastKnownLocation()[1],"USER");
            }
        }
    }

	public static void setCurrentWaypointLocation(Context context, String locName, int id, double locLat, double locLong, String type) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = prefs.edit();
		// A null name clears the stored name and stops only the point navigator. Only when a
		// navigator was actually stopped does it then switch to the most power-saving track mode.
		if (locName == null){
			prefEditor.putString(context.getString(R.string.pref_cwp_name), null);
			
			if (pointNavigator != null){
				pointNavigator.stop();
				
				LocationManager locationManager = LocationManager.getActiveLocationManager();
				if (locationManager != null){
		            locationManager.releaseLocationTrackMode(pointNavigator);
				}
				
				pointNavigator = null;
				trySwitchingToTheMostPowerSavingLocationTrackMode();
			}
		}
		else{
			// track and waypoint navigation are currently mutually exclusive
			stopNavigating(context);
			
			prefEditor.putInt(context.getString(R.string.pref_cwp_id), id);
			prefEditor.putString(context.getString(R.string.pref_cwp_name), locName);
            prefEditor.putString(context.getString(R.string.pref_cwp_type), type);
			prefEditor.putLong(context.getString(R.string.pref_cwp_lat), (long) (locLat * 1000000));
			prefEditor.putLong(context.getString(R.string.pref_cwp_long), (long) (locLong * 1000000));
			
			// A temporary PointOfInterest carries the coordinates and name to the new
			// PointNavigator. That is why getNavigatingRoutePoint returns null for this kind of
			// navigation.
			PointOfInterest poi = new PointOfInterest(locLat, locLong, 0);
			poi.setName(locName);
			pointNavigator = new PointNavigator(context, poi);
			
			LocationManager locationManager = LocationManager.getActiveLocationManager();
			if (locationManager != null){
	            locationManager.retainLocationTrackMode(pointNavigator);
			}
			
			pointNavigator.start();
		}
		
		prefEditor.commit();
	}
	
	/**
	 * Synchronized so that concurrent callers do not register the eject receiver twice or build
	 * two managers. It returns a manager only while external storage is mounted and the manager
	 * reports itself available; otherwise it returns null.
	 */
	public synchronized MapPackManager getMapPackManager() 
	{	
    	if(mUnmountReceiver == null)
		{
			mUnmountReceiver = new BroadcastReceiver() 
			{
				@Override
				public void onReceive(Context context, Intent intent) 
				{
					if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) 
					{
						Log.i(DEBUG_TAG, "Media ejected!");
						mapPackManager = null;
					}
					
				}
				
			};
			IntentFilter ejectFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
			// Media broadcasts carry a file: data URI, and an IntentFilter with no data scheme
			// would not match them.
			ejectFilter.addDataScheme("file");
			registerReceiver(mUnmountReceiver, ejectFilter);
		}
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(mapPackManager == null)
			{
				// The manager is cached after the first success. Each later call rechecks the
				// mount state but not isAvailable.
				mapPackManager = new MapPackManager(getApplicationContext());
				
				if(!mapPackManager.isAvailable())
				{
					mapPackManager = null;
				}
			}
		}
		else {
			mapPackManager = null;
		}		
		
		return mapPackManager;
	}

	public MapTileProviderArray getMapTileProvider(Context context)
    {
    	// A new provider is built on each call, using the default map type for its tile source.
    	return new WelvavexMapTileProvider(context,
				new WelvavexMapTileSource(WelvavexMapType.getDefaultMapType(), getApplicationContext()), true);
    }

    public String getDeviceId_2(){
        try {
            final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Uses the telephony device id when it is readable and non-null. A missing permission
            // raises SecurityException, which falls through to ANDROID_ID.
            if (tm.getDeviceId() != null) {
                return tm.getDeviceId();
            }
        } catch(SecurityException se){
        }
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }
	
	public void productPurchased(final int productSku){
	}
	
	public void syncTrips()
	{
		// No sync service is started while a trip is being saved.
		if(!AndroidOnlineTripManager.getInstance().isSavingTrip())
		{
			Intent intent = new Intent(getApplicationContext(), TripSyncService.class);
			startService(intent);		
		}
	}
	
	public void syncSocialNetworks(final SuccessFailListener listener)
	{
		GetSocialNetworkStatus sns=new GetSocialNetworkStatus(new RestAPISuccessFailureListener() {
			
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod)
			{
				// Both outcomes mark social networks as updated. Only success sends the
				// SOCIAL_NETWORK_SYNC_COMPLETED local broadcast.
				setSocialNetworksUpdated();
				if(listener!=null)
					listener.success(successfulMethod);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.welvavex.mobile.android.synchronization.SOCIAL_NETWORK_SYNC_COMPLETED"));
			}
			
			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod,
					Exception error)
			{
				setSocialNetworksUpdated();
				if(listener!=null)
					listener.failure(failedMethod, error.getMessage());
			}
		});
		
		try 
		{
			sns.execute();
		} 
		catch (Throwable t) 
		{
			// A throw from execute still marks networks as updated, but the listener is not told
			// of that failure.
			setSocialNetworksUpdated();
		}
	}
	
	public boolean isDebugBuild(String pkgname) 
	{
	    try {
	        PackageInfo appInfo = getPackageManager().getPackageInfo(pkgname,
	                PackageManager.GET_SIGNATURES);

	        // Only the first signature is compared. An unknown package name becomes a
	        // RuntimeException, so callers must pass an installed package.
	        return appInfo.signatures[0].toCharsString().equals(DEBUG_KEY);
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException(e);
	    }
	}
	
	public boolean isConnectedToNetwork()
	{
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		int wifiState = wm.getWifiState();
		NetworkInfo wifi = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		int dataState = tm.getDataState();
		
		// Connected means Wi-Fi is enabled and its network is connected, or mobile data is
		// connected.
		return (wifiState == WifiManager.WIFI_STATE_ENABLED && wifi != null && wifi.isConnected()) || dataState == TelephonyManager.DATA_CONNECTED;
	}
	
	public Vector<String> getProductTypes()
	{
		// Builds a new Vector on each call, so callers may change it freely.
		Vector<String> productTypes=new Vector<String>();
		productTypes.add("BackpackerMagazinePremiumTrip");
		productTypes.add("BackpackerMagazineFeaturedPremiumTrip");
		productTypes.add("BackpackerMagazineTripPack");
		productTypes.add("BackpackerMagazineFeaturedTripPack");
		return productTypes;
	}

	@Override
	public void onLastActivityDestroy() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		int launchCount = sharedPrefs.getInt("launch_count", 0);
		// Counts launches as sessions ended by destroying the last activity. apply writes to disk
		// asynchronously before the base handler runs.
		sharedPrefs.edit().putInt("launch_count", launchCount + 1).apply();
		super.onLastActivityDestroy();
	}
}
