/*
 * Two small helpers: a test for null or whitespace-only strings (so "  " counts as blank), and a
 * three-line debug log block gated on SdkPaths.initialized.
 */
package com.fenmevia.core;

import android.util.Log;

public class SdkUtils {
    public static boolean isBlank(String s)
    {
        return null==s || s.trim().equals("");
    }

    public static void logBlock(String blockTitle,String content){
        if(SdkPaths.initialized) {
            Log.d("SDK", "::::::: " + blockTitle + " :::::::");
            Log.d("SDK", content);
            Log.d("SDK", "--------------");
        }
    }
}
