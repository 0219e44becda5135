package com.fenmevia.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import com.fenmevia.core.AppContext;
import com.fenmevia.callback.CallbackContract;
import com.fenmevia.facedetection.FaceDetectionOpenCVFotoapparat;
import com.fenmevia.facedetection.mlkit.FaceContourDetectionActivity;
import com.fenmevia.helpers.FontUtils;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.imageprocessing.InstructionActivity;
import com.fenmevia.voicerecording.VoiceRecorder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageProcessingSDK implements CallbackContract.CompletionListener, VoiceRecorder.VoiceRecordingListener2
{
    private static ImageProcessingResponseListener imageProcessingResponseListener;

    private static boolean fdTitleOnTop = false;
    private static boolean fdHintOnTop = true;
    private static Bitmap fdTitleImageBitmap;


    public void detectFace(final Activity activity, final Bitmap fdTitleImageBitmap, final int instructionImageResId, final JSONObject inputParameters)
            throws JSONException {
        if (!isSDKInitialized()) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onFaceDetectionResultAvailable(new HashMap<>(),
                        ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((FaceDetectionListener) getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(new HashMap<>(),
                        ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }

            return;
        }

        int lighting_threshold = 60;
        if (inputParameters.has(UIConfigurationParameters.LIGHT_THRESHOLD)) {
            lighting_threshold = Integer.parseInt((String) inputParameters.get(UIConfigurationParameters.LIGHT_THRESHOLD));
        }
        int focus_threshold = 15;
        if (inputParameters.has(UIConfigurationParameters.FOCUS_THRESHOLD)) {
            focus_threshold = Integer.parseInt((String) inputParameters.get(UIConfigurationParameters.FOCUS_THRESHOLD));
        }
        int smile_threshold = 20;
        if (inputParameters.has(UIConfigurationParameters.FACE_DETECTION_THRESHOLD)) {
            smile_threshold = Integer.parseInt((String) inputParameters.get(UIConfigurationParameters.FACE_DETECTION_THRESHOLD));
        }


        int maxImageSizeInKb = 500;
        if (inputParameters.has(UIConfigurationParameters.MAX_IMAGE_SIZE)) {
            maxImageSizeInKb = Integer.parseInt((String) inputParameters.get(UIConfigurationParameters.MAX_IMAGE_SIZE));
        }

        boolean front_camera = true;
        if (inputParameters.has(UIConfigurationParameters.LAUNCH_FRONNT_CAMERA)) {
            if ("Y".equalsIgnoreCase((String) inputParameters.get(UIConfigurationParameters.LAUNCH_FRONNT_CAMERA))) {
                front_camera = true;
            } else {
                front_camera = false;
            }
        }
        boolean preview_flag = true;
        if (inputParameters.has(UIConfigurationParameters.SHOW_PREVIEW)) {
            if ("Y".equalsIgnoreCase((String) inputParameters.get(UIConfigurationParameters.SHOW_PREVIEW))) {
                preview_flag = true;
            } else {
                preview_flag = false;
            }
        }

        String faceOutlineRGB = "FF0000";
        if (inputParameters.has(UIConfigurationParameters.FACE_OUTLINE_HEX_COLOR)) {
            faceOutlineRGB = (String) inputParameters.get(UIConfigurationParameters.FACE_OUTLINE_HEX_COLOR);
        }

        String faceOutlineAlphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.FACE_OUTLINE_HEX_COLOR_ALPHA)) {
            faceOutlineAlphaStr = (String) inputParameters.get(UIConfigurationParameters.FACE_OUTLINE_HEX_COLOR_ALPHA);
        }
        ColorCode faceDetectionColor = new ColorCode(faceOutlineRGB, Integer.parseInt(faceOutlineAlphaStr));

        String detectedFaceOutlineRGB = "6EB24C";
        if (inputParameters.has(UIConfigurationParameters.DETECTED_FACE_OUTLINE_HEX_COLOR)) {
            detectedFaceOutlineRGB = (String) inputParameters.get(UIConfigurationParameters.DETECTED_FACE_OUTLINE_HEX_COLOR);
        }

        String detectedFaceOutlineAlphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.DETECTED_FACE_OUTLINE_HEX_COLOR_ALPHA)) {
            detectedFaceOutlineAlphaStr = (String) inputParameters.get(UIConfigurationParameters.DETECTED_FACE_OUTLINE_HEX_COLOR_ALPHA);
        }
        ColorCode detectedFaceDetectionColor = new ColorCode(detectedFaceOutlineRGB, Integer.parseInt(detectedFaceOutlineAlphaStr));

        String outsideFaceOutlineRGB = "FFFFFF";
        if (inputParameters.has(UIConfigurationParameters.OUTSIDE_FACE_OUTLINE_COLOR)) {
            outsideFaceOutlineRGB = (String) inputParameters.get(UIConfigurationParameters.OUTSIDE_FACE_OUTLINE_COLOR);
        }
        String outsideFaceOutlineAlphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.OUTSIDE_FACE_OUTLINE_COLOR_ALPHA)) {
            outsideFaceOutlineAlphaStr = (String) inputParameters.get(UIConfigurationParameters.OUTSIDE_FACE_OUTLINE_COLOR_ALPHA);
        }
        ColorCode outsideFaceDetectionColor = new ColorCode(outsideFaceOutlineRGB, Integer.parseInt(outsideFaceOutlineAlphaStr));

        String detectedOutsideFaceOutlineRGB = "FFFFFF";
        if (inputParameters.has(UIConfigurationParameters.DETECTED_FACE_OUTSIDE_COLOR)) {
            detectedOutsideFaceOutlineRGB = (String) inputParameters.get(UIConfigurationParameters.DETECTED_FACE_OUTSIDE_COLOR);
        }
        String detectedOutsideFaceOutlineAlphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.DETECTED_FACE_OUTSIDE_COLOR_ALPHA)) {
            detectedOutsideFaceOutlineAlphaStr = (String) inputParameters.get(UIConfigurationParameters.DETECTED_FACE_OUTSIDE_COLOR_ALPHA);
        }
        ColorCode detectedOutsideFaceDetectionColor = new ColorCode(detectedOutsideFaceOutlineRGB, Integer.parseInt(detectedOutsideFaceOutlineAlphaStr));




        boolean show_instruction = true;
        if (inputParameters.has(UIConfigurationParameters.SHOW_INSTRUCTION)) {
            if ("Y".equalsIgnoreCase((String) inputParameters.get(UIConfigurationParameters.SHOW_INSTRUCTION))) {
                show_instruction = true;
            } else {
                show_instruction = false;
            }
        }
        boolean toggle_camera_flag = false;
        if (inputParameters.has(UIConfigurationParameters.TOGGLE_CAMERA)) {
            if ("Y".equalsIgnoreCase((String) inputParameters.get(UIConfigurationParameters.TOGGLE_CAMERA))) {
                toggle_camera_flag = true;
            } else {
                toggle_camera_flag = false;
            }
        }

        String typefaceType = "DEFAULT";
        Typeface typeface = Typeface.DEFAULT;
        if (inputParameters.has(UIConfigurationParameters.TYPEFACE_TYPE)) {
            typefaceType = (String) inputParameters.get(UIConfigurationParameters.TYPEFACE_TYPE);
            typeface = Typeface.MONOSPACE;
        }

        int typefaceStyle;
        if (inputParameters.has(UIConfigurationParameters.TYPEFACE_STYLE)) {
            typefaceStyle = FontUtils.getTextStyle((String) inputParameters.get(UIConfigurationParameters.TYPEFACE_STYLE));
        } else {
            typefaceStyle = FontUtils.getTextStyle("");
        }


        String backBtnRGB = "FFAD36";
        if (inputParameters.has(UIConfigurationParameters.BACK_BUTTON_COLOR)) {
            backBtnRGB = (String) inputParameters.get(UIConfigurationParameters.BACK_BUTTON_COLOR);
        }

        String alphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.BACK_BUTTON_COLOR_ALPHA)) {
            alphaStr = (String) inputParameters.get(UIConfigurationParameters.BACK_BUTTON_COLOR_ALPHA);
        }
        ColorCode backColor = new ColorCode(backBtnRGB, Integer.parseInt(alphaStr));


        String retryBtnRGB = "FFAD36";
        if (inputParameters.has(UIConfigurationParameters.RETRY_BUTTON_COLOR)) {
            retryBtnRGB = (String) inputParameters.get(UIConfigurationParameters.RETRY_BUTTON_COLOR);
        }
        String retryAlphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.RETRY_BUTTON_COLOR_ALPHA)) {
            retryAlphaStr = (String) inputParameters.get(UIConfigurationParameters.RETRY_BUTTON_COLOR_ALPHA);
        }
        ColorCode retryColor = new ColorCode(retryBtnRGB, Integer.parseInt(retryAlphaStr));

        String retryBtnBdrRGB = "FFAD36";
        if (inputParameters.has(UIConfigurationParameters.RETRY_BUTTON_BORDER_COLOR)) {
            retryBtnBdrRGB = (String) inputParameters.get(UIConfigurationParameters.RETRY_BUTTON_BORDER_COLOR);
        }

        String retryBdrAlphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.RETRY_BUTTON_BORDER_COLOR_ALPHA)) {
            retryBdrAlphaStr = (String) inputParameters.get(UIConfigurationParameters.RETRY_BUTTON_BORDER_COLOR_ALPHA);
        }
        ColorCode retryBtnBorderColor = new ColorCode(retryBtnBdrRGB, Integer.parseInt(retryBdrAlphaStr));


        String confirmBtnRGB = "FFAD36";
        if (inputParameters.has(UIConfigurationParameters.CONFIRM_BUTTON_COLOR)) {
            confirmBtnRGB = (String) inputParameters.get(UIConfigurationParameters.CONFIRM_BUTTON_COLOR);
        }

        String confirmBtnAlphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.CONFIRM_BUTTON_COLOR_ALPHA)) {
            confirmBtnAlphaStr = (String) inputParameters.get(UIConfigurationParameters.CONFIRM_BUTTON_COLOR_ALPHA);
        }
        ColorCode confirmColor = new ColorCode(confirmBtnRGB, Integer.parseInt(confirmBtnAlphaStr));


        String confirmBtnStyleRGB = "FFFFFF";
        if (inputParameters.has(UIConfigurationParameters.CONFIRM_BUTTON_STYLE)) {
            confirmBtnStyleRGB = (String) inputParameters.get(UIConfigurationParameters.CONFIRM_BUTTON_STYLE);
        }

        String confirmBtnStyleAlphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.CONFIRM_BUTTON_STYLE_ALPHA)) {
            confirmBtnStyleAlphaStr = (String) inputParameters.get(UIConfigurationParameters.CONFIRM_BUTTON_STYLE_ALPHA);
        }
        ColorCode confirmStyleColor = new ColorCode(confirmBtnStyleRGB, Integer.parseInt(confirmBtnStyleAlphaStr));


        String textLblRGB = "FFFFFF";
        if (inputParameters.has(UIConfigurationParameters.TEXT_LABEL_COLOR)) {
            textLblRGB = (String) inputParameters.get(UIConfigurationParameters.TEXT_LABEL_COLOR);
        }

        String textLblAlphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.TEXT_LABEL_ALPHA)) {
            textLblAlphaStr = (String) inputParameters.get(UIConfigurationParameters.TEXT_LABEL_ALPHA);
        }
        ColorCode labelColor = new ColorCode(textLblRGB, Integer.parseInt(textLblAlphaStr));


        String instructionBtnRGB = "FFFFFF";
        if (inputParameters.has(UIConfigurationParameters.INSTRUCTIN_BUTTON_COLOR)) {
            instructionBtnRGB = (String) inputParameters.get(UIConfigurationParameters.INSTRUCTIN_BUTTON_COLOR);
        }

        String instructionBtnAlphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.INSTRUCTIN_BUTTON_ALPHA)) {
            instructionBtnAlphaStr = (String) inputParameters.get(UIConfigurationParameters.INSTRUCTIN_BUTTON_ALPHA);
        }
        ColorCode instructionButton = new ColorCode(instructionBtnRGB, Integer.parseInt(instructionBtnAlphaStr));


        String instructionBtnTxtRGB = "487D95";
        if (inputParameters.has(UIConfigurationParameters.INSTRUCTIN_BUTTON_TXT_COLOR)) {
            instructionBtnTxtRGB = (String) inputParameters.get(UIConfigurationParameters.INSTRUCTIN_BUTTON_TXT_COLOR);
        }

        String instructionBtnTxtAlphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.INSTRUCTIN_BUTTON_TXT_ALPHA)) {
            instructionBtnTxtAlphaStr = (String) inputParameters.get(UIConfigurationParameters.INSTRUCTIN_BUTTON_TXT_ALPHA);
        }
        String faceContoursType = "Zero";
        if (inputParameters.has(UIConfigurationParameters.FACE_CONTOURS)) {
            faceContoursType = (String) inputParameters.get(UIConfigurationParameters.FACE_CONTOURS);
        }
        
        ColorCode instructionButtonText = new ColorCode(instructionBtnTxtRGB, Integer.parseInt(instructionBtnTxtAlphaStr));

        String headerTextLabelRGB = "FFFFFF";
        if (inputParameters.has(UIConfigurationParameters.HEADER_TEXT_LABEL_COLOR)) {
            headerTextLabelRGB = (String) inputParameters.get(UIConfigurationParameters.HEADER_TEXT_LABEL_COLOR);
        }
        String headerTextLabelAlphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.HEADER_TEXT_LABEL_ALPHA)) {
            headerTextLabelAlphaStr = (String) inputParameters.get(UIConfigurationParameters.HEADER_TEXT_LABEL_ALPHA);
        }

        ColorCode headerTextLabelColor = new ColorCode(headerTextLabelRGB, Integer.parseInt(headerTextLabelAlphaStr));
        String headerTypefaceType = "DEFAULT";
        if (inputParameters.has(UIConfigurationParameters.HEADER_TYPEFACE_TYPE)) {
            headerTypefaceType = (String) inputParameters.get(UIConfigurationParameters.HEADER_TYPEFACE_TYPE);
        }

        int headerTypefaceStyle;
        if (inputParameters.has(UIConfigurationParameters.HEADER_TYPEFACE_STYLE)) {
            headerTypefaceStyle = FontUtils.getTextStyle((String) inputParameters.get(UIConfigurationParameters.HEADER_TYPEFACE_STYLE));
        } else {
            headerTypefaceStyle = FontUtils.getTextStyle("");
        }

        String textLabelSize = "";
        if (inputParameters.has(UIConfigurationParameters.HEADER_TEXT_LABEL_SIZE)) {
            textLabelSize = (String) inputParameters.get(UIConfigurationParameters.HEADER_TEXT_LABEL_SIZE);
        }
        String messageLabelSize = "";
        if (inputParameters.has(UIConfigurationParameters.TEXT_LABEL_SIZE)) {
            messageLabelSize = (String) inputParameters.get(UIConfigurationParameters.TEXT_LABEL_SIZE);
        }

        if (inputParameters.has(UIConfigurationParameters.FACE_TITLE_ON_TOP)) {
            fdTitleOnTop = ((String) inputParameters.get(UIConfigurationParameters.FACE_TITLE_ON_TOP)).equals("Y");
        } else {
            fdTitleOnTop = false;
        }

        if (inputParameters.has(UIConfigurationParameters.FACE_HINT_MESSAGE_ON_TOP)) {
            fdHintOnTop = ((String) inputParameters.get(UIConfigurationParameters.FACE_HINT_MESSAGE_ON_TOP)).equals("Y");
        } else {
            fdHintOnTop = false;
        }

        String showCustomUi = "", faceOutlineImgId = "", faceOutsideOutlineImgId = "",
                faceProgressBarImages = "", faceProgressBarDelay = "", faceTurnArrowList = "",
                faceToggleCameraIcon = "";

        if (inputParameters.has("fd_show_custom_ui")) {
            showCustomUi = (String) inputParameters.get("fd_show_custom_ui");
        }
        if (inputParameters.has("fd_face_outline_image_id")) {
            faceOutlineImgId = (String) inputParameters.get("fd_face_outline_image_id");
        }
        if ((inputParameters.has("fd_outside_face_outline_image_id"))) {
            faceOutsideOutlineImgId = (String) inputParameters.get("fd_outside_face_outline_image_id");
        }
        if ((inputParameters.has("fd_face_outline_progress_images"))) {
            faceProgressBarImages = (String) inputParameters.get("fd_face_outline_progress_images");
        }
        if ((inputParameters.has("fd_face_outline_progress_images_delay"))) {
            faceProgressBarDelay = (String) inputParameters.get("fd_face_outline_progress_images_delay");
        }
        if ((inputParameters.has("fd_face_turn_arrow_list"))) {
            faceTurnArrowList = (String) inputParameters.get("fd_face_turn_arrow_list");
        }
        if ((inputParameters.has("fd_toggle_camera_button_icon"))) {
            faceToggleCameraIcon = (String) inputParameters.get("fd_toggle_camera_button_icon");
        }
        boolean isMlKit = true;

        int leftdelta = 25;
        int rightdelta = 25;
        int updelta = 8;
        int downdelta = 12;
        int GLARE_THRESHOLD = 10;


        if (faceDetectionColor == null) {
            faceDetectionColor = new ColorCode("FF0000", 1);
        }
        if (detectedFaceDetectionColor == null) {
            detectedFaceDetectionColor = new ColorCode("6EB24C", 1);
        }
        if (outsideFaceDetectionColor == null) {
            outsideFaceDetectionColor = new ColorCode("FFFFFF", 1);
        }
        if (detectedOutsideFaceDetectionColor == null) {
            detectedOutsideFaceDetectionColor = new ColorCode("FFFFFF", 1);
        }


        AppContext.setActivity(activity, true);

        ImageUtils.maxLevel = maxImageSizeInKb;

        ImageProcessingSDK.fdTitleImageBitmap = fdTitleImageBitmap;
        Bundle extras = new Bundle();
        //FOR FACE DETECTION
        extras.putInt("LEFT_DELTA", leftdelta);
        extras.putInt("RIGHT_DELTA", rightdelta);
        extras.putInt("UP_DELTA", updelta);
        extras.putInt("DOWN_DELTA", downdelta);
        extras.putInt("GLARE_THRESHOLD", GLARE_THRESHOLD);
        extras.putInt("LIGHT_THRESHOLD", lighting_threshold);
        extras.putInt("FOCUS_THRESHOLD", focus_threshold);
        extras.putInt("SMILE_THRESHOLD", smile_threshold);
        extras.putBoolean("LAUNCH_FRONT_CAMERA", front_camera);
        extras.putBoolean("SHOW_PREVIEW_SCREEN", preview_flag);
        extras.putString("FACE_OUTLINE_COLOR", faceDetectionColor.getHexColorCode());
        extras.putFloat("FACE_OUTLINE_COLOR_ALPHA", faceDetectionColor.getAlpha());
        extras.putString("DETECTED_FACE_OUTLINE_COLOR", detectedFaceDetectionColor.getHexColorCode());
        extras.putFloat("DETECTED_FACE_OUTLINE_COLOR_ALPHA", detectedFaceDetectionColor.getAlpha());
        extras.putString("OUTSIDE_FACE_OUTLINE_COLOR", outsideFaceDetectionColor.getHexColorCode());
        extras.putFloat("OUTSIDE_FACE_OUTLINE_COLOR_ALPHA", outsideFaceDetectionColor.getAlpha());
        extras.putString("DETECTED_OUTSIDE_FACE_OUTLINE_COLOR", detectedOutsideFaceDetectionColor.getHexColorCode());
        extras.putFloat("DETECTED_OUTSIDE_FACE_OUTLINE_COLOR_ALPHA", detectedOutsideFaceDetectionColor.getAlpha());

        extras.putString("TYPEFACE_TYPE", typefaceType);
        extras.putInt("TYPEFACE_STYLE", typefaceStyle);

        extras.putString("BACK_BUTTON_COLOR", backColor.getHexColorCode());
        extras.putFloat("BACK_BUTTON_COLOR_ALPHA", ImageUtils.qualityToScale(backColor.getTransparency()));

        extras.putString("RETRY_BUTTON_COLOR", retryColor.getHexColorCode());
        extras.putFloat("RETRY_BUTTON_COLOR_ALPHA", ImageUtils.qualityToScale(retryColor.getTransparency()));

        extras.putString("RETRY_BUTTON_BORDER_COLOR", retryBtnBorderColor.getHexColorCode());
        extras.putFloat("RETRY_BUTTON_BORDER_COLOR_ALPHA", ImageUtils.qualityToScale(retryBtnBorderColor.getTransparency()));

        extras.putString("CONFIRM_BUTTON_COLOR", confirmColor.getHexColorCode());
        extras.putFloat("CONFIRM_BUTTON_COLOR_ALPHA", ImageUtils.qualityToScale(confirmColor.getTransparency()));

        extras.putString("CONFIRM_BUTTON_STYLE", confirmStyleColor.getHexColorCode());
        extras.putFloat("CONFIRM_BUTTON_STYLE_ALPHA", ImageUtils.qualityToScale(confirmStyleColor.getTransparency()));

        extras.putString("TEXT_LABEL_COLOR", labelColor.getHexColorCode());
        extras.putFloat("TEXT_LABEL_ALPHA", ImageUtils.qualityToScale(labelColor.getTransparency()));

        extras.putString("INST_BTN_COLOR", instructionButton.getHexColorCode());
        extras.putFloat("INST_BTN_ALPHA", ImageUtils.qualityToScale(instructionButton.getTransparency()));

        extras.putString("INST_BTN_TXT_COLOR", instructionButtonText.getHexColorCode());
        extras.putFloat("INST_BTN_TXT_ALPHA", ImageUtils.qualityToScale(instructionButtonText.getTransparency()));

        extras.putString("HEADER_TEXT_LABEL_COLOR", headerTextLabelColor.getHexColorCode());
        extras.putFloat("HEADER_TEXT_LABEL_ALPHA", ImageUtils.qualityToScale(headerTextLabelColor.getTransparency()));

        extras.putString("HEADER_TYPEFACE_TYPE", headerTypefaceType);
        extras.putInt("HEADER_TYPEFACE_STYLE", headerTypefaceStyle);

        extras.putString("HEADER_TEXT_LABEL_SIZE", textLabelSize);
        extras.putString("TEXT_LABEL_SIZE", messageLabelSize);

        extras.putString("INSTRUCTION_TYPE", "FACE_INSTRUCTION");
        extras.putInt("INSTRUCTION_IMAGE_RES_ID", instructionImageResId);

        extras.putBoolean("ALLOW_BOTH_CAMERA", toggle_camera_flag);

        extras.putString("FACE_CONTOURS", faceContoursType);

        extras.putString("SHOW_CUSTOM_UI", showCustomUi);
        extras.putString("FACE_OUTLINE_IMG_ID", faceOutlineImgId);
        extras.putString("FACE_OUTSIDE_OUTLINE_IMG_ID", faceOutsideOutlineImgId);
        extras.putString("FACE_PROGRESS_IMAGES", faceProgressBarImages);
        extras.putString("FACE_PROGRESS_BAR_DELAY", faceProgressBarDelay);
        extras.putString("FACE_TURN_ARROW_LIST", faceTurnArrowList);
        extras.putString("FACE_TOGGLE_CAMERA_ICON", faceToggleCameraIcon);

        if (show_instruction) {
            Intent intent = new Intent(activity, InstructionActivity.class);
            if (isMlKit) {
                extras.putString("RETRY_ACTIVITY_TYPE", "NEW_FD_ACTIVITY");
            }
            intent.putExtra("INSTRUCTION_BUNDLE", extras);
            activity.startActivity(intent);
        } else {

            Intent intent = null;
            if (isMlKit) {
                intent = new Intent(activity, FaceContourDetectionActivity.class);
            } else {
                intent = new Intent(activity, FaceDetectionOpenCVFotoapparat.class);
            }

            intent.putExtra("FACE_DETECTION_BUNDLE", extras);

            intent.putExtra("LEFT_DELTA", leftdelta);
            intent.putExtra("RIGHT_DELTA", rightdelta);
            intent.putExtra("UP_DELTA", updelta);
            intent.putExtra("DOWN_DELTA", downdelta);

            activity.startActivity(intent);
        }
    }

    public void detectFace(final Activity activity, final JSONObject inputParameters) {
        detectFace(activity, inputParameters, null);
    }
}
