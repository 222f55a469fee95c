package com.welvavex.mobile.android.dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.map.WelvavexMapType;

import java.util.ArrayList;
import java.util.List;

/**
 * The map type and overlay choices. Only what DialogMapOverlayPack builds on so far: the map type
 * spinner and one check box per overlay preference; the map screen's own overlays (issue 11) come
 * through setupOverlays().
 */
public class DialogMapOverlay extends DialogActivity {

	protected SharedPreferences prefs;
	protected CharSequence[] overlayPrefs = {};
	protected CheckBox[] overlayChecks = {};
	protected Spinner mapTypeSpinner;
	protected String publicLandPref;

	@Override
	protected String getViewTitle() {
		return getString(R.string.map_overlays);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.dialog_map_overlay;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		List<String> names = new ArrayList<String>();
		for (WelvavexMapType type : ((OutdoorsApplication) getApplication()).getAvailableMapTypes()) {
			names.add(type.getName());
		}
		mapTypeSpinner = (Spinner) findViewById(R.id.map_type_spinner);
		mapTypeSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names));
		mapTypeSpinner.setSelection(prefs.getInt(getString(R.string.pref_map_type), 0));
		setupOverlays();
	}

	protected void setupOverlays() {
	}

	/** One check box per preference key, checked as stored (else as its default), labelled by name. */
	protected void setupOverlays(int prefsId, int defaultsId, int namesId) {
		overlayPrefs = getResources().getTextArray(prefsId);
		String[] defaults = getResources().getStringArray(defaultsId);
		CharSequence[] names = getResources().getTextArray(namesId);
		LinearLayout checks = (LinearLayout) findViewById(R.id.overlay_checks);
		overlayChecks = new CheckBox[overlayPrefs.length];
		for (int i = 0; i < overlayPrefs.length; i++) {
			overlayChecks[i] = new CheckBox(this);
			overlayChecks[i].setText(names[i]);
			overlayChecks[i].setChecked(prefs.getBoolean(overlayPrefs[i].toString(), Boolean.parseBoolean(defaults[i])));
			checks.addView(overlayChecks[i]);
		}
	}
}
