/*
 * Tests MapPackRegionSelectActivity with the application initialised and external storage reported
 * as mounted. The map-type dialog is opened through mapPackTypeClicked, and an entry is clicked
 * and confirmed. The main looper is then idled so the screen applies the choice to its zoom label
 * and slider. The second test also frames a region on the map and checks the size estimate against
 * the tile count times the per-tile sizes. It then creates the pack with mapPackDoneClicked, waits
 * for its download to end, and opens MapPackReviewActivity on the pack to get a tile without a
 * data connection.
 */
package com.welvavex.outdoors.backpacker.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvavex.mobile.android.OffTheGridMapsActivity;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.map.WelvavexMapType;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.outdoors.backpacker.android.BackpackerApplication;
import com.welvavex.standin.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Region select: a frame on the map, map types and a zoom, a size estimate, then the download. */
@RunWith(RobolectricTestRunner.class)
public class MapPackRegionSelectActivityTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	/**
	 * Draws the map onto a throwaway bitmap of the map's own size.
	 */
	private static void draw(WelvavexMapView map) {
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void publicLandWithTopoKeepsTopoZoomRange() {
		BackpackerApplication app = (BackpackerApplication) RuntimeEnvironment.getApplication();
		app.initialize();
		// a type that packs can't download gets no entry, and a start with no extras opens with no trip
		app.getAvailableMapTypes().add(new WelvavexMapType("Relief", "Relief", 'r', 2, 18, 0));
		// Storage is reported as mounted before the screen is built.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		MapPackRegionSelectActivity select = Robolectric.buildActivity(MapPackRegionSelectActivity.class).setup().get();
		select.mapPackTypeClicked(null);
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		// Relief adds no entry, so the last position of the type list is still the public-land
		// entry.
		int publicLand = types.getListView().getAdapter().getCount() - 1;
		types.getListView().performItemClick(types.getListView().getAdapter().getView(publicLand, null, types.getListView()),
				publicLand, publicLand);
		// Confirming leaves work for the main looper, and idling it applies the choice before the
		// checks run.
		types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// With this choice the test expects zoom 14 both on the label and as the slider's maximum.
		assertEquals("14", ((TextView) select.findViewById(R.id.pack_zoom_level)).getText().toString());
		assertEquals(14, ((SeekBar) select.findViewById(R.id.pack_zoom_slider)).getMax());
	}

	@Test
	public void doneCreatesThePackWhoseTilesTheReviewShowsFromTheCache() throws Exception {
		BackpackerApplication app = (BackpackerApplication) RuntimeEnvironment.getApplication();
		app.initialize();
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		MapPackRegionSelectActivity select = Robolectric.buildActivity(MapPackRegionSelectActivity.class,
				new Intent(app, MapPackRegionSelectActivity.class).putExtra("nextMapSetName", "Map Tiles 1")).setup().get();
		// Runs any work posted while the screen was set up before the map is moved.
		ShadowLooper.idleMainLooper();
		WelvavexMapView map = (WelvavexMapView) select.findViewById(R.id.map_view);
		map.getController().setZoom(13);
		map.getController().setCenter(new GeoPoint(40.02, -105.27));
		draw(map);
		draw(map);
		((SeekBar) select.findViewById(R.id.pack_zoom_slider)).setProgress(11);
		select.mapPackTypeClicked(null);
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		// Ticking entry 1 adds the second map type, so the estimate below adds the per-tile sizes
		// of types 0 and 1.
		types.getListView().performItemClick(types.getListView().getAdapter().getView(1, null, types.getListView()), 1, 1);
		types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals("13", ((TextView) select.findViewById(R.id.pack_zoom_level)).getText().toString());
		// Expected size: the number of tiles covering the frame's corner region at zoom 13, times
		// the summed per-tile sizes of both types, formatted with Formatter.formatShortFileSize as
		// on screen. For example, 100 tiles with sizes 20000 and 15000 give 3500000 bytes.
		int tiles = TileSystem.getQuadKeysForBounds(MapPackManager.geoPointsToRegion(map.getOverlayClipRect().getCornerPoints()), 13, null);
		long bytes = tiles * (MapPackManager.tileSizes.get(app.getAvailableMapTypes().get(0).getId())
				+ MapPackManager.tileSizes.get(app.getAvailableMapTypes().get(1).getId()));
		assertEquals(Formatter.formatShortFileSize(app, bytes), ((TextView) select.findViewById(R.id.pack_size)).getText().toString());

		((EditText) select.findViewById(R.id.pack_title)).setText("Flatirons");
		// Done is expected to start OffTheGridMapsActivity and create the pack.
		select.mapPackDoneClicked(null);
		assertEquals(OffTheGridMapsActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
		final MapPackManager packs = app.getMapPackManager();
		final int[] id = { -1 };
		// The automatic cache set is left out, so the first pack the cursor returns is the new
		// one.
		int automatic = PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_automatic_cache_set_id", -1);
		// Polls until a pack exists and is no longer downloading; the one-element array lets the
		// lambda hand the id out.
		StandInServerRule.waitFor(() -> {
			Cursor c = packs.getMapPacksCursorExcluding(automatic);
			id[0] = c.moveToFirst() ? c.getInt(0) : -1;
			c.close();
			return id[0] != -1 && !packs.downloadingPack(id[0]);
		});

		final WelvavexMapView review = (WelvavexMapView) Robolectric.buildActivity(MapPackReviewActivity.class,
				new Intent(app, MapPackReviewActivity.class).putExtra("extra_pack_id", (long) id[0])).setup().get().findViewById(R.id.map_view);
		// The review map must not use a data connection, so the tile awaited below has to come
		// from what the download stored.
		assertFalse(review.useDataConnection());
		// The tile under the frame's centre at zoom 13, converted from latitude and longitude to
		// pixels and then to tile coordinates.
		int[] xy = TileSystem.PixelXYToTileXY(TileSystem.LatLongToPixelXY(40.02, -105.27, 13).x, TileSystem.LatLongToPixelXY(40.02, -105.27, 13).y);
		StandInServerRule.waitFor(() -> review.getTileProvider().getMapTile(new MapTile(13, xy[0], xy[1])) != null);
	}
}
