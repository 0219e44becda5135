/*
 * Process-wide mutable settings and state for the SDK, held entirely in public static fields that
 * other classes read and write directly. They cover the last error and warning codes, the access
 * token, string keys naming configuration entries, image-capture defaults and thresholds, counters
 * and flags, and fingerprint-reader and conference state. No method here resets them, so values
 * last for the life of the process.
 */
package com.fenmevia.core;

import com.fenmevia.crypto.CryptoHelper;

import org.json.JSONObject;

public class SdkConfig {

    public static int lastErrorCode=0,lastWarningCode=0;
    public static String accessToken="";
    public static boolean sdkInitialized=false;

    /**
     * These fields hold key names, not setting values.
     */
    public static String environmentKey ="ENVIRONMENT",templateIdsKey ="TEMPLATE_IDS",isDebuggableKey ="IS_DEBUGGABLE",
            highResImgModeKey ="HIGH_RES_IMG_MODE",highResImgHeightKey ="HIGH_RES_IMG_HEIGHT",highResImgWidthKey ="HIGH_RES_IMG_WIDTH",
            captureImageEnableKey ="CAPTURE_IMAGE_ENABLE",processedImageTypesKey ="PROCESSED_IMAGES_TYPES",
            captureBtnEnableTimingKey ="CAPTURE_BTN_ENABLE_TIMING",minLightThresholdKey ="MIN_LIGHT_THRESHOLD",minFocusThresholdKey ="MIN_FOCUS_THRESHOLD",
            maxFocusThresholdKey ="MAX_FOCUS_THRESHOLD",glarePercentThresholdKey ="GLARE_PERCENT_THRESHOLD",
            edgeThresholdKey ="EDGE_THRESHOLD",capturePortraitKey ="CAPTURE_PORTRAIT";

    //Other Configs
    public static int lightLevel =0,focusLevel =0;
    public static boolean flagV =false,flagW =false,flagX =false;
    public static int counterY =0, counterZ =0,counterA=0;
    /**
     * timeoutMillis defaults to 20000 ms, which is 20 seconds. startTimeMillis stays 0 until some
     * caller records a start time.
     */
    public static long timeoutMillis =20000,startTimeMillis=0;
    public static boolean flagD =false,flagE =false;
    public static int countF =0;
    public static  String cardIoDataKey ="CardIOData";
    public static String faceDetectionDataKey ="FaceDetectionData";
    public static boolean flagI =false,flagJ =false,flagK =false,flagL =false,
            flagM =false,flagN =false,flagO =false,flagP =false,flagQ =false,flagR =false,flagS =false;
    public static int maxRetries =3;
    /**
     * Stays null until some caller stores image data.
     */
    public static byte[] imageBytes =null;
    /**
     * The default preview size is 320 by 480, and compressionQuality defaults to 20.
     */
    public static int previewWidth =320,previewHeight =480,indexX=0,indexY=0,compressionQuality =20;
    public static String lastMessage ="";
    public static long lastUpdateTimeMillis =0;
    public static CryptoHelper detectionResult =null;
    public static boolean flagAd=true,flagAe=false,flagAf=false,flagAg=false;
    public static String valueAh=null,valueAi=null,valueAj=null,valueAk=null,valueAl=null,valueAm=null,valueAn=null;
    public static JSONObject responseJson = null;
    public static boolean flagAp=false;
    //Fingerprint readers (counterZ: capture status, 0 ok, 1 timeout, 2 not opened, 4 skip, 12 cancelled;
    //flagAg: a reader's preview screen is showing; flagD: capture settings applied)
    public static boolean showFingerprintPreview=true,saveFingerprintImage=false,deviceUnavailable=false;
    public static int connectAttempts=0;
    public static boolean deviceTypeChanged=false,deviceConnected=false;
    public static String videoConferenceId="",serverConferenceId="";
}
