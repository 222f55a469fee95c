/*
 * The badge drawable and its visibility are set separately. Each setter invalidates the view so
 * onDraw repaints, and the badge is drawn over the button image only when both are set.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** An image button that can show a small badge in its top right corner. */
public class BadgableImageButton extends ImageButton {

	private Drawable badge;
	private boolean badgeVisible;

	public BadgableImageButton(Context context) {
		super(context);
	}

	public BadgableImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBackground(int resId) {
		setBackgroundResource(resId);
	}

	public void setBadgeBackground(int resId) {
		// A resId of 0 or below clears the badge.
		badge = resId > 0 ? getResources().getDrawable(resId) : null;
		invalidate();
	}

	public void setBadgeVisible(boolean visible) {
		badgeVisible = visible;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (badgeVisible && badge != null) {
			// The badge is a square a third of the shorter side, in the top right corner. For
			// example, a 90x60 button gives size 20 and bounds (70, 0, 90, 20).
			int size = Math.min(getWidth(), getHeight()) / 3;
			badge.setBounds(getWidth() - size, 0, getWidth(), size);
			badge.draw(canvas);
		}
	}
}
