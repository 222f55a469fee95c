package com.welvavex.mobile.android.messages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.backpacker.android.MessageListActivity;
import com.welvavex.standin.StandInServerRule;

import java.text.DateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageScreensTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static ListView messageList() throws Exception {
		ListView list = (ListView) Robolectric.setupActivity(MessageListActivity.class).findViewById(R.id.message_list);
		// Rows load asynchronously, so the test polls until both are laid out.
		StandInServerRule.waitFor(() -> list.getChildCount() == 2);
		return list;
	}

	@Test
	public void listShowsMessagesOpensThemAndDeletesAfterThePrompt() throws Exception {
		ListView list = messageList();
		View newest = list.getChildAt(0);
		assertEquals("Trail conditions", text(newest, R.id.SubjectView));
		assertEquals("Backpacker Team", text(newest, R.id.FromView));
		// The stored time is in seconds. It is multiplied by 1000 to milliseconds and then
		// formatted with the default date format.
		assertEquals(DateFormat.getDateInstance().format(new Date(1700600000 * 1000L)), text(newest, R.id.DateView));
		assertEquals(Typeface.BOLD, ((TextView) newest.findViewById(R.id.SubjectView)).getTypeface().getStyle());

		newest.performClick();
		// The row starts the activity through the application context, so it is the application's
		// shadow that records the intent.
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Opening the message marks it read, and unread falls from 2 to 1.
		StandInServerRule.waitFor(() -> MessageManager.getInstance().getUnreadMessageCount() == 1);
		MessageViewActivity view = Robolectric.buildActivity(MessageViewActivity.class, open).setup().get();
		assertEquals("Spring snow lingers above 2,500 m: check conditions before you go.", text(view.findViewById(R.id.util_view), R.id.message_text));

		// The older row's quick action opens a popup whose first entry is delete; the positive
		// button confirms it.
		list.getChildAt(1).findViewById(R.id.QuickActionButton).performClick();
		ViewGroup actions = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		actions.getChildAt(0).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandInServerRule.waitFor(() -> list.getChildCount() == 1);
		assertEquals("Trail conditions", text(list.getChildAt(0), R.id.SubjectView));
	}

	@Test
	public void aRecycledRowOfAReadMessageIsNotBold() throws Exception {
		ListView list = messageList();
		list.getChildAt(0).performClick();
		// the list's own cursor has taken the read flag, not just the database
		StandInServerRule.waitFor(() -> ((Cursor) list.getAdapter().getItem(0)).getInt(4) == 1);
		// row 0 is read now; it gets the view of row 1, still unread
		View recycled = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
		Typeface subject = ((TextView) recycled.findViewById(R.id.SubjectView)).getTypeface();
		// A null typeface counts as normal style.
		assertEquals(Typeface.NORMAL, subject == null ? Typeface.NORMAL : subject.getStyle());
	}
}
