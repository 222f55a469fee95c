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
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.util.SoundGenerator;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.Vector;

/**
 * This class is responsible for navigation through the
 * points of the track. Providing position updates listener
 * it receives current GPS position and changes current navigating
 * point when arrives to the arrival area specified in the configuration.
 * 
 * Since we may navigate both from start to end and from end to start we have to
 * gather points of the track in proper order (see getAvailableNavPoints() method). 
 */
public class TrackNavigator implements LocationListener
{
	/** Indicates that upon starting the navigator we should navigate to the beginning of the track. */
	public static final int MODE_BEGINNING = 1;
	/** Indicates that upon starting the navigator we should navigate to the end of the track. */
	public static final int MODE_END = 2;
	/** Indicates that upon starting the navigator we should navigate to the nearest point of the track. */
	public static final int MODE_NEAREST = 3;
	
	/** Track that is being navigated. */
	private Track trackToNavigate;
	
	/** Currently navigated point. */
	private GpsPosition currentNavPoint;
	/** Current GPS position. */
	private GpsFixData currentFix;
	/** Indicates whether navigation has finished. */
	private volatile boolean finished = false;
	/** Indicates that we are navigation forward from start to end. */
	private boolean navigateForward = true;
	/** Indicates what should we do upon starting the navigator. Refer to MODE_XXX values for details. */
	private int mode = -1;
	
	/**
	 * Used only to reach LocalBroadcastManager, so broadcasts stay inside this app.
	 */
	private Context appContext;
	
	public TrackNavigator(Context context, Track track, boolean forward)
	{
		trackToNavigate = track;
		navigateForward = forward;
		
		appContext = context;
	}
	
	/**
	 * Starts the navigator by registering it as a LocationListener.
	 */
	public void start()
	{
		LocationManager.addListener(this);
	}
	
	/**
	 * Starts the navigator by registering it as a LocationListener.
	 * @param mode - if navigation is being started for particular
	 * point we should navigate to the nearest point. Otherwise
	 * we shoud navigate to the beginning or to the end.
	 */
	public void start(int mode)
	{
		this.mode = mode;
		LocationManager.addListener(this);
	}
	
	/**
	 * Stops the navigator by unregistering it as a LocationListener.
	 */
	public void stop()
	{
		LocationManager.removeListener(this);
	}
	
	/**
	 * Finds the closest navigation point to the current GPS position.
	 * @return closest point, or the current point if there is no current GPS position
	 */
	private GpsPosition getClosestPosition()
	{
		GpsPosition closestPosition = null;
		
		Vector<GpsPosition> navPoints = trackToNavigate.getAvailableNavPoints();
		// With no fix and a non-empty list, there is nothing to measure from, so the current point is kept.
		if (currentFix == null && navPoints.size() > 0)
		{
			closestPosition = currentNavPoint;
		}
		else
		{
			Vector<GpsFixData> navPntsFix = new Vector<GpsFixData>();
			for (int i = 0; i < navPoints.size(); i++)
			{
				navPntsFix.addElement(navPoints.elementAt(i).getGpsFixData());
			}
			// The fixes are built in the same order as navPoints, so the returned index maps
			// straight back to a nav point.
			int pos = GeodeticUtil.findClosestPosition(navPntsFix, currentFix);
			closestPosition = pos < 0 ? null : navPoints.elementAt(pos);
		}
		
		return closestPosition;
	}
	
	/**
	 * Gets the distance to the currently navigated point.
	 * @return distance in meters
	 */
	private long getDistance()
	{
		long distance = 0;
		
		if (currentFix != null && currentNavPoint != null)
		{
			// The distance stays 0 until both a fix and a target exist.
			distance = GeodeticUtil.getDistance(currentFix, currentNavPoint.getGpsFixData());
		}
		
		return distance;
	}
	
	/**
	 * Gets the bearing to the currently navigated point.
	 * @return bearing in degrees
	 */
	private int getBearing()
	{
		// -1 is returned when there is no fix or no current point.
		int bearing = -1;
		if (currentFix != null && currentNavPoint != null)
        {
            double angle = GeodeticUtil.findTC(currentFix, currentNavPoint.getGpsFixData());
            // Turns the true course into a bearing relative to the current heading. The +720 keeps
            // the value non-negative before the modulo. For example, a course of 10 and a heading
            // of 350 give (10 - 350 + 720) % 360 = 20.
            bearing = ((((int)angle - currentFix.getHeading()) + 720) % 360);
            // This folds the range into -179..180 so negative values mean turn left. For example,
            // a course of 200 and a heading of 0 give 200, which becomes -160.
            if (bearing > 180)
            {
            	bearing -= 360;
            }
        }
        return bearing;
	}
	
