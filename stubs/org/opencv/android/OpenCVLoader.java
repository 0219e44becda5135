// Stand-in for org.opencv.android.OpenCVLoader (the Android-only part of OpenCV): the core OpenCV
// here is the real org.openpnp:opencv jar, whose desktop natives initDebug() loads.
package org.opencv.android;

import android.util.Log;

public class OpenCVLoader {

    /** Loads the OpenCV natives of the openpnp jar; true when they are loaded. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable t) {
            Log.e("OpenCVLoader", "Could not load the OpenCV natives: " + t);
            return false;
        }
    }
}
