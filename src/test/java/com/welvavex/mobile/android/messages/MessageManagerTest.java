package com.welvavex.mobile.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.welvavex.standin.StandInServerRule;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	private final List<Object> results = new ArrayList<Object>();
	/**
	 * Replies arrive on the main looper, so results grows in call order.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			results.add(msg.obj);
		}
	};
	private int broadcasts;

	private void await(int count) throws InterruptedException {
		StandInServerRule.waitFor(() -> results.size() == count);
		// The nth reply's obj must be null.
		assertNull(results.get(count - 1));
	}

	@Test
	public void fetchesReadsAndDeletesMessages() throws Exception {
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				broadcasts++;
			}
		}, new IntentFilter("com.welvavex.mobile.android.BROADCAST_ACTION_NEW_MESSAGES"));
		MessageManager messages = MessageManager.getInstance();
		messages.fetchMessagesFromServer(handler);
		await(1);
		assertEquals(1, broadcasts);
		assertEquals(2, messages.getUnreadMessageCount());
		// Columns are 0 id, 1 subject, 2 sender, 3 time and 4 read flag, with the newest message
		// first.
		Cursor c = messages.getMessageCursor();
		c.moveToFirst();
		assertEquals("Trail conditions", c.getString(1));
		assertEquals("Backpacker Team", c.getString(2));
		assertEquals(1700600000, c.getLong(3));
		assertEquals(0, c.getInt(4));
		int newest = c.getInt(0);
		c.moveToNext();
		int oldest = c.getInt(0);

		messages.markMessageRead(newest, true, handler);
		await(2);
		assertEquals(1, messages.getUnreadMessageCount());
		messages.deleteMessage(oldest, handler);
		await(3);
		// The open cursor does not see the delete until it is requeried.
		c.requery();
		assertEquals(1, c.getCount());
		c.close();

		// the server kept both changes; nothing new came
		messages.fetchMessagesFromServer(handler);
		await(4);
		// The broadcast count stays 1 because the second fetch found nothing new.
		assertEquals(1, broadcasts);
		c = messages.getMessageCursor();
		c.moveToFirst();
		// The read flag set earlier came back from the server as 1.
		assertEquals(1, c.getInt(4));
		assertEquals(1, c.getCount());
		c.close();
	}
}