	/**
	 * Gets the direction string to the currently navigated point.
	 * @return direction string
	 */
	private String getDirection()
	{
		String direction = null;
		if (currentFix != null && currentNavPoint != null)
        {
            direction = GeodeticUtil.findDirectionString(currentFix, currentNavPoint.getGpsFixData());
        }
        return direction;
	}
	
	/**
	 * Gets the track distance from the currently navigated point to the end point.
	 * @return distance in meters
	 */
	private long getDistToEnd()
	{
		long distance = 0;
		
		if (navigateForward)
		{
			// Navigated forward.
			Vector<GpsPosition> navPoints = trackToNavigate.getAvailableNavPoints();
			GpsPosition lastPoint = navPoints.isEmpty() ? null : navPoints.lastElement();
			if (lastPoint != null && currentNavPoint != null)
			{
				// Both points' getDistance values are subtracted. For example, a last point at
				// 1200 and a current point at 450 leave 750.
				distance = (long)(lastPoint.getDistance() -
						currentNavPoint.getDistance());
			}
		}
		else
		{
			// Navigating in reverse order.
			if (currentNavPoint != null)
			{
				// In reverse, the end is the first point, so the current point's own value is used
				// as is.
				distance = (long)currentNavPoint.getDistance();
			}
		}
		return distance;
	}

	/**
	 * Updates trip fields to be shown on the navigation screen.
	 */
	public void updateFields()
	{
        UnitFormatter formatter = new UnitFormatter();
        // Field ids: 28 distance, 31 distance to end, 30 bearing, 29 direction.
        TripFieldManager.getFieldById(28).setValue(formatter.getDistanceValue(getDistance()));
        TripFieldManager.getFieldById(31).setValue(formatter.getDistanceValue(getDistToEnd()));
        
        // The bearing is shown as a plain integer, including -1 when nothing is navigated.
        TripFieldManager.getFieldById(30).setValue(String.valueOf(getBearing()));
		String direction = getDirection();
        if (direction != null)
        {
        	TripFieldManager.getFieldById(29).setValue(direction);
        }
		else
		{
			TripFieldManager.getFieldById(29).setValue(TripField.BLANK);
		}
	}
	
	/**
	 * Moves to the next point according to current navigation direction.
	 */
	public void moveToNext()
	{
		moveToNext(false);
	}
	
	/**
	 * Moves to the previous point according to current navigation direction.
	 */
	public void moveToPrev()
	{
		// Previous and next are swapped in reverse mode, because the track list stays in
		// start-to-end order.
		if (navigateForward) {
			// If we navigate forward from beginning to end then move to the previous point
			// from current. 
			prev(false);
		} else {
			// If we navigate in reverse order then next will give us previous point of the track.
			next(false);
		}
	}
	
	/**
	 * Provides Go To screen ability to navigate previous
	 * @return true if go to previous is enabled
	 */
	public boolean canMoveToPrev()
	{
		boolean retValue = false;
		if (currentNavPoint != null)
		{
			Vector<GpsPosition> navPoints = trackToNavigate.getAvailableNavPoints();
			// When the current point is no longer listed, it is re-chosen from the fix. If a point
			// is found, this call reports false and the next call sees the new point.
			if (!navPoints.contains(currentNavPoint))
			{
				moveToClosestPoint();
				if (currentNavPoint != null)
				{
					return retValue;
				}
			}
			int pos = navPoints.indexOf(currentNavPoint);
			if (navigateForward)
			{
				if (pos <= 0)
				{
					retValue = false;
				}
				else
				{
					retValue = true;
				}
			}
			else
			{
				// In reverse, previous means a higher index, so the last index has no previous
				// point.
				if (pos >= navPoints.size()-1)
				{
					retValue = false;
				}
				else
				{
					retValue = true;
				}
			}
		}
		return retValue;
	}
	
	/**
	 * Provides Go To screen ability to navigate next
	 * @return true if go to next is enabled
	 */
	public boolean canMoveToNext()
	{
		boolean retValue = false;
		if (currentNavPoint != null)
		{
			Vector<GpsPosition> navPoints = trackToNavigate.getAvailableNavPoints();
			// Same recovery as canMoveToPrev(), with the same false result when a new point is
			// found.
			if (!navPoints.contains(currentNavPoint))
			{
				moveToClosestPoint();
				if (currentNavPoint != null)
				{
					return retValue;
				}
			}
			int pos = navPoints.indexOf(currentNavPoint);
			if (navigateForward)
			{
				if (pos >= navPoints.size()-1)
				{
					retValue = false;
				}
				else
				{
					retValue = true;
				}
			}
			else
			{
				// In reverse, next means a lower index, so index 0 has no next point.
				if (pos <= 0)
				{
					retValue = false;
				}
				else
				{
					retValue = true;
				}
			}
		}
		return retValue;
	}
	
