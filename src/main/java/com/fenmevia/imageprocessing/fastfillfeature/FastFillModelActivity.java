/*
 * Runs a camera capture that reads an identity document either from a barcode band or from an MRZ
 * (machine-readable zone) region, and hands the merged result to the SDK's listener.
 * buildCaptureConfig picks the mode from the country, state, ID type and side in the intent
 * extras. Camera frames arrive in onDetection. The barcode branch crops a centre band and results
 * come back through onResult. The document branch filters detections and starts MrzExtractTask,
 * whose results come back through onMrzFrameProcessed. Every path ends in the one-shot
 * onCaptureError, which reports to the listener, starts a background upload of a form XML that
 * embeds the result, and finishes the activity.
 */
package com.fenmevia.imageprocessing.fastfillfeature;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.CalveRia.GenerateXsltTask;
import com.CalveRia.GetTemplateInfoTask;
import com.CalveRia.OCRLayoutDefs;
import com.CalveRia.XsltFormat;
import com.fenmevia.client.AutoFillResultListener;
import com.fenmevia.client.IdType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.Logger2;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.XmlResponseParser;
import com.fenmevia.docdetect.BarcodeExtractTask;
import com.fenmevia.docdetect.BarcodeListener;
import com.fenmevia.docdetect.BarcodeResultListener;
import com.fenmevia.docdetect.CaptureActivityBase;
import com.fenmevia.docdetect.CaptureConfig;
import com.fenmevia.docdetect.MrzExtractTask;
import com.fenmevia.docdetect.MrzFrameListener;
import com.fenmevia.docdetect.detection.Detector.DetectionResult;
import com.fenmevia.helpers.ImageUtils;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.imageprocessing.GenerateTokenTask;
import com.fenmevia.imageprocessing.FormData;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.passivefacedetection.FaceImageAnalyzer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own detection listener for camera frames, as the callback target for barcode results
 * (onResult) and as the receiver of processed MRZ frames (onMrzFrameProcessed).
 */
public class FastFillModelActivity extends CaptureActivityBase implements BarcodeResultListener, BarcodeListener, MrzFrameListener {
    private Bundle extras;

    private String countryId;
    private String stateId;
    private String idType;
    private String idSide;


    private String moveCloserMessage;
    private String moveAwayMessage;
    private String glareMessage;
    private String barcodeAlignMessage;
    private String documentAlignMessage;
    private String successMessage;
    private TextView hintMessageView;
    private TextView debugDataView;
    private LinearLayout hintMessageLayout;

    /**
     * Raw JSON from the barcode task; it stays null unless onResult receives a non-blank result.
     */
    private String barcodeJson;
    /**
     * JSON holding an IDData object whose keys end in _MRZ, set once the MRZ scan reaches a valid
     * result or its frame limit.
     */
    private String mrzJson;

    /**
     * MRZ template found for the requested document; when it is non-null, buildCaptureConfig picks
     * one of the MRZ modes.
     */
    private OCRLayoutDefs extractTemplate;
    /**
     * Barcode XSLT for the requested document; it is passed to every BarcodeExtractTask and
     * enables the barcode modes when non-null.
     */
    private XsltFormat barcodeXslt;
    private OCRLayoutDefs fallbackTemplate;

    private String backButtonColor = "487D95";
    private String maskColor = "FFFFFF";
    private String altOutlineColor = "FFFFFF";
    private String idOutlineColor = "FFFFFF";
    private String detectedOutlineColor = "6EB24C";
    private String outsideOutlineColor = "FFFFFF";
    private String captureBackgroundColor = "FFFFFF";

    private float backButtonAlpha = 1.0f;
    private float maskAlpha = 1.0f;
    private float idOutlineAlpha = 1.0f;
    private float detectedOutlineAlpha = 1.0f;
    private float outsideOutlineAlpha = 1.0f;
    private float altOutlineAlpha = 1.0f;
    private float captureBackgroundAlpha = 1.0f;

    private String typefaceName = "DEFAULT";
    private String typefaceNameAlt = "DEFAULT";


    private int firstCount = 0;
    private int secondCount = 0;
    private String firstText = "";
    private String secondText = "";

    private boolean showExtraHint = true;
    private boolean showCaptureHint = true;

    /**
     * Base frame size; buildCaptureConfig derives config.aspectRatio as frameHeight / frameWidth,
     * after narrowing the width by 10% for passports.
     */
    private int frameWidth = 1170;
    private int frameHeight = 800;
    private String loginId = "";
    private String password = "";
    private String applicationCode = "";
    private String idServerUrl = "";
    private String merchantId = "";
    private String productId = "";
    private String productName = "";
    private String additionalDataJson = "";

    private int highResHeight = 1170;
    private int highResWidth = 800;
    /**
     * Number of accepted MRZ frames after which the scan ends even without a valid MRZ; it can be
     * overridden through the maxMRZScanCount extra.
     */
    private int maxMrzScanCount = 15;
    private int maxBarcodeScanCount = 15;
    private int maxMrzBarcodeScanCount = 15;
    /**
     * Only copied into a local in onDetection; a passport scan lowers that copy by 100.
     */
    private int cropThreshold = 700;
    /**
     * Step passed to FaceImageAnalyzer.computeImageMetrics along with the crop size.
     */
    private int metricStep = 5;
    /**
     * Last barcode task started; its running flag stops a second task from starting while one is
     * in progress.
     */
    private BarcodeExtractTask barcodeTask;
    /**
     * Cancels barcode mode after 30 seconds; it is created only when scanBarcode is set.
     */
    private Timer barcodeTimer;
    /**
     * Last MRZ task started; its processing flag makes onDetection skip frames until it finishes.
     */
    private MrzExtractTask mrzTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null, so the base class restores no saved state; every launch is rebuilt from the
        // intent extras.
        super.onCreate(null);
        this.detectionListener = this;

