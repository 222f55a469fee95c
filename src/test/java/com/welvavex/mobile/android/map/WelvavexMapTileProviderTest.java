/*
 * Checks that the tile provider fetches tiles from the server into the on-disk cache, and that the
 * cache drops its oldest file once a new tile would take it past the configured size.
 */
package com.welvavex.mobile.android.map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.standin.StandInServerRule;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelvavexMapTileProviderTest {

	@Rule
	public StandInServerRule server = new StandInServerRule();

	@Test
	public void tilesComeFromTheServerIntoTheCacheWhichKeepsToItsSize() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		WelvavexMapTileSource source = new WelvavexMapTileSource(WelvavexMapType.getDefaultMapType(), context);
		final WelvavexMapTileProvider provider = new WelvavexMapTileProvider(context, source, true);
		File folder = WelvavexTileWriter.getTileDirectory(context);

		final MapTile first = new MapTile(5, 6, 12);
		StandInServerRule.waitFor(() -> provider.getMapTile(first) != null);
		File firstFile = WelvavexTileWriter.getTileFile(folder, source, first);
		// The path is built from the type folder, then the zoom, x and y of MapTile(5, 6, 12).
		assertTrue(firstFile.getPath().endsWith("welvavex-t/5/6/12.png.tile"));
		assertTrue(firstFile.exists());

		// room for one tile only: the older one goes when the next arrives
		ConfigurationManager.Maps.mapCacheSize.set(firstFile.length() + 10);
		// Backdating the first file by a minute makes it the older one, and so the one removed
		// when the second tile arrives.
		firstFile.setLastModified(System.currentTimeMillis() - 60000);
		final MapTile second = new MapTile(5, 7, 12);
		StandInServerRule.waitFor(() -> provider.getMapTile(second) != null);
		assertTrue(WelvavexTileWriter.getTileFile(folder, source, second).exists());
		assertFalse(firstFile.exists());
		provider.detach();
	}
}
