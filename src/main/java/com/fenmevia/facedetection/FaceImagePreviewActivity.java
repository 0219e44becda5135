/*
 * Shows the face captured by an earlier detection screen, styles the screen from a configuration
 * bundle in the intent, and lets the user retry or confirm. Captured bitmaps are shared through
 * static fields of FaceDetectionActivity. This screen reads them for the preview. On confirm it
 * writes them to JPEG files, reduces them, loads them into FormData as base64 and then recycles
 * them. Results go back through ImageProcessingSDK, either as a success map, an error or a
 * not-detected status. Retry starts a capture screen again with the same bundle.
 */
package com.fenmevia.facedetection;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.core.FileUtils;
import com.fenmevia.core.Logger2;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.client.FaceDetectionListener;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.facedetection.mlkit.FaceContourDetectionActivity;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.FormData;
import com.fenmevia.passivefacedetection.PassiveFaceDetectionActivity;
import com.fenmevia.passivefacedetection.UploadOfflinePassiveFaceDetectionTask;
import com.fenmevia.passivefacedetection.FaceProcessor.CaptureMode;
import com.fenmevia.helpers.LocaleHelper;
import com.fenmevia.helpers.SdkXmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything happens in onCreate and the two click handlers; the activity finishes itself after
 * either button acts, so each instance handles one capture result.
 */
public class FaceImagePreviewActivity extends AppCompatActivity {

    private ImageView resultImageView;
    private ImageButton retryButton, confirmButton;
    private RelativeLayout baseLayout;
    private TextView messageView, titleView;

    private Bundle faceDetectionBundle;

    /**
     * Colour fields hold hex text without the leading '#', as RRGGBB or AARRGGBB; initializers are
     * the defaults used when the bundle lacks a key.
     */
    private String faceOutlineColor = "FFAD36";
    private String detectedFaceOutlineColor = "6EB24C";
    private String outsideFaceOutlineColor = "6EB24C";
    private String retryButtonColor = "487D95";
    private String retryButtonBorderColor = "487D95";
    private String confirmButtonColor = "487D95";
    private String confirmButtonBackgroundColor = "FFFFFF";
    private String textLabelColor = "FFFFFF";
    private String headerTextLabelColor = "FFFFFF";
    private String headerTextLabelSize = "", textLabelSize = "", successMessageSize = "23", successMessageColor = "33CC33", dummyImageColor = "5CBAEA";
    /**
     * Alpha fields are fractions from 0 to 1 that are scaled to 0–255 before use, so 1f means
     * fully opaque.
     */
    private float faceOutlineColorAlpha = 1f;
    private float detectedFaceOutlineColorAlpha = 1f;
    private float outsideFaceOutlineAlpha = 1f;
    private float retryButtonAlpha = 1f;
    private float retryButtonBorderAlpha = 1f;
    private float confirmButtonAlpha = 1f;
    private float confirmButtonBackgroundAlpha = 1f;
    private float textLabelAlpha = 1f;
    private float headerTextLabelAlpha = 1f;
    private float successMessageColorAlpha = 1f;
    private float dummyImageAlpha = 1f;

    /**
     * Parsed ARGB colours; any left unset by a failed or skipped parse stay 0, which is fully
     * transparent black.
     */
    private int faceOutlineColorValue, detectedFaceOutlineColorValue, outsideFaceOutlineColorValue,
            retryButtonColorValue = 0, retryButtonBorderColorValue = 0,
            confirmButtonColorValue = 0, confirmButtonBackgroundColorValue = 0, textLabelColorValue = 0;

    private String imageConfigData, messageText, headerText, notDetectedMessage, successMessage;
    private String headerTypefaceType = "DEFAULT", successMessageTypefaceType = "DEFAULT_BOLD";
    private int headerTypefaceStyle = android.graphics.Typeface.NORMAL, headerTextColorValue = 0, successMessageTypefaceStyle = android.graphics.Typeface.BOLD;

