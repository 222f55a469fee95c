package com.welvavex.outdoors.gpsapp.dao;

import android.content.Context;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Vector;

/** The outline of a place read from a KML file: its shapes, one coordinate list each. */
public class KmlPlace {

	private final Vector<Vector<GeodeticCoordinate>> shapes = new Vector<Vector<GeodeticCoordinate>>();

	/** The place read from a KML file, or null when it cannot be read. */
	public static KmlPlace from(File kmlFile) {
		InputStream in = null;
		try {
			in = new FileInputStream(kmlFile);
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(in, null);
			KmlPlace place = new KmlPlace();
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "coordinates".equals(parser.getName())) {
					place.addShape(parser.nextText());
				}
			}
			return place;
		} catch (Exception e) {
			Debug.debugWrite("KmlPlace.from > " + kmlFile + ": " + e);
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The KML of a place's media object, kept as files/kml/<id>.kml; fetched from the server's
	 * resources (kml/<id>.kml) when not kept yet. Null when it can be neither fetched nor read.
	 */
	public static KmlPlace getKMLfor(Context context, int mediaObjectId) {
		File file = new File(new File(context.getFilesDir(), "kml"), mediaObjectId + ".kml");
		if (!file.exists()) {
			InputStream in = null;
			OutputStream out = null;
			try {
				file.getParentFile().mkdirs();
				in = new URL("http://" + ConfigurationManager.serverUrl.get() + ConfigurationManager.bpResourcePath.get() + "kml/" + mediaObjectId + ".kml").openStream();
				out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					out.write(buffer, 0, n);
				}
			} catch (Exception e) {
				Debug.debugWrite("KmlPlace.getKMLfor > " + mediaObjectId + ": " + e);
				file.delete();
				return null;
			} finally {
				try {
					if (in != null)
						in.close();
					if (out != null)
						out.close();
				} catch (Exception e) {
				}
			}
		}
		return from(file);
	}

	public Vector<Vector<GeodeticCoordinate>> getShapes() {
		return shapes;
	}

	/** "lon,lat[,alt]" tuples separated by white space. */
	private void addShape(String coordinates) {
		Vector<GeodeticCoordinate> shape = new Vector<GeodeticCoordinate>();
		for (String tuple : coordinates.trim().split("\\s+")) {
			String[] values = tuple.split(",");
			if (values.length >= 2) {
				shape.add(new GeodeticCoordinate(Double.parseDouble(values[1]), Double.parseDouble(values[0])));
			}
		}
		if (!shape.isEmpty()) {
			shapes.add(shape);
		}
	}

	/** The smallest region holding every shape, or null for a place without coordinates. */
	public GeoRegion getExtents() {
		double north = -90, south = 90, west = 180, east = -180;
		for (Vector<GeodeticCoordinate> shape : shapes) {
			for (GeodeticCoordinate c : shape) {
				north = Math.max(north, c.getLatitude());
				south = Math.min(south, c.getLatitude());
				west = Math.min(west, c.getLongitude());
				east = Math.max(east, c.getLongitude());
			}
		}
		return shapes.isEmpty() ? null : new GeoRegion(north, west, south, east);
	}
}
