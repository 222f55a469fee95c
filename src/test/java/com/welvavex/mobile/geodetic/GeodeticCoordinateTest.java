/*
 * Checks how GeodeticCoordinate renders and parses positions under the datum and location format
 * kept in ConfigurationManager. assertFormats sets the datum and then steps the format index from
 * 0 upward, one expected string per format, so a shorter list checks only the first formats. The
 * grid test compares the configured-format path with the formatLocation overloads and
 * GeodeticUtil's split fields, and the parsing test matches typed strings against
 * LOCATION_FORMAT_MASKS before reading them.
 */
package com.welvavex.mobile.geodetic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.welvavex.mobile.config.ConfigurationManager;

@RunWith(RobolectricTestRunner.class)
public class GeodeticCoordinateTest {

	/**
	 * The datum and format are global settings, so each call changes them for whatever runs
	 * afterwards.
	 */
	private static void assertFormats(GeodeticCoordinate point, String datum, String... expected) {
		ConfigurationManager.datum.set(datum);
		for (int format = 0; format < expected.length; format++) {
			ConfigurationManager.locationFormat.set(format);
			assertEquals(datum + " format " + format, expected[format], point.formatLocationWithCurrentLocationFormat());
		}
	}

	@Test
	public void showsPositionInEachFormatAndDatum() {
		// Formats 4 and 6 print the same grid text; formats 3 and 5 differ in easting padding and
		// hemisphere letter, as in 0617169E against 617169E.
		assertFormats(new GeodeticCoordinate(45.51, -73.5), "WGS84", "N 45.51, W 073.5", "N 45 30.6, W 73 30.0",
				"N 45 30 36.0, W 73 30 00.0", "18T 0617169E 5040701N", "18TXR1716940701", "18N 617169E  5040701N",
				"18TXR1716940701");
		assertFormats(new GeodeticCoordinate(-33.86, 151.21), "WGS84", "S 33.86, E 151.21", "S 33 51.6, E 151 12.6",
				"S 33 51 36.0, E 151 12 36.0", "56H 0334416E 6251925N", "56HLH3441651925", "56S 334416E  6251925N",
				"56HLH3441651925");
		// Longitude 0 is east; MGRS digits keep their leading zeros.
		assertFormats(new GeodeticCoordinate(51.4778, 0), "WGS84", "N 51.4778, E 000.0", "N 51 28.668, E 0 00.0",
				"N 51 28 40.08, E 0 0 00.0", "31U 0291681E 5707228N", "31UBT9168107228", "31N 291681E  5707228N",
				"31UBT9168107228");
		// Near the equator and the prime meridian: plain decimals, no exponent.
		assertFormats(new GeodeticCoordinate(0.0005, -0.00001), "WGS84", "N 00.0005, W 000.00001", "N 0 00.03, W 0 00.0006");
		// NAD27 (true UTM of this point: 552915 E, 4183601 N); USNG and MGRS stay in WGS84.
		assertFormats(new GeodeticCoordinate(37.8, -122.4), "NAD27", "N 37.80009916, W 122.39894988",
				"N 37 48.00595, W 122 23.936993", "N 37 48 00.35697, W 122 23 56.21957", "10S 0552915E 4183600N",
				"10SEG5282183794", "10N 552915E  4183600N", "10SEG5282183794");
	}

	@Test
	public void everyPathShowsTheSameNad27Grid() throws Exception {
		GeodeticCoordinate denver = new GeodeticCoordinate(39.7392, -104.9903);
		// For formats 3 to 6 under NAD27, the configured-format output must equal both
		// formatLocation overloads, with and without the separator argument.
		ConfigurationManager.datum.set("NAD27");
		for (int format = 3; format <= 6; format++) {
			ConfigurationManager.locationFormat.set(format);
			String shown = denver.formatLocationWithCurrentLocationFormat();
			assertEquals(shown, denver.formatLocation(format, Datum.NAD27, " "));
			assertEquals(shown, denver.formatLocation(format, Datum.NAD27));
		}
		assertEquals("13S 0500880E 4398603N", denver.formatLocation(3, Datum.NAD27));
		// The split form holds northing, easting and zone; format 3 keeps the band letter S and
		// bare numbers, while format 5 adds N and E suffixes and the hemisphere N.
		assertEquals("[[4398603, 500880, 13S]]", Arrays.deepToString(GeodeticUtil.formatGeodeticCoordinate(denver, 3, Datum.NAD27)));
		assertEquals("[[4398603N, 500880E, 13N]]", Arrays.deepToString(GeodeticUtil.formatGeodeticCoordinate(denver, 5, Datum.NAD27)));
	}

	/**
	 * Maps a typed character to its mask type: N or S for a latitude hemisphere, E or W for
	 * longitude, digits as numbers, and anything else, such as spaces and dots, as locked.
	 */
	private static int typeOf(char c) {
		return "NS".indexOf(c) >= 0 ? GeodeticCoordinate.TYPE_HEM_LAT : "EW".indexOf(c) >= 0 ? GeodeticCoordinate.TYPE_HEM_LON
				: Character.isDigit(c) ? GeodeticCoordinate.TYPE_INT : GeodeticCoordinate.TYPE_LOCKED;
	}

	@Test
	public void readsTypedCoordinatesFromTheMasks() {
		String[][] typed = { { "N 45.51000 W 073.50000", "S 33.86000 E 151.21000" },
				{ "N 45 30.600 W 073 30.000", "S 33 51.600 E 151 12.600" },
				{ "N 45 30 36.00 W 073 30 00.00", "S 33 51 36.00 E 151 12 36.00" } };
		GeodeticCoordinate point = new GeodeticCoordinate();
		for (int format = 0; format < typed.length; format++) {
			int[] mask = GeodeticCoordinate.LOCATION_FORMAT_MASKS[format];
			for (int n = 0; n < 2; n++) {
				String text = typed[format][n];
				// Every typed string must be exactly as long as its format's mask, with each
				// character of the matching type.
				assertEquals(text, mask.length, text.length());
				for (int i = 0; i < mask.length; i++) {
					assertEquals(text + " at " + i, mask[i], typeOf(text.charAt(i)));
				}
				point.setLocationFromString(text, format, true);
				assertEquals(text, n == 0 ? 45.51 : -33.86, point.getLatitude(), 1e-9);
				assertEquals(text, n == 0 ? -73.5 : 151.21, point.getLongitude(), 1e-9);
			}
		}
		try {
			// Latitude 95 is out of range, so parsing must throw IllegalArgumentException.
			point.setLocationFromString("N 95.00000 W 073.50000", GeodeticCoordinate.LOCATION_FORMAT_DD, true);
			fail("latitude 95 accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
