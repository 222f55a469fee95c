package com.welvavex.mobile.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welvavex.mobile.ui.CallbackHandler;

/** Smallest version with the members called so far; its owner's class replaces it. */
public class TripSyncService extends Service {
	public static void registerListener(CallbackHandler h) {}
	public static void removeListner(CallbackHandler h) {}
	public static boolean isPeriodic() { return false; }
	public IBinder onBind(Intent intent) { return null; }
}
