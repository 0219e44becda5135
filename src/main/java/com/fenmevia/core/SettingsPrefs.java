package com.fenmevia.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenmevia.config.Constants;

/**
 * Plain settings of the fingerprint readers (device type, timeout, minimum image size), kept in
 * the shared preferences named Constants.preferencesName of the SDK's context.
 */
public class SettingsPrefs {

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(Constants.preferencesName, Context.MODE_PRIVATE);
    }

    public static String getPreferenceValue(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void setPreferenceValue(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    /** Stores the minimum image size under the key of the current device (Constants.fallbackValue). */
    public static void setMinImageSize(String value) {
        if ("Futronic FS80/FS88".equals(Constants.fallbackValue)) {
            setPreferenceValue("FUTRONIC_MIN_IMAGE_SIZE", value);
        } else if ("Eikon Touch 510".equals(Constants.fallbackValue)) {
            setPreferenceValue("UPEK_MIN_IMAGE_SIZE", value);
        } else if ("IB Watson Mini".equals(Constants.fallbackValue)) {
            setPreferenceValue("WATSON_MIN_IMAGE_SIZE", value);
        } else if ("Morpho MSO1300E2".equals(Constants.fallbackValue)) {
            setPreferenceValue("MORPHO_MIN_IMAGE_SIZE", value);
        }
    }
}
