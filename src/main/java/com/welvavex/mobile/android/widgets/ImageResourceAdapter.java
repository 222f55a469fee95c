/*
 * The item at a position is its drawable id, and the item id is the position itself. getView fills
 * an ImageView for each position, reusing one when it can.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/** Shows one image per drawable id; an id of 0 shows the empty drawable instead. */
public class ImageResourceAdapter extends BaseAdapter {

	protected final Context context;
	private final int[] ids;
	private final int emptyId;

	public ImageResourceAdapter(Context context, int[] ids, int emptyId) {
		this.context = context;
		this.ids = ids;
		this.emptyId = emptyId;
	}

	public int getCount() {
		return ids.length;
	}

	public Object getItem(int position) {
		return ids[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is reused only when it is an ImageView. The image is always set again, so a
		// recycled view never keeps an old picture. For ids {5, 0} with emptyId 9, position 1
		// shows drawable 9.
		ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		view.setImageResource(ids[position] != 0 ? ids[position] : emptyId);
		return view;
	}
}
