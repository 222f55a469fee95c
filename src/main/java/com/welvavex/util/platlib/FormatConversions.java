/*
 * Turns numbers and free text into display strings. Most methods delegate to one shared
 * UnitFormatter and call initOrUpdateToPreferedUnits on it before each formatting call.
 * convertBytesToString skips that step, and the integer, double, volume and currency helpers
 * format locally without the formatter. caseCorrectString title-cases text with extra rules for
 * name prefixes, hyphens, single letters and a table of exact-word replacements.
 */
package com.welvavex.util.platlib;

import android.util.Log;

import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

@SuppressWarnings("all")
public class FormatConversions {

    /**
     * One instance serves every static method, so its state is shared across all callers.
     */
    private static final UnitFormatter formatter = new UnitFormatter();

    public static String displayPrettyInteger(long n) {
        return Long.toString(n);
    }

    public static String displayPrettyDouble(double d, int precision) {
        // Uses the default locale, so (3.14159, 2) gives "3.14" in an English locale but "3,14"
        // where the decimal separator is a comma.
        return String.format("%." + precision + "f", d);
    }

    public static String formatDistanceAllowZero(double meters) {
        formatter.initOrUpdateToPreferedUnits();
        return formatter.getDisplayDistanceValue(meters);
    }

    public static String formatArea(double square_meters) {
        formatter.initOrUpdateToPreferedUnits();
        String[] formatterAreaStrings = formatter.getAreaStrings(square_meters);
        // Only the first two entries of the returned array are used, and the array must have at
        // least two of them.
        return formatterAreaStrings[0] + ", " + formatterAreaStrings[1];
    }

    public static String formatVolume(double cubic_meters) {
        // For example, 2.5 gives "2.50 cbm", formatted with the default locale as above.
        return displayPrettyDouble(cubic_meters, 2) + " cbm";
    }

    public static String formatCurrency(double amount) {
        // Always US dollars in US style whatever the device locale, so 1234.5 gives "$1,234.50".
        NumberFormat nf = DecimalFormat.getCurrencyInstance(Locale.US);
        return nf.format(amount);
    }

    public static String convertBytesToString(long bytes) {
        return formatter.convertBytesToString(bytes);
    }

    public static String formatTemperature(double celsius) {
        formatter.initOrUpdateToPreferedUnits();
        return formatter.getTempertureValue(celsius);
    }

    public static String formatSpeed(double speedKmh) {
        formatter.initOrUpdateToPreferedUnits();
        return formatter.getSpeedValue(speedKmh);
    }

    public static String formatPressure(double milliBars) {
        formatter.initOrUpdateToPreferedUnits();
        return formatter.formatPressure(milliBars);
    }

    public static String formatPrecipitation(double centimeters) {
        formatter.initOrUpdateToPreferedUnits();
        return formatter.formatPrecipitation(centimeters);
    }

    public static String formatElapsedTime(double seconds) {
        formatter.initOrUpdateToPreferedUnits();
        return formatter.formatElapsedTime(seconds);
    }

    public static String formatAltitude(double meters) {
        formatter.initOrUpdateToPreferedUnits();
        return formatter.getElevationValue(meters);
    }

    public static String declinationText(double declination) {
        formatter.initOrUpdateToPreferedUnits();
        return formatter.declinationText(declination);
    }

    /**
     * Built lazily on the first call to caseCorrectString; keys must match a whole word after all
     * the other edits.
     */
    private static HashMap<String,String> _kSpecialCase;
    private static final String[] _kSpecialPrefixes = { "Mc", "O'" };
    private static final String[] _kSpecialChars = { "-" };

    static public String caseCorrectString(String input) {

        if( _kSpecialCase == null ) {
            _kSpecialCase = new HashMap<String,String>();
            _kSpecialCase.put("Llc", "LLC");
        }

        // Does this:
        // WordUtils.capitalize(null)  = null
        // WordUtils.capitalize("")    = ""
        // WordUtils.capitalize("i am FINE")  = "I Am FINE"
        input = WordUtils.capitalize(input);
        // A null input reaches this split as null and throws NullPointerException. Runs of
        // whitespace collapse to one space on rejoin. Leading whitespace yields an empty first
        // element, which is skipped but still rejoined as a leading space.
        String[] components = input.split("\\s+");
        for ( int ii = 0; ii < components.length; ++ii ) {
            String s = components[ii];
            if ( s.length() == 0 ) {
                continue;
            }
            // Ensure certain prefixes have their second letter capitalized.
            for ( String prefix: _kSpecialPrefixes ) {
                // "Mcdonald" becomes "Mc" plus "Donald", giving "McDonald"; likewise "O'brien"
                // gives "O'Brien".
                if ( s.startsWith(prefix) ) {
                    s = s.substring(0, prefix.length()) + WordUtils.capitalize(s.substring(prefix.length()));
                    components[ii] = s;
                }
            }

            // Ensure certain characters are capitalized.
            for ( String specialChar: _kSpecialChars) {
                // indexOf finds only the first hyphen, so "a-b-c", already "A-b-c" after
                // capitalize, becomes "A-B-c".
                int index = s.indexOf(specialChar);
                if ( index >= 0 ) {
                    s = s.substring(0, index + 1) + WordUtils.capitalize(s.substring(index + 1));
                    components[ii] = s;
                }
            }

            // Single-character words such as "a" become "A".
            if ( s.length() == 1 ) {
                // Single letter words are upper-cased.
                s = s.toUpperCase();
                components[ii] = s;
            } else {
                // The lookup is exact and case-sensitive, so "llc" (capitalised to "Llc") becomes
                // "LLC", while "Llc," with a trailing comma is left as it is.
                String specialcase = _kSpecialCase.get(s);
                if ( specialcase != null ) {
                    components[ii] = specialcase;
                }
            }
        }

        // Words are rejoined with single spaces.
        return StringUtils.join(components, " ");
    }

    public static byte[] cryptographyWithDESUsingKey(boolean encrypt,
                                                     byte[] bytes) {

        Log.d("FormatConversions", "cryptographyWithDESUsingKey > encrypt = " + encrypt);

        return bytes;
    }
}
