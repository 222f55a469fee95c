package com.welvavex.outdoors.gpsapp.navigating;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.util.SoundGenerator;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.Vector;

/**
 * Navigator to use when user want to navigate
 * whole route.
 */
public class RouteNavigator implements LocationListener {
	/**
	 * Once set, positionChanged ignores every fix until moveToClosestPoint, moveToBeginning,
	 * moveToEnd, or a successful step clears it.
	 */
	private volatile boolean finished = false;
	private boolean navigateForward = true;
	private RoutePoint currentNavPoint;
	private Route routeToNavigate;
	private GpsFixData currentFix;

	/**
	 * Context is needed for broadcasting intent.
	 */
	private Context appContext;
	/**
	 * Desired mode of navigation.
	 */
	private int mode = -1;

	/**
	 * Navigation will start from beginning of route.
	 */
	public static final int MODE_BEGINNING = 1;
	/**
	 * Navigation will start from end of route.
	 */
	public static final int MODE_END = 2;
	/**
	 * Navigation will start from point in route which is closest to current
	 * location.
	 */
	public static final int MODE_NEAREST = 3;

	/**
	 * The OnStateChangedListener interface. A class acting as listener must
	 * implement the RouteNavigator.OnStateChangedListener interface and
	 * register. As soon as the navigator changes the current point during its
	 * operation, it notifies the registered listener, calling its implementation of
	 * onCurrentlyNavigatedPointChanged method.
	 */
	public interface OnStateChangedListener {
		/**
		 * Called Back Method through which current point change can be passed
		 * to the activities, classes which implement the
		 * RouteNavigator.OnStateChangedListener interface.
		 * 
		 * @param previous
		 *            previous point.
		 * @param current
		 *            current point.
		 */
		public void onCurrentlyNavigatedPointChanged(RoutePoint previous, RoutePoint current);
	}

	/**
	 * Used as a helper variable to allow notification when navigatedPoint has
	 * to be changed.
	 */
	private OnStateChangedListener stateChangeListener;

	/**
	 * navigateForward reverses the meaning of next and previous: when false, "next" walks toward
	 * index 0.
	 */
	public RouteNavigator(Context appContext, Route routeToNavigate, final boolean navigateForward) {
		this.routeToNavigate = routeToNavigate;
		this.navigateForward = navigateForward;
		this.appContext = appContext;
	}

	/**
	 * Allows to set state change listener.
	 * 
	 * @param listener
	 *            listener.
	 */
	public void setStateChangeListener(OnStateChangedListener listener) {
		stateChangeListener = listener;
	}

	/**
	 * Start navigation.
	 * 
	 * @param mode
	 *            Desired mode of navigation.
	 */
	public void start(final int mode) {
		this.mode = mode;
		LocationManager.addListener(this);
	}

	/**
	 * Stops navigation.
	 */
	public void stop() {
		LocationManager.removeListener(this);
	}

	private RoutePoint getClosestPosition() {
		// The hold count from readLock must be passed back unchanged to readUnlock; the finally
		// releases it on every return path.
		final int readHolds = routeToNavigate.readLock();
		try {
			final Vector<RoutePoint> positions = routeToNavigate.getRoutePoints();

			// With points available but no fix there is nothing to measure from, so the current
			// point is returned and moveToClosestPoint leaves it unchanged.
			if (currentFix == null && positions.size() > 0) {
				return currentNavPoint;
			}
			int index = GeodeticUtil.findClosestPosition(positions, currentFix);
			return index < 0 ? null : positions.elementAt(index);
		} finally {
			routeToNavigate.readUnlock(readHolds);
		}
	}

	private long getDistance() {
		return ((currentFix != null) && (currentNavPoint != null)) ? GeodeticUtil.getDistance(currentFix, currentNavPoint)
				: 0;
	}

	/**
	 * Gets bearing to next point relative to current heading.
	 * 
	 * @return return -1 if current point doesn't set or current position
	 *         doesn't set.
	 */
	private int getBearing() {
		int retval = -1;
		if (currentFix != null && currentNavPoint != null) {
			double value = GeodeticUtil.findTC(currentFix, currentNavPoint);
			// Relative bearing in -179..180; adding 720 keeps the dividend non-negative, because
			// Java's % keeps the sign. Course 10, heading 350: (10-350+720)%360 = 20. Course 350,
			// heading 10: 1060%360 = 340, which becomes -20.
			retval = ((int) value - currentFix.getHeading() + 720) % 360;
			if (retval > 180) {
				retval -= 360;
			}
		}
		return retval;
	}

