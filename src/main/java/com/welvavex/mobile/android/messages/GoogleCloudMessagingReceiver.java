package com.welvavex.mobile.android.messages;

/** Smallest version with the members called so far; its owner's class replaces it. */
public class GoogleCloudMessagingReceiver {
	public static void register() {}
}
