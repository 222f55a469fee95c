package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/** A line of promotional text; hidden while it has no text, faded in when new content arrives. */
public class PromoBanner extends TextView {

	public PromoBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void updateBanner(boolean newContent) {
		setVisibility(getText().length() > 0 ? VISIBLE : GONE);
		if (newContent) {
			startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
		}
	}
}
