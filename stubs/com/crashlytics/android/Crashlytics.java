package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

/** Stands in for Crashlytics (crash reporting, an outside service): reports nothing. */
public class Crashlytics extends Kit {

	private static final Crashlytics instance = new Crashlytics();

	public final CrashlyticsCore core = new CrashlyticsCore();

	public static Crashlytics getInstance() {
		return instance;
	}
}
