/*
 * Checks that the map overlay dialog saves the chosen map type and overlay switches to the default
 * shared preferences, then closes with result code 2 when its left button is pressed. The app is
 * first prepared through MapPackListTest.manager.
 */
package com.welvavex.mobile.android.map.packs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.DialogMapOverlayPack;
import com.welvavex.standin.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogMapOverlayPackTest {

	@Rule
	public StandInServerRule server = new StandInServerRule();

	@Test
	public void overlaySettingsChangeThePacksMapTypeAndOverlays() {
		MapPackListTest.manager();
		DialogMapOverlayPack dialog = Robolectric.buildActivity(DialogMapOverlayPack.class).setup().get();
		// The map data set row is hidden in this dialog.
		assertEquals(android.view.View.GONE, dialog.findViewById(R.id.map_data_set_layout).getVisibility());
		((Spinner) dialog.findViewById(R.id.map_type_spinner)).setSelection(2);
		// The first overlay check box is public land, which starts out checked.
		CheckBox publicLand = (CheckBox) ((LinearLayout) dialog.findViewById(R.id.overlay_checks)).getChildAt(0);
		assertTrue(publicLand.isChecked());
		publicLand.setChecked(false);

		// The left button saves both changes and finishes the dialog.
		dialog.findViewById(R.id.left_button).performClick();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(dialog);
		assertEquals(2, prefs.getInt(dialog.getString(R.string.pref_map_type), 0));
		assertFalse(prefs.getBoolean(dialog.getString(R.string.mapcache_pref_overlay_public_land), true));
		assertEquals(2, shadowOf(dialog).getResultCode());
		assertTrue(dialog.isFinishing());
	}
}
