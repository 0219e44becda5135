package com.fenmevia.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import com.CalveRia.GenerateXsltTask;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.ResponseCache;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.ImageProcessingSession;
import com.fenmevia.imageprocessing.ProcessingStateRegistry;
import com.fenmevia.location.CallbackContract;
import com.fenmevia.location.GeoLocation;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.scanbarcode.MLkitBarcodeScannerActivity;
import com.fenmevia.signature.CaptureSignatureActivity;
import com.fenmevia.uiconfig.UiConfigProvider;
import com.fenmevia.videorecording.VideoRecordingActivity;
import com.fenmevia.videorecording.VideoRecordingFragment;
import com.fenmevia.videorecording.VideoRecordingFragment2;
import com.fenmevia.voicerecording.VoiceRecordingActivity;
import com.fenmevia.voicerecording.VoiceRecorder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;

public class ImageProcessingSDK implements CallbackContract.CompletionListener, VoiceRecorder.OnVoiceRecordingFinishListener {
    public static ImageProcessingSDK imageProcessingSDK;
    private static ImageProcessingResponseListener imageProcessingResponseListener;
    private static String url;
    private static String loginID = "";
    private static String password = "";
    private static String merchantID;
    private static String productName;
    private static Integer productID;
    private static HashMap<String, String> customizedLabels = new HashMap<>();
    private static HashMap<String, String> defaultLabels = new HashMap<>();
    private static boolean fdTitleOnTop = false;
    private static boolean fdHintOnTop = true;
    private static boolean fdHintIconOnTop = true;
    private static boolean fdTitleImageOnTop = true;
    public static boolean hideIdCaptureTitle = false;
    public static boolean hideIdCaptureHintMsg = false;
    public static boolean hideIdCaptureTitleImg = false;
    public static boolean hideFaceTitle = false;
    public static boolean hideFacehintMsg = false;
    public static boolean hideFacehintIcon = false;
    public static boolean hideFacetitleImage = false;
    public static String idTitleAlignment = "Top";
    public static String idHintMsgAlignment = "Center";
    public static String idTitleImgMsgAlignment = "Bottom";
    private static boolean isGPSFromInitializeCall = false;
    private static boolean isInitialized;
    private String SERVICE_ID_ERROR = " Selected Service ID is not supported";
    private static boolean isAppitEnabled = false;
    public static boolean isTransparentBackground = false;

