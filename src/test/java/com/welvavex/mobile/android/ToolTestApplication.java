package com.welvavex.mobile.android;

/** An outdoors application for the tool screens' tests, until the app's own one names its screens. */
public class ToolTestApplication extends OutdoorsApplication {

	protected void initLoginManager() {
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
		return android.app.Activity.class;
	}

	public Class getMapOverlayActivityClass() {
		return null;
	}

	public Class getMobileMapsActivityClass() {
		return null;
	}

	public Class getMessageViewActivityClass() {
		return null;
	}

	public Class getMapPackRegionSelectClass() {
		return android.app.Activity.class;
	}

	public Class getLoginActivityClass() {
		return null;
	}

	public Class getRegisterActivityClass() {
		return null;
	}
}
