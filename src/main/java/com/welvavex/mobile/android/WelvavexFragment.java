package com.welvavex.mobile.android;

import android.app.Activity;
import android.support.v4.app.Fragment;

/** Base of the fragments: the screen they sit on and its application. */
public abstract class WelvavexFragment extends Fragment {

	protected WelvavexBaseActivity mActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (WelvavexBaseActivity) activity;
	}

	public WelvavexBaseApplication getBaseApplication() {
		return (WelvavexBaseApplication) mActivity.getApplication();
	}
}
