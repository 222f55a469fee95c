/*
 * Draws a latitude and longitude grid over an osmdroid map and labels each line in the user's
 * chosen coordinate format. The grid step in degrees comes from a per-zoom table. draw finds the
 * coordinate of the view's top-left corner and snaps to the first grid line inside the view. It
 * then walks right and down one step at a time until it reaches the screen edge. The pixel spacing
 * between longitude lines is cached between draws and measured again only when the zoom level
 * changes.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;

import microsoft.mappoint.TileSystem;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class GraticuleOverlay extends Overlay {

	/**
	 * Grid step in degrees, indexed directly by zoom level, so the entries cover zoom 0 to 25.
	 */
	private static double[] coordinateDeltas = {45, 45, 45, 30, 30, 15, 10, 5, 2, 1, .5, .25, .1, .05, .02, .01, .005, .005, .002, .001, .0005, .0002, .0001, .00005, .00002, .00001};
	/**
	 * Pixel distance between adjacent longitude lines at lastZoomLevel; -1 means it has not been
	 * measured yet.
	 */
	private int mSpaceBetweenLongitudeLinesInPixels = -1;
	private int lastZoomLevel; 
	Paint mPaintLine = new Paint();
	Paint mPaintText;


	public GraticuleOverlay(Context context) {
		super(context);

		mPaintLine.setAntiAlias(true);
		mPaintLine.setStyle(Style.STROKE);
		mPaintLine.setStrokeCap(Cap.ROUND);
		mPaintLine.setStrokeJoin(Join.ROUND);
		mPaintLine.setStrokeWidth(2);	

		mPaintLine.setColor(Color.RED);			
		mPaintLine.setShadowLayer(0.1f, 1.2f, 1.2f, Color.WHITE);

		mPaintText = new Paint();
		mPaintText.setAntiAlias(true);
		mPaintText.setStrokeWidth(1);
		mPaintText.setColor(Color.RED);			
		mPaintText.setShadowLayer(0.1f, 1.2f, 1.2f, Color.WHITE);
		mPaintText.setTextSize(12);
		mPaintText.setTypeface(Typeface.DEFAULT);
	}

	@Override
	protected void draw(Canvas c, MapView osmv, boolean shadow) {
		
		Rect viewPort = new Rect();
		
		// Get a Projection object from the mapview
		MapView.Projection pj = osmv.getProjection();
		Rect screenRect = pj.getScreenRect();
		
		int zoomLevel = pj.getZoomLevel();
		
		double coordinateDelta = coordinateDeltas[zoomLevel];
		
		int mWorldSize_2 = (TileSystem.MapSize(zoomLevel)/2);
		
		viewPort.set(pj.getScreenRect());
		// Offsetting by half the world size moves the screen rectangle into TileSystem's pixel
		// space, whose origin is the world's top-left corner.
		viewPort.offset(mWorldSize_2, mWorldSize_2);
		GeoPoint topLeftPoint = TileSystem.PixelXYToLatLong(viewPort.left, viewPort.top, zoomLevel, null);
		
		double topLeftPointLatDegree = topLeftPoint.getLatitudeE6()/1e6;
		double topLeftPointLonDegree = topLeftPoint.getLongitudeE6()/1e6;
		
		float[] mMatrixValues = new float[9];

		Matrix mMatrix = new Matrix();
		c.getMatrix(mMatrix);			
		// Entries 2 and 5 hold the canvas's X and Y translation, which are added by hand when the
		// vertical lines are drawn under the identity cMatrix.
		mMatrix.getValues(mMatrixValues);
		
		Matrix cMatrix = new Matrix();
		
		// draw the vertical lines
		// Step until the longitude line is not below the top left longitude degree 
		double gridLon = topLeftPointLonDegree - (topLeftPointLonDegree % coordinateDelta);
		// Java's % keeps the dividend's sign, so the subtraction snaps toward zero: 7.3 with step
		// 5 gives 5, which is raised here to 10; -7.3 gives -5, which is already east of the
		// corner and stays as is.
		while(gridLon < topLeftPointLonDegree){
			gridLon += coordinateDelta;
		}
		
		GeoPoint firstGeoPoint = new GeoPoint(topLeftPointLatDegree, gridLon);
		Point firstpoint = pj.toMapPixels(firstGeoPoint, null);
		
		// Only update this when the zoom level changes. Measured from longitude 0, so neither
		// point is clipped at 180.
		if(mSpaceBetweenLongitudeLinesInPixels == -1 || lastZoomLevel != pj.getZoomLevel()){
			// Longitude lines are evenly spaced in pixels at a given zoom, so one step measured
			// here serves for the whole screen.
			GeoPoint nextGeoPoint = new GeoPoint(topLeftPointLatDegree, coordinateDelta);
			Point nextPoint = pj.toMapPixels(nextGeoPoint, null);
			mSpaceBetweenLongitudeLinesInPixels = nextPoint.x - pj.toMapPixels(new GeoPoint(topLeftPointLatDegree, 0d), null).x;
		}
		lastZoomLevel = pj.getZoomLevel(); // Update Last Zoom Level
		int i = 0;
		// Each pass draws one meridian and then moves right by the cached spacing; i counts the
		// passes, so each label's longitude is gridLon plus i steps.
		while(firstpoint.x <= screenRect.right){
			// Draw vertical line
			c.save();
			c.setMatrix(cMatrix);
			c.drawLine(firstpoint.x+mMatrixValues[2], screenRect.top+mMatrixValues[5], firstpoint.x+mMatrixValues[2], screenRect.bottom+mMatrixValues[5], mPaintLine);
			c.restore();
			
			// Draw longitude Text Info.
			c.save();
			// The label sits 7 pixels right of the line and 200 above the bottom, rotated 90
			// degrees so it runs along the line.
			c.translate(firstpoint.x + 7 , screenRect.bottom - 200);
			c.rotate(90);
			
			String[] formattedCoord = getFormattedLocationString(new GeodeticCoordinate(0, gridLon + (i * coordinateDelta)));
			String lonString = null;
			// Both two-part and three-part formats keep the longitude second; any other split
			// length draws no label.
			if(formattedCoord.length == 2) {
				lonString = formattedCoord[1];
			}
			else if (formattedCoord.length == 3) {
				lonString = formattedCoord[1];
			}
			
			if (lonString != null)
				c.drawText(lonString, 0, 0, mPaintText);
			c.restore();

			firstpoint.x += mSpaceBetweenLongitudeLinesInPixels;
			i++;
		}
		
		// draw the horizontal lines
		// Step down until the latitude line is not above the top left latitude degree 
		double gridLat = topLeftPointLatDegree - (topLeftPointLatDegree % coordinateDelta);
		// This mirrors the longitude snap: 47.3 with step 5 gives 45, which is kept; -12.3 gives
		// -10, which lies above the corner and is lowered here to -15.
		while (gridLat > topLeftPointLatDegree){
			gridLat -= coordinateDelta;
		}

		while(true){
			GeoPoint geoPoint = new GeoPoint(gridLat, topLeftPointLonDegree);
			Point point = pj.toMapPixels(geoPoint, null);
			// check if its time to stop drawing lines
			if(point.y > screenRect.bottom || gridLat <= -90){
				break;
			}

			// Draw the horizontal line.
			c.drawLine(screenRect.left, point.y, screenRect.right, point.y, mPaintLine);
			
			// Draw the latitude text info.
			String[] formattedCoord = getFormattedLocationString(new GeodeticCoordinate(gridLat, 0));
			String latString = null;
			// Two-part formats put latitude first; with three parts the third entry is used as the
			// latitude label.
			if(formattedCoord.length == 2) {
				latString = formattedCoord[0];
			}
			else if (formattedCoord.length == 3) {
				latString = formattedCoord[2];
			}
			
			if (latString != null)
				c.drawText(latString, screenRect.right- 65, point.y - 7, mPaintText);

			gridLat -= coordinateDelta;
		}
	}
	
	/**
	 * Formats the coordinate with "@@" between its parts and splits on that marker, so callers
	 * pick latitude or longitude by index.
	 */
	private String[] getFormattedLocationString(GeodeticCoordinate coordinate) {
		int preferredFormatId = (int) ConfigurationManager.locationFormat.get();
		if(preferredFormatId != 0 &&
				preferredFormatId != 1 &&
				preferredFormatId != 2 &&
				preferredFormatId != 3) {
			preferredFormatId = 0; // Fall back to the default format for unknown ids.
		}
		return coordinate.formatLocation("@@", preferredFormatId).split("@@");
	}
}
