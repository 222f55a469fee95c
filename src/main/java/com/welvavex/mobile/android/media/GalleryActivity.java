package com.welvavex.mobile.android.media;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.welvavex.mobile.android.R;

/** The media of the trips; its issue fills it. */
public class GalleryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.gallery_title);
		setContentView(text);
	}
}
