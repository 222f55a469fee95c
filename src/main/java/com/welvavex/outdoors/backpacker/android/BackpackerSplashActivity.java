/*
 * Shows the shared splash screen through SplashActivity, then looks up the version text view in
 * the resulting layout.
 */
package com.welvavex.outdoors.backpacker.android;

import android.os.Bundle;
import android.widget.TextView;

import com.welvavex.mobile.android.SplashActivity;

public class BackpackerSplashActivity extends SplashActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
	    TextView versionTextView = (TextView)findViewById(R.id.versionInfo);
	}

}
