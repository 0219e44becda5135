package com.fenmevia.client;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.config.UiConfigProvider;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.location.CallbackContract;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.CompleteOperation;
import com.fenmevia.imageprocessing.ProcessingStateRegistry;
import com.fenmevia.imageprocessing.FormData;
import com.fenmevia.voicerecording.CustomizeVoiceRecordingActivity;
import com.fenmevia.voicerecording.VoiceRecordingActivity;
import com.fenmevia.voicerecording.VoiceRecorder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageProcessingSDK implements CallbackContract.CompletionListener, VoiceRecorder.VoiceRecordingListener2 {

    public static ImageProcessingSDK imageProcessingSDK;
    private static ImageProcessingResponseListener imageProcessingResponseListener;

    private static String loginID = "";
    private static String password = "";
    private static String merchantID;
    private static Integer productID;
    private static String productName;
    private static String url;
    private static HashMap<String,String> customizedLabels = new HashMap<String,String>();
    private static HashMap<String,String> defaultLabels = new HashMap<String,String>();
    private VoiceRecorder voiceRecording;
    private static boolean isGPSFromInitializeCall = false;

    private String SERVICE_ID_ERROR = " Selected Service ID is not supported";

    public void captureBirthCertificate(Activity activity, boolean flash, int maxDocumentResolution, int imageQuality, int matchingRetryCount, int nonMatchingRetryCount, int matchThreshold, int cropPadding, int orientation, int screenOrientation) {
        captureBirthCertificate(activity, flash, maxDocumentResolution, imageQuality, matchingRetryCount, nonMatchingRetryCount, matchThreshold, cropPadding, orientation, screenOrientation,null);
    }
    public void captureBirthCertificate(Activity activity, boolean flash, int maxDocumentResolution, int imageQuality, int matchingRetryCount, int nonMatchingRetryCount, int matchThreshold, int cropPadding, int orientation, int screenOrientation, JSONObject value) {
        captureBirthCertificate(activity, flash, maxDocumentResolution, imageQuality, matchingRetryCount, nonMatchingRetryCount, matchThreshold, cropPadding, orientation, screenOrientation,value,new ColorCode("FFFFFF", 1),new ColorCode("6EB24C", 1),new ColorCode("FFFFFF", 1));
    }
    public void captureBirthCertificate(Activity activity, boolean flash, int maxDocumentResolution, int imageQuality, int matchingRetryCount, int nonMatchingRetryCount, int matchThreshold, int cropPadding, int orientation, int screenOrientation, JSONObject value, ColorCode maskColor, ColorCode strokeColor, ColorCode callBackColor) {
        captureBirthCertificate(activity, flash, maxDocumentResolution, imageQuality, matchingRetryCount, nonMatchingRetryCount, matchThreshold, cropPadding, orientation, screenOrientation,value,maskColor,strokeColor,new ColorCode("487D95", 1),callBackColor,null);
    }
    public void captureBirthCertificate(Activity activity, boolean flash, int maxDocumentResolution, int imageQuality, int matchingRetryCount, int nonMatchingRetryCount, int matchThreshold, int cropPadding, int orientation, int screenOrientation, JSONObject value, ColorCode maskColor, ColorCode strokeColor, ColorCode callBackColor, ColorCode buttonTextColor, Bitmap textPromptImage) {
        captureBirthCertificate(activity, flash, maxDocumentResolution, imageQuality, matchingRetryCount, nonMatchingRetryCount, matchThreshold, cropPadding, orientation, screenOrientation,value,maskColor,strokeColor,callBackColor,buttonTextColor,textPromptImage,false,0);
    }
    public void captureBirthCertificate(Activity activity, boolean flash, int maxDocumentResolution, int imageQuality, int matchingRetryCount, int nonMatchingRetryCount, int matchThreshold, int cropPadding, int orientation, int screenOrientation, JSONObject value, ColorCode maskColor, ColorCode strokeColor, ColorCode callBackColor, ColorCode buttonTextColor, Bitmap textPromptImage, boolean captureOnTime, int autoCaptureTime){
        if(!isSDKInitialized()){
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onCaptureBirthCertificateResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        }else if(!isNetworkAvailable(activity)){
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onCaptureBirthCertificateResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
            } else {
                ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
            }
        }else if(value!=null && value.length() > 0 && !isJSONKeyValidForXML(value.keys())){
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onCaptureBirthCertificateResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
            } else {
                ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
            }
        }else if(!isCorrectServiceID(value)){
            Response response = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            String errorMessage = response.getStatusMessage()+SERVICE_ID_ERROR;
            response.setStatusMessage(errorMessage);
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onCaptureBirthCertificateResultAvailable(null, response);
            } else {
                ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(null, response);
            }
        } else {
            autoCapture(activity, ImageType.BIRTH_CERTIFICATE, flash, maxDocumentResolution, imageQuality, matchingRetryCount, nonMatchingRetryCount, matchThreshold, cropPadding, orientation, screenOrientation, value, maskColor, strokeColor, callBackColor, buttonTextColor, textPromptImage, captureOnTime, autoCaptureTime);
        }
    }


    public void setImages(HashMap<String, String> path){
        if(path != null && !path.isEmpty()){
            JSONObject deviceInfo = new JSONObject();
            try {
                deviceInfo.put("setExternalImage", "Y");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            for (Map.Entry<String, String> entry : path.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (value == null) value = "";
                String imageString = ImageUtils.removeNewlines(value);
                if (key.equalsIgnoreCase(ImageType.FRONT.toString())){
                    FormData.putDeviceInfo(key,deviceInfo);
                    FormData.setFrontImage(imageString);
                } else if (key.equalsIgnoreCase(ImageType.BACK.toString())){
                    FormData.putDeviceInfo(key,deviceInfo);
                    FormData.setBackImage(imageString);
                } else if (key.equalsIgnoreCase(FaceImageType.FACE.getFaceImageType())) {
                    FormData.putDeviceInfo(key,deviceInfo);
                    FormData.setFaceImage(imageString);
                } else if (key.equalsIgnoreCase(FaceImageType.PROCESSED_FACE.getFaceImageType())) {
                    FormData.putDeviceInfo(key,deviceInfo);
                    FormData.setProcessedFaceImage(imageString);
                } else if (key.equalsIgnoreCase(FaceImageType.OVAL_FACE.getFaceImageType())) {
                    FormData.putDeviceInfo(key,deviceInfo);
                    FormData.setOvalFaceImage(imageString);
                } else if (key.equalsIgnoreCase(CardImageType.CARD.toString())){
                    FormData.putDeviceInfo(key,deviceInfo);
                    FormData.setCardImage(imageString);
                }
            else
            {
                if(key.equalsIgnoreCase(ImageType.POA_IMAGE.toString())){
                    FormData.putDeviceInfo(key, deviceInfo);
                    FormData.setLoginId(imageString);
                }
                else if (key.equalsIgnoreCase(ImageType.BANK_STATEMENT.toString())) {
                    FormData.putDeviceInfo(key, deviceInfo);
                    FormData.setApplicationCode(imageString);
                } else if (key.equalsIgnoreCase(ImageType.BIRTH_CERTIFICATE.toString())) {
                    FormData.putDeviceInfo(key, deviceInfo);
                    FormData.setMerchantId(imageString);
                } else if (key.equalsIgnoreCase(ImageType.GENERIC_DOCUMENT.toString())) {
                    FormData.putDeviceInfo(key, deviceInfo);
                    FormData.setFieldValue(imageString, ImageType.GENERIC_DOCUMENT.toString());
                } else if (key.equalsIgnoreCase(ImageType.SNIPPET_CAPTURE.toString())) {
                    FormData.putDeviceInfo(key, deviceInfo);
                    FormData.setProductId(imageString);
                } else if (key.equalsIgnoreCase(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                    FormData.putDeviceInfo(key, deviceInfo);
                    FormData.setEmployeeId(imageString);
                } else if (key.equalsIgnoreCase(ImageType.FRONT_SECONDARY.toString())) {
                    FormData.putDeviceInfo(key, deviceInfo);
                    FormData.setEmployeeName(imageString);
                } else if (key.equalsIgnoreCase(ImageType.BACK_SECONDARY.toString())) {
                    FormData.putDeviceInfo(key, deviceInfo);
                    FormData.setEmployeeEmail(imageString);
                }
            }
            }
        }
    }

    public void completeOperation(Activity activity) {
        boolean sendResponse = false;
        if (ProcessingStateRegistry.isPending(ProcessingStateRegistry.Step.COMPLETE_OPERATION)) {
            sendResponse = true;
            ProcessingStateRegistry.markCompleted(ProcessingStateRegistry.Step.COMPLETE_OPERATION);
        }

        if (!isSDKInitialized()) {
            onCompleteOperationRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
        } else if (!isNetworkAvailable(activity)) {
            onCompleteOperationRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
        } else if (SdkUtils.isBlank(SessionState.getSessionId())) {
            onCompleteOperationRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_PARAMETER_NOT_AVAILABLE));
        } else if (!sendResponse) {
            onCompleteOperationRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_ALREADY_RUNNING));
        } else {
            Intent intent = new Intent(activity, CompleteOperation.class);
            intent.putExtra("Environment", "");
            intent.putExtra("loginId", loginID);
            intent.putExtra("password", password);
            intent.putExtra("applicationCode", SdkPaths.sdkName);
            intent.putExtra("merchantId", merchantID);
            intent.putExtra("productId", productID + "");
            intent.putExtra("IDServerUrl", url);
            activity.startActivity(intent);
        }
    }

    public void startVoiceRecording(Activity activity,int maxVoiceRecordTime) {
        startVoiceRecording(activity,maxVoiceRecordTime,true);
    }
    public void startVoiceRecording(Activity activity,int maxVoiceRecordTime, boolean displayDefaultUI) {
        startVoiceRecording(activity,maxVoiceRecordTime,displayDefaultUI,null);
    }
    public void startVoiceRecording(Activity activity,int maxVoiceRecordTime, boolean displayDefaultUI, JSONObject value){
        if(!isSDKInitialized()){
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onVoiceRecordingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((VoiceRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        } else if(!isCorrectServiceID(value)){
            Response response = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            String errorMessage = response.getStatusMessage()+SERVICE_ID_ERROR;
            response.setStatusMessage(errorMessage);
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onVoiceRecordingFinished(null, response);
            } else {
                ((VoiceRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(null, response);
            }
        } else {

            if (displayDefaultUI) {
                Intent intent = new Intent(activity, VoiceRecordingActivity.class);
                intent.putExtra("RECORDING_TIME", maxVoiceRecordTime);
                intent.putExtra("Environment", "");
                intent.putExtra("loginId", loginID);
                intent.putExtra("password", password);
                intent.putExtra("applicationCode", SdkPaths.sdkName);
                intent.putExtra("merchantId", merchantID);
                intent.putExtra("productId", productID + "");
                intent.putExtra("productName", productName + "");
                intent.putExtra("IDServerUrl", url);
                if (null != value && value.length() > 0) {
                    intent.putExtra("additionalDataJSON", value.toString());
                }
                activity.startActivity(intent);
            }
            else {
                if(voiceRecording == null || voiceRecording.isFinished()){
                    voiceRecording = new VoiceRecorder(activity, maxVoiceRecordTime, imageProcessingSDK);
                    voiceRecording.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                }
                else {
                    if (null != imageProcessingResponseListener) {
                        imageProcessingResponseListener.onVoiceRecordingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.VOICE_RECORDING_ALREADY_RUNNING));
                    } else {
                        ((VoiceRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.VOICE_RECORDING_ALREADY_RUNNING));
                    }
                }
            }
        }
    }
    public void startVoiceRecording(Activity activity,JSONObject config,JSONObject value) {
        if(!isSDKInitialized()){
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onVoiceRecordingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((VoiceRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        } else if(!isCorrectServiceID(value)){
            Response response = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            String errorMessage = response.getStatusMessage()+SERVICE_ID_ERROR;
            response.setStatusMessage(errorMessage);
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onVoiceRecordingFinished(null, response);
            } else {
                ((VoiceRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(null, response);
            }
        } else {

            HashMap<String, String> customizedLabels = UiConfigProvider.getCustomizedConfig().getConfigMap();
            HashMap<String, String> customDefaultLabels = UiConfigProvider.getCustomizedConfig().getLabelMap();
            HashMap<String, String> defaultLabels = UiConfigProvider.getDefaultConfig().getConfigMap();
            HashMap<String, String> defaultDefaultLabels = UiConfigProvider.getDefaultConfig().getLabelMap();

            if(customDefaultLabels != null && !customDefaultLabels.isEmpty())
                this.customizedLabels.putAll(customDefaultLabels);
            if(defaultDefaultLabels != null && !defaultDefaultLabels.isEmpty())
                this.defaultLabels.putAll(defaultDefaultLabels);

            String timing = getStringUIConfig(config, customizedLabels, defaultLabels, "voice_recording_time", "15");
            String voiceDisplayPosition = getStringUIConfig(config, customizedLabels, defaultLabels, "voice_display_position", "Center");
            boolean voiceAutoPlay = getBooleanUIConfig(config, customizedLabels, defaultLabels, "voice_auto_play", true);
            boolean voiceTitleLabelTop = getBooleanUIConfig(config, customizedLabels, defaultLabels, "voice_title_label_on_top", true);
            String voiceTitleLabelSize = getStringUIConfig(config, customizedLabels, defaultLabels, "voice_title_label_size", "18");
            String voiceTextLabelSize = getStringUIConfig(config, customizedLabels, defaultLabels, "voice_text_label_size", "18");
            String voiceCounterLabelSize = getStringUIConfig(config, customizedLabels, defaultLabels, "voice_counter_label_size", "38");
            ColorCode voiceButtonColor = getColorCodeConfig(config, customizedLabels, defaultLabels, "voice_button_color", "FFFFFF", "voice_button_color_alpha", "1");
            ColorCode voiceBackgroundColor = getColorCodeConfig(config, customizedLabels, defaultLabels, "voice_background_color", "000000", "voice_background_color_alpha", "1");
            ColorCode voiceTextLabelColor = getColorCodeConfig(config, customizedLabels, defaultLabels, "voice_text_label_color", "FFFFFF", "voice_text_label_color_alpha", "1");
            ColorCode voiceTitleLabelColor = getColorCodeConfig(config, customizedLabels, defaultLabels, "voice_title_label_color", "FFFFFF", "voice_title_label_color_alpha", "1");

            Bundle voiceBundle = new Bundle();
            voiceBundle.putString("timing",timing);
            voiceBundle.putString("voiceDisplayPosition",voiceDisplayPosition);
            voiceBundle.putBoolean("voiceAutoPlay",voiceAutoPlay);
            voiceBundle.putBoolean("voiceTitleLabelTop",voiceTitleLabelTop);
            voiceBundle.putString("voiceButtonColor",voiceButtonColor.getHexColorCode());
            voiceBundle.putFloat("voiceButtonColorAlpha", ImageUtils.qualityToScale(voiceButtonColor.getTransparency()));
            voiceBundle.putString("voiceBackgroundColor",voiceBackgroundColor.getHexColorCode());
            voiceBundle.putFloat("voiceBackgroundColorAlpha", ImageUtils.qualityToScale(voiceBackgroundColor.getTransparency()));
            voiceBundle.putString("voiceTextLabelColor",voiceTextLabelColor.getHexColorCode());
            voiceBundle.putFloat("voiceTextLabelColorAlpha", ImageUtils.qualityToScale(voiceTextLabelColor.getTransparency()));
            voiceBundle.putString("voiceTitleLabelColor",voiceTitleLabelColor.getHexColorCode());
            voiceBundle.putFloat("voiceTitleLabelColorAlpha", ImageUtils.qualityToScale(voiceTitleLabelColor.getTransparency()));
            voiceBundle.putString("voiceTitleLabelSize",voiceTitleLabelSize);
            voiceBundle.putString("voiceTextLabelSize",voiceTextLabelSize);
            voiceBundle.putString("voiceCounterLabelSize",voiceCounterLabelSize);

            Intent intent = new Intent(activity, CustomizeVoiceRecordingActivity.class);
            intent.putExtra("Environment", "");
            intent.putExtra("loginId", loginID);
            intent.putExtra("password", password);
            intent.putExtra("applicationCode", SdkPaths.sdkName);
            intent.putExtra("merchantId", merchantID);
            intent.putExtra("productId", productID + "");
            intent.putExtra("productName", productName + "");
            intent.putExtra("IDServerUrl", url);
            if (null != value && value.length() > 0) {
                intent.putExtra("additionalDataJSON", value.toString());
            }
            intent.putExtra("voiceBundle",voiceBundle);
            activity.startActivity(intent);
        }
    }

    public void stopVoiceRecording(Activity activity){
        if(null != voiceRecording){
            voiceRecording.stopRecording(true);
        }
    }

    public static void gpsCallAfterAceptingPermission() {
        new ImageProcessingSDK().gpsCallFromAcceptingPermission();
    }
    private void gpsCallFromAcceptingPermission(){
        CallbackContract.getInstance().requestLocation(this);
    }

    private void getGPSFromInitializeCall(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AppContext.setActivity(activity,true);
            activity.startActivity(new Intent(AppContext.getActivity(), PermissionAcceptActivity.class));
        }
        else{
            AppContext.setActivity(activity,true);
            CallbackContract.getInstance().requestLocation(this);
        }
    }

    // Public API to get the GPS coordinate on demand
    public void getGPSCoordinate( Activity activity) {

        if(!isSDKInitialized()){
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onGPSCoordinateAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((GPSCoordinateListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onGPSCoordinateAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        }else{
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AppContext.setActivity(activity,true);
                activity.startActivity(new Intent(AppContext.getActivity(), PermissionAcceptActivity.class));
            } else {
                SdkXmlUtils.startTimer();
                isGPSFromInitializeCall = false;
                AppContext.setActivity(activity,true);
                CallbackContract.getInstance().requestLocation(this);
            }
        }
    };

    // Public API to get four finger print
    public void captureFourFingerprint(Activity activity, int focusThreshold, int glarePercentage, int noOfFingersToVerify) throws JSONException {
        JSONObject value = new JSONObject();
        value.put(UIConfigurationParameters.FOCUS_THRESHOLD_4F,focusThreshold+"");
        value.put(UIConfigurationParameters.GLARE_PERCENTAGE_4F,glarePercentage+"");
        value.put(UIConfigurationParameters.NO_OF_FINGER_TO_VERIFY_4F,noOfFingersToVerify+"");

        captureFourFingerprint(activity,value);
    }
}
