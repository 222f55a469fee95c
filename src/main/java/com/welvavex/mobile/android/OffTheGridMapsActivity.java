/*
 * Lists the names of the map packs stored on the device and offers one button that opens the map
 * pack tool when map caching is available, or asks about the upgrade when it is not. The list is
 * rebuilt on each resume, so packs made in the tool show on return.
 */
package com.welvavex.mobile.android;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.map.packs.MapPackList;

import java.util.ArrayList;
import java.util.List;

/**
 * The offline maps home: the names of the map packs on the device. Its button opens the map pack
 * tool, which needs map caching (PurchaseManager.isMapCachingAvailable()); without it the upgrade
 * prompt (alert 93, answered in TrackingBaseActivity) comes instead.
 */
public class OffTheGridMapsActivity extends UtilBarMultiButtonActivity {

	@Override
	protected String getViewTitle() {
		return getString(R.string.off_the_grid_maps_title);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.map_pack_names;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// button1 exists only after super.onCreate, which hides it; here it gets its label and is
		// shown.
		button1.setText(R.string.offline_maps_open);
		button1.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		List<String> names = new ArrayList<String>();
		MapPackManager packs = getOutdoorsApplication().getMapPackManager();
		// Without a manager the list stays empty.
		if (packs != null) {
			// Leaves out the set the automatic cache uses; when that preference is unset the id -1
			// is passed.
			Cursor c = packs.getMapPacksCursorExcluding(
					PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_automatic_cache_set_id", -1));
			while (c.moveToNext()) {
				names.add(c.getString(c.getColumnIndex("name")));
			}
			c.close();
		}
		((ListView) findViewById(R.id.pack_names_list)).setAdapter(
				new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void button1Clicked(View sender) {
		if (getPurchaseManager().isMapCachingAvailable()) {
			startActivity(new Intent(this, MapPackList.class));
		} else {
			showAlertDialog(93, R.string.elite_offline_maps, R.string.elite_required_msg, R.string.learn_more,
					R.string.cancel);
		}
	}
}
