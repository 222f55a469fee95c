package com.welvavex.mobile.android;

import android.app.AlertDialog;
import android.app.Dialog;

/** A utility screen with a tool bar at the foot (jump button and footer). */
public abstract class UtilBarBaseActivity extends UtilBaseActivity {

	@Override
	protected int baseLayout() {
		return R.layout.util_bar_base;
	}

	/** Shows a message with an OK button. */
	public void showDialog(int titleId, int messageId) {
		showDialog(getString(titleId), getString(messageId));
	}

	@Override
	public Dialog onCreateDialog(int id) {
		if (id == 78) {
			return new AlertDialog.Builder(this).setMessage(R.string.elite_trial_started_msg).setPositiveButton(R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}
}
