/*
 * Answers the shared code's device questions from Android: network state from the connectivity
 * service, maker and model from the build constants, and the firmware property from the OS release
 * string.
 */
package com.welvavex.mobile.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.welvavex.mobile.PlatformProvider;

/** The Android device under the shared code. */
public class AndroidPlatformProvider implements PlatformProvider {

	private final Context context;

	public AndroidPlatformProvider(Context context) {
		// The application context outlives any screen passed in.
		this.context = context.getApplicationContext();
	}

	public Context getContext() {
		return context;
	}

	public boolean isConnectedToNetwork() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service or no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public String getManufacturerName() {
		return Build.MANUFACTURER;
	}

	public String getDeviceName() {
		return Build.MODEL;
	}

	public String getProperty(String name) {
		if ("firmware".equals(name)) {
			return Build.VERSION.RELEASE;
		}
		return null;
	}
}
