package com.welvavex.mobile.android.map;

import android.content.Context;

import com.welvavex.mobile.Application;
import com.welvavex.outdoors.gpsapp.dao.KmlPlace;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * The KML outlines of digital map bundles. A place's outline is kept as files/kml/&lt;place code&gt;.kml;
 * the user's own KML files lie in the app's external "kml" folder.
 */
public class DigitalMapBundlesManager {

	private static DigitalMapBundlesManager instance;
	private static boolean dmbSyncInProgress = false;

	private boolean loadingErrors = false;

	public static synchronized DigitalMapBundlesManager getInstance() {
		if (instance == null) {
			instance = new DigitalMapBundlesManager();
		}
		return instance;
	}

	/** Whether a bundle sync with the server runs now. */
	public static boolean getDmbSyncInProgress() {
		return dmbSyncInProgress;
	}

	/** Whether a bundle's KML could not be read. */
	public boolean hasLoadingErrors() {
		return loadingErrors;
	}

	/** The outline of the place, or null when the place has none. */
	public KmlPlace getKmlForPlace(String placeCode) {
		File file = new File(new File(context().getFilesDir(), "kml"), placeCode + ".kml");
		if (!file.exists()) {
			return null;
		}
		KmlPlace place = KmlPlace.from(file);
		loadingErrors |= place == null;
		return place;
	}

	public Iterable<File> getUserKmlFiles() {
		File[] files = context().getExternalFilesDir("kml").listFiles();
		return files == null ? Collections.<File>emptyList() : Arrays.asList(files);
	}

	private static Context context() {
		return Application.getPlatformProvider().getContext();
	}
}
