package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * A sideways-scrolling picker of images: the selected image is drawn as it is, every other image
 * through the unselected filter.
 */
@SuppressWarnings("deprecation")
public class WarpFlow extends Gallery {

	private ColorFilter unselectedFilter;

	public WarpFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUnselectedFilter(ColorFilter filter) {
		unselectedFilter = filter;
		invalidate();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (child instanceof ImageView) {
			((ImageView) child).setColorFilter(child == getSelectedView() ? null : unselectedFilter);
		}
		return super.drawChild(canvas, child, drawingTime);
	}
}
