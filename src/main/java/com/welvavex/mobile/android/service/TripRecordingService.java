package com.welvavex.mobile.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Keeps the application's process alive while a trip records; the screens start and stop it. */
public class TripRecordingService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
