/*
 * Builds a trip with a waypoint, a two-point route, a track with laps and a pause, and an empty
 * track. It exports the trip with toGPX and parses the result as XML to check the elements. A
 * second, empty trip exported with false checks that no metadata element is written.
 */
package com.welvavex.outdoors.gpsapp.dao;

import static org.junit.Assert.assertEquals;

import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Exporting a trip as GPX, as the trip list's Export item does. */
@RunWith(RobolectricTestRunner.class)
public class TripTest {

	private static GpsPosition position(double lat, double distance, int type) {
		GpsFixData fix = new GpsFixData(lat, 7.0, 500);
		// Times step one second per metre of distance from a fixed start, so each point has its
		// own time.
		fix.setTime(1700000000000L + (long) distance * 1000);
		return new GpsPosition(fix, distance, fix.getTime(), type);
	}

	private static Document parse(String gpx) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(gpx.getBytes("UTF-8")));
	}

	@Test
	public void exportsGpx() throws Exception {
		Trip trip = new Trip(ActivityManager.getActivityById(11));
		// The ampersand and angle brackets must be escaped in the GPX for it to parse back to this
		// exact text.
		trip.setName("Lakes & <Hills>");
		trip.setTimestamp(1700000000000L);
		// A longitude of 0.00005 checks that the coordinate is written as 0.00005, not in the
		// exponent form Double.toString gives.
		PointOfInterest camp = new PointOfInterest(45.5, 0.00005, 1200);
		camp.setName("Camp");
		camp.setMedia(new Media("/sdcard/camp.jpg", Media.TYPE_PHOTO));
		trip.getPoints().add(camp);
		Route route = new Route("Pass");
		route.addRoutePoint(new RoutePoint(45.0, 7.0, 0, "Start"));
		route.addRoutePoint(new RoutePoint(45.01, 7.0, 0, "Top"));
		trip.getRoutes().add(route);
		Track track = new Track("Track 1");
		track.getPositions().add(position(45.000, 0, GpsPosition.TYPE_LAP));
		track.getPositions().add(position(45.001, 111, GpsPosition.TYPE_POSITION));
		// A pause mark with no fix, sitting between two laps.
		track.getPositions().add(new GpsPosition(null, 111, 0, GpsPosition.TYPE_PAUSE));
		track.getPositions().add(position(45.002, 222, GpsPosition.TYPE_LAP));
		trip.getTracks().add(track);
		trip.getTracks().add(new Track("Empty"));

		Element gpx = parse(trip.toGPX(true)).getDocumentElement();
		assertEquals("Lakes & <Hills>", gpx.getElementsByTagName("metadata").item(0).getFirstChild().getTextContent());
		// The first time element carries the trip timestamp as UTC in ISO 8601 form.
		assertEquals("2023-11-14T22:13:20Z", gpx.getElementsByTagName("time").item(0).getTextContent());
		Element wpt = (Element) gpx.getElementsByTagName("wpt").item(0);
		assertEquals("45.5", wpt.getAttribute("lat"));
		assertEquals("0.00005", wpt.getAttribute("lon"));
		assertEquals("1200", wpt.getElementsByTagName("ele").item(0).getTextContent());
		assertEquals("Camp", wpt.getElementsByTagName("name").item(0).getTextContent());
		assertEquals("/sdcard/camp.jpg", ((Element) wpt.getElementsByTagName("link").item(0)).getAttribute("href"));
		assertEquals(2, gpx.getElementsByTagName("rtept").getLength());
		assertEquals("Top", ((Element) gpx.getElementsByTagName("rtept").item(1)).getElementsByTagName("name").item(0).getTextContent());
		assertEquals(2, gpx.getElementsByTagName("trk").getLength());
		Element trk = (Element) gpx.getElementsByTagName("trk").item(0);
		// a new lap starts a new segment; the pause has no position
		assertEquals(2, trk.getElementsByTagName("trkseg").getLength());
		assertEquals(3, trk.getElementsByTagName("trkpt").getLength());
		assertEquals("45.002", ((Element) trk.getElementsByTagName("trkpt").item(2)).getAttribute("lat"));
		Element empty = (Element) gpx.getElementsByTagName("trk").item(1);
		// An empty track still gets its own trk element.
		assertEquals(0, empty.getElementsByTagName("trkpt").getLength());

		assertEquals(0, parse(new Trip().toGPX(false)).getElementsByTagName("metadata").getLength());
	}
}