	private String getDirection() {
		return ((currentFix != null) && (currentNavPoint != null)) ? GeodeticUtil.findDirectionString(currentFix,
				currentNavPoint) : null;
	}

	private long getDistToEnd() {
		// Counts only the route length from the current point onward, not the distance from the
		// fix to that point. Forward with last at 1200 and current at 450 gives 750. Backward, the
		// current point's distance to the first point is the remainder.
		long retval = 0;

		if (navigateForward) {
			Vector<RoutePoint> points = routeToNavigate.getRoutePoints();
			RoutePoint lastNavPoint = points.isEmpty() ? null : points.lastElement();
			if ((lastNavPoint != null) && (currentNavPoint != null)) {
				retval = (long) (lastNavPoint.getDistanceToFirst() - currentNavPoint.getDistanceToFirst());
			}
		} else {
			if (currentNavPoint != null) {
				retval = (long) currentNavPoint.getDistanceToFirst();
			}
		}

		return retval;
	}

	/**
	 * Updates trip fields according to current status of route navigator.
	 */
	public void updateFields() {
		UnitFormatter unitFormatter = new UnitFormatter();
		TripFieldManager.getFieldById(28).setValue(
				unitFormatter.getDistanceValue(getDistance()));
		TripFieldManager.getFieldById(31).setValue(
				unitFormatter.getDistanceValue(getDistToEnd()));
		TripFieldManager.getFieldById(30).setValue(String.valueOf(getBearing()));
		final String direction = getDirection();
		if (direction != null) {
			TripFieldManager.getFieldById(29).setValue(direction);
		} else {
			TripFieldManager.getFieldById(29).setValue(TripField.BLANK);
		}
		// Rewritten on every update, so it reflects points added to or removed from the route.
		TripFieldManager.getFieldById(34).setValue(
				Integer.toString(routeToNavigate.getRoutePoints().size()));
	}

	/**
	 * Sets the current point being navigated to the next in the route. Does
	 * nothing if the current point is null.
	 */
	public void moveToNext() {
		// A manual move never reports the old point as reached; receivers get an update intent
		// without previous-point extras.
		moveToNext(false);
	}

	/**
	 * Sets the current point being navigated to the preceding point in the
	 * route. Does nothing if the current point is null.
	 */
	public void moveToPrev() {
		if (navigateForward) {
			prev(false);
		} else {
			next(false);
		}

	}

	/**
	 * @return returns true when there is a previous point in the route.
	 */
	public boolean canMoveToPrev() {
		boolean result = false;
		if (currentNavPoint != null) {
			Vector<RoutePoint> positions = routeToNavigate.getRoutePoints();
			if (!positions.contains(currentNavPoint)) {
				//Current point is no longer part of the route.
				moveToClosestPoint();
				if (currentNavPoint != null) {
					return result;
				}
			}
			int idx = positions.indexOf(currentNavPoint);

			// "Previous" follows the travel direction: forward means a lower index, backward means
			// a higher one.
			if (navigateForward) {
				result = idx > 0;
			} else {
				result = idx < positions.size() - 1;
			}
		}
		return result;
	}

	/**
	 * @return returns true when there is a next point in the route.
	 */
	public boolean canMoveToNext() {
		boolean result = false;
		if (currentNavPoint != null) {
			Vector<RoutePoint> positions = routeToNavigate.getRoutePoints();
			if (!positions.contains(currentNavPoint)) {
				//Current point is no longer part of the route.
				moveToClosestPoint();
				if (currentNavPoint != null) {
					return result;
				}
			}
			int idx = positions.indexOf(currentNavPoint);

			// At the last point in travel direction this is false, yet moveToNext still runs and
			// finishes the route.
			if (navigateForward) {
				result = idx < positions.size() - 1;
			} else {
				result = idx > 0;
			}
		}
		return result;
	}

	/**
	 * Sets the current point being navigated to the next in the route. Does
	 * nothing if the current point is null.
	 * 
	 * @param broadcastArrivedPoint
	 * 		<code>true</code> if point reached notification has to be broadcasted.
	 * 		<code>false</code> otherwise.
	 */
	private void moveToNext(final boolean broadcastArrivedPoint) {
		if (navigateForward) {
			next(broadcastArrivedPoint);
		} else {
			prev(broadcastArrivedPoint);
		}
	}

