/*
 * Lists bundle names in one plain list: first the files of the kml folder under the app's private
 * files directory, each with a trailing ".kml" removed, then the names of the user's KML files
 * from DigitalMapBundlesManager, unchanged.
 */
package com.welvavex.mobile.android.map.packs;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarBaseActivity;
import com.welvavex.mobile.android.map.DigitalMapBundlesManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The digital map bundles on the device: the place outlines kept as files/kml/&lt;place code&gt;.kml
 * (see DigitalMapBundlesManager) and the user's own KML files.
 */
public class DigitalMapBundlesSummary extends UtilBarBaseActivity {

	@Override
	protected String getViewTitle() {
		return getString(R.string.digital_map_bundles);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.map_pack_names;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> names = new ArrayList<String>();
		File[] places = new File(getFilesDir(), "kml").listFiles();
		// listFiles returns null when the folder does not exist, which the loop condition turns
		// into no entries; the order is whatever listFiles gives.
		for (int i = 0; places != null && i < places.length; i++) {
			// The anchored pattern removes only a final ".kml": "alps.kml" becomes "alps", while
			// "alps.kml.bak" stays as it is.
			names.add(places[i].getName().replaceFirst("\\.kml$", ""));
		}
		for (File file : DigitalMapBundlesManager.getInstance().getUserKmlFiles()) {
			names.add(file.getName());
		}
		((ListView) findViewById(R.id.pack_names_list)).setAdapter(
				new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}
}
