/*
 * Checks that zoomToExtents, when called before the map has a size, waits for layout, then picks
 * the highest zoom at which the region fits and centres on it.
 */
package com.welvavex.mobile.android.map;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.welvavex.mobile.geodetic.GeoRegion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelvavexMapViewTest {

	@Test
	public void zoomToExtentsWaitsForLayoutThenShowsTheWholeRegion() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WelvavexMapView map = new WelvavexMapView(activity, null);

		// The call comes before measure and layout, so there is no width yet to fit the region
		// into.
		map.zoomToExtents(new GeoRegion(40.1, -105.1, 40.0, -105.0));
		map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 480, 800);

		// 0.1 degree of longitude is 291 pixels wide at zoom 12 and 582 at 13
		assertEquals(12, map.getZoomLevel());
		IGeoPoint center = map.getMapCenter();
		// The centre is the midpoint of the region, 40.05 and -105.05, within 0.005 degree.
		assertEquals(40.05, center.getLatitudeE6() / 1e6, 0.005);
		assertEquals(-105.05, center.getLongitudeE6() / 1e6, 0.005);
	}
}