	/**
	 * Represents the movement from one point to the next in the route.
	 * 
	 * @param broadcastArrivedPoint
	 *            if <code>true</code> a intent is broadcasted to
	 *            notify about the point that has been reached.
	 */
	private void next(final boolean broadcastArrivedPoint) {
		if (currentNavPoint != null) {
			Vector<RoutePoint> positions = routeToNavigate.getRoutePoints();
			int index = positions.indexOf(currentNavPoint);
			if (index == -1) {
				// current point is not in the route. Navigate to the point
				// that is closest to current fix.
				moveToClosestPoint();
			} else if (++index >= positions.size()) {
				// last point was just reached. All that's left is to
				// send the needed broadcasts.
				finished = true;
				if (broadcastArrivedPoint) {
					onCurrentNavPointReached(currentNavPoint);
				} else {
					onCurrentNavPointReached(null);
				}
				onFinishReached();
			} else {
				// reset the navigation state for the new point.
				RoutePoint lastNavPoint = currentNavPoint;
				currentNavPoint = positions.elementAt(index);
				finished = false;
				if (broadcastArrivedPoint) {
					// tell the listeners the previous point was reached.
					onCurrentNavPointReached(lastNavPoint);
				} else {
					onCurrentNavPointReached(null);
				}
			}
		}
	}

	/**
	 * Represents the movement from one point to the previous in the route.
	 * 
	 * @param broadcastArrivedPoint
	 *            if <code>true</code> a intent is broadcasted to
	 *            notify about the point that has been reached.
	 */
	private void prev(final boolean broadcastArrivedPoint) {
		if (currentNavPoint != null) {
			Vector<RoutePoint> positions = routeToNavigate.getRoutePoints();
			int index = positions.indexOf(currentNavPoint);
			if (index == -1) {
				// current point is not in the route. Navigate to the point
				// that is closest to current fix.
				moveToClosestPoint();
			} else if (--index < 0) {
				// last point was just reached. All that's left is to
				// send the needed broadcasts.
				finished = true;
				if (broadcastArrivedPoint) {
					onCurrentNavPointReached(currentNavPoint);
				} else {
					onCurrentNavPointReached(null);
				}
				onFinishReached();
			} else {
				// reset the navigation state for the new point.
				RoutePoint lastNavPoint = currentNavPoint;
				currentNavPoint = positions.elementAt(index);
				finished = false;
				if (broadcastArrivedPoint) {
					// tell the listeners the previous point was reached.
					onCurrentNavPointReached(lastNavPoint);
				} else {
					onCurrentNavPointReached(null);
				}
			}
		}
	}

	/**
	 * Returns point that is currently being navigated to.
	 */
	public RoutePoint getCurrentlyNavigatedPoint() {
		return currentNavPoint;
	}

	/**
	 * Checks if there is a point in the route that is currently being navigated.
	 * @return true if there is a point to navigate.
	 */
	public boolean isCurrentlyNavigatedPointSet() {
		return currentNavPoint != null;
	}

	/**
	 * Gets route.
	 * 
	 * @return route.
	 */
	public Route getRoute() {
		return routeToNavigate;
	}

