/*
 * Checks TileSystem's conversions from latitude and longitude to global pixel and tile coordinates
 * at a zoom level, and its count of quad keys covering a region.
 */
package com.welvavex.mobile.ui.mapping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.ui.Pixel;

@RunWith(RobolectricTestRunner.class)
public class TileSystemTest {

	@Test
	public void findsPixelsTilesAndTileCounts() {
		Pixel montreal = TileSystem.LatLongToPixelXY(45.51, -73.5, 10);
		assertEquals(77551, montreal.x);
		assertEquals(93772, montreal.y);
		// The tile numbers match 256-pixel tiles: 77551 / 256 = 302.9 gives 302, and 93772 / 256 =
		// 366.3 gives 366.
		assertArrayEquals(new int[] { 302, 366 }, TileSystem.PixelXYToTileXY(montreal.x, montreal.y));
		Pixel origin = TileSystem.LatLongToPixelXY(0, 0, 1);
		// At zoom 1 the point 0,0 lies on the corner all four tiles share and falls in tile 1,1.
		assertArrayEquals(new int[] { 1, 1 }, TileSystem.PixelXYToTileXY(origin.x, origin.y));

		// 4 columns (301-304) by 5 rows (364-368)
		assertEquals(20, TileSystem.getQuadKeysForBounds(new GeoRegion(46, -74, 45, -73), 10, null));
		Vector<String> keys = new Vector<String>();
		// At zoom 2 the whole world is 4 × 4 = 16 tiles; passing a vector collects their two-digit
		// keys, while passing null only counts them.
		assertEquals(16, TileSystem.getQuadKeysForBounds(new GeoRegion(85, -180, -85, 179.9), 2, keys));
		assertEquals(16, keys.size());
		assertTrue(keys.contains("00") && keys.contains("33"));
	}
}