	/**
	 * Moves to the next point according to current navigation direction.
	 * @param broadcastArrivedPoint if <code>true</code> then broadcasts
	 * arrived point when moving to the next one.
	 */
	private void moveToNext(boolean broadcastArrivedPoint)
	{
		// Forward uses next() and reverse uses prev(), so "next" always means the next point along
		// the chosen direction.
		if (navigateForward) {
			// If we navigate forward from beginning to end then move to the next point
			// with current. 
			next(broadcastArrivedPoint);
		} else {
			// If we navigate in reverse order then prev will give us next point of the track.
			prev(broadcastArrivedPoint);
		}
	}
	
	/**
	 * Moves to the next point.
	 * @param broadcastArrivedPoint if <code>true</code> then broadcasts
	 * arrived point when moving to the next one.
	 */
	private void next(boolean broadcastArrivedPoint)
	{
		if (currentNavPoint != null) 
		{
			Vector<GpsPosition> navPoints = trackToNavigate.getAvailableNavPoints();
			// Move to closest point if current one can't be found.
			int pntIndex = navPoints.indexOf(currentNavPoint);
			// No step is taken here. Instead the target is re-chosen from the current fix, and
			// that only broadcasts if a closest point is found.
			if (pntIndex == -1)
			{
				// Current point is not found among nav points list
				// try to recover by choosing closest point to the
				// current position
				moveToClosestPoint();
			}
			else 
			{
				// Move to try to the next available navigation point.
				pntIndex++;
				if (pntIndex >= navPoints.size())
				{
					// Already at the end of navigation points list.
					// Notify abour having reached the end point.
					finished = true;
					if (broadcastArrivedPoint)
					{
						onCurrentNavPointReached(currentNavPoint);
					}
					else
					{
						// Without broadcast, only the next point's extras are sent and the
						// previous-point extras are left out.
						onCurrentNavPointReached(null);
					}
					onFinishReached();
				}
				else 
				{
					// The point is kept before the index moves, so the broadcast can report the
					// point that was just reached.
					GpsPosition prevPoint = currentNavPoint;
					currentNavPoint = navPoints.elementAt(pntIndex);
					finished = false;
					if (broadcastArrivedPoint)
					{
						onCurrentNavPointReached(prevPoint);
					}
					else
					{
						onCurrentNavPointReached(null);
					}
				}
			}
		}
	}
	
	/**
	 * Moves to the previous point.
	 * @param broadcastArrivedPoint if <code>true</code> then broadcasts
	 * arrived point when moving to the previous one.
	 */
	private void prev(boolean broadcastArrivedPoint)
	{
		if (currentNavPoint != null) 
		{
			Vector<GpsPosition> navPoints = trackToNavigate.getAvailableNavPoints();
			// Current point can't be found then move to closest point
			int pntIndex = navPoints.indexOf(currentNavPoint);
			// Same recovery as in next(): an unknown current point is replaced by the closest one
			// instead of stepping.
			if (pntIndex == -1)
			{
				moveToClosestPoint();
			}
			else
			{
				// Move to try to the prev available navigation point. 
				pntIndex--;
				if (pntIndex < 0)
				{
					finished = true;
					if (broadcastArrivedPoint)
					{
						onCurrentNavPointReached(currentNavPoint);
					}
					else
					{
						onCurrentNavPointReached(null);
					}
					onFinishReached();
				}
				else 
				{
					GpsPosition prevPoint = currentNavPoint;
					currentNavPoint = navPoints.elementAt(pntIndex);
					finished = false;
					if (broadcastArrivedPoint)
					{
						onCurrentNavPointReached(prevPoint);
					}
					else
					{
						onCurrentNavPointReached(null);
					}
				}
			}
		}
	}
	
	/**
	 * Gets this navigators current point.
	 * @return currentNavPoint
	 */
	public GpsPosition getCurrentlyNavigatedPoint()
	{
		return currentNavPoint;
	}
	
