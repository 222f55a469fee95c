/*
 * Builds an AlertDialog titled with the object's name. Its message joins the object's description
 * with one further line chosen by the two child fields the base class holds: two route points give
 * a segment line naming both, and a GPS position gives its recorded date and time. With neither
 * child case and no description, the message is empty. OK has no listener and only closes the
 * dialog.
 */
package com.welvavex.mobile.android.dialogs;

import java.text.DateFormat;
import java.util.Date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

/** Shows the name and description of a trip object, with the ends of a route segment or the time of a track position. */
public class InfoDialogFragment extends TripObjectDialogFragment {

	public static InfoDialogFragment newInstance() {
		return new InfoDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		StringBuilder message = new StringBuilder();
		String description = descriptionOf(tripOrNestedObject);
		// Null and empty descriptions are skipped, so the message never starts with a blank line.
		if (description != null && description.length() > 0) {
			message.append(description).append('\n');
		}
		// Both children must be route points; a single route point adds no line.
		if (child1 instanceof RoutePoint && child2 instanceof RoutePoint) {
			message.append(getString(R.string.info_segment, nameOf(child1), nameOf(child2)));
		} else if (child1 instanceof GpsPosition) {
			message.append(getString(R.string.info_recorded,
					DateFormat.getDateTimeInstance().format(new Date(((GpsPosition) child1).getTime()))));
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(nameOf(tripOrNestedObject))
				.setMessage(message.toString().trim())
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	private static String descriptionOf(Object object) {
		if (object instanceof Trip) {
			return ((Trip) object).getDescription();
		} else if (object instanceof Route) {
			return ((Route) object).getDescription();
		} else if (object instanceof Track) {
			return ((Track) object).getDescription();
		} else if (object instanceof PointOfInterest) {
			return ((PointOfInterest) object).getDescription();
		}
		// Any other type, and null, gives no description, so the message holds only the child
		// line, if any.
		return null;
	}
}
