/*
 * Collects the password from its field, while the user name comes from an intent extra or a
 * subclass. The login button stays enabled only while both are non-empty. A tap sends the
 * auth-token request. Request callbacks are posted to the UI thread. Success hands the result to
 * LoginManager and may reopen the caller, while closing the screen without success reports the
 * login as abandoned.
 */
package com.welvavex.mobile.android.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.GetLoginAuthToken;

/**
 * The login screen (layout login). onCreate sets the layout, calls setupViews and then
 * setupTextWatcher. A login runs updateValues, checkLoginInput, updateCredentials and then the
 * LoginManager's token request; subclasses supply the user name.
 */
public class LoginActivity extends Activity {

	/** The name the user logs in with. */
	protected String username = "";
	/**
	 * Mirrors the password field, refreshed by updateValues after each edit and before a login.
	 */
	protected String password = "";

	private EditText passwordView;
	private Button loginButton;
	/**
	 * Set only by loginSucceeded. onDestroy reads it to decide whether the pending listener hears
	 * of a failure.
	 */
	private boolean loggedIn;
	/**
	 * The latest request error, reported as the reason if the screen then closes without a login.
	 */
	private String lastError;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// Without this extra the name stays empty unless a subclass fills it, and the button never
		// enables.
		String prefilled = getIntent().getStringExtra(LoginManager.EXTRA_USERNAME);
		if (prefilled != null) {
			username = prefilled;
		}
		setupViews();
		setupTextWatcher(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				updateValues();
				updateLoginButton();
			}
		});
		// Runs once up front so the button matches the prefilled name before any typing.
		updateValues();
		updateLoginButton();
	}

	/** Finds the views; may run more than once. */
	protected void setupViews() {
		passwordView = (EditText) findViewById(R.id.edit_password);
		loginButton = (Button) findViewById(R.id.button_login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});
		findViewById(R.id.button_register).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishing here counts as abandoning the login: onDestroy reports
				// login_cancelled, or the last error if one was shown.
				LoginManager.getInstance().register(LoginActivity.this);
				finish();
			}
		});
	}

	protected void setupTextWatcher(TextWatcher textWatcher) {
		passwordView.addTextChangedListener(textWatcher);
	}

	/** Reads the fields. */
	protected void updateValues() {
		password = passwordView.getText().toString();
	}

	protected boolean checkLoginInput() {
		// For example, username "" shows the empty-name toast and returns false, so login stops
		// before any request.
		if (username.length() == 0) {
			showToast(getString(R.string.error_username_empty));
			return false;
		}
		if (password.length() == 0) {
			showToast(getString(R.string.error_password_empty));
			return false;
		}
		return true;
	}

	/** Puts what the token request sends into ConfigurationManager. */
	protected void updateCredentials() {
		ConfigurationManager.username.set(username);
		ConfigurationManager.password.set(password);
	}

	private void updateLoginButton() {
		// For example, username "ann" with password "" keeps the button disabled.
		loginButton.setEnabled(username.length() > 0 && password.length() > 0);
	}

	protected void login() {
		updateValues();
		if (!checkLoginInput()) {
			return;
		}
		updateCredentials();
		GetLoginAuthToken method = LoginManager.getInstance().getLoginAuthTokenMethod(new RestAPISuccessFailureListener() {
			// The callbacks touch views and finish the activity, so each one is posted to the UI
			// thread first.
			public void onRestAPIMethodCallSuccess(final RestAPIMethod successfulMethod) {
				runOnUiThread(new Runnable() {
					public void run() {
						loginSucceeded(successfulMethod);
					}
				});
			}

			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, final Exception e) {
				runOnUiThread(new Runnable() {
					public void run() {
						lastError = e.getMessage();
						showToast(lastError);
						// Re-enables the button that was disabled when the request was sent, so
						// the user can retry.
						loginButton.setEnabled(true);
					}
				});
			}
		});
		// the request has read the password
		ConfigurationManager.password.set("");
		// Disabled so that a second tap cannot send another request while this one is running.
		loginButton.setEnabled(false);
		method.execute(true);
	}

	private void loginSucceeded(RestAPIMethod method) {
		loggedIn = true;
		LoginManager.getInstance().loginSucceeded((GetLoginAuthToken) method);
		String callerClass = getIntent().getStringExtra(LoginManager.EXTRA_CALLER_CLASS);
		if (getIntent().getBooleanExtra(LoginManager.EXTRA_REOPEN_CALLER, false) && callerClass != null) {
			startActivity(new Intent().setClassName(this, callerClass));
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// isFinishing rules out a destroy for a configuration change, after which the screen is
		// recreated and the wait for a login goes on.
		if (!loggedIn && isFinishing()) {
			LoginManager.getInstance().loginAbandoned(lastError != null ? lastError : getString(R.string.login_cancelled));
		}
	}

	protected void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
}
