package com.welvavex.mobile.android.dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.welvavex.mobile.android.R;

public class DialogMapOverlayPack extends DialogMapOverlay {

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//remove starting map from pack
		findViewById(R.id.map_data_set_layout).setVisibility(View.GONE);
		findViewById(R.id.offline_maps_layout).setVisibility(View.GONE);

    }
	
	
	/**
	 * updateMapConfig save the SharedPreferences for the Pack Overlay settings
	 * 
	 */
	private void updateMapConfig() {
		SharedPreferences.Editor prefEditor = prefs.edit();
		for(int i=0;i<overlayPrefs.length;i++){
    		prefEditor.putBoolean((String)overlayPrefs[i], overlayChecks[i].isChecked());
    	}
    	prefEditor.commit();
    	
    	getBaseApplication().changeMapType(mapTypeSpinner.getSelectedItemPosition(), this);
	}


	@Override
	protected void setupOverlays() {
		//Pack specific overlays
		setupOverlays(R.array.mapcache_overlay_prefs, R.array.mapcache_overlay_defaults, R.array.mapcache_overlay_names);
		publicLandPref = getString(R.string.mapcache_pref_overlay_public_land);
		
	}


	/**
	 * leftClicked saves the overlay settings and closes the dialog
	 * 
	 */
	@Override
	public void leftClicked(View sender) {
		updateMapConfig();
		
		setResult(2);
		finish();
	}
}
