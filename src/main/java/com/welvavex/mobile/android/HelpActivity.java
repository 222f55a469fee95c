package com.welvavex.mobile.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Help; extra "toolName" names the tool it was opened from. */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.help_title);
		setContentView(text);
	}
}
