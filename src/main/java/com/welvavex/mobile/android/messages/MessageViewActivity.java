package com.welvavex.mobile.android.messages;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBaseActivity;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows one message of the local table, found by the _id extra (the message list and the push
 * notification both send it); an unread message is marked read. An unknown id closes the screen.
 */
public class MessageViewActivity extends UtilBaseActivity {

	@Override
	protected String getViewTitle() {
		return getString(R.string.message);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.message_view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int id = getIntent().getIntExtra(BaseColumns._ID, -1);
		MessageManager messageManager = getOutdoorsApplication().getMessageManager();
		Cursor message = messageManager.getMessageCursor();
		while (message.moveToNext() && message.getInt(0) != id) {
		}
		if (message.isAfterLast()) {
			message.close();
			finish();
			return;
		}
		((TextView) findViewById(R.id.message_subject)).setText(message.getString(1));
		((TextView) findViewById(R.id.message_from)).setText(message.isNull(2) ? getString(R.string.message_from) : message.getString(2));
		((TextView) findViewById(R.id.message_date)).setText(DateFormat.getDateInstance().format(new Date(message.getLong(3) * 1000)));
		((TextView) findViewById(R.id.message_text)).setText(message.getString(5));
		if (message.getInt(4) == 0) {
			messageManager.markMessageRead(id, true, new Handler());
		}
		message.close();
	}
}
