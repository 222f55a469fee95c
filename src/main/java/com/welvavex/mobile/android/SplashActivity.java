package com.welvavex.mobile.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.StrictPolicy;
import com.welvavex.mobile.vending.licensing.dialogs.LVLDialog;
import com.welvavex.outdoors.backpacker.android.BuildConfig;
import com.welvavex.outdoors.gpsapp.util.ExceptionHandler;

/**
 * Shows the splash with the version, registers the crash handler and checks the licence. With a
 * licence it initialises the application and hands over (RESULT_OK to the screen that opened it);
 * without one it shows LVLDialog and the application stays uninitialised, so every later start
 * comes back here.
 */
public class SplashActivity extends Activity {

	/** The app's licence key as the licence library wants it (Base64 public key). */
	private static final String LICENSE_KEY = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		((TextView) findViewById(R.id.versionInfo)).setText(getString(R.string.version_info, BuildConfig.VERSION_NAME));
		ExceptionHandler.getInstance().register();
		ExceptionHandler.getInstance().setContext(getApplicationContext());
		new LicenseChecker(this, new StrictPolicy(), LICENSE_KEY).checkAccess(new LicenseCheckerCallback() {
			public void allow(int reason) {
				((WelvavexBaseApplication) getApplication()).initialize();
				setResult(RESULT_OK);
				finish();
			}

			public void dontAllow(int reason) {
				showLicenceDialog();
			}

			public void applicationError(int errorCode) {
				showLicenceDialog();
			}
		});
	}

	private void showLicenceDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (!isFinishing()) {
					new LVLDialog(SplashActivity.this, R.string.unlicensed_dialog_title).show();
				}
			}
		});
	}
}
