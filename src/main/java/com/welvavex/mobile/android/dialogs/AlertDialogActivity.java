package com.welvavex.mobile.android.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welvavex.mobile.android.R;

/**
 * A question shown as a dialog screen. Extras: int "title", the message as int "message" or
 * String "messageText", int "pos" and "neg" button texts, and an optional int "neutral". Result 2
 * for the positive button, 3 for the negative, 4 for the neutral.
 */
public class AlertDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_dialog);
		Bundle extras = getIntent().getExtras();
		((TextView) findViewById(R.id.alert_title)).setText(extras.getInt("title"));
		TextView message = (TextView) findViewById(R.id.alert_message);
		if (extras.containsKey("messageText")) {
			message.setText(extras.getString("messageText"));
		} else {
			message.setText(extras.getInt("message"));
		}
		setupButton(R.id.alert_pos, extras.getInt("pos"), 2);
		setupButton(R.id.alert_neg, extras.getInt("neg"), 3);
		setupButton(R.id.alert_neutral, extras.getInt("neutral"), 4);
	}

	private void setupButton(int id, int textId, final int result) {
		Button button = (Button) findViewById(id);
		if (textId == 0) {
			button.setVisibility(View.GONE);
			return;
		}
		button.setText(textId);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(result);
				finish();
			}
		});
	}
}
