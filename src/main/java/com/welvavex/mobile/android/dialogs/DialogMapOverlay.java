package com.welvavex.mobile.android.dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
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
 * The map type and overlay choices: the map type and extra layer spinners and one check box per
 * overlay preference; the left button keeps them.
 */
public class DialogMapOverlay extends DialogActivity {

	protected SharedPreferences prefs;
	protected CharSequence[] overlayPrefs = {};
	protected CheckBox[] overlayChecks = {};
	protected Spinner mapTypeSpinner, layerSpinner;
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
		mapTypeSpinner = spinner(R.id.map_type_spinner, ((OutdoorsApplication) getApplication()).getAvailableMapTypes(), R.string.pref_map_type);
		layerSpinner = spinner(R.id.map_layer_spinner, ((OutdoorsApplication) getApplication()).getAvailableMapOverlays(), R.string.pref_overlay_layer);
		setupOverlays();
	}

	/** A spinner of the types' names, showing the one whose index the preference holds. */
	private Spinner spinner(int id, List<WelvavexMapType> types, int prefId) {
		List<String> names = new ArrayList<String>();
		for (WelvavexMapType type : types) {
			names.add(type.getName());
		}
		Spinner spinner = (Spinner) findViewById(id);
		spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names));
		spinner.setSelection(prefs.getInt(getString(prefId), 0));
		return spinner;
	}

	/** The map screen's layers (MapActivity reads the same keys, each shown unless switched off). */
	protected void setupOverlays() {
		setupOverlays(R.array.map_overlay_prefs, R.array.map_overlay_defaults, R.array.map_overlay_names);
	}

	/** Keeps the map type and the layer choices; the map screen reads them on result 2 (request 9). */
	@Override
	public void leftClicked(View sender) {
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < overlayPrefs.length; i++) {
			editor.putBoolean(overlayPrefs[i].toString(), overlayChecks[i].isChecked());
		}
		editor.putInt(getString(R.string.pref_overlay_layer), layerSpinner.getSelectedItemPosition()).commit();
		getBaseApplication().changeMapType(mapTypeSpinner.getSelectedItemPosition(), this);
		setResult(2);
		finish();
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
