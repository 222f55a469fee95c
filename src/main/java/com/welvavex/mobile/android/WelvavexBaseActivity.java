/*
 * Gives every screen toasts, alert and progress dialogs callable from any thread, local broadcast
 * delivery to one overridable broadcastReceived, an analytics tracker named after the screen, and
 * a count of live screens. Two receivers share that delivery: one registered from onCreate to
 * onDestroy and one from onStart to onStop, each with its own filter that subclasses widen. When
 * the last live screen is destroyed the application is told.
 */
package com.welvavex.mobile.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.welvavex.mobile.android.login.LoginManager;

/**
 * Base of every screen: toasts and progress dialogs from any thread, local broadcasts handed to
 * broadcastReceived, the analytics tracker, and the count of live screens.
 */
public abstract class WelvavexBaseActivity extends FragmentActivity {

	/**
	 * Static, so shared by all screens of the process; touched only in onCreate and onDestroy,
	 * which run on the main thread.
	 */
	private static int liveActivities;

	protected Tracker tracker;
	/**
	 * At most one progress dialog per screen; null while none is shown.
	 */
	private ProgressDialog progressDialog;
	private boolean invokingOnSaveInstanceState;
	/**
	 * Starts with the social network sync action, so every screen hears it from onCreate on.
	 */
	private final IntentFilter createFilter = new IntentFilter("com.welvavex.mobile.android.synchronization.SOCIAL_NETWORK_SYNC_COMPLETED");
	/**
	 * Empty until a subclass adds actions, so the start receiver hears nothing before that.
	 */
	private final IntentFilter startFilter = new IntentFilter();
	private final BroadcastReceiver createReceiver = new Receiver();
	private final BroadcastReceiver startReceiver = new Receiver();

	private class Receiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			broadcastReceived(context, intent.getAction(), intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		liveActivities++;
		// Named by getViewNameForGoogleAnalytics, which subclasses may override; it runs during
		// this onCreate, before fields a subclass sets in its own onCreate.
		tracker = GoogleAnalytics.getInstance(this).newTracker(getViewNameForGoogleAnalytics());
		LocalBroadcastManager.getInstance(this).registerReceiver(createReceiver, createFilter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Clears the flag set by onSaveInstanceState once the screen is visible again.
		invokingOnSaveInstanceState = false;
		LocalBroadcastManager.getInstance(this).registerReceiver(startReceiver, startFilter);
	}

	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(startReceiver);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(createReceiver);
		dismissProgressDialog();
		super.onDestroy();
		// Counted after super.onDestroy; with two screens open and both closed the count goes 2,
		// 1, 0, and only the last call reaches the application.
		if (--liveActivities == 0) {
			getBaseApplication().onLastActivityDestroy();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		invokingOnSaveInstanceState = true;
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** True once the state is being saved, until the screen starts again. */
	public boolean isInvokingOnSaveInstanceState() {
		return invokingOnSaveInstanceState;
	}

	protected String getViewNameForGoogleAnalytics() {
		return getClass().getSimpleName();
	}

	public WelvavexBaseApplication getBaseApplication() {
		return (WelvavexBaseApplication) getApplication();
	}

	public LoginManager getLoginManager() {
		return LoginManager.getInstance();
	}

	public boolean isTNPApp() {
		return false;
	}

	/** Hears the action from onCreate until onDestroy. */
	protected void registerForLocalBroadcast(String action) {
		createFilter.addAction(action);
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		// The receiver is unregistered and registered again so the manager picks up the action
		// just added to the filter.
		manager.unregisterReceiver(createReceiver);
		manager.registerReceiver(createReceiver, createFilter);
	}

	/** Hears the action from onStart until onStop. */
	protected void registerForLocalBroadcastInOnStart(String action) {
		startFilter.addAction(action);
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		// Same re-registration for the start receiver; called before onStart, it starts hearing at
		// once rather than waiting for onStart.
		manager.unregisterReceiver(startReceiver);
		manager.registerReceiver(startReceiver, startFilter);
	}

	protected void broadcastReceived(Context context, String action, Intent intent) {
	}

	public void showToast(int messageId) {
		showToast(getString(messageId));
	}

	public void showToast(final String message) {
		// Posted to the main thread so callers on any thread can use it.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(WelvavexBaseActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Shows a message with an OK button; may be called from any thread. */
	public void showDialog(final String title, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(WelvavexBaseActivity.this).setTitle(title).setMessage(message)
						.setPositiveButton(R.string.ok, null).show();
			}
		});
	}

	public void showProgressDialog(int messageId) {
		showProgressDialog(messageId, null);
	}

	public void showProgressDialog(int messageId, DialogInterface.OnCancelListener cancelListener) {
		showProgressDialog(messageId, cancelListener, false);
	}

	/** May be called from any thread; with a listener, Back (and a touch outside, if asked) cancels. */
	public void showProgressDialog(final int messageId, final DialogInterface.OnCancelListener cancelListener,
			final boolean cancelOnTouchOutside) {
		runOnUiThread(new Runnable() {
			public void run() {
				// A call while a dialog is showing is ignored, message included; a finishing
				// screen gets none.
				if (progressDialog == null && !isFinishing()) {
					progressDialog = new ProgressDialog(WelvavexBaseActivity.this, R.style.DefaultProgressDialogTheme);
					progressDialog.setMessage(getString(messageId));
					// Without a cancel listener the dialog can only go through
					// dismissProgressDialog.
					progressDialog.setCancelable(cancelListener != null);
					progressDialog.setCanceledOnTouchOutside(cancelListener != null && cancelOnTouchOutside);
					progressDialog.setOnCancelListener(cancelListener);
					progressDialog.show();
				}
			}
		});
	}

	public void dismissProgressDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					// Cleared so the next showProgressDialog builds a new dialog.
					progressDialog = null;
				}
			}
		});
	}
}
