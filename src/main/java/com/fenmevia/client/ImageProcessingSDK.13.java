package com.fenmevia.client;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.callback.CallbackContract;
import com.fenmevia.uiconfig.UiConfigProvider;
import com.fenmevia.fourFingCapture.FingerDetectionModelActivity;
import com.fenmevia.helpers.FontUtils;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.imageprocessing.FingerprintEnrolmentTask;
import com.fenmevia.imageprocessing.FingerprintVerificationTask;
import com.fenmevia.imageprocessing.ImageProcessingSession;
import com.fenmevia.imageprocessing.InstructionActivity;
import com.fenmevia.peripheral.impl.futronic.FutronicFingerprintPreviewImageActivity;
import com.fenmevia.peripheral.impl.jalvonix.WatsonMiniFingerprintPreviewImageActivity;
import com.fenmevia.peripheral.impl.morpho.MorphoFingerprintPreviewImageActivity;
import com.fenmevia.voicerecording.VoiceRecorder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageProcessingSDK implements CallbackContract.CompletionListener, VoiceRecorder.VoiceRecordingListener2 {

    private static String url;
    private static String loginID = "";
    private static String password = "";
    private static String merchantID;
    private static Integer productID;
    private static String productName;
    private static String companyId = "";
    private String SERVICE_ID_ERROR = " Selected Service ID is not supported";
    private static ImageProcessingResponseListener imageProcessingResponseListener;

    private static HashMap<String, String> customizedLabels = new HashMap<String, String>();

    private static HashMap<String, String> defaultLabels = new HashMap<String, String>();

    public void captureFourFingerprint(final Activity activity, final JSONObject inputJsonParams) {
        boolean isDeviceSupported = false;

        double memorySize = SdkXmlUtils.getMemoryMegabytes();

        // Four finger capture needs at least 1600 MB of memory
        if (memorySize >= 1600) {
            isDeviceSupported = true;
        }

        if (!isSDKInitialized()) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onFourFingerCaptureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((FourFingerCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFourFingerCaptureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        } else if (!isDeviceSupported) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onFourFingerCaptureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.DEVICE_NOT_SUPPORTED));
            } else {
                ((FourFingerCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFourFingerCaptureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.DEVICE_NOT_SUPPORTED));
            }
        } else {

            HashMap<String, String> uiConfigLabels = UiConfigProvider.getCustomConfig().getUiConfig();
            HashMap<String, String> customizedLabels = UiConfigProvider.getCustomConfig().getLabels();

            HashMap<String, String> defaultConfigLabels = UiConfigProvider.getDefaultConfig().getUiConfig();
            HashMap<String, String> defaultLabels = UiConfigProvider.getDefaultConfig().getLabels();

            if ((customizedLabels != null) && (!customizedLabels.isEmpty())) {
                ImageProcessingSDK.customizedLabels.putAll(customizedLabels);
            }

            if ((defaultLabels != null) && (!defaultLabels.isEmpty())) {
                ImageProcessingSDK.defaultLabels.putAll(defaultLabels);
            }
            //Four Finger Capture Configurations.
            String label_text_typeface_type = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_label_text_typeface_type", "");
            String label_text_typeface_style = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_label_text_typeface_style", "");
            ColorCode label_text_color = getColorCodeConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_label_text_color", "FFFFFF", "cfc_label_text_color_alpha", "1");
            ColorCode instruction_button_color = getColorCodeConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_instruction_button_color", "FFFFFF", "cfc_instruction_button_alpha", "1");
            ColorCode instruction_button_txt_color = getColorCodeConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_instruction_button_txt_color", "487D95", "cfc_instruction_button_txt_alpha", "1");
            ColorCode background_color = getColorCodeConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_finger_capture_background_color", "487D95", "cfc_finger_capture_background_color_alpha", "1");
            ColorCode back_button_color = getColorCodeConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_back_button_color", "FFAD36", "cfc_back_button_color_alpha", "1");

            String indexFinger_min_threshold = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_indexfinger_min_threshold", "75");
            String middleFinger_min_threshold = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_middlefinger_min_threshold", "75");
            String ringFinger_min_threshold = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_ringfinger_min_threshold", "75");
            String babyFinger_min_threshold = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_babyfinger_min_threshold", "75");

            String indexFinger_threshold = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_indexfinger_threshold", "150");
            String middleFinger_threshold = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_middlefinger_threshold", "150");
            String ringFinger_threshold = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_ringfinger_threshold", "150");
            String babyFinger_threshold = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_babyfinger_threshold", "150");

            String saveImage_width = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_image_width", "450");
            String aggressiveness_f_factor = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_aggressiveness_factor", "0");
            String zoomCamera = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_zoom_camera", "10");
            getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_ridge_width", "45");
            String fingerLength_Threshold = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_finger_length_percentage", "40");
            String sharp_Threshold = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_sharp_threshold", "20");
            String average_FWidth_Counter = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_avg_finger_width_counter", "5");
            String farPercenteage = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_far_percentage", "60");
            String toofarPercenteage = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_too_far_percentage", "50");

            boolean process_Index_finger = getBooleanUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_process_indexfinger", true);
            boolean process_middle_finger = getBooleanUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_process_middlefinger", true);
            boolean process_ring_finger = getBooleanUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_process_ringfinger", true);
            boolean process_baby_finger = getBooleanUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_process_babyfinger", true);


            boolean keep_index_finger = getBooleanUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_keep_index_finger", true);
            boolean keep_middle_finger = getBooleanUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_keep_middle_finger", false);
            boolean keep_ring_finger = getBooleanUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_keep_ring_finger", false);
            boolean keep_baby_finger = getBooleanUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_keep_baby_finger", false);

            boolean show_instruction_screen = getBooleanUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_show_instruction_screen", true);
            boolean processCapturedfinger = getBooleanUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_process_capturedfinger", true);

            String intial_Frame_height = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_initial_frame_height", "0");
            boolean captureLeftHand = getBooleanUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_capture_left_hand", true);
            boolean maskUnwantedPart = getBooleanUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_mask_unwanted_part", false);

            int fingerCaptureType = 1;

            //Bundle : Four Finger Capture Configurations.
            Bundle fingerCaptureBundle = new Bundle();
            fingerCaptureBundle.putString("TYPEFACE_TYPE", label_text_typeface_type);
            fingerCaptureBundle.putInt("TYPEFACE_STYLE", FontUtils.getTextStyle(label_text_typeface_style));
            fingerCaptureBundle.putString("TEXT_LABEL_COLOR", label_text_color.getHexColorCode());
            fingerCaptureBundle.putFloat("TEXT_LABEL_ALPHA", ImageUtils.qualityToScale(label_text_color.getTransparency()));

            fingerCaptureBundle.putString("INST_BTN_COLOR", instruction_button_color.getHexColorCode());
            fingerCaptureBundle.putFloat("INST_BTN_ALPHA", ImageUtils.qualityToScale(instruction_button_color.getTransparency()));
            fingerCaptureBundle.putString("INST_BTN_TXT_COLOR", instruction_button_txt_color.getHexColorCode());
            fingerCaptureBundle.putFloat("INST_BTN_TXT_ALPHA", ImageUtils.qualityToScale(instruction_button_txt_color.getTransparency()));
            fingerCaptureBundle.putString("INSTRUCTION_TYPE", "FP_INSTRUCTION");

            fingerCaptureBundle.putString("BACKGROUND_COLOR", background_color.getHexColorCode());
            fingerCaptureBundle.putFloat("BACKGROUND_COLOR_ALPHA", ImageUtils.qualityToScale(background_color.getTransparency()));

            fingerCaptureBundle.putString("BACK_BUTTON_COLOR", back_button_color.getHexColorCode());
            fingerCaptureBundle.putFloat("BACK_BUTTON_COLOR_ALPHA", ImageUtils.qualityToScale(back_button_color.getTransparency()));

            //Finger Threshold
            fingerCaptureBundle.putString("indexFingerMinThreshold", (indexFinger_min_threshold) + "");
            fingerCaptureBundle.putString("middleFingerMinThreshold", (middleFinger_min_threshold) + "");
            fingerCaptureBundle.putString("ringFingerMinThreshold", (ringFinger_min_threshold) + "");
            fingerCaptureBundle.putString("babyFingerMinThreshold", (babyFinger_min_threshold) + "");

            fingerCaptureBundle.putString("indexFingerThreshold", (indexFinger_threshold) + "");
            fingerCaptureBundle.putString("middleFingerThreshold", (middleFinger_threshold) + "");
            fingerCaptureBundle.putString("ringFingerThreshold", (ringFinger_threshold) + "");
            fingerCaptureBundle.putString("babyFingerThreshold", (babyFinger_threshold) + "");
            fingerCaptureBundle.putString("saveImageWidth", (saveImage_width) + "");
            fingerCaptureBundle.putString("aggressivenessFactor", (aggressiveness_f_factor) + "");
            fingerCaptureBundle.putString("zoomCamera", zoomCamera + "");

            fingerCaptureBundle.putString("farPercentage", farPercenteage + "");
            fingerCaptureBundle.putString("tooFarPercentage", toofarPercenteage + "");
            fingerCaptureBundle.putString("fingerLengthThreshold", fingerLength_Threshold + "");
            fingerCaptureBundle.putString("sharpThreshold", sharp_Threshold + "");
            fingerCaptureBundle.putString("fingerCountForAverageThreshold", average_FWidth_Counter + "");
            //Process Fingers
            fingerCaptureBundle.putBoolean("PROCESS_INDEX_FINGER", process_Index_finger);
            fingerCaptureBundle.putBoolean("PROCESS_MIDDLE_FINGER", process_middle_finger);
            fingerCaptureBundle.putBoolean("PROCESS_RING_FINGER", process_ring_finger);
            fingerCaptureBundle.putBoolean("PROCESS_BABY_FINGER", process_baby_finger);

            //Keep Fingers
            fingerCaptureBundle.putBoolean("KEEP_INDEX_FINGER", keep_index_finger);
            fingerCaptureBundle.putBoolean("KEEP_MIDDLE_FINGER", keep_middle_finger);
            fingerCaptureBundle.putBoolean("KEEP_RING_FINGER", keep_ring_finger);
            fingerCaptureBundle.putBoolean("KEEP_BABY_FINGER", keep_baby_finger);

            fingerCaptureBundle.putBoolean("captureLeftHand", captureLeftHand);
            fingerCaptureBundle.putBoolean("maskUnwantedPart", maskUnwantedPart);
            //Capture Process Finger
            fingerCaptureBundle.putBoolean("PROCESS_CAPTURED_FINGER", processCapturedfinger);
            //Initial Frame Height
            fingerCaptureBundle.putString("INITIAL_FRAME_HEIGHT", intial_Frame_height);


            if (show_instruction_screen) {
                //Launching Instruction Screen.
                Intent instructionIntent = new Intent(activity, InstructionActivity.class);
                instructionIntent.putExtra("INSTRUCTION_BUNDLE", fingerCaptureBundle);
                activity.startActivity(instructionIntent);
            } else {
                //if four finger capture screen
                if (fingerCaptureType == 1) {
                    Intent intent = new Intent(activity, FingerDetectionModelActivity.class);
                    intent.putExtra("FINGER_CAPTURE_BUNDLE", fingerCaptureBundle);
                    //Launching Finger Capture Activity.
                    activity.startActivity(intent);
                }
            }
        }
    }


    public void captureFingerprint(final Activity activity, final FingerprintDeviceType fingerprintDeviceType,
                                   final FingerType fingerType, final int fingerprintNfiq,
                                   final int deviceTimeout, final int minImageSize) {

        if (!isSDKInitialized()) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onFingerprintCaptureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((FingerprintCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintCaptureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onFingerprintCaptureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.WRITE_PERMISSION_REQUIRE));
            } else {
                ((FingerprintCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintCaptureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.WRITE_PERMISSION_REQUIRE));
            }
        } else {
            AppContext.setActivity(activity, false);
            FingerType finger = (null == fingerType ? FingerType.UNKNOWN : fingerType);

            if (fingerprintDeviceType == FingerprintDeviceType.FUTRONIC) {
                Intent fingerprintPreviewActivityIntent = new Intent(AppContext.getActivity(), FutronicFingerprintPreviewImageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("FINGER_TYPE", finger.toString());
                bundle.putInt("FINGERPRINT_NFIQ", fingerprintNfiq);
                bundle.putInt("FINGERPRINT_DEVICE_TIMEOUT", deviceTimeout);
                bundle.putInt("FINGERPRINT_MIN_IMAGESIZE", minImageSize);
                fingerprintPreviewActivityIntent.putExtra("FINGERPRINT_CONFIG", bundle);
                activity.startActivity(fingerprintPreviewActivityIntent);
            } else if (fingerprintDeviceType == FingerprintDeviceType.IB_WATSON) {
                Intent fingerprintPreviewActivityIntent = new Intent(AppContext.getActivity(), WatsonMiniFingerprintPreviewImageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("FINGER_TYPE", finger.toString());
                bundle.putInt("FINGERPRINT_NFIQ", fingerprintNfiq);
                bundle.putInt("FINGERPRINT_DEVICE_TIMEOUT", deviceTimeout);
                bundle.putInt("FINGERPRINT_MIN_IMAGESIZE", minImageSize);
                fingerprintPreviewActivityIntent.putExtra("FINGERPRINT_CONFIG", bundle);
                activity.startActivity(fingerprintPreviewActivityIntent);
            } else if (fingerprintDeviceType == FingerprintDeviceType.MORPHO) {
                Intent fingerprintPreviewActivityIntent = new Intent(AppContext.getActivity(), MorphoFingerprintPreviewImageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("FINGER_TYPE", finger.toString());
                bundle.putInt("FINGERPRINT_NFIQ", fingerprintNfiq);
                bundle.putInt("FINGERPRINT_DEVICE_TIMEOUT", deviceTimeout);
                bundle.putInt("FINGERPRINT_MIN_IMAGESIZE", minImageSize);
                fingerprintPreviewActivityIntent.putExtra("FINGERPRINT_CONFIG", bundle);
                activity.startActivity(fingerprintPreviewActivityIntent);
            } else {

                Toast.makeText(activity, "Not implemented yet", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void clearFingerprint(final FingerType fingerType) {
        ImageProcessingSession.clearFingerprintsForType(fingerType);
    }


    public void enrollFingerprint(final Activity activity, final JSONObject inputJsonParams) {
        enrollFingerprint(activity, inputJsonParams, true);
    }

    public void enrollFingerprint(final Activity activity, final JSONObject inputJsonParams, boolean isFourFingerTemplate) {
        boolean isUniqueCustomerNumber = (null != inputJsonParams) && !SdkUtils.isBlank(inputJsonParams.optString("Unique_Customer_Number"));
        if (!isSDKInitialized()) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onFingerprintEnrolmentFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((FingerprintEnrolmentListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintEnrolmentFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        } else if (!isUniqueCustomerNumber) {
            if (null != imageProcessingResponseListener) {
                Response status = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
                status.setStatusMessage(status.getStatusMessage() + ": Unique_Customer_Number");
                imageProcessingResponseListener.onFingerprintEnrolmentFinished(null, status);
            } else {
                Response status = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
                status.setStatusMessage(status.getStatusMessage() + ": Unique_Customer_Number");
                ((FingerprintEnrolmentListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintEnrolmentFinished(null, status);
            }
        } else if (!isCorrectServiceID(inputJsonParams)) {
            Response status = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            status.setStatusMessage(status.getStatusMessage() + SERVICE_ID_ERROR);
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onFingerprintEnrolmentFinished(null, status);
            } else {
                ((FingerprintEnrolmentListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintEnrolmentFinished(null, status);
            }
        } else {
            JSONObject jsonCompanyID = new JSONObject();
            try {
                jsonCompanyID.put("Company_ID", companyId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new FingerprintEnrolmentTask(activity, loginID + "", password + "", SdkPaths.sdkName, url, merchantID + "", productID + "", productName + "", inputJsonParams.toString(), true, isFourFingerTemplate, jsonCompanyID.toString()).execute();
        }
    }


    public void verifyFingerprint(final Activity activity, final JSONObject inputJsonParams) {
        verifyFingerprint(activity, inputJsonParams, true);
    }

    public void verifyFingerprint(final Activity activity, final JSONObject inputJsonParams, boolean isCheckInQueue) {
        boolean isUniqueCustomerNumber = (null != inputJsonParams) && !SdkUtils.isBlank(inputJsonParams.optString("Unique_Customer_Number"));
        if (!isSDKInitialized()) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onFingerprintVerificationFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((FingerprintVerificationListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintVerificationFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        } else if (!isUniqueCustomerNumber) {
            if (null != imageProcessingResponseListener) {
                Response status = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
                status.setStatusMessage(status.getStatusMessage() + ": Unique_Customer_Number");
                imageProcessingResponseListener.onFingerprintVerificationFinished(null, status);
            } else {
                Response status = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
                status.setStatusMessage(status.getStatusMessage() + ": Unique_Customer_Number");
                ((FingerprintVerificationListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintVerificationFinished(null, status);
            }
        } else if (ImageProcessingSession.getFingerprintTemplates().isEmpty()) {
            if (null != imageProcessingResponseListener) {
                Response status = ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_PARAMETER_NOT_AVAILABLE);
                status.setStatusMessage(status.getStatusMessage() + ": Fingerprint");
                imageProcessingResponseListener.onFingerprintVerificationFinished(null, status);
            } else {
                Response status = ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_PARAMETER_NOT_AVAILABLE);
                status.setStatusMessage(status.getStatusMessage() + ": Fingerprint");
                ((FingerprintVerificationListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintVerificationFinished(null, status);
            }
        } else if (!isCorrectServiceID(inputJsonParams)) {
            Response status = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            status.setStatusMessage(status.getStatusMessage() + SERVICE_ID_ERROR);
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onFingerprintVerificationFinished(null, status);
            } else {
                ((FingerprintVerificationListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintVerificationFinished(null, status);
            }
        } else {
            new FingerprintVerificationTask(activity, loginID + "", password + "", SdkPaths.sdkName, url, merchantID + "", productID + "", productName + "", inputJsonParams.toString(), true, isCheckInQueue).execute();
        }
    }

}
