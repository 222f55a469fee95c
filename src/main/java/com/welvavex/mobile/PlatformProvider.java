package com.welvavex.mobile;

import android.content.Context;

/** What the shared code asks of the device it runs on. */
public interface PlatformProvider {

	/** The application's context. */
	Context getContext();

	boolean isConnectedToNetwork();

	String getManufacturerName();

	String getDeviceName();

	/** A device property such as "firmware"; null when unknown. */
	String getProperty(String name);
}
