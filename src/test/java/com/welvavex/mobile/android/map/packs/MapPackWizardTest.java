package com.welvavex.mobile.android.map.packs;

import static com.welvavex.mobile.android.map.packs.MapPackListTest.CORNERS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.standin.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapPackWizardTest {

	@Rule
	public StandInServerRule server = new StandInServerRule();

	private final MapPackManager manager = MapPackListTest.manager();

	/**
	 * Walks every row of the packs cursor, with -1 as the excluded id. It keeps the id in column 0
	 * of the last row whose column 1 equals the name. When no row matches it returns -1, and the
	 * waits and the final assert depend on that.
	 */
	private int packId(String name) {
		Cursor c = manager.getMapPacksCursorExcluding(-1);
		int id = -1;
		while (c.moveToNext()) {
			id = name.equals(c.getString(1)) ? c.getInt(0) : id;
		}
		c.close();
		return id;
	}

	/** {tiles downloaded, tiles in all} */
	private int[] downloaded(int id) {
		// Only the first row is read: column 0 holds the downloaded count and column 1 the total.
		Cursor c = manager.getPackDetailsCursor(id);
		c.moveToFirst();
		int[] d = { c.getInt(0), c.getInt(1) };
		c.close();
		return d;
	}

	@Test
	public void wizardSavesOrDownloadsThePackAndRefusesOneOverTheCap() throws Exception {
		Bundle criteria = new Bundle();
		criteria.putParcelableArray("bounding_rect_corners", CORNERS);
		MapPackEditMapTypes types = Robolectric.buildActivity(MapPackEditMapTypes.class, new Intent()
				.putExtra("nextMapSetName", "Map Tiles 1").putExtra("extra_mapset_criteria", criteria)).setup().get();
		((CheckBox) types.findViewById(R.id.checkbox_topo)).setChecked(true);
		// Under Robolectric the click only records the next intent, so the zoom screen below is
		// built from it by hand.
		types.findViewById(R.id.button4).performClick();

		MapPackEditMapZoomLevels zoom = Robolectric.buildActivity(MapPackEditMapZoomLevels.class,
				shadowOf(types).getNextStartedActivity()).setup().get();
		// min above topo's lowest zoom, then max dragged to the bar's start: max stops there and min follows
		SeekBar min = (SeekBar) zoom.findViewById(R.id.seekBarMin);
		SeekBar max = (SeekBar) zoom.findViewById(R.id.seekBarMax);
		min.setProgress(12);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same time stamp make a tap at x 0, the bar's left edge, at half
		// its height.
		max.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, max.getHeight() / 2, 0));
		max.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, max.getHeight() / 2, 0));
		assertEquals(9, max.getProgress());
		assertEquals(9, min.getProgress());
		((SeekBar) zoom.findViewById(R.id.seekBarMin)).setProgress(10);
		((SeekBar) zoom.findViewById(R.id.seekBarMax)).setProgress(11);
		zoom.findViewById(R.id.button4).performClick();
		// chosen is the bundle held in summaryIntent's extras. The later puts on chosen therefore
		// reach every summary screen built from summaryIntent.
		Intent summaryIntent = shadowOf(zoom).getNextStartedActivity();
		Bundle chosen = summaryIntent.getBundleExtra("extra_mapset_criteria");
		assertArrayEquals(new char[] { 't' }, chosen.getCharArray("map_types"));
		assertArrayEquals(new int[] { 10 }, chosen.getIntArray("min_zoom_levels"));
		assertArrayEquals(new int[] { 11 }, chosen.getIntArray("max_zoom_levels"));

		MapPackEditSummary summary = Robolectric.buildActivity(MapPackEditSummary.class, summaryIntent).setup().get();
		// button2 is not visible at once, so the test polls until it is shown and only then clicks
		// it.
		StandInServerRule.waitFor(() -> summary.findViewById(R.id.button2).isShown());
		summary.findViewById(R.id.button2).performClick();
		StandInServerRule.waitFor(() -> packId("Map Tiles 1") != -1);
		assertEquals(MapPackList.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
		// A saved pack holds no tiles yet: 0 are downloaded out of the topo tile count the manager
		// reports for it.
		assertArrayEquals(new int[] { 0, manager.getTileCountByType(packId("Map Tiles 1"), 't') }, downloaded(packId("Map Tiles 1")));

		chosen.putString("map_set_name", "Map Tiles 2");
		MapPackEditSummary download = Robolectric.buildActivity(MapPackEditSummary.class, summaryIntent).setup().get();
		StandInServerRule.waitFor(() -> download.findViewById(R.id.button3).isShown());
		download.findViewById(R.id.button3).performClick();
		// The test waits for the row to exist and also for its download to end, so the counts read
		// next are final.
		StandInServerRule.waitFor(() -> packId("Map Tiles 2") != -1 && !manager.downloadingPack(packId("Map Tiles 2")));
		int[] fetched = downloaded(packId("Map Tiles 2"));
		// After a download every tile of the pack is present: the downloaded count equals the
		// total.
		assertEquals(fetched[1], fetched[0]);

		// Zooms 2 to 20 over the same corners exceed the cap. The summary shows the size-limit
		// toast with "200 MB" filled in, and no row named "Too big" is written.
		chosen.putIntArray("min_zoom_levels", new int[] { 2 });
		chosen.putIntArray("max_zoom_levels", new int[] { 20 });
		chosen.putString("map_set_name", "Too big");
		MapPackEditSummary big = Robolectric.buildActivity(MapPackEditSummary.class, summaryIntent).setup().get();
		StandInServerRule.waitFor(() -> big.findViewById(R.id.button3).isShown());
		big.findViewById(R.id.button3).performClick();
		assertEquals(summary.getString(R.string.map_pack_size_limit_exceeded_msg, "200 MB"), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, packId("Too big"));
	}
}
