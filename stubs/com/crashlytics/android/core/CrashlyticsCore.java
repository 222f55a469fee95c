package com.crashlytics.android.core;

/** Stands in for CrashlyticsCore (crash reporting, an outside service): the user and keys go nowhere. */
public class CrashlyticsCore {

	public void setUserIdentifier(String identifier) {
	}

	public void setUserName(String name) {
	}

	public void setUserEmail(String email) {
	}

	public void setString(String key, String value) {
	}
}
