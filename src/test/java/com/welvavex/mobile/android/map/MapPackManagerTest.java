/*
 * Drives MapPackManager through estimating, creating, downloading, purging and deleting packs, and
 * through trimming the automatic tile cache, all over one small box of four corners. Downloads
 * finish off the test thread, so each waits by polling downloadingPack. details reads a pack's row
 * as three numbers that the tests compare with the tile counts and byte totals the manager reports
 * through its other methods. Broadcasts are read back from the Robolectric application shadow.
 */
package com.welvavex.mobile.android.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.standin.StandInServerRule;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapPackManagerTest {

	@Rule
	public StandInServerRule server = new StandInServerRule();

	/**
	 * The corners run north-west, north-east, south-east, south-west, a box 0.05 degrees on each
	 * side.
	 */
	private static final GeoPoint[] CORNERS = { new GeoPoint(40.05, -105.3), new GeoPoint(40.05, -105.25),
			new GeoPoint(40.0, -105.25), new GeoPoint(40.0, -105.3) };

	private Context context;
	private MapPackManager manager;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		manager = new MapPackManager(context);
	}

	/**
	 * The checks treat column 0 as tiles held, column 1 as tiles covered and column 2 as bytes: a
	 * new pack reads 0 and its estimate, and a finished one has equal counts.
	 */
	private int[] details(int packId) {
		Cursor c = manager.getPackDetailsCursor(packId);
		assertTrue(c.moveToFirst());
		int[] d = { c.getInt(0), c.getInt(1), c.getInt(2) };
		c.close();
		return d;
	}

	private int download(char type, int maxZoom) throws Exception {
		// One map type from zoom 10 to maxZoom, with -1 in the slot where the trip test passes a
		// trip id.
		final int id = manager.getMapPack("Pack", -1, CORNERS, new char[] { type }, new int[] { 10 }, new int[] { maxZoom });
		StandInServerRule.waitFor(() -> !manager.downloadingPack(id));
		return id;
	}

	@Test
	public void packHoldsTheTilesTheEstimateCountsAndTheReviewFrameShowsItsRegion() {
		GeoRegion region = MapPackManager.geoPointsToRegion(CORNERS);
		// Sums the quad keys for each zoom from 10 to 13 for type t, then adds zoom 12 once more
		// for type a, matching the types, min and max arrays below.
		int expected = 0;
		for (int z = 10; z <= 13; z++) {
			expected += TileSystem.getQuadKeysForBounds(region, z, null);
		}
		expected += TileSystem.getQuadKeysForBounds(region, 12, null);
		char[] types = { 't', 'a' };
		int[] min = { 10, 12 }, max = { 13, 12 };
		long[] estimate = manager.getEstimatedTileCountAndSize(CORNERS, types, min, max);
		int id = manager.createMapPack("Boulder", -1, CORNERS, types, min, max);

		// estimate[0] is the tile count and estimate[1] the bytes, at 16000 bytes per t tile and
		// 22000 per a tile.
		assertEquals(expected, estimate[0]);
		assertEquals(estimate[0], details(id)[1]);
		assertEquals(0, details(id)[0]);
		assertEquals(manager.getTileCountByType(id, 't') * 16000L + manager.getTileCountByType(id, 'a') * 22000L, estimate[1]);
		assertArrayEquals(new char[] { 't', 'a' }, manager.getMapTypes(id));
		assertArrayEquals(new int[] { 10, 13 }, manager.getZoomLevelRange(id, 't'));
		// Excluding the automatic cache set leaves only the pack just made.
		Cursor list = manager.getMapPacksCursorExcluding(
				android.preference.PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_automatic_cache_set_id", -1));
		assertEquals(1, list.getCount());
		list.close();

		WelvavexMapView map = new WelvavexMapView(Robolectric.buildActivity(Activity.class).setup().get(), null);
		GeoPoint centre = new GeoPoint(0, 0);
		// The call writes the pack's centre into the given point: 40.025 midway between 40.0 and
		// 40.05, and -105.275 midway between -105.3 and -105.25, in millionths of a degree.
		map.setupClipRectOverlay(true, id, centre);
		assertEquals(40025000, centre.getLatitudeE6());
		assertEquals(-105275000, centre.getLongitudeE6());
		assertEquals(CORNERS[2], map.getOverlayClipRect().getCornerPoints()[2]);
	}

	@Test
	public void downloadFetchesTheTilesIntoTheCacheTheMapReadsOffline() throws Exception {
		int id = download('t', 13);

		int[] d = details(id);
		// After the download every covered tile is held, and the pack's bytes equal the space used
		// by the other tile sets.
		assertEquals(d[1], d[0]);
		assertEquals(manager.getUsedSpaceForOtherTileSets(), d[2]);
		// For zooms 10 to 13 the manager reports 12 as the middle level.
		assertEquals(12, manager.getMidZoomLevel(id, 't'));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		// The last broadcast is the update for this pack, carrying its id as a long extra.
		assertEquals("com.welvavex.mobile.android.map.packs.MAPPACK_UPDATED", last.getAction());
		assertEquals((long) id, last.getLongExtra("extra_pack_id", -1));

		final WelvavexMapTileProvider provider = new WelvavexMapTileProvider(context,
				new WelvavexMapTileSource(WelvavexMapType.getDefaultMapType(), context), false);
		// The zoom-13 tile holding a point inside the box; the provider must produce it, so the
		// downloaded tiles are ones the map can read.
		int[] xy = TileSystem.PixelXYToTileXY(TileSystem.LatLongToPixelXY(40.02, -105.27, 13).x,
				TileSystem.LatLongToPixelXY(40.02, -105.27, 13).y);
		final MapTile tile = new MapTile(13, xy[0], xy[1]);
		StandInServerRule.waitFor(() -> provider.getMapTile(tile) != null);
		provider.detach();
	}

	@Test
	public void aTripsPackStaysInTheDownloadQueueFromItsMakingToItsDownload() throws Exception {
		final List<Boolean> queued = new Vector<Boolean>();
		final MapPackManager[] packs = new MapPackManager[1];
		// notes at each broadcast whether the trip counts as queued: the pack is ADDED, then UPDATED
		packs[0] = new MapPackManager(new ContextWrapper(context) {
			@Override
			public void sendBroadcast(Intent intent) {
				queued.add(packs[0].tripInDownloadQueue(7));
				super.sendBroadcast(intent);
			}
		});
		final int id = packs[0].getMapPack("Trip", 7, CORNERS, new char[] { 't' }, new int[] { 10 }, new int[] { 10 });
		// Both the broadcast on adding and the one on updating must already see the trip as
		// queued.
		assertTrue(queued.get(0) && queued.get(1));
		StandInServerRule.waitFor(() -> !packs[0].downloadingPack(id));
	}

	@Test
	public void purgeAndDeleteSpareTilesAnotherPackHolds() throws Exception {
		// Both packs cover the same box, and the big one goes one zoom further, so it also holds
		// every tile of the small one.
		int small = download('t', 11);
		int big = download('t', 12);
		long bigBytes = details(big)[2];

		// Purging drops the big pack's count to 0, yet the used bytes equal the small pack's:
		// tiles the small pack holds stay on disk.
		manager.deleteTileFilesFromPack(big, true);
		assertEquals(0, details(big)[0]);
		assertEquals(details(small)[2], manager.getUsedSpaceForOtherTileSets());

		// Fetching the big pack again restores its full byte count.
		manager.getMapPack(big, "", false, true);
		final int id = big;
		StandInServerRule.waitFor(() -> !manager.downloadingPack(id));
		assertEquals(bigBytes, details(big)[2]);
		// Deleting the small pack leaves the big pack's bytes as the used space, since the shared
		// tiles belong to it too.
		manager.deleteMapPack(small);
		assertFalse(manager.getPackDetailsCursor(small).moveToFirst());
		assertEquals(bigBytes, manager.getUsedSpaceForOtherTileSets());
	}

	@Test
	public void automaticCacheTrimsToTheNewLimitAndSparesPacks() throws Exception {
		// The pack's bytes are kept so the last check can show that trimming and clearing the
		// automatic cache left them alone.
		download('t', 10);
		long packBytes = manager.getUsedSpaceForOtherTileSets();
		File folder = WelvavexTileWriter.getTileDirectory(context);
		// Writes four 1000-byte automatic-cache tiles: three of type t and one of type a.
		for (int i = 0; i < 4; i++) {
			File file = WelvavexTileWriter.getTileFile(folder, i < 3 ? 't' : 'a', i, 0, 2);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(new byte[1000]);
			out.close();
		}
		assertEquals(Long.valueOf(3000), manager.getSizesOfAllAutomaticTiles(-1).get('t'));
		// getUsedSpace counts only these files, 4000 bytes, and not the pack's tiles.
		assertEquals(4000, manager.getUsedSpace());

		// A 2500-byte limit can't hold three 1000-byte files, so trimming leaves two, 2000 bytes.
		ConfigurationManager.Maps.mapCacheSize.set(2500L);
		new WelvavexTileWriter(context, null).onMaxAllowedSpaceUpdated();
		assertEquals(2000, manager.getUsedSpace());
		manager.clearAutomaticCache();
		assertEquals(0, manager.getUsedSpace());
		assertEquals(packBytes, manager.getUsedSpaceForOtherTileSets());
	}
}
