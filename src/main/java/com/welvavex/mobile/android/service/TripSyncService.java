package com.welvavex.mobile.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.CallbackHandler;

import java.util.Vector;

/**
 * Syncs the user's trips with the app server (AndroidOnlineTripManager.syncTrips) on a thread of its
 * own, only while a user is logged in. A sync that ends well stores its time in
 * ConfigurationManager.lastSyncedDateTime. Every sync ends with callbackAction(null or the exception,
 * "syncTrips") to the registered listeners, on the main looper. Started with ACTION_PERIODIC, the
 * service syncs at once and then every 15 minutes until it is stopped.
 */
public class TripSyncService extends Service {

	private static final String ACTION_PERIODIC = "ACTION_PERIODIC";
	private static final long PERIOD = 15 * 60 * 1000;

	private static final Vector<CallbackHandler> listeners = new Vector<CallbackHandler>();
	private static boolean periodic;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable periodicSync = new Runnable() {
		public void run() {
			sync();
			handler.postDelayed(this, PERIOD);
		}
	};

	public static void registerListener(CallbackHandler listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void removeListener(CallbackHandler listener) {
		listeners.remove(listener);
	}

	public static boolean isPeriodic() {
		return periodic;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PERIODIC.equals(intent.getAction())) {
			if (!periodic) {
				periodic = true;
				handler.post(periodicSync);
			}
		} else {
			sync();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		periodic = false;
		handler.removeCallbacks(periodicSync);
		super.onDestroy();
	}

	private void sync() {
		if (!LoginManager.getInstance().isUserLoggedIn()) {
			if (!periodic) {
				stopSelf();
			}
			return;
		}
		new Thread() {
			public void run() {
				Exception error = null;
				try {
					AndroidOnlineTripManager.getInstance().syncTrips();
					ConfigurationManager.lastSyncedDateTime.set(System.currentTimeMillis());
				} catch (Exception e) {
					error = e;
				}
				final Exception result = error;
				handler.post(new Runnable() {
					public void run() {
						for (CallbackHandler listener : new Vector<CallbackHandler>(listeners)) {
							listener.callbackAction(result, "syncTrips");
						}
						if (!periodic) {
							stopSelf();
						}
					}
				});
			}
		}.start();
	}
}
