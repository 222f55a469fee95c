/*
 * Draws each track of a trip as one Path, in the color given to the constructor, while holding the
 * trip's read lock. Positions without position data, or of pause type, lift the pen, so the next
 * valid position starts a new subpath instead of a line across the gap. A confirmed tap is tested
 * against every position that has data, track by track, and the first one within TOUCH_RADIUS map
 * pixels goes to the handler and consumes the tap.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;

import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/** Draws the tracks of a trip as lines; a tap near a recorded position reports it. */
public class MapOverlayTrip extends Overlay {

	public interface TrackTappedHandler {
		void onTrackTapped(GpsPosition position, int x, int y, Track track);
	}

	/** How far from a position, in pixels, a tap still hits it. */
	static final int TOUCH_RADIUS = 20;

	private final Trip trip;
	private final TrackTappedHandler handler;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapOverlayTrip(Context context, Trip trip, int color, TrackTappedHandler handler) {
		super(context);
		this.trip = trip;
		this.handler = handler;
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
	}

	public Trip getTrip() {
		return trip;
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		MapView.Projection pj = mapView.getProjection();
		// One Point is reused: toMapPixels writes each projection into it instead of allocating a
		// new one per position.
		Point p = new Point();
		int holds = trip.readLock();
		try {
			for (Track track : trip.getTracks()) {
				Path path = new Path();
				boolean penDown = false;
				for (GpsPosition position : track.getPositions()) {
					// Lifting the pen here makes the next drawable position a moveTo, so pauses
					// and gaps in the fix data leave breaks in the line.
					if (!position.hasPositionData() || position.getType() == GpsPosition.TYPE_PAUSE) {
						penDown = false;
						continue;
					}
					GpsFixData fix = position.getGpsFixData();
					pj.toMapPixels(new GeoPoint(fix.getLatitude(), fix.getLongitude()), p);
					if (penDown) {
						path.lineTo(p.x, p.y);
					} else {
						path.moveTo(p.x, p.y);
						penDown = true;
					}
				}
				// A track with no drawable positions gives an empty path, which draws nothing.
				canvas.drawPath(path, paint);
			}
		} finally {
			trip.readUnlock(holds);
		}
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
		if (handler == null) {
			return false;
		}
		MapView.Projection pj = mapView.getProjection();
		Point touch = pj.fromMapPixels((int) e.getX(), (int) e.getY(), null);
		Point p = new Point();
		// Unlike MapOverlayRoute, the handler is called while this read lock is still held; the
		// finally releases it after the return.
		int holds = trip.readLock();
		try {
			for (Track track : trip.getTracks()) {
				for (GpsPosition position : track.getPositions()) {
					// Only positions with data are tested, and pause positions are not skipped
					// here, so a pause that has a fix can be tapped though it is not drawn.
					if (position.hasPositionData()) {
						GpsFixData fix = position.getGpsFixData();
						pj.toMapPixels(new GeoPoint(fix.getLatitude(), fix.getLongitude()), p);
						if (Math.hypot(p.x - touch.x, p.y - touch.y) <= TOUCH_RADIUS) {
							handler.onTrackTapped(position, (int) e.getX(), (int) e.getY(), track);
							return true;
						}
					}
				}
			}
		} finally {
			trip.readUnlock(holds);
		}
		return false;
	}
}
