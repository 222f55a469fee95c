package com.welvavex.mobile.debug;

import android.util.Log;

/** The application's log. */
public class Debug {

	private static final String TAG = "Welvavex";

	public static void debugWrite(String message) {
		Log.d(TAG, message);
	}

	public static void e(String message) {
		Log.e(TAG, message);
	}

	/** Logs something that should not happen; with stackTrace the call site is logged too. */
	public static void notifyDeveloperIssue(String source, String message, boolean stackTrace) {
		if (stackTrace) {
			Log.w(TAG, source + ": " + message, new Throwable());
		} else {
			Log.w(TAG, source + ": " + message);
		}
	}
}
