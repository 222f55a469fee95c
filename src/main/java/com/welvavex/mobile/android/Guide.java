/*
 * Declares one callback that hands an implementer the current point of interest.
 */
package com.welvavex.mobile.android;

import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;

public interface Guide {
	public void updateCurrentPOI(PointOfInterest poi);
}
