/*
 * Wizard step where the user names a map pack and picks the map types it holds. onCreate reads the
 * suggested name and builds the checkboxes from saved preferences. onResume uses login state and
 * PurchaseManager to decide how a tap on the additional-layer checkbox behaves. Pressing next
 * checks the name and selection, writes each checkbox back to preferences, and adds type codes,
 * zero-filled zoom arrays and the name to the caller's criteria bundle. It then starts the zoom
 * selection screen.
 */
package com.welvavex.mobile.android.map.packs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarMultiButtonActivity;
import com.welvavex.mobile.android.inapp.PurchaseManager;

import java.util.ArrayList;

/**
 * Description: In this section the user can select which map types must be
 * included in the pack
 * 
 */
public class MapPackEditMapTypes extends UtilBarMultiButtonActivity {
	/**
	 * Bundle keys under which the selected types, the zoom arrays and the name are passed on
	 * inside extra_mapset_criteria.
	 */
	public static final String MAX_ZOOM_LEVELS = "max_zoom_levels";
	public static final String MIN_ZOOM_LEVELS = "min_zoom_levels";
	public static final String MAP_SET_NAME = "map_set_name";
	public static final String MAP_TYPES = "map_types";

	/**
	 * Describe the extra layer: the type code appended to the selection, the preference resource
	 * holding its checkbox state, and the product id checked in onResume.
	 */
	protected char additionalLayerChar = 'b';

	protected int additionalLayerPref = R.string.pref_map_cache_type_p;

	protected int additionalLayerProductId = 1;

	private CharSequence nextMapSetName;

	private EditText mapSetNameTxt;
	/**
	 * Set in onResume; true when the user is elite or the additional layer's product has not
	 * expired.
	 */
	private boolean hasExtraLayerAccess;

	private CheckBox m_cbAerial;

	private CheckBox m_cbAerialn;

	private CheckBox m_cbTopo;

	private CheckBox m_cbOcycle;

	private CheckBox m_cbOstreet;

	protected CheckBox m_cbAdditionalLayer;


	protected PurchaseManager purchaseManager;

