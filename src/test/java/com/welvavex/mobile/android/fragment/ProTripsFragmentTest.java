/*
 * Exercises the find-trips screen against the rule's server: the first page of most recent trips,
 * the next page loaded when the last row is selected, and the switch to most popular. It also
 * covers an error toast with a disabled button when the server cannot be reached. Finally, a
 * screen torn down while its request still hangs must neither crash a thread nor show a toast.
 * Each test initialises the application after setting the server address and waits for the loading
 * box to hide.
 */
package com.welvavex.mobile.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.welvavex.mobile.android.FindTripsActivity;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.standin.NumberedTripProducts;
import com.welvavex.standin.StandInServerRule;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Find trips: the most recent and most popular pro trips, a page more as the list reaches its end. */
@RunWith(RobolectricTestRunner.class)
public class ProTripsFragmentTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	/**
	 * Column 1 of a row's cursor holds the text such as "MostRecent 0".
	 */
	private static String row(ListView list, int position) {
		return ((Cursor) list.getItemAtPosition(position)).getString(1);
	}

	@Test
	public void listsAndPagesTrips() throws Exception {
		// 45 trips are served, so a first page of 30 leaves 15 for the next.
		NumberedTripProducts.serve(rule.server, 45);
		com.welvavex.mobile.android.WelvavexBaseApplication.getInstance().initialize();
		final FindTripsActivity screen = Robolectric.buildActivity(FindTripsActivity.class).setup().get();
		StandInServerRule.waitFor(() -> screen.findViewById(R.id.loadingBox).getVisibility() == View.GONE);
		final ListView list = (ListView) screen.findViewById(android.R.id.list);
		assertEquals(30, list.getCount());
		assertEquals("MostRecent 0", row(list, 0));

		// Selecting the last loaded row asks for the next page, which brings the count to 45.
		list.setSelection(29);
		StandInServerRule.waitFor(() -> list.getAdapter().getCount() == 45);
		assertEquals("MostRecent 44", row(list, 44));

		screen.findViewById(R.id.popular_button).performClick();
		assertEquals("MostPopular 29", row(list, 29));
	}

	@Test
	public void showsErrorWhenServerUnreachable() throws Exception {
		// A loopback address on port 1, which the test expects the request to fail to reach.
		ConfigurationManager.serverUrl.set("127.0.0.1:1");
		com.welvavex.mobile.android.WelvavexBaseApplication.getInstance().initialize();
		final FindTripsActivity screen = Robolectric.buildActivity(FindTripsActivity.class).setup().get();
		StandInServerRule.waitFor(() -> screen.findViewById(R.id.loadingBox).getVisibility() == View.GONE);
		assertEquals("The search found nothing or could not be run.", ShadowToast.getTextOfLatestToast());
		// After the failed search the latest button stays disabled.
		assertFalse(screen.findViewById(R.id.latest_button).isEnabled());
	}

	@Test
	public void leavingBeforeTheRequestFailsShowsAndThrowsNothing() throws Exception {
		// Port 0 picks a free port; the socket never accepts, so a request to it gets no answer.
		ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		ConfigurationManager.serverUrl.set("127.0.0.1:" + silent.getLocalPort());
		com.welvavex.mobile.android.WelvavexBaseApplication.getInstance().initialize();
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions escaping any thread are gathered instead of ending the run.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			// The screen is paused, stopped and destroyed while its request is still waiting.
			Robolectric.buildActivity(FindTripsActivity.class).setup().pause().stop().destroy();
			// Closing the socket makes the waiting request fail now.
			silent.close();
			// Threads whose class is nested in RestAPIMethod are the request threads, so joining
			// them means their failure has already run.
			for (Thread request : Thread.getAllStackTraces().keySet()) {
				if (request.getClass().getEnclosingClass() == RestAPIMethod.class) {
					request.join();
				}
			}
			// Runs anything the failed request posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// The previous handler is put back even if a step above throws.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		assertEquals("[]", crashes.toString());
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