    public void startVideoRecording(Activity activity, int maxVideoLengthInSeconds, JSONObject additionalDataJsonObject, String textOnVideoScreen, boolean fragmentMode, boolean showactionbar) {
        if (!isSDKInitialized()) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onVideoRecordingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((VideoRecordingListener) (getInstance().getSDKResponseListener())).onVideoRecordingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        } else if (!isCorrectServiceID(additionalDataJsonObject)) {
            Response response = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            response.setStatusMessage(response.getStatusMessage() + SERVICE_ID_ERROR);
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onVideoRecordingFinished(null, response);
            } else {
                ((VideoRecordingListener) (getInstance().getSDKResponseListener())).onVideoRecordingFinished(null, response);
            }
        } else {
            AppContext.setActivity(activity, false);
            Bundle videoDetailBundle = new Bundle();
            videoDetailBundle.putInt("video_recording_time", maxVideoLengthInSeconds);
            videoDetailBundle.putString("text_on_video_screen", textOnVideoScreen);
            videoDetailBundle.putString("Environment", "");
            videoDetailBundle.putString("loginId", loginID);
            videoDetailBundle.putString("password", password);
            videoDetailBundle.putString("applicationCode", SdkConfig.applicationCode);
            videoDetailBundle.putString("merchantId", merchantID);
            videoDetailBundle.putString("productId", String.valueOf(productID));
            videoDetailBundle.putString("productName", String.valueOf(productName));
            videoDetailBundle.putString("IDServerUrl", url);
            if (null != additionalDataJsonObject && additionalDataJsonObject.length() > 0) {
                videoDetailBundle.putString("additionalDataJSON", additionalDataJsonObject.toString());
            }
            VideoRecordingFragment2.activityFinishDisabled = fragmentMode;
            if (VideoRecordingFragment2.activityFinishDisabled) {
                if (showactionbar) {
                    FragmentTransaction transaction = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
                    videoDetailBundle.putBoolean("show_action_bar", true);
                    videoDetailBundle.putBoolean("is_appit_enable", true);
                    VideoRecordingFragment videoFragment = new VideoRecordingFragment();
                    videoFragment.setArguments(videoDetailBundle);
                    transaction.replace(android.R.id.content, videoFragment);
                    transaction.commit();
                } else {
                    FragmentTransaction transaction = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
                    videoDetailBundle.putBoolean("show_action_bar", false);
                    videoDetailBundle.putBoolean("is_appit_enable", true);
                    videoDetailBundle.putInt("camera_facing", 1);
                    VideoRecordingFragment2 videoFragment = new VideoRecordingFragment2();
                    videoFragment.setArguments(videoDetailBundle);
                    transaction.replace(android.R.id.content, videoFragment);
                    transaction.commit();
                }
            } else {
                Intent videoRecordingIntent = new Intent(AppContext.getActivity(), VideoRecordingActivity.class);
                videoDetailBundle.putBoolean("show_action_bar", true);
                videoDetailBundle.putInt("camera_facing", 0);
                videoRecordingIntent.putExtra("VIDEO_RECORDING_BUNDLE", videoDetailBundle);
                activity.startActivity(videoRecordingIntent);
            }
        }
    }

    public void startVideoRecording(Activity activity, int maxVideoLengthInSeconds, JSONObject additionalDataJsonObject, String textOnVideoScreen) {
        startVideoRecording(activity, maxVideoLengthInSeconds, additionalDataJsonObject, textOnVideoScreen, false);
    }

    public void startVideoRecording(Activity activity, int maxVideoLengthInSeconds, JSONObject additionalDataJsonObject, String textOnVideoScreen, boolean fragmentMode) {
        startVideoRecording(activity, maxVideoLengthInSeconds, additionalDataJsonObject, textOnVideoScreen, fragmentMode, false);
    }

    public void startVideoConferencing(Activity activity, JSONObject additionalDataJsonObject) {
    }

    public static class CreateSDKEnvironment extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            return null;
        }

    }

    public boolean deleteData() {
        boolean result = false;
        try {
            if (SessionState.records != null || SessionState.metadata != null) {
                SessionState.records.clear();
                SessionState.metadata.clear();
                SessionState.extraMetadata.clear();
                SessionState.labels.clear();
                ImageProcessingSession.setLoginId("");
                ImageProcessingSession.setApplicationCode("");
                ImageProcessingSession.setFieldValue("", "");
                ImageProcessingSession.setMerchantId("");
                ImageProcessingSession.setEmployeeName("");
                ImageProcessingSession.setEmployeeEmail("");
                ImageProcessingSession.setEmployeeId("");
                ImageProcessingSession.resetDeviceInfo();
                VoiceRecordingActivity.setVoiceData("");
                ImageProcessingSession.getFieldValues().clear();
                ImageProcessingSession.setLongitude("");
                ImageProcessingSession.setImageOrigin("");
                ImageProcessingSession.setOperatorId("");
                ImageProcessingSession.setSignatureData("");
                SessionState.resetSessionId();
                result = true;
            }
            ImageProcessingSession.setVoiceData("");
            BarcodeScannerActivity.barcodeContent = "";
            BarcodeScannerActivity.barcodeFormat = "";
            ImageProcessingSession.setApplicationToken("");
            ResponseCache.primaryValue = "";
            ResponseCache.secondaryValue = "";
            GenerateXsltTask.barcodeExtractData = "";
            ImageProcessingSession.setTransactionId("");
            ImageProcessingSession.setSessionId("");
            ImageProcessingSession.setRequestId("");
            VideoRecordingFragment2.recordedFilePath = "";
            ImageProcessingSession.clearFieldValues();
            ImageProcessingSession.clearFingerprintTemplates();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void scanBarcode(final Activity activity, final JSONObject additionalDataJsonObject, final boolean isBarcodeScreenPortrait, String barcodeInstructionData) {
        String barcodeDataSegmentCheck = barcodeInstructionData.substring(0, 5);
        if (!barcodeDataSegmentCheck.equalsIgnoreCase("#IDM#")) {
            if (!isSDKInitialized()) {
                if (null != imageProcessingResponseListener) {
                    imageProcessingResponseListener.onScanBarcodeFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
                } else {
                    ((ScanBarcodeListener) (getInstance().getSDKResponseListener())).onScanBarcodeFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
                }
            } else if (!isCorrectServiceID(additionalDataJsonObject)) {
                Response response = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
                response.setStatusMessage(response.getStatusMessage() + SERVICE_ID_ERROR);
                if (null != imageProcessingResponseListener) {
                    imageProcessingResponseListener.onScanBarcodeFinished(null, response);
                } else {
                    ((ScanBarcodeListener) (getInstance().getSDKResponseListener())).onScanBarcodeFinished(null, response);
                }
            } else {
                Bundle barcodeBundle = new Bundle();
                barcodeBundle.putString("IDServerUrl", url);
                barcodeBundle.putString("loginId", loginID);
                barcodeBundle.putString("password", password);
                barcodeBundle.putString("applicationCode", SdkConfig.applicationCode);
                barcodeBundle.putString("merchantId", merchantID);
                barcodeBundle.putString("productId", String.valueOf(productID));
                barcodeBundle.putString("productName", String.valueOf(productName));
                barcodeBundle.putString("barcodeinstructiondata", barcodeInstructionData);
                if (null != additionalDataJsonObject && additionalDataJsonObject.length() > 0) {
                    barcodeBundle.putString("additionalDataJSON", additionalDataJsonObject.toString());
                }
                setBarcodeScreenPortrait(isBarcodeScreenPortrait);
                AppContext.setActivity(activity, false);
                Intent barcodeIntent;
                barcodeIntent = new Intent(AppContext.getActivity(), BarcodeScannerActivity.class);
                barcodeIntent.putExtra("BARCODE_SCAN_BUNDLE", barcodeBundle);
                activity.startActivity(barcodeIntent);
            }
        } else {
            String barcodeDataValue = barcodeInstructionData.substring(5);
            final Bundle barcodeBundle = new Bundle();
            barcodeBundle.putString("IDServerUrl", "");
            barcodeBundle.putString("loginId", "");
            barcodeBundle.putString("password", "");
            barcodeBundle.putString("applicationCode", "");
            barcodeBundle.putString("merchantId", "");
            barcodeBundle.putString("productId", "");
            barcodeBundle.putString("productName", "");
            barcodeBundle.putString("additionalDataJSON", "");
            barcodeBundle.putString("barcodeinstructiondata", barcodeDataValue);
            AppContext.setActivity(activity, false);
            setBarcodeScreenPortrait(true);
            Intent barcodeIntent = new Intent(AppContext.getActivity(), BarcodeScannerActivity.class);
            barcodeIntent.putExtra("BARCODE_SCAN_BUNDLE", barcodeBundle);
            activity.startActivity(barcodeIntent);
        }
    }

    public void scanBarcode(final Activity activity, final JSONObject additionalDataJsonObject) {
        if (!isSDKInitialized()) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onScanBarcodeFinished(new HashMap(), ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((ScanBarcodeListener) (getInstance().getSDKResponseListener())).onScanBarcodeFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        } else {
            HashMap<String, String> mapUIConfiguration, defaultMapUIConfiguration;
            HashMap<String, String> tempCustomizedLabels;
            HashMap<String, String> tempDefaultLabels;
            mapUIConfiguration = UiConfigProvider.barcodeScreen().getUIConfiguration();
            defaultMapUIConfiguration = UiConfigProvider.defaultBarcodeScreen().getUIConfiguration();
            tempCustomizedLabels = UiConfigProvider.barcodeScreen().getLabels();
            tempDefaultLabels = UiConfigProvider.defaultBarcodeScreen().getLabels();
            final boolean isBarcodeScreenPortrait = getBooleanUIConfig(additionalDataJsonObject, mapUIConfiguration, defaultMapUIConfiguration, "barcode_capture_portrait", true);
            final int barcodeCaptureImageSize = getIntUIConfig(additionalDataJsonObject, mapUIConfiguration, defaultMapUIConfiguration, "barcode_max_image_size", 500);
            if (null != tempCustomizedLabels && !tempCustomizedLabels.isEmpty()) {
                customizedLabels.putAll(tempCustomizedLabels);
            }
            if (null != tempDefaultLabels && !tempDefaultLabels.isEmpty()) {
                defaultLabels.putAll(tempDefaultLabels);
            }
            final Bundle barcodeBundle = new Bundle();
            barcodeBundle.putBoolean("BARCODE_CAPTURE_PORTRAIT", isBarcodeScreenPortrait);
            barcodeBundle.putInt("BARCODE_MAX_IMAGE_SIZE", barcodeCaptureImageSize);
            final Intent barcodeIntent = new Intent(activity, MLkitBarcodeScannerActivity.class);
            barcodeIntent.putExtra("BARCODE_SCAN_BUNDLE", barcodeBundle);
            activity.startActivity(barcodeIntent);
        }
    }

    public void captureSignature(Activity activity) {
        captureSignature(activity, null);
    }

    public void captureSignature(final Activity activity, JSONObject additionalDataJsonObject) {
        if (!isSDKInitialized()) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onCaptureSignatureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((SignatureCaptureListener) (getInstance().getSDKResponseListener())).onCaptureSignatureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        } else {
            HashMap<String, String> mapUIConfiguration = null;
            HashMap<String, String> defaultMapUIConfiguration = null;
            HashMap<String, String> tempCustomizedLabels = null;
            HashMap<String, String> tempDefaultLabels = null;
            mapUIConfiguration = UiConfigProvider.signatureScreen().getUIConfiguration();
            tempCustomizedLabels = UiConfigProvider.signatureScreen().getLabels();
            defaultMapUIConfiguration = UiConfigProvider.defaultSignatureScreen().getUIConfiguration();
            tempDefaultLabels = UiConfigProvider.defaultSignatureScreen().getLabels();
            if (null != tempCustomizedLabels && !tempCustomizedLabels.isEmpty()) {
                customizedLabels.putAll(tempCustomizedLabels);
            }
            if (null != tempDefaultLabels && !tempDefaultLabels.isEmpty()) {
                defaultLabels.putAll(tempDefaultLabels);
            }
            boolean signatureCaptureActivityTransparentBackground = getBooleanUIConfig(additionalDataJsonObject, mapUIConfiguration, defaultMapUIConfiguration, "signature_capture_background", isTransparentBackground);
            ColorCode signaturePenColor = getColorCodeConfig(additionalDataJsonObject, mapUIConfiguration, defaultMapUIConfiguration, "signature_text_color", "000000", "signature_text_color_alpha", "1");
            String customtitlemsg = getStringUIConfig(additionalDataJsonObject, mapUIConfiguration, defaultMapUIConfiguration, "signature_title_label_message", "");
            if (!SdkUtils.isBlank(customtitlemsg)) {
                customizedLabels.put("signature_title_label_message", customtitlemsg);
            }
            Bundle signatureBundle = new Bundle();
            signatureBundle.putBoolean("isTransparentBackground", signatureCaptureActivityTransparentBackground);
            signatureBundle.putString("signature_text_color", signaturePenColor.getHexColorCode());
            signatureBundle.putFloat("signature_text_color_alpha", ImageUtils.qualityToScale(signaturePenColor.getTransparency()));
            AppContext.setActivity(activity, false);
            Intent intent;
            if (!isAppitEnabled) {
                intent = new Intent(AppContext.getActivity(), CaptureSignatureActivity.class);
            } else {
                intent = new Intent(AppContext.getActivity(), CaptureSignatureActivity.class);
            }
            intent.putExtra("SIGNATURE_CAPTURE_BUNDLE", signatureBundle);
            activity.startActivity(intent);
        }
    }

    /**
     * Method to get the last request xml path
     */
    public String lastRequestXML() {
        return SdkConfig.requestXmlPath;
    }

    /**
     * Method to get the last response xml path
     */
    public String lastResponseXML() {
        return SdkConfig.responseXmlPath;
    }

    /**
     * Method to get the last request xml path without image
     */
    public String lastRequestXMLWithoutImage() {
        return SdkConfig.requestXmlWithoutImagePath;
    }

    /**
     * Method to get the last response xml path without image
     */
    public String lastResponseXMLWithoutImage() {
        return SdkConfig.responseXmlWithoutImagePath;
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean connected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nInfo = connectivityManager.getActiveNetworkInfo();
            if (nInfo != null) {
                connected = nInfo.isConnected() && nInfo.isAvailable();
            }
            return connected;
        } catch (Exception e) {
        }
        return connected;
    }

    public boolean isSDKInitialized() {
        if (!TextUtils.isEmpty(url)
                && !TextUtils.isEmpty(loginID) && !TextUtils.isEmpty(password)
                && !TextUtils.isEmpty(merchantID)
                && !TextUtils.isEmpty(productName) && productID != 0 && isInitialized) {
            return true;
        }
        return false;
    }

    private boolean isJSONKeyValidForXML(Iterator<String> tempKeyIterator) {
        while (tempKeyIterator.hasNext()) {
            if (!tempKeyIterator.next().matches("[a-zA-Z_:]([a-zA-Z0-9_:.])*")) {
                return false;
            }
        }
        return true;
    }

    public void customizeUserInterface(boolean fdTitleOnTop, boolean hideFacialCaptureTitle, boolean fdHintOnTop, boolean hideFacialCaptureHintMsg,
                                       boolean fdHintIconOnTop, boolean hideFacialCaptureHintMsgIcon, boolean fdTitleImgOnTop, boolean hideFacialCaptureTitleImgMsg,
                                       String idCaptureTitleMsgAlignment, boolean hideIDCaptureTitleMsg, String idCaptureHintMsgAlignment, boolean hideIDCaptureHintMsg,
                                       String idCaptureTitleImgMsgAlignment, boolean hideIDCaptureTitleImgMsg, ImageProcessingSDK imageProcessingSDKIns) {
        if (!imageProcessingSDKIns.isSDKInitialized()) {

            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onCustomizeUserInterfaceResultAvailable(new HashMap(), ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((CustomizeUserInterfaceResultListener) (getInstance().getSDKResponseListener())).onCustomizeUserInterfaceResultAvailable(new HashMap(), ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        } else {
            ImageProcessingSDK.fdTitleOnTop = fdTitleOnTop;
            ImageProcessingSDK.fdHintOnTop = fdHintOnTop;
            ImageProcessingSDK.fdHintIconOnTop = fdHintIconOnTop;
            ImageProcessingSDK.fdTitleImageOnTop = fdTitleImgOnTop;
            ImageProcessingSDK.idTitleAlignment = idCaptureTitleMsgAlignment;
            ImageProcessingSDK.idHintMsgAlignment = idCaptureHintMsgAlignment;
            ImageProcessingSDK.idTitleImgMsgAlignment = idCaptureTitleImgMsgAlignment;
            ImageProcessingSDK.hideIdCaptureTitle = hideIDCaptureTitleMsg;
            ImageProcessingSDK.hideIdCaptureHintMsg = hideIDCaptureHintMsg;
            ImageProcessingSDK.hideIdCaptureTitleImg = hideIDCaptureTitleImgMsg;
            ImageProcessingSDK.hideFaceTitle = hideFacialCaptureTitle;
            ImageProcessingSDK.hideFacehintMsg = hideFacialCaptureHintMsg;
            ImageProcessingSDK.hideFacehintIcon = hideFacialCaptureHintMsgIcon;
            ImageProcessingSDK.hideFacetitleImage = hideFacialCaptureTitleImgMsg;
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onCustomizeUserInterfaceResultAvailable(new HashMap(), ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
            } else {
                ((CustomizeUserInterfaceResultListener) (getInstance().getSDKResponseListener())).onCustomizeUserInterfaceResultAvailable(new HashMap(), ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
            }
        }
    }

    @Override
    public void onVoiceRecordingFinish(HashMap<String, String> information) {
        if (null != imageProcessingSDK && null != imageProcessingSDK.getImageProcessingResponseListener()) {
            imageProcessingSDK.getImageProcessingResponseListener().onVoiceRecordingFinished(information, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
        } else {
            ((VoiceRecordingListener) (imageProcessingSDK.getSDKResponseListener())).onVoiceRecordingFinished(information, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
        }
    }

    @Override
    public void onGPSConnectionResponse(Status status) {
        if (status.getStatusCode() == LocationSettingsStatusCodes.SUCCESS) {
            if (!SdkUtils.isBlank(CallbackContract.getInstance().getLocation())) {
                final HashMap<String, String> locationDetailsMap = new HashMap<String, String>();
                locationDetailsMap.put("Latitude", CallbackContract.getInstance().getLatitude());
                locationDetailsMap.put("Longitude", CallbackContract.getInstance().getLongitude());
                if (!isGPSFromInitializeCall) {
                    if (null != imageProcessingResponseListener) {
                        imageProcessingResponseListener.onGPSCoordinateAvailable(locationDetailsMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    } else {
                        ((GPSCoordinateListener) getInstance().getSDKResponseListener()).onGPSCoordinateAvailable(locationDetailsMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                    GeoLocation.setLatitude(CallbackContract.getInstance().getLatitude());
                    GeoLocation.setLongitude(CallbackContract.getInstance().getLongitude());
                    JSONObject eventRecord = KinesisFirehose.getEventRecordJson("","Location Capture",
                            "Location Capture",locationDetailsMap.toString(),"Location",String.valueOf(SdkXmlUtils.getElapsedMillis()),
                            SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
                    KinesisFirehose kf = KinesisFirehose.getInstance(AppContext.getActivity()) ;
                    kf.saveKinesisRecords(AppContext.getActivity(),eventRecord);
                } else {
                    GeoLocation.setInitialLatitude(CallbackContract.getInstance().getLatitude());
                    GeoLocation.setInitialLongitude(CallbackContract.getInstance().getLongitude());
                }
            }else{
                if (!isGPSFromInitializeCall) {
                    if (null != imageProcessingResponseListener) {
                        imageProcessingResponseListener.onGPSCoordinateAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                    } else {
                        ((GPSCoordinateListener) getInstance().getSDKResponseListener()).onGPSCoordinateAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                    }
                }
            }
        } else if (!isGPSFromInitializeCall) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onGPSCoordinateAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.ENABLE_GPS));
            } else {
                ((GPSCoordinateListener) getInstance().getSDKResponseListener()).onGPSCoordinateAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.ENABLE_GPS));
            }
        }
    }

    private static boolean isGooglePlayServicesAvailable(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                Dialog dialog = googleApiAvailability.getErrorDialog(activity, status, 2404);
                dialog.setCancelable(false);
                dialog.show();
            }
            return false;
        }
        return true;
    }

    public void onImageProcessingRequestComplete(Map<String, String> map, Response response) {
        if (null != imageProcessingResponseListener) {
            imageProcessingResponseListener.onImageProcessingResultAvailable(map, response);
        } else {
            ((ImageProcessingResultListener) getInstance().getSDKResponseListener()).onImageProcessingResultAvailable(map, response);
        }
        // A request rejected as already running must not clear the running state of the first one
        if (response.getStatusCode() != ResponseStatusCode.REQUEST_ALREADY_RUNNING.getStatusCode()) {
            ProcessingStateRegistry.markRequestFinished(ProcessingStateRegistry.RequestType.PROCESS_IMAGE);
        }
    }
}
