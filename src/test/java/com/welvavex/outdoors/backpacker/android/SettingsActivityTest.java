/*
 * Checks that SettingsActivity writes each setting into ConfigurationManager and rewrites the
 * summaries that depend on it. The tests set ConfigurationManager values before building the
 * screen, then call change listeners directly through change(). change and summary are shared with
 * AccountSettingsTest.
 */
package com.welvavex.outdoors.backpacker.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.standin.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	/** What the screen does when the user sets a value; the answer tells whether it is kept. */
	static boolean change(PreferenceActivity screen, String key, Object value) {
		Preference pref = screen.findPreference(key);
		return pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
	}

	/**
	 * Reads the summary as the listener last set it.
	 */
	static CharSequence summary(PreferenceActivity screen, String key) {
		return screen.findPreference(key).getSummary();
	}

	@Test
	public void eachSettingIsStoredWhereTheAppReadsIt() {
		ConfigurationManager.unitSystem.set("english");
		ConfigurationManager.arrivalRadius.set(30);
		ConfigurationManager.updateDistance.set(10.0);
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// With English units the stored 30 meters shows as 98 feet, since 30 m is about 98.4 ft.
		assertEquals("Arrive within 98 (feet)", summary(screen, "arrival_radius_edit"));

		// Switching to metric rewrites every unit-dependent summary and the radius text field,
		// while the stored radius stays 30.
		change(screen, "unit_system", "metric");
		assertEquals("metric", ConfigurationManager.unitSystem.get());
		assertEquals("Units: Metric", summary(screen, "unit_system"));
		assertEquals("Arrive within 30 (meters)", summary(screen, "arrival_radius_edit"));
		assertEquals("30", ((EditTextPreference) screen.findPreference("arrival_radius_edit")).getText());
		assertEquals("Record a position every 10 (meters)", summary(screen, "update_distance_edit"));

		change(screen, "weight", "80");
		assertEquals("80", ConfigurationManager.weight.get());
		change(screen, "gps_datum_format", "NAD27");
		assertEquals("NAD27", ConfigurationManager.datum.get());
		// Choosing format 4 resets the NAD27 datum set just above to WGS84, disables the datum
		// entry and explains it in a toast.
		change(screen, "position_format", "4");
		assertEquals(4, ConfigurationManager.locationFormat.get());
		assertEquals("WGS84", ConfigurationManager.datum.get());
		assertFalse(screen.findPreference("gps_datum_format").isEnabled());
		assertEquals("USNG requires the WGS84 datum; the datum was changed.", ShadowToast.getTextOfLatestToast());

		// 5000 is refused with a range toast and leaves the radius as it was; 50 is then stored.
		change(screen, "arrival_radius_edit", "5000");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The arrival radius must be between 0 and 1000"));
		change(screen, "arrival_radius_edit", "50");
		assertEquals(50, ConfigurationManager.arrivalRadius.get());
		// A distance of 2 first asks for confirmation; it is stored only after the positive button
		// and an idle main looper.
		change(screen, "update_distance_edit", "2");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2.0, ConfigurationManager.updateDistance.getDouble(), 0);

		assertFalse(screen.findPreference("maps_cache_size_edit").isEnabled());
		// Checkbox listeners take Boolean values.
		change(screen, "sound_checkbox", false);
		change(screen, "media_deletion_checkbox", true);
		change(screen, "magnetic_checkbox", true);
		assertFalse(ConfigurationManager.sound.get());
		assertTrue(ConfigurationManager.deleteMediaOnTripDelete.get());
		assertTrue(ConfigurationManager.useMagneticCompass.get());
	}

	@Test
	public void aWeightTypedInPoundsShowsBackAsTyped() {
		ConfigurationManager.unitSystem.set("english");
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		change(screen, "weight", "165");
		assertEquals("165.0", ((EditTextPreference) screen.findPreference("weight")).getText());
	}
}
