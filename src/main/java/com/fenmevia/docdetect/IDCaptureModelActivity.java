/*
 * Runs a camera screen that guides the user to frame an identity document and captures it
 * automatically once confidence, glare, size, position and text-angle checks pass, optionally
 * reading a barcode, MRZ or template text from the crop. Each frame arrives in onDetection, which
 * either crops for manual snippet capture, crops a fixed band in barcode-only mode, or checks the
 * detector box against the guide rectangle and passes the rotated crop to ML Kit text recognition
 * or an MRZ task. The barcode, MRZ and text callbacks report back here, and successful paths end
 * in sendCaptureResult, where resultSent lets only the first result open the next screen. Setup
 * must run in order: intent extras, labels, capture config, then views. Frame counters and a
 * ten-second timer fall back to the best frame held so far when scanning keeps failing.
 */
package com.fenmevia.docdetect;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.CalveRia.GenerateXsltTask;
import com.CalveRia.GetTemplateInfoTask;
import com.CalveRia.OCRLayoutDefs;
import com.CalveRia.XsltFormat;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.client.AutoImageCaptureListener;
import com.fenmevia.client.BankStatementResultListener;
import com.fenmevia.client.BirthCertificateResultListener;
import com.fenmevia.client.GenericDocumentResultListener;
import com.fenmevia.client.IdType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ProofOfAddressResultListener;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.SnippetCaptureResultListener;
import com.fenmevia.core.Logger2;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.docdetect.detection.Detector.DetectionResult;
import com.fenmevia.helpers.FontUtils;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.ImagePreviewActivity;
import com.fenmevia.imageprocessing.FormData;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.SkipImageProcessingActivity;
import com.fenmevia.passivefacedetection.FaceImageAnalyzer;
import com.fenmevia.snippet.SnippetCaptureActivity;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listener interfaces let the extraction tasks this activity starts call back into onResult,
 * onMrzFrameProcessed and onParsed, all on the same instance that receives camera frames.
 */
