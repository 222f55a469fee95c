/*
 * The constructor makes an empty horizontal row as the popup's content. addActionItem appends one
 * clickable cell per item, and show places the window just below the anchor.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A row of action items that pops up just below an anchor view. */
public class PopupActionBar extends PopupWindow {

	private final View anchor;
	private final LinearLayout row;

	public PopupActionBar(View anchor) {
		super(anchor.getContext());
		this.anchor = anchor;
		row = new LinearLayout(anchor.getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		setContentView(row);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// The background drawable together with setOutsideTouchable lets a touch outside the bar
		// dismiss it. Being focusable lets the popup take key events such as back.
		setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		setOutsideTouchable(true);
		setFocusable(true);
	}

	public void addActionItem(final ActionBarItem item) {
		Context context = anchor.getContext();
		LinearLayout cell = new LinearLayout(context);
		cell.setOrientation(LinearLayout.VERTICAL);
		cell.setGravity(Gravity.CENTER);
		// Padding is in pixels, not scaled to screen density.
		cell.setPadding(8, 8, 8, 8);
		ImageView icon = new ImageView(context);
		icon.setImageResource(item.iconId);
		cell.addView(icon);
		if (item.label != null) {
			TextView label = new TextView(context);
			label.setText(item.label);
			label.setTextColor(Color.WHITE);
			cell.addView(label);
		}
		// The listener is on the whole cell, so a tap on the icon or the label runs the action,
		// which gets this bar.
		cell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				item.action.action(PopupActionBar.this);
			}
		});
		row.addView(cell);
	}

	/** Shows the bar in the window of the given view, below the anchor's left edge. */
	public void show(View parent) {
		int[] location = new int[2];
		anchor.getLocationInWindow(location);
		// Coordinates are relative to the window, with no gravity applied. For an anchor at (40,
		// 100) with height 48, the bar's top left goes to (40, 148).
		showAtLocation(parent, Gravity.NO_GRAVITY, location[0], location[1] + anchor.getHeight());
	}
}