	@Override
	protected String getViewTitle() {
		return getString(R.string.map_cache);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.map_cache_edit_map_types;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle bSavedState) {
		super.onCreate(bSavedState);
		// Keeps the keyboard hidden on entry, even though the name field is editable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		purchaseManager = getOutdoorsApplication().getPurchaseManager();
		// get the extras
		Intent it = getIntent();
		// getExtras() is dereferenced directly, so the launching intent must carry extras.
		// nextMapSetName becomes the initial name.
		nextMapSetName = it.getExtras().getString("nextMapSetName");

		button4.setBackgroundResource(R.drawable.button_next);
		button4.setVisibility(View.VISIBLE);

		// This must run here because onResume, which follows onCreate, sets a listener on
		// m_cbAdditionalLayer, which is created in setupViews.
		setupViews();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Recomputed on every resume, so a login or purchase made elsewhere takes effect when the
		// user returns.
		hasExtraLayerAccess = purchaseManager.isElite()
				|| !purchaseManager.isExpired(additionalLayerProductId);

		// Without login or access, a tap unchecks the box again and shows a toast saying why. With
		// access, the listener does nothing and the checkbox's own toggle stands.
		if (!getLoginManager().isUserLoggedIn()) {
			m_cbAdditionalLayer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_cbAdditionalLayer.setChecked(false);
					Toast.makeText(getApplicationContext(),
							R.string.login_or_register_for_full_access,
							Toast.LENGTH_SHORT).show();
				}
			});
		} else if (!hasExtraLayerAccess) {
			m_cbAdditionalLayer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_cbAdditionalLayer.setChecked(false);
					Toast.makeText(getApplicationContext(),
							R.string.no_valid_plb_subscription_msg,
							Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			m_cbAdditionalLayer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
	}

	protected void setupViews() {
		mapSetNameTxt = (EditText) findViewById(R.id.map_tiles_types_name);
		mapSetNameTxt.setText(nextMapSetName);

		// setup check boxes
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		// aerial
		m_cbAerial = (CheckBox) findViewById(R.id.checkbox_aerial);

		// Each checkbox starts from its saved preference, unchecked when none is stored;
		// button4Clicked writes the states back.
		m_cbAerial.setChecked(sp.getBoolean(
				getString(R.string.pref_map_cache_type_a), false));

		// aerialn
		m_cbAerialn = (CheckBox) findViewById(R.id.checkbox_aerialn);

		m_cbAerialn.setChecked(sp.getBoolean(
				getString(R.string.pref_map_cache_type_i), false));

		// Topo
		m_cbTopo = (CheckBox) findViewById(R.id.checkbox_topo);

		m_cbTopo.setChecked(sp.getBoolean(
				getString(R.string.pref_map_cache_type_t), false));

		m_cbOcycle = (CheckBox) findViewById(R.id.checkbox_ocycle);

		m_cbOcycle.setChecked(sp.getBoolean(
				getString(R.string.pref_map_cache_type_c), false));

		m_cbOstreet = (CheckBox) findViewById(R.id.checkbox_ostreet);

		m_cbOstreet.setChecked(sp.getBoolean(
				getString(R.string.pref_map_cache_type_o), false));

		m_cbAdditionalLayer = (CheckBox) findViewById(R.id.additional_layer);

		// The extra layer's state is restored from the preference named by additionalLayerPref.
		m_cbAdditionalLayer.setChecked(sp.getBoolean(
				getString(additionalLayerPref), false));
	}

	@Override
	public void button4Clicked(View sender) {
		// The name is trimmed first, so one made only of spaces counts as empty.
		if (mapSetNameTxt.getText().toString().trim().length() == 0) {
			// Need a map set name
			Toast.makeText(this, R.string.enter_map_set_name_hint,
					Toast.LENGTH_SHORT).show();
		} else {
			// determine the map types
			ArrayList<Character> mapTypeList = new ArrayList<Character>();

			// Preference edits are collected while the type list is built and committed once after
			// validation.
			SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this)
					.edit();

			// aerial
			if (m_cbAerial.isChecked()) {
				// Codes are appended in the order the checkboxes are tested, and that order
				// becomes the order of mapTypes.
				mapTypeList.add('a');

				e.putBoolean(getString(R.string.pref_map_cache_type_a), true);
			} else {
				e.putBoolean(getString(R.string.pref_map_cache_type_a), false);
			}

			// aerialn
			if (m_cbAerialn.isChecked()) {
				mapTypeList.add('i');

				e.putBoolean(getString(R.string.pref_map_cache_type_i), true);
			} else {
				e.putBoolean(getString(R.string.pref_map_cache_type_i), false);
			}

			// Topo
			if (m_cbTopo.isChecked()) {
				mapTypeList.add('t');

				e.putBoolean(getString(R.string.pref_map_cache_type_t), true);
			} else {
				e.putBoolean(getString(R.string.pref_map_cache_type_t), false);
			}

			// Ocycle
			if (m_cbOcycle.isChecked()) {
				mapTypeList.add('c');
				e.putBoolean(getString(R.string.pref_map_cache_type_c), true);
			} else {
				e.putBoolean(getString(R.string.pref_map_cache_type_c), false);
			}

			// Ostreet
			if (m_cbOstreet.isChecked()) {
				mapTypeList.add('o');
				e.putBoolean(getString(R.string.pref_map_cache_type_o), true);
			} else {
				e.putBoolean(getString(R.string.pref_map_cache_type_o), false);
			}

			// check if one is selected
			if (mapTypeList.size() == 0) {
				Toast.makeText(this, R.string.select_map_types_hint,
						Toast.LENGTH_SHORT).show();
			} else {

				// Additional Layer
				if (m_cbAdditionalLayer.isChecked()) {
					mapTypeList.add(additionalLayerChar);

					e.putBoolean(getString(additionalLayerPref), true);
				} else {
					e.putBoolean(getString(additionalLayerPref), false);
				}

				// Example: with aerial, topo and the extra layer checked, mapTypes becomes 'a',
				// 't', 'b' (using the default additionalLayerChar), and both zoom arrays hold
				// three zeros.
				char[] mapTypes = new char[mapTypeList.size()];

				for (int c = 0; c < mapTypeList.size(); c++) {
					mapTypes[c] = mapTypeList.get(c).charValue();
				}

				// create placeholders for max/min zoom levels
				int maxZoomLevels[] = new int[mapTypes.length];
				// One slot per selected type, all zero.
				int minZoomLevels[] = new int[mapTypes.length];

				// pass the criteria on to the zoom selection
				Bundle mapSetCriteria = getIntent().getExtras()
						.getBundle("extra_mapset_criteria");

				// The caller must supply extra_mapset_criteria in its extras, because the
				// selection is written into that bundle before it is forwarded.
				mapSetCriteria.putCharArray(MAP_TYPES, mapTypes);
				mapSetCriteria.putIntArray(MAX_ZOOM_LEVELS, maxZoomLevels);
				mapSetCriteria.putIntArray(MIN_ZOOM_LEVELS, minZoomLevels);
				mapSetCriteria.putString(MAP_SET_NAME, mapSetNameTxt.getText()
						.toString().trim());

				Intent it = new Intent(MapPackEditMapTypes.this,
						getBaseApplication().getMapPackZoomSelectClass());
				it.putExtra("extra_mapset_criteria", mapSetCriteria);
				// Passes index 0 as extra_map_type_idx.
				it.putExtra("extra_map_type_idx", 0);
				startActivity(it);
			}
			// save for later
			e.commit();
		}
	}

}
