/*
 * Checks that drawing the grid overlay ends near the edges of the world: beyond the map's southern
 * limit, and just west of the 180 degree meridian. Each draw runs on its own daemon thread joined
 * with a five-second timeout, so a draw that never returns fails the test instead of hanging it.
 */
package com.welvavex.mobile.android.map.overlays;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.standin.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GraticuleOverlayTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	@Test
	public void gridEndsAtTheWorldsEdge() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final WelvavexMapView map = new WelvavexMapView(activity, null);
		map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 480, 800);
		map.getController().setZoom(12);
		// At zoom 12 a centre at -85.05 latitude puts the lower half of the 800-pixel view past
		// the projection's southern edge.
		map.getController().setCenter(new GeoPoint(-85.05, 7.0));
		final GraticuleOverlay grid = new GraticuleOverlay(activity);
		final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		map.draw(canvas);

		// below the world's edge the lines of 0.1 degree never meet -90 exactly
		Thread drawing = new Thread(() -> grid.draw(canvas, map, false));
		// As a daemon the thread cannot keep the JVM running if the draw loops.
		drawing.setDaemon(true);
		drawing.start();
		drawing.join(5000);
		// A thread still alive after the join means the draw never returned.
		assertFalse(drawing.isAlive());

		// the left edge lies within 0.1 degree of 180, so the line after the first is beyond it
		map.getController().setCenter(new GeoPoint(45.0, 179.99));
		map.draw(canvas);
		final GraticuleOverlay east = new GraticuleOverlay(activity);
		drawing = new Thread(() -> east.draw(canvas, map, false));
		drawing.setDaemon(true);
		drawing.start();
		drawing.join(5000);
		assertFalse(drawing.isAlive());
	}
}
