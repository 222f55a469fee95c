/*
 * Checks GeodeticUtil's grid conversions, text parsing and extraction, distance and bearing
 * helpers, display rounding and format switching. UTM results are checked both as formatted text
 * and by converting back to latitude and longitude within 1e-5 degrees. Some methods read or
 * change the datum and format in ConfigurationManager, so tests set the datum first.
 */
package com.welvavex.mobile.geodetic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;

@RunWith(RobolectricTestRunner.class)
public class GeodeticUtilTest {

	/**
	 * Compares both axes within delta and puts the point's text in the failure message.
	 */
	private static void assertPoint(double lat, double lon, GeodeticCoordinate point, double delta) {
		assertEquals(point.toString(), lat, point.getLatitude(), delta);
		assertEquals(point.toString(), lon, point.getLongitude(), delta);
	}

	@Test
	public void convertsLatLonToUtmAndBack() {
		UTMCoordinate north = GeodeticUtil.geodeticToUTM(37.8, -122.4, Datum.WGS84);
		assertEquals("10S 0552821E 4183794N", north.formatUTMCoordinate(" "));
		assertPoint(37.8, -122.4, GeodeticUtil.UTMToGeodetic(north, Datum.WGS84), 1e-5);
		// the same point again, now on the Clarke 1866 ellipsoid
		UTMCoordinate clarke = GeodeticUtil.geodeticToUTM(37.8, -122.4, Datum.NAD27);
		// The same point's northing is 4183589 on NAD27 against 4183794 on WGS84, a gap of 205 m
		// from the ellipsoid alone.
		assertEquals("10S 0552822E 4183589N", clarke.formatUTMCoordinate(" "));
		assertPoint(37.8, -122.4, GeodeticUtil.UTMToGeodetic(clarke, Datum.NAD27), 1e-5);
		UTMCoordinate south = GeodeticUtil.geodeticToUTM(-33.86, 151.21, Datum.WGS84);
		assertEquals("56H 0334416E 6251925N", south.formatUTMCoordinate(" "));
		assertPoint(-33.86, 151.21, GeodeticUtil.UTMToGeodetic(south, Datum.WGS84), 1e-5);
		assertTrue(GeodeticUtil.validateUTM(north));
		assertTrue(GeodeticUtil.validateUTM(south));
		// Rejects an easting of 50000, a zone of 61 (UTM zones go from 1 to 60) and a negative
		// northing.
		assertFalse(GeodeticUtil.validateUTM(new UTMCoordinate("50000", "4183794", "10S")));
		assertFalse(GeodeticUtil.validateUTM(new UTMCoordinate("552821", "4183794", "61S")));
		assertFalse(GeodeticUtil.validateUTM(new UTMCoordinate("552821", "-5", "10S")));
	}

	@Test
	public void readsAndWritesUsngText() throws Exception {
		ConfigurationManager.datum.set("WGS84");
		// Spaces, lower case and hyphens are accepted, and all three spellings format back to the
		// same compact text.
		for (String text : new String[] { "18TWP1546748283", " 18T WP 15467 48283 ", "18t-wp-15467-48283" }) {
			GeodeticCoordinate point = GeodeticUtil.parseUSNGString(text);
			assertPoint(43.78744, -74.80777, point, 1e-5);
			assertEquals("18TWP1546748283", point.formatLocation(null, GeodeticCoordinate.LOCATION_FORMAT_USNG));
		}
		assertPoint(45.51242, -73.69778, GeodeticUtil.parseUsngString("18TXR0171640701"), 1e-5);
		for (String bad : new String[] { "18TWP154674828", "18TIO1546748283", "bogus" }) {
			try {
				GeodeticUtil.parseUSNGString(bad);
				fail(bad);
			} catch (IllegalCoordinateFormatException expected) {
			}
		}
	}

	@Test
	public void extractsCoordinatesFromFreeText() {
		String text = "Trail 18T-WP-15467-48283, again 18TWP1546748290; camp 14S 0245620 E 4061255 N, "
				+ "well 245087 E 3530614 N Zone 15S, lake N 45.51, W 073.5";
		// The last argument is a distance in meters below which found points are merged, so at 100
		// the nearby repeat is dropped.
		List<GeodeticCoordinate> found = GeodeticUtil.extractCoordinates(text, Datum.WGS84, 100);
		assertEquals(4, found.size()); // the second USNG point lies 7 m from the first
		assertPoint(43.78744, -74.80777, found.get(0), 1e-5);
		assertPoint(36.66293, -101.84612, found.get(1), 1e-5);
		assertPoint(31.88281, -95.69490, found.get(2), 1e-5);
		assertPoint(45.51, -73.5, found.get(3), 1e-9);
		// With a distance of 0 nothing is merged, so all five references come back.
		assertEquals(5, GeodeticUtil.extractCoordinates(text, Datum.WGS84, 0).size());
		// Degrees, minutes and seconds are read both with the hemisphere letter first and with it
		// after the numbers.
		found = GeodeticUtil.extractCoordinates("S 33 51 36, E 151 12 36 then 45 30 36 N 73 30 0 W", Datum.WGS84, 0);
		assertEquals(2, found.size());
		assertPoint(-33.86, 151.21, found.get(0), 1e-9);
		assertPoint(45.51, -73.5, found.get(1), 1e-9);
	}

