package com.welvavex.mobile.android.map.packs;

import static com.welvavex.mobile.android.map.packs.MapPackListTest.CORNERS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.dialogs.DialogEditItem;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.map.WelvavexTileWriter;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.standin.StandInServerRule;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapPackSummaryTest {

	@Rule
	public StandInServerRule server = new StandInServerRule();

	private final MapPackManager manager = MapPackListTest.manager();

	private int[] details(int id) {
		Cursor c = manager.getPackDetailsCursor(id);
		c.moveToFirst();
		int[] d = { c.getInt(0), c.getInt(1) };
		c.close();
		return d;
	}

	private <T extends Activity> T open(Class<T> screen, int id) throws Exception {
		T summary = Robolectric.buildActivity(screen, new Intent().putExtra("extra_pack_id", id)
				.putExtra("extra_pack_name", "Boulder")).setup().get();
		StandInServerRule.waitFor(() -> summary.findViewById(R.id.button4).getVisibility() == View.VISIBLE);
		return summary;
	}

	/** Clicks the bar button and answers the prompt it opens with yes. */
	private void confirm(Activity summary, int button) {
		summary.findViewById(button).performClick();
		ShadowActivity.IntentForResult prompt = shadowOf(summary).getNextStartedActivityForResult();
		assertEquals(AlertDialogActivity.class.getName(), prompt.intent.getComponent().getClassName());
		shadowOf(summary).receiveResult(prompt.intent, 2, null);
	}

	@Test
	public void completeSummaryRenamesUpdatesPurgesAndDeletes() throws Exception {
		final int id = manager.getMapPack("Boulder", -1, CORNERS, new char[] { 't' }, new int[] { 10 }, new int[] { 12 });
		StandInServerRule.waitFor(() -> !manager.downloadingPack(id));
		final int total = details(id)[1];
		MapPackCompleteSummary summary = open(MapPackCompleteSummary.class, id);

		summary.findViewById(R.id.complete_nameTxt).performClick();
		ShadowActivity.IntentForResult rename = shadowOf(summary).getNextStartedActivityForResult();
		assertEquals(DialogEditItem.class.getName(), rename.intent.getComponent().getClassName());
		shadowOf(summary).receiveResult(rename.intent, 2, new Intent().putExtra("itemValue", "Flatirons"));
		Cursor c = manager.getMapPacksCursor(new Vector<Integer>(Arrays.asList(id)));
		c.moveToFirst();
		assertEquals("Flatirons", c.getString(1));
		c.close();

		confirm(summary, R.id.button3);
		StandInServerRule.waitFor(() -> details(id)[0] == 0 && summary.isFinishing());
		confirm(open(MapPackCompleteSummary.class, id), R.id.button2);
		StandInServerRule.waitFor(() -> details(id)[0] == total && !manager.downloadingPack(id));
		confirm(open(MapPackCompleteSummary.class, id), R.id.button4);
		StandInServerRule.waitFor(() -> manager.getMapPacksCursor(new Vector<Integer>(Arrays.asList(id))).getCount() == 0);
	}

	@Test
	public void downloadSummaryPausesAndResumes() throws Exception {
		final int id = manager.createMapPack("Boulder", -1, CORNERS, new char[] { 'a' }, new int[] { 12 }, new int[] { 16 });
		MapPackDownloadSummary summary = open(MapPackDownloadSummary.class, id);
		TextView text = (TextView) summary.findViewById(R.id.summaryTxt);
		manager.getMapPack(id, "Boulder", false, false);
		StandInServerRule.waitFor(() -> text.getText().toString().endsWith("(estimated)"));
		long estimate = manager.getPackSizeEstimate(details(id)[1], new char[] { 'a' });
		assertTrue(text.getText().toString().endsWith(Formatter.formatShortFileSize(summary, estimate) + "  (estimated)"));

		summary.findViewById(R.id.button4).performClick();
		StandInServerRule.waitFor(() -> !manager.downloadingPack(id) && text.getText().toString().endsWith("(partial)"));
		final int[] paused = details(id);
		assertTrue(paused[0] < paused[1]);

		summary.findViewById(R.id.button2).performClick();
		assertTrue(summary.isFinishing());
		StandInServerRule.waitFor(() -> details(id)[0] > paused[0]);
		manager.cancelDownload(id);
	}

	@Test
	public void automaticCacheShowsSizesByTypeTrimsToANewLimitAndPurges() throws Exception {
		File tiles = WelvavexTileWriter.getTileDirectory(RuntimeEnvironment.getApplication());
		long time = 1000000000000L;
		for (String path : new String[] { "welvavex-a/10/1/1", "welvavex-t/10/1/1", "welvavex-t/10/1/2" }) {
			File file = new File(tiles, path + ".png.tile");
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), new byte[1000000]);
			file.setLastModified(time += 60000);
		}
		int autoId = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getInt("pref_automatic_cache_set_id", -1);
		MapPackAutomaticTilesSummary summary = Robolectric.buildActivity(MapPackAutomaticTilesSummary.class,
				new Intent().putExtra("extra_pack_id", autoId)).setup().get();
		StandInServerRule.waitFor(() -> summary.findViewById(R.id.button3).getVisibility() == View.VISIBLE);
		assertEquals(Formatter.formatShortFileSize(summary, 2000000), text(summary, R.id.automatic_topoKbTv));
		assertEquals("Total size: " + Formatter.formatShortFileSize(summary, 3000000), text(summary, R.id.automatic_totalSizeTv));

		summary.findViewById(R.id.automatic_tableLayout2).performClick();
		ShadowActivity.IntentForResult limit = shadowOf(summary).getNextStartedActivityForResult();
		shadowOf(summary).receiveResult(limit.intent, 2, new Intent().putExtra("itemValue", "2"));
		assertEquals(2 * 1048576L, (long) ConfigurationManager.Maps.mapCacheSize.get());
		assertEquals("2", text(summary, R.id.automatic_cachedTilesCntEt));
		StandInServerRule.waitFor(() -> manager.getUsedSpace() == 2000000);
		assertFalse(new File(tiles, "welvavex-a/10/1/1.png.tile").exists());

		confirm(summary, R.id.button3);
		StandInServerRule.waitFor(() -> manager.getUsedSpace() == 0);
	}

	@Test
	public void aCacheLimitOutOfRangeIsRefusedWithTheRangeInWords() throws Exception {
		int autoId = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getInt("pref_automatic_cache_set_id", -1);
		MapPackAutomaticTilesSummary summary = Robolectric.buildActivity(MapPackAutomaticTilesSummary.class,
				new Intent().putExtra("extra_pack_id", autoId)).setup().get();
		summary.findViewById(R.id.automatic_tableLayout2).performClick();
		ShadowActivity.IntentForResult limit = shadowOf(summary).getNextStartedActivityForResult();
		shadowOf(summary).receiveResult(limit.intent, 2, new Intent().putExtra("itemValue", "4097"));
		assertEquals("The cache size must be between 1 MB and 4096 MB.", ShadowToast.getTextOfLatestToast());
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