public class IDCaptureModelActivity extends CaptureActivityBase
        implements BarcodeResultListener,
        BarcodeListener,
        MrzFrameListener,
        MrzDataListener {

    private static final String TAG = "ID_CAPTURE_MODEL";

    /**
     * Metadata sent to the preview as IMAGE_CONFIG_DATA. Each send path replaces it through
     * buildMetaJson just before sending, so it reflects the capture that is actually sent.
     */
    private JSONObject imageConfigJson = new JSONObject();

    /**
     * Settings bundle from the launching intent. It must be present, because loadIntentExtras
     * reads from it without a null check, and it is passed on to whichever screen opens next.
     */
    private Bundle skipProcessingBundle;
    /**
     * Compared by equals against ImageType names to choose snippet mode, the error callback and
     * the page title, so a null value would throw on first use.
     */
    private String imageType;
    /**
     * One-shot guard. It is set by the first sent result, by the real-ID timeout and by
     * onCaptureError; after that sendCaptureResult does nothing and onResume no longer restarts
     * the barcode timer.
     */
    private boolean resultSent;

    /**
     * Colors are hex strings without the leading '#', for example 6EB24C. parseColor adds the
     * prefix and returns 0 when a string is blank or cannot be parsed.
     */
    private String backButtonColor = "487D95";
    private String textLabelColor = "FFFFFF";
    private String headerTextColor = "FFFFFF";
    private String idOutlineColor = "FFFFFF";
    private String detectedIdOutlineColor = "6EB24C";
    private String idOutsideOutlineColor = "FFFFFF";
    private String idBackgroundColor = "FFFFFF";

    /**
     * Alpha values run from 0 to 1. When idBackgroundAlpha is below 1, buildCaptureConfig folds it
     * into the background color string as a hex alpha byte.
     */
    private float backButtonAlpha = 1.0f;
    private float textLabelAlpha = 1.0f;
    private float idOutlineAlpha = 1.0f;
    private float detectedIdOutlineAlpha = 1.0f;
    private float idOutsideOutlineAlpha = 1.0f;
    private float headerTextAlpha = 1.0f;
    private float idBackgroundAlpha = 1.0f;

    private String typefaceType = "DEFAULT";
    private String headerTypefaceType = "DEFAULT";

    private int typefaceStyle = Typeface.NORMAL;
    private int headerTypefaceStyle = Typeface.NORMAL;

    /**
     * Sizes are kept as strings. A blank value keeps the layout's own size; any other value goes
     * through Float.valueOf in setupViews.
     */
    private String textLabelSize = "";
    private String headerTextSize = "";

    private boolean labelShadowEnabled = true;
    /**
     * Copied into captureConfig.disableRectDrawing. It stays true unless the bundle overrides it.
     */
    private boolean rectDrawingDisabled=true;


    private TextView centerHintView;
    private TextView headerView;
    /**
     * Shows the raw MRZ string, and only when SDK debugging is enabled.
     */
    private TextView debugDataView;
    /**
     * Container for the center hint. updateHintText hides it whenever the shown text is blank.
     */
    private LinearLayout hintLayout;

    /**
     * Filled by loadLabels from SDK label overrides, falling back to string resources.
     */
    private String moveCloserHint;
    private String moveAwayHint;
    private String tooMuchGlareHint;
    private String alignBarcodeHint;
    private String alignDocumentHint;
    private String pageTitle;
    private String successMessage;

    /**
     * Number of level MRZ frames after which the best MRZ map found so far is sent even if it
     * never validated.
     */
    private int maxMrzScanCount=15;

    /**
     * Number of barcode callbacks after which an empty result switches the screen into
     * barcode-only mode.
     */
    private int maxBarcodeScans=15;

    private int maxMrzBarcodeScans=15;

    /**
     * A frame in plain capture mode must have a quality score above this value to be sent at once.
     * Passports lower it by 100, so the default of 700 becomes 600.
     */
    private int laplaceFocusThreshold = 700;

    /**
     * Passed with 250 to FaceImageAnalyzer.computeImageMetrics on every frame; a frame that fails
     * isOverThreshold shows the glare hint instead of being checked further.
     */
    private int saturationThreshold = 5;

    /**
     * Formats debug values to at most two decimals, so 12.3456 is shown as 12.35.
     */
    private DecimalFormat debugFormat = new DecimalFormat("#.##");


    /**
     * Barcode template from GenerateXsltTask. When it is non-null, buildCaptureConfig turns on
     * barcode scanning, either alone or together with MRZ.
     */
    private XsltFormat barcodeXsltFormat;
    private OCRLayoutDefs mrzLayout;

    /**
     * The tasks are kept so a new extraction is not started while the previous one is still
     * running or processing; frames that arrive meanwhile are simply not scanned.
     */
    private MrzExtractTask mrzTask;
    private BarcodeExtractTask barcodeTask;

    /**
     * The image sent in barcode-only mode. It is taken from bestFrameHolder when that mode begins,
     * because the barcode band crop is only used for scanning.
     */
    private Bitmap lastBitmap;

    /**
     * Target capture dimensions used for the preview aspect ratio.
     */
    private int targetWidth = 1170;
    private int targetHeight = 800;


    /**
     * Ten-second fallback for barcode-only mode. It is cancelled in onPause and when a barcode
     * arrives.
     */
    private Timer barcodeTimer;
    private Timer timeoutTimer;


    /**
     * Receives each frame that passes the checks together with its quality score; getFrame
     * supplies the fallback image whenever a scan limit is reached.
     */
    private BestFrameHolder bestFrameHolder = new BestFrameHolder();

    private String idType;
    private String countryId;
    private String stateId;
    /**
     * snippetMode is set in setupViews from imageType. snippetCaptureEnabled is set later on the
     * UI thread, and that later flag is the one onDetection checks.
     */
    private boolean snippetMode = false;
    private boolean snippetCaptureEnabled;

    /**
     * Counts low-confidence frames while the real-ID check is on. It is reset to zero whenever a
     * frame passes the confidence, size and quality gate.
     */
    private int frameCounter;

    /**
     * Set by the capture button. The next snippet-mode frame is then cropped and sent.
     */
    private boolean manualCaptureRequested;

    private int captureButtonDelaySeconds = 60;
    private ImageButton captureButton;

    private boolean captureEnabled = true;

    private ImageButton exitButton;
    private OCRLayoutDefs textLayout;
    private TextExtractionTask textTask;
    /**
     * Counts plain-mode frames whose quality score was too low. When it reaches TEXT_MAX_FRAMES,
     * the best frame held is sent instead.
     */
    int textFrameCount;
    private static final int TEXT_MAX_FRAMES = 15;
    /**
     * Counts barcode tasks started from runTextRecognition. Starts are allowed while the count is
     * at most maxBarcodeScans, so with 15 there can be 16 tasks, counting from 0 through 15.
     */
    int barcodeRequestCount;
    /**
     * Counts barcode callbacks. Once it reaches maxBarcodeScans, the next empty result switches
     * the screen to barcode-only mode.
     */
    int frameCallbackCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigns itself to the inherited detectionListener field so camera frames reach
        // onDetection.
        super.onCreate(null);
        detectionListener = this;
        // Starts the clock whose elapsed reading becomes operationTime in the metadata and in the
        // event records.
        SdkXmlUtils.startTimer();
        // Extras must be loaded first: loadLabels needs imageType, buildCaptureConfig needs the
        // colors and document ids, and setupViews needs the pageTitle chosen by loadLabels.
        loadIntentExtras();
        loadLabels();
        captureConfig = buildCaptureConfig();
        setupViews();
    }


    @Override
    public synchronized void onPause() {
        super.onPause();
        try {
            if (barcodeTimer != null) {
                barcodeTimer.cancel();

            }
        } catch (Exception e) {
            Logger2.logError(TAG, "IDCaptureModelActivity.onPause barcodeExtractionTimer : " + e);
        }

        try {
            if (timeoutTimer != null)
                timeoutTimer.cancel();
        } catch (Exception e) {
            Logger2.logError(TAG, "IDCaptureModelActivity.onPause myTimer : " + e);
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        // A Timer cannot be rescheduled after cancel, so startBarcodeTimer builds a new one. This
        // happens only if a timer existed before, the screen is still in barcode-only mode and
        // nothing has been sent, and the ten seconds start over.
        if (barcodeTimer != null && captureConfig != null && captureConfig.barcodeOnlyMode && !resultSent) {
            startBarcodeTimer();
        }
    }

    /**
     * Schedules one run after 10000 ms that sends lastBitmap with empty barcode data and
     * isAutoCapture set to Y. It runs on the Timer's own thread; the lock and resultSent in
     * sendCaptureResult keep it from sending a second result after a barcode has already been
     * sent.
     */
    private void startBarcodeTimer() {
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                Log.d("BARCODE", "BARCODE timer ends");
                imageConfigJson = buildMetaJson("Y", String.valueOf(SdkXmlUtils.getElapsedMillis()));
                sendCaptureResult(lastBitmap, "", "", "");
            }
        };
        barcodeTimer = new Timer();
        barcodeTimer.schedule(updateTask, 10000);
    }


    /**
     * Each option falls back to the field's current value when its key is missing, so the defaults
     * declared above apply.
     */
    private void loadIntentExtras(){
        skipProcessingBundle = getIntent().getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE");
        imageType = skipProcessingBundle.getString( SdkConfig.processedImageTypesKey );
        targetWidth=skipProcessingBundle.getInt( SdkConfig.highResImgHeightKey, targetWidth );
        targetHeight=skipProcessingBundle.getInt( SdkConfig.highResImgWidthKey, targetHeight );
        backButtonColor = skipProcessingBundle.getString( "BACK_BUTTON_COLOR", backButtonColor );
        backButtonAlpha = skipProcessingBundle.getFloat( "BACK_BUTTON_COLOR_ALPHA", backButtonAlpha );
        idOutlineColor = skipProcessingBundle.getString( "ID_OUTLINE_COLOR", idOutlineColor );
        idOutlineAlpha = skipProcessingBundle.getFloat( "ID_OUTLINE_ALPHA", idOutlineAlpha );
        idOutsideOutlineColor = skipProcessingBundle.getString( "ID_OUTSIDE_OUTLINE_COLOR", idOutsideOutlineColor );
        idOutsideOutlineAlpha = skipProcessingBundle.getFloat( "ID_OUTSIDE_OUTLINE_ALPHA", idOutsideOutlineAlpha );
        detectedIdOutlineColor = skipProcessingBundle.getString( "DETECTED_ID_OUTLINE_COLOR", detectedIdOutlineColor );
        detectedIdOutlineAlpha = skipProcessingBundle.getFloat( "DETECTED_ID_OUTLINE_ALPHA", detectedIdOutlineAlpha );
        typefaceType = skipProcessingBundle.getString( "TYPEFACE_TYPE", typefaceType );
        typefaceStyle = skipProcessingBundle.getInt( "TYPEFACE_STYLE", typefaceStyle );
        textLabelSize = skipProcessingBundle.getString( "TEXT_LABEL_SIZE", textLabelSize );
        textLabelColor = skipProcessingBundle.getString( "TEXT_LABEL_COLOR", textLabelColor );
        textLabelAlpha = skipProcessingBundle.getFloat( "TEXT_LABEL_ALPHA", textLabelAlpha );
        labelShadowEnabled = skipProcessingBundle.getBoolean( "labelShadeEnable", labelShadowEnabled );
        headerTypefaceType = skipProcessingBundle.getString( "HEADER_TYPEFACE_TYPE", headerTypefaceType );
        headerTypefaceStyle = skipProcessingBundle.getInt( "HEADER_TYPEFACE_STYLE", headerTypefaceStyle );
        headerTextSize = skipProcessingBundle.getString( "HEADER_TEXT_LABEL_SIZE", headerTextSize );
        headerTextAlpha = skipProcessingBundle.getFloat( "HEADER_TEXT_LABEL_ALPHA", headerTextAlpha );
        headerTextColor = skipProcessingBundle.getString( "HEADER_TEXT_LABEL_COLOR", headerTextColor );
        idBackgroundColor = skipProcessingBundle.getString("id_capture_background_color", idBackgroundColor);
        idBackgroundAlpha = skipProcessingBundle.getFloat("id_capture_background_color_alpha", idBackgroundAlpha);

        // Document identifiers that buildCaptureConfig uses to look up the barcode, MRZ and text
        // templates.
        countryId = skipProcessingBundle.getString( "country_id", countryId );
        stateId = skipProcessingBundle.getString( "state_id", stateId );
        idType = skipProcessingBundle.getString( "id_type", idType );

        // Scan limits and quality thresholds that can be overridden per launch from the bundle.
        maxMrzScanCount=skipProcessingBundle.getInt( "maxMRZScanCount", maxMrzScanCount );
        maxBarcodeScans=skipProcessingBundle.getInt( "maxBarcodeScan", maxBarcodeScans );
        maxMrzBarcodeScans=skipProcessingBundle.getInt( "maxMRZBarcodeScanCount", maxMrzBarcodeScans );

        laplaceFocusThreshold=skipProcessingBundle.getInt( "laplaceFocusScore", laplaceFocusThreshold );
        saturationThreshold=skipProcessingBundle.getInt( "idSaturationScore", saturationThreshold );
        rectDrawingDisabled=skipProcessingBundle.getBoolean( "idDisableRectDrawing", rectDrawingDisabled);
        Log.d("","");
    }

    private void setupViews() {
        // capturedBitmap is a static field shared with the preview flow. The bitmap left in it
        // from an earlier capture is recycled here to free its pixels before a new capture
        // replaces it.
        if (null != SkipImageProcessingActivity.capturedBitmap && !SkipImageProcessingActivity.capturedBitmap.isRecycled()) {
            SkipImageProcessingActivity.capturedBitmap.recycle();
        }
        exitButton = findViewById(R.id.exit_img_button);
        exitButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        exitButton.setColorFilter(parseColor(backButtonColor));
        exitButton.setAlpha(backButtonAlpha);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds an event record with the elapsed time and the current timestamp and saves
                // it, then reports IMAGE_NOT_CAPTURED through onCaptureError, which also finishes
                // the screen. The back key comes through this same path.
                JSONObject eventRecord = KinesisFirehose.getEventRecordJson("", "ID Capture", KinesisFirehose.convertImageTypeFieldName(imageType),
                        "Image", KinesisFirehose.getIdCaptureEventCount(imageType), String.valueOf(SdkXmlUtils.getElapsedMillis()), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
                KinesisFirehose.getInstance(IDCaptureModelActivity.this).saveKinesisRecords(IDCaptureModelActivity.this, eventRecord);
                onCaptureError(ResponseStatusCode.IMAGE_NOT_CAPTURED);
            }
        });

        captureButton = findViewById(R.id.capture_img_btn);
        captureButton.setColorFilter(Color.DKGRAY);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the button after a tap so it works once; onDetection crops and sends the
                // next frame.
                captureButton.setVisibility(View.GONE);
                manualCaptureRequested = true;
            }
        });


        // Only snippet capture gets the manual button; enableSnippetCapture sets the enabling flag
        // on the UI thread.
        if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
            snippetMode = true;
        }
        if (snippetMode) {
            enableSnippetCapture();
        }

        centerHintView = findViewById(R.id.hint_message_center);
        Typeface font = FontUtils.getTypeface(typefaceType);
        centerHintView.setTypeface(font, typefaceStyle);
        // A non-blank size string is applied as a float, for example "18" gives 18.
        if (!SdkUtils.isBlank(textLabelSize)) {
            centerHintView.setTextSize(Float.valueOf(textLabelSize));
        }

        debugDataView = findViewById(R.id.debug_data_txtview);

        hintLayout = findViewById(R.id.hint_message_layout);

        headerView = findViewById(R.id.header_message);
        headerView.setText(pageTitle);

        Typeface headerFont = FontUtils.getTypeface(headerTypefaceType);
        headerView.setTypeface(headerFont, headerTypefaceStyle);
        headerView.setTextColor(parseColor(headerTextColor));
        headerView.setAlpha(headerTextAlpha);
        if (!SdkUtils.isBlank(headerTextSize)) {
            headerView.setTextSize(Float.valueOf(headerTextSize));
        }

        // A zero radius removes the shadow from both text views; otherwise the layout's shadow
        // stays.
        if (!labelShadowEnabled) {
            centerHintView.setShadowLayer(0f, 0f, 0f, 0);
            headerView.setShadowLayer(0f, 0f, 0f, 0);
        }
    }

    @Override
    public void onDetection(List<DetectionResult> items, long currentTimestamp, Bitmap bitmap, Bitmap grayBitmap) {
        // Snippet mode skips every detection check. Frames are discarded until the button has been
        // tapped.
        if (snippetCaptureEnabled) {
            updateHintText("", "", true);
            if (manualCaptureRequested) {
                // The frame is rotated 90 degrees before cropping because guideRect is expressed
                // in the rotated space. With a rotated frame of 720x1280 and guideRect (0.05,
                // 0.25, 0.95, 0.75), the crop starts at (36, 320) and is 648 by 640.
                Bitmap bitmap1 = ImageUtils.rotateBitmap(bitmap, 90);
                int width = bitmap1.getWidth();
                int height = bitmap1.getHeight();
                Bitmap croppedBitmap = Bitmap.createBitmap(bitmap1, (int) (width * captureConfig.guideRect.left), (int) (height * captureConfig.guideRect.top), (int) (width * (captureConfig.guideRect.right - captureConfig.guideRect.left)), (int) (height * (captureConfig.guideRect.bottom - captureConfig.guideRect.top)));
                // N marks this as a manual capture in the metadata; automatic paths pass Y.
                imageConfigJson = buildMetaJson("N", String.valueOf(SdkXmlUtils.getElapsedMillis()));

                sendCaptureResult(croppedBitmap, "", "", "");
            }
        } else {
            String hintMessage = "";
            String debugMessage = "";
            boolean showHintMessage = true;
            // Barcode-only mode is entered from onResult after repeated empty scans. Only the
            // barcode band is scanned, and sending is left to onResult or to the timer.
            if (captureConfig.barcodeOnlyMode) {
                Bitmap bitmap1 = ImageUtils.rotateBitmap(bitmap, 90);
                int width = bitmap1.getWidth();
                int height = bitmap1.getHeight();

                if (captureConfig.barcodeOnlyMode) {
                    // With barcodeRect (0.05, 0.4, 0.95, 0.6) on a rotated frame of 720x1280, the
                    // crop starts at (36, 512) and is 648 by 256.
                    Bitmap newBitmap = Bitmap.createBitmap(bitmap1, (int) (width * captureConfig.barcodeRect.left), (int) (height * captureConfig.barcodeRect.top), (int) (width * (captureConfig.barcodeRect.right - captureConfig.barcodeRect.left)), (int) (height * (captureConfig.barcodeRect.bottom - captureConfig.barcodeRect.top)));
                    if (SdkUtils.isBlank(hintMessage)) {
                        hintMessage = alignDocumentHint;

                    }
                    showHintMessage = true;

                    updateHintText(hintMessage, debugMessage, showHintMessage);
                    // At most one barcode task runs at a time; frames that arrive while it runs
                    // are not scanned.
                    if (barcodeTask != null && barcodeTask.running) {
                        Log.d("BARCODE", "##### BARCODE ONLY #####  task already running");

                    } else {
                        barcodeTask = new BarcodeExtractTask(IDCaptureModelActivity.this, newBitmap, barcodeXsltFormat, 4);
                        barcodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        Log.d("BARCODE", "##### BARCODE ONLY #####  start barcode extraction");
                    }
                }

            } else {
                // A fresh analyzer measures brightness on the gray frame. It is also passed to the
                // text and MRZ steps so they can show the same debug values.
                FaceImageAnalyzer faceImageAnalyzer = new FaceImageAnalyzer();
                faceImageAnalyzer.computeImageMetrics(grayBitmap, 250, saturationThreshold);
                if (faceImageAnalyzer.isOverThreshold) {
                    for (int i = 0; i < items.size(); i++) {
                        DetectionResult item = items.get(i);
                        if (item.getLocation() != null) {
                            RectF rect = item.getLocation();
                            if (rect != null) {
                                int x = (int) rect.left;
                                int y = (int) rect.top;
                                int rectWidth = (int) (rect.right - rect.left);
                                int rectHeight = (int) (rect.bottom - rect.top);

                                // A size ratio below 0.8 asks the user to move closer, and one
                                // above 1.05 asks them to move away. A later align hint keeps this
                                // message because the align hint is only set when the hint is
                                // blank.
                                if(item.getSizeRatio() < 0.8f) {
                                    hintMessage = moveCloserHint;
                                    showHintMessage = true;
                                } else if (item.getSizeRatio().floatValue() > 1.05) {
                                    hintMessage = moveAwayHint;
                                    showHintMessage = true;
                                }

                                // A frame is captured only with confidence of at least 0.9, a size
                                // ratio from 0.8 to 1.05, and a quality score above 250.
                                float DETECT_THRESHOLD = 0.9f;
                                int area_threshold = 250;
                                int laplaceFocusScore = laplaceFocusThreshold;
                                if (captureConfig.scanPassport) {
                                    laplaceFocusScore -= 100;
                                }

                                // Without the real-ID check, a low-confidence frame only asks for
                                // alignment. With the check on, low-confidence frames are counted
                                // toward the timeout.
                                if (item.getConfidence() < DETECT_THRESHOLD) {
                                    if(!realIdCheckEnabled) {
                                        if (SdkUtils.isBlank(hintMessage)) {
                                            hintMessage = alignDocumentHint;

                                        }
                                        showHintMessage = true;
                                    } else {
                                        // The counter climbs from 0 to 16. The next low-confidence
                                        // frame after that, without a passing frame in between,
                                        // ends the capture with REAL_ID_NOT_DETECTED and a null
                                        // image.
                                        if (frameCounter <= 15) {
                                            frameCounter++;
                                            Log.d("INFERENCE", "FRAME COUNT::: " + frameCounter);
                                        } else {
                                            hintMessage = "";
                                            showHintMessage = false;
                                            if (ImageProcessingSDK.isEnableDebug()) {
                                                debugMessage = "Mean: " + debugFormat.format(faceImageAnalyzer.meanBrightness)
                                                        + "\nAbove: " + debugFormat.format(faceImageAnalyzer.brightPercent)
                                                        + "\nThresh: " + debugFormat.format(faceImageAnalyzer.exposureScore);
                                            }
                                            updateHintText(hintMessage, debugMessage, showHintMessage);
                                            if (!resultSent) {
                                                resultSent = true;
                                                launchPreviewScreen(null, "", "", "", ResponseStatusCode.REAL_ID_NOT_DETECTED);
                                            }
                                        }
                                        // Even while counting, a box that sits outside the widened
                                        // guide or is too narrow still shows the align hint.
                                        if (!isIdInsideFrame(bitmap, x, y, rectWidth, rectHeight)) {
                                            hintMessage = alignDocumentHint;
                                            showHintMessage = true;
                                        }
                                    }

                                }

                                else if (item.getConfidence() >= DETECT_THRESHOLD) {
                                    if (item.getConfidence() >= DETECT_THRESHOLD && item.getSizeRatio() >= 0.8f &&  item.getSizeRatio().floatValue() <=1.05 && item.getQualityScore() > area_threshold) {
                                        int imageWidth = bitmap.getWidth();
                                        int imageHeight = bitmap.getHeight();
                                        // The box is clipped to the frame. For example, with a
                                        // frame 640 wide, x = 500 and a width of 200, the width
                                        // becomes 140. The start must then be strictly above 0, so
                                        // a box touching the top or left edge is rejected.
                                        int croppedStartX = Math.max(0, x);
                                        int croppedStartY = Math.max(0, y);
                                        int croppedRectWidth = imageWidth >= croppedStartX + rectWidth ? rectWidth : imageWidth - croppedStartX;
                                        int croppedRectHeight = imageHeight >= croppedStartY + rectHeight ? rectHeight : imageHeight - croppedStartY;
                                        if (croppedStartX > 0 && croppedStartY > 0 && croppedRectWidth > 0 && croppedRectHeight > 0
                                                && imageWidth >= croppedStartX + croppedRectWidth && imageHeight >= croppedStartY + croppedRectHeight) {
                                            boolean positionOk = true;
                                            boolean sizeOk = true;
                                            if (captureConfig != null && captureConfig.guideRect != null) {
                                                RectF cropRect = captureConfig.guideRect;
                                                // guideRect is in rotated coordinates, so it is
                                                // mapped back into frame coordinates. The widened
                                                // copy gives a margin of 0.03 across and 0.05 along
                                                // the guide before rotation.
                                                RectF idRect = rotateRect(cropRect);
                                                RectF idRectPx = new RectF(imageWidth * idRect.left, imageHeight * idRect.top, imageWidth * idRect.right, imageHeight * idRect.bottom);
                                                RectF expandedIdRect = expandRect(cropRect, 0.03f, 0.05f, 0.03f, 0.05f);
                                                RectF expandedRotatedIdRect = rotateRect(expandedIdRect);
                                                RectF idRectPx2 = new RectF(imageWidth * expandedRotatedIdRect.left, imageHeight * expandedRotatedIdRect.top, imageWidth * expandedRotatedIdRect.right, imageHeight * expandedRotatedIdRect.bottom);

                                                RectF faceRectPx = new RectF(croppedStartX, croppedStartY, croppedStartX + croppedRectWidth, croppedStartY + croppedRectHeight);

                                                // The box must lie inside the widened guide, and its
                                                // width must exceed 80 percent of the plain guide's
                                                // width. With a guide 320 px wide, the box must be
                                                // over 256 px.
                                                positionOk = idRectPx2.contains(faceRectPx);
                                                float faceHeightPct = faceRectPx.width() / idRectPx.width() * 100f;
                                                sizeOk = faceHeightPct > 80f;
                                                Log.d("ID", "ID height % :" + faceHeightPct);
                                            }
                                            if (!positionOk || !sizeOk) {
                                                if (SdkUtils.isBlank(hintMessage)) {
                                                    hintMessage = alignDocumentHint;

                                                }
                                                showHintMessage = true;

                                            } else {
                                                // The clipped box is cut out and rotated 90 degrees,
                                                // so later steps and the sent image are in the
                                                // rotated orientation.
                                                Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, croppedStartX, croppedStartY, croppedRectWidth, croppedRectHeight);
                                                Bitmap newBitmap = ImageUtils.rotateBitmap(croppedBitmap, 90);
                                                showHintMessage = false;
                                                bestFrameHolder.update(item.getQualityScore().floatValue(), newBitmap);
                                                // Barcode mode and plain or text mode all go through
                                                // text recognition, which checks the text angle
                                                // first. The MRZ modes go straight to an MRZ task,
                                                // which checks the angle itself.
                                                if(captureConfig.scanBarcode) {
                                                    runTextRecognition(newBitmap, item, laplaceFocusScore, faceImageAnalyzer);
                                                } else if (!captureConfig.scanPassport && !captureConfig.scanNid && !captureConfig.scanMrzBarcode) {

                                                    if(captureConfig.scanText) {
                                                        runTextRecognition(newBitmap, item, laplaceFocusScore, faceImageAnalyzer);
                                                    }
                                                    else {
                                                        runTextRecognition(newBitmap, item, laplaceFocusScore, faceImageAnalyzer);
                                                    }
                                                } else {
                                                    // Only one MRZ task at a time; its result arrives in
                                                    // onMrzFrameProcessed.
                                                    if (mrzTask != null && mrzTask.processing) {
                                                        Log.d("MRZ", "##### MRZ #####  task already running");

                                                    } else {
                                                        mrzTask = new MrzExtractTask(IDCaptureModelActivity.this, newBitmap, mrzLayout, captureConfig, faceImageAnalyzer);
                                                        mrzTask.recognize();
                                                        Log.d("MRZ", "##### MRZ #####  start mrz extraction");
                                                    }
                                                }
                                            }
                                        } else {
                                            showHintMessage = true;
                                        }
                                        // A frame that passes the gate resets the real-ID counter,
                                        // even if its crop is then rejected for position or size.
                                        frameCounter = 0;
                                    } else {
                                        if (SdkUtils.isBlank(hintMessage)) {
                                            hintMessage = alignDocumentHint;

                                        }
                                        showHintMessage = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A frame that fails the brightness check is not examined further; the glare
                    // hint is shown and nothing is captured.
                    hintMessage = tooMuchGlareHint;
                    showHintMessage = true;

                }
                if (ImageProcessingSDK.isEnableDebug()) {
                    debugMessage = "Mean: " + debugFormat.format(faceImageAnalyzer.meanBrightness)
                            + "\nAbove: " + debugFormat.format(faceImageAnalyzer.brightPercent)
                            + "\nThresh: " + debugFormat.format(faceImageAnalyzer.exposureScore);
                }
            }
            // The snippet branch updates the hint itself, so this call covers barcode-only and
            // normal frames.
            updateHintText(hintMessage, debugMessage, showHintMessage);
        }
    }

    @Override
    public void onPreviewConfigured(Size previewSize, int deviceRotation, RectF rectOnScreen) {
        int width = previewSize.getWidth();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        float offset = 0.02f;
        if(ImageProcessingSDK.isEnableDebug()) {
            offset = 0.2f;
        }
        params.topMargin = (int) (width * (captureConfig.guideRect.top + offset));
        params.leftMargin = 10;
        params.rightMargin = 10;

        hintLayout.setLayoutParams(params);
    }

    /**
     * Maps a normalized rectangle by sending each point (x, y) to (y, 1 − x). For example, (0.05,
     * 0.25, 0.95, 0.75) becomes (0.25, 0.05, 0.75, 0.95).
     */
    private RectF rotateRect(RectF rectF) {
        float newLeft = rectF.top;
        float newTop = 1 - (rectF.left + rectF.width());
        float newRight = rectF.top + rectF.height();
        float newBottom = newTop + rectF.width();
        return new RectF(newLeft, newTop, newRight, newBottom);
    }

    /**
     * Widens each side by the given fraction and clamps the result to the range 0 to 1. For
     * example, (0.05, 0.25, 0.95, 0.75) widened by 0.03 and 0.05 becomes (0.02, 0.20, 0.98, 0.80).
     */
    private RectF expandRect(RectF rect, float left, float top, float right, float bottom ) {
        float newLeft = rect.left - left > 0 ? rect.left - left : 0;
        float newTop = rect.top - top > 0 ? rect.top - top : 0;
        float newRight = Math.min(rect.right + right, 1.0f);
        float newBottom = Math.min(rect.bottom + bottom, 1.0f);
        return new RectF(newLeft, newTop, newRight, newBottom);
    }

    @Override
    public void onResult(Bitmap bitmap, String barcodeData) {
        // Every callback is counted, including those with data, so the switch to barcode-only mode
        // depends on the total number of scans received.
        frameCallbackCount++;
        if (captureConfig.barcodeOnlyMode) {
            if (!SdkUtils.isBlank(barcodeData)) {
                try {
                    // Stops the ten-second fallback; any exception from cancel is ignored so the
                    // result still goes out.
                    barcodeTimer.cancel();
                } catch (Exception e) {

                }
                imageConfigJson = buildMetaJson("Y", String.valueOf(SdkXmlUtils.getElapsedMillis()));
                // In barcode-only mode the image sent is the stored best frame, not the band crop
                // that was scanned.
                sendCaptureResult(lastBitmap, barcodeData, "", "");

            }
        } else {
            if (!SdkUtils.isBlank(barcodeData)) {
                imageConfigJson = buildMetaJson("Y", String.valueOf(SdkXmlUtils.getElapsedMillis()));
                sendCaptureResult(bitmap, barcodeData, "", "");
                Log.d("BARCODE", "##### BARCODE #####  send image and barcode data");
            } else {
                // After maxBarcodeScans callbacks with no data, scanning switches to a band across
                // the middle of the frame. The best frame is kept for sending, and the timer sends
                // that frame after ten seconds if no barcode turns up.
                if (frameCallbackCount >= maxBarcodeScans) {
                    Log.d("BARCODE", "##### BARCODE #####  barcode extraction count reached");
                    captureConfig.barcodeOnlyMode = true;
                    captureConfig.barcodeRect = new RectF(0.05f, 0.4f, 0.95f, 0.6f);
                    lastBitmap = bestFrameHolder.getFrame();
                    captureConfig.hintText = alignBarcodeHint;
                    try {
                        startBarcodeTimer();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    int mrzFrameCount;
    Map<String, String> mrzResult;

    @Override
    public void onMrzFrameProcessed(Bitmap bitmap, Map<String, String> mrzData, double angle, FaceImageAnalyzer faceImageAnalyzer) {
        String hintMessage = "";
        String debugMessage = "";
        boolean showHintMessage = true;

        // Only frames within 5 degrees of level, below 5 or above 355, count toward the MRZ
        // result; tilted frames show the align hint.
        if (angle < 5 || angle > 355) {
            showHintMessage = false;
            mrzFrameCount++;
            JSONObject imageDataJson = new JSONObject();
            if (mrzData != null && mrzData.size() > 0) {
                Log.d(TAG, "onMRZFrameProcessed   count size: " + mrzData.size());
                if (ImageProcessingSDK.isEnableDebug()) {
                    String mrzString = mrzData.get("MRZData");
                    if (!SdkUtils.isBlank(mrzString)) {
                        showDebugData(mrzString);
                    }
                }
                // Keeps the MRZ map with the most entries. A tie goes to the newer map, and an
                // empty or null map never replaces a stored one.
                if (mrzResult == null) {
                    mrzResult = mrzData;
                } else if (mrzData.size() >= mrzResult.size()) {
                    mrzResult = mrzData;
                }
            }
            boolean mrzValid = false;
            try {
                if (mrzResult != null && !mrzResult.isEmpty()) {
                    // MRZValid counts as valid when its value is Y in any case.
                    if (mrzResult.containsKey("MRZValid")) {
                        String mrzValidValue = mrzResult.get("MRZValid");
                        mrzValid = "Y".equalsIgnoreCase(mrzValidValue);
                    }
                }
                // Each key gets the suffix _MRZ, so MRZData becomes MRZData_MRZ. If no map was
                // ever stored when the limit is reached, size() fails inside the try, the catch
                // only logs, and the result is sent with an empty object.
                if (mrzValid || mrzFrameCount >= maxMrzScanCount) {
                    Log.d(TAG, "onMRZFrameProcessed   count final: " + mrzResult.size());
                    JSONObject infoJson = new JSONObject();
                    Set<String> keys = mrzResult.keySet();
                    for (String key : keys) {
                        String value = mrzResult.get(key);
                        infoJson.put(key + "_MRZ", value);
                    }
                    imageDataJson.put("IDData", infoJson);

                } else {
                    Log.d(TAG, "onMRZFrameProcessed   count: " + mrzFrameCount);
                }
            } catch (Exception e) {
                Log.d(TAG, "onMRZFrameProcessed   count: " + mrzFrameCount);

            }
            if (mrzValid || mrzFrameCount >= maxMrzScanCount) {

                String infoDataJSON = imageDataJson.toString();
                // XML entities in the JSON text are decoded before sending.
                infoDataJSON = StringEscapeUtils.unescapeXml(infoDataJSON);
                if (captureConfig.scanMrzBarcode) {
                    // barcode and MRZ mode: the barcode of the same image joins the MRZ fields
                    infoDataJSON = GenerateXsltTask.getBarcodeMRZData(GenerateXsltTask.scanAndReturnBarcodeData(bitmap, barcodeXsltFormat), infoDataJSON);
                }
                imageConfigJson = buildMetaJson("Y", String.valueOf(SdkXmlUtils.getElapsedMillis()));
                // A valid MRZ sends the current frame. Reaching the frame limit sends the best
                // frame held, with whatever MRZ fields were gathered.
                if (mrzValid) {
                    // The MRZ JSON travels in the mrzData slot and reaches the preview as
                    // MRZ_RESULT.
                    sendCaptureResult(bitmap, "", infoDataJSON, "");
                } else {
                    sendCaptureResult(bestFrameHolder.getFrame(), "", infoDataJSON, "");
                }
            }

        } else {
            showHintMessage = true;
            if (SdkUtils.isBlank(hintMessage)) {
                hintMessage = alignDocumentHint;
            }
        }

        if (ImageProcessingSDK.isEnableDebug()) {
            debugMessage = "Mean: " + debugFormat.format(faceImageAnalyzer.meanBrightness)
                    + "\nAbove: " + debugFormat.format(faceImageAnalyzer.brightPercent)
                    + "\nThresh: " + debugFormat.format(faceImageAnalyzer.exposureScore)
                    + "\nAngle: " + debugFormat.format(angle);
        }

        updateHintText(hintMessage, debugMessage, showHintMessage);
    }

    @Override
    public void onParsed(Bitmap bitmap, Map<String, String> infoMap) {
        // Copies every extracted field under IDData and sends it in the infoDataJSON slot, which
        // the preview receives as TEXT_RESULT. A JSON failure is printed, and the result is still
        // sent.
        JSONObject resultJson = new JSONObject();
        JSONObject infoJson = new JSONObject();
        try {
            Set<String> keys = infoMap.keySet();
            for (String key : keys) {
                infoJson.put(key, infoMap.get(key));
            }

            resultJson.put("IDData", infoJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        imageConfigJson = buildMetaJson("Y", String.valueOf(SdkXmlUtils.getElapsedMillis()));

        sendCaptureResult(bitmap, "", "", resultJson.toString());
    }

    /**
     * Synchronized with resultSent so that frames, the timer thread and task callbacks that finish
     * close together send only once. UI changes are posted to the main thread.
     */
    private synchronized void sendCaptureResult(Bitmap bitmap, String barcodeData, String mrzData, String infoDataJSON) {
        if (!resultSent) {
            resultSent = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GenerateXsltTask.barcodeScanErrorMessage(captureConfig.scanBarcode, barcodeData);
                    GenerateXsltTask.mrzScanErrorMessage(captureConfig.scanPassport || captureConfig.scanNid, mrzData);
                    // Barcode-only mode hides the hint; other modes show the success message on
                    // the success background.
                    if (captureConfig.barcodeOnlyMode) {
                        hintLayout.setVisibility(View.GONE);
                    } else {
                        hintLayout.setVisibility(View.VISIBLE);
                        centerHintView.setText(successMessage);
                        hintLayout.setBackground(getDrawable(R.drawable.background_success_message_style));
                    }
                }
            });
            // The image is encoded through bitmapToBase64Limited at ImageUtils.maxLevel and
            // decoded again, and the decoded copy is what goes forward.
            Bitmap newBitmap = ImageUtils.base64ToBitmap(ImageUtils.bitmapToBase64Limited(IDCaptureModelActivity.this, bitmap, ImageUtils.maxLevel));
            launchPreviewScreen(newBitmap, barcodeData, mrzData, infoDataJSON, ResponseStatusCode.SUCCESS);
        }
    }

    /**
     * Records an event, then opens the next screen and finishes this one. Snippet captures go to
     * SnippetCaptureActivity with the image stored through FormData; all other captures place the
     * image in the static capturedBitmap for ImagePreviewActivity.
     */
    private void launchPreviewScreen(Bitmap newBitmap, String barcodeData, String mrzData, String infoDataJSON, ResponseStatusCode statusCode) {
        JSONObject eventRecord = KinesisFirehose.getEventRecordJson("", "ID Capture", KinesisFirehose.convertImageTypeFieldName(imageType),
                "Image", "Camera", String.valueOf(SdkXmlUtils.getElapsedMillis()), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));

        KinesisFirehose.getInstance(IDCaptureModelActivity.this).saveKinesisRecords(IDCaptureModelActivity.this, eventRecord);
        // Snippet capture always arrives with an image; the real-ID timeout, the only caller
        // passing null, is not reached in snippet mode.
        if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
            FormData.setProductId(ImageUtils.removeNewlines(ImageUtils.bitmapToBase64(newBitmap)));
            ImageProcessingSDK.getInstance().clearSnippetData();
            Intent intent = new Intent(IDCaptureModelActivity.this, SnippetCaptureActivity.class);
            intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", skipProcessingBundle);
            startActivity(intent);
            finish();
        } else {
            SkipImageProcessingActivity.capturedBitmap = newBitmap;
            Intent i = new Intent(IDCaptureModelActivity.this, ImagePreviewActivity.class);
            i.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", skipProcessingBundle);
            // The extras tell the preview which scans were requested and what each one returned,
            // along with its error text.
            i.putExtra("IMAGE_CONFIG_DATA", imageConfigJson.toString());

            i.putExtra("BARCODE_ERROR_MESSAGE", GenerateXsltTask.barcodeScanErrorMessage(captureConfig.scanBarcode, barcodeData));
            i.putExtra("MRZ_ERROR_MESSAGE", GenerateXsltTask.mrzScanErrorMessage(captureConfig.scanPassport || captureConfig.scanNid, mrzData));
            i.putExtra("SCAN_BARCODE_DATA", captureConfig.scanBarcode);
            i.putExtra("SCAN_MRZ_DATA", captureConfig.scanPassport || captureConfig.scanNid);

            i.putExtra("SCAN_BARCODE_MRZ_DATA", captureConfig.scanMrzBarcode);
            i.putExtra("SCAN_TEXT_COMPONENT_DATA", captureConfig.scanText);

            i.putExtra("BARCODE_RESULT", barcodeData);
            i.putExtra("MRZ_RESULT", mrzData);
            i.putExtra("TEXT_RESULT", infoDataJSON);
            i.putExtra("RESPONSE_STATUS_CODE",statusCode);
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing preview screen in the task and clears
            // what sits above it; finish then closes this screen.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }

    /**
     * Sets resultSent first so no capture can be sent afterward, reports the status through the
     * callback that matches imageType on the UI thread, and finishes at once. Only
     * IMAGE_NOT_CAPTURED and PERMISSION_NOT_GRANTED are reported, and an image type with no match
     * gets no callback.
     */
    public void onCaptureError(ResponseStatusCode responseStatusCode) {
        resultSent=true;
        // When an image-processing response listener is registered it takes the callback;
        // otherwise the general SDK listener is cast to the interface for that image type.
        if(null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (responseStatusCode == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
                        HashMap imageDataMap = new HashMap<>();
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureProofOfAddressResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBankStatementResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));

                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBirthCertificateResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));

                        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                            // FRONT and BACK, as well as their secondary versions, all report
                            // through onAutoImageCaptureResultAvailable with an empty data map.
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));

                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }
                    } else if (responseStatusCode == ResponseStatusCode.PERMISSION_NOT_GRANTED) {

                        HashMap imageDataMap = new HashMap<>();
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureProofOfAddressResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBankStatementResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));

                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBirthCertificateResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));

                        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));

                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }
                    }
                }
            });
        }else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (responseStatusCode == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
                        HashMap imageDataMap = new HashMap<>();
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ((ProofOfAddressResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureProofOfAddressResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ((BankStatementResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBankStatementResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));

                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));

                        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));

                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ((GenericDocumentResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ((SnippetCaptureResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onSnippetImageCaptureResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }
                    } else if (responseStatusCode == ResponseStatusCode.PERMISSION_NOT_GRANTED) {

                        HashMap imageDataMap = new HashMap<>();
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ((ProofOfAddressResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureProofOfAddressResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ((BankStatementResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBankStatementResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));

                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));

                        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));

                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ((GenericDocumentResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ((SnippetCaptureResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onSnippetImageCaptureResultAvailable(imageDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }
                    }
                }
            });
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the exit button, so it records the event and reports
        // IMAGE_NOT_CAPTURED.
        exitButton.performClick();
    }

    /**
     * Returns 0, which is transparent black, for a blank or invalid string; for example "FFFFFF"
     * becomes opaque white.
     */
    int parseColor(String colorStr) {
        int color = 0;
        try {
            if (!SdkUtils.isBlank(colorStr)) {
                color = Color.parseColor("#" + colorStr);
            }
        } catch (Exception e) {
            Logger2.logDebug(TAG, "Unable to parse color_string " + e);
        }
        return color;
    }

    /**
     * Alternates so the hint text is rewritten only on every second update.
     */
    int debugToggleCount;

    /**
     * Runs on the UI thread. documentAligned is set on every call, but the text is set on calls 1,
     * 3, 5 and so on, because the second call resets the counter and skips. The layout is hidden
     * whenever the text currently shown is blank.
     */
    private void updateHintText(final String hintMessage, String debugMessage, final boolean showHintMessage) {
        final String text = hintMessage + ((SdkUtils.isBlank(debugMessage)) ? "" : "\n" + debugMessage);
        runOnUiThread(() -> {
            captureConfig.documentAligned = !showHintMessage;
            debugToggleCount++;
            boolean showText = true;
            if (debugToggleCount == 2) {
                debugToggleCount = 0;
                showText = false;
            }
            if (showText) {
                centerHintView.setText(text);
            }
            if (SdkUtils.isBlank(centerHintView.getText().toString())) {
                hintLayout.setVisibility(View.GONE);
            } else {
                hintLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showDebugData(String data) {
        runOnUiThread(() -> debugDataView.setText(data));
    }

    private void loadLabels() {
        // Each label uses the SDK override when it is non-blank and the bundled string otherwise.
        // Proof-of-address captures get a different default title.
        moveCloserHint = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("move_id_closer")) ? ImageProcessingSDK.getLabelForKey("move_id_closer") : getString(R.string.move_id_closer);
        moveAwayHint = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("move_id_away")) ? ImageProcessingSDK.getLabelForKey("move_id_away") : getString(R.string.move_id_away);
        tooMuchGlareHint = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture")) ? ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture") : getString(R.string.too_much_glare_img_capture);
        alignBarcodeHint = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle")) ? ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle") : getString(R.string.align_barcode_inside_rectangle);
        alignDocumentHint = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("align_document_inside_rectangle")) ? ImageProcessingSDK.getLabelForKey("align_document_inside_rectangle") : getString(R.string.align_document_inside_rectangle);
        if(imageType.equalsIgnoreCase(ImageType.POA_IMAGE.toString())) {
            pageTitle = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("page_title_image_capture")) ? ImageProcessingSDK.getLabelForKey("page_title_image_capture") : getString(R.string.address_capturing_identification);
        } else {
            pageTitle = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("page_title_image_capture")) ? ImageProcessingSDK.getLabelForKey("page_title_image_capture") : getString(R.string.capturing_identification);
        }
        successMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("id_capture_success_message")) ? ImageProcessingSDK.getLabelForKey("id_capture_success_message") : getString(R.string.id_capture_success_message);
    }

    /**
     * Builds the overlay and scan settings from the loaded extras. Templates are looked up only
     * when the country, state or id type is set, and a passport without an MRZ template gets an
     * empty layout so MRZ reading still runs.
     */
    private CaptureConfig buildCaptureConfig() {
        CaptureConfig c = new CaptureConfig();
        c.guideRect = new RectF(0.05f, 0.25f, 0.95f, 0.75f);
        c.textLabelColor = parseColor(textLabelColor);
        c.idOutlineColor = parseColor(idOutlineColor);
        if(idBackgroundAlpha < 1.0f) {
            // Alpha is added as a leading hex byte. An alpha of 0.5 rounds to 128, or 80 in hex,
            // which with FFFFFF gives #80FFFFFF.
            c.backgroundColor = "#" + String.format("%02X", Math.round(idBackgroundAlpha * 255)) + idBackgroundColor;
        } else {
            c.backgroundColor = "#" + idBackgroundColor ;
        }
        c.detectedOutlineColor = parseColor(detectedIdOutlineColor);
        c.disableRectDrawing = rectDrawingDisabled;

        // Load document layouts if applicable
        barcodeXsltFormat = GenerateXsltTask.getXsltNodeForBarcode(countryId, stateId, idType, GenerateXsltTask.convertImageType(imageType));
        if(!SdkUtils.isBlank(countryId)|| !SdkUtils.isBlank(stateId) || !SdkUtils.isBlank(idType) ){
            mrzLayout=GetTemplateInfoTask.isTemplateFoundForMRZ(countryId,stateId,idType,GenerateXsltTask.convertImageType(imageType));
            textLayout=GetTemplateInfoTask.isTemplateFoundForTextExtraction(countryId,stateId,idType,GenerateXsltTask.convertImageType(imageType));
            if ( mrzLayout == null && IdType.PASSPORT.getIdType().equalsIgnoreCase(idType)) {
                mrzLayout = new OCRLayoutDefs();
            }
        }
        // Only the first matching mode is set, in this order: MRZ plus barcode, passport MRZ, MRZ
        // only, barcode only, text only. With none of these, frames are sent once their quality
        // score passes.
        if (mrzLayout != null && barcodeXsltFormat != null) {
            //when both mrz and barcode need to be read
            c.scanMrzBarcode = true;
            c.hintText = "align_id_and_mrz_inside_rectangle";
            if (IdType.PASSPORT.getIdType().equalsIgnoreCase(idType)) {
                c.mrzTop = 80f;
                c.mrzBottom = 100f;
                // For passports the width shrinks by 10 percent, so 1170 becomes 1053 and the
                // aspect ratio rises from 800/1170, about 0.684, to 800/1053, about 0.760.
                targetWidth = (int) (targetWidth - (targetWidth * 0.1));
            } else {
                // Non-passport documents use mrzTop 63 instead of the passport's 80.
                c.mrzTop = 63f;
                c.mrzBottom = 100f;
            }
        } else if (IdType.PASSPORT.getIdType().equalsIgnoreCase(idType) && mrzLayout != null) {
            //When mrz is to be read from passport document
            c.scanPassport = true;
            c.mrzTop = 80f;
            c.mrzBottom = 100f;
            c.hintText = "align_id_and_mrz_inside_rectangle";
            targetWidth = (int) (targetWidth - (targetWidth * 0.1));
        } else if (mrzLayout != null) {
            //when only mrz need to be read
            c.scanNid = true;

            c.mrzTop = 63f;
            c.mrzBottom = 100f;
            c.hintText = "align_id_and_mrz_inside_rectangle";
        } else if (barcodeXsltFormat != null) {
            //when only barcode need to be read
            c.scanBarcode = true;

            c.hintText = "align_id_and_mrz_inside_rectangle";
        } else if(mrzLayout == null && barcodeXsltFormat == null && textLayout != null ) {
            c.scanText = true;
            c.hintText = "align_id_inside_rectangle";
        }

        c.aspectRatio = (float)targetHeight/(float)targetWidth;

        return c;
    }

    private void enableSnippetCapture() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // snippetCaptureEnabled is set only inside this posted runnable, so onDetection
                // starts treating frames as snippets only after it has run.
                if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                    snippetCaptureEnabled = true;
                    captureButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void runTextRecognition(Bitmap newBitmap, DetectionResult item, int scoreThreshold, FaceImageAnalyzer faceImageAnalyzer) {
        // A new recognizer is created for each call and closed when the task completes, whether it
        // succeeded or failed. A failure is ignored, and that frame simply produces nothing.
        InputImage image = InputImage.fromBitmap(newBitmap, 0);
        TextRecognizer recognizer = TextRecognition.getClient();
        recognizer.process(image)
                        .addOnSuccessListener(new OnSuccessListener<Text>() {
                            @Override
                            public void onSuccess(Text visionText) {
                                double detectImageAngle =  calculateTextAngle(visionText);
                                Log.d("ID DETECT ANGLE:  ", "############### FINAL ID DETECT ANGLE ###############" + detectImageAngle);
                                String hintMessage = "";
                                String debugMessage = "";
                                boolean showHintMessage = true;
                                if (ImageProcessingSDK.isEnableDebug()) {
                                    debugMessage = "Mean: " + debugFormat.format(faceImageAnalyzer.meanBrightness)
                                            + "\nAbove: " + debugFormat.format(faceImageAnalyzer.brightPercent)
                                            + "\nThresh: " + debugFormat.format(faceImageAnalyzer.exposureScore)
                                            + "\nAngle: " + debugFormat.format(detectImageAngle);
                                }


                                // The same 5-degree tolerance as the MRZ path. A level frame is
                                // offered to bestFrameHolder again and then handled according to
                                // the scan mode.
                                if (detectImageAngle < 5 || detectImageAngle > 355) {
                                    showHintMessage = false;
                                    bestFrameHolder.update(item.getQualityScore().floatValue(), newBitmap);
                                    if(captureConfig.scanBarcode) {
                                        if (maxBarcodeScans >= barcodeRequestCount) {
                                            if (barcodeTask != null && barcodeTask.running) {
                                                Log.d("BARCODE", "##### BARCODE #####  task already running");
                                            } else {
                                                barcodeRequestCount++;
                                                barcodeTask = new BarcodeExtractTask(IDCaptureModelActivity.this, newBitmap, barcodeXsltFormat, 4);
                                                barcodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                Log.d("BARCODE", "##### BARCODE #####  start barcode extraction");
                                            }
                                        }
                                    } else if(captureConfig.scanText) {
                                        if (textTask != null && textTask.running) {
                                            Log.d("TEXT", "##### TEXT #####  task already running");
                                        } else {
                                            // The crop is scaled to the template size for
                                            // extraction, and the unscaled crop is passed along as
                                            // well.
                                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(newBitmap, (int)textLayout.getSize().width, (int)textLayout.getSize().height, true);
                                            textTask = new TextExtractionTask(IDCaptureModelActivity.this, scaledBitmap, newBitmap, textLayout);
                                            textTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            Log.d("TEXT", "##### TEXT #####  start Text extraction");
                                        }
                                    } else {
                                        // In plain mode a frame with a quality score above the
                                        // threshold is sent at once. Otherwise, after 15 weaker
                                        // level frames, the best frame held is sent.
                                        if (item.getQualityScore() > scoreThreshold) {
                                            imageConfigJson = buildMetaJson("Y", String.valueOf(SdkXmlUtils.getElapsedMillis()));
                                            sendCaptureResult(newBitmap, "", "", "");
                                        } else {
                                            //fallback after 15 frames
                                            textFrameCount++;
                                            if (textFrameCount >= TEXT_MAX_FRAMES) {
                                                imageConfigJson = buildMetaJson("Y", String.valueOf(SdkXmlUtils.getElapsedMillis()));
                                                sendCaptureResult(bestFrameHolder.getFrame(), "", "", "");
                                            }
                                        }
                                    }
                                } else {
                                    if (SdkUtils.isBlank(hintMessage)) {
                                        hintMessage = alignDocumentHint;

                                    }
                                    showHintMessage = true;
                                }
                                updateHintText(hintMessage, debugMessage, showHintMessage);
                            }
                        })
                        .addOnFailureListener(
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                    }
                                })
                        .addOnCompleteListener(task -> recognizer.close());
    }

    /**
     * Returns the tilt of the text block with the largest area, measured from its top edge. It
     * returns 0 when there are no blocks or none has a positive area. A positive angle is kept as
     * it is; zero or a negative angle becomes 360 plus the angle, so -3 becomes 357 and 0 becomes
     * 360, which callers still treat as level.
     */
    public static double calculateTextAngle(Text detectedText) {
        double detectedAngle = 0.0;
        List<Text.TextBlock> textBlockList = detectedText.getTextBlocks();
        float largestBlockSize = 0f;
        Text.TextBlock biggestTextBlock = null;
        if (textBlockList.size() == 0) return detectedAngle;
        for (int blockIndex = 0; blockIndex < textBlockList.size(); blockIndex++) {
            Point[] cornerPoints = textBlockList.get(blockIndex).getCornerPoints();
            Log.d("ID DETECT:  ", "############### ID BLOCK CORNER POINT #################"+blockIndex);
            if(null != cornerPoints && cornerPoints.length > 0) {
                Log.d("ID DETECT:  ", "############### ID BLOCK CORNER POINT 0 ###############" + cornerPoints[0]);
                Log.d("ID DETECT:  ", "############### ID BLOCK CORNER POINT 1 ###############" + cornerPoints[1]);
                Log.d("ID DETECT:  ", "############### ID BLOCK CORNER POINT 2 ###############" + cornerPoints[2]);
                Log.d("ID DETECT:  ", "############### ID BLOCK CORNER POINT 3 ###############" + cornerPoints[3]);
                Point leftTopPoint = cornerPoints[0];
                Point rightTopPoint = cornerPoints[1];
                Point rightBottomPoint = cornerPoints[2];

                // The width comes from the top edge and the height from the right edge, using
                // corner points 0, 1 and 2 in the order shown.
                float textBoxWidth = rightTopPoint.x - leftTopPoint.x;
                float textBoxHeight = rightBottomPoint.y - rightTopPoint.y;
                float blockArea = textBoxWidth * textBoxHeight;

                Log.d("ID DETECT:  ", "############### ID AREA OF BLOCK #################" + blockArea);

                if (blockArea > largestBlockSize) {
                    largestBlockSize = blockArea;
                    biggestTextBlock = textBlockList.get(blockIndex);
                }
            }
        }

        if (null != biggestTextBlock) {
            Point[] cornerPoints = biggestTextBlock.getCornerPoints();
            if(cornerPoints.length > 0) {
                Point leftTopPoint = cornerPoints[0];
                Point rightTopPoint = cornerPoints[1];
                Log.d("ID DETECT:  ", "############### ID BIGGEST BLOCK CORNER POINT 0 ###############" + cornerPoints[0]);
                Log.d("ID DETECT:  ", "############### ID BIGGEST BLOCK CORNER POINT 1 ###############" + cornerPoints[1]);
                Log.d("ID DETECT:  ", "############### ID BIGGEST BLOCK CORNER POINT 2 ###############" + cornerPoints[2]);
                Log.d("ID DETECT:  ", "############### ID BIGGEST BLOCK CORNER POINT 3 ###############" + cornerPoints[3]);

                double fPoint = calculateAngle(leftTopPoint, rightTopPoint);
                Log.d("ID DETECT:  ", "############### ID CALCULATE ANGLE ###############" + fPoint);
                if (fPoint > 0.0) {
                    double roundFAngle = fPoint > 0 ? fPoint : (360.0 + fPoint);
                    if (roundFAngle > detectedAngle) {
                        detectedAngle = roundFAngle;
                    }
                }else {
                    double roundFAngle = fPoint > 0 ? fPoint : (360.0 + fPoint);
                    if (detectedAngle > roundFAngle || detectedAngle == 0.0) {
                        detectedAngle = roundFAngle;
                    }
                }
            }
        }
        return detectedAngle;
    }
    /**
     * Angle of the line from a to b in degrees, with y flipped because screen y grows downward.
     * For a = (0, 10) and b = (100, 5), atan2(5, 100) gives about 2.86 degrees.
     */
    public static double calculateAngle(Point a, Point b) {
        // Calculate the change in x
        double deltaX = b.x - a.x;

        // Calculate the angle in radians
        double radians = Math.atan2(a.y - b.y, deltaX);
        // Convert radians to degrees
        double degrees = Math.toDegrees(radians);
        return degrees;
    }

    /**
     * Uses the same clipping, widened guide containment and 80 percent width test as the capture
     * gate in onDetection. It returns true only when all of them pass, and false for a box
     * touching the frame's top or left edge.
     */
    private boolean isIdInsideFrame(Bitmap bitmap, int x, int y, int rectWidth, int rectHeight) {
        boolean isInsideFrame = false;
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        int croppedStartX = Math.max(0, x);
        int croppedStartY = Math.max(0, y);
        int croppedRectWidth = imageWidth >= croppedStartX + rectWidth ? rectWidth : imageWidth - croppedStartX;
        int croppedRectHeight = imageHeight >= croppedStartY + rectHeight ? rectHeight : imageHeight - croppedStartY;
        if (croppedStartX > 0 && croppedStartY > 0 && croppedRectWidth > 0 && croppedRectHeight > 0
                && imageWidth >= croppedStartX + croppedRectWidth && imageHeight >= croppedStartY + croppedRectHeight) {

            boolean positionOk = true;
            boolean sizeOk = true;
            if (captureConfig != null && captureConfig.guideRect != null) {
                RectF cropRect = captureConfig.guideRect;
                RectF idRect = rotateRect(cropRect);
                RectF idRectPx = new RectF(imageWidth * idRect.left, imageHeight * idRect.top, imageWidth * idRect.right, imageHeight * idRect.bottom);
                RectF expandedIdRect = expandRect(cropRect, 0.03f, 0.05f, 0.03f, 0.05f);
                RectF expandedRotatedIdRect = rotateRect(expandedIdRect);
                RectF idRectPx2 = new RectF(imageWidth * expandedRotatedIdRect.left, imageHeight * expandedRotatedIdRect.top, imageWidth * expandedRotatedIdRect.right, imageHeight * expandedRotatedIdRect.bottom);

                RectF faceRectPx = new RectF(croppedStartX, croppedStartY, croppedStartX + croppedRectWidth, croppedStartY + croppedRectHeight);

                positionOk = idRectPx2.contains(faceRectPx);
                float faceHeightPct = faceRectPx.width() / idRectPx.width() * 100f;
                sizeOk = faceHeightPct > 80f;
                Log.d("ID", "ID height % :" + faceHeightPct);
            }
            if (positionOk && sizeOk) {
                isInsideFrame = true;
            }
        }
        return isInsideFrame;
    }

    /**
     * Omits any field that is blank. For example, ("Y", "1234") gives
     * {"isAutoCapture":"Y","operationTime":"1234"}. A JSON error is only logged, and whatever was
     * built so far is returned.
     */
    public static JSONObject buildMetaJson(String isAutoCapture, String operationTime) {
        JSONObject json = new JSONObject();
        try {

            if (!SdkUtils.isBlank(isAutoCapture)) {
                json.put("isAutoCapture", isAutoCapture);
            }
            if (!SdkUtils.isBlank(operationTime)) {
                json.put("operationTime", operationTime);
            }

        } catch (JSONException e) {
            Log.d("MetaData JSON", "getAdditionalDataJSON Exc : " + e);
        }
        return json;
    }
}
