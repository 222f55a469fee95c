/*
 * Draws a fixed crosshair at the centre of the map view and, beside it, the coordinate under that
 * centre in the current location format. The cross is drawn in screen space with only the canvas
 * translation kept, and the text lines are stacked so the block is vertically centred on the
 * cross.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.util.TextUtil;

import java.util.Vector;

import microsoft.mappoint.TileSystem;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MapOverlayCrosshair extends Overlay {

	private Paint mCrosshairPaint;
	private Paint mInfoTextPaint;
	
	public MapOverlayCrosshair(Context ctx) {
		super(ctx);

		mCrosshairPaint = new Paint();
		mCrosshairPaint.setColor(Color.BLACK);
		mCrosshairPaint.setStrokeWidth(2);
		mCrosshairPaint.setStyle(Paint.Style.STROKE);
		mCrosshairPaint.setShadowLayer(0.1f, 1.2f, 1.2f, Color.WHITE);
		
		mInfoTextPaint = new Paint();
		mInfoTextPaint.setColor(Color.BLACK);
		mInfoTextPaint.setStrokeWidth(2);
		mInfoTextPaint.setTextSize(12);
		mInfoTextPaint.setTypeface(Typeface.DEFAULT);
		mInfoTextPaint.setShadowLayer(0.1f, 1.2f, 1.2f, Color.WHITE);
	}

	@Override
	protected void draw(Canvas c, MapView osmv, boolean shadow) {
		MapView.Projection pj = osmv.getProjection();
		Rect r = pj.getScreenRect();
		int iZoomLevel = pj.getZoomLevel();
		
		final int centerY = r.centerY();
		final int centerX = r.centerX();
		
		float[] mMatrixValues = new float[9];

		Matrix mMatrix = new Matrix();
		c.getMatrix(mMatrix);			
		// Values 2 and 5 are the canvas's X and Y translation; the cross is drawn under an
		// identity matrix with these added, giving two 20-pixel strokes centred on the view.
		mMatrix.getValues(mMatrixValues);
		
		// draw the cross hairs
		c.save();
		Matrix cMatrix = new Matrix();
		c.setMatrix(cMatrix);
		c.drawLine(centerX + mMatrixValues[2], centerY - 10 + mMatrixValues[5], centerX + mMatrixValues[2], centerY + 10 + mMatrixValues[5], mCrosshairPaint);
		c.drawLine(centerX - 10 + mMatrixValues[2], centerY + mMatrixValues[5], centerX + 10 + mMatrixValues[2], centerY + mMatrixValues[5], mCrosshairPaint);
		c.restore();    
		
		// Update Text Info
	    int mWorldSize_2 = (TileSystem.MapSize(iZoomLevel)/2);
	    
	    Rect viewPort = new Rect();
		viewPort.set(pj.getScreenRect());
		// Shifting by half the world size puts the screen rectangle into TileSystem's pixel space,
		// so its centre converts to latitude and longitude.
		viewPort.offset(mWorldSize_2, mWorldSize_2);
		GeoPoint centerGeoPoint = TileSystem.PixelXYToLatLong(viewPort.centerX(), viewPort.centerY(), iZoomLevel, null);
		String centerLocationInformation = new GeodeticCoordinate(centerGeoPoint.getLatitudeE6()/1E6, centerGeoPoint.getLongitudeE6()/1E6).formatLocationWithCurrentLocationFormat();
		if (centerLocationInformation != null && centerLocationInformation.length() > 0) 
		{
			Vector<String> strings = TextUtil.split(centerLocationInformation, "\n");
			// Determine how many lines of location information are being drawn for this location format.
			Rect textBounds = new Rect();
			// Line height comes from the bounds of the first line only and is applied to every
			// line.
			mInfoTextPaint.getTextBounds(strings.get(0), 0, strings.get(0).length(), textBounds);
			float lineHeight = textBounds.height();
			float totalTextHeight = lineHeight * strings.size();
			// With three lines of height 10 the block is 30 tall, so the first baseline falls at
			// centerY - 15 and the next two at centerY - 5 and centerY + 5.
			float startHeight = (centerY - (totalTextHeight / 2.0f));
			for(int i=0; i<strings.size(); i++) {
				// Draw this line of text then move the start height to the next line.
				c.drawText(strings.get(i), centerX + 10, startHeight, mInfoTextPaint);
				startHeight += lineHeight;
			}
		}

	}
}
