package com.welvavex.mobile.android.dialogs;

import android.view.View;

import com.welvavex.mobile.android.UtilBaseActivity;

/**
 * A screen shown as a dialog: the left button confirms (subclasses set the result), the right
 * button cancels.
 */
public abstract class DialogActivity extends UtilBaseActivity {

	@Override
	public void rightClicked(View sender) {
		finish();
	}
}
