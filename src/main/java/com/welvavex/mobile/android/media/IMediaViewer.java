package com.welvavex.mobile.android.media;

import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;

/** Something that can show the media attached to a point of interest of a trip. */
public interface IMediaViewer {
	void viewMedia(PointOfInterest poi, int tripId);
}
