package com.welvavex.mobile.android.fragment;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.SimpleCursorAdapter;

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;

import java.util.Vector;

/**
 * A list of trip products. Each adapter keeps its products, page after page, in its own table of
 * an in-memory database and shows them through a cursor; a loading row ends the list while the
 * next page comes.
 */
public class TripProductListFragment extends ListFragment {

	private SQLiteDatabase db;
	private View loadingBar;

	/** An adapter over a new table holding the given products. */
	public TripProductListAdapter createAdapter(Vector<InAppTripProduct> products, String table) {
		if (db == null) {
			db = SQLiteDatabase.create(null);
		}
		db.execSQL("DROP TABLE IF EXISTS " + table);
		db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, description TEXT)");
		TripProductListAdapter adapter = new TripProductListAdapter(table);
		adapter.addAllItem(products);
		return adapter;
	}

	public void setAdapter(TripProductListAdapter adapter) {
		setListAdapter(adapter);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		getListView().setOnScrollListener(listener);
	}

	public void showLoadingBar(boolean show) {
		if (show && loadingBar == null) {
			loadingBar = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_loading, getListView(), false);
			getListView().addFooterView(loadingBar, null, false);
		} else if (!show && loadingBar != null) {
			getListView().removeFooterView(loadingBar);
			loadingBar = null;
		}
	}

	public class TripProductListAdapter extends SimpleCursorAdapter {

		private final String table;

		TripProductListAdapter(String table) {
			super(getActivity(), R.layout.list_item_pro_trip, null, new String[] { "name", "description" },
					new int[] { R.id.tripName, R.id.tripStats }, 0);
			this.table = table;
		}

		/** Appends a page of products and shows the whole table again. */
		public void addAllItem(Vector<InAppTripProduct> products) {
			for (InAppTripProduct product : products) {
				ContentValues values = new ContentValues();
				values.put("name", product.getName());
				values.put("description", product.getDescription());
				db.insert(table, null, values);
			}
			changeCursor(db.query(table, null, null, null, null, null, "_id"));
		}

		public void closeCursor() {
			changeCursor(null);
		}
	}
}
