// geographic-utils: the app's native geographic library. JNI bodies for the native methods of
// com.welvavex.util.geographiclib.GeographicUtils, built on GeographicLib (MGRS, UTMUPS,
// Geocentric). Every function returns false (or '\0') on invalid input instead of throwing.
#include <jni.h>
#include <cctype>
#include <cmath>
#include <algorithm>
#include <cstdio>
#include <string>
#include <GeographicLib/Constants.hpp>
#include <GeographicLib/Geocentric.hpp>
#include <GeographicLib/MGRS.hpp>
#include <GeographicLib/UTMUPS.hpp>

using namespace GeographicLib;

#define JNI_NAME(name) Java_com_welvavex_util_geographiclib_GeographicUtils_##name

static void setInt(JNIEnv* env, jobject o, const char* f, jint v) {
    env->SetIntField(o, env->GetFieldID(env->GetObjectClass(o), f, "I"), v);
}
static void setChar(JNIEnv* env, jobject o, const char* f, jchar v) {
    env->SetCharField(o, env->GetFieldID(env->GetObjectClass(o), f, "C"), v);
}
static void setDouble(JNIEnv* env, jobject o, const char* f, jdouble v) {
    env->SetDoubleField(o, env->GetFieldID(env->GetObjectClass(o), f, "D"), v);
}
static void setBool(JNIEnv* env, jobject o, const char* f, jboolean v) {
    env->SetBooleanField(o, env->GetFieldID(env->GetObjectClass(o), f, "Z"), v);
}
static void setLatLon(JNIEnv* env, jobject o, double lat, double lon) {
    setDouble(env, o, "lat", lat);
    setDouble(env, o, "lon", lon);
}

static std::string toString(JNIEnv* env, jstring s) {
    const char* c = env->GetStringUTFChars(s, nullptr);
    std::string r(c ? c : "");
    if (c) env->ReleaseStringUTFChars(s, c);
    return r;
}

static bool validLatLon(double lat, double lon) {
    return std::isfinite(lat) && std::isfinite(lon) && std::fabs(lat) <= 90;
}

// Splits a compact MGRS string (upper case, no separators: [zone]band letter letter digits)
// into the MGRSCoordinate fields. p digits per axis are scaled by 10^(5-p).
static bool fillMgrs(JNIEnv* env, jobject out, const std::string& s) {
    size_t i = 0;
    while (i < s.size() && i < 2 && isdigit((unsigned char)s[i])) i++;
    if (s.size() < i + 3) return false;
    int zone = i ? std::stoi(s.substr(0, i)) : 0;
    std::string digits = s.substr(i + 3);
    size_t p = digits.size() / 2;
    if (digits.size() % 2) return false;
    for (char c : digits) if (!isdigit((unsigned char)c)) return false;
    double scale = std::pow(10.0, 5 - (int)p);
    double e = p ? std::stod(digits.substr(0, p)) * scale : 0;
    double n = p ? std::stod(digits.substr(p)) * scale : 0;
    setInt(env, out, "zone", zone);
    setChar(env, out, "latitudeZoneLetter", s[i]);
    setChar(env, out, "digraphEasting", s[i + 1]);
    setChar(env, out, "digraphNorthing", s[i + 2]);
    setDouble(env, out, "gridEasting", e);
    setDouble(env, out, "gridNorthing", n);
    return true;
}

