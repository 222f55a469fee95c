package io.fabric.sdk.android;

import android.content.Context;

/** Stands in for Fabric (crash reporting, an outside service): starting it does nothing. */
public class Fabric {

	public static Fabric with(Context context, Kit... kits) {
		return new Fabric();
	}
}
