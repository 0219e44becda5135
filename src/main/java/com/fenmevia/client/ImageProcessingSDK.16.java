package com.fenmevia.client;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import com.fenmevia.core.FileUtils;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.events.CallbackContract;
import com.fenmevia.helpers.PreferenceUtils;
import com.fenmevia.imageprocessing.ImageProcessingSession;
import com.fenmevia.passivefacedetection.ModelDownloadTask;
import com.fenmevia.passivefacedetection.TfLiteClassifier;
import com.fenmevia.voicerecording.VoiceRecorder;

import java.io.File;

public class ImageProcessingSDK implements CallbackContract.CompletionListener, VoiceRecorder.VoiceRecordingListener {
    private static String merchantID;
    private static String url;

    public static boolean isRootedDevice(final Context context) {
        return false;
    }

    private static String loginID = "";
    private static String password = "";

    private static void downloadFaceModel(final Activity context) {
        if (!SdkUtils.isBlank(ImageProcessingSession.getExtraFieldThree())) {

            // Setting model file path
            SdkPaths.defaultPath = "PassiveFaceTrainingModel_" + ImageProcessingSession.getExtraFieldThree();

            String modelFilePath = SdkPaths.faceModelDirWithSep + SdkPaths.defaultPath + File.separator + SdkPaths.faceModelFileName;

            // Use the existing face model if it is present and valid, otherwise download it
            if (FileUtils.fileExists(modelFilePath) && ModelDownloadTask.verifyModel(modelFilePath)) {

                TfLiteClassifier.debugInfo = PreferenceUtils.getPreference(context, ModelDownloadTask.MODEL_FILE_NAME_EXTRA, "");

                setIsModelDownloaded(true);
            } else {

                setIsModelDownloaded(false);

                ImageProcessingSession.setCaptureRetries(0);

                String folderPath = SdkPaths.faceModelDirWithSep + SdkPaths.defaultPath;

                String modelName = "v000042-two-face-0011-0.9693.tflite";

                // Setting model name in sharedPrefrence for error checking
                PreferenceUtils.putPreference(context, ModelDownloadTask.MODEL_FILE_NAME_EXTRA, modelName);

                TfLiteClassifier.debugInfo = PreferenceUtils.getPreference(context, ModelDownloadTask.MODEL_FILE_NAME_EXTRA, "");

                final String trainingModelName = "PassiveFaceTrainingModel_UNIQUE_KEY_ID_9431219_20201006105500";

                String trainingModelApiName = "";

                try {
                    String[] trainingDownloadURL = url.split("upsert");
                    if (trainingDownloadURL.length > 0) {

                        trainingModelApiName = trainingDownloadURL[0] + "trainingModel";
                    }
                } catch (Exception modelTrainingDataDownloadExc) {
                    Log.d("ModelTrainingDownload", "ModelTrainingDataDownload Exc : " + modelTrainingDataDownloadExc);
                }

                // The stored url tells whether the bundled training data belongs to the same environment
                String getSharedPrefUrl = PreferenceUtils.getPreference(context, ModelDownloadTask.b_3, "");

                boolean checkIsSameEnvironment = FileUtils.directoryExists(SdkPaths.faceModelDirWithSep) && isCheckSameEnvironment(trainingModelApiName, getSharedPrefUrl);

                if (!checkIsSameEnvironment) {

                    String modelTrainingDataPath = SdkPaths.faceModelDirWithSep + trainingModelName;

                    FileUtils.deleteDirectory(SdkPaths.faceModelDirWithSep);

                    FileUtils.createDirectory(modelTrainingDataPath);

                    // For copying assets directory
                    FileUtils.copyAssetsDirectory(trainingModelName, modelTrainingDataPath, context);

                }

                ImageProcessingSession.setExtraFieldFour(FileUtils.getLatestModelVersion(SdkPaths.faceModelDirWithSep));

                // Download model file
                FileUtils.createDirectory(folderPath);

                new ModelDownloadTask(context, loginID, password, trainingModelApiName, merchantID, SdkPaths.sdkName,
                        ImageProcessingSession.getExtraFieldThree(), folderPath, ImageProcessingSession.getExtraFieldFour()).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }
        }
    }

    public static String getFaceModelName(Activity context) {
        return PreferenceUtils.getPreference(context, ModelDownloadTask.MODEL_FILE_NAME_EXTRA, "");
    }

    public static boolean isCheckSameEnvironment(String trainingModelApiName, String sharedPrefUrl) {
        if (trainingModelApiName.equalsIgnoreCase(sharedPrefUrl)) {
            return true;
        } else {
            return false;
        }
    }
}