	/**
	 * Moves to closest point in route.
	 */
	public void moveToClosestPoint() {
		// The update broadcast is sent even when the closest point is unchanged; the listener is
		// only told when the reference differs.
		RoutePoint prev = currentNavPoint;
		currentNavPoint = getClosestPosition();

		if (currentNavPoint != null) {
			finished = false;
			Intent it = new Intent("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
			it.putExtra("extra_next_point_label", currentNavPoint.getName());
			it.putExtra("EXTRA_NAVIGATOR_TYPE", "NAVIGATOR_TYPE_ROUTE");
			it.putExtra("extra_next_point_lat", currentNavPoint.getLatitude());
			it.putExtra("extra_next_point_lon", currentNavPoint.getLongitude());
			LocalBroadcastManager.getInstance(appContext).sendBroadcast(it);

			if (prev != currentNavPoint) {
				if (stateChangeListener != null) {
					stateChangeListener.onCurrentlyNavigatedPointChanged(prev, currentNavPoint);
				}
			}
		}
	}

	/**
	 * Moves to the first point of the route.
	 */
	public void moveToBeginning() {

		// On an empty route currentNavPoint stays null, so positionChanged retries the start on
		// the next fix.
		if (routeToNavigate.getRoutePoints().isEmpty()) {
			return;
		}

		RoutePoint prev = currentNavPoint;
		currentNavPoint = routeToNavigate.getRoutePoints().firstElement();
		finished = false;

		Intent it = new Intent("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
		it.putExtra("extra_next_point_label", currentNavPoint.getName());
		it.putExtra("EXTRA_NAVIGATOR_TYPE", "NAVIGATOR_TYPE_ROUTE");

		it.putExtra("extra_next_point_lat", currentNavPoint.getLatitude());
		it.putExtra("extra_next_point_lon", currentNavPoint.getLongitude());
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(it);
		if (prev != currentNavPoint) {
			if (stateChangeListener != null) {
				stateChangeListener.onCurrentlyNavigatedPointChanged(prev, currentNavPoint);
			}
		}
	}

	/**
	 * Moves to end of route.
	 */
	public void moveToEnd() {
		if (routeToNavigate.getRoutePoints().isEmpty()) {
			return;
		}
		RoutePoint prev = currentNavPoint;
		currentNavPoint = routeToNavigate.getRoutePoints().lastElement();
		finished = false;

		Intent it = new Intent("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
		it.putExtra("extra_next_point_label", currentNavPoint.getName());
		it.putExtra("EXTRA_NAVIGATOR_TYPE", "NAVIGATOR_TYPE_ROUTE");
		it.putExtra("extra_next_point_lat", currentNavPoint.getLatitude());
		it.putExtra("extra_next_point_lon", currentNavPoint.getLongitude());
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(it);
		if (prev != currentNavPoint) {
			if (stateChangeListener != null) {
				stateChangeListener.onCurrentlyNavigatedPointChanged(prev, currentNavPoint);
			}
		}
	}

	/**
	 * Informs interested parties that we have reached current point. It also
	 * informs about current point, to which user must go after reaching current
	 * point.
	 * 
	 * @param lastNavPoint
	 * 		Last navigated point, or <code>null</code> if we cant provide info about it.
	 */
	private void onCurrentNavPointReached(RoutePoint lastNavPoint) {

		// Dereferences currentNavPoint unconditionally; every caller reaches here only after it
		// has been set.
		Intent it = new Intent("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
		it.putExtra("EXTRA_NAVIGATOR_TYPE", "NAVIGATOR_TYPE_ROUTE");
		if (lastNavPoint != null) {
			it.putExtra("extra_previous_point_label", lastNavPoint.getName());
			it.putExtra("extra_previous_point_lat", lastNavPoint.getLatitude());
			it.putExtra("extra_previous_point_lon", lastNavPoint.getLongitude());
		}

		it.putExtra("extra_next_point_label", currentNavPoint.getName());
		it.putExtra("extra_next_point_lat", currentNavPoint.getLatitude());
		it.putExtra("extra_next_point_lon", currentNavPoint.getLongitude());

		LocalBroadcastManager.getInstance(appContext).sendBroadcast(it);
	}

	/**
	 * Informs interested parties about finish.
	 */
	private void onFinishReached() {
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.welvavex.mobile.android.NAVIGATION_FINISH"));
	}

	@Override
	public void positionChanged(final GpsFixData position) {
		// After finishing, fields are no longer refreshed either.
		if (finished || position == null || position.equals(GpsFixData.BAD_FIX)) {
			return;
		}

		currentFix = position;

		// The first good fix only chooses the starting point; the arrival check begins with the
		// next fix.
		if (currentNavPoint == null) {
			if (mode == MODE_BEGINNING) {
				moveToBeginning();
			} else if (mode == MODE_END) {
				moveToEnd();
			} else {
				// if no mode set then MODE_NEAREST is suggested behavior
				moveToClosestPoint();
			}
		} else {
			final long distance = GeodeticUtil.getDistance(currentFix, currentNavPoint);
			// No hysteresis is needed here, because arrival advances to another point instead of
			// setting a flag. A distance exactly on the radius does not count.
			if (distance < ConfigurationManager.arrivalRadius.get()) {
				// Current point was just reached, navigate to the next one
				SoundGenerator.playLapTone();
				moveToNext(true);
			}
		}

		updateFields();
	}

	@Override
	public void gpsStatusChange(int gpsStatus, long waitingUntil) {
	}
}
