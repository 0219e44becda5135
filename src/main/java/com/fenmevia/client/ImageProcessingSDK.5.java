package com.fenmevia.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.callback.CallbackContract;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.docdetect.IDCaptureModelActivity;
import com.fenmevia.docdetect.IDCaptureModelLandscapeActivity;
import com.fenmevia.helpers.FontUtils;
import com.fenmevia.imageprocessing.InstructionActivity;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.SkipImageProcessingFotoapparat;
import com.fenmevia.imageprocessing.SkipImageProcessingPortraitActivity;
import com.fenmevia.imageprocessing.slantimagecapture.SlantedIdCaptureLandscapeActivity;
import com.fenmevia.imageprocessing.slantimagecapture.SlantedIdCapturePortraitActivity;
import com.fenmevia.snippet.SnippetCaptureActivity;
import com.fenmevia.uiconfig.UiConfigProvider;
import com.fenmevia.voicerecording.VoiceRecorder;
import java.util.HashMap;
import org.json.JSONObject;

// Image processing SDK entry point; the code below starts the ID capture screens with their UI settings.
@SuppressWarnings({"rawtypes", "unused"})
public class ImageProcessingSDK implements CallbackContract.CompletionListener, VoiceRecorder.VoiceRecordingListener2 {

    private static ImageProcessingResponseListener imageProcessingResponseListener;
    private IDMSDKCallBackListener sdkResponseListener;
    private static String url;
    private static String loginID = "";
    private static String password = "";
    private static String merchantID;
    private static String productName;
    private static Integer productID;
    private static HashMap<String, String> customizedLabels = new HashMap<>();
    private static HashMap<String, String> defaultLabels = new HashMap<>();
    private static Bitmap titleImageCaptureBitmap;
    public static boolean hideIdCaptureTitle = false;
    public static boolean hideIdCaptureHintMsg = false;
    public static boolean hideIdCaptureTitleImg = false;
    public static String idTitleAlignment = "Top";
    public static String idHintMsgAlignment = "Center";
    public static String idTitleImgMsgAlignment = "Bottom";
    public static boolean callNewIdDetection = true;

