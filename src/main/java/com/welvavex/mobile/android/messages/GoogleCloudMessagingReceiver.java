package com.welvavex.mobile.android.messages;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.restapi.RegisterForPush;

import java.io.IOException;

/**
 * Registers the app with the push service. A token that the app server does not have yet is kept
 * in ConfigurationManager.pushMessageToken and sent with RegisterForPush; messages then arrive as
 * the RECEIVE intents that C2DMReceiver handles.
 */
public class GoogleCloudMessagingReceiver {

	private static final String SENDER_ID = "YOUR_SENDER_ID";

	/** Returns at once; the registration runs on its own thread. */
	public static void register() {
		final Context context = Application.getPlatformProvider().getContext();
		new Thread() {
			public void run() {
				try {
					String token = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
					if (!token.equals(ConfigurationManager.pushMessageToken.get())) {
						ConfigurationManager.pushMessageToken.set(token);
						new RegisterForPush(null).execute(false);
					}
				} catch (IOException e) {
					Debug.debugWrite("Push registration failed: " + e);
				}
			}
		}.start();
	}
}
