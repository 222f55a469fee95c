package com.welvavex.mobile.geodetic;

import com.welvavex.util.geographiclib.GeographicUtils;
import com.welvavex.util.geographiclib.GeographicUtils.CoordinateBasis;
import com.welvavex.util.geographiclib.GeographicUtils.LatLon;

/**
 * A geodetic datum: its ellipsoid and the series constants that GeodeticUtil's UTM formulas use.
 * Positions are kept in WGS84; geographicLib_ShiftDatums moves them to another datum.
 */
public class Datum {

	public static final Datum WGS84 = new Datum("WGS84", 6378137.0, 1 / 298.257223563, CoordinateBasis.KCB_GIS_DATUM_WGS84);
	/** NAD27 on the Clarke 1866 ellipsoid (b = 6356583.8 m). */
	public static final Datum NAD27 = new Datum("NAD27", 6378206.4, 1 - 6356583.8 / 6378206.4, CoordinateBasis.KCB_GIS_DATUM_NAD27);

	private static final Datum[] ALL = { WGS84, NAD27 };

	private final String name;
	private final CoordinateBasis basis;
	private final double a, e2, eprime2, aprime, fprime, gprime, r0, j1prime, j2prime;

	private Datum(String name, double a, double f, CoordinateBasis basis) {
		this.name = name;
		this.basis = basis;
		this.a = a;
		e2 = f * (2 - f);
		double e4 = e2 * e2, e6 = e4 * e2;
		eprime2 = e2 / (1 - e2);
		double m0 = 1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256;
		aprime = a * m0 * Math.PI / 180;
		double a2 = a * (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024);
		double a4 = a * (15 * e4 / 256 + 45 * e6 / 1024);
		fprime = -2 * a2 + 4 * a4;
		gprime = -8 * a4;
		r0 = 0.9996 * a * m0;
		double root = Math.sqrt(1 - e2);
		double e1 = (1 - root) / (1 + root);
		j1prime = 3 * e1 - 21 * e1 * e1 / 4 - 27 * e1 * e1 * e1 / 16 + 55 * e1 * e1 * e1 * e1 / 8;
		j2prime = 21 * e1 * e1 / 2 - 55 * e1 * e1 * e1 * e1 / 4;
	}

	/** The datum of that name; an unknown or null name gives WGS84. */
	public static Datum fromName(String name) {
		for (Datum datum : ALL) {
			if (datum.name.equals(name)) {
				return datum;
			}
		}
		return WGS84;
	}

	/**
	 * The point expressed in datum "to" instead of "from", as a new coordinate (the point itself
	 * when both are the same). The point is not changed.
	 */
	public static GeodeticCoordinate geographicLib_ShiftDatums(Datum from, Datum to, GeodeticCoordinate point) {
		if (from == to) {
			return point;
		}
		LatLon wgs84 = new LatLon();
		wgs84.lat = point.getLatitude();
		wgs84.lon = point.getLongitude();
		if (from != WGS84) {
			GeographicUtils.geographicDatumToWgs84(from.basis, point.getLatitude(), point.getLongitude(), wgs84);
		}
		LatLon shifted = wgs84;
		if (to != WGS84) {
			shifted = new LatLon();
			GeographicUtils.geographicWgs84ToDatum(wgs84.lat, wgs84.lon, to.basis, shifted);
		}
		return new GeodeticCoordinate(shifted.lat, shifted.lon, point.getAltitude());
	}

	public String getName() {
		return name;
	}

	/** Semi-major axis in metres. */
	public double getA() {
		return a;
	}

	/** First eccentricity squared. */
	public double getE2() {
		return e2;
	}

	/** Second eccentricity squared. */
	public double getEprime2() {
		return eprime2;
	}

	/** Meridian arc per degree of latitude. */
	public double getAprime() {
		return aprime;
	}

	public double getFprime() {
		return fprime;
	}

	public double getGprime() {
		return gprime;
	}

	/** Meridian arc per radian, scaled by the UTM factor 0.9996. */
	public double getR0() {
		return r0;
	}

	public double getJ1prime() {
		return j1prime;
	}

	public double getJ2prime() {
		return j2prime;
	}
}
