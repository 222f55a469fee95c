/*
 * Drives the pack summary screens end to end. The complete summary renames, purges, refetches and
 * deletes a pack; the download summary pauses and resumes; the automatic tiles summary reports
 * sizes and trims to a new limit; and the review screen opens help, overlay settings and a trip.
 * Each test works on the MapPackManager the field takes from MapPackListTest.manager. open starts
 * a summary with the pack's id and name and waits until button4 shows, while confirm and answer
 * play the user on the screens started for a result, passing results back through the shadow's
 * receiveResult.
 */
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvavex.mobile.android.HelpActivity;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.dialogs.DialogEditItem;
import com.welvavex.mobile.android.dialogs.DialogMapOverlayPack;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.map.overlays.MapOverlayTrip;
import com.welvavex.mobile.android.map.WelvavexTileWriter;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.android.MyTripsActivityTest;
import com.welvavex.outdoors.backpacker.dialogs.DialogPickTripList;
import com.welvavex.outdoors.backpacker.map.MapPackReviewActivity;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.standin.StandInServerRule;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapPackSummaryTest {

	@Rule
	public StandInServerRule server = new StandInServerRule();

	/**
	 * JUnit makes a new instance for each test, so this setup runs before every test.
	 */
	private final MapPackManager manager = MapPackListTest.manager();

	/**
	 * Column 0 is tiles held and column 1 tiles covered.
	 */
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
		// The bar buttons show only once the summary has loaded the pack.
		StandInServerRule.waitFor(() -> summary.findViewById(R.id.button4).getVisibility() == View.VISIBLE);
		return summary;
	}

	/** Clicks the bar button and answers the prompt it opens with yes. */
	private void confirm(Activity summary, int button) {
		summary.findViewById(button).performClick();
		ShadowActivity.IntentForResult prompt = shadowOf(summary).getNextStartedActivityForResult();
		assertEquals(AlertDialogActivity.class.getName(), prompt.intent.getComponent().getClassName());
		// Result code 2 is taken as yes; the prompt's own intent is passed back with it.
		shadowOf(summary).receiveResult(prompt.intent, 2, null);
	}

	@Test
	public void completeSummaryRenamesUpdatesPurgesAndDeletes() throws Exception {
		// A type t pack from zoom 10 to 12, fully downloaded before the summary opens.
		final int id = manager.getMapPack("Boulder", -1, CORNERS, new char[] { 't' }, new int[] { 10 }, new int[] { 12 });
		StandInServerRule.waitFor(() -> !manager.downloadingPack(id));
		final int total = details(id)[1];
		MapPackCompleteSummary summary = open(MapPackCompleteSummary.class, id);

		summary.findViewById(R.id.complete_nameTxt).performClick();
		ShadowActivity.IntentForResult rename = shadowOf(summary).getNextStartedActivityForResult();
		assertEquals(DialogEditItem.class.getName(), rename.intent.getComponent().getClassName());
		// The rename dialog returns the new name under itemValue; column 1 of the pack row then
		// holds it.
		shadowOf(summary).receiveResult(rename.intent, 2, new Intent().putExtra("itemValue", "Flatirons"));
		Cursor c = manager.getMapPacksCursor(new Vector<Integer>(Arrays.asList(id)));
		c.moveToFirst();
		assertEquals("Flatirons", c.getString(1));
		c.close();

		// button3 purges: the count drops to 0 and the summary closes, so each later step opens a
		// new summary.
		confirm(summary, R.id.button3);
		StandInServerRule.waitFor(() -> details(id)[0] == 0 && summary.isFinishing());
		// button2 fetches the tiles again, until the count is back to the full total.
		confirm(open(MapPackCompleteSummary.class, id), R.id.button2);
		StandInServerRule.waitFor(() -> details(id)[0] == total && !manager.downloadingPack(id));
		// On a complete pack, button4 deletes it, and no row is left for its id.
		confirm(open(MapPackCompleteSummary.class, id), R.id.button4);
		StandInServerRule.waitFor(() -> manager.getMapPacksCursor(new Vector<Integer>(Arrays.asList(id))).getCount() == 0);
	}

	@Test
	public void aSummaryStartedWithoutAPackCloses() {
		// Without a pack id extra, the summary finishes at once.
		assertTrue(Robolectric.buildActivity(MapPackDownloadSummary.class).setup().get().isFinishing());
	}

	@Test
	public void downloadSummaryPausesAndResumes() throws Exception {
		// Type a from zoom 12 to 16 covers enough tiles that the download is not done when it is
		// paused below.
		final int id = manager.createMapPack("Boulder", -1, CORNERS, new char[] { 'a' }, new int[] { 12 }, new int[] { 16 });
		MapPackDownloadSummary summary = open(MapPackDownloadSummary.class, id);
		TextView text = (TextView) summary.findViewById(R.id.summaryTxt);
		manager.getMapPack(id, "Boulder", false, false);
		// While downloading, the summary shows an estimated size, which must equal
		// getPackSizeEstimate for the covered tile count.
		StandInServerRule.waitFor(() -> text.getText().toString().endsWith("(estimated)"));
		long estimate = manager.getPackSizeEstimate(details(id)[1], new char[] { 'a' });
		assertTrue(text.getText().toString().endsWith(Formatter.formatShortFileSize(summary, estimate) + "  (estimated)"));

		// On the download summary button4 pauses: the text then ends with (partial), and fewer
		// tiles are held than covered.
		summary.findViewById(R.id.button4).performClick();
		StandInServerRule.waitFor(() -> !manager.downloadingPack(id) && text.getText().toString().endsWith("(partial)"));
		final int[] paused = details(id);
		assertTrue(paused[0] < paused[1]);

		// button2 resumes and closes the summary, while the download goes on and the held count
		// rises past the paused one.
		summary.findViewById(R.id.button2).performClick();
		assertTrue(summary.isFinishing());
		StandInServerRule.waitFor(() -> details(id)[0] > paused[0]);
		// Cancelling stops the download before the test ends.
		manager.cancelDownload(id);
	}

	@Test
	public void automaticCacheShowsSizesByTypeTrimsToANewLimitAndPurges() throws Exception {
		File tiles = WelvavexTileWriter.getTileDirectory(RuntimeEnvironment.getApplication());
		// Writes three 1,000,000-byte files, each modified a minute after the one before, so the a
		// tile is the oldest.
		long time = 1000000000000L;
		for (String path : new String[] { "welvavex-a/10/1/1", "welvavex-t/10/1/1", "welvavex-t/10/1/2" }) {
			File file = new File(tiles, path + ".png.tile");
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), new byte[1000000]);
			file.setLastModified(time += 60000);
		}
		// The automatic tiles summary is opened for the id stored in preferences for the automatic
		// set.
		int autoId = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getInt("pref_automatic_cache_set_id", -1);
		MapPackAutomaticTilesSummary summary = Robolectric.buildActivity(MapPackAutomaticTilesSummary.class,
				new Intent().putExtra("extra_pack_id", autoId)).setup().get();
		StandInServerRule.waitFor(() -> summary.findViewById(R.id.button3).getVisibility() == View.VISIBLE);
		// The t row sums the two t files to 2,000,000 bytes, and the total sums all three to
		// 3,000,000.
		assertEquals(Formatter.formatShortFileSize(summary, 2000000), text(summary, R.id.automatic_topoKbTv));
		assertEquals("Total size: " + Formatter.formatShortFileSize(summary, 3000000), text(summary, R.id.automatic_totalSizeTv));

		summary.findViewById(R.id.automatic_tableLayout2).performClick();
		ShadowActivity.IntentForResult limit = shadowOf(summary).getNextStartedActivityForResult();
		// 4097 MB is over the 4096 MB maximum, so a toast rejects it.
		shadowOf(summary).receiveResult(limit.intent, 2, new Intent().putExtra("itemValue", "4097"));
		assertEquals("The cache size must be between 1 MB and 4096 MB.", ShadowToast.getTextOfLatestToast());
		shadowOf(summary).receiveResult(limit.intent, 2, new Intent().putExtra("itemValue", "2"));
		// 2 MB is 2,097,152 bytes; 3,000,000 bytes exceed that, so trimming removes the oldest
		// file, the a tile, and leaves 2,000,000.
		assertEquals(2 * 1048576L, (long) ConfigurationManager.Maps.mapCacheSize.get());
		assertEquals("2", text(summary, R.id.automatic_cachedTilesCntEt));
		StandInServerRule.waitFor(() -> manager.getUsedSpace() == 2000000);
		assertFalse(new File(tiles, "welvavex-a/10/1/1.png.tile").exists());

		// button3 asks before purging; after yes, the automatic cache holds nothing.
		confirm(summary, R.id.button3);
		StandInServerRule.waitFor(() -> manager.getUsedSpace() == 0);
	}

	@Test
	public void reviewButtonsOpenThePackHelpTheOverlaySettingsAndATrip() throws Exception {
		// A saved trip with a point inside the pack's corners, for the trip picker to list.
		Trip ridge = MyTripsActivityTest.saveTrip("Ridge", 2000000000000L, -1);
		ridge.getPoints().add(new PointOfInterest(40.02, -105.27, 1700));
		TripManager.getInstance().saveTrip(ridge);
		int id = manager.createMapPack("Boulder", -1, CORNERS, new char[] { 't' }, new int[] { 10 }, new int[] { 11 });
		MapPackDownloadSummary summary = open(MapPackDownloadSummary.class, id);
		// button1 opens the review screen, which is built here from the intent the summary
		// started.
		summary.findViewById(R.id.button1).performClick();
		MapPackReviewActivity review = Robolectric.buildActivity(MapPackReviewActivity.class,
				shadowOf(summary).getNextStartedActivity()).setup().get();
		WelvavexMapView map = (WelvavexMapView) review.findViewById(R.id.map_view);

		review.findViewById(R.id.button1).performClick();
		Activity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(review).getNextStartedActivity()).setup().get();
		ScrollView page = (ScrollView) ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		// The help screen's first view shows the map pack help text.
		assertEquals(help.getString(R.string.help_mappacks), ((TextView) page.getChildAt(0)).getText().toString());

		// The review map starts with one tiles overlay; clearing the first overlay check in the
		// dialog, opened under request code 9, removes it.
		assertEquals(1, count(map, TilesOverlay.class));
		DialogMapOverlayPack layers = (DialogMapOverlayPack) answer(review, R.id.button2, DialogMapOverlayPack.class, 9);
		((CheckBox) ((LinearLayout) layers.findViewById(R.id.overlay_checks)).getChildAt(0)).setChecked(false);
		layers.findViewById(R.id.left_button).performClick();
		shadowOf(review).receiveResult(layers.getIntent(), shadowOf(layers).getResultCode(), null);
		assertEquals(0, count(map, TilesOverlay.class));

		// The trip picker opens under request code 45; picking the first trip and passing its
		// result back adds one trip overlay.
		DialogPickTripList pick = (DialogPickTripList) answer(review, R.id.button3, DialogPickTripList.class, 45);
		android.widget.ListView trips = (android.widget.ListView) pick.findViewById(R.id.trip_list_container);
		trips.getAdapter().getView(0, null, trips).performClick();
		StandInServerRule.waitFor(pick::isFinishing);
		shadowOf(review).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		assertEquals(1, count(map, MapOverlayTrip.class));
	}

	/** Clicks the review's bar button and opens the screen it asks a result of. */
	private static Activity answer(Activity review, int button, Class<? extends Activity> screen, int request) {
		// The click must start the given screen for a result under the expected request code; that
		// same intent is then used to build the screen.
		review.findViewById(button).performClick();
		ShadowActivity.IntentForResult next = shadowOf(review).getNextStartedActivityForResult();
		assertEquals(screen.getName(), next.intent.getComponent().getClassName());
		assertEquals(request, next.requestCode);
		return Robolectric.buildActivity(screen, next.intent).setup().get();
	}

	/**
	 * Counts the map's overlays that are instances of the type, subclasses included.
	 */
	private static int count(WelvavexMapView map, Class<? extends Overlay> type) {
		int n = 0;
		for (Overlay overlay : map.getOverlays()) {
			n += type.isInstance(overlay) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Reads a text view's current text as a plain string.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