	@Test
	public void measuresDistanceCourseAndDirection() {
		GeodeticCoordinate here = new GeodeticCoordinate(45.51, -73.5);
		GeodeticCoordinate north = new GeodeticCoordinate(45.52, -73.5);
		GeodeticCoordinate east = new GeodeticCoordinate(45.51, -73.49);
		GeodeticCoordinate southWest = new GeodeticCoordinate(45.5, -73.51);
		// A step of 0.01 degree north is about 1112 m, and the same step east at latitude 45.51 is
		// about 1112 × cos 45.51 ≈ 780 m.
		assertEquals(1112, GeodeticUtil.getDistance(here, north));
		assertEquals(780, GeodeticUtil.getDistance(here, east), 1);
		// findTC gives the course in degrees clockwise from north, so due east is 90 and the
		// south-west neighbor about 215.
		assertEquals(90, GeodeticUtil.findTC(here, east), 0.1);
		assertEquals(215, GeodeticUtil.findTC(here, southWest), 1);
		assertEquals("N", GeodeticUtil.findDirectionString(here, north));
		assertEquals("E", GeodeticUtil.findDirectionString(here, east));
		assertEquals("SW", GeodeticUtil.findDirectionString(here, southWest));
		// Degrees are mapped to compass sectors: 100 is E, 350 wraps round to N and 300 is NW.
		assertEquals("E", GeodeticUtil.getDirectionString(100));
		assertEquals("N", GeodeticUtil.getDirectionString(350));
		assertEquals("NW", GeodeticUtil.getDirectionString(300));
		assertEquals(Math.PI / 2, GeodeticUtil.getDirectionInRadian(90), 1e-6);
		assertPoint(45.50436, -74.00888, GeodeticUtil.findMidpoint(new GeodeticCoordinate(45, -75),
				new GeodeticCoordinate(46, -73)), 1e-5);
		Vector<GeodeticCoordinate> points = new Vector<GeodeticCoordinate>(Arrays.asList(north, east, southWest));
		// Returns the index of the nearest point in the list, or -1 for an empty list.
		assertEquals(1, GeodeticUtil.findClosestPosition(points, new GpsFixData(45.511, -73.491, 0)));
		assertEquals(2, GeodeticUtil.findClosestPosition(points, new GpsFixData(45.49, -73.52, 0)));
		assertEquals(-1, GeodeticUtil.findClosestPosition(new Vector<GeodeticCoordinate>(), new GpsFixData(45.49, -73.52, 0)));
	}

	@Test
	public void roundsDisplayedDistances() {
		// Takes meters and a unit system and returns the rounded figure first: 1609.344 m is 1
		// mile, 18520 m is 10 nautical miles, 42195 m is 42.2 km and a tiny distance shows as 0.
		assertEquals("1", GeodeticUtil.getDisplayDistance(1609.344, "english")[0]);
		assertEquals("5", GeodeticUtil.getDisplayDistance(8046.72, "english")[0]);
		assertEquals("10", GeodeticUtil.getDisplayDistance(18520, "nautical")[0]);
		assertEquals("42.2", GeodeticUtil.getDisplayDistance(42195, "metric")[0]);
		assertEquals("0", GeodeticUtil.getDisplayDistance(0.0004, "metric")[0]);
	}

	@Test
	public void changingTheFormatToUsngForcesWgs84() {
		// Choosing MGRS keeps NAD27 and returns null; choosing USNG switches the datum to WGS84
		// and returns it, and choosing USNG again returns null because nothing changes.
		ConfigurationManager.datum.set("NAD27");
		assertNull(GeodeticUtil.changeLocationFormat(GeodeticCoordinate.LOCATION_FORMAT_MGRS));
		assertEquals(GeodeticCoordinate.LOCATION_FORMAT_MGRS, ConfigurationManager.locationFormat.get());
		assertEquals("NAD27", ConfigurationManager.datum.get());
		assertSame(Datum.WGS84, GeodeticUtil.changeLocationFormat(GeodeticCoordinate.LOCATION_FORMAT_USNG));
		assertEquals(GeodeticCoordinate.LOCATION_FORMAT_USNG, ConfigurationManager.locationFormat.get());
		assertEquals("WGS84", ConfigurationManager.datum.get());
		assertNull(GeodeticUtil.changeLocationFormat(GeodeticCoordinate.LOCATION_FORMAT_USNG));
	}
}
