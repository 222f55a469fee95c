package com.welvavex.outdoors.backpacker.android;

import com.welvavex.mobile.android.TrackingBaseActivity;

/** Base of the Backpacker screens that record trips. */
public abstract class BackpackerBaseActivity extends TrackingBaseActivity {

	public BackpackerApplication getBackpackerApplication() {
		return (BackpackerApplication) getApplication();
	}
}
