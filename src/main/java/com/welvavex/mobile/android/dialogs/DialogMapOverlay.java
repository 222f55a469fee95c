package com.welvavex.mobile.android.dialogs;

import com.welvavex.mobile.android.R;

/** The map's layer choice, opened by the map (request 9); the map issue fills it. */
public class DialogMapOverlay extends DialogActivity {

	@Override
	protected String getViewTitle() {
		return getString(R.string.map_layers_title);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.dialog_map_overlay;
	}
}
