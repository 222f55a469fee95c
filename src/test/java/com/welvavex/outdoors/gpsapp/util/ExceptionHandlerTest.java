package com.welvavex.outdoors.gpsapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.welvavex.mobile.debug.LogsDBAdapter;
import com.welvavex.standin.StandInServerRule;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	/**
	 * Opens and closes the adapter on each count, as waitFor calls it repeatedly.
	 */
	private int countLogs(LogsDBAdapter logs) {
		logs.open();
		Cursor cursor = logs.getAllLogs();
		int count = cursor.getCount();
		cursor.close();
		logs.close();
		return count;
	}

	@Test
	public void storesCrashesAndSendsThem() throws Exception {
		final List<Throwable> passedOn = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// the platform's own handler, which the app's passes the crash on to
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
		try {
			ExceptionHandler.getInstance().register();
			// Registering twice must still store one log and pass the crash on once, as the counts
			// of 1 below require.
			ExceptionHandler.getInstance().register();
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("trail lost");
			});
			crashing.start();
			// join lets the crash finish being handled before the count is read.
			crashing.join();
			assertEquals(1, passedOn.size());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}

		LogsDBAdapter logs = new LogsDBAdapter(RuntimeEnvironment.getApplication());
		assertEquals(1, countLogs(logs));
		logs.open();
		assertTrue(logs.hasLogExceptions());
		logs.close();

		ExceptionHandler.getInstance().submitAllLogs(false);
		// Both are awaited: sending reaches the server and also removes the local log.
		StandInServerRule.waitFor(() -> rule.server.getLogs().size() == 1 && countLogs(logs) == 0);
		String sent = rule.server.getLogs().get(0);
		assertTrue(sent, sent.contains("<appName>Backpacker</appName>"));
		assertTrue(sent, sent.contains("java.lang.IllegalStateException: trail lost"));
		assertTrue(sent, sent.contains("<type>1</type><version>5.6.3</version>"));

		// nothing left to send
		ExceptionHandler.getInstance().submitAllLogs(true);
		// With nothing to send there is no condition to wait on, so a fixed pause gives any stray
		// send time to arrive.
		Thread.sleep(500);
		assertEquals(1, rule.server.getLogs().size());
		logs.open();
		assertFalse(logs.hasLogExceptions());
		logs.close();
	}
}