        // Order matters here: the extras supply the IDs and colours that buildCaptureConfig reads,
        // and loadLabels must run before barcodeAlignMessage is copied into the hint text below.
        readIntentExtras();
        loadLabels();
        captureConfig = buildCaptureConfig();
        super.captureFlag = false;

        // The barcode rect is normalised to the rotated landscape frame: the full width minus 5%
        // on each side, and the vertical band from 40% to 60%.
        if (captureConfig.scanBarcode) {
            captureConfig.barcodeOnlyMode = true;
            captureConfig.barcodeRect = new RectF(0.05f, 0.4f, 0.95f, 0.6f);
            captureConfig.hintText = barcodeAlignMessage;
            try {
                // Fires on the Timer's own thread; onCaptureError posts its work to the UI thread
                // and ignores the call if a result was already reported.
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Log.d("BARCODE", "BARCODE timer ends");
                        onCaptureError(ResponseStatusCode.OPERATION_CANCEL);
                    }
                };
                barcodeTimer = new Timer();
                // 30 × 1000 = 30000 ms delay, run once.
                barcodeTimer.schedule(timerTask, 30 *// seconds
                        1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        setupViews();
    }

    @Override
    public synchronized void onPause() {
        // Cancelling the timer here stops a barcode timeout from cancelling the capture after the
        // activity has left the foreground; onResult also cancels it on success.
        super.onPause();

        try {
            if (null != barcodeTimer) {
                barcodeTimer.cancel();
            }
        } catch (Exception e) {
            Logger2.logError("FAST_FILL_MODEL", "IDCaptureModelActivity.onPause barcodeExtractionTimer : " + e);
        }
    }


