/*
 * Builds and shows a fresh three-button alert on each call to show(). The activity and login
 * manager given to the constructor are kept for the button handlers. Every handler reports to the
 * one listener with a null first argument.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.login.LoginManager;

/**
 * Tells the user that the action needs a login and offers to log in or register. The listener
 * hears success after a login, failure when the user declines or the login screen closes without
 * one.
 */
public class LoginRequiredDialog {

	private final Activity activity;
	private final LoginManager loginManager;
	private final SuccessFailListener listener;

	public LoginRequiredDialog(Activity activity, LoginManager loginManager, SuccessFailListener listener) {
		this.activity = activity;
		this.loginManager = loginManager;
		this.listener = listener;
	}

	public void show() {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.login_required_title)
				.setMessage(R.string.login_required_msg)
				.setPositiveButton(R.string.login_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The listener is told from these login callbacks and not from this click.
						// The login manager gets the activity's class name and false along with
						// the callback.
						loginManager.login(activity, new LoginManager.LoginListener() {
							public void onLogin() {
								listener.success(null);
							}

							public void onLoginFailed(String errorMsg) {
								listener.failure(null, errorMsg);
							}
						}, false, activity.getClass().getName());
					}
				})
				.setNeutralButton(R.string.register_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Registering counts as a cancelled login. The listener hears failure as
						// soon as the registration screen is asked for, whatever the user then
						// does there.
						loginManager.register(activity);
						listener.failure(null, activity.getString(R.string.login_cancelled));
					}
				})
				.setNegativeButton(R.string.login_not_now, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.failure(null, activity.getString(R.string.login_cancelled));
					}
				})
				.show();
	}
}