	/**
	 * Moves to the closest point.
	 */
	public void moveToClosestPoint()
	{
		currentNavPoint = getClosestPosition();
		if (currentNavPoint != null)
		{
			finished = false;
			
			// No previous-point extras are sent, so receivers see only a new target.
			Intent intent = new Intent("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
			
			intent.putExtra("EXTRA_NAVIGATOR_TYPE", "NAVIGATOR_TYPE_TRACK");
			
			intent.putExtra("extra_next_point_label", currentNavPoint.getNavLabel());
			intent.putExtra("extra_next_point_action", currentNavPoint.getNavAction());
			intent.putExtra("extra_next_point_lat", currentNavPoint.getGpsFixData().getLatitude());
			intent.putExtra("extra_next_point_lon", currentNavPoint.getGpsFixData().getLongitude());
			
			LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
		}
	}
	
	/**
	 * Moves navigation to the first point of the track.
	 */
	public void moveToBeginning()
	{
		Vector<GpsPosition> navPoints = trackToNavigate.getAvailableNavPoints();
		if (!navPoints.isEmpty())
		{
			currentNavPoint = navPoints.firstElement();
			finished = false;
			
			Intent intent = new Intent("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
			intent.putExtra("extra_next_point_label", currentNavPoint.getNavLabel());
			intent.putExtra("EXTRA_NAVIGATOR_TYPE", "NAVIGATOR_TYPE_TRACK");
			intent.putExtra("extra_next_point_lat", currentNavPoint.getGpsFixData().getLatitude());
			intent.putExtra("extra_next_point_lon", currentNavPoint.getGpsFixData().getLongitude());
			
			LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
		}
	}

	/**
	 * Moves navigation to the last point of the track.
	 */
	public void moveToEnd()
	{
		Vector<GpsPosition> navPoints = trackToNavigate.getAvailableNavPoints();
		if (!navPoints.isEmpty())
		{
			currentNavPoint = navPoints.lastElement();
			finished = false;
			
			Intent intent = new Intent("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
			intent.putExtra("extra_next_point_label", currentNavPoint.getNavLabel());
			intent.putExtra("EXTRA_NAVIGATOR_TYPE", "NAVIGATOR_TYPE_TRACK");
			intent.putExtra("extra_next_point_lat", currentNavPoint.getGpsFixData().getLatitude());
			intent.putExtra("extra_next_point_lon", currentNavPoint.getGpsFixData().getLongitude());

			LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
		}
	}
	
	/**
	 * Sends an announcement that this navigators current point has been reached.
	 * @param prevPoint the previously navigated point to be announced, or <code>null</code>
	 */
	private void onCurrentNavPointReached(GpsPosition prevPoint)
	{
		Intent intent = new Intent("com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED");
		intent.putExtra("EXTRA_NAVIGATOR_TYPE", "NAVIGATOR_TYPE_TRACK");
		if (prevPoint != null)
		{
			intent.putExtra("extra_previous_point_label", prevPoint.getNavLabel());
			intent.putExtra("extra_previous_point_action", prevPoint.getNavAction());
			intent.putExtra("extra_previous_point_lat", prevPoint.getGpsFixData().getLatitude());
			intent.putExtra("extra_previous_point_lon", prevPoint.getGpsFixData().getLongitude());
		}
		// currentNavPoint must be non-null here. Every caller only reaches this while a current
		// point is set.
		intent.putExtra("extra_next_point_label", currentNavPoint.getNavLabel());
		intent.putExtra("extra_next_point_action", currentNavPoint.getNavAction());
		intent.putExtra("extra_next_point_lat", currentNavPoint.getGpsFixData().getLatitude());
		intent.putExtra("extra_next_point_lon", currentNavPoint.getGpsFixData().getLongitude());
		
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}
	
	private void onFinishReached()
	{
		// This carries no extras. Receivers learn the final point from the broadcast sent just
		// before it.
		Intent intent = new Intent("com.welvavex.mobile.android.NAVIGATION_FINISH");
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}
	
	/** 
	 * Gets called when new position is received.
	 */
	@Override
	public void positionChanged(GpsFixData position)
	{
		// Once finished is set, fixes are ignored until a move or restart clears it. BAD_FIX and
		// null never replace the last good fix, so the distance and bearing stay based on the last
		// valid position.
		if (!finished && position != null && !position.equals(GpsFixData.BAD_FIX))
		{
			currentFix = position;

			// The first good fix picks the starting point. If start() was called without a mode,
			// mode stays -1 and this falls through to the closest point.
			if (currentNavPoint == null)
			{
				// No currently navigated point so it's time to set it.
				if (mode == MODE_BEGINNING)
				{
					// Move to the beginning of the track. 
					moveToBeginning();
				}
				else if (mode == MODE_END)
				{
					// Move to the end of the track. 
					moveToEnd();
				}
				else
				{
					// Just move to the closest point.
					moveToClosestPoint();
				}
			}
			else
			{
				long distance = GeodeticUtil.getDistance(currentFix, currentNavPoint.getGpsFixData());
				// When inside the arrival radius, the navigator advances with broadcast on. The
				// point just reached goes out as the previous point and the new target as the next
				// point.
				if (distance < ConfigurationManager.arrivalRadius.get())
				{
					SoundGenerator.playLapTone();
					
					moveToNext(true);					
				}
			}
			updateFields();
		}
	}

	/**
	 * Gets called when GPS status is changed.
	 */
	@Override
	public void gpsStatusChange(int status, long fixTime)
	{
		// Do nothing.
	}
}
