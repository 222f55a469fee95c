/*
 * Builds a vertical layout with a white title above a TableLayout, where each NameValue becomes
 * one row: the name followed by ": " in the first column and the value in the second. The popup
 * wraps its content, sits on a translucent dark background and accepts outside touches. A tap on
 * the content dismisses it, and show places it at absolute coordinates of the parent's window.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.welvavex.util.platlib.NameValue;

/** A popup on the map with a title over a table of names and values; a tap closes it. */
public class MapPopupTable extends PopupWindow {

	public MapPopupTable(Context context, String title, NameValue[] rows) {
		super(context);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(12, 8, 12, 8);
		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextColor(Color.WHITE);
		content.addView(titleView);
		TableLayout table = new TableLayout(context);
		// An empty rows array leaves only the title; a null array throws on this loop.
		for (NameValue row : rows) {
			TableRow tableRow = new TableRow(context);
			tableRow.addView(cell(context, row.getName() + ": "));
			tableRow.addView(cell(context, row.getValue()));
			table.addView(tableRow);
		}
		content.addView(table);
		content.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(content);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// ARGB color with alpha E0, so the map shows faintly through the dark grey.
		setBackgroundDrawable(new ColorDrawable(0xE0303030));
		setOutsideTouchable(true);
	}

	private static TextView cell(Context context, String text) {
		TextView view = new TextView(context);
		view.setText(text);
		view.setTextColor(Color.WHITE);
		return view;
	}

	/** Shows the popup with its top left corner at x, y of the parent's window. */
	public void show(View parent, int x, int y) {
		showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
	}
}
