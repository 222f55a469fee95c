package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A small popup over the map showing a title at the tapped point; tapping it runs the click listener. */
public class PopupMapInfo extends PopupWindow {

	protected final TextView titleView;

	public PopupMapInfo(Context context, String title) {
		super(context);
		titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextColor(Color.BLACK);
		titleView.setPadding(12, 8, 12, 8);
		setContentView(titleView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setOutsideTouchable(true);
	}

	public void setOnClickListener(View.OnClickListener listener) {
		titleView.setOnClickListener(listener);
	}

	/** Shows the popup in the window of the given view at x, y of that view. */
	public void show(View parent, int x, int y) {
		int[] location = new int[2];
		parent.getLocationInWindow(location);
		showAtLocation(parent, Gravity.NO_GRAVITY, location[0] + x, location[1] + y);
	}
}
