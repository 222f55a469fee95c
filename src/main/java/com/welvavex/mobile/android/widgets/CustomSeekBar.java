package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The zoom sliders of the map pack screens: a SeekBar whose thumb the screen draws itself (a
 * bitmap with the level on it, see MapPackEditMapZoomLevels.updateSliderThumbs).
 */
public class CustomSeekBar extends SeekBar {

	public CustomSeekBar(Context context) {
		super(context);
	}

	public CustomSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
