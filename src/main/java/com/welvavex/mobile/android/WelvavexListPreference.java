package com.welvavex.mobile.android;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/** A ListPreference whose list dialog the screen can open itself, as a tap on it would. */
public class WelvavexListPreference extends ListPreference {

	public WelvavexListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onClick() {
		super.onClick();
	}
}
