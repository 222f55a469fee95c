package com.welvavex.mobile.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.ConnectSocialNetwork;

/**
 * Twitter setup (layout edit_twitter_preference): the user's Twitter name and password are stored
 * and sent to the server, which links Twitter to the account. On success twitterSetup is set and
 * the screen finishes; the settings screen reads twitterSetup again on return.
 */
public class EditTwitterPreference extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_twitter_preference);
		((EditText) findViewById(R.id.twitter_username)).setText(ConfigurationManager.twitterUsername.get());
	}

	public void connectClicked(View view) {
		String username = ((EditText) findViewById(R.id.twitter_username)).getText().toString().trim();
		String password = ((EditText) findViewById(R.id.twitter_password)).getText().toString();
		ConfigurationManager.twitterUsername.set(username);
		ConfigurationManager.twitterPassword.set(password);
		new ConnectSocialNetwork(new RestAPISuccessFailureListener() {
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				ConfigurationManager.twitterSetup.set(true);
				runOnUiThread(new Runnable() {
					public void run() {
						setResult(RESULT_OK);
						finish();
					}
				});
			}

			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, final Exception e) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(EditTwitterPreference.this, e.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
			}
		}, "Twitter", username, password).execute(true);
	}
}
