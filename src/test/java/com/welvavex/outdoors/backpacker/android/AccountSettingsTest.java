/*
 * Drives the account entries of SettingsActivity against the server run by StandInServerRule,
 * calling each preference's click and change listeners directly instead of through its view. The
 * first test walks one user from logged out to logged in and back. The register and login entries
 * start their screens, and a bad activation code ends in a toast. After TestLogin and
 * app.initialize, it covers the social-network switches, the Twitter setup, clearing the tile
 * cache and logging out through a confirm dialog. The second test logs in through LoginActivity
 * and checks that Twitter becomes switchable; change and summary come from SettingsActivityTest.
 */
package com.welvavex.outdoors.backpacker.android;

import static com.welvavex.outdoors.backpacker.android.SettingsActivityTest.change;
import static com.welvavex.outdoors.backpacker.android.SettingsActivityTest.summary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;

import com.welvavex.mobile.android.EditTwitterPreference;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.map.WelvavexTileWriter;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.login.LoginActivity;
import com.welvavex.outdoors.backpacker.login.RegisterBPActivity;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUserBP;
import com.welvavex.standin.StandInServerRule;
import com.welvavex.standin.TestLogin;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	/**
	 * Calls the listener the screen registered on this preference, so no view is needed; a key not
	 * on the screen, or a preference with no click listener, ends in a NullPointerException.
	 */
	private static void click(PreferenceActivity screen, String key) {
		Preference pref = screen.findPreference(key);
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
	}

	/**
	 * Takes the next started activity off Robolectric's queue, so successive calls see successive
	 * starts in order; with nothing started the chained calls throw.
	 */
	private static String started(Activity screen) {
		return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void accountEntriesOpenTheirScreensAndAskTheServer() throws Exception {
		ConfigurationManager.twitterSetup.set(false);
		OutdoorsApplication app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(screen, "register");
		assertEquals(RegisterBPActivity.class.getName(), started(screen));
		// The activation code is checked by the server asynchronously, so the toast is waited for
		// rather than read at once.
		change(screen, "activate", "ab12");
		StandInServerRule.waitFor(() -> "This activation code is not valid.".equals(ShadowToast.getTextOfLatestToast()));
		click(screen, "login");
		assertEquals(LoginActivity.class.getName(), started(screen));
		// The settings screen finishes when it opens login, which is why a new SettingsActivity is
		// built after logging in.
		assertTrue(screen.isFinishing());

		TestLogin.logIn("hiker@example.com");
		app.initialize();
		// The account screen is built only after the app reports its social networks updated, so
		// its switches and summaries reflect that state.
		StandInServerRule.waitFor(app::socialNetworksUpdated);
		SettingsActivity account = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("Logged in as hiker@example.com", summary(account, "login"));
		// The listener answers false, so the framework keeps no new value and the summaries still
		// read off.
		assertFalse(change(account, "facebook_checkbox", true));
		assertEquals("Facebook: off", summary(account, "facebook_checkbox"));
		assertFalse(change(account, "youtube_accnts", account.getString(R.string.add_an_existing_youtube_accnt)));
		assertEquals("YouTube: off", summary(account, "youtube_accnts"));

		// The Twitter entry starts EditTwitterPreference for a result. The test runs that screen
		// with the same intent, connects with typed credentials, waits for it to finish, then
		// hands RESULT_OK back by hand, since Robolectric delivers no results itself.
		click(account, "twitter_checkbox");
		IntentForResult twitter = shadowOf(account).getNextStartedActivityForResult();
		Activity setup = Robolectric.buildActivity(EditTwitterPreference.class, twitter.intent).setup().get();
		((EditText) setup.findViewById(R.id.twitter_username)).setText("hiker");
		((EditText) setup.findViewById(R.id.twitter_password)).setText("pw");
		((EditTwitterPreference) setup).connectClicked(null);
		StandInServerRule.waitFor(setup::isFinishing);
		shadowOf(account).receiveResult(twitter.intent, Activity.RESULT_OK, null);
		assertEquals("Twitter: on", summary(account, "twitter_checkbox"));

		// A tile file under the tile directory gives the cache clear something to delete;
		// createNewFile is false if the file already exists, failing the test.
		File tile = new File(WelvavexTileWriter.getTileDirectory(app), "t/3/1/2.tile");
		tile.getParentFile().mkdirs();
		assertTrue(tile.createNewFile());
		// Before external storage is marked mounted, the clear is refused with a toast; after
		// mounting, the second click deletes the tile asynchronously, hence the wait.
		click(account, "cacheClear");
		assertEquals("No SD card is available.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(account, "cacheClear");
		StandInServerRule.waitFor(() -> !tile.exists());

		// While logged in, the login entry starts a confirm dialog for a result; result code 2
		// from it is what the test follows to the logout it then waits for.
		click(account, "login");
		IntentForResult confirm = shadowOf(account).getNextStartedActivityForResult();
		assertEquals(AlertDialogActivity.class.getName(), confirm.intent.getComponent().getClassName());
		shadowOf(account).receiveResult(confirm.intent, 2, new Intent());
		StandInServerRule.waitFor(() -> !LoginManager.getInstance().isUserLoggedIn());
		StandInServerRule.waitFor(() -> "Not logged in".equals(summary(account, "login")));
	}

	@Test
	public void loggingInFromSettingsBringsTheSettingsBackWithTwitterEnabled() throws Exception {
		// Registers the account on the server first, so the login below has credentials to accept.
		new RegisterUserBP(null, "", "secret1", "hiker@example.com", false).execute(false);
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(screen, "login");
		Activity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		((EditText) login.findViewById(R.id.edit_email)).setText("hiker@example.com");
		((EditText) login.findViewById(R.id.edit_password)).setText("secret1");
		// After the click the test waits for LoginActivity to finish; the screen it starts next
		// must be SettingsActivity again.
		login.findViewById(R.id.button_login).performClick();
		StandInServerRule.waitFor(login::isFinishing);
		assertEquals(SettingsActivity.class.getName(), started(login));
		// the app asks the server for the social networks after the login: Twitter can be switched on
		StandInServerRule.waitFor(((OutdoorsApplication) RuntimeEnvironment.getApplication())::socialNetworksUpdated);
		// A fresh screen is built after the update so it reads the new social-network state.
		assertTrue(Robolectric.buildActivity(SettingsActivity.class).setup().get().findPreference("twitter_checkbox").isEnabled());
	}
}
