package com.welvavex.mobile.android.map.packs;

import static com.welvavex.mobile.android.map.packs.MapPackListTest.CORNERS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.dialogs.DialogEditItem;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.standin.StandInServerRule;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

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

		summary.findViewById(R.id.button4).performClick();
		StandInServerRule.waitFor(() -> !manager.downloadingPack(id) && text.getText().toString().endsWith("(partial)"));
		final int[] paused = details(id);
		assertTrue(paused[0] < paused[1]);

		summary.findViewById(R.id.button2).performClick();
		assertTrue(summary.isFinishing());
		StandInServerRule.waitFor(() -> details(id)[0] > paused[0]);
		manager.cancelDownload(id);
	}
}
