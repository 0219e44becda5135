/*
 * Mutable static settings shared across the program: format labels, a preferences name, a debug
 * flag and codes that start as null.
 */
package com.fenmevia.config;

public class Constants {
	
	public static String amdlFormat = "AMDL";
	public static String preferencesName = "AppItPreferences";
	public static String sdkCode = null;
	public static String imageFormat = "JPEG";
	public static String templateFormat = "ISOTEMPLATE";
	public static String serverCode = null;
	public static boolean debugEnabled = false;
	public static String fallbackValue = null;

}
