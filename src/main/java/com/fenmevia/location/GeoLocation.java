package com.fenmevia.location;

/**
 * The device coordinates the requests carry, as text: the fix taken during initialize
 * ("initial") and the last one asked for by the host. Blank values are "".
 */
public class GeoLocation {

    private static String latitude = "", longitude = "";
    private static String initialLatitude = "", initialLongitude = "";

    public static void setLatitude(String value) {
        latitude = value == null ? "" : value;
    }

    public static void setLongitude(String value) {
        longitude = value == null ? "" : value;
    }

    public static void setInitialLatitude(String value) {
        initialLatitude = value == null ? "" : value;
    }

    public static void setInitialLongitude(String value) {
        initialLongitude = value == null ? "" : value;
    }

    /** The host's last fix, else the one taken during initialize. */
    public static String getLatitude() {
        return latitude.isEmpty() ? initialLatitude : latitude;
    }

    public static String getLongitude() {
        return longitude.isEmpty() ? initialLongitude : longitude;
    }

    /** The fix taken during initialize, else the host's last one. */
    public static String getDetailLatitude() {
        return initialLatitude.isEmpty() ? latitude : initialLatitude;
    }

    public static String getDetailLongitude() {
        return initialLongitude.isEmpty() ? longitude : initialLongitude;
    }
}
