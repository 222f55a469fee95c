package com.welvavex.mobile.debug;

import android.util.Log;

import com.welvavex.mobile.Application;

/** The application's log. Errors are also stored in the log table (LogsDBAdapter). */
public class Debug {

	private static final String TAG = "Welvavex";

	public static void debugWrite(String message) {
		Log.d(TAG, message);
	}

	public static void e(String message) {
		Log.e(TAG, message);
		store(LogsDBAdapter.TYPE_EXCEPTION, message);
	}

	/** Writes a row to the log table once the application has started; never throws. */
	private static void store(int type, String message) {
		Application app = Application.getInstance();
		if (app == null) {
			return;
		}
		LogsDBAdapter logs = new LogsDBAdapter(Application.getPlatformProvider().getContext());
		try {
			logs.open();
			logs.addLog(System.currentTimeMillis(), message, type, app.getVersion());
		} catch (RuntimeException e) {
			Log.w(TAG, "log not stored", e);
		} finally {
			logs.close();
		}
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
