package com.welvavex.mobile.android.messages;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * One message: extras "subject", "from_name" and "text" (and its id under BaseColumns._ID). The
 * messages issue finishes it.
 */
public class MessageViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getIntent().getStringExtra("subject") + "\n" + getIntent().getStringExtra("from_name") + "\n\n"
				+ getIntent().getStringExtra("text"));
		setContentView(text);
	}
}
