/*
 * Follows a cold start. LauncherActivity starts MainPageActivity, which, on an uninitialised app,
 * starts BackpackerSplashActivity for a result. The splash shows the version and the licence
 * dialog, and the dialog's exit button finishes it with RESULT_CANCELED. That result finishes the
 * main page and leaves the app uninitialised, so the next main page starts the splash again.
 */
package com.welvavex.outdoors.backpacker.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.welvavex.mobile.android.LauncherActivity;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.vending.licensing.dialogs.LVLDialog;
import com.welvavex.standin.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	@Test
	public void launcherOpensTheMainPageWhoseSplashEndsAtTheLicenceDialog() {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Intent main = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MainPageActivity.class.getName(), main.getComponent().getClassName());

		// The main page is built from the launcher's own intent.
		MainPageActivity page = Robolectric.buildActivity(MainPageActivity.class, main).setup().get();
		IntentForResult splash = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(BackpackerSplashActivity.class.getName(), splash.intent.getComponent().getClassName());

		WelvavexBaseApplication app = (WelvavexBaseApplication) RuntimeEnvironment.getApplication();
		assertFalse(app.isInitialized());
		Activity splashScreen = Robolectric.buildActivity(BackpackerSplashActivity.class, splash.intent).setup().get();
		// Idling the main looper runs the splash's posted work, which shows the licence dialog.
		ShadowLooper.idleMainLooper();
		assertEquals("Version 5.6.3", ((TextView) splashScreen.findViewById(R.id.versionInfo)).getText().toString());

		Dialog licence = ShadowDialog.getLatestDialog();
		assertTrue(licence instanceof LVLDialog && licence.isShowing());
		licence.findViewById(com.android.vending.licensing.R.id.exit_button).performClick();
		assertFalse(licence.isShowing());
		assertTrue(splashScreen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(splashScreen).getResultCode());

		// Robolectric delivers no results by itself, so the splash's result code is handed to the
		// main page by hand.
		shadowOf(page).receiveResult(splash.intent, shadowOf(splashScreen).getResultCode(), null);
		assertTrue(page.isFinishing());

		// A refused licence leaves the app uninitialised: the next start checks it again.
		assertFalse(app.isInitialized());
		// The same launch intent is reused to show that a restart goes through the splash again.
		MainPageActivity again = Robolectric.buildActivity(MainPageActivity.class, main).setup().get();
		assertEquals(BackpackerSplashActivity.class.getName(),
				shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
