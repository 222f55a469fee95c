package com.welvavex.mobile.android.dialogs;

import android.support.v4.app.DialogFragment;

import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;

/**
 * A dialog about a trip or an object in it (route, track, route point, POI), with up to two
 * child objects that narrow it down (the two ends of a route segment, a tapped track position).
 */
public abstract class TripObjectDialogFragment extends DialogFragment {

	protected Object tripOrNestedObject;
	protected Object child1;
	protected Object child2;

	public void setTripOrNestedObject(Object tripOrNestedObject) {
		this.tripOrNestedObject = tripOrNestedObject;
	}

	public void setChildObjects(Object child1, Object child2) {
		this.child1 = child1;
		this.child2 = child2;
	}

	protected static String nameOf(Object object) {
		if (object instanceof Trip) {
			return ((Trip) object).getName();
		} else if (object instanceof Route) {
			return ((Route) object).getName();
		} else if (object instanceof Track) {
			return ((Track) object).getName();
		} else if (object instanceof RoutePoint) {
			return ((RoutePoint) object).getName();
		} else if (object instanceof PointOfInterest) {
			return ((PointOfInterest) object).getName();
		}
		return null;
	}
}