    /**
     * Credentials and product details read from the bundle are only used to start the offline
     * upload task on confirm.
     */
    private String loginId = "", password = "", applicationCode = "", idServerUrl = "", merchantId = "", productId = "", productName = "", additionalDataJson = "";
    private boolean isSuccessCallback = false;
    private boolean offlineBackgroundCall = false;
    private boolean isPassiveMode = true;
    private String autoCaptureFlag = "";
    /**
     * May be null when the caller sent no status; all comparisons use ==, so null simply matches
     * no special case.
     */
    private ResponseStatusCode responseStatusCode;
    private int retryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locale is applied before setContentView so the inflated layout and getString calls
        // resolve in the SDK's language.
        LocaleHelper.setLocale(getBaseContext(), ImageProcessingSDK.getLanguage());
        setContentView(R.layout.face_image_preview_layout);
        // Assumes the theme provides an action bar; getSupportActionBar returns null otherwise and
        // this call would fail.
        getSupportActionBar().hide();

        // All setup happens in initViews, which needs the content view to exist before any
        // findViewById call.
        initViews();


    }

    /**
     * Setup runs in a fixed order: find views, read intent extras and bundle settings, set labels
     * and typefaces, parse colours, apply them, choose the preview image, then wire the buttons.
     */
    private void initViews() {
        resultImageView = (ImageView) findViewById(R.id.result_image_preview);
        retryButton = (ImageButton) findViewById(R.id.retry_button);
        confirmButton = (ImageButton) findViewById(R.id.confirm_button);
        baseLayout = (RelativeLayout) findViewById(R.id.base_face_cap_layout);
        messageView = findViewById(R.id.message);
        titleView = findViewById(R.id.image_preview_title);
        // This header text is replaced straight after by loadLabels, and may be replaced again by
        // the success message.
        titleView.setText(R.string.face_capture_preview_header);

        Intent intent = getIntent();
        imageConfigData = intent.getStringExtra("IMAGE_CONFIG_DATA");
        // The caller must supply FACE_DETECTION_BUNDLE; every following read dereferences it
        // without a null check.
        faceDetectionBundle = getIntent().getBundleExtra("FACE_DETECTION_BUNDLE");
        autoCaptureFlag = getIntent().getStringExtra("Is_Auto_Capture");
        responseStatusCode = (ResponseStatusCode) getIntent().getSerializableExtra("Response_Status_Code");
        // Uses the current field value, 0, as the default, so a missing extra means no retries
        // yet.
        retryCount = getIntent().getIntExtra("Retry_Count", retryCount);
        faceOutlineColor = faceDetectionBundle.getString("FACE_OUTLINE_COLOR", faceOutlineColor);
        faceOutlineColorAlpha = faceDetectionBundle.getFloat("FACE_OUTLINE_COLOR_ALPHA", faceOutlineColorAlpha);
        detectedFaceOutlineColor = faceDetectionBundle.getString("DETECTED_FACE_OUTLINE_COLOR", detectedFaceOutlineColor);
        detectedFaceOutlineColorAlpha = faceDetectionBundle.getFloat("DETECTED_FACE_OUTLINE_COLOR_ALPHA", detectedFaceOutlineColorAlpha);
        outsideFaceOutlineColor = faceDetectionBundle.getString("INSTRUCTION_PREVIEW_BACKGROUND_COLOR", outsideFaceOutlineColor);
        outsideFaceOutlineAlpha = faceDetectionBundle.getFloat("INSTRUCTION_PREVIEW_BACKGROUND_COLOR_ALPHA", outsideFaceOutlineAlpha);
        retryButtonColor = faceDetectionBundle.getString("RETRY_BUTTON_COLOR", retryButtonColor);
        retryButtonAlpha = faceDetectionBundle.getFloat("RETRY_BUTTON_COLOR_ALPHA", retryButtonAlpha);
        retryButtonBorderColor = faceDetectionBundle.getString("RETRY_BUTTON_BORDER_COLOR", retryButtonBorderColor);
        retryButtonBorderAlpha = faceDetectionBundle.getFloat("RETRY_BUTTON_BORDER_COLOR_ALPHA", retryButtonBorderAlpha);
        confirmButtonColor = faceDetectionBundle.getString("CONFIRM_BUTTON_COLOR", confirmButtonColor);
        confirmButtonAlpha = faceDetectionBundle.getFloat("CONFIRM_BUTTON_COLOR_ALPHA", confirmButtonAlpha);
        confirmButtonBackgroundColor = faceDetectionBundle.getString("CONFIRM_BUTTON_STYLE", confirmButtonBackgroundColor);
        confirmButtonBackgroundAlpha = faceDetectionBundle.getFloat("CONFIRM_BUTTON_STYLE_ALPHA", confirmButtonBackgroundAlpha);
        textLabelColor = faceDetectionBundle.getString("TEXT_LABEL_COLOR", textLabelColor);
        textLabelAlpha = faceDetectionBundle.getFloat("TEXT_LABEL_ALPHA", textLabelAlpha);
        headerTextLabelColor = faceDetectionBundle.getString("HEADER_TEXT_LABEL_COLOR", headerTextLabelColor);
        headerTextLabelAlpha = faceDetectionBundle.getFloat("HEADER_TEXT_LABEL_ALPHA", headerTextLabelAlpha);
        headerTextLabelSize = faceDetectionBundle.getString("HEADER_TEXT_LABEL_SIZE", headerTextLabelSize);
        textLabelSize = faceDetectionBundle.getString("TEXT_LABEL_SIZE", textLabelSize);
        headerTypefaceType = faceDetectionBundle.getString("HEADER_TYPEFACE_TYPE", headerTypefaceType);
        headerTypefaceStyle = faceDetectionBundle.getInt("HEADER_TYPEFACE_STYLE", headerTypefaceStyle);
        successMessageColor = faceDetectionBundle.getString("fd_capture_success_message_color", successMessageColor);
        successMessageColorAlpha = faceDetectionBundle.getFloat("fd_capture_success_message_color_alpha", successMessageColorAlpha);
        successMessageSize = faceDetectionBundle.getString("fd_success_message_size", successMessageSize);
        successMessageTypefaceType = faceDetectionBundle.getString("fd_success_message_typeface_type", successMessageTypefaceType);
        successMessageTypefaceStyle = faceDetectionBundle.getInt("fd_success_message_typeface_style", successMessageTypefaceStyle);
        dummyImageColor = faceDetectionBundle.getString("fd_dummy_image_color", dummyImageColor);
        dummyImageAlpha = faceDetectionBundle.getFloat("fd_dummy_image_color_alpha", dummyImageAlpha);

        // Missing key reads as false.
        isSuccessCallback = faceDetectionBundle.getBoolean("IS_SUCCESS_CALL_BACK");
        loginId = faceDetectionBundle.getString("loginId", "");
        password = faceDetectionBundle.getString("password", "");
        applicationCode = faceDetectionBundle.getString("applicationCode", "");
        merchantId = faceDetectionBundle.getString("merchantId", "");
        productId = faceDetectionBundle.getString("productId", "");
        productName = faceDetectionBundle.getString("productName", "");
        idServerUrl = faceDetectionBundle.getString("IDServerUrl", "");
        additionalDataJson = faceDetectionBundle.getString("additionalDataJSON", "");

        offlineBackgroundCall = faceDetectionBundle.getBoolean("OFFLINE_BACKGROUND_CALL", offlineBackgroundCall);
        // Reading with a false default means a missing key gives false, not the field's initial
        // true.
        isPassiveMode = faceDetectionBundle.getBoolean("IS_PASSIVE_FACE_DETECTION", false);


        // Called after the views are found, because loadLabels writes straight into messageView
        // and titleView.
        loadLabels();

        // This typeface setting applies only to the message text; the header has its own type and
        // style keys.
        String typefaceType = faceDetectionBundle.getString("TYPEFACE_TYPE", "DEFAULT");
        int typefaceStyle = faceDetectionBundle.getInt("TYPEFACE_STYLE", android.graphics.Typeface.NORMAL);
        Typeface typeface = null;
        // Names match case-insensitively and anything unrecognised falls back to Typeface.DEFAULT,
        // so "serif" gives SERIF and "bold" gives DEFAULT.
        if ("SANS_SERIF".equalsIgnoreCase(typefaceType)) {
            typeface = Typeface.SANS_SERIF;
        } else if ("SERIF".equalsIgnoreCase(typefaceType)) {
            typeface = Typeface.SERIF;
        } else if ("MONOSPACE".equalsIgnoreCase(typefaceType)) {
            typeface = Typeface.MONOSPACE;
        } else if ("DEFAULT_BOLD".equalsIgnoreCase(typefaceType)) {
            typeface = Typeface.DEFAULT_BOLD;
        } else {
            typeface = Typeface.DEFAULT;
        }


        Typeface headerTypeface = null;
        // Same mapping as above, applied to the header setting, whose default "DEFAULT" comes from
        // the field initializer.
        if ("SANS_SERIF".equalsIgnoreCase(headerTypefaceType)) {
            headerTypeface = Typeface.SANS_SERIF;
        } else if ("SERIF".equalsIgnoreCase(headerTypefaceType)) {
            headerTypeface = Typeface.SERIF;
        } else if ("MONOSPACE".equalsIgnoreCase(headerTypefaceType)) {
            headerTypeface = Typeface.MONOSPACE;
        } else if ("DEFAULT_BOLD".equalsIgnoreCase(headerTypefaceType)) {
            headerTypeface = Typeface.DEFAULT_BOLD;
        } else {
            headerTypeface = Typeface.DEFAULT;
        }

        titleView.setTypeface(headerTypeface, headerTypefaceStyle);
        messageView.setTypeface(typeface, typefaceStyle);
        // Size text must be a decimal number such as "18", since Float.valueOf is not inside a try
        // block; setTextSize without a unit treats it as sp.
        if (!SdkUtils.isBlank(headerTextLabelSize)) {
            titleView.setTextSize(Float.valueOf(headerTextLabelSize));
        }
        if (!SdkUtils.isBlank(textLabelSize)) {
            messageView.setTextSize(Float.valueOf(textLabelSize));
        }


        // Each colour is parsed in its own try block so one bad value only leaves its own int at
        // 0. For example "FFAD36" becomes "#FFAD36", an opaque 0xFFFFAD36.
        try {
            if (!SdkUtils.isBlank(faceOutlineColor)) {
                faceOutlineColorValue = Color.parseColor("#" + faceOutlineColor);
            }
        } catch (Exception e) {
            Logger2.logDebug("FACE_PREVIEW", "Unable to parse face_outline_color " + e);
        }
        try {
            if (!SdkUtils.isBlank(detectedFaceOutlineColor)) {
                detectedFaceOutlineColorValue = Color.parseColor("#" + detectedFaceOutlineColor);
            }
        } catch (Exception e) {
            Logger2.logDebug("FACE_PREVIEW", "Unable to parse detected_face_outline_color " + e);
        }
        try {
            if (!SdkUtils.isBlank(outsideFaceOutlineColor)) {
                outsideFaceOutlineColorValue = Color.parseColor("#" + outsideFaceOutlineColor);
            }
        } catch (Exception e) {
            Logger2.logDebug("FACE_PREVIEW", "Unable to parse outside_face_outline_color " + e);
        }
        try {
            if (!SdkUtils.isBlank(retryButtonColor)) {
                retryButtonColorValue = Color.parseColor("#" + retryButtonColor);
            }
        } catch (Exception e) {
            Logger2.logDebug("FACE_PREVIEW", "Unable to parse retry_button_color " + e);
        }
        try {
            if (!SdkUtils.isBlank(retryButtonBorderColor)) {
                retryButtonBorderColorValue = Color.parseColor("#" + retryButtonBorderColor);
            }
        } catch (Exception e) {
            Logger2.logDebug("FACE_PREVIEW", "Unable to parse retryButtonColor " + e);
        }
        try {
            if (!SdkUtils.isBlank(confirmButtonColor)) {
                confirmButtonColorValue = Color.parseColor("#" + confirmButtonColor);
            }
        } catch (Exception e) {
            Logger2.logDebug("FACE_PREVIEW", "Unable to parse confirm_button_color " + e);
        }
        try {
            if (!SdkUtils.isBlank(confirmButtonBackgroundColor)) {
                confirmButtonBackgroundColorValue = Color.parseColor("#" + confirmButtonBackgroundColor);
            }
        } catch (Exception e) {
            Logger2.logDebug("FACE_PREVIEW", "Unable to parse confirmButtonColor" + e);

        }
        try {
            if (!SdkUtils.isBlank(textLabelColor)) {
                textLabelColorValue = Color.parseColor("#" + textLabelColor);
            }
        } catch (Exception e) {
            Logger2.logDebug("FACE_PREVIEW", "Unable to parse confirm_button_color " + e);
        }
        try {
            if (!SdkUtils.isBlank(headerTextLabelColor)) {
                headerTextColorValue = Color.parseColor("#" + headerTextLabelColor);
            }
        } catch (Exception e) {
            Logger2.logDebug("FACE_PREVIEW", "Unable to parse text_label_color" + e);
        }

        // The instruction background colour and its alpha cover the whole layout behind the
        // preview.
        baseLayout.setBackgroundColor(outsideFaceOutlineColorValue);
        // setBackgroundColor installs a colour drawable whose alpha is then overridden. Truncating
        // the cast means 0.8f gives 204 and 0.5f gives 127.
        baseLayout.getBackground().setAlpha(((int) (outsideFaceOutlineAlpha * 255)));

        titleView.setTextColor(headerTextColorValue);
        titleView.setAlpha(headerTextLabelAlpha);
        // The colour filter tints the button icon, and setImageAlpha fades only the icon, not its
        // background shape.
        retryButton.setColorFilter(retryButtonColorValue);
        retryButton.setImageAlpha(((int) (retryButtonAlpha * 255)));

        // The layout must give the button a shape drawable as background, or this cast throws
        // ClassCastException. The border is drawn as a 4-pixel stroke.
        GradientDrawable retryShape = (GradientDrawable) retryButton.getBackground();
        retryShape.setStroke(4, retryButtonBorderColorValue);
        retryShape.setAlpha(((int) (retryButtonBorderAlpha * 255)));

        confirmButton.setColorFilter(confirmButtonColorValue);
        confirmButton.setImageAlpha(((int) (confirmButtonAlpha * 255)));
        // The confirm button's shape is filled instead of stroked, so its background colour sets
        // the button body.
        GradientDrawable confirmShape = (GradientDrawable) confirmButton.getBackground();
        confirmShape.setColor(confirmButtonBackgroundColorValue);
        confirmShape.setAlpha(((int) (confirmButtonBackgroundAlpha * 255)));
        messageView.setTextColor(textLabelColorValue);
        messageView.setAlpha(textLabelAlpha);


        // The preview depends on static bitmaps left by the capture screen. In passive mode it
        // shows the original face with the success message in the title. Otherwise it shows the
        // processed copy. With no image, confirm is hidden.
        if (null != FaceDetectionActivity.resultFaceImage) {
            if (isPassiveMode) {
                float successMessageTextSize = 0;
                if (!SdkUtils.isBlank(successMessageSize)) {
                    // Default "23" gives 23sp; a blank value leaves the size at 0.
                    successMessageTextSize = Float.valueOf(successMessageSize);
                }
                Typeface msgTypeFace = null;
                if ("SANS_SERIF".equalsIgnoreCase(successMessageTypefaceType)) {
                    msgTypeFace = Typeface.SANS_SERIF;
                } else if ("SERIF".equalsIgnoreCase(successMessageTypefaceType)) {
                    msgTypeFace = Typeface.SERIF;
                } else if ("MONOSPACE".equalsIgnoreCase(successMessageTypefaceType)) {
                    msgTypeFace = Typeface.MONOSPACE;
                } else if ("DEFAULT_BOLD".equalsIgnoreCase(successMessageTypefaceType)) {
                    msgTypeFace = Typeface.DEFAULT_BOLD;
                } else {
                    msgTypeFace = Typeface.DEFAULT;
                }
                resultImageView.setImageBitmap(FaceDetectionActivity.resultFaceImage);

                // The success message replaces the header, along with the header's typeface, size,
                // colour and alpha.
                titleView.setText(successMessage);
                titleView.setTypeface(msgTypeFace, successMessageTypefaceStyle);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, successMessageTextSize);
                // successMessageColor must be valid hex, since unlike the colours above it is
                // parsed without a try block.
                titleView.setTextColor(Color.parseColor("#" + successMessageColor));
                titleView.setAlpha(successMessageColorAlpha);
            } else {
                resultImageView.setImageBitmap(FaceDetectionActivity.resultFaceCopy);
            }
        } else {
            confirmButton.setVisibility(View.GONE);
        }

        // No live face: show the placeholder image and the "not detected" message
        if (isPassiveMode && (null != responseStatusCode && ResponseStatusCode.LIVE_FACE_NOT_DETECTED == responseStatusCode || ResponseStatusCode.OPERATION_TIMEOUT == responseStatusCode)) {
            // The placeholder is tinted with the dummy image colour and alpha. Confirm is made
            // visible again so the user can accept the failed result even when no image existed.
            resultImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selfie_dummy_image));
            resultImageView.setColorFilter(Color.parseColor("#" + dummyImageColor));
            resultImageView.setAlpha(dummyImageAlpha);
            confirmButton.setVisibility(View.VISIBLE);
            messageView.setText(notDetectedMessage);
        }

        // Retry clears the preview and records an event, opens the capture screen chosen by
        // RETRY_ACTIVITY_TYPE with the same bundle, and finishes so the preview leaves the back
        // stack.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultImageView.setImageBitmap(null);
                // Builds a Selfie capture event, timed with the SDK's elapsed time and current
                // timestamp, and saves it locally through the KinesisFirehose singleton.
                JSONObject eventJson = KinesisFirehose.getEventRecordJson("", "Selfie Capture", "Capture Selfie", "Image", KinesisFirehose.getIdCaptureEventCount("Selfie"), String.valueOf(SdkXmlUtils.getElapsedMillis()), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
                KinesisFirehose.getInstance(FaceImagePreviewActivity.this).saveKinesisRecords(FaceImagePreviewActivity.this, eventJson);
                String retryActivityType = faceDetectionBundle.getString("RETRY_ACTIVITY_TYPE");

                Intent intent = null;
                // Only the exact value "NEW_FD_ACTIVITY" picks the newer screens. Any other or
                // blank value returns to FaceDetectionActivity.
                if (!SdkUtils.isBlank(retryActivityType) && retryActivityType.equals("NEW_FD_ACTIVITY")) {
                    if (isPassiveMode) {
                        intent = new Intent(FaceImagePreviewActivity.this, PassiveFaceDetectionActivity.class);
                        intent.putExtra("APP_MODE", CaptureMode.LivenessPrediction);
                        // The retry count is forwarded only to the passive screen; the other
                        // screens get just the bundle.
                        intent.putExtra("Retry_Count", retryCount);
                    } else {
                        intent = new Intent(FaceImagePreviewActivity.this, FaceContourDetectionActivity.class);
                    }
                } else {

                    intent = new Intent(FaceImagePreviewActivity.this, FaceDetectionActivity.class);

                }
                // Passing the same bundle back keeps every styling and credential setting for the
                // next attempt.
                intent.putExtra("FACE_DETECTION_BUNDLE", faceDetectionBundle);
                startActivity(intent);
                finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling first stops a second tap from running the handler again while it
                // finishes.
                confirmButton.setEnabled(false);
                // Not-detected and timeout results skip image storage entirely and report failure
                // with an empty map.
                if (ResponseStatusCode.LIVE_FACE_NOT_DETECTED == responseStatusCode || ResponseStatusCode.OPERATION_TIMEOUT == responseStatusCode) {
                    notifyFaceNotDetected(responseStatusCode);
                    finish();
                } else {

                    HashMap<String, Integer> faceProcessingMap = new HashMap<String, Integer>();
                    FormData.setCaptureCounts(faceProcessingMap);
                    try {
                        // Reads the static bitmaps directly. This branch is reached only with an
                        // image present, because confirm stays hidden without one except in the
                        // not-detected cases handled above.
                        storeResultImages(FaceDetectionActivity.resultFaceImage, FaceDetectionActivity.resultFaceCopy, FaceDetectionActivity.resultThumbnail, autoCaptureFlag);
                    } catch (IOException e) {
                        Logger2.logDebug("FACE_PREVIEW", "confirmButton storeResultImages Exc: " + e.getMessage());
                        // Listener choice prefers the image-processing listener. Otherwise the SDK
                        // must exist and its response listener must implement
                        // FaceDetectionListener, or the call fails.
                        if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                        } else {
                            ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                        }
                        finish();
                        // Returns after finish so no success result is sent; the finally block
                        // still runs first.
                        return;
                    } finally {
                        // Runs on success and on failure. It recycles each shared bitmap and nulls
                        // the static field so a later preview cannot show or reuse a stale image.
                        if (FaceDetectionActivity.resultFaceImage != null && (!FaceDetectionActivity.resultFaceImage.isRecycled())) {
                            FaceDetectionActivity.resultFaceImage.recycle();
                            FaceDetectionActivity.resultFaceImage = null;
                        }
                        if (FaceDetectionActivity.resultFaceCopy != null && (!FaceDetectionActivity.resultFaceCopy.isRecycled())) {
                            FaceDetectionActivity.resultFaceCopy.recycle();
                            FaceDetectionActivity.resultFaceCopy = null;
                        }
                        if (FaceDetectionActivity.resultThumbnail != null && (!FaceDetectionActivity.resultThumbnail.isRecycled())) {
                            FaceDetectionActivity.resultThumbnail.recycle();
                            FaceDetectionActivity.resultThumbnail = null;
                        }
                        // The view is cleared so it no longer holds the recycled bitmap.
                        resultImageView.setImageBitmap(null);

                    }

                    try {

                        // A missing config string yields an empty object. Malformed JSON is
                        // printed and skipped, so device info is not added but the success flow
                        // continues.
                        JSONObject imageConfig = new JSONObject();
                        if (imageConfigData != null) {
                            imageConfig = new JSONObject(imageConfigData);
                        }
                        FormData.putDeviceInfo(FaceImageType.FACE.getFaceImageType(), imageConfig);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Values are the base64 strings that storeResultImages just placed in
                    // FormData, keyed by each FaceImageType's name, plus the auto-capture flag as
                    // received.
                    HashMap result = new HashMap<>();
                    result.put(FaceImageType.FACE.getFaceImageType(), FormData.getFaceImage());
                    result.put(FaceImageType.PROCESSED_FACE.getFaceImageType(), FormData.getProcessedFaceImage());
                    result.put(FaceImageType.OVAL_FACE.getFaceImageType(), FormData.getOvalFaceImage());
                    result.put("Is_Auto_Capture", autoCaptureFlag);

                    // The offline upload task is started before the listener is notified, using
                    // the credentials and product details from the bundle.
                    if (offlineBackgroundCall) {
                        new UploadOfflinePassiveFaceDetectionTask(FaceImagePreviewActivity.this, loginId, applicationCode, password, merchantId, productId, productName, additionalDataJson,
                                idServerUrl, isSuccessCallback).execute();
                    }

                    if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(result, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    } else {
                        ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(result, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                    finish();
                }

            }


        });
    }

    /**
     * The override does not call super, so the back button does nothing and the user must use
     * retry or confirm.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Each label uses the SDK's custom text for its key when that text is not blank, and otherwise
     * the bundled string resource.
     */
    private void loadLabels() {
        messageText = !SdkUtils.isBlank((ImageProcessingSDK.getLabelForKey("face_capture_preview_message"))) ? ImageProcessingSDK.getLabelForKey("face_capture_preview_message") : (getString(R.string.face_image_preview_msg));
        headerText = !SdkUtils.isBlank((ImageProcessingSDK.getLabelForKey("face_capture_preview_header"))) ? ImageProcessingSDK.getLabelForKey("face_capture_preview_header") : (getString(R.string.face_capture_preview_header));
        notDetectedMessage = !SdkUtils.isBlank((ImageProcessingSDK.getLabelForKey("live_face_not_detected_msg"))) ? ImageProcessingSDK.getLabelForKey("live_face_not_detected_msg") : (getString(R.string.live_face_not_detected_msg));
        successMessage = !SdkUtils.isBlank((ImageProcessingSDK.getLabelForKey("face_capture_success_msg"))) ? ImageProcessingSDK.getLabelForKey("face_capture_success_msg") : (getString(R.string.face_capture_success_msg));


        messageView.setText(messageText);
        // The not-detected and success messages are only stored here; onCreate shows them later
        // depending on the outcome.
        titleView.setText(headerText);

    }

    // Writes the three face images, reduces them, stores them base64-encoded in the session and deletes all files
    public static void storeResultImages(Bitmap resultFaceImage, Bitmap resultFaceCopy, Bitmap resultThumbnail, String autoCaptureFlag) throws IOException {
        // Files are declared outside the try so the catch block can delete whichever ones were
        // created before an error.
        File thumbnailFile = null, facialImageFile = null, ovalFaceImageFile = null;
        File reducedFacialImageFile = null, reducedThumbnailFile = null, reducedOvalFaceImageFile = null;
        try {
            File resultFolder = new File(SdkPaths.idValidationDir);
            // Each bitmap has its own file: the processed copy becomes Ellipse_Picture_Face, the
            // original becomes Original_Picture_Face, and the thumbnail becomes Oval_Picture_Face.
            String thumbPath = resultFolder + File.separator + "Ellipse_Picture_Face.jpeg";
            thumbnailFile = new File(thumbPath);
            String thumbPath1 = resultFolder + File.separator + "Original_Picture_Face.jpeg";
            facialImageFile = new File(thumbPath1);
            String thumbPath2 = resultFolder + File.separator + "Oval_Picture_Face.jpeg";
            ovalFaceImageFile = new File(thumbPath2);
            // Try-with-resources closes each stream before reduceFileSize reads the file. JPEG
            // quality 90 is used for all three images.
            try (FileOutputStream fosFacialImage = new FileOutputStream(facialImageFile)) {
                resultFaceImage.compress(Bitmap.CompressFormat.JPEG, 90, fosFacialImage);
            }
            // reduceFileSize returns the path of a reduced file, which is kept separately so both
            // the full and reduced files can be deleted.
            String reducedFacialImagePath = ImageUtils.reduceFileSize(thumbPath1, ImageUtils.maxLevel);
            reducedFacialImageFile = new File(reducedFacialImagePath);
            try (FileOutputStream fosThumbnail = new FileOutputStream(thumbnailFile)) {
                resultFaceCopy.compress(Bitmap.CompressFormat.JPEG, 90, fosThumbnail);
            }
            String reducedThumbnailPath = ImageUtils.reduceFileSize(thumbPath, ImageUtils.maxLevel);
            reducedThumbnailFile = new File(reducedThumbnailPath);

            try (FileOutputStream fosOvalFaceImage = new FileOutputStream(ovalFaceImageFile)) {
                resultThumbnail.compress(Bitmap.CompressFormat.JPEG, 90, fosOvalFaceImage);
            }
            String reducedOvalFaceImagePath = ImageUtils.reduceFileSize(thumbPath2, ImageUtils.maxLevel);
            reducedOvalFaceImageFile = new File(reducedOvalFaceImagePath);

            Logger2.logDebug("FACE_PREVIEW", "storeResultImages : Face : Adding file in response ");
            // Mapping into FormData: the original becomes the face image, the processed copy
            // becomes the processed face, and the thumbnail becomes the oval face.
            FormData.setFaceImage(FileUtils.readFileAsBase64Text(reducedFacialImageFile));
            FormData.setProcessedFaceImage(FileUtils.readFileAsBase64Text(reducedThumbnailFile));
            FormData.setOvalFaceImage(FileUtils.readFileAsBase64Text(reducedOvalFaceImageFile));
            FormData.setLatitude(autoCaptureFlag);

            // Both the written and the reduced files are removed once their base64 text sits in
            // FormData.
            FileUtils.deleteFile(facialImageFile);
            FileUtils.deleteFile(reducedFacialImageFile);
            FileUtils.deleteFile(thumbnailFile);
            FileUtils.deleteFile(reducedThumbnailFile);
            FileUtils.deleteFile(ovalFaceImageFile);
            FileUtils.deleteFile(reducedOvalFaceImageFile);
        } catch (IOException e) {
            Logger2.logError("FACE_PREVIEW", e.getMessage());
            // Removes all six files, whatever was created before the failure, then rethrows so the
            // caller can report the error and recycle the bitmaps.
            for (File file : new File[]{facialImageFile, reducedFacialImageFile, thumbnailFile, reducedThumbnailFile, ovalFaceImageFile, reducedOvalFaceImageFile}) {
                FileUtils.deleteFile(file);
            }
            throw e;
        }

    }

    /**
     * Both status codes are reported to the listener as LIVE_FACE_NOT_DETECTED with an empty
     * result map. Any other status sends nothing.
     */
    private static void notifyFaceNotDetected(ResponseStatusCode responseStatusCode) {
        if (ResponseStatusCode.LIVE_FACE_NOT_DETECTED == responseStatusCode || ResponseStatusCode.OPERATION_TIMEOUT == responseStatusCode) {
            // Uses the same listener choice as the confirm handler: the image-processing listener
            // first, otherwise the SDK listener cast to FaceDetectionListener.
            if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.LIVE_FACE_NOT_DETECTED));
            } else {
                ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.LIVE_FACE_NOT_DETECTED));
            }
        }
    }


}
