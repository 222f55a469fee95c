package com.welvavex.mobile.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Help for the tool named by extra "toolName" (its name without spaces, e.g. "ActiveTrip"): the
 * string help_ + that name in lower case, or the general help when there is none.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String toolName = getIntent().getStringExtra("toolName");
		int text = toolName == null ? 0
				: getResources().getIdentifier("help_" + toolName.toLowerCase(), "string", getPackageName());
		setTitle(R.string.help_title);
		TextView view = new TextView(this);
		view.setPadding(16, 16, 16, 16);
		view.setText(text != 0 ? text : R.string.help_general);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(view);
		setContentView(scroll);
	}
}
