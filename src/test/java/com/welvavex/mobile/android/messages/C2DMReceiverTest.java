package com.welvavex.mobile.android.messages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.standin.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class C2DMReceiverTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	@Test
	public void aPushedMessageIsFetchedNotifiedAndOpened() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The returned id serves both as the broadcast's messageId extra and as the notification
		// id read later.
		int id = rule.server.addMessage(1700700000, "Ranger Station", "Fire ban", "No campfires until further notice.");
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("messageId", Integer.toString(id))
				.putExtra("type", "OpenMessage").putExtra("subject", "Fire ban"));
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		StandInServerRule.waitFor(() -> notifications.size() == 1);
		// The unread count includes the pushed message along with those the server already held.
		assertEquals(3, MessageManager.getInstance().getUnreadMessageCount());

		Notification notification = notifications.getNotification(id);
		// contentIntent is a PendingIntent; its shadow yields the intent it wraps.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		MessageViewActivity view = Robolectric.buildActivity(MessageViewActivity.class, open).setup().get();
		assertEquals("Fire ban", ((TextView) view.findViewById(R.id.message_subject)).getText().toString());
		// Showing the message marks it read, so unread falls from 3 to 2.
		StandInServerRule.waitFor(() -> MessageManager.getInstance().getUnreadMessageCount() == 2);
	}
}
