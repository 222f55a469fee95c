/*
 * Covers the screens that list map packs: MapPackList with its rows, sizes and buttons, and the
 * offline maps home, which lists pack names and lets the pack tool open only after a purchase.
 * manager marks external storage as mounted and initializes the application before returning its
 * MapPackManager; every test calls it or repeats those steps before opening a screen. Lists fill
 * in after setup, so tests poll the adapter with StandInServerRule.waitFor, and started activities
 * are read from the Robolectric shadow rather than launched.
 */
package com.welvavex.mobile.android.map.packs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.mobile.android.OffTheGridMapsActivity;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.inapp.SQLitePurchaseManager;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.outdoors.gpsapp.dao.InAppPurchase;
import com.welvavex.outdoors.backpacker.map.MapPackRegionSelectActivity;
import com.welvavex.standin.StandInServerRule;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapPackListTest {

	/**
	 * Shared with MapPackSummaryTest through a static import.
	 */
	static final GeoPoint[] CORNERS = { new GeoPoint(40.05, -105.3), new GeoPoint(40.05, -105.25),
			new GeoPoint(40.0, -105.25), new GeoPoint(40.0, -105.3) };

	@Rule
	public StandInServerRule server = new StandInServerRule();

	/** The app as the splash hands it over, with external storage mounted as on a device with its card in. */
	static MapPackManager manager() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		OutdoorsApplication app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		// initialize runs before getMapPackManager, the same order the two-thread test uses.
		app.initialize();
		return app.getMapPackManager();
	}

	@Test
	public void listShowsPacksWithStateAndSizesAndAddOpensRegionSelect() throws Exception {
		int id = manager().createMapPack("Boulder", -1, CORNERS, new char[] { 't' }, new int[] { 10 }, new int[] { 11 });
		// The pack's tile count for type t over zooms 10 and 11, shown in the row summary below.
		int total = manager().getTileCountByType(id, 't');
		MapPackList list = Robolectric.buildActivity(MapPackList.class).setup().get();
		ListView packs = (ListView) list.findViewById(R.id.cache_map_tiles_list);
		// The list fills in after setup, so the test waits for the adapter and its single row.
		StandInServerRule.waitFor(() -> packs.getAdapter() != null && packs.getAdapter().getCount() == 1);

		android.view.View row = packs.getAdapter().getView(0, null, packs);
		assertEquals("Boulder", ((TextView) row.findViewById(R.id.cache_tile_name)).getText().toString());
		// Nothing is downloaded yet, so the row reads 0 of the total.
		assertEquals("0 of " + total + " - ", ((TextView) row.findViewById(R.id.cache_tile_summary)).getText().toString());
		assertEquals("0 B", ((TextView) list.findViewById(R.id.automatic_cache_size)).getText().toString());
		// With no tiles on disk, both the automatic cache size and the map tile total read 0 B.
		assertEquals("Map tiles 0 B", ((TextView) list.findViewById(R.id.mem_used_map_tiles)).getText().toString());

		// Tapping a row opens the download summary, with the pack's id as an extra.
		row.performClick();
		Intent summary = shadowOf(list).getNextStartedActivity();
		assertEquals(MapPackDownloadSummary.class.getName(), summary.getComponent().getClassName());
		assertEquals(id, summary.getIntExtra("extra_pack_id", -1));

		list.findViewById(R.id.button2).performClick();
		Intent add = shadowOf(list).getNextStartedActivity();
		assertEquals(MapPackRegionSelectActivity.class.getName(), add.getComponent().getClassName());
		// The add button proposes the next default name, here Map Tiles 2.
		assertEquals("Map Tiles 2", add.getStringExtra("nextMapSetName"));
	}

	@Test
	public void aListLeftBeforeItsLoadEndsLeavesNoReceiverBehind() throws Exception {
		manager();
		// The screen is stopped before its list loads, and waiting lets the load finish after the
		// stop; the check after destroy asserts that no pack-added receiver is still registered.
		ActivityController<MapPackList> screen = Robolectric.buildActivity(MapPackList.class).create().start().stop();
		ListView packs = (ListView) screen.get().findViewById(R.id.cache_map_tiles_list);
		StandInServerRule.waitFor(() -> packs.getAdapter() != null);
		screen.destroy();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("com.welvavex.mobile.android.map.packs.MAPPACK_ADDED")));
	}

	@Test
	public void theAppAskedForItsPackManagerOnTwoThreadsAtOnceMakesOneAutomaticPack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final OutdoorsApplication app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		app.initialize();
		// Two threads ask for the pack manager at once; the home list then shows no rows, so no
		// pack beyond the automatic one, which the list leaves out, was made.
		Thread download = new Thread(() -> app.getMapPackManager());
		download.start();
		app.getMapPackManager();
		download.join();
		OffTheGridMapsActivity home = Robolectric.buildActivity(OffTheGridMapsActivity.class).setup().get();
		assertEquals(0, ((ListView) home.findViewById(R.id.pack_names_list)).getAdapter().getCount());
	}

	@Test
	public void offlineMapsHomeListsPacksAndOpensTheToolOnlyWithMapCaching() {
		manager().createMapPack("Boulder", -1, CORNERS, new char[] { 't' }, new int[] { 10 }, new int[] { 10 });
		OffTheGridMapsActivity home = Robolectric.buildActivity(OffTheGridMapsActivity.class).setup().get();
		ListView names = (ListView) home.findViewById(R.id.pack_names_list);
		assertEquals(1, names.getAdapter().getCount());
		assertEquals("Boulder", names.getAdapter().getItem(0));

		// Without the offline maps purchase, the button opens a prompt under request code 93
		// instead of the tool.
		home.findViewById(R.id.button1).performClick();
		ShadowActivity.IntentForResult prompt = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(93, prompt.requestCode);
		assertEquals(AlertDialogActivity.class.getName(), prompt.intent.getComponent().getClassName());

		// Test code pays for offline maps: the only way the purchase is ever in force here.
		SQLitePurchaseManager.getInstance().savePurchases(-1,
				Arrays.asList(new InAppPurchase(998, "OfflineMaps", "Offline maps", System.currentTimeMillis(), 0)));
		// Once the purchase is saved, the same button opens MapPackList.
		home.findViewById(R.id.button1).performClick();
		assertEquals(MapPackList.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
