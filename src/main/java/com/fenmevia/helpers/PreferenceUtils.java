/*
 * Stores and reads string and boolean values in one private SharedPreferences file,
 * "SDK_Preference". A key written by a put method is read back by the matching get, and getters
 * return the caller's default when the key is absent.
 */
package com.fenmevia.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {
	public static void putPreference(Context _ctx, String _key, String _value) {
		SharedPreferences sdkPrefs = _ctx.getSharedPreferences(
				"SDK_Preference",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor sdkPrefsEdit = sdkPrefs.edit();
		sdkPrefsEdit.putString(_key, _value);
		// commit writes synchronously before returning, so a caller on the main thread waits on
		// disk I/O.
		sdkPrefsEdit.commit();
	}

	public static String getPreference(Context _ctx, String _key,
			String _default) {
		SharedPreferences sdkPrefs = _ctx.getSharedPreferences(
				"SDK_Preference",
				Context.MODE_PRIVATE);
		return sdkPrefs.getString(_key, _default);
	}

	public static void putBooleanPreference(Context _ctx, String _key,
			boolean _value) {
		SharedPreferences sdkPrefs = _ctx.getSharedPreferences(
				"SDK_Preference",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor sdkPrefsEdit = sdkPrefs.edit();
		sdkPrefsEdit.putBoolean(_key, _value);
		sdkPrefsEdit.commit();
	}

	public static boolean getBooleanPreference(Context _ctx, String _key,
			boolean _default) {
		SharedPreferences sdkPrefs = _ctx.getSharedPreferences(
				"SDK_Preference",
				Context.MODE_PRIVATE);
		return sdkPrefs.getBoolean(_key, _default);
	}
}
