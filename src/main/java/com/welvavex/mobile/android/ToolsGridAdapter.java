package com.welvavex.mobile.android;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.welvavex.mobile.android.widgets.BadgableImageButton;
import com.welvavex.mobile.android.widgets.ImageResourceAdapter;

/** Tool icons for a grid, each able to carry a badge (a drawable id; -1 for none). */
public class ToolsGridAdapter extends ImageResourceAdapter {

	private final SparseIntArray badges = new SparseIntArray();

	public ToolsGridAdapter(Context context, int[] ids, int emptyId) {
		super(context, ids, emptyId);
	}

	public void setBadgeResourceId(int position, int resId) {
		badges.put(position, resId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BadgableImageButton button = convertView instanceof BadgableImageButton
				? (BadgableImageButton) convertView : new BadgableImageButton(context);
		// Taps go to the grid's item listener, not to the button.
		button.setFocusable(false);
		button.setClickable(false);
		super.getView(position, button, parent);
		int badge = badges.get(position, -1);
		button.setBadgeBackground(badge);
		button.setBadgeVisible(badge != -1);
		return button;
	}
}
