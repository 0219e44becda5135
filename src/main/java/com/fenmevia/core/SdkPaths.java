package com.fenmevia.core;

import android.content.Context;

import com.fenmevia.client.ResponseStatusCode;

import java.io.File;

/**
 * The SDK's folders and files (all under the application's files folder, filled by initPaths),
 * the application code sent with every request, the status of the last server call and the
 * state of the Morpho USB reader.
 */
public class SdkPaths {

    public static boolean initialized = false;

    // Application code sent as <Application_Code>; the host may replace it
    public static String sdkName = "ImageProcessingSDK";

    // Set by HttpXmlClient when a server call fails, null after a call that got a reply
    public static ResponseStatusCode lastStatusCode = null;
    public static String lastErrorMessage = "";

    public static String dataRootDir = "";
    public static String sdkDirectory = "";
    public static String idValidationDir = "";
    public static String cascadeDir = "";
    public static String configuredImageDir = "";
    public static String requestResponseXmlDir = "";
    public static String templateInfoDir = "";
    public static String idTemplateDir = "";
    public static String fourFingerDir = "";

    // Passive face model: <faceModelDirWithSep><defaultPath>/<faceModelFileName>
    public static String faceModelDirWithSep = "";
    public static final String faceModelFileName = "face_model.tflite";
    public static String defaultPath = "";

    // Cascade files for OpenCV's CascadeClassifier, in cascadeDir
    public static String lbpCascadePath = "";
    public static String eyeXmlPath = "";
    public static String eyeCascadePath = "";
    public static String mouthCascadePath = "";
    public static String noseCascadePath = "";

    // Last request and response XML, written by MaskingTask
    public static String requestXmlPath = "";
    public static String requestXmlWithoutImagePath = "";
    public static String responseXmlPath = "";
    public static String responseXmlWithoutImagePath = "";

    // Morpho USB reader: serial number read on open, the indexes it is opened with
    public static String lastRequestId = "";
    public static int cameraIndex = 0, imageIndex = 0, templateIndex = 0;
    public static boolean isTestMode = false;

    public static void initPaths(Context context) {
        dataRootDir = context.getFilesDir().getAbsolutePath();
        sdkDirectory = dataRootDir + File.separator + "ImageProcessing";
        idValidationDir = sdkDirectory + File.separator + "IDValidation";
        cascadeDir = sdkDirectory + File.separator + "Cascade";
        configuredImageDir = sdkDirectory + File.separator + "ConfiguredImages";
        requestResponseXmlDir = sdkDirectory + File.separator + "RequestResponse";
        templateInfoDir = sdkDirectory + File.separator + "TemplateInfo";
        idTemplateDir = sdkDirectory + File.separator + "IDTemplates";
        fourFingerDir = sdkDirectory + File.separator + "FourFinger";
        faceModelDirWithSep = sdkDirectory + File.separator + "FaceModel" + File.separator;

        lbpCascadePath = cascadeDir + File.separator + "lbpcascade_frontalface.xml";
        eyeXmlPath = cascadeDir + File.separator + "haarcascade_eye.xml";
        eyeCascadePath = cascadeDir + File.separator + "haarcascade_eye_tree_eyeglasses.xml";
        mouthCascadePath = cascadeDir + File.separator + "haarcascade_mcs_mouth.xml";
        noseCascadePath = cascadeDir + File.separator + "haarcascade_mcs_nose.xml";

        requestXmlPath = requestResponseXmlDir + File.separator + "Request.xml";
        requestXmlWithoutImagePath = requestResponseXmlDir + File.separator + "RequestWithoutImage.xml";
        responseXmlPath = requestResponseXmlDir + File.separator + "Response.xml";
        responseXmlWithoutImagePath = requestResponseXmlDir + File.separator + "ResponseWithoutImage.xml";

        initialized = true;
    }
}
