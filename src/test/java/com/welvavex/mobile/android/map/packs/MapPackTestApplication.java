package com.welvavex.mobile.android.map.packs;

import com.welvavex.mobile.android.OffTheGridMapsActivity;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.dialogs.DialogMapOverlayPack;
import com.welvavex.outdoors.backpacker.login.LoginActivity;
import com.welvavex.outdoors.backpacker.login.LoginManager;
import com.welvavex.outdoors.backpacker.login.RegisterBPActivity;

/**
 * An OutdoorsApplication for the map pack screens while BackpackerApplication is not in the build;
 * the region select screen (it needs the map screen) stands as the wizard's first screen.
 */
public class MapPackTestApplication extends OutdoorsApplication {

	protected void initLoginManager() {
		LoginManager.instantiate(new LoginManager(this));
	}

	public Class getMapPackRegionSelectClass() {
		return MapPackEditMapTypes.class;
	}

	public Class getMobileMapsActivityClass() {
		return OffTheGridMapsActivity.class;
	}

	public Class getMapOverlayActivityClass() {
		return DialogMapOverlayPack.class;
	}

	public Class getLoginActivityClass() {
		return LoginActivity.class;
	}

	public Class getRegisterActivityClass() {
		return RegisterBPActivity.class;
	}

	public Class getMainActivityClass() {
		return null;
	}

	public Class getTripReviewActivityClass() {
		return null;
	}

	public Class getSplashActivityClass() {
		return null;
	}

	public Class getSettingsActivityClass() {
		return null;
	}

	public Class getMyTripsActivityClass() {
		return null;
	}

	public Class getMapActivityClass() {
		return null;
	}

	public Class getMessageViewActivityClass() {
		return null;
	}
}
