/*
 * Draws each route of the trip under the trip's and the route's read locks, projecting every route
 * point to map pixels, joining consecutive points with magenta lines and marking each point with a
 * circle of radius 6. A confirmed single tap is turned into map pixels and tested route by route,
 * first against that route's points and then against its segments; the first hit goes to the
 * listener and consumes the tap. The tap test copies routes and points out from under their locks
 * before any geometry, so the listener is called with no lock held.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.Vector;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws the routes of a trip: their points as circles joined by lines. A tap on a point, or else on
 * a segment between two points, goes to the listener.
 */
public class MapOverlayRoute extends Overlay {

	public interface RoutePointListener {
		void onPointTapped(RoutePoint routePoint, int x, int y);

		void onSegmentTapped(RoutePoint point1, RoutePoint point2, int x, int y, Route route);
	}

	private final Trip trip;
	private final RoutePointListener listener;
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapOverlayRoute(Context context, Trip trip, RoutePointListener listener) {
		super(context);
		this.trip = trip;
		this.listener = listener;
		linePaint.setColor(Color.MAGENTA);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(3);
		pointPaint.setColor(Color.MAGENTA);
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
		// The value readLock returns is handed back to readUnlock in the finally, so the lock is
		// released even if drawing throws.
		int tripHolds = trip.readLock();
		try {
			drawRoutes(canvas, pj);
		} finally {
			trip.readUnlock(tripHolds);
		}
	}

	private void drawRoutes(Canvas canvas, MapView.Projection pj) {
		for (Route route : trip.getRoutes()) {
			int holds = route.readLock();
			try {
				// Reset for each route, so a route's first point gets only a circle and no line
				// ever joins one route's last point to the next route's first.
				Point previous = null;
				for (RoutePoint point : route.getRoutePoints()) {
					Point p = pj.toMapPixels(new GeoPoint(point.getLatitude(), point.getLongitude()), null);
					if (previous != null) {
						canvas.drawLine(previous.x, previous.y, p.x, p.y, linePaint);
					}
					canvas.drawCircle(p.x, p.y, 6, pointPaint);
					previous = p;
				}
			} finally {
				route.readUnlock(holds);
			}
		}
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
		if (listener == null) {
			return false;
		}
		MapView.Projection pj = mapView.getProjection();
		// The tap is moved into map pixels so it compares with toMapPixels results, while x and y
		// stay as the raw event coordinates handed to the listener.
		Point touch = pj.fromMapPixels((int) e.getX(), (int) e.getY(), null);
		int x = (int) e.getX(), y = (int) e.getY();
		Vector<Route> routes;
		int tripHolds = trip.readLock();
		try {
			// Copied under the lock so the hit test below runs unlocked; later changes to the trip
			// do not affect this tap.
			routes = new Vector<Route>(trip.getRoutes());
		} finally {
			trip.readUnlock(tripHolds);
		}
		for (Route route : routes) {
			Vector<RoutePoint> points;
			int holds = route.readLock();
			try {
				points = new Vector<RoutePoint>(route.getRoutePoints());
			} finally {
				route.readUnlock(holds);
			}
			Point[] pixels = new Point[points.size()];
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = pj.toMapPixels(new GeoPoint(points.get(i).getLatitude(), points.get(i).getLongitude()), null);
				// With TOUCH_RADIUS 20, a point 12 px right of and 16 px below the tap lies
				// exactly 20 px away and still counts as a hit.
				if (Math.hypot(pixels[i].x - touch.x, pixels[i].y - touch.y) <= MapOverlayTrip.TOUCH_RADIUS) {
					listener.onPointTapped(points.get(i), x, y);
					return true;
				}
			}
			for (int i = 1; i < pixels.length; i++) {
				// Integer division gives 10 px for segments, half the point radius. Points of a
				// route are tested before its segments, but an earlier route's segment wins over a
				// later route's point.
				if (distanceToSegment(touch, pixels[i - 1], pixels[i]) <= MapOverlayTrip.TOUCH_RADIUS / 2) {
					listener.onSegmentTapped(points.get(i - 1), points.get(i), x, y, route);
					return true;
				}
			}
		}
		return false;
	}

	private static double distanceToSegment(Point p, Point a, Point b) {
		double dx = b.x - a.x, dy = b.y - a.y;
		double lengthSquared = dx * dx + dy * dy;
		// t is the tap's projection onto a to b, clamped to 0..1 so the nearest spot stays on the
		// segment; a zero-length segment uses a. Example: a (0,0), b (10,0), p (15,3) gives t
		// 150/100 = 1.5, clamped to 1, so the distance is hypot(5,3), about 5.83.
		double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / lengthSquared));
		return Math.hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy));
	}
}
