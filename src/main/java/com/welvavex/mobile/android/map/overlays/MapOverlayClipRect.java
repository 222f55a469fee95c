package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.welvavex.mobile.geodetic.GeoRegion;

import java.util.Arrays;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * The region a map pack will cover: a frame over the middle of the map (a sixth of the view left
 * free on each side) that follows scrolling and zooming. The listener hears when its corners move.
 * Set to a region (a map pack's), the frame stays on it.
 */
public class MapOverlayClipRect extends Overlay {

	public interface ClipRectUpdateListener {
		void clipRectUpdated(GeoPoint[] fourCorners);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ClipRectUpdateListener listener;
	private GeoPoint[] cornerPoints;
	private boolean fixed;

	public MapOverlayClipRect(Context context) {
		super(context);
		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
	}

	public void setClipRectUpdateListener(ClipRectUpdateListener listener) {
		this.listener = listener;
	}

	public void setRegion(GeoRegion r) {
		fixed = true;
		cornerPoints = new GeoPoint[] { new GeoPoint(r.getNorth(), r.getWest()), new GeoPoint(r.getNorth(), r.getEast()),
				new GeoPoint(r.getSouth(), r.getEast()), new GeoPoint(r.getSouth(), r.getWest()) };
	}

	/** North-west, north-east, south-east and south-west corner; null until the map is drawn. */
	public GeoPoint[] getCornerPoints() {
		return cornerPoints;
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		MapView.Projection pj = mapView.getProjection();
		if (fixed) {
			android.graphics.Point nw = pj.toMapPixels(cornerPoints[0], null), se = pj.toMapPixels(cornerPoints[2], null);
			canvas.drawRect(nw.x, nw.y, se.x, se.y, paint);
			return;
		}
		Rect screen = pj.getScreenRect();
		int dx = screen.width() / 6, dy = screen.height() / 6;
		canvas.drawRect(screen.left + dx, screen.top + dy, screen.right - dx, screen.bottom - dy, paint);

		int w = mapView.getWidth(), h = mapView.getHeight();
		GeoPoint[] corners = new GeoPoint[] { (GeoPoint) pj.fromPixels(dx, dy), (GeoPoint) pj.fromPixels(w - dx, dy),
				(GeoPoint) pj.fromPixels(w - dx, h - dy), (GeoPoint) pj.fromPixels(dx, h - dy) };
		if (!Arrays.equals(corners, cornerPoints)) {
			cornerPoints = corners;
			if (listener != null) {
				listener.clipRectUpdated(corners);
			}
		}
	}
}
