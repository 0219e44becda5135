/*
 * An activity whose shown behaviour is two static helpers. One checks whether the Play Services
 * face detector can run on this device. The other packs optional capture measurements into a JSON
 * object. The many instance fields only set starting values for thresholds, counters, font
 * colours, scales and flags.
 */
package com.fenmevia.facedetection;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.vision.face.FaceDetector;
import com.fenmevia.core.Logger2;
import com.fenmevia.core.SdkUtils;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Mat;

public class FaceDetectionNewActivity extends Activity {

    private String strStatus = "";
    private double result = 0;
    private Vector<Mat> vr = new Vector<Mat>();
    private int rArrSize = 60;
    private int noF = 20;
    private int enoP = 15;
    private boolean isTrackingEnabled = true;
    private boolean isLivenessEnabled = true;
    private String strFontColor1 = "FFAD36";
    private String strFontColor2 = "6EB24C";
    private String strFontColor3 = "6EB24C";
    private String strFontColor4 = "487D95";
    private float f1 = 1.0f;
    private float f2 = 1.0f;
    private float f3 = 1.0f;
    private float f4 = 1.0f;
    private int c = 0;
    private int rt = 5;
    private int pt = 0;
    private int et = 10;
    private int wa = 0;
    private int wa_warmup = 3;
    private int cc = 0;
    private int capc = 3;
    private double fv = 0.0;
    private double lt = 0.0;
    private float sp = 0;
    private float fa = 0;
    private int nrf = 0;
    private double yv = 0.0;
    private double pv = 0.0;
    private double rv = 0.0;
    private int cp = 0;
    private double blurRange = 4;
    private double noiseRange = 4;
    private boolean isProcessActive = false;
    private boolean isCaptured = false;
    private boolean bFaceFoundBefore = false;
    private boolean isDone = false;

    private static int wa_zero = 0;
    /**
     * These defaults are static and not final, so every instance shares them and a change to one
     * affects all instances.
     */
    private static int default_liveness = 10;
    private static int default_count = 10;

    private static int READ_MIN_BRIGHTNESS = 40;
    private static int READ_MIN_LEVEL = 40;
    private int read_brightness_counter = 0;
    private int cfp = 0;
    private boolean isActivityAlive = true;
    private JSONObject metaData = new JSONObject();

    public static boolean isFaceDetectionAvailable(Activity activity) {
        // The detector is built with tracking off and with all classifications and landmarks. It
        // exists only for this check and is released before returning.
        FaceDetector detector = new FaceDetector.Builder(activity.getApplicationContext()).setTrackingEnabled(false)
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS).setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .build();
        // Availability is read through the wrapper and saved in apiAvailable, so the release calls
        // below cannot change the answer.
        SafeDetector safeDetector = new SafeDetector(detector);
        boolean apiAvailable = false;

        if (safeDetector.isOperational()) {
            Logger2.logDebug("FACE_NEW", "Face detection API is available");
            apiAvailable = true;
        } else {
            Logger2.logDebug("FACE_NEW", "Face detection API is NOT available");
            apiAvailable = false;
        }


        // Each release has its own try block, so an exception from the wrapper still lets the raw
        // detector be released, and neither exception affects the result.
        try {
            safeDetector.release();
        } catch (Exception ex) {
            Logger2.logDebug("FACE_NEW", "safeDetector release exception : " + ex);
        }

        try {
            detector.release();
        } catch (Exception ex) {
            Logger2.logDebug("FACE_NEW", "detector release exception : " + ex);
        }

        return apiAvailable;
    }

    /**
     * Adds only the non-blank arguments, each as a string, under focus, light, smilePercentage and
     * operationTime. For example, brightness "72" with the rest blank gives {"light":"72"}. On
     * JSONException it logs the error and returns the object built so far, never null.
     */
    public static JSONObject buildAdditionalDataJson(String brightness, String focus, String smile, String opTime) {
        JSONObject additionalData = new JSONObject();
        try {
            if (!SdkUtils.isBlank(focus)) {
                additionalData.put("focus", focus);
            }
            if (!SdkUtils.isBlank(brightness)) {
                additionalData.put("light", brightness);
            }
            if (!SdkUtils.isBlank(smile)) {
                additionalData.put("smilePercentage", smile);
            }
            if (!SdkUtils.isBlank(opTime)) {
                additionalData.put("operationTime", opTime);
            }
        } catch (JSONException ex) {
            Log.d("MetaData JSON", "getAdditionalDataJSON Exc : " + ex);
        }

        return additionalData;
    }
}
