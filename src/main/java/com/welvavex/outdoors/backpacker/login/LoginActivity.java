package com.welvavex.outdoors.backpacker.login;

import android.os.Bundle;
import android.text.TextWatcher;
import android.widget.EditText;

import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;

/**
 * Customized GUI for login activity
 * 
 */
public class LoginActivity extends com.welvavex.mobile.android.login.LoginActivity {

	/**
	 * Edit text view for email address
	 */
	private EditText emailView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Looks up emailView. The text watcher and updateValues use this field.
		setupViews();
	}

	@Override
	protected void setupViews() {
		super.setupViews();

		emailView = (EditText) findViewById(R.id.edit_email);
		// Pre-filled from username, which updateValues later fills from this same email field.
		emailView.setText(username);
	}

/**
	 * Add the Text Watcher to the username, password and email address EditText
	 * 
	 * @param textWatcher
	 *            Text watcher
	 */
	@Override
	protected void setupTextWatcher(TextWatcher textWatcher) {
		super.setupTextWatcher(textWatcher);
		emailView.addTextChangedListener(textWatcher);
	}
	
	@Override
	protected void updateCredentials() {
		super.updateCredentials();

		//Write email as default email
		ConfigurationManager.userEmail.set(username);
	}
	
	/**
	 * Check the Login Inputs
	 * 
	 * @return True if successful, false otherwise
	 */
	@Override
	protected boolean checkLoginInput() {
		// Short-circuits, so the email is checked only after the base checks pass, and at most one
		// error toast appears.
		return super.checkLoginInput() && checkEmail() ;
	}
	
	
	/**
	 * Checks the email address
	 * 
	 * @return True if the email address is valid, false otherwise.
	 */
	protected boolean checkEmail() {
		boolean valid = false;
		final String emailRegex = "^.+@[^\\.].*\\.[a-z]{2,}$";
		if (username.matches(emailRegex) == false) {
			showToast(getString(R.string.error_emailAddress));
		} else {
			// Length is checked only after the format check: 64 characters pass, 65 are rejected.
			if(username.length() > 64) {
				showToast(String.format(getString(R.string.error_exceeded_length_emailAddress),64));
			}else {
				valid = true;
			}
		}
		return valid;
	}

	@Override
	protected void updateValues() {
		super.updateValues();
		// username is taken from the email field with surrounding whitespace removed.
		username = emailView.getText().toString().trim();
	}
}