extern "C" {

JNIEXPORT jboolean JNICALL JNI_NAME(geographicMgrsForward)(JNIEnv* env, jclass, jdouble lat, jdouble lon, jobject out) {
    if (!out || !validLatLon(lat, lon)) return JNI_FALSE;
    try {
        int zone; bool northp; double x, y;
        std::string mgrs;
        UTMUPS::Forward(lat, lon, zone, northp, x, y);
        MGRS::Forward(zone, northp, x, y, lat, 5, mgrs);
        return fillMgrs(env, out, mgrs) ? JNI_TRUE : JNI_FALSE;
    } catch (const std::exception&) {
        return JNI_FALSE;
    }
}

JNIEXPORT jboolean JNICALL JNI_NAME(geographicMgrsParse)(JNIEnv* env, jclass, jstring text, jobject out) {
    if (!text || !out) return JNI_FALSE;
    // Separators (white space, '_', ',', '-') may appear between and inside the parts.
    std::string s;
    for (char c : toString(env, text)) {
        if (isspace((unsigned char)c) || c == '_' || c == ',' || c == '-') continue;
        if (!isalnum((unsigned char)c)) return JNI_FALSE;
        s += (char)toupper((unsigned char)c);
    }
    try {
        // GeographicLib checks the letters, the band/square agreement and the digit count.
        int zone, prec; bool northp; double x, y;
        MGRS::Reverse(s, zone, northp, x, y, prec, false);
        if (zone == UTMUPS::INVALID || prec < 0) return JNI_FALSE;
        return fillMgrs(env, out, s) ? JNI_TRUE : JNI_FALSE;
    } catch (const std::exception&) {
        return JNI_FALSE;
    }
}

JNIEXPORT jboolean JNICALL JNI_NAME(geographicMgrsReverse)(JNIEnv* env, jclass, jint zone, jchar band, jchar digraphE,
        jchar digraphN, jdouble gridE, jdouble gridN, jobject out) {
    if (!out || zone < 0 || zone > 60 || !(gridE >= 0 && gridE < 100000) || !(gridN >= 0 && gridN < 100000))
        return JNI_FALSE;
    if (band > 127 || digraphE > 127 || digraphN > 127) return JNI_FALSE;
    double fe = std::floor(gridE), fn = std::floor(gridN);
    char buf[32];
    if (zone > 0)
        snprintf(buf, sizeof buf, "%02d%c%c%c%05d%05d", (int)zone, toupper(band), toupper(digraphE), toupper(digraphN), (int)fe, (int)fn);
    else
        snprintf(buf, sizeof buf, "%c%c%c%05d%05d", toupper(band), toupper(digraphE), toupper(digraphN), (int)fe, (int)fn);
    try {
        int z, prec; bool northp; double x, y, lat, lon;
        MGRS::Reverse(buf, z, northp, x, y, prec, false);
        if (z == UTMUPS::INVALID) return JNI_FALSE;
        UTMUPS::Reverse(z, northp, x + (gridE - fe), y + (gridN - fn), lat, lon);
        setLatLon(env, out, lat, lon);
        return JNI_TRUE;
    } catch (const std::exception&) {
        return JNI_FALSE;
    }
}

JNIEXPORT jchar JNICALL JNI_NAME(geographicLatitudeBandLetter)(JNIEnv*, jclass, jdouble lat) {
    // Bands C..X of 8 degrees from -80; X runs to 84. Beyond the UTM range the band is clamped
    // to C or X (the polar letters A/B/Y/Z would need the longitude).
    if (!(std::fabs(lat) <= 90)) return 0;
    int ilat = (int)std::floor(lat);
    int band = std::max(-10, std::min(9, (ilat + 80) / 8 - 10));
    return "CDEFGHJKLMNPQRSTUVWX"[band + 10];
}

JNIEXPORT jboolean JNICALL JNI_NAME(geographicUtmForward)(JNIEnv* env, jclass, jdouble lat, jdouble lon, jobject out) {
    if (!out || !validLatLon(lat, lon)) return JNI_FALSE;
    try {
        int zone; bool northp; double x, y;
        UTMUPS::Forward(lat, lon, zone, northp, x, y);   // standard zone (0 = UPS near the poles)
        setDouble(env, out, "easting", x);
        setDouble(env, out, "northing", y);
        setInt(env, out, "zone", zone);
        setBool(env, out, "northp", northp);
        return JNI_TRUE;
    } catch (const std::exception&) {
        return JNI_FALSE;
    }
}

JNIEXPORT jboolean JNICALL JNI_NAME(geographicUtmReverse)(JNIEnv* env, jclass, jint zone, jboolean northp,
        jdouble easting, jdouble northing, jobject out) {
    if (!out || zone < 0 || zone > 60 || !std::isfinite(easting) || !std::isfinite(northing)) return JNI_FALSE;
    try {
        double lat, lon;
        UTMUPS::Reverse(zone, northp, easting, northing, lat, lon);
        setLatLon(env, out, lat, lon);
        return JNI_TRUE;
    } catch (const std::exception&) {
        return JNI_FALSE;
    }
}

// Reads the form UTMCoordinate.toString() writes: "18N 617169E  5040701N" (zone, hemisphere
// N/S, easting with optional E, northing with optional N; any spacing).
static void skipSpaces(const char*& p) { while (isspace((unsigned char)*p)) p++; }
static bool readNumber(const char*& p, double& v) {   // digits with an optional fraction
    std::string t;
    while (isdigit((unsigned char)*p) || (*p == '.' && t.find('.') == std::string::npos)) t += *p++;
    if (t.empty() || t == ".") return false;
    v = std::stod(t);
    return true;
}

JNIEXPORT jboolean JNICALL JNI_NAME(geographicUtmParse)(JNIEnv* env, jclass, jstring text, jobject out, jobject latLon) {
    if (!text || !out || !latLon) return JNI_FALSE;
    std::string s = toString(env, text);
    const char* p = s.c_str();
    double z, e, n, lat, lon;
    try {
        skipSpaces(p);
        if (!isdigit((unsigned char)*p) || !readNumber(p, z) || z != std::floor(z) || z > 60) return JNI_FALSE;
        skipSpaces(p);
        char hemi = (char)toupper((unsigned char)*p++);
        if (hemi != 'N' && hemi != 'S') return JNI_FALSE;
        skipSpaces(p);
        if (!readNumber(p, e)) return JNI_FALSE;
        skipSpaces(p);
        if (toupper((unsigned char)*p) == 'E') p++;
        skipSpaces(p);
        if (!readNumber(p, n)) return JNI_FALSE;
        skipSpaces(p);
        if (toupper((unsigned char)*p) == 'N') p++;
        skipSpaces(p);
        if (*p) return JNI_FALSE;   // trailing text
        UTMUPS::Reverse((int)z, hemi == 'N', e, n, lat, lon);
        setDouble(env, out, "easting", e);
        setDouble(env, out, "northing", n);
        setInt(env, out, "zone", (int)z);
        setBool(env, out, "northp", hemi == 'N');
        setLatLon(env, latLon, lat, lon);
        return JNI_TRUE;
    } catch (const std::exception&) {
        return JNI_FALSE;
    }
}

// Datum shift: 3-parameter geocentric translation, height 0. NAD27 = Clarke 1866 with the
// NAD27 CONUS mean shift NAD27 -> WGS84 of dX -8, dY +160, dZ +176 m.
static const double NAD27_DX = -8, NAD27_DY = 160, NAD27_DZ = 176;

static int basisOrdinal(JNIEnv* env, jobject basis) {
    if (!basis) return -1;
    jmethodID m = env->GetMethodID(env->GetObjectClass(basis), "ordinal", "()I");
    return env->CallIntMethod(basis, m);
}

// sign +1: NAD27 -> WGS84, -1: WGS84 -> NAD27.
static bool shift(JNIEnv* env, jobject basis, double lat, double lon, int sign, jobject out) {
    if (!out || !validLatLon(lat, lon)) return false;
    int ordinal = basisOrdinal(env, basis);
    if (ordinal == 0 || ordinal == 1) {   // KCB_GIS_DATUM_DEFAULT, KCB_GIS_DATUM_WGS84
        setLatLon(env, out, lat, lon);
        return true;
    }
    if (ordinal != 2) return false;       // KCB_GIS_DATUM_NAD27
    try {
        static const Geocentric wgs84(Constants::WGS84_a(), Constants::WGS84_f());
        static const Geocentric clarke1866(6378206.4, (6378206.4 - 6356583.8) / 6378206.4);
        const Geocentric& from = sign > 0 ? clarke1866 : wgs84;
        const Geocentric& to = sign > 0 ? wgs84 : clarke1866;
        double X, Y, Z, h, rlat, rlon;
        from.Forward(lat, lon, 0, X, Y, Z);
        to.Reverse(X + sign * NAD27_DX, Y + sign * NAD27_DY, Z + sign * NAD27_DZ, rlat, rlon, h);
        setLatLon(env, out, rlat, rlon);
        return true;
    } catch (const std::exception&) {
        return false;
    }
}

JNIEXPORT jboolean JNICALL JNI_NAME(geographicWgs84ToDatum)(JNIEnv* env, jclass, jdouble lat, jdouble lon, jobject basis, jobject out) {
    return shift(env, basis, lat, lon, -1, out) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(geographicDatumToWgs84)(JNIEnv* env, jclass, jobject basis, jdouble lat, jdouble lon, jobject out) {
    return shift(env, basis, lat, lon, +1, out) ? JNI_TRUE : JNI_FALSE;
}

}  // extern "C"
