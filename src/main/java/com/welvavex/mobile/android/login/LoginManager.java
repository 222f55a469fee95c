package com.welvavex.mobile.android.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.GetLoginAuthToken;

/**
 * Logs the user in and out. The logged-in user (auth token, user id, user name, email) is kept in
 * ConfigurationManager. The application installs one instance with instantiate and names its
 * login and registration screens.
 */
public class LoginManager {

	/** Local broadcast sent after a login. */
	public static final String LOGIN_COMPLETED = "com.welvavex.mobile.android.login.LOGIN_COMPLETED";
	/** Local broadcast sent after a logout. */
	public static final String BROADCAST_ACTION_LOGOUT = "BROADCAST_ACTION_LOGOUT";

	static final String EXTRA_CALLER_CLASS = "callerClass";
	static final String EXTRA_REOPEN_CALLER = "reopenCaller";
	static final String EXTRA_USERNAME = "username";

	public interface LoginListener {
		void onLogin();

		void onLoginFailed(String errorMsg);
	}

	private static LoginManager instance;

	protected final Context context;
	private LoginListener pendingListener;

	public LoginManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static void instantiate(LoginManager loginManager) {
		instance = loginManager;
	}

	public static LoginManager getInstance() {
		return instance;
	}

	/** The request the login screen sends. */
	public GetLoginAuthToken getLoginAuthTokenMethod(RestAPISuccessFailureListener successFailureListener) {
		return new GetLoginAuthToken(successFailureListener);
	}

	public boolean isUserLoggedIn() {
		return ConfigurationManager.authToken.get().length() > 0;
	}

	/**
	 * Opens the login screen. With reopenCaller the activity named callerClass is started again
	 * after the login.
	 */
	public void login(Activity activity, boolean reopenCaller, String callerClass) {
		login(activity, null, reopenCaller, callerClass);
	}

	/** As above; the listener hears of the login, or of the login screen closing without one. */
	public void login(Activity activity, LoginListener listener, boolean reopenCaller, String callerClass) {
		pendingListener = listener;
		activity.startActivity(getLoginIntent(activity, reopenCaller, callerClass));
	}

	public void register(Activity activity) {
		activity.startActivity(new Intent(activity, ((WelvavexBaseApplication) context).getRegisterActivityClass()));
	}

	/** Forgets the user; may run on any thread. */
	public void logout() {
		ConfigurationManager.authToken.set("");
		ConfigurationManager.userId.set(-1);
		ConfigurationManager.username.set("");
		ConfigurationManager.userEmail.set("");
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_ACTION_LOGOUT));
	}

	Intent getLoginIntent(Context caller, boolean reopenCaller, String callerClass) {
		Intent intent = new Intent(caller, ((WelvavexBaseApplication) context).getLoginActivityClass());
		intent.putExtra(EXTRA_REOPEN_CALLER, reopenCaller);
		intent.putExtra(EXTRA_CALLER_CLASS, callerClass);
		return intent;
	}

	/** Keeps the user the server logged in and tells whoever waits for it. */
	void loginSucceeded(GetLoginAuthToken method) {
		ConfigurationManager.authToken.set(method.getAuthToken());
		ConfigurationManager.userId.set(method.getUserId());
		ConfigurationManager.username.set(method.getUsername());
		ConfigurationManager.userEmail.set(method.getEmail());
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(LOGIN_COMPLETED));
		LoginListener listener = pendingListener;
		pendingListener = null;
		if (listener != null) {
			listener.onLogin();
		}
	}

	/** The login screen closed without a login. */
	void loginAbandoned(String errorMsg) {
		LoginListener listener = pendingListener;
		pendingListener = null;
		if (listener != null) {
			listener.onLoginFailed(errorMsg);
		}
	}
}