    /**
     * Assigns the views that showMessage and onPreviewConfigured later use, so it must run before
     * those callbacks fire.
     */
    private void setupViews() {

        ImageButton exitImageButton = findViewById((R.id.exit_img_button));
        exitImageButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        exitImageButton.setColorFilter(parseColor(backButtonColor));
        exitImageButton.setAlpha(backButtonAlpha);
        // The back arrow takes the same cancel path as the barcode timeout.
        exitImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCaptureError(ResponseStatusCode.OPERATION_CANCEL);
            }
        });

        hintMessageView = findViewById(R.id.hint_message_center);
        hintMessageView.setTypeface(Typeface.DEFAULT);
        hintMessageView.setShadowLayer(0f, 0f, 0f, 0);
        debugDataView = findViewById(R.id.debug_data_txtview);
        hintMessageLayout = findViewById(R.id.hint_message_layout);
    }

    @Override
    public void onResult(Bitmap bitmap, String barcodeJson) {

        // A blank result is ignored; the next frame in onDetection then starts a new barcode task,
        // and the timer keeps running.
        if (!SdkUtils.isBlank(barcodeJson)) {
            try {
                // Exceptions are swallowed here, so a null or already cancelled timer does not
                // stop the success report.
                barcodeTimer.cancel();
            } catch (Exception ex) {
            }

            this.barcodeJson = barcodeJson;
            onCaptureError(ResponseStatusCode.SUCCESS);
        }
    }


    @Override
    public void onDetection(List<DetectionResult> faceList,
                  long frameNum,
                  Bitmap lowResBitmap,
                  Bitmap highResBitmap) {
        String mrzMessage = "";
        String message = "";
        boolean flag = true;
        // 250 is used twice: as the crop size for computeImageMetrics and as the quality score a
        // detection must exceed.
        final int cropSize = 250;
        if (captureConfig.barcodeOnlyMode) {
            message = barcodeAlignMessage;
            // Rotating by 90 degrees puts the frame in the orientation that barcodeRect is
            // expressed in. For a 640x480 landscape result, the crop starts at (32, 192) and is
            // 576x96.
            Bitmap lowResBitmapLandscape = ImageUtils.rotateBitmap(lowResBitmap, 90);
            final int lowResLandscapeWidth = lowResBitmapLandscape.getWidth();
            final int lowResLandscapeHeight = lowResBitmapLandscape.getHeight();

            if (captureConfig.barcodeOnlyMode) {
                RectF previewRect = captureConfig.barcodeRect;
                int cropWidth = (int) (lowResLandscapeWidth * previewRect.left);
                int cropHeight = (int) (lowResLandscapeHeight * previewRect.top);
                int width = (int) (lowResLandscapeWidth * (previewRect.right - previewRect.left));
                int height = (int) (lowResLandscapeHeight * (previewRect.bottom - previewRect.top));
                Bitmap cropOverlayBitmap = Bitmap.createBitmap(
                        lowResBitmapLandscape,
                        cropWidth,
                        cropHeight,
                        width,
                        height
                );

                // message was just set to barcodeAlignMessage, so this fallback only applies when
                // that label resolved to blank.
                if (SdkUtils.isBlank(message)) {
                    message = documentAlignMessage;
                }

                showMessage(message, mrzMessage, true);

                // Only one barcode task runs at a time; frames that arrive while it runs are
                // dropped, and the crop made from them is discarded.
                if (null != barcodeTask
                        && barcodeTask.running) {
                    Log.d("BARCODE", "##### BARCODE ONLY #####  task already running");
                } else {
                    barcodeTask = new BarcodeExtractTask(this, cropOverlayBitmap, barcodeXslt, 4);
                    barcodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    Log.d("BARCODE", "##### BARCODE ONLY #####  start barcode extraction");
                }
            }
        } else {
            // Document/MRZ branch. The analyser's isOverThreshold result on the high-resolution
            // frame decides whether detections are examined at all; when it is false, the glare
            // hint is shown instead.
            FaceImageAnalyzer mrzImage = new FaceImageAnalyzer();
            mrzImage.computeImageMetrics(highResBitmap, cropSize, metricStep);
            if (mrzImage.isOverThreshold) {
                // Every detection is checked in turn, and a later one can overwrite the message
                // left by an earlier one.
                for (DetectionResult face : faceList) {

                    if (face.getLocation() == null) {
                        continue;
                    }
                    RectF field = face.getLocation();
                    if (null == field) {
                        continue;
                    }

                    int cropX = (int) field.left;
                    int cropY = (int) field.top;
                    int cropW = (int) (field.right - field.left);
                    int cropH = (int) (field.bottom - field.top);
                    // The accepted size ratio band is 0.8 to 1.05: for example, 0.7 asks the user
                    // to move closer and 1.1 asks them to move away. Inside the band the message
                    // is left unchanged.
                    float upScaleFactor = 1.05f, existingFactor = 0.8f;

                    if (face.getSizeRatio() < existingFactor) {
                        message = moveCloserMessage;
                    } else if (face.getSizeRatio() > upScaleFactor) {
                        message = moveAwayMessage;
                    }


                    int lowResCropHeight = cropThreshold;
                    if (captureConfig.scanPassport) {
                        lowResCropHeight -= 100;
                    }
                    Log.d("INFERENCE", "INFERENCE 2::: " + face.getConfidence());
                    // A detection is rejected if its confidence is below 0.9, its size ratio is
                    // outside the band, or its quality score is 250 or less. Any size hint set
                    // above is kept; otherwise the generic align hint is used.
                    if (face.getConfidence() < 0.9f
                            || face.getSizeRatio() < existingFactor
                            || face.getSizeRatio() > upScaleFactor
                            || (face.getQualityScore()) <= cropSize) {
                        if (SdkUtils.isBlank(message)) {
                            message = documentAlignMessage;
                        }
                        flag = true;
                        continue;
                    }


                    // These locals shadow the fields of the same name and hold the low-resolution
                    // bitmap's size; the crop below is taken from lowResBitmap.
                    int highResWidth = lowResBitmap.getWidth();
                    int highResHeight = lowResBitmap.getHeight();
                    // Clamping keeps the crop inside the bitmap: with width 640, cropX 500 and
                    // cropW 200, 500 + 200 exceeds 640, so the width becomes 140.
                    int cropXToApplyOnHighRes = Math.max(0, cropX);
                    int cropYToApplyOnHighRes = Math.max(0, cropY);
                    int cropWToApplyOnHighRes = highResWidth >= cropXToApplyOnHighRes + cropW ? cropW : highResWidth - cropXToApplyOnHighRes;
                    int cropHToApplyOnHighRes = highResHeight >= cropYToApplyOnHighRes + cropH ? cropH : highResHeight - cropYToApplyOnHighRes;


                    // x and y must be strictly positive, so a box clamped to the left or top edge
                    // is rejected, as is any crop with zero width or height.
                    if (cropXToApplyOnHighRes > 0
                            && cropYToApplyOnHighRes > 0
                            && cropWToApplyOnHighRes > 0
                            && cropHToApplyOnHighRes > 0
                            && highResWidth >= cropXToApplyOnHighRes + cropWToApplyOnHighRes
                            && highResHeight >= cropYToApplyOnHighRes + cropHToApplyOnHighRes) {
                        // proceed for MRZ
                    } else {
                        flag = true;
                        continue;
                    }

                    boolean isInsideBounds = true;
                    boolean isMoreThanMinThresholdHeight = true;

                    // Two tests use the guide rect. The box must lie inside a copy expanded by 3%
                    // horizontally and 5% vertically, and its width must exceed 80% of the
                    // unexpanded guide's width. With the default guide (0.05, 0.25, 0.95, 0.75),
                    // rotation gives (0.25, 0.05, 0.75, 0.95). On a 640-wide frame the guide is
                    // 320 px wide, so the box needs more than 256 px.
                    if (null != captureConfig && captureConfig.guideRect != null) {
                        RectF mlFrameRectOnLowResTmp = captureConfig.guideRect;
                        RectF mlFrameRectOnLowRes = rotateRect(mlFrameRectOnLowResTmp);
                        RectF mlFrameRectOnHighRes = new RectF(
                                highResWidth * mlFrameRectOnLowRes.left,
                                highResHeight * mlFrameRectOnLowRes.top,
                                highResWidth * mlFrameRectOnLowRes.right,
                                highResHeight * mlFrameRectOnLowRes.bottom
                        );

                        // Expansion happens before rotation: (0.05, 0.25, 0.95, 0.75) becomes
                        // (0.02, 0.2, 0.98, 0.8), then rotates to (0.2, 0.02, 0.8, 0.98).
                        RectF mlFrameRectOnLowResTmp2 = rotateRect(
                                expandRect(mlFrameRectOnLowResTmp, 0.03f, 0.05f, 0.03f, 0.05f)
                        );
                        RectF upScaledMlFrameRectOnHighRes = new RectF(
                                highResWidth * mlFrameRectOnLowResTmp2.left,
                                highResHeight * mlFrameRectOnLowResTmp2.top,
                                highResWidth * mlFrameRectOnLowResTmp2.right,
                                highResHeight * mlFrameRectOnLowResTmp2.bottom
                        );
                        RectF croppedDocRectOnHighRes = new RectF(
                                cropXToApplyOnHighRes,
                                cropYToApplyOnHighRes,
                                cropXToApplyOnHighRes + cropWToApplyOnHighRes,
                                cropYToApplyOnHighRes + cropHToApplyOnHighRes
                        );

                        isInsideBounds = upScaledMlFrameRectOnHighRes.contains(croppedDocRectOnHighRes);
                        float percentRelative = croppedDocRectOnHighRes.width() / mlFrameRectOnHighRes.width() * 100;
                        isMoreThanMinThresholdHeight = percentRelative > 80;

                        Log.d("ID", "ID height % :" + percentRelative);
                    }

                    if (!isInsideBounds || !isMoreThanMinThresholdHeight) {
                        if (SdkUtils.isBlank(message)) {
                            message = documentAlignMessage;
                        }
                        flag = true;
                        continue;
                    }

                    Bitmap lowResCroppedBitmapLandscape = Bitmap.createBitmap(
                            lowResBitmap,
                            cropXToApplyOnHighRes,
                            cropYToApplyOnHighRes,
                            cropWToApplyOnHighRes,
                            cropHToApplyOnHighRes
                    );
                    // The accepted region is rotated 90 degrees before MRZ recognition.
                    Bitmap lowResCroppedBitmap = ImageUtils.rotateBitmap(lowResCroppedBitmapLandscape, 90);

                    // false marks the document as aligned in showMessage. It stays false only if a
                    // detection gets this far, unless a later detection is rejected and sets it
                    // back to true.
                    flag = false;
                    // Only the three MRZ modes start recognition here; scan-text mode reaches this
                    // point without starting any extraction.
                    if (captureConfig.scanPassport || captureConfig.scanNid || captureConfig.scanMrzBarcode) {
                        // Only one MRZ task runs at a time. The analyser is passed along so that
                        // onMrzFrameProcessed receives the same metrics object.
                        if (null != mrzTask
                                && mrzTask.processing) {
                            Log.d("MRZ", "##### MRZ #####  task already running");
                            continue;
                        }
                        mrzTask = new MrzExtractTask(this, lowResCroppedBitmap, extractTemplate, captureConfig, mrzImage);
                        mrzTask.recognize();
                        Log.d("MRZ", "##### MRZ #####  start mrz extraction");
                    }
                }
            } else {
                message = glareMessage;
                flag = true;
            }
        }

        // With an empty detection list the message is blank and flag stays true, so showMessage
        // can hide the hint layout.
        showMessage(message, mrzMessage, flag);
    }

    @Override
    public void onPreviewConfigured(Size previewSize, int rotation, RectF captureBoxOnScreen) {
        int widthToPreviewWidth = previewSize.getWidth();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The top margin uses the preview width: with width 1080 and a guide top of 0.25, the
        // margin is (int)(1080 × 0.27) = 291.
        params.topMargin = (int) (widthToPreviewWidth * (captureConfig.guideRect.top + 0.02));
        hintMessageLayout.setLayoutParams(params);
    }

    /**
     * Counts only frames whose pitch passed the level check in onMrzFrameProcessed; it is compared
     * against maxMrzScanCount.
     */
    int mrzFrameCount;
    /**
     * Toggled between 0 and 1 by showMessage so that text updates alternate; it is only touched
     * inside the UI-thread runnable.
     */
    int messageToggle = 0;

    /**
     * Best MRZ result so far: the map with the most entries, with ties going to the newest frame.
     */
    Map<String, String> mrzResults;

    @Override
    public void onMrzFrameProcessed(Bitmap highResCompressedBitmap, Map<String, String> mrzResultMap, double pitch, FaceImageAnalyzer mrzImage) {
        String mrzMessage = "";
        String message = "";
        boolean isdocument = true;

        // Frames count only when pitch is within 5 degrees of level, taking the wrap at 360 into
        // account: 3 and 357 are accepted, 10 is not.
        if ((pitch < 5) || (pitch > 355)) {
            isdocument = false;
            mrzFrameCount++;
            JSONObject resultJson = new JSONObject();
            if (null != mrzResultMap
                    && mrzResultMap.size() > 0) {
                Log.d("FAST_FILL_MODEL", "onMRZFrameProcessed   count size: " + mrzResultMap.size());
                if (null == mrzResults) {
                    mrzResults = mrzResultMap;
                } else {
                    // A frame with fewer fields than the best one so far is ignored, so a partial
                    // read cannot replace a fuller one.
                    if (mrzResultMap.size() >= mrzResults.size()) {
                        mrzResults = mrzResultMap;
                    }
                }
            }

            boolean isValidMrz = false;
            try {
                if (null != mrzResults
                        && !mrzResults.isEmpty()
                        && mrzResults.containsKey("MRZValid")) {
                    String isValidMRZString = mrzResults.get("MRZValid");
                    // Recognition finishes early only when the MRZValid entry equals "Y", ignoring
                    // case; any other value keeps scanning until the frame limit.
                    isValidMrz = "Y".equalsIgnoreCase(isValidMRZString);
                }
                if (!isValidMrz && mrzFrameCount < maxMrzScanCount) {
                    Log.d("FAST_FILL_MODEL", "onMRZFrameProcessed   count: " + mrzFrameCount);
                } else {
                    // If mrzResults is still null when the limit is reached, the exception is
                    // caught, resultJson stays empty and mrzJson becomes "{}".
                    Log.d("FAST_FILL_MODEL", "onMRZFrameProcessed   count final: " + mrzResults.size());
                    JSONObject finalResultJson = new JSONObject();
                    for (String key : mrzResults.keySet()) {
                        String value = mrzResults.get(key);
                        // The _MRZ suffix keeps these keys apart from the _BARCODE keys when
                        // buildResultJson merges the two maps.
                        finalResultJson.put(key + "_MRZ", value);
                    }
                    resultJson.put("IDData", finalResultJson);
                }
            } catch (Exception ex) {
                Log.d("FAST_FILL_MODEL", "onMRZFrameProcessed   count: " + mrzFrameCount);
            }
            // The scan ends on the first valid MRZ or when the frame limit is reached; for
            // example, with the default limit of 15 it ends on the 15th level frame even if none
            // was valid.
            if (isValidMrz || mrzFrameCount >= maxMrzScanCount) {
                mrzJson = resultJson.toString();
                // XML entities in the JSON text are decoded here; buildResultJson escapes each
                // value again with escapeXml10 before it is reported.
                mrzJson = StringEscapeUtils.unescapeXml(mrzJson);
                onCaptureError(ResponseStatusCode.SUCCESS);
            }
        } else {
            // A tilted frame shows the align hint, and isdocument = true marks the document as not
            // aligned.
            if (SdkUtils.isBlank(message)) {
                message = documentAlignMessage;
            }
            isdocument = true;
        }

        showMessage(message, mrzMessage, isdocument);
    }

    private void readIntentExtras() {
        // The intent must carry this bundle: if it does not, extras is null and the first
        // getString throws.
        extras = getIntent().getBundleExtra("FASTFILL_BUNDLE");
        loginId = extras.getString("loginId", "");
        password = extras.getString("password", "");
        applicationCode = extras.getString("applicationCode", "");
        merchantId = extras.getString("merchantId", "");
        productId = extras.getString("productId", "");
        productName = extras.getString("productName", "");
        idServerUrl = extras.getString("IDServerUrl", "");
        additionalDataJson = extras.getString("additionalDataJSON", "");
        // Each default argument is the field's current value, so a missing key keeps the field's
        // initial value.
        highResHeight = extras.getInt(SdkConfig.highResImgHeightKey, highResHeight);
        highResWidth = extras.getInt(SdkConfig.highResImgWidthKey, highResWidth);
        idOutlineColor = extras.getString("ID_OUTLINE_COLOR", idOutlineColor);
        idOutlineAlpha = extras.getFloat("ID_OUTLINE_ALPHA", idOutlineAlpha);
        detectedOutlineColor = extras.getString("DETECTED_ID_OUTLINE_COLOR", detectedOutlineColor);
        detectedOutlineAlpha = extras.getFloat("DETECTED_ID_OUTLINE_ALPHA", detectedOutlineAlpha);
        outsideOutlineColor = extras.getString("ID_OUTSIDE_OUTLINE_COLOR", outsideOutlineColor);
        outsideOutlineAlpha = extras.getFloat("ID_OUTSIDE_OUTLINE_ALPHA", outsideOutlineAlpha);
        backButtonColor = extras.getString("BACK_BUTTON_COLOR", backButtonColor);
        backButtonAlpha = extras.getFloat("BACK_BUTTON_COLOR_ALPHA", backButtonAlpha);
        captureBackgroundColor = extras.getString("id_capture_background_color", captureBackgroundColor);
        captureBackgroundAlpha = extras.getFloat("id_capture_background_color_alpha", captureBackgroundAlpha);
        countryId = extras.getString("country_id", idType);
        stateId = extras.getString("state_id", idType);
        idType = extras.getString("id_type", idType);
        idSide = extras.getString("id_side", idSide);
        maxMrzScanCount = extras.getInt("maxMRZScanCount", maxMrzScanCount);
        maxBarcodeScanCount = extras.getInt("maxBarcodeScanCount", maxBarcodeScanCount);
        maxMrzBarcodeScanCount = extras.getInt("maxMRZBarcodeScanCount", maxMrzBarcodeScanCount);
    }

    private void loadLabels() {
        // Each label prefers a non-blank override from the SDK and otherwise falls back to the
        // app's string resource; the override is looked up twice per label.
        moveCloserMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("move_id_closer"))
                ? ImageProcessingSDK.getLabelForKey("move_id_closer")
                : getString(R.string.move_id_closer);
        moveAwayMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("move_id_away"))
                ? ImageProcessingSDK.getLabelForKey("move_id_away")
                : getString(R.string.move_id_away);

        glareMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture"))
                ? ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture")
                : getString(R.string.too_much_glare_img_capture);
        barcodeAlignMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle"))
                ? ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle")
                : getString(R.string.align_barcode_inside_rectangle);

        documentAlignMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("align_document_inside_rectangle"))
                ? ImageProcessingSDK.getLabelForKey("align_document_inside_rectangle")
                : getString(R.string.align_document_inside_rectangle);

        successMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("id_capture_success_message"))
                ? ImageProcessingSDK.getLabelForKey("id_capture_success_message")
                : getString(R.string.id_capture_success_message);
    }


    private boolean finished = false;

    public void onCaptureError(final ResponseStatusCode status) {
        // The flag is checked and set under the lock, so only the first caller goes on. Later
        // calls from the timer, the exit button or the extraction callbacks return at once.
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancel and permission failures report an empty map. The image-processing
                // listener is preferred; otherwise the SDK listener is cast to
                // AutoFillResultListener.
                if (status == ResponseStatusCode.OPERATION_CANCEL) {
                    final HashMap<String, String> responseMap = new HashMap<String, String>();
                    if (null != ImageProcessingSDK.getInstance()
                            && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoFillResultAvailable(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                    } else {
                        AutoFillResultListener responseListener = (AutoFillResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                        responseListener.onAutoFillResultAvailable(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                    }
                } else if (status == ResponseStatusCode.PERMISSION_NOT_GRANTED) {
                    final HashMap<String, String> responseMap = new HashMap<String, String>();
                    if (null != ImageProcessingSDK.getInstance()
                            && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoFillResultAvailable(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                    } else {
                        AutoFillResultListener responseListener = (AutoFillResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                        responseListener.onAutoFillResultAvailable(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                    }
                } else if (status == ResponseStatusCode.SUCCESS) {

                    // The elapsed time and scan mode are recorded before the merged result is
                    // built.
                    FormData.putDeviceInfo("AUTOFILL", buildAdditionalDataJson(String.valueOf(SdkXmlUtils.getElapsedMillis())));
                    HashMap<String, String> mrzResultMap = parseMrzData(mrzJson);
                    HashMap<String, String> barcodeResultMap = parseBarcodeData(barcodeJson);
                    final HashMap<String, String> responseMap = new HashMap<String, String>();
                    JSONObject resultJson = buildResultJson(mrzResultMap, barcodeResultMap);
                    responseMap.put("RESULT", resultJson.toString());

                    // The result JSON is stored in FormData, where buildExtractedDataXml reads it
                    // for the upload; that is why it is set before the upload task starts.
                    FormData.setRequestId(resultJson.toString());

                    // The upload runs in the background and its outcome is only logged; the
                    // listener is told of success without waiting for it.
                    UploadFastFillTask task = new UploadFastFillTask();
                    task.execute();
                    if (null != ImageProcessingSDK.getInstance()
                            && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoFillResultAvailable(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    } else {
                        AutoFillResultListener responseListener = (AutoFillResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                        responseListener.onAutoFillResultAvailable(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                }
            }
        });


        // Called on the calling thread right after the runnable is posted, so finish does not wait
        // for the listener call. Statuses other than the three handled above report nothing but
        // still finish.
        FastFillModelActivity.this.finish();

    }

    public JSONObject buildAdditionalDataJson(String operationTime) {
        JSONObject additionalParam = new JSONObject();

        try {


            // operationTime is left out when blank; scanMode comes from
            // captureConfig.getDocumentType().
            if (!SdkUtils.isBlank(operationTime)) {
                additionalParam.put("operationTime", operationTime);
            }
            additionalParam.put("scanMode", captureConfig.getDocumentType());
        } catch (JSONException jex) {
            Log.d("MetaData JSON", "getAdditionalDataJSON Exc : " + jex);
        }
        return additionalParam;
    }

    private HashMap<String, String> parseMrzData(String jsonString) {
        HashMap<String, String> resultMap = new HashMap<String, String>();
        // Blank or malformed input, or input without an IDData object, yields an empty map; keys
        // are kept as they are because they already carry the _MRZ suffix.
        if (!SdkUtils.isBlank(jsonString)) {
            try {
                JSONObject json = new JSONObject(jsonString);
                JSONObject dataJson = json.getJSONObject("IDData");
                Iterator<String> keys = dataJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = dataJson.getString(key);
                    resultMap.put(key, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resultMap;
    }

    private HashMap<String, String> parseBarcodeData(String jsonString) {
        HashMap<String, String> resultMap = new HashMap<String, String>();
        if (!SdkUtils.isBlank(jsonString)) {
            try {
                JSONObject json = new JSONObject(jsonString);
                JSONObject dataJson = json.getJSONObject("IDData");
                Iterator<String> keys = dataJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = dataJson.getString(key);
                    // The suffix separates barcode fields from MRZ fields: for example, "Name"
                    // becomes "Name_BARCODE".
                    resultMap.put(key + "_BARCODE", value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resultMap;
    }

    private JSONObject buildResultJson(HashMap<String, String> mrzResultMap, HashMap<String, String> barcodeResultMap) {
        JSONObject resultJson = new JSONObject();
        JSONObject resultJsonMap = new JSONObject();
        try {
            if (null != mrzResultMap
                    && mrzResultMap.size() > 0) {
                for (String key : mrzResultMap.keySet()) {
                    String value = mrzResultMap.get(key);
                    // Both maps are written into one IDData object with each value XML-escaped, so
                    // "A&B" is stored as "A&amp;B". Because MRZ and barcode keys carry different
                    // suffixes, they do not overwrite each other.
                    resultJsonMap.put(key, StringEscapeUtils.escapeXml10(value));
                }
            }

            if (null != barcodeResultMap
                    && barcodeResultMap.size() > 0) {
                for (String key : barcodeResultMap.keySet()) {
                    String value = barcodeResultMap.get(key);
                    resultJsonMap.put(key, StringEscapeUtils.escapeXml10(value));
                }
            }
            resultJson.put("IDData", resultJsonMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultJson;
    }

    private CaptureConfig buildCaptureConfig() {
        CaptureConfig config = new CaptureConfig();
        // The guide covers 90% of the width and the middle half of the height, in normalised
        // coordinates.
        config.guideRect = new RectF(0.05f, 0.25f, 0.95f, 0.75f);
        config.textLabelColor = parseColor(maskColor);
        config.idOutlineColor = parseColor(idOutlineColor);
        // An alpha in [0, 1) is prepended as two hex digits to form an ARGB string: 0.5 becomes
        // Math.round(127.5) = 128, giving "80", so "FFFFFF" turns into "#80FFFFFF". An alpha of
        // 1.0 or above, or below 0, gives a plain RGB string.
        if (captureBackgroundAlpha >= 0.0f && captureBackgroundAlpha < 1.0f) {
            config.backgroundColor = "#" + String.format("%02X", Math.round(captureBackgroundAlpha * 255.0f)) + captureBackgroundColor;
        } else {
            config.backgroundColor = "#" + captureBackgroundColor;
        }
        config.detectedOutlineColor = parseColor(detectedOutlineColor);
        config.showGuideRect = showCaptureHint;
        barcodeXslt = GenerateXsltTask.getXsltNodeForBarcode(countryId, stateId, idType, GenerateXsltTask.convertImageType(idSide));
        // The MRZ template is looked up only when at least one of country, state or type is
        // non-blank. A passport with no template still gets an empty OCRLayoutDefs, so passport
        // MRZ scanning remains available.
        if (!SdkUtils.isBlank(countryId) || !SdkUtils.isBlank(stateId) || !SdkUtils.isBlank(idType)) {
            extractTemplate = GetTemplateInfoTask.isTemplateFoundForMRZ(countryId, stateId, idType, GenerateXsltTask.convertImageType(idSide));
            if (extractTemplate == null && IdType.PASSPORT.getIdType().equalsIgnoreCase(idType)) {
                extractTemplate = new OCRLayoutDefs();
            }
        }
        // Modes are tried in priority order: template and barcode, then passport with a template,
        // then template alone, then barcode alone. The first match sets exactly one scan flag.
        if (extractTemplate != null && barcodeXslt != null) {
            config.scanMrzBarcode = true;
            config.hintText = "align_id_and_mrz_inside_rectangle";
            if (IdType.PASSPORT.getIdType().equalsIgnoreCase(idType)) {
                config.mrzTop = 80.0f;
                config.mrzBottom = 100.0f;
                // Narrows the frame for passports: 1170 − 117 = 1053, giving an aspect ratio of
                // 800 / 1053 ≈ 0.76 instead of 800 / 1170 ≈ 0.68.
                frameWidth = (int) (frameWidth - frameWidth * 0.1);
            } else {
                config.mrzTop = 63.0f;
                config.mrzBottom = 100.0f;
            }
        } else if (IdType.PASSPORT.getIdType().equalsIgnoreCase(idType) && extractTemplate != null) {
            config.scanPassport = true;
            config.mrzTop = 80.0f;
            config.mrzBottom = 100.0f;
            config.hintText = "align_id_and_mrz_inside_rectangle";
            frameWidth = (int) (frameWidth - frameWidth * 0.1);
        } else if (extractTemplate != null) {
            config.scanNid = true;
            config.mrzTop = 63.0f;
            config.mrzBottom = 100.0f;
            config.hintText = "align_id_and_mrz_inside_rectangle";
        } else if (barcodeXslt != null) {
            // In barcode-only mode, onCreate later replaces this hint with barcodeAlignMessage and
            // switches on barcodeOnlyMode.
            config.scanBarcode = true;
            config.hintText = "align_id_and_mrz_inside_rectangle";
        } else if (extractTemplate == null && barcodeXslt == null && fallbackTemplate != null) {
            config.scanText = true;
            config.hintText = "align_id_inside_rectangle";
        }
        // Cast to float first so the division is not integer division, which would give 0.
        config.aspectRatio = (float) frameHeight / frameWidth;
        return config;
    }

    int parseColor(String colorString) {
        // A blank or unparseable string returns 0, which Android treats as fully transparent
        // black.
        int color = 0;
        try {
            if (!SdkUtils.isBlank(colorString)) {
                color = Color.parseColor("#" + colorString);
            }
        } catch (Exception e) {
            Logger2.logDebug("FAST_FILL_MODEL", "Unable to parse color_string " + e);
        }
        return color;
    }

    private void showMessage(String message, String secondaryMessage, boolean isDocument) {
        // The secondary message goes on its own line only when it is non-blank.
        String text = message + (!SdkUtils.isBlank(secondaryMessage) ? "\n" + secondaryMessage : "");
        runOnUiThread(() -> {
            // isDocument is inverted: true means the document is not yet aligned.
            captureConfig.documentAligned = !isDocument;
            // the hint text is only refreshed on every other call
            boolean updateText = true;
            messageToggle++;
            if (messageToggle == 2) {
                messageToggle = 0;
                updateText = false;
            }
            if (updateText) {
                hintMessageView.setText(text);
            }
            // Visibility follows the text currently shown, so on a skipped update it reflects the
            // previous message.
            if (SdkUtils.isBlank(hintMessageView.getText().toString())) {
                hintMessageLayout.setVisibility(View.GONE);
            } else {
                hintMessageLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    // Rotates a normalized rectangle by 90 degrees
    private RectF rotateRect(RectF rect) {
        // Width and height swap: (0.05, 0.25, 0.95, 0.75) becomes (0.25, 0.05, 0.75, 0.95).
        float left = rect.top;
        float top = 1.0f - (rect.left + rect.width());
        return new RectF(left, top, left + rect.height(), top + rect.width());
    }

    // Grows a normalized rectangle by the given margins, clamped to [0, 1]
    private RectF expandRect(RectF rect, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        // With margins of 0.03 and 0.05, (0.05, 0.25, 0.95, 0.75) becomes (0.02, 0.2, 0.98, 0.8);
        // a left of 0.01 would be clamped to 0.
        float left = rect.left - leftMargin > 0.0f ? rect.left - leftMargin : 0.0f;
        float top = rect.top - topMargin > 0.0f ? rect.top - topMargin : 0.0f;
        float right = Math.min(rect.right + rightMargin, 1.0f);
        float bottom = Math.min(rect.bottom + bottomMargin, 1.0f);
        return new RectF(left, top, right, bottom);
    }

    /**
     * Runs uploadFastFillInfo off the UI thread; it returns null and does nothing after execution.
     */
    class UploadFastFillTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected String doInBackground(String... params) {
            uploadFastFillInfo();
            return null;
        }
    }

    public void uploadFastFillInfo() {
        Map<String, String> responseMap = new HashMap<String, String>();
        try {
            long startTime = System.currentTimeMillis();
            String inputXml = buildThirdPartyFormXml(loginId, applicationCode, password, merchantId, productId, productName, additionalDataJson);
            // The password element is blanked in the logged copy only; the request that is sent
            // keeps it.
            SdkUtils.logBlock("uploadFastFillInfoTask Request XML", inputXml.replaceAll("<Password>.*?</Password>", "<Password></Password>"));
            HttpXmlClient httpClient = new HttpXmlClient(true);
            String responseXml = httpClient.postXml(inputXml, idServerUrl);
            SdkUtils.logBlock("uploadFastFillInfoTask Response XML", responseXml);
            long timeTaken = System.currentTimeMillis() - startTime;

            // Records an event carrying the session ID and the round-trip time through
            // KinesisFirehose.
            JSONObject kinesisJson = KinesisFirehose.getEventRecordJson(SessionState.ensureSessionId(), "", "BACKGROUND_CALL", "", "AUTO_FILL", String.valueOf(timeTaken), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
            KinesisFirehose.getInstance(this).saveKinesisRecords(this, kinesisJson);
            if (!SdkUtils.isBlank(responseXml)) {
                responseMap = XmlResponseParser.parseParameterMap(responseXml);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Success requires a Status_Code of exactly "000". Any exception leaves the map empty and
        // leads to the failure log; neither outcome is reported to the user.
        if (null != responseMap
                && responseMap.size() > 0
                && responseMap.containsKey("Status_Code")
                && responseMap.get("Status_Code").equals("000")) {
            Log.d("FAST_FILL_MODEL", "Request submitted successfully");
        } else {
            Log.d("FAST_FILL_MODEL", "Unable to submit request");
        }
    }

    protected String buildThirdPartyFormXml(String loginId, String applicationCode, String password, String merchantId, String productId, String productName, String additionalDataJson) {
        String documentTypeId = "", countryCode = "", state = "";
        String additionalData = SdkXmlUtils.buildAdditionalDataXml(additionalDataJson, loginId, merchantId, this);
        // Templates are looked up again here, with isExtractTemplate rather than the MRZ lookup
        // used in buildCaptureConfig. An extract template takes precedence over the barcode XSLT,
        // and if neither is found the Extracted_* fields are empty.
        OCRLayoutDefs extractTemplate = GetTemplateInfoTask.isExtractTemplate(countryId, stateId, idType, GenerateXsltTask.convertImageType(idSide));
        XsltFormat barcodeXslt = GenerateXsltTask.getXsltNodeForBarcode(countryId, stateId, idType, GenerateXsltTask.convertImageType(idSide));
        if (extractTemplate != null) {
            documentTypeId = extractTemplate.getDocumentTypeCode();
            countryCode = extractTemplate.getCountryCode();
            state = extractTemplate.getState();
        } else if (barcodeXslt != null) {
            documentTypeId = barcodeXslt.getDocumentTypeId();
            countryCode = barcodeXslt.getCountryCode();
            state = barcodeXslt.getState();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<ThirdPartyFormUpdateRQ>");
        sb.append("<Security_Data>");
        sb.append("<Unique_Data>");
        sb.append("<Login_Data>");
        sb.append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>");
        sb.append("<Application_Code>" + StringEscapeUtils.escapeXml10(applicationCode) + "</Application_Code>");
        sb.append("</Login_Data>");
        sb.append("</Unique_Data>");
        sb.append("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>");
        sb.append("<Merchant_Id>" + StringEscapeUtils.escapeXml10(merchantId) + "</Merchant_Id>");
        sb.append(GenerateTokenTask.buildAuthHeader());
        sb.append("</Security_Data>");
        sb.append("<FormDetails>");
        sb.append("<FormKey>" + StringEscapeUtils.escapeXml10(SessionState.ensureSessionId()) + "</FormKey>");
        sb.append("<ProductId>" + StringEscapeUtils.escapeXml10(productId) + "</ProductId>");
        // productName is used as the name of the element that wraps the image-processing data.
        sb.append("<" + productName + ">");
        sb.append("<IDmission_Image_Processing>");
        sb.append("<Additional_Data>" + additionalData + "</Additional_Data>");
        sb.append("<Offline_OCR_Data>");
        sb.append("<ID_Type>" + StringEscapeUtils.escapeXml10(idType) + "</ID_Type>");
        sb.append("<ID_Country>" + StringEscapeUtils.escapeXml10(countryId) + "</ID_Country>");
        sb.append("<ID_State>" + StringEscapeUtils.escapeXml10(stateId) + "</ID_State>");
        sb.append("<Extracted_ID_Type>" + StringEscapeUtils.escapeXml10(documentTypeId) + "</Extracted_ID_Type>");
        sb.append("<Extracted_ID_Country>" + StringEscapeUtils.escapeXml10(countryCode) + "</Extracted_ID_Country>");
        sb.append("<Extracted_State>" + StringEscapeUtils.escapeXml10(state) + "</Extracted_State>");
        sb.append(buildExtractedDataXml());
        sb.append("</Offline_OCR_Data>");
        sb.append("</IDmission_Image_Processing>");
        sb.append("</" + productName + ">");
        sb.append("<Transition>");
        sb.append("<Name>Draft</Name>");
        sb.append("</Transition>");
        sb.append("<SearchName>IDS_FINAL_SUBMIT</SearchName>");
        sb.append("</FormDetails>");
        sb.append("</ThirdPartyFormUpdateRQ>");
        return sb.toString();
    }

    /**
     * Reads the result JSON that onCaptureError stored in FormData. A blank value yields an empty
     * string, so no Data_Parsed element is written.
     */
    public static String buildExtractedDataXml() {
        StringBuilder sb = new StringBuilder();
        String extractedData = FormData.getRequestId();
        if (!SdkUtils.isBlank(extractedData)) {
            sb.append("<Data_Parsed>Y</Data_Parsed>");
            sb.append("<Extracted_Data>" + extractedData + "</Extracted_Data>");
        }
        return sb.toString();
    }

}
