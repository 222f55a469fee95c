/*
 * Opens the help screen the way a tool frame does, passing the active trip tool's name with its
 * spaces removed as the toolName extra. It expects the active trip help text.
 */
package com.welvavex.mobile.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	@Test
	public void showsTheHelpOfTheToolItWasOpenedFrom() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class);
		// As the tool frame sends it: the tool's name without spaces.
		intent.putExtra("toolName", RuntimeEnvironment.getApplication().getString(R.string.tool_active_trip).replace(" ", ""));
		Activity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		// The content view's first child is a scroll view, and that view's first child holds the
		// help text.
		ScrollView content = (ScrollView) ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(help.getString(R.string.help_activetrip), ((TextView) content.getChildAt(0)).getText().toString());
	}
}
