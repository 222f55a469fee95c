package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.debug.Debug;

/** Helpers of the data objects. */
public class Util {

	/** Below this many free bytes of heap a collection is asked for. */
	private static final long LOW_MEMORY = 512 * 1024;

	/** Called in long reading loops: frees memory when the heap runs low. */
	public static void checkForLowMemory() {
		Runtime runtime = Runtime.getRuntime();
		long free = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
		if (free < LOW_MEMORY) {
			Debug.debugWrite("Util.checkForLowMemory > " + free + " bytes free");
			System.gc();
		}
	}
}
