package com.welvavex.mobile.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvavex.mobile.config.ConfigurationItem.Decimal;
import com.welvavex.mobile.config.ConfigurationItem.Number;
import com.welvavex.mobile.config.ConfigurationItem.Switch;
import com.welvavex.mobile.config.ConfigurationItem.Text;

/**
 * The application's settings. Every item holds its default until init(Context) loads what was
 * stored; from then on each change is written to the shared preferences "configuration".
 */
public class ConfigurationManager {

	static SharedPreferences preferences;

	public static final Text unitSystem = new Text("unitSystem", "english");
	/** Body weight in kilograms, as text. */
	public static final Text weight = new Text("weight", "0");
	public static final Text selectedYouTubeAccnt = new Text("selectedYouTubeAccnt", "");
	public static final Text youtubeUserName = new Text("youtubeUserName", "");
	public static final Text youtubePassword = new Text("youtubePassword", "");
	public static final Text twitterUsername = new Text("twitterUsername", "");
	public static final Text twitterPassword = new Text("twitterPassword", "");
	/** Name of the datum positions are shown in (Datum.getName()). */
	public static final Text datum = new Text("datum", "WGS84");
	public static final Text userEmail = new Text("userEmail", "");
	public static final Text pushMessageToken = new Text("pushMessageToken", "");
	/** Host and port of the web service, without a scheme. */
	public static final Text serverUrl = new Text("serverUrl", "127.0.0.1:8080");
	public static final Text bpResourcePath = new Text("bpResourcePath", "/resources/");
	public static final Text applicationName = new Text("applicationName", "Backpacker");
	public static final Text objectPrefix = new Text("objectPrefix", "bp");
	/** Display name of the logged-in user. */
	public static final Text username = new Text("username", "");
	/** Token the server gave at login; empty when logged out. */
	public static final Text authToken = new Text("authToken", "");
	/** Password typed on the login screen, held only until the login request has read it. */
	public static final Text password = new Text("password", "");

	public static final Switch facebookSetup = new Switch("facebookSetup", false);
	public static final Switch twitterSetup = new Switch("twitterSetup", false);
	public static final Switch uploadToYoutube = new Switch("uploadToYoutube", false);
	public static final Switch sound = new Switch("sound", true);
	public static final Switch deleteMediaOnTripDelete = new Switch("deleteMediaOnTripDelete", false);
	public static final Switch useMagneticCompass = new Switch("useMagneticCompass", false);
	public static final Switch forceDebug = new Switch("forceDebug", false);
	public static final Switch currentlyRecordingTripPaused = new Switch("currentlyRecordingTripPaused", false);

	/** Position format id 0-6 (GeodeticCoordinate.LOCATION_FORMAT_*). */
	public static final Number locationFormat = new Number("locationFormat", 0);
	/** Metres. */
	public static final Number arrivalRadius = new Number("arrivalRadius", 30);
	public static final Number currentlyRecordingTripId = new Number("currentlyRecordingTripId", -1);
	public static final Number lastFeaturedTripPacksDateTime = new Number("lastFeaturedTripPacksDateTime", 0);
	public static final Number userId = new Number("userId", -1);
	public static final Number magneticDeclination_x10 = new Number("magneticDeclination_x10", 0);
	public static final Number lastSyncedDateTime = new Number("lastSyncedDateTime", Integer.MIN_VALUE);

	/** Metres between recorded track positions. */
	public static final Decimal updateDistance = new Decimal("updateDistance", 10);

	public static class Maps {
		public static final Switch cachingEnabled = new Switch("mapsCachingEnabled", true);
		/** Bytes. */
		public static final Number mapCacheSize = new Number("mapCacheSize", 100L * 1024 * 1024);
	}

	private static final ConfigurationItem[] ALL = { unitSystem, weight, selectedYouTubeAccnt,
			youtubeUserName, youtubePassword, twitterUsername, twitterPassword, datum, userEmail,
			pushMessageToken, serverUrl, bpResourcePath, applicationName, objectPrefix, username,
			facebookSetup, twitterSetup, uploadToYoutube, sound, deleteMediaOnTripDelete,
			useMagneticCompass, forceDebug, currentlyRecordingTripPaused, locationFormat,
			arrivalRadius, currentlyRecordingTripId, lastFeaturedTripPacksDateTime, userId,
			magneticDeclination_x10, lastSyncedDateTime, updateDistance, Maps.cachingEnabled,
			Maps.mapCacheSize,
			authToken, password };

	/** Loads the stored settings and writes every later change through. */
	public static synchronized void init(Context context) {
		preferences = context.getSharedPreferences("configuration", Context.MODE_PRIVATE);
		for (ConfigurationItem item : ALL) {
			item.load(preferences);
		}
	}
}
