package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.gpsapp.dao.InAppProduct;

/**
 * A list of place products, one row per row of a places cursor (columns place_id, place_name); the
 * rows are made at once, so the cursor may be closed afterwards. A tap hands the row's product
 * (its id is the place id) to the listener.
 */
public class ProductList extends LinearLayout {

	public interface ProductListItemClickedListener {
		void onProductItemClicked(InAppProduct product);
	}

	private ProductListItemClickedListener listener;

	public ProductList(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void addProducts(Cursor cursor) {
		while (cursor.moveToNext()) {
			final InAppProduct product = new InAppProduct();
			product.setProductId(cursor.getInt(cursor.getColumnIndex("place_id")));
			TextView row = new TextView(getContext());
			row.setText(cursor.getString(cursor.getColumnIndex("place_name")));
			row.setPadding(16, 12, 16, 12);
			row.setBackgroundResource(getChildCount() % 2 == 0 ? R.drawable.list_item_background_light : R.drawable.list_item_background_dark);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (listener != null) {
						listener.onProductItemClicked(product);
					}
				}
			});
			addView(row);
		}
	}

	public void setProductListItemClickedListener(ProductListItemClickedListener listener) {
		this.listener = listener;
	}
}
