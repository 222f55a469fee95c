package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stands in for GoogleCloudMessaging of Google Play services (play-services-gcm), the push service,
 * which can't be had here: register hands out the registration token of this installation, the
 * same one each time. Messages reach the app as the RECEIVE intents that C2DMReceiver handles.
 */
public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private final String token;

	private GoogleCloudMessaging(Context context) {
		token = context.getPackageName() + ":" + UUID.randomUUID();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context);
		}
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		return token;
	}
}
