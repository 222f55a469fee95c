/*
 * Declares native methods whose parameters are latitude/longitude pairs, UTM and MGRS components
 * or a datum choice, together with public-field holder classes that callers pass in to receive
 * output. The static initialiser loads the backing libraries when the class is first initialised,
 * so that runs before any native method can be called. Each holder's toString builds display text
 * purely from its own fields, with no native call.
 */
package com.welvavex.util.geographiclib;

public class GeographicUtils {

    /**
     * Mutable holder passed as the last argument of several native methods so that a latitude and
     * longitude can come back alongside the boolean return.
     */
    public static class LatLon {
        public double lat;
        public double lon;
    }

    public static class UTMCoordinate {
        public double easting;
        public double northing;
        public int zone;
        public boolean northp;

        public String getHemisphere() {
            return northp ? "N" : "S";
        }

        public String toString() {
            // Casting to long truncates toward zero, so zone 33, northp true, easting 500000.9 and
            // northing 4649776.2 give "33N 500000E  4649776N", with two spaces before the
            // northing.
            return "" + zone + getHemisphere() + " " + (long)easting + "E  " + (long)northing + "N";
        }
    }

    public static class MGRSCoordinate {
        public int zone;
        public char latitudeZoneLetter;
        public char digraphEasting;
        public char digraphNorthing;
        public double gridEasting;
        public double gridNorthing;

        /**
         * Fields are concatenated with no separators, so zone 33, band 'T', digraph 'W' and 'N',
         * easting 1546.7 and northing 98765.2 give "33TWN0154698765".
         */
        public String toString() {
            // Whole metres within the 100 km square, five digits each with leading zeros, so an
            // easting of 1546 reads "01546".
            String eastStr = String.format(java.util.Locale.ROOT, "%05d", (long) gridEasting);
            String northStr = String.format(java.util.Locale.ROOT, "%05d", (long) gridNorthing);

            StringBuilder sb = new StringBuilder();
            sb.append(zone);
            sb.append(latitudeZoneLetter);
            sb.append(digraphEasting);
            sb.append(digraphNorthing);
            sb.append(eastStr);

            // Both digit strings have five digits, so the padding below does not apply.
            int diff = eastStr.length() - northStr.length();
            if(diff > 0) {
                sb.append(" ");
                sb.append(northStr);
                for(int i = 0; i < diff; i++) {
                    sb.append("0");
                }
            }
            else
            {
                if(diff < 0)
                {
                    for(int i = 0; i < -diff; i++) {
                        sb.append("0");
                    }
                }
                sb.append(northStr);
            }

            return sb.toString();
        }
    }

    /**
     * Apart from geographicLatitudeBandLetter, results come back through the holder objects passed
     * in, and the boolean return is what the caller can test.
     */
    public native static boolean geographicMgrsParse(String mgrs, MGRSCoordinate mgrsCoordinate);
    public native static boolean geographicMgrsForward(double lat, double lon, MGRSCoordinate mgrsCoordinate);
    public native static boolean geographicMgrsReverse(int zone, char latitudeZoneLetter, char digraphEasting, char digraphNorthing, double gridEasting, double gridNorthing, LatLon latLon);
    public native static char geographicLatitudeBandLetter(double lat);

    public native static boolean geographicUtmParse(String mgrs, UTMCoordinate mgrsCoordinate, LatLon latLon);
    public native static boolean geographicUtmForward(double lat, double lon, UTMCoordinate latLon);
    public native static boolean geographicUtmReverse(int zone, boolean northp, double easting, double northing, LatLon latLon);

    public enum CoordinateBasis {
        KCB_GIS_DATUM_DEFAULT,
        KCB_GIS_DATUM_WGS84,
        KCB_GIS_DATUM_NAD27
    }
    
    static public native boolean geographicWgs84ToDatum(double latitudeWgs84, double longitudeWgs84, CoordinateBasis representation, LatLon latLon);
    static public native boolean geographicDatumToWgs84(CoordinateBasis msgIn, double latitudeWgs84, double longitudeWgs84, LatLon latLon);

    static {
        // The C++ runtime is loaded first so that it is already present when the second library
        // loads; if either library is missing, UnsatisfiedLinkError propagates from class
        // initialisation.
        System.loadLibrary("c++_shared");
        System.loadLibrary("geographic-utils");
    }
}
