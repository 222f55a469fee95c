package com.welvavex.mobile.android.utilities;

import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.gps.LocationManager;

/** Reaches the device compass, which the active Android location manager runs. */
public class AndroidCompassHelper {

	private static final AndroidCompassHelper instance = new AndroidCompassHelper();

	public static AndroidCompassHelper getInstance() {
		return instance;
	}

	/** Stops the compass sensor, if the active location manager runs one. */
	public void stop() {
		LocationManager manager = LocationManager.getActiveLocationManager();
		if (manager instanceof AndroidLocationManager) {
			((AndroidLocationManager) manager).stopCompass(null);
		}
	}
}
