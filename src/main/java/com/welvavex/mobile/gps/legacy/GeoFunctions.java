package com.welvavex.mobile.gps.legacy;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.GeodesicData;
import net.sf.geographiclib.GeodesicMask;

/**
 * Distances and courses on the WGS84 ellipsoid, and the metres per degree around a basis point
 * for short offsets.
 */
public class GeoFunctions {

	private static final double EARTH_RADIUS = 6371008.8;

	private static final GeoFunctions instance = new GeoFunctions();

	private GeodeticCoordinate basis;

	/** Metres per degree of latitude at the basis. */
	public double d_latitude;
	/** Metres per degree of longitude at the basis. */
	public double d_longitude;

	public static GeoFunctions getGeoFunctions() {
		return instance;
	}

	public GeodeticCoordinate getBasis() {
		return basis;
	}

	public void updateBasis(GeodeticCoordinate basis) {
		this.basis = basis;
		double phi = Math.toRadians(basis.getLatitude());
		double a = Geodesic.WGS84.EquatorialRadius();
		double e2 = Geodesic.WGS84.Flattening() * (2 - Geodesic.WGS84.Flattening());
		double w = Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
		d_latitude = Math.PI / 180 * a * (1 - e2) / (w * w * w);
		d_longitude = Math.PI / 180 * a * Math.cos(phi) / w;
	}

	/** Great-circle distance in whole metres. */
	public static long getDistance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return Math.round(2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h))));
	}

	/** Distance on the ellipsoid in metres. */
	public static double getAccurateDistance(double lat1, double lon1, double lat2, double lon2) {
		return Geodesic.WGS84.Inverse(lat1, lon1, lat2, lon2, GeodesicMask.DISTANCE).s12;
	}

	/** True course in degrees clockwise from north (0 to 360), from point 1 towards point 2. */
	public static double findTc(double lat1, double lon1, double lat2, double lon2) {
		GeodesicData data = Geodesic.WGS84.Inverse(lat1, lon1, lat2, lon2, GeodesicMask.AZIMUTH);
		return data.azi1 < 0 ? data.azi1 + 360 : data.azi1;
	}
}
