package com.welvavex.mobile.android;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Base of the utility screens: a header with the title, the subclass's layout below it, and a
 * left and a right button that call leftClicked and rightClicked.
 */
public abstract class UtilBaseActivity extends TrackingBaseActivity {

	protected ImageButton leftButton;
	protected ImageButton rightButton;
	protected TextView rightButtonLabel;

	protected abstract String getViewTitle();

	protected abstract int utilViewLayout();

	/** The frame around the subclass's layout. */
	protected int baseLayout() {
		return R.layout.util_base;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(baseLayout());
		((TextView) findViewById(R.id.header_view)).setText(getViewTitle());
		LinearLayout utilView = (LinearLayout) findViewById(R.id.util_view);
		getLayoutInflater().inflate(utilViewLayout(), utilView, true);
		leftButton = (ImageButton) findViewById(R.id.left_button);
		rightButton = (ImageButton) findViewById(R.id.right_button);
		rightButtonLabel = (TextView) findViewById(R.id.right_button_label);
	}

	public void leftClicked(View sender) {
	}

	public void rightClicked(View sender) {
	}
}
