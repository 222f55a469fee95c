/*
 * Gives utility bar screens four bar buttons that start hidden and send taps to overridable
 * buttonNClicked methods; a subclass shows a button in its own onCreate after calling super.
 */
package com.welvavex.mobile.android;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/** A utility bar screen with up to four buttons in its bar, hidden until a subclass shows them. */
public abstract class UtilBarMultiButtonActivity extends UtilBarBaseActivity {

	protected Button button1, button2, button3, button4;

	@Override
	protected int baseLayout() {
		return R.layout.util_multi_base;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fields are null until here, and the ids must be in the layout from baseLayout, which
		// the parent's onCreate inflates.
		button1 = setupButton(R.id.button1, 1);
		button2 = setupButton(R.id.button2, 2);
		button3 = setupButton(R.id.button3, 3);
		button4 = setupButton(R.id.button4, 4);
	}

	private Button setupButton(int id, final int number) {
		Button button = (Button) findViewById(id);
		button.setVisibility(View.GONE);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (number == 1) {
					button1Clicked(v);
				} else if (number == 2) {
					button2Clicked(v);
				} else if (number == 3) {
					button3Clicked(v);
				} else {
					// Any number other than 1 to 3 lands here; only 4 is passed.
					button4Clicked(v);
				}
			}
		});
		return button;
	}

	public void button1Clicked(View sender) {
	}

	public void button2Clicked(View sender) {
	}

	public void button3Clicked(View sender) {
	}

	public void button4Clicked(View sender) {
	}
}
