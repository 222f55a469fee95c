/*
 * A registration form that reads three input fields into the shared username, password and
 * emailAddress fields, checks them, and hands a listener to the subclass's startRegistration to
 * send the request. Every edit in any field, and every tap of the register button, reads all three
 * fields again. setupViews must run before setupTextWatcher, because the watcher is attached to
 * the views that setupViews finds.
 */
package com.welvavex.mobile.android.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

/**
 * The registration screen. onCreate sets layoutRes(), calls setupViews and then
 * setupTextWatcher. Registering runs updateValues and checkLoginInput (checkUsername,
 * checkDisplayName, the email address, the password) and then startRegistration. After the account
 * is made the login screen opens with the email address filled in.
 */
public abstract class RegisterActivity extends Activity {

	/**
	 * Checked only after the format test passes, so a long malformed address gets the format
	 * error, not the length error.
	 */
	private static final int MAX_EMAIL_LENGTH = 64;
	private static final int MIN_PASSWORD_LENGTH = 6;

	/** True when a user name was entered. */
	protected boolean hasUsername;
	/**
	 * These stay empty until updateValues first runs. User name and email are trimmed; the
	 * password is not.
	 */
	protected String username = "";
	protected String password = "";
	protected String emailAddress = "";

	private EditText usernameView;
	private EditText passwordView;
	private EditText emailView;
	private Button registerButton;

	protected int layoutRes() {
		return R.layout.register;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutRes());
		setupViews();
		// One watcher is shared by all three fields, so an edit in any of them reads all three
		// again.
		setupTextWatcher(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				updateValues();
			}
		});
	}

	/** Finds the views; may run more than once. */
	protected void setupViews() {
		usernameView = (EditText) findViewById(R.id.edit_username);
		passwordView = (EditText) findViewById(R.id.edit_password);
		emailView = (EditText) findViewById(R.id.edit_email);
		registerButton = (Button) findViewById(R.id.button_register);
		registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				register();
			}
		});
	}

	/**
	 * The view fields are null until setupViews runs, so calling this first throws a
	 * NullPointerException.
	 */
	protected void setupTextWatcher(TextWatcher textWatcher) {
		usernameView.addTextChangedListener(textWatcher);
		passwordView.addTextChangedListener(textWatcher);
		emailView.addTextChangedListener(textWatcher);
	}

	/** Reads the fields. */
	protected void updateValues() {
		username = usernameView.getText().toString().trim();
		hasUsername = username.length() > 0;
		// Left untrimmed, so leading or trailing spaces count toward MIN_PASSWORD_LENGTH.
		password = passwordView.getText().toString();
		emailAddress = emailView.getText().toString().trim();
	}

	protected boolean checkLoginInput() {
		// The && stops at the first failing check, so at most one error toast appears per attempt.
		return checkUsername() && checkDisplayName() && checkEmailAddress() && checkPassword();
	}

	/** A user name is required. */
	protected boolean checkUsername() {
		if (!hasUsername) {
			showToast(getString(R.string.error_username_empty));
			return false;
		}
		return true;
	}

	protected boolean checkDisplayName() {
		return true;
	}

	protected boolean checkEmailAddress() {
		if (!emailAddress.matches("^.+@[^\\.].*\\.[a-z]{2,}$")) {
			showToast(getString(R.string.error_emailAddress));
			return false;
		}
		if (emailAddress.length() > MAX_EMAIL_LENGTH) {
			showToast(String.format(getString(R.string.error_exceeded_length_emailAddress), MAX_EMAIL_LENGTH));
			return false;
		}
		return true;
	}

	protected boolean checkPassword() {
		// For example, "abc12" has length 5, which is less than 6, so it is rejected.
		if (password.length() < MIN_PASSWORD_LENGTH) {
			showToast(String.format(getString(R.string.error_password_length), MIN_PASSWORD_LENGTH));
			return false;
		}
		return true;
	}

	/** Sends the registration request with the given listener. */
	protected abstract void startRegistration(RestAPISuccessFailureListener apiListener);

	protected void register() {
		// The fields are read again here so that the checks see the current text.
		updateValues();
		if (!checkLoginInput()) {
			return;
		}
		// Blocks a second request while one is running. Only the failure path enables the button
		// again; on success the activity finishes.
		registerButton.setEnabled(false);
		startRegistration(new RestAPISuccessFailureListener() {
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				// Posted to the UI thread because the callback shows toasts, starts an activity
				// and changes a view.
				runOnUiThread(new Runnable() {
					public void run() {
						showToast(getString(R.string.registration_success));
						// The email address is passed as the user-name extra, so the login form is
						// filled in with it.
						startActivity(LoginManager.getInstance().getLoginIntent(RegisterActivity.this, false, null)
								.putExtra(LoginManager.EXTRA_USERNAME, emailAddress));
						finish();
					}
				});
			}

			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, final Exception e) {
				runOnUiThread(new Runnable() {
					public void run() {
						showToast(e.getMessage());
						registerButton.setEnabled(true);
					}
				});
			}
		});
	}

	protected void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
}
