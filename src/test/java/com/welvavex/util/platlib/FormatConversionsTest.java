/*
 * Checks the display formats for distance, area, speed, altitude, temperature and weight under the
 * metric and then the English unit system set in ConfigurationManager.unitSystem. It then checks
 * byte sizes, elapsed time and conversions that take their units as arguments. The same inputs
 * give both sets of texts, so the formatters read the unit system at call time.
 */
package com.welvavex.util.platlib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

@RunWith(RobolectricTestRunner.class)
public class FormatConversionsTest {

	@Test
	public void showsUnitsInMetricAndEnglish() {
		ConfigurationManager.unitSystem.set(GeodeticUtil.metricSystem);
		assertEquals("1.5 km", FormatConversions.formatDistanceAllowZero(1500));
		assertEquals("850 m", FormatConversions.formatDistanceAllowZero(850));
		// 5000 sq m over 10000 sq m per hectare gives 0.50 ha.
		assertEquals("5000.0 sq m, 0.50 ha", FormatConversions.formatArea(5000));
		assertEquals("100.0 kph", FormatConversions.formatSpeed(100));
		assertEquals("1000 m", FormatConversions.formatAltitude(1000));
		assertEquals("20 \u00b0C", FormatConversions.formatTemperature(20));
		assertEquals("68.0", new UnitFormatter().getFormattedWeightWithoutUnit("68"));

		ConfigurationManager.unitSystem.set(GeodeticUtil.englishSystem);
		// 1500 m shows in feet, 1500 / 0.3048 = 4921.26, while 5000 m shows in miles, 5000 /
		// 1609.344 = 3.11.
		assertEquals("4921.26 ft", FormatConversions.formatDistanceAllowZero(1500));
		assertEquals("3.11 mi", FormatConversions.formatDistanceAllowZero(5000));
		assertEquals("53819.5 sq ft, 1.24 acres", FormatConversions.formatArea(5000));
		assertEquals("62.1 mph", FormatConversions.formatSpeed(100));
		assertEquals("3281 ft", FormatConversions.formatAltitude(1000));
		// 20 °C is 20 × 9/5 + 32 = 68 °F.
		assertEquals("68 \u00b0F", FormatConversions.formatTemperature(20));
		UnitFormatter formatter = new UnitFormatter();
		// The weight string is read as kilograms: 68 × 2.2046 = 149.9 lbs.
		assertEquals("149.9 lbs", formatter.getFormattedWeightWithoutUnit("68") + " " + formatter.getWeightUnits());
		assertEquals("68.0389", UnitFormatter.convertWeight(GeodeticUtil.englishSystem, GeodeticUtil.metricSystem, "150"));

		assertEquals("512 B", FormatConversions.convertBytesToString(512));
		// 1536 / 1024 = 1.5, so a kilobyte here is 1024 bytes.
		assertEquals("1.5 KB", FormatConversions.convertBytesToString(1536));
		// 3725 s is 1 h, 2 min and 5 s.
		assertEquals("1:02:05", FormatConversions.formatElapsedTime(3725));
		assertEquals(30.48, GeodeticUtil.convert(100, GeodeticUtil.feet, GeodeticUtil.meters), 1e-9);
		assertEquals(1609.344, GeodeticUtil.convert(1, GeodeticUtil.miles, GeodeticUtil.meters), 1e-9);
		// 20000 m / 1609.344 = 12.43 miles, shown to one decimal.
		assertEquals("12.4", GeodeticUtil.getDisplayDistance(20000, GeodeticUtil.englishSystem)[0]);
	}
}
