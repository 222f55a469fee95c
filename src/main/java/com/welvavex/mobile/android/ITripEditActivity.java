package com.welvavex.mobile.android;

import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;

/** A screen that edits and deletes a trip's waypoints, tracks and routes through its dialogs. */
public interface ITripEditActivity {

	void launchEditPositionDialog(Trip trip, PointOfInterest poi);

	void launchDeletePositionDialog(Trip trip, PointOfInterest poi);

	void launchEditTrackDialog(Trip trip, Track track);

	void launchDeleteTrackDialog(Trip trip, Track track);

	void launchEditRouteDialog(Trip trip, Route route);

	void launchDeleteRouteDialog(Trip trip, Route route);
}
