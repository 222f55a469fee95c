/*
 * Builds a list dialog for the object held by TripObjectDialogFragment, choosing the point menu or
 * the line menu by that object's type. A tap turns the item index into a RouteNavigator mode
 * through MODES, starts navigation through OutdoorsApplication, and only then calls the listener
 * for the object's kind. The caller must set the listener for each kind the dialog may hold before
 * showing it, because actionSelected calls it directly.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.navigating.RouteNavigator;

/**
 * The actions on a trip object: go to a route point, or follow a route or track from its nearest
 * point, its end (walking back) or its beginning. The listener of the object's kind hears of it
 * after navigation has started.
 */
public class ActionMenuDialogFragment extends TripObjectDialogFragment {

	public interface RoutePointActionSelectedListener {
		void onGotoStarted(RoutePoint routePointToNavigate);
	}

	public interface RouteActionSelectedListener {
		void onGotoNearestStarted(Route routeToNavigate);
		void onGotoEndStarted(Route routeToNavigate);
		void onGotoBeginningStarted(Route routeToNavigate);
	}

	public interface TrackActionSelectedListener {
		void onGotoNearestStarted(Track trackToNavigate);
		void onGotoEndStarted(Track trackToNavigate);
		void onGotoBeginningStarted(Track trackToNavigate);
	}

	/**
	 * Indexed by the tapped item: 0 is MODE_NEAREST, 1 is MODE_END and 2 is MODE_BEGINNING, so the
	 * menu arrays must list their items in this order. An index of 3 or more throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int[] MODES = {RouteNavigator.MODE_NEAREST, RouteNavigator.MODE_END, RouteNavigator.MODE_BEGINNING};

	private RoutePointActionSelectedListener routePointListener;
	private RouteActionSelectedListener routeListener;
	private TrackActionSelectedListener trackListener;

	public static ActionMenuDialogFragment newInstance() {
		return new ActionMenuDialogFragment();
	}

	public void setRoutePointActionSelectedListener(RoutePointActionSelectedListener listener) {
		routePointListener = listener;
	}

	public void setRouteActionSelectedListener(RouteActionSelectedListener listener) {
		routeListener = listener;
	}

	public void setTrackActionSelectedListener(TrackActionSelectedListener listener) {
		trackListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A route point has a single target, so it gets the point menu; routes and tracks get the
		// line menu with its three ways in.
		int items = tripOrNestedObject instanceof RoutePoint ? R.array.action_menu_point : R.array.action_menu_line;
		return new AlertDialog.Builder(getActivity())
				.setTitle(nameOf(tripOrNestedObject))
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						actionSelected(which);
					}
				})
				.create();
	}

	/** which: 0 nearest (or the point), 1 end, 2 beginning; route and track navigators share the modes. */
	private void actionSelected(int which) {
		Context context = getActivity().getApplicationContext();
		int mode = MODES[which];
		// Only the end item walks backwards. For example, which 1 gives MODE_END and forward
		// false, while 0 and 2 both give forward true.
		boolean forward = mode != RouteNavigator.MODE_END;
		if (tripOrNestedObject instanceof RoutePoint) {
			RoutePoint point = (RoutePoint) tripOrNestedObject;
			// For a route point the mode and direction are not used; the point itself becomes the
			// navigation target.
			OutdoorsApplication.setNavigatingRoutePoint(context, point);
			routePointListener.onGotoStarted(point);
		} else if (tripOrNestedObject instanceof Route) {
			Route route = (Route) tripOrNestedObject;
			// Navigation is started before the listener hears of it, so the listener already sees
			// navigation running.
			OutdoorsApplication.startNavigatingRoute(context, route, forward, mode);
			// The item index, not the mode, picks the callback; any index other than 0 or 1 goes
			// to the beginning callback.
			if (which == 0) routeListener.onGotoNearestStarted(route);
			else if (which == 1) routeListener.onGotoEndStarted(route);
			else routeListener.onGotoBeginningStarted(route);
		} else if (tripOrNestedObject instanceof Track) {
			Track track = (Track) tripOrNestedObject;
			OutdoorsApplication.startNavigatingTrack(context, track, forward, mode);
			if (which == 0) trackListener.onGotoNearestStarted(track);
			else if (which == 1) trackListener.onGotoEndStarted(track);
			else trackListener.onGotoBeginningStarted(track);
		}
	}
}
