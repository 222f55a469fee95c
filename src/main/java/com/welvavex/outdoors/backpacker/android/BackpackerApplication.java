/*
 * Adapts the shared outdoors application for Backpacker. It installs its own login manager, fills
 * the settings table from ConfigurationManager values, and keeps the trip and package ids
 * currently chosen in the UI. The get...Class methods let shared code open this app's screens
 * without naming them.
 */
package com.welvavex.outdoors.backpacker.android;

import com.welvavex.mobile.android.OffTheGridMapsActivity;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.dialogs.DialogMapOverlay;
import com.welvavex.mobile.android.messages.MessageViewActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.login.LoginActivity;
import com.welvavex.outdoors.backpacker.login.LoginManager;
import com.welvavex.outdoors.backpacker.login.RegisterBPActivity;
import com.welvavex.outdoors.backpacker.map.MapPackRegionSelectActivity;
import com.welvavex.outdoors.backpacker.tools.MapActivity;

import java.util.Hashtable;

public class BackpackerApplication extends OutdoorsApplication{
	
	/**
	 * Both ids start at -1 until a setter stores a value. As plain fields they are not persisted,
	 * so every new application process starts again at -1.
	 */
	private int currentlySelectedTripId = -1;
	private int currentlySelectedPackageId = -1;
	@Override
	public void onCreate() {
		//Android platform uses one instance of the application per application
		//global instances of managers or other utility objects can be created here
		super.onCreate();
		// Runs after super.onCreate, so the table built here replaces whatever the settings field
		// held before.
		initSettings();
	}
	
	@Override
	protected void initLoginManager(){
		// Overrides the base hook by passing a Backpacker LoginManager, bound to this application,
		// to the shared LoginManager's instantiate method.
		com.welvavex.mobile.android.login.LoginManager.instantiate(new LoginManager(this));
	}
 

    protected void initSettings(){
        // Maps each preference key to its ConfigurationManager value, so code holding only a key
        // string can reach the setting. Each call builds a fresh Hashtable, and Hashtable.put
        // throws NullPointerException on a null value, so every field read here must be non-null.
        settings=new Hashtable<>();
        settings.put("unit_system", ConfigurationManager.unitSystem);
        settings.put("weight",ConfigurationManager.weight);
        settings.put("facebook_checkbox",ConfigurationManager.facebookSetup);
        settings.put("twitter_checkbox",ConfigurationManager.twitterSetup);
        settings.put("youtube_accnts",ConfigurationManager.selectedYouTubeAccnt);
        settings.put("position_format", ConfigurationManager.locationFormat);
        settings.put("gps_datum_format",ConfigurationManager.datum);
        settings.put("arrival_radius_edit",ConfigurationManager.arrivalRadius);
        settings.put("update_distance_edit",ConfigurationManager.updateDistance);
        settings.put("cache_maps_checkbox",ConfigurationManager.Maps.cachingEnabled);
        settings.put("maps_cache_size_edit",ConfigurationManager.Maps.mapCacheSize);
        settings.put("sound_checkbox",ConfigurationManager.sound);
        settings.put("media_deletion_checkbox",ConfigurationManager.deleteMediaOnTripDelete);
        settings.put("magnetic_checkbox",ConfigurationManager.useMagneticCompass);
    }
    
    public String getUserIdentification(){
        // Identifies the user by the stored e-mail address rather than by a numeric id.
        return ConfigurationManager.userEmail.get();
    }
    
    public int getCurrentlySelectedTripId(){
        return currentlySelectedTripId;
    }    
    
    public void setCurrentlySelectedTripId(int tripId){
        this.currentlySelectedTripId = tripId;
    }
    
    public int getCurrentlySelectedPackageId(){
        return currentlySelectedPackageId;
    }    
    
    public void setCurrentlySelectedPackageId(int packageId){
        this.currentlySelectedPackageId = packageId;
    }

    public String getFacebookAppId(){
        // Chooses by server: if the server URL has no "vdev" substring, indexOf gives -1 and the
        // first id is returned, otherwise the dev id.
        return ConfigurationManager.serverUrl.get().indexOf("vdev")==-1?"YOUR_FACEBOOK_APP_ID":"YOUR_FACEBOOK_DEV_APP_ID";
    }

    /**
     * These getters return concrete activity classes so shared code can build Intents for this
     * app's screens.
     */
    public Class getLoginActivityClass(){
        return LoginActivity.class;
    }

    public Class getRegisterActivityClass(){
        return RegisterBPActivity.class;
    }

    public Class getMapActivityClass(){
        return MapActivity.class;
    }

    public Class getMapOverlayActivityClass(){
        return DialogMapOverlay.class;
    }

    public Class getMainActivityClass(){
        return MainPageActivity.class;
    }

    public Class getMyTripsActivityClass(){
        return MyTripsActivity.class;
    }

    public Class getTripReviewActivityClass() {
        return TripReviewActivity.class;
    }

    public Class getSettingsActivityClass() {
        return SettingsActivity.class;
    }

    public Class getSplashActivityClass(){
        return BackpackerSplashActivity.class;
    }    

    public Class getMapPackRegionSelectClass(){
        return MapPackRegionSelectActivity.class;
    }

    public Class getMobileMapsActivityClass(){
        return OffTheGridMapsActivity.class;
    }

    public Class getMessageViewActivityClass(){
        return MessageViewActivity.class;
    }



}
