package com.welvavex.mobile.android;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.android.SettingsActivity;
import com.welvavex.outdoors.backpacker.login.LoginActivity;
import com.welvavex.outdoors.backpacker.login.LoginManager;
import com.welvavex.outdoors.backpacker.login.RegisterBPActivity;

import java.util.Hashtable;

/**
 * The application as BackpackerApplication sets it up for the settings and media screens (its
 * login manager, screens and settings map), until that class is in the build.
 */
public class SettingsTestApplication extends OutdoorsApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		settings = new Hashtable<>();
		settings.put("unit_system", ConfigurationManager.unitSystem);
		settings.put("weight", ConfigurationManager.weight);
		settings.put("facebook_checkbox", ConfigurationManager.facebookSetup);
		settings.put("twitter_checkbox", ConfigurationManager.twitterSetup);
		settings.put("youtube_accnts", ConfigurationManager.selectedYouTubeAccnt);
		settings.put("position_format", ConfigurationManager.locationFormat);
		settings.put("gps_datum_format", ConfigurationManager.datum);
		settings.put("arrival_radius_edit", ConfigurationManager.arrivalRadius);
		settings.put("update_distance_edit", ConfigurationManager.updateDistance);
		settings.put("cache_maps_checkbox", ConfigurationManager.Maps.cachingEnabled);
		settings.put("maps_cache_size_edit", ConfigurationManager.Maps.mapCacheSize);
		settings.put("sound_checkbox", ConfigurationManager.sound);
		settings.put("media_deletion_checkbox", ConfigurationManager.deleteMediaOnTripDelete);
		settings.put("magnetic_checkbox", ConfigurationManager.useMagneticCompass);
	}

	protected void initLoginManager() {
		LoginManager.instantiate(new LoginManager(this));
	}

	public String getUserIdentification() {
		return ConfigurationManager.userEmail.get();
	}

	public Class getLoginActivityClass() { return LoginActivity.class; }
	public Class getRegisterActivityClass() { return RegisterBPActivity.class; }
	public Class getSettingsActivityClass() { return SettingsActivity.class; }
	public Class getMobileMapsActivityClass() { return OffTheGridMapsActivity.class; }
	public Class getMainActivityClass() { return null; }
	public Class getTripReviewActivityClass() { return null; }
	public Class getSplashActivityClass() { return null; }
	public Class getMyTripsActivityClass() { return null; }
	public Class getMapActivityClass() { return null; }
	public Class getMapOverlayActivityClass() { return null; }
	public Class getMessageViewActivityClass() { return null; }
	public Class getMapPackRegionSelectClass() { return null; }
}
