package com.welvavex.outdoors.backpacker.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.standin.StandInServerRule;
import com.welvavex.standin.WebServiceStandIn.Account;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterBPActivityTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	/**
	 * Rebuilt for the second attempt; fillIn always works on the current screen.
	 */
	private RegisterBPActivity activity;

	/**
	 * Fills address, password and display name, then clicks register.
	 */
	private void fillIn(String email, String password, String displayName) {
		((EditText) activity.findViewById(R.id.edit_email)).setText(email);
		((EditText) activity.findViewById(R.id.edit_password)).setText(password);
		((EditText) activity.findViewById(R.id.edit_username)).setText(displayName);
		activity.findViewById(R.id.button_register).performClick();
	}

	@Test
	public void registersAnAccountAfterCheckingTheInput() throws Exception {
		// opened as the settings screen does, through LoginManager.register
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// register is expected to start the registration screen from the caller, and both screens
		// below are built from that same intent.
		LoginManager.getInstance().register(caller);
		Intent register = shadowOf(caller).getNextStartedActivity();
		activity = Robolectric.buildActivity(RegisterBPActivity.class, register).setup().get();

		fillIn("hiker.example.com", "secret1", "Hiker1");
		assertEquals(activity.getString(R.string.error_emailAddress), ShadowToast.getTextOfLatestToast());
		fillIn("hiker@example.com", "secret1", "a_b");
		// a_b has three characters, so only the underscore breaks the rule quoted in the toast.
		assertEquals("The display name must be 3 to 64 letters or digits.", ShadowToast.getTextOfLatestToast());
		// Neither refused attempt reached the server.
		assertNull(rule.server.getAccount("hiker@example.com"));

		((CheckBox) activity.findViewById(R.id.bpNewsletterCheckbox)).setChecked(true);
		// The address is padded with spaces; the account is stored under the trimmed address, and
		// that address is what is handed to LoginActivity.
		fillIn(" hiker@example.com ", "secret1", "Hiker1");
		StandInServerRule.waitFor(() -> activity.isFinishing());
		Account account = rule.server.getAccount("hiker@example.com");
		assertEquals("Hiker1", account.username);
		assertEquals("secret1", account.password);
		assertTrue(account.newsletter);
		// the preselected third entry is sent as code 3
		assertEquals("3", account.stateOrRegionCode);
		assertEquals(activity.getString(R.string.registration_success), ShadowToast.getTextOfLatestToast());
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("hiker@example.com", login.getStringExtra("username"));

		// a second account with that address is refused with the server's message
		activity = Robolectric.buildActivity(RegisterBPActivity.class, register).setup().get();
		// An empty display name gets past the screen's checks here, because the refusal comes from
		// the server's already-exists message, which the test waits for.
		fillIn("hiker@example.com", "other12", "");
		StandInServerRule.waitFor(() -> ShadowToast.getTextOfLatestToast().contains("already exists"));
		// The stored password is still the first one, so the refused registration changed nothing.
		assertEquals("secret1", rule.server.getAccount("hiker@example.com").password);
	}
}
