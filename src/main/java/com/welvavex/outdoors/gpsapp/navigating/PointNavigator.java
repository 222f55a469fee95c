/*
 * Watches GPS fixes against a single target, which is either a point of interest or a route point,
 * and keeps the trip display fields up to date. start registers this object with LocationManager
 * and stop removes it. Each fix goes to positionChanged, which stores the fix, measures the
 * distance to the target and updates the arrival state before it refreshes the fields.
 */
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
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.util.SoundGenerator;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

/**
 * Navigator to use when user want to navigate
 * single point.
 */
public class PointNavigator implements LocationListener {
	/**
	 * Becomes true inside the arrival radius and is cleared only beyond radius + 10, so
	 * onPointReached runs once per entry instead of on every fix.
	 */
	private volatile boolean arrived = false;
	
	/**
	 * Typed as Object because either constructor can set it; onPointReached uses instanceof to
	 * choose the navigator type and read the extras.
	 */
	private Object pointToNavigate;
	private GpsFixData gpsFixDataToNavigate;
	private GpsFixData currentFix;
	/**
	 * Set only from accepted fixes in positionChanged, and feeds field 31; it reads 0 until the
	 * first good fix.
	 */
	private double distanceToEnd = 0;

	/**
	 * Context is needed for broadcasting intent.
	 */
	private Context appContext;

	public PointNavigator(Context appContext, final PointOfInterest pointToNavigate) {
		this.pointToNavigate = pointToNavigate;
		this.gpsFixDataToNavigate = GpsFixData.FromGeodeticCoordinate(pointToNavigate);
		this.appContext = appContext;
	}

	public PointNavigator(Context appContext, final RoutePoint pointToNavigate) {
		this.pointToNavigate = pointToNavigate;
		this.gpsFixDataToNavigate = GpsFixData.FromGeodeticCoordinate(pointToNavigate);
		this.appContext = appContext;
	}

	public void start() {
		LocationManager.addListener(this);
	}

	public void stop() {
		LocationManager.removeListener(this);
	}

	/**
	 * Returns 0 before any fix, so field 28 shows zero distance rather than failing.
	 */
	private long getDistance() {
		return currentFix != null ? GeodeticUtil.getDistance(currentFix, gpsFixDataToNavigate) : 0;
	}

	private double getBearing() {
		// -1 marks "no fix yet" and appears in field 30 as "-1.0".
		return currentFix != null ? GeodeticUtil.findTC(currentFix, gpsFixDataToNavigate) : -1;
	}

	public int getHeading() {
		return currentFix != null ? currentFix.getHeading() : 0;
	}

	public Object getCurrentlyNavigatedPoint() {
		return pointToNavigate;
	}

	private String getDirection() {
		return currentFix != null ? GeodeticUtil.findDirectionString(currentFix, gpsFixDataToNavigate) : null;
	}

	public void updateFields() {
		UnitFormatter unitFormatter = new UnitFormatter();
		TripFieldManager.getFieldById(28).setValue(
				unitFormatter.getDistanceValue(getDistance()));
		TripFieldManager.getFieldById(31).setValue(
				unitFormatter.getDistanceValue(distanceToEnd));
		TripFieldManager.getFieldById(30).setValue(String.format("%2.1f", getBearing()));
		// The cast is needed because %f throws IllegalFormatConversionException for an int
		// argument.
		TripFieldManager.getFieldById(33).setValue(String.format("%2.1f", (float) getHeading()));
		TripFieldManager.getFieldById(32).setValue(getLocation());
		final String direction = getDirection();
		if (direction != null) {
			TripFieldManager.getFieldById(29).setValue(direction);
		} else {
			TripFieldManager.getFieldById(29).setValue(TripField.BLANK);
		}
		
	}

	private String getLocation() {
		String result = "";
		if (currentFix != null) {
			result = currentFix.formatLocationWithCurrentLocationFormat();
		}
		return result;
	}

	private void onPointReached() {
		SoundGenerator.playLapTone();
		// The same action name is used by RouteNavigator's finish broadcast, and the
		// navigator-type extra tells receivers which one sent it.
		final Intent it = new Intent("com.welvavex.mobile.android.NAVIGATION_FINISH");
		if (pointToNavigate instanceof PointOfInterest) {
			final PointOfInterest poi = (PointOfInterest)pointToNavigate;
			it.putExtra("EXTRA_NAVIGATOR_TYPE", "NAVIGATOR_TYPE_POINT");
			it.putExtra("extra_previous_point_label", poi.getName());
			it.putExtra("extra_previous_point_lat", poi.getLatitude());
			it.putExtra("extra_previous_point_lon", poi.getLongitude());
		} else if (pointToNavigate instanceof RoutePoint) {
			final RoutePoint rp = (RoutePoint)pointToNavigate;
			it.putExtra("EXTRA_NAVIGATOR_TYPE", "NAVIGATOR_TYPE_ROUTE_POINT");
			it.putExtra("extra_previous_point_label", rp.getName());	
			it.putExtra("extra_previous_point_lat", rp.getLatitude());
			it.putExtra("extra_previous_point_lon", rp.getLongitude());
		}
		
		// Sent with LocalBroadcastManager, so only receivers registered in this app's process get
		// it.
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(it);
	}

	@Override
	public void positionChanged(final GpsFixData position) {
		// Null or BAD_FIX positions leave the stored fix and arrival state unchanged. updateFields
		// still runs, so the fields are redrawn from the last good fix.
		if (position != null && !position.equals(GpsFixData.BAD_FIX)) {
			currentFix = position;
			final long distance = GeodeticUtil.getDistance(currentFix, gpsFixDataToNavigate);
			distanceToEnd = distance;
			// The test is strict: with a radius of 20, a distance of 19 arrives, 25 keeps arrived
			// true, and only 31 or more clears it.
			if (distance < ConfigurationManager.arrivalRadius.get()) {
				if (!arrived) {
					onPointReached();
				}
				arrived = true;
			} else if (distance > (ConfigurationManager.arrivalRadius.get() + 10)) {
				//extra 10 meters will result in being sure that user is no
				//longer in arrival radius.This way extra broadcasts of 
				//point reached can be avoided.
				arrived = false;
			}
		}
		updateFields();
	}

	/**
	 * GPS status changes do not affect point navigation.
	 */
	@Override
	public void gpsStatusChange(int gpsStatus, long waitingUntil) {
	}
}