    /**
     * Starts auto image capture with default configurations.
     *
     * @param activity       the caller activity
     * @param imageType      the type of image that needs to be processed, e.g. ImageType.FRONT
     * @param uiCustomConfig the schema for specifying all the UI properties of the Activity
     * @param additionalData additional data passed on to the capture screens
     * @param snippetField   the field name that needs to be captured if the imageType is snippet
     *                       e.g. ImageType.SNIPPET_CAPTURE
     */
    public void autoCapture(Activity activity, ImageType imageType, JSONObject uiCustomConfig, JSONObject additionalData, HashMap<String, String> snippetField) {
        if (!isSDKInitialized()) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onAutoImageCaptureResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else if (null != sdkResponseListener) {
                AutoImageCaptureListener _listener = (AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                _listener.onAutoImageCaptureResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        } else {
            if (imageType.toString().equals(ImageType.SNIPPET_CAPTURE.toString()) && (snippetField == null || snippetField.isEmpty())) {
                if (null != imageProcessingResponseListener) {
                    imageProcessingResponseListener.onAutoImageCaptureResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
                } else if (null != sdkResponseListener) {
                    AutoImageCaptureListener _listener = (AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                    _listener.onAutoImageCaptureResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
                }
            } else {
                HashMap<String, String> primaryUIConfig = null;
                HashMap<String, String> defaultUIConfig = null;
                HashMap<String, String> primaryUILabels = null;
                HashMap<String, String> defaultUILabels = null;
                if (imageType.toString().equals(ImageType.FRONT.toString())) {
                    primaryUIConfig = UiConfigProvider.frontCustom().getUiConfig();
                    defaultUIConfig = UiConfigProvider.frontDefault().getUiConfig();
                    primaryUILabels = UiConfigProvider.frontCustom().getLabels();
                    defaultUILabels = UiConfigProvider.frontDefault().getLabels();
                } else if (imageType.toString().equals(ImageType.BACK.toString())) {
                    primaryUIConfig = UiConfigProvider.backCustom().getUiConfig();
                    defaultUIConfig = UiConfigProvider.backDefault().getUiConfig();
                    primaryUILabels = UiConfigProvider.backCustom().getLabels();
                    defaultUILabels = UiConfigProvider.backDefault().getLabels();
                    if (primaryUIConfig == null || primaryUIConfig.isEmpty())
                        primaryUIConfig = UiConfigProvider.frontCustom().getUiConfig();
                    if (defaultUIConfig == null || defaultUIConfig.isEmpty())
                        defaultUIConfig = UiConfigProvider.frontDefault().getUiConfig();
                    if (primaryUILabels == null || primaryUILabels.isEmpty())
                        primaryUILabels = UiConfigProvider.frontCustom().getLabels();
                    if (defaultUILabels == null || defaultUILabels.isEmpty())
                        defaultUILabels = UiConfigProvider.frontDefault().getLabels();
                } else if (imageType.toString().equals(ImageType.GENERIC_DOCUMENT.toString())) {
                    primaryUIConfig = UiConfigProvider.genericDocumentCustom().getUiConfig();
                    defaultUIConfig = UiConfigProvider.genericDocumentDefault().getUiConfig();
                    primaryUILabels = UiConfigProvider.genericDocumentCustom().getLabels();
                    defaultUILabels = UiConfigProvider.genericDocumentDefault().getLabels();
                } else if (imageType.toString().equals(ImageType.SNIPPET_CAPTURE.toString())) {
                    primaryUIConfig = UiConfigProvider.snippetCustom().getUiConfig();
                    defaultUIConfig = UiConfigProvider.snippetDefault().getUiConfig();
                    primaryUILabels = UiConfigProvider.snippetCustom().getLabels();
                    defaultUILabels = UiConfigProvider.snippetDefault().getLabels();
                } else if (imageType.toString().equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                    primaryUIConfig = UiConfigProvider.slantedCustom().getUiConfig();
                    defaultUIConfig = UiConfigProvider.slantedDefault().getUiConfig();
                    primaryUILabels = UiConfigProvider.slantedCustom().getLabels();
                    defaultUILabels = UiConfigProvider.slantedDefault().getLabels();
                } else if (imageType.toString().equals(ImageType.FRONT_SECONDARY.toString())) {
                    primaryUIConfig = UiConfigProvider.frontSecondaryCustom().getUiConfig();
                    defaultUIConfig = UiConfigProvider.frontSecondaryDefault().getUiConfig();
                    primaryUILabels = UiConfigProvider.frontSecondaryCustom().getLabels();
                    defaultUILabels = UiConfigProvider.frontSecondaryDefault().getLabels();
                } else if (imageType.toString().equals(ImageType.BACK_SECONDARY.toString())) {
                    primaryUIConfig = UiConfigProvider.backSecondaryCustom().getUiConfig();
                    defaultUIConfig = UiConfigProvider.backSecondaryDefault().getUiConfig();
                    primaryUILabels = UiConfigProvider.backSecondaryCustom().getLabels();
                    defaultUILabels = UiConfigProvider.backSecondaryDefault().getLabels();
                } else {
                    primaryUIConfig = UiConfigProvider.frontCustom().getUiConfig();
                    defaultUIConfig = UiConfigProvider.frontDefault().getUiConfig();
                    primaryUILabels = UiConfigProvider.frontCustom().getLabels();
                    defaultUILabels = UiConfigProvider.frontDefault().getLabels();
                }
                if (primaryUILabels != null && !primaryUILabels.isEmpty())
                    customizedLabels.putAll(primaryUILabels);
                if (defaultUILabels != null && !defaultUILabels.isEmpty())
                    defaultLabels.putAll(defaultUILabels);
                boolean isPortrait = getBooleanUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_capture_portrait", true);
                boolean showInstruction = getBooleanUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_show_instruction", true);
                boolean openCamera = getBooleanUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_open_camera", true);
                boolean enableLabelShadow = getBooleanUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_enable_label_shadow", true);
                boolean idDisableRectDrawing = getBooleanUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_disable_rectangle_drawing", true);

                int minimumLightThreshold = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_light_threshold", 70);
                int minimumFocusThreshold = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_min_focus_threshold", 12);
                int maximumFocusThreshold = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_max_focus_threshold", 35);
                int glarePercentThreshold = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_glare_percentage", 25);
                int idImageMaxSize = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_max_image_size", 500);
                int idFullHDHeight = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_image_height", 1170);
                int idFullHDWidth = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_image_width", 800);
                int instruction_img_res_id = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_instruction_img_resource_id", 0);
                int idImageEdgeThreshold = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_image_edge_threshold", 70);
                int idBarcodeScanMaxLimit = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "barcode_scan_max_limit", 15);
                int idMRZRetryCount = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_mrz_retry_count", 15);
                int minFocusScoreThreshold = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_focus_score", 700);
                int minSaturationScoreThreshold = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_saturation_score", 5);
                int minZoomScoreThreshold = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_zoom_score", 20);

                String idGenericDocFieldName = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_generic_doc_fieldname", "");
                String typeFaceType = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_label_text_typeface_type", "DEFAULT");
                String labelStyle = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_label_text_typeface_style", "NORMAL");
                String headerTypeFaceType = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_header_text_typeface_type", "DEFAULT");
                String headerStyle = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_header_text_typeface_style", "NORMAL");
                String headerLabelSize = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_header_text_label_size", "");
                String labelSize = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_label_text_size", "");
                String idCaptureBorder = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_capture_border_style", "Thick");
                String country = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_country", "");
                String state = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_state", "");
                String idType = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_type", "");

                ColorCode outlineColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_outline_color", "FFFFFF", "id_outline_color_alpha", "1");
                ColorCode detectedOutlineColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_detected_id_outline_color", "6EB24C", "id_detected_id_outline_color_alpha", "1");
                ColorCode outsideOutlineColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_outside_outline_color", "FFFFFF", "id_outside_outline_color_aplha", "1");
                ColorCode detectedOutsideOutlineColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_detected_id_outside_outline_color", "487D95", "id_detected_id_outside_outline_color_alpha", "1");
                ColorCode backButtonColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_back_button_color", "FFAD36", "id_back_button_color_alpha", "1");
                ColorCode retryButtonColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_retry_button_color", "FFAD36", "id_retry_button_color_alpha", "1");
                ColorCode retryButtonBorderColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_retry_button_border_color", "FFAD36", "id_retry_button_border_color_alpha", "1");
                ColorCode confirmButtonColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_confirm_button_color", "FFAD36", "id_confirm_button_color_alpha", "1");
                ColorCode confirmButtonStyle = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_confirm_button_background_color", "FFFFFF", "id_confirm_button_background_color_alpha", "1");
                ColorCode textLabelColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_label_text_color", "FFFFFF", "id_label_text_alpha", "1");
                ColorCode instButtonColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_instruction_button_color", "FFFFFF", "id_instruction_button_alpha", "1");
                ColorCode instButtonTxtColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_instruction_button_txt_color", "487D95", "id_instruction_button_txt_alpha", "1");
                ColorCode headerTextLabelColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_header_text_label_color", "FFFFFF", "id_header_text_label_alpha", "1");
                ColorCode idCaptureButtonColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_capture_button_color", "", "id_capture_button_alpha", "1");
                ColorCode idCaptureBackGroundColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_capture_background_color", "", "id_capture_background_color_alpha", "50");
                ColorCode idCaptureCompleteMessageColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_capture_success_message_color", "", "id_capture_success_message_color_alpha", "1");
                ColorCode idDummyImageColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_dummy_image_color", "5CBAEA", "id_dummy_image_color_alpha", "1");

                String titleImageBitmapBase64 = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_title_img_bitmap_base64", "");
                idTitleAlignment = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_title_label_alignment", idTitleAlignment);
                idHintMsgAlignment = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_hint_message_alignment", idHintMsgAlignment);
                idTitleImgMsgAlignment = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_title_image_alignment", idTitleImgMsgAlignment);
                hideIdCaptureTitle = getBooleanUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_hide_id_title_label", hideIdCaptureTitle);
                hideIdCaptureHintMsg = getBooleanUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_hide_id_hint_message", hideIdCaptureHintMsg);
                hideIdCaptureTitleImg = getBooleanUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_hide_id_title_image", hideIdCaptureTitleImg);


                AppContext.setActivity(activity, true);
                ImageUtils.maxLevel = idImageMaxSize;
                if (!SdkUtils.isBlank(titleImageBitmapBase64))
                    titleImageCaptureBitmap = ImageUtils.base64ToBitmap(titleImageBitmapBase64);
                else {
                    try {
                        titleImageCaptureBitmap.recycle();
                    } catch (Exception ignored) {
                    }
                    titleImageCaptureBitmap = null;
                }

                Bundle bundle = new Bundle();
                bundle.putBoolean(SdkConfig.capturePortraitKey, isPortrait);
                bundle.putBoolean(SdkConfig.highResImgModeKey, true);
                bundle.putInt(SdkConfig.highResImgHeightKey, idFullHDHeight);
                bundle.putInt(SdkConfig.highResImgWidthKey, idFullHDWidth);
                bundle.putString(SdkConfig.processedImageTypesKey, imageType.toString());
                bundle.putInt(SdkConfig.minLightThresholdKey, minimumLightThreshold);
                bundle.putInt(SdkConfig.minFocusThresholdKey, minimumFocusThreshold);
                bundle.putInt(SdkConfig.maxFocusThresholdKey, maximumFocusThreshold);
                bundle.putInt(SdkConfig.glarePercentThresholdKey, glarePercentThreshold);
                bundle.putInt(SdkConfig.edgeThresholdKey, idImageEdgeThreshold);
                //Customization Parameters
                bundle.putString("ID_OUTLINE_COLOR", outlineColor.getHexColorCode());
                bundle.putFloat("ID_OUTLINE_ALPHA", outlineColor.getAlpha());
                bundle.putString("DETECTED_ID_OUTLINE_COLOR", detectedOutlineColor.getHexColorCode());
                bundle.putFloat("DETECTED_ID_OUTLINE_ALPHA", detectedOutlineColor.getAlpha());
                bundle.putString("ID_OUTSIDE_OUTLINE_COLOR", outsideOutlineColor.getHexColorCode());
                bundle.putFloat("ID_OUTSIDE_OUTLINE_ALPHA", outsideOutlineColor.getAlpha());
                bundle.putString("DETECTED_ID_OUTSIDE_OUTLINE_COLOR", detectedOutsideOutlineColor.getHexColorCode());
                bundle.putFloat("DETECTED_ID_OUTSIDE_OUTLINE_ALPHA", detectedOutsideOutlineColor.getAlpha());
                // generic document field name
                bundle.putString("FIELD_NAME", idGenericDocFieldName);
                // snippet field to be used for snippet capture
                bundle.putSerializable("SNIPPET_FIELD", snippetField);
                bundle.putString("TYPEFACE_TYPE", typeFaceType);
                bundle.putInt("TYPEFACE_STYLE", FontUtils.getTextStyle(labelStyle));
                //backbutton
                bundle.putString("BACK_BUTTON_COLOR", backButtonColor.getHexColorCode());
                bundle.putFloat("BACK_BUTTON_COLOR_ALPHA", ImageUtils.qualityToScale(backButtonColor.getTransparency()));
                //retrybutton
                bundle.putString("RETRY_BUTTON_COLOR", retryButtonColor.getHexColorCode());
                bundle.putFloat("RETRY_BUTTON_COLOR_ALPHA", ImageUtils.qualityToScale(retryButtonColor.getTransparency()));
                //retrybutton border
                bundle.putString("RETRY_BUTTON_BORDER_COLOR", retryButtonBorderColor.getHexColorCode());
                bundle.putFloat("RETRY_BUTTON_BORDER_COLOR_ALPHA", ImageUtils.qualityToScale(retryButtonBorderColor.getTransparency()));
                //confirmbutton
                bundle.putString("CONFIRM_BUTTON_COLOR", confirmButtonColor.getHexColorCode());
                bundle.putFloat("CONFIRM_BUTTON_COLOR_ALPHA", ImageUtils.qualityToScale(confirmButtonColor.getTransparency()));
                //confirmbutton background color
                bundle.putString("CONFIRM_BUTTON_STYLE", confirmButtonStyle.getHexColorCode());
                bundle.putFloat("CONFIRM_BUTTON_STYLE_ALPHA", ImageUtils.qualityToScale(confirmButtonStyle.getTransparency()));
                //text label
                bundle.putString("TEXT_LABEL_COLOR", textLabelColor.getHexColorCode());
                bundle.putFloat("TEXT_LABEL_ALPHA", ImageUtils.qualityToScale(textLabelColor.getTransparency()));
                //Instruction button
                bundle.putString("INST_BTN_COLOR", instButtonColor.getHexColorCode());
                bundle.putFloat("INST_BTN_ALPHA", ImageUtils.qualityToScale(instButtonColor.getTransparency()));
                //Instruction button text color
                bundle.putString("INST_BTN_TXT_COLOR", instButtonTxtColor.getHexColorCode());
                bundle.putFloat("INST_BTN_TXT_ALPHA", ImageUtils.qualityToScale(instButtonTxtColor.getTransparency()));
                //header text label
                bundle.putString("HEADER_TEXT_LABEL_COLOR", headerTextLabelColor.getHexColorCode());
                bundle.putFloat("HEADER_TEXT_LABEL_ALPHA", ImageUtils.qualityToScale(headerTextLabelColor.getTransparency()));
                bundle.putString("HEADER_TYPEFACE_TYPE", headerTypeFaceType);
                bundle.putInt("HEADER_TYPEFACE_STYLE", FontUtils.getTextStyle(headerStyle));
                //text label size
                bundle.putString("HEADER_TEXT_LABEL_SIZE", headerLabelSize);
                bundle.putString("TEXT_LABEL_SIZE", labelSize);
                //Capture Border
                bundle.putString("ID_CAPTURE_BORDER", idCaptureBorder);
                bundle.putString("idCaptureButtonColor", idCaptureButtonColor.getHexColorCode());
                bundle.putFloat("idCaptureButtonAlpha", ImageUtils.qualityToScale(idCaptureButtonColor.getTransparency()));
                bundle.putString("id_capture_background_color", idCaptureBackGroundColor.getHexColorCode());
                bundle.putFloat("id_capture_background_color_alpha", ImageUtils.qualityToScale(idCaptureBackGroundColor.getTransparency()));
                bundle.putString("id_capture_success_message_color", idCaptureCompleteMessageColor.getHexColorCode());
                bundle.putFloat("id_capture_success_message_color_alpha", ImageUtils.qualityToScale(idCaptureCompleteMessageColor.getTransparency()));
                bundle.putString("id_capture_success_message_color", idCaptureCompleteMessageColor.getHexColorCode());
                bundle.putFloat("id_capture_success_message_color_alpha", ImageUtils.qualityToScale(idCaptureCompleteMessageColor.getTransparency()));
                bundle.putString("id_dummy_image_color", idDummyImageColor.getHexColorCode());
                bundle.putFloat("id_dummy_image_color_alpha", ImageUtils.qualityToScale(idDummyImageColor.getTransparency()));
                bundle.putString("IDServerUrl", url);
                bundle.putString("loginId", loginID);
                bundle.putString("password", password);
                bundle.putString("applicationCode", SdkPaths.sdkName);
                bundle.putString("merchantId", merchantID);
                bundle.putString("productId", productID + "");
                bundle.putString("productName", productName + "");
                bundle.putString("country_id", country);
                bundle.putString("state_id", state);
                bundle.putString("id_type", idType);

                bundle.putInt("maxBarcodeScan", idBarcodeScanMaxLimit);
                bundle.putBoolean("labelShadeEnable", enableLabelShadow);
                bundle.putInt("maxMRZScanCount", idMRZRetryCount);
                bundle.putInt("laplaceFocusScore", minFocusScoreThreshold);
                bundle.putInt("idSaturationScore", minSaturationScoreThreshold);
                bundle.putInt("idZoomScore", minZoomScoreThreshold);
                bundle.putBoolean("idDisableRectDrawing", idDisableRectDrawing);

                if (null != additionalData && additionalData.length() > 0)
                    bundle.putString("additionalDataJSON", additionalData.toString());

                bundle.putString("INSTRUCTION_TYPE", "ID_INSTRUCTION");
                if (instruction_img_res_id > 0) {
                    bundle.putInt("INSTRUCTION_IMAGE_RES_ID", instruction_img_res_id);
                } else if (imageType == ImageType.FRONT) {
                    bundle.putInt("INSTRUCTION_IMAGE_RES_ID", R.drawable.id_front_instruction);
                } else if (imageType == ImageType.BACK) {
                    bundle.putInt("INSTRUCTION_IMAGE_RES_ID", R.drawable.id_back_instruction);
                } else {
                    bundle.putInt("INSTRUCTION_IMAGE_RES_ID", R.drawable.id_capture_instruction);
                }
                if (imageType.equals(ImageType.SNIPPET_CAPTURE) && !openCamera) {
                    Intent intent = new Intent(activity, SnippetCaptureActivity.class);
                    intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", bundle);
                    activity.startActivity(intent);
                } else if (showInstruction) {
                    if (imageType == ImageType.SLANTED_IMAGE_CAPTURE)
                        bundle.putString("RETRY_ACTIVITY_TYPE", "SLANT_IMAGE_ACTIVITY");
                    Intent intent = new Intent(activity, InstructionActivity.class);
                    intent.putExtra("INSTRUCTION_BUNDLE", bundle);
                    activity.startActivity(intent);
                } else {
                    if (imageType == ImageType.SLANTED_IMAGE_CAPTURE) {
                        Intent intent;
                        if (isPortrait)
                            intent = new Intent(activity, SlantedIdCapturePortraitActivity.class);
                        else
                            intent = new Intent(activity, SlantedIdCaptureLandscapeActivity.class);
                        intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", bundle);
                        activity.startActivity(intent);
                    } else {
                        if (ImageProcessingSDK.callNewIdDetection) {
                            Intent intent;
                            if (isPortrait)
                                intent = new Intent(activity, IDCaptureModelActivity.class);
                            else
                                intent = new Intent(activity, IDCaptureModelLandscapeActivity.class);
                            intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", bundle);
                            activity.startActivity(intent);
                        } else {
                            Intent intent;
                            if (isPortrait)
                                intent = new Intent(activity, SkipImageProcessingPortraitActivity.class);
                            else
                                intent = new Intent(activity, SkipImageProcessingFotoapparat.class);
                            intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", bundle);
                            activity.startActivity(intent);
                        }
                    }
                }
            }
        }
    }

}
