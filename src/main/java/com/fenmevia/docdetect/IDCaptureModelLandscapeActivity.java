/*
 * Runs a landscape camera screen that checks each detector result for glare, confidence, size,
 * sharpness and placement inside a guide rectangle, shows hints while it waits, and passes a good
 * frame to MRZ, barcode or text extraction, chosen from the country, state and ID type in the
 * launch bundle. onCreate reads the bundle, loads hint labels and builds the CaptureConfig that
 * fixes the mode. onDetection filters frames and recognizeText checks text tilt. The extraction
 * tasks report back through onResult, onMrzFrameProcessed and onParsed. Success paths end in
 * finishWithResult, whose resultSent flag lets only the first result open the next screen, while
 * cancel and permission errors go through onCaptureError.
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
import com.fenmevia.helpers.ImageUtils;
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
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate sets this activity as its own detectionListener, and it also takes barcode and MRZ
 * callbacks, so the counters and flags below are shared by every callback path. All view changes
 * are posted through runOnUiThread.
 */
public class IDCaptureModelLandscapeActivity extends CaptureActivityBase implements BarcodeResultListener, BarcodeListener, MrzFrameListener, MrzDataListener {

    /**
     * Launch bundle read in getIntentData and forwarded unchanged to the preview or snippet screen
     * in openNextScreen.
     */
    private Bundle skipImageProcessingBundle;
    private LinearLayout idCaptureHintLayout;
    private TextView idCaptureHintTxtView, debugDataTxtView;
    private ImageButton exitCameraImageButtonLandscape, captureImgBtn;
    /**
     * Replaced through buildMetaJson just before each result path finishes; openNextScreen sends
     * its string form as IMAGE_CONFIG_DATA. The "Y" or "N" first argument differs by path: "N"
     * only for the manual snippet crop.
     */
    private JSONObject imageMetaJsonObj = new JSONObject();
    /**
     * Set only by enableSnippetCapture in snippet mode; while true, onDetection skips every
     * detection check and only waits for the capture button.
     */
    private boolean captureReady = false;
    private boolean snippetCaptureEnabled = false;
    private int captureTimeoutSeconds = 60;

    /**
     * Colours are hex strings without a leading '#'; parseColor adds it, so the six-digit "FFFFFF"
     * parses as opaque white and "487D95" as an opaque blue-grey.
     */
    private String backBtnColor = "487D95";
    private String textLabelColor = "FFFFFF";
    private String idOutlineColor = "FFFFFF";
    private String idOutlineDetectedColor = "6EB24C";
    private String idOutsideOutlineColor = "FFFFFF";
    private String backgroundColor = "FFFFFF";

    /**
     * Alpha values from 0 to 1; backButtonColorAlpha is applied as the view alpha and
     * backgroundColorAlpha is folded into the background colour string by buildImageConfig.
     */
    private float backButtonColorAlpha = 1.0f;
    private float textLabelColorAlpha = 1.0f;
    private float idOutlineColorAlpha = 1.0f;
    private float idOutlineDetectedColorAlpha = 1.0f;
    private float idOutsideOutlineColorAlpha = 1.0f;
    private float instruLabelColorAlpha = 1.0f;
    private float backgroundColorAlpha = 1.0f;

    /**
     * typefaceType is resolved by FontUtils and typefaceStyle is passed straight to setTypeface;
     * an empty textLabelSize keeps the layout's own text size.
     */
    private String typefaceType = "DEFAULT";
    private int typefaceStyle = 0;
    private String textLabelSize = "";
    private boolean labelShadeEnable = true;

    /**
     * imageType picks the snippet flow and the listener callback in onCaptureError; the three ids
     * select the barcode and MRZ templates in buildImageConfig.
     */
    private String imageType;
    private String countryId;
    private String stateId;
    private String idType;

    private Timer myTimer;
    /**
     * Created only by startBarcodeExtractionTimer once barcode-only mode begins; when it fires it
     * finishes with lastBestBitmap, so barcode-only mode cannot wait forever.
     */
    private Timer barcodeExtractionTimer;
    /**
     * One-way flag: once true, finishWithResult ignores further results and the real-ID check
     * stops reporting, so later frames or late task callbacks cannot open a second screen.
     */
    private boolean resultSent = false;
    /**
     * Set by the capture button; the next onDetection call in snippet mode crops and finishes.
     */
    private boolean snippetCaptureClicked = false;

    // text for labels
    private String moveCloserText, moveAwayText, glareText, barcodeText;
    private String alignDocumentText;

    /**
     * Looked up in buildImageConfig; a null value means that kind of extraction is not offered for
     * this document and shapes which scan flag is set.
     */
    private XsltFormat barcodeXslt;
    private OCRLayoutDefs mrzLayout, textLayout;
    /**
     * Level MRZ frames allowed before the richest map seen so far is sent even without MRZValid
     * "Y"; can be overridden from the bundle.
     */
    private int maxMRZScanCount = 15;
    /**
     * Empty barcode results allowed in onResult before switching to barcode-only mode;
     * recognizeText also uses it to cap barcode task starts.
     */
    private int maxBarcodeScan = 15;
    /**
     * Cycles 1, 2, 0 in showHint so that every second hint update leaves the text unchanged.
     */
    int hintToggleCount = 0;

    /**
     * Counts low-confidence detection results for the real-ID check; reset to 0 whenever a result
     * passes the full quality gate.
     */
    private int frameCount = 0;

    private int maxMRZBarcodeScanCount = 15;
    /**
     * mrzFrameCount counts level MRZ callbacks, barcodeFrameCount counts every onResult call, and
     * barcodeTaskCount counts barcode tasks started from recognizeText.
     */
    int mrzFrameCount, barcodeFrameCount, barcodeTaskCount = 0;
    /**
     * Quality-score threshold for finishing without extraction; onDetection lowers it by 100 for
     * passports, so the default 700 becomes 600.
     */
    private int laplaceFocusScore = 700;
    private int idSaturationScore = 5;
    /**
     * Counts level frames in recognizeText whose quality score does not beat the threshold; at 15
     * the held frame is used instead.
     */
    int angleFailCount = 0;

    /**
     * Formats the analyser's brightness figures to at most two decimals for the debug text, e.g.
     * 123.456 becomes "123.46".
     */
    private DecimalFormat df = new DecimalFormat("#.##");

    /**
     * Frame taken from bestFrameHolder at the moment barcode-only mode starts; both the timer and
     * a barcode-only success send this frame, not the cropped band that was scanned.
     */
    private Bitmap lastBestBitmap;
    /**
     * Defaults replaced from the bundle in getIntentData; buildImageConfig may shrink previewWidth
     * and then derives the guide aspect ratio from both.
     */
    private int previewWidth = 1170;
    private int previewHeight = 800;
    /**
     * Receives each accepted crop with its quality score; getFrame supplies the fallback image
     * when MRZ or barcode extraction gives up.
     */
    private BestFrameHolder bestFrameHolder = new BestFrameHolder();

    /**
     * At most one task of each kind runs at a time: the running or processing flag is checked
     * before a new one is created, and frames that arrive meanwhile are dropped.
     */
    private BarcodeExtractTask barcodeTask;
    private MrzExtractTask mrzTask;
    private TextExtractionTask textTask;

    /**
     * Richest MRZ map received so far; onMrzFrameProcessed replaces it only with a map of equal or
     * larger size.
     */
    Map<String, String> mrzData;
    /**
     * Copied into the config's disableRectDrawing; the bundle key idDisableRectDrawing can
     * override it.
     */
    private boolean rectOptionDisable = true;

    /**
     * Order matters: getIntentData must run first because the labels, buildImageConfig and
     * initView all read fields it fills, and initView needs imageType to decide on snippet mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null means the base activity restores no saved state, so each launch starts a
        // new capture.
        super.onCreate(null);
        detectionListener = this;
        // Starts the clock behind every getElapsedMillis call, which feeds the image metadata and
        // the event records.
        SdkXmlUtils.startTimer();
        getIntentData();

        loadImageLabelsFromResources();

        captureConfig = buildImageConfig();

        initView();
    }

    /**
     * Wires the views from the values read in getIntentData; it must run after buildImageConfig,
     * since snippet mode and the hint styling depend on those fields.
     */
    private void initView() {

        // A bitmap left in the shared static slot by an earlier capture is released before this
        // capture can put a new one there in openNextScreen.
        if(SkipImageProcessingActivity.capturedBitmap!=null && !SkipImageProcessingActivity.capturedBitmap.isRecycled()) {
            SkipImageProcessingActivity.capturedBitmap.recycle();
        }

        // init back button
        findViewById(R.id.exit_img_button).setVisibility(View.GONE);
        exitCameraImageButtonLandscape = findViewById(R.id.exit_img_button_landscape);
        exitCameraImageButtonLandscape.setVisibility(View.VISIBLE);
        exitCameraImageButtonLandscape.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        // parseColor returns 0 for a blank or unparsable string, so a bad bundle value still gives
        // a usable int here.
        int backButtonColorValue = parseColor(backBtnColor);
        exitCameraImageButtonLandscape.setColorFilter(backButtonColorValue);
        exitCameraImageButtonLandscape.setAlpha(backButtonColorAlpha);
        exitCameraImageButtonLandscape.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records a cancel event, then reports IMAGE_NOT_CAPTURED through onCaptureError,
                // which also sets resultSent and finishes the activity.
                JSONObject eventObject = KinesisFirehose.getEventRecordJson("", "ID Capture",
                        KinesisFirehose.convertImageTypeFieldName(imageType), "Image", KinesisFirehose.getIdCaptureEventCount(imageType), String.valueOf(SdkXmlUtils.getElapsedMillis()), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
                KinesisFirehose.getInstance(IDCaptureModelLandscapeActivity.this).saveKinesisRecords(IDCaptureModelLandscapeActivity.this, eventObject);

                onCaptureError(ResponseStatusCode.IMAGE_NOT_CAPTURED);
            }
        });

        // CAPTURE BUTTON
        captureImgBtn = findViewById(R.id.capture_img_btn);
        // Shown only in snippet mode by enableSnippetCapture; otherwise the layout's own
        // visibility applies.
        captureImgBtn.setColorFilter(Color.DKGRAY);
        captureImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding the button stops repeated taps; the flag is read by the next onDetection
                // call, which does the crop.
                captureImgBtn.setVisibility(View.GONE);
                snippetCaptureClicked = true;
            }
        });
        // Snippet capture is manual: detection hints and automatic finishing are bypassed once
        // captureReady is set.
        if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
            snippetCaptureEnabled = true;
        }
        if (snippetCaptureEnabled) {
            enableSnippetCapture();
        }

        idCaptureHintTxtView = findViewById(R.id.hint_message_center);
        Typeface t = FontUtils.getTypeface(typefaceType);
        idCaptureHintTxtView.setTypeface(t, typefaceStyle);

        // A non-blank size replaces the layout default; the value is read as scaled pixels by
        // setTextSize.
        if (!SdkUtils.isBlank(textLabelSize)) {
            idCaptureHintTxtView.setTextSize(Float.valueOf(textLabelSize));
        }
        // With shading disabled, a zero radius removes the text shadow.
        if (!labelShadeEnable) {
            idCaptureHintTxtView.setShadowLayer(0, 0, 0, 0);
        }
        // init debug text view
        debugDataTxtView = findViewById(R.id.debug_data_txtview);
        // The hint layout is rotated by 90 degrees just below so that the text reads upright while
        // the device is held in landscape.
        idCaptureHintLayout = findViewById(R.id.hint_message_layout);

        // rotate hint TextView text
        idCaptureHintLayout.setRotation(90);
    }

    /**
     * Both timers are cancelled because the activity is going to the background; a cancelled Timer
     * cannot be scheduled again, so onResume must build a new one.
     */
    @Override
    public synchronized void onPause() {
        super.onPause();
        // Each cancel sits in its own try, so a failure on the first timer still lets the second
        // one be cancelled.
        try {
            if (barcodeExtractionTimer != null)
                barcodeExtractionTimer.cancel();
        } catch (Exception e) {
            Logger2.logError("ID_CAPTURE_MODEL", "IDCaptureModelLandscapeActivity.onPause barcodeExtractionTimer : " + e);
        }
        try {
            if (myTimer != null)
                myTimer.cancel();
        } catch (Exception e) {
            Logger2.logError("ID_CAPTURE_MODEL", "IDCaptureModelLandscapeActivity.onPause myTimer : " + e);
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        // Restarts only when barcode-only mode had already started a timer and no result has been
        // sent; the restart gives a fresh full ten seconds, not the time left.
        if (barcodeExtractionTimer != null && captureConfig != null && captureConfig.barcodeOnlyMode && !resultSent) {
            startBarcodeExtractionTimer();
        }
    }

    /**
     * Replaces barcodeExtractionTimer with a new Timer whose single task fires after 10000 ms.
     */
    private void startBarcodeExtractionTimer() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Log.d("BARCODE", "BARCODE timer ends");
                // Runs on the timer's own thread; finishWithResult is synchronized and checks
                // resultSent, so a barcode result that arrives at the same time cannot produce a
                // second screen.
                imageMetaJsonObj = IDCaptureModelActivity.buildMetaJson("Y",String.valueOf(SdkXmlUtils.getElapsedMillis()));
                finishWithResult(lastBestBitmap, "", "", "");
            }
        };
        barcodeExtractionTimer = new Timer();
        barcodeExtractionTimer.schedule(task, 10000);
    }

    @Override
    public void onBackPressed() {
        // Back is handled exactly like the on-screen exit button: an event is recorded and
        // IMAGE_NOT_CAPTURED is reported.
        exitCameraImageButtonLandscape.performClick();
    }

    @Override
    public void onDetection(List<DetectionResult> results, long currentTimestamp,
                   Bitmap b, Bitmap faceDetectBitmap) {
        // In snippet mode every frame clears the hint, and nothing else happens until the capture
        // button is tapped.
        if (captureReady) {
            boolean vibrate = true;
            showHint("", "", vibrate);
            if (snippetCaptureClicked) {
                // The frame is turned upright so the portrait guide fractions apply. For a
                // 1170x800 frame the rotated image is 800x1170, and the default guide (0.1, 0.05,
                // 0.9, 0.95) crops from x=80, y=58, about 640 wide and 1053 high.
                Bitmap bitmap = ImageUtils.rotateBitmap(b, 90);
                int bitmapWidth = bitmap.getWidth(), bitmapHeight = bitmap.getHeight();
                RectF rect = captureConfig.guideRect;
                int cropWidth = (int) (bitmapWidth * rect.left);
                int cropHeight = (int) (bitmapHeight * rect.top);
                int imageWidth = (int) (bitmapWidth * (rect.right - rect.left));
                int imageHeight = (int) (bitmapHeight * (rect.bottom - rect.top));
                bitmap = Bitmap.createBitmap(bitmap, cropWidth, cropHeight, imageWidth, imageHeight);
                // Turning the crop back by -90 degrees returns it to the frame's own orientation
                // before it is sent.
                bitmap = ImageUtils.rotateBitmap(bitmap, -90);
                imageMetaJsonObj = IDCaptureModelActivity.buildMetaJson("N",String.valueOf(SdkXmlUtils.getElapsedMillis()));
                finishWithResult(bitmap, "", "", "");
            }
            return;
        }

        String promt = "";
        String debugText = "";
        boolean vibrate = true;

        // Barcode-only mode, entered from onResult, skips detection checks and scans only a
        // horizontal band of the whole frame, so placement and focus are not needed.
        if (captureConfig.barcodeOnlyMode) {
            promt = barcodeText;
            int bitmapWidth = b.getWidth(), bitmapHeight = b.getHeight();
            int cropWidth, cropHeight, imageWidth, imageHeight;
            Bitmap mrzBarcodeBitmap;
            if (captureConfig.barcodeOnlyMode) {
                RectF rect = captureConfig.barcodeRect;
                // With the band (0.05, 0.3, 0.95, 0.7) set in onResult and a 1170x800 frame, the
                // crop starts at x=58, y=240 and is about 1053x320 pixels.
                cropWidth = (int) (bitmapWidth * rect.left);
                cropHeight = (int) (bitmapHeight * rect.top);
                imageWidth = (int) (bitmapWidth * (rect.right - rect.left));
                imageHeight = (int) (bitmapHeight * (rect.bottom - rect.top));
                mrzBarcodeBitmap = Bitmap.createBitmap(b, cropWidth, cropHeight, imageWidth, imageHeight);
                // A frame that arrives while a barcode task is still running is dropped, not
                // queued.
                if (barcodeTask != null && barcodeTask.running == true) {
                    Log.d("BARCODE", "##### BARCODE ONLY #####  task already running");
                } else {
                    barcodeTask = new BarcodeExtractTask(this, mrzBarcodeBitmap, barcodeXslt, 2);
                    barcodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    Log.d("BARCODE", "##### BARCODE ONLY #####  start barcode extraction");
                }
            }
        } else {

            // Brightness metrics come from the separate face-detect bitmap, not from the frame
            // that gets cropped; isOverThreshold decides whether detection results are checked at
            // all.
            FaceImageAnalyzer analyser = new FaceImageAnalyzer();
            analyser.computeImageMetrics(faceDetectBitmap, 250, idSaturationScore);

            if (analyser.isOverThreshold) {
                for (DetectionResult item : results) {

                    // Results without a location are skipped; each remaining result is checked on
                    // its own, so a frame with several results can update the prompt and counters
                    // more than once.
                    if (item.getLocation() == null) {
                        continue;
                    }
                    RectF detectRect = item.getLocation();
                    if (detectRect != null) {
                        int left = (int) detectRect.left, top = (int) detectRect.top,
                                width = (int) (detectRect.right - detectRect.left), height = (int) (detectRect.bottom - detectRect.top);

                        // Size ratio under 0.8 asks the user to move closer and over 1.0 to move
                        // away; a ratio between 1.0 and 1.05 shows the move-away hint yet still
                        // passes the gate below.
                        float allowedMinScaleForAreaScore = 0.8f;
                        if (item.getSizeRatio() < allowedMinScaleForAreaScore) {
                            promt = moveCloserText;
                            vibrate = true;
                        } else if (item.getSizeRatio() > 1.0) {
                            promt = moveAwayText;
                            vibrate = true;
                        }
                        // A result must reach 0.9 confidence and a quality score above 250 to be
                        // cropped; below 0.9 confidence it goes to the real-ID branch instead.
                        float allowdeScore = 0.9f;
                        Bitmap croppedIDBitMap;
                        int minFocusScore = 250;

                        // Passports use a threshold 100 lower, e.g. 700 becomes 600; it is passed
                        // on to recognizeText as the finish threshold.
                        int calculatedLaplaceFocusScore = captureConfig.scanPassport ? laplaceFocusScore - 100 : laplaceFocusScore;
                        if (item.getConfidence() >= allowdeScore) {
                            // Full gate: confidence of at least 0.9, size ratio from 0.8 to 1.05
                            // inclusive, and a quality score above 250.
                            if ((item.getConfidence() >= allowdeScore) && (item.getSizeRatio() >= allowedMinScaleForAreaScore) && item.getSizeRatio() <= 1.05 && item.getQualityScore() > minFocusScore) {
                                int bitmapWidth = b.getWidth(), bitmapHeight = b.getHeight();

                                // The box is clamped to the frame: a negative left or top becomes
                                // 0, and a box running past the right or bottom edge is cut to end
                                // at it, e.g. x=1100 and width 200 in a 1170-wide frame gives
                                // width 70.
                                int x = Math.max(0, left);
                                int y = Math.max(0, top);
                                width = bitmapWidth >= x + width ? width : bitmapWidth - x;
                                height = bitmapHeight >= y + height ? height : bitmapHeight - y;

                                // The strict x > 0 and y > 0 tests reject a box touching the top
                                // or left edge, even after clamping.
                                if (x > 0 && y > 0 && width > 0 && height > 0 && bitmapWidth >= x + width && bitmapHeight >= y + height) {
                                    boolean isIdCornerPointsInsideFrame = true;
                                    boolean hasMinimumIdHeight = true;
                                    if (captureConfig != null &&
                                            captureConfig.guideRect != null) {

                                        // The guide rectangle is kept in portrait fractions, so
                                        // rotateRect maps it into the landscape frame before it is
                                        // scaled to pixels.
                                        RectF rect = captureConfig.guideRect;
                                        RectF adjustedRect = rotateRect(rect);
                                        RectF relativeRect = new RectF(adjustedRect.left * bitmapWidth,
                                                adjustedRect.top * bitmapHeight, adjustedRect.right * bitmapWidth,
                                                adjustedRect.bottom * bitmapHeight);

                                        // The tolerant rectangle widens the guide by 0.1 on left
                                        // and right and 0.05 on top and bottom; with the default
                                        // guide (0.1, 0.05, 0.9, 0.95) it grows to about (0, 0, 1,
                                        // 1), so containment then only requires the box to lie
                                        // inside the frame.
                                        RectF adjustedIdTolerantRect = rotateRect(expandRect(rect, .1f, .05f, .1f, .05f));
                                        RectF relativeIdTolerantRect = new RectF(adjustedIdTolerantRect.left * bitmapWidth,
                                                adjustedIdTolerantRect.top * bitmapHeight, adjustedIdTolerantRect.right * bitmapWidth,
                                                adjustedIdTolerantRect.bottom * bitmapHeight);

                                        RectF detectIDRect = new RectF(x, y, x + width, y + height);
                                        isIdCornerPointsInsideFrame = relativeIdTolerantRect.contains(detectIDRect);

                                        // Height is measured against the rotated guide: with the
                                        // default guide and an 800-pixel-high frame the guide
                                        // spans 0.1 to 0.9, i.e. 640 pixels, so the detected box
                                        // must be taller than 512 pixels.
                                        float heightPercentage = 100f * (detectIDRect.height() / relativeRect.height());
                                        hasMinimumIdHeight = heightPercentage > 80f;
                                        Log.d("ID", "ID height % :" + heightPercentage);
                                    }
                                    // An accepted crop clears the vibrate flag, marking the
                                    // document as aligned in showHint, and is offered to
                                    // bestFrameHolder with its quality score before any extraction
                                    // starts.
                                    if (isIdCornerPointsInsideFrame && hasMinimumIdHeight) {
                                        croppedIDBitMap = Bitmap.createBitmap(b, x, y, width, height);
                                        vibrate = false;
                                        bestFrameHolder.update(item.getQualityScore().floatValue(), croppedIDBitMap);

                                        // Barcode and text modes first pass through recognizeText,
                                        // which checks text tilt before starting a task; MRZ modes
                                        // start the MRZ task directly, and its callback checks the
                                        // angle itself.
                                        if (captureConfig.scanBarcode) {
                                            recognizeText(croppedIDBitMap, item, calculatedLaplaceFocusScore, analyser);
                                        } else if (captureConfig.scanPassport || captureConfig.scanNid || captureConfig.scanMrzBarcode) {
                                            // Only one MRZ task runs at a time; a crop that
                                            // arrives while one is processing is dropped.
                                            if (mrzTask != null && mrzTask.processing == true) {
                                                Log.d("MRZ", "##### MRZ #####  task already running");
                                            } else {
                                                mrzTask = new MrzExtractTask(this, croppedIDBitMap,
                                                        mrzLayout,
                                                        captureConfig, analyser);
                                                mrzTask.recognize();
                                                Log.d("MRZ", "##### MRZ #####  start mrz extraction");
                                            }
                                        } else if (captureConfig.scanText) {
                                            recognizeText(croppedIDBitMap, item, calculatedLaplaceFocusScore, analyser);
                                        } else {
                                            recognizeText(croppedIDBitMap, item, calculatedLaplaceFocusScore, analyser);
                                        }
                                    } else {
                                        promt = alignDocumentText;
                                        vibrate = true;
                                    }

                                } else {
                                    vibrate = true;
                                }
                                // frameCount resets only when the full quality gate passed,
                                // whether or not the crop was then inside the guide.
                                frameCount = 0;
                            } else {
                                // Failing size or focus keeps a move-closer or move-away hint if
                                // one was chosen, otherwise asks the user to align the document.
                                if (SdkUtils.isBlank(promt))
                                    promt = alignDocumentText;
                                vibrate = true;
                            }
                        } else {

                            // realIdCheckEnabled comes from the base class; with it on, repeated
                            // low-confidence results end the capture as REAL_ID_NOT_DETECTED.
                            if (realIdCheckEnabled) {
                                // check document detection active then show hint message
                                // after specific scan
                                if (frameCount <= 15) {
                                    frameCount++;
                                    Log.d("INFERENCE", "FRAME COUNT::: " + frameCount);
                                } else {
                                    promt = "";
                                    vibrate = false;
                                    if (ImageProcessingSDK.isEnableDebug()) {
                                        debugText = "Mean: " + df.format(analyser.meanBrightness)
                                                + "\nAbove: " + df.format(analyser.brightPercent)
                                                + "\nThresh: " + df.format(analyser.exposureScore);
                                    }
                                    showHint(promt, debugText, vibrate);
                                    // resultSent both blocks repeat reports from later frames and
                                    // stops finishWithResult afterwards; openNextScreen is called
                                    // with a null bitmap and no extraction data.
                                    if (!resultSent) {
                                        resultSent = true;
                                        openNextScreen(null, "", "", "", ResponseStatusCode.REAL_ID_NOT_DETECTED);
                                    }
                                }

                                // check id is placed inside the preview
                                if (!isIdInsideFrame(b, left, top, width, height)) {
                                    // A box outside the guide overrides any earlier prompt with
                                    // the align hint.
                                    promt = alignDocumentText;
                                    vibrate = true;
                                }

                            } else {
                                if (SdkUtils.isBlank(promt))
                                    promt = alignDocumentText;
                                vibrate = true;
                            }
                        }
                    }
                }
            } else {
                // Too much glare: results are not looked at and the glare hint is shown.
                promt = glareText;
                vibrate = true;
            }

            // Debug text is added under the prompt only when the SDK's debug flag is set.
            if (ImageProcessingSDK.isEnableDebug()) {

                debugText = "Mean: " + df.format(analyser.meanBrightness)
                        + "\nAbove: " + df.format(analyser.brightPercent)
                        + "\nThresh: " + df.format(analyser.exposureScore);
            }

        }

        // The final prompt and flag from the checks above decide the hint; vibrate false marks the
        // document as aligned through captureConfig.documentAligned.
        showHint(promt, debugText, vibrate);
    }

    @Override
    public void onPreviewConfigured(Size previewSize, int sensorOrientation, RectF guideRect) {

    }

    /**
     * Maps a portrait-fraction rectangle into the frame rotated by 90 degrees: new left is old
     * top, new top is 1 minus old right, new right is old bottom and new bottom is 1 minus old
     * left. The default guide (0.1, 0.05, 0.9, 0.95) becomes (0.05, 0.1, 0.95, 0.9).
     */
    private RectF rotateRect(RectF rect) {
        float top = rect.top;
        float right = 1f - (rect.left + rect.width());
        float bottom = top + rect.height();
        float left = right + rect.width();
        RectF newRect = new RectF(top, right, bottom, left);
        return newRect;
    }

    /**
     * Grows a fractional rectangle by the given margins and clamps it to the 0..1 range; the third
     * and fourth constructor values are the right and bottom edges, not sizes.
     */
    private android.graphics.RectF expandRect(android.graphics.RectF rect, float left, float top, float right, float bottom) {

        // A margin that would push an edge to or past 0 clamps it to 0, e.g. 0.1 minus 0.1 gives
        // 0.
        float x = rect.left - left > 0 ? rect.left - left : 0f;
        float y = rect.top - top > 0 ? rect.top - top : 0f;

        float newWidth = Math.min(rect.right + right, 1f);
        float newHeight = Math.min(rect.bottom + bottom, 1f);

        android.graphics.RectF rectf = new android.graphics.RectF(x, y, newWidth, newHeight);
        return rectf;
    }

    /**
     * Barcode task callback. A non-blank error string is forwarded as the barcode argument of
     * finishWithResult, so success here means receiving a non-blank string.
     */
    @Override
    public void onResult(Bitmap bmp, String error) {

        // Incremented on every callback, with or without data, so it counts finished barcode
        // attempts.
        barcodeFrameCount++;
        if (captureConfig.barcodeOnlyMode == true) {
            // In barcode-only mode a blank result does nothing; the scan continues until data
            // arrives or the ten-second timer fires.
            if (!SdkUtils.isBlank(error)) {
                try {
                    // Cancelling stops the timer from trying to finish again; finishWithResult
                    // would ignore it anyway once resultSent is set.
                    barcodeExtractionTimer.cancel();
                } catch (Exception e) {
                }
                imageMetaJsonObj = IDCaptureModelActivity.buildMetaJson("Y",String.valueOf(SdkXmlUtils.getElapsedMillis()));
                // The frame sent is lastBestBitmap, the one held when barcode-only mode began, not
                // the band that was scanned.
                finishWithResult(lastBestBitmap, error, "", "");
            }
        } else {
            if (!SdkUtils.isBlank(error)) {
                imageMetaJsonObj = IDCaptureModelActivity.buildMetaJson("Y",String.valueOf(SdkXmlUtils.getElapsedMillis()));
                // Outside barcode-only mode the scanned crop from recognizeText is sent with its
                // data.
                finishWithResult(bmp, error, "", "");
                Log.d("BARCODE", "##### BARCODE #####  send image and barcode data");
            } else {
                // After maxBarcodeScan empty results (15 by default) the capture switches to
                // barcode-only mode, so later frames scan a fixed band in onDetection instead of
                // detected ID crops.
                if (barcodeFrameCount >= maxBarcodeScan) {
                    Log.d("BARCODE", "##### BARCODE #####  barcode extraction count reached");
                    captureConfig.barcodeOnlyMode = true;
                    // The band spans 90% of the width and the middle 40% of the height, from 0.3
                    // to 0.7.
                    captureConfig.barcodeRect = new RectF(0.05f, 0.3f, 0.95f, 0.7f);
                    // The best frame is frozen now because barcode-only mode no longer feeds
                    // bestFrameHolder.
                    lastBestBitmap = bestFrameHolder.getFrame();

                    captureConfig.hintText = barcodeText;
                    try {
                        // Starts the ten-second limit; any exception from scheduling is only
                        // printed, so the scan would then wait for a barcode without that limit.
                        startBarcodeExtractionTimer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    ////// MRZ API CALLBACK ///////

    @Override
    public void onMrzFrameProcessed(Bitmap mrzBitmap, Map<String, String> mrzDataMap, double angle, FaceImageAnalyzer analyser) {
        // MRZ task callback. Frames whose text angle is not within 5 degrees of level are ignored
        // entirely: no count, no hint, no result.
        String promt = "";
        boolean vibrate = false;
        String debugData = "";
        // Level means under 5 or over 355 degrees, the range that getTextBlockAngle produces for
        // slight tilts either way.
        if (angle < 5 || angle > 355) {
            mrzFrameCount++;

            JSONObject imageData = new JSONObject();

            // Only non-empty maps are taken; when debugging, the raw MRZData entry is shown in the
            // debug view.
            if (mrzDataMap != null && mrzDataMap.size() > 0) {

                Log.d("ID_CAPTURE_MODEL", "onMRZFrameProcessed   count size: " + mrzDataMap.size());
                if (ImageProcessingSDK.isEnableDebug()) {
                    String rawData = mrzDataMap.get("MRZData");
                    if (!SdkUtils.isBlank(rawData)) {
                        showDebugText(rawData);
                    }
                }
                if (mrzData == null) {
                    mrzData = mrzDataMap;
                } else {
                    // The map with the most entries wins, and an equal-sized newer map replaces
                    // the older one, so mrzData grows toward the most complete reading.
                    if (mrzDataMap.size() >= mrzData.size()) {
                        mrzData = mrzDataMap;
                    }
                }
            }
            boolean isMRZValid = false;
            try {
                // MRZValid "Y" in any letter case ends the scan at once; otherwise it runs until
                // maxMRZScanCount level frames have been seen.
                if (mrzData != null && !mrzData.isEmpty() && mrzData.containsKey("MRZValid")) {
                    isMRZValid = "Y".equalsIgnoreCase(mrzData.get("MRZValid"));
                }
                if (!isMRZValid && mrzFrameCount < maxMRZScanCount) {
                    Log.d("ID_CAPTURE_MODEL", "onMRZFrameProcessed   count: " + mrzFrameCount);
                } else {
                    // Each key K is copied as K_MRZ under IDData. If no map has arrived by the
                    // final frame, the size call throws inside the try, the catch only logs, and
                    // the result carries an empty JSON object.
                    Log.d("ID_CAPTURE_MODEL", "onMRZFrameProcessed   count final: " + mrzData.size());
                    JSONObject mrzDataJson = new JSONObject();
                    for (String key : mrzData.keySet()) {
                        String value = mrzData.get(key);
                        mrzDataJson.put(key + "_MRZ", value);
                    }
                    imageData.put("IDData",mrzDataJson);
                }
            } catch (Exception e) {
                Log.d("ID_CAPTURE_MODEL", "onMRZFrameProcessed   count: " + mrzFrameCount);
            }
            // Same condition as above: still scanning, so the align hint is shown and the document
            // is marked as not aligned.
            if (!isMRZValid && mrzFrameCount < maxMRZScanCount) {
                if (SdkUtils.isBlank(promt))
                    promt = alignDocumentText;
                vibrate = true;

            } else {
                // The JSON text is XML-unescaped before being sent as the MRZ result string.
                String mrzError = StringEscapeUtils.unescapeXml(imageData.toString());
                if (captureConfig.scanMrzBarcode) {
                    // barcode and MRZ mode: the barcode of the same image joins the MRZ fields
                    mrzError = GenerateXsltTask.getBarcodeMRZData(GenerateXsltTask.scanAndReturnBarcodeData(mrzBitmap, barcodeXslt), mrzError);
                }
                imageMetaJsonObj = IDCaptureModelActivity.buildMetaJson("Y",String.valueOf(SdkXmlUtils.getElapsedMillis()));
                // A valid MRZ sends the frame it came from; on reaching the limit without one, the
                // held best frame is sent instead.
                if(isMRZValid){
                    finishWithResult(mrzBitmap, "", mrzError, "");
                }else{
                    finishWithResult(bestFrameHolder.getFrame(), "", mrzError, "");
                }

            }
            // Debug text also shows the measured angle of this frame.
            if (ImageProcessingSDK.isEnableDebug()) {
                debugData = "Mean: " + df.format(analyser.meanBrightness)
                        + "\nAbove: " + df.format(analyser.brightPercent)
                        + "\nThresh: " + df.format(analyser.exposureScore)
                        + "\nAngle: " + df.format(angle);
            }
            showHint(promt, debugData, vibrate);
        }

    }

    @Override
    public void onParsed(Bitmap mrzBitmap, Map<String, String> data) {
        JSONObject imageResult = new JSONObject();
        JSONObject dataResult = new JSONObject();
        try {
            for (String key : data.keySet()) {
                dataResult.put(key, data.get(key));
            }
            imageResult.put("IDData", dataResult);
        } catch (JSONException e) {
            // A JSON failure is only printed, so whatever was put before it is still sent.
            e.printStackTrace();
        }
        imageMetaJsonObj = IDCaptureModelActivity.buildMetaJson("Y",String.valueOf(SdkXmlUtils.getElapsedMillis()));
        finishWithResult(mrzBitmap, "", "", imageResult.toString());
    }

    private void getIntentData() {
        // read data from intent
        skipImageProcessingBundle = getIntent().getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE");
        // Requires the launch intent to carry SKIP_IMAGE_PROCESSING_BUNDLE, since every read here
        // goes through it; each other key falls back to the field's current default.
        imageType = skipImageProcessingBundle.getString(SdkConfig.processedImageTypesKey);
        // The keys are crossed: previewWidth takes the high-res height value and previewHeight the
        // width, which matches the landscape layout where the frame is rotated.
        previewWidth = skipImageProcessingBundle.getInt(SdkConfig.highResImgHeightKey, previewWidth);
        previewHeight = skipImageProcessingBundle.getInt(SdkConfig.highResImgWidthKey, previewHeight);
        backBtnColor = skipImageProcessingBundle.getString("BACK_BUTTON_COLOR", backBtnColor);
        backButtonColorAlpha = skipImageProcessingBundle.getFloat("BACK_BUTTON_COLOR_ALPHA", backButtonColorAlpha);

        idOutlineColor = skipImageProcessingBundle.getString("ID_OUTLINE_COLOR", idOutlineColor);
        idOutlineColorAlpha = skipImageProcessingBundle.getFloat("ID_OUTLINE_ALPHA", idOutlineColorAlpha);
        idOutsideOutlineColor = skipImageProcessingBundle.getString("ID_OUTSIDE_OUTLINE_COLOR", idOutsideOutlineColor);
        idOutsideOutlineColorAlpha = skipImageProcessingBundle.getFloat("ID_OUTSIDE_OUTLINE_ALPHA", idOutsideOutlineColorAlpha);
        idOutlineDetectedColor = skipImageProcessingBundle.getString("DETECTED_ID_OUTLINE_COLOR", idOutlineDetectedColor);
        idOutlineDetectedColorAlpha = skipImageProcessingBundle.getFloat("DETECTED_ID_OUTLINE_ALPHA", idOutlineDetectedColorAlpha);


        typefaceType = skipImageProcessingBundle.getString("TYPEFACE_TYPE", typefaceType);
        typefaceStyle = skipImageProcessingBundle.getInt("TYPEFACE_STYLE", typefaceStyle);
        textLabelSize = skipImageProcessingBundle.getString("TEXT_LABEL_SIZE", textLabelSize);
        textLabelColor = skipImageProcessingBundle.getString("TEXT_LABEL_COLOR", textLabelColor);
        textLabelColorAlpha = skipImageProcessingBundle.getFloat("TEXT_LABEL_ALPHA", textLabelColorAlpha);
        labelShadeEnable = skipImageProcessingBundle.getBoolean("labelShadeEnable", labelShadeEnable);

        backgroundColor = skipImageProcessingBundle.getString("id_capture_background_color", backgroundColor);
        backgroundColorAlpha = skipImageProcessingBundle.getFloat("id_capture_background_color_alpha", backgroundColorAlpha);

        countryId = skipImageProcessingBundle.getString("country_id", countryId);
        stateId = skipImageProcessingBundle.getString("state_id", stateId);
        idType = skipImageProcessingBundle.getString("id_type", idType);

        // Scan limits and quality thresholds can all be tuned from the bundle; the defaults are 15
        // frames, 700 for focus and 5 for saturation.
        maxMRZScanCount = skipImageProcessingBundle.getInt("maxMRZScanCount", maxMRZScanCount);
        maxBarcodeScan = skipImageProcessingBundle.getInt("maxBarcodeScan", maxBarcodeScan);
        maxMRZBarcodeScanCount = skipImageProcessingBundle.getInt("maxMRZBarcodeScanCount", maxMRZBarcodeScanCount);
        laplaceFocusScore = skipImageProcessingBundle.getInt("laplaceFocusScore", laplaceFocusScore);
        idSaturationScore = skipImageProcessingBundle.getInt("idSaturationScore", idSaturationScore);

        rectOptionDisable = skipImageProcessingBundle.getBoolean("idDisableRectDrawing", rectOptionDisable);
        Log.d("", "");
    }

    /**
     * Each label comes from the SDK's label table when that value is non-blank, otherwise from the
     * app's string resources.
     */
    private void loadImageLabelsFromResources() {
        // Load label text, falling back to resources
        moveCloserText = SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("move_id_closer")) ? getString(R.string.move_id_closer) : ImageProcessingSDK.getLabelForKey("move_id_closer");
        moveAwayText = SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("move_id_away")) ? getString(R.string.move_id_away) : ImageProcessingSDK.getLabelForKey("move_id_away");
        glareText = SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture")) ? getString(R.string.too_much_glare_img_capture) : ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture");
        barcodeText = SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle")) ? getString(R.string.align_barcode_inside_rectangle) : ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle");
        alignDocumentText = SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("align_document_inside_rectangle")) ? getString(R.string.align_document_inside_rectangle) : ImageProcessingSDK.getLabelForKey("align_document_inside_rectangle");
    }

    /**
     * Builds the capture settings; it must run after getIntentData, since colours, ids and preview
     * size all come from the bundle.
     */
    private CaptureConfig buildImageConfig() {

        CaptureConfig config = new CaptureConfig();
        // Guide rectangle in portrait fractions: 10% margins left and right and 5% top and bottom;
        // onDetection and isIdInsideFrame rotate it into frame space.
        RectF rect = new RectF(0.1f, 0.05f, 0.9f, 0.95f);
        config.guideRect = rect;

        config.textLabelColor = parseColor(textLabelColor);
        config.idOutlineColor = parseColor(idOutlineColor);
        // Below full opacity the alpha is written as two hex digits in front of the colour, e.g.
        // 0.5 rounds to 128, giving "#80FFFFFF" in ARGB form.
        if (backgroundColorAlpha < 1.0f) {
            int idCaptureBackColorAlpha = Math.round(backgroundColorAlpha * 255);
            config.backgroundColor = "#" + String.format(Locale.US, "%02X", idCaptureBackColorAlpha) + backgroundColor;
        } else {
            config.backgroundColor = "#" + backgroundColor;
        }
        config.detectedOutlineColor = parseColor(idOutlineDetectedColor);
        config.showGuideRect = true;
        config.disableRectDrawing = rectOptionDisable;

        // The barcode template is looked up regardless of the ids; a null result means no barcode
        // scanning.
        barcodeXslt = GenerateXsltTask.getXsltNodeForBarcode(countryId, stateId, idType, GenerateXsltTask.convertImageType(imageType));

        // MRZ and text templates are looked up only when at least one id is given; otherwise both
        // stay null.
        if (!SdkUtils.isBlank(countryId) || !SdkUtils.isBlank(stateId) || !SdkUtils.isBlank(idType)) {
            mrzLayout = GetTemplateInfoTask.isTemplateFoundForMRZ(countryId, stateId, idType,
                    GenerateXsltTask.convertImageType(imageType));
            textLayout = GetTemplateInfoTask.isTemplateFoundForTextExtraction(countryId, stateId, idType,
                    GenerateXsltTask.convertImageType(imageType));
            // A passport with no MRZ template still gets an empty layout, so passports always take
            // an MRZ mode.
            if (mrzLayout == null && IdType.PASSPORT.getIdType().equalsIgnoreCase(idType)) {
                mrzLayout = new OCRLayoutDefs();
            }
        }

        // BOTH MRZ AND BARCODE ARE PRESENT
        if (mrzLayout != null && barcodeXslt != null) {
            // Mode priority: MRZ plus barcode, then passport MRZ, then other MRZ, then barcode,
            // then text; at most one scan flag is set.
            config.scanMrzBarcode = true; // scan mrz and barcode
            config.hintText = "align_id_and_mrz_inside_rectangle";
            if (IdType.PASSPORT.getIdType().equalsIgnoreCase(idType)) {
                // Passports use mrzTop 77 and other IDs use mrzTop 63, both with mrzBottom 100;
                // the values travel to the MRZ task inside captureConfig.
                config.mrzTop = 77;
                config.mrzBottom = 100;
                // Passport modes shrink the width by 10%, e.g. 1170 becomes 1053, which raises the
                // aspect ratio set below.
                previewWidth = (int) (previewWidth - (previewWidth * 0.1));
            } else {
                config.mrzTop = 63;
                config.mrzBottom = 100;
            }

        } else if (IdType.PASSPORT.getIdType().equalsIgnoreCase(idType) && mrzLayout != null) {
            config.scanPassport = true;
            config.mrzTop = 77;
            config.mrzBottom = 100;
            config.hintText = "align_id_and_mrz_inside_rectangle";
            previewWidth = (int) (previewWidth - (previewWidth * 0.1));
        } // MRZ present but not passport
        else if (mrzLayout != null) {
            config.scanNid = true; // scan mrz
            config.mrzTop = 63;
            config.mrzBottom = 100;
            config.hintText = "align_id_and_mrz_inside_rectangle";
        } else if (barcodeXslt != null) {
            config.scanBarcode = true;
            config.hintText = "align_id_and_mrz_inside_rectangle";
        } else if (mrzLayout == null && barcodeXslt == null && textLayout != null) {
            config.scanText = true;
            config.hintText = "align_id_inside_rectangle";
        }
        // Height over width, e.g. 800 / 1170 ≈ 0.68, or 800 / 1053 ≈ 0.76 after the passport
        // shrink.
        config.aspectRatio = (float) previewHeight / (float) previewWidth;
        return config;
    }

    /**
     * Adds '#' and parses with Color.parseColor; a blank or unparsable string is logged and gives
     * 0.
     */
    int parseColor(String color_string) {
        int color = 0;
        try {
            if (!SdkUtils.isBlank(color_string)) {
                color = Color.parseColor("#" + color_string);
            }
        } catch (Exception e) {

            Logger2.logDebug("ID_CAPTURE_MODEL", "Unable to parse color_string " + e);
        }
        return color;
    }

    /**
     * Single exit for successful results; synchronized together with resultSent, so callbacks
     * racing from the timer, task and recognizer threads open at most one screen.
     */
    private synchronized void finishWithResult(Bitmap bmp, String barcode, String mrzData, String textData) {

        if (!resultSent) {
            resultSent = true;
            // The bitmap is encoded to Base64 under the size limit given by maxLevel and decoded
            // again, so the next screen receives the reduced image, not the camera crop.
            Bitmap bmpFinal = com.fenmevia.acquisitionapp.scan.ImageUtils.base64ToBitmap(com.fenmevia.acquisitionapp.scan.ImageUtils
                    .bitmapToBase64Limited(this, bmp, com.fenmevia.acquisitionapp.scan.ImageUtils.maxLevel));
            openNextScreen(bmpFinal, barcode, mrzData, textData, ResponseStatusCode.SUCCESS);
        }
    }

    /**
     * Records a capture event, then either hands the image to the snippet screen or stores it for
     * the preview screen with all scan flags and results; the activity finishes in both cases.
     */
    private void openNextScreen(Bitmap bitmap, String barcodeData, String mrz, String textData, ResponseStatusCode status) {
        // The event's count field is the fixed "Camera" here, whereas the cancel path uses the
        // per-type capture count.
        JSONObject eventObject = KinesisFirehose.getEventRecordJson("", "ID Capture",
                KinesisFirehose.convertImageTypeFieldName(imageType), "Image", "Camera", String.valueOf(SdkXmlUtils.getElapsedMillis()),
                SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
        KinesisFirehose.getInstance(this).saveKinesisRecords(this, eventObject);


        if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
            // In snippet mode the image travels as a Base64 string without newlines through
            // FormData, and earlier snippet data is cleared first.
            String base64 = com.fenmevia.acquisitionapp.scan.ImageUtils.removeNewlines(com.fenmevia.acquisitionapp.scan.ImageUtils.bitmapToBase64(bitmap));
            FormData.setProductId(base64);
            ImageProcessingSDK.getInstance().clearSnippetData();
            Intent intent = new Intent(IDCaptureModelLandscapeActivity.this, SnippetCaptureActivity.class);
            intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", skipImageProcessingBundle);
            startActivity(intent);
            finish();
        } else {

            // The bitmap goes through a static field instead of the intent; initView of the next
            // capture recycles it.
            SkipImageProcessingActivity.capturedBitmap = bitmap;
            Intent intent = new Intent(IDCaptureModelLandscapeActivity.this, ImagePreviewActivity.class);
            intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", skipImageProcessingBundle);
            intent.putExtra("IMAGE_CONFIG_DATA", imageMetaJsonObj.toString());
            // Error messages are derived from each scan flag and the returned string, so the
            // preview screen gets a message even when the string is empty.
            intent.putExtra("BARCODE_ERROR_MESSAGE", GenerateXsltTask.barcodeScanErrorMessage(captureConfig.scanBarcode, barcodeData));
            intent.putExtra("MRZ_ERROR_MESSAGE", GenerateXsltTask.mrzScanErrorMessage(captureConfig.scanPassport || captureConfig.scanNid, mrz));
            intent.putExtra("SCAN_BARCODE_DATA", captureConfig.scanBarcode);
            intent.putExtra("SCAN_MRZ_DATA", captureConfig.scanPassport || captureConfig.scanNid);
            intent.putExtra("SCAN_BARCODE_MRZ_DATA", captureConfig.scanMrzBarcode);
            intent.putExtra("SCAN_TEXT_COMPONENT_DATA", captureConfig.scanText);

            intent.putExtra("BARCODE_RESULT", barcodeData);
            intent.putExtra("MRZ_RESULT", mrz);
            intent.putExtra("TEXT_RESULT", textData);
            intent.putExtra("RESPONSE_STATUS_CODE", status);
            // Clears activities above an existing preview screen in the task, so capture screens
            // do not pile up.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onCaptureError(final ResponseStatusCode statusCode) {
        resultSent = true;
        // The SDK's image processing listener is preferred; when there is none, the general SDK
        // listener is cast to the interface for the image type.
        if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Every listener gets an empty data map and the response built from the status
                    // code; front and back, primary and secondary, share the auto-capture
                    // callback.
                    if (statusCode == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
                        HashMap<String, String> data = new HashMap<>();
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureProofOfAddressResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBankStatementResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBirthCertificateResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }
                    } else if (statusCode == ResponseStatusCode.PERMISSION_NOT_GRANTED) {
                        HashMap<String, String> data = new HashMap<>();
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureProofOfAddressResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBankStatementResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBirthCertificateResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }
                    }
                }
            });
        } else {
            // These casts assume the registered listener implements the interface that matches
            // imageType; a listener that does not would throw ClassCastException here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (statusCode == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
                        HashMap<String, String> data = new HashMap<>();
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ((ProofOfAddressResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureProofOfAddressResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ((BankStatementResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBankStatementResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ((GenericDocumentResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ((SnippetCaptureResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onSnippetImageCaptureResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }
                    } else if (statusCode == ResponseStatusCode.PERMISSION_NOT_GRANTED) {
                        HashMap<String, String> data = new HashMap<>();
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ((ProofOfAddressResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureProofOfAddressResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ((BankStatementResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBankStatementResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ((GenericDocumentResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ((SnippetCaptureResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onSnippetImageCaptureResultAvailable(data, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }
                    }
                }
            });
        }
        // Called right after posting, so the listener callback may run after finish has been
        // requested.
        finish();
    }

    /**
     * Joins the prompt and debug text with a newline and updates the hint on the UI thread; the
     * vibrate flag is stored inverted as documentAligned.
     */
    private void showHint(String promt, String debugText, final boolean vibrate) {
        final String promtFinal = promt;
        final String hintMessage = promtFinal + (SdkUtils.isBlank(debugText) ? "" : ("\n" + debugText));
        runOnUiThread(() -> {
            // Updated on every call, even when the text update below is skipped.
            captureConfig.documentAligned = !vibrate;
            boolean shouldUpdateText = true;

            // skip every second update
            hintToggleCount++;
            // Counts 1, 2, 0, so every second call keeps the old text, which slows down how fast
            // hints change.
            if (hintToggleCount == 2) {
                hintToggleCount = 0;
                shouldUpdateText = false;
            }

            if (shouldUpdateText) idCaptureHintTxtView.setText(hintMessage);
            // Visibility follows the text actually shown, so a skipped update leaves the previous
            // state in place; an empty hint hides the layout.
            if (SdkUtils.isBlank(idCaptureHintTxtView.getText().toString())) {
                idCaptureHintLayout.setVisibility(View.GONE);
            } else {
                idCaptureHintLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Writes raw debug data, such as MRZ text, to the separate debug view on the UI thread.
     */
    private void showDebugText(String debugText) {
        runOnUiThread(() -> {
            debugDataTxtView.setText(debugText);
        });
    }

    /**
     * Posted to the UI thread, so captureReady turns true slightly after initView returns; frames
     * seen before that take the normal detection path.
     */
    private void enableSnippetCapture() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                    captureReady = true;
                    captureImgBtn.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Same placement test as inside onDetection, for low-confidence results: the clamped box must
     * sit strictly inside the frame, within the tolerant guide, and be taller than 80% of the
     * rotated guide height.
     */
    private boolean isIdInsideFrame(Bitmap bitmap, int left, int top, int width, int height) {
        boolean inside = false;

        int bitmapWidth = bitmap.getWidth(), bitmapHeight = bitmap.getHeight();

        int x = Math.max(0, left);
        int y = Math.max(0, top);
        width = bitmapWidth >= x + width ? width : bitmapWidth - x;
        height = bitmapHeight >= y + height ? height : bitmapHeight - y;

        // A box touching the top or left edge, or zero-sized after clamping, returns false without
        // the guide test.
        if (x > 0 &&
                y > 0 &&
                width > 0 &&
                height > 0 &&
                bitmapWidth >= x + width
                && bitmapHeight >= y + height) {
            boolean isIdCornerPointsInsideFrame = true;
            boolean hasMinimumIdHeight = true;
            if (captureConfig != null &&
                    captureConfig.guideRect != null) {

                RectF rect = captureConfig.guideRect;

                RectF adjustedRect = rotateRect(rect);
                RectF relativeRect = new RectF(adjustedRect.left * bitmapWidth,
                        adjustedRect.top * bitmapHeight, adjustedRect.right * bitmapWidth,
                        adjustedRect.bottom * bitmapHeight);

                RectF adjustedIdTolerantRect = rotateRect(expandRect(rect, .1f, .05f, .1f, .05f));
                RectF relativeIdTolerantRect = new RectF(adjustedIdTolerantRect.left * bitmapWidth,
                        adjustedIdTolerantRect.top * bitmapHeight, adjustedIdTolerantRect.right * bitmapWidth,
                        adjustedIdTolerantRect.bottom * bitmapHeight);

                RectF detectIDRect = new RectF(x, y, x + width, y + height);
                isIdCornerPointsInsideFrame = relativeIdTolerantRect.contains(detectIDRect);

                float heightPercentage = 100f * (detectIDRect.height() / relativeRect.height());
                hasMinimumIdHeight = heightPercentage > 80f;
                Log.d("ID", "ID height % :" + heightPercentage);
            }
            if (isIdCornerPointsInsideFrame && hasMinimumIdHeight) {
                inside = true;

            }
        }
        return inside;
    }

    /**
     * Runs ML Kit text recognition on an accepted crop to measure tilt; a level crop then starts
     * barcode or text extraction, or finishes directly when sharp enough.
     */
    private void recognizeText(final Bitmap image, final DetectionResult detectionResult,
                               final int laplaceFocusScore, final FaceImageAnalyzer analyser) {
        // init mlkit text recognizer
        InputImage inputImage = InputImage.fromBitmap(image, 0);
        // A new recognizer is created for each call and closed in the complete listener, after
        // success or failure.
        TextRecognizer textRecognizer = TextRecognition.getClient();
        // start recognition
        textRecognizer.process(inputImage).addOnSuccessListener(new OnSuccessListener<Text>() {
            @Override
            public void onSuccess(Text text) {

                // Tilt comes from the largest text block; a crop with no text gives 0, which
                // counts as level.
                double angle = getTextBlockAngle(text);
                String promt = "";
                String debugMessage = "";
                boolean isShow = true;

                Log.d("ID DETECT ANGLE:  ", "############### FINAL ID DETECT ANGLE ###############" + angle);

                if (ImageProcessingSDK.isEnableDebug()) {
                    debugMessage = "Mean: " + df.format(analyser.meanBrightness)
                            + "\nAbove: " + df.format(analyser.brightPercent)
                            + "\nThresh: " + df.format(analyser.exposureScore)
                            + "\nAngle: " + df.format(angle);
                }

                // Level means within 5 degrees either way; only then is the crop offered again to
                // bestFrameHolder and extraction considered.
                if (angle < 5 || angle > 355) {
                    isShow = false;
                    bestFrameHolder.update(detectionResult.getQualityScore().floatValue(), image);
                    if (captureConfig.scanBarcode) {
                        // Starts continue while barcodeTaskCount is at most maxBarcodeScan, so
                        // with 15 up to 16 tasks start from here.
                        if (maxBarcodeScan >= barcodeTaskCount) {
                            if (barcodeTask != null && barcodeTask.running == true) {
                                Log.d("BARCODE", "##### BARCODE #####  task already running");
                            } else {
                                barcodeTaskCount++;
                                barcodeTask = new BarcodeExtractTask(IDCaptureModelLandscapeActivity.this, image, barcodeXslt, 4);
                                barcodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                Log.d("BARCODE", "##### BARCODE #####  start barcode extraction");
                            }
                        }

                    } else if (captureConfig.scanText) {
                        if (textTask != null && textTask.running == true) {
                            Log.d("TEXT", "##### TEXT #####  task already running");
                        } else {
                            // The crop is scaled to the text template's own size before
                            // extraction, and the unscaled crop is passed along as well.
                            Bitmap bitmap = Bitmap.createScaledBitmap(image, (int) textLayout.getSize().width, (int) textLayout.getSize().height, true);
                            textTask = new TextExtractionTask(IDCaptureModelLandscapeActivity.this, bitmap, image, textLayout);
                            textTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            Log.d("TEXT", "##### TEXT #####  start Text extraction");
                        }
                    } else if (detectionResult.getQualityScore() > laplaceFocusScore) {
                        // With no barcode or text mode, a level crop whose quality score beats the
                        // threshold passed in finishes straight away.
                        finishWithResult(image, "", "", "");
                    }
                    else {
                        // Counts level frames that failed the quality threshold; the 15th sends
                        // the held best frame instead.
                        angleFailCount++;
                        if (angleFailCount >= 15) {
                            finishWithResult(bestFrameHolder.getFrame(), "", "", "");
                        }

                    }
                } else {
                    // A tilted crop shows the align hint and marks the document as not aligned.
                    if (SdkUtils.isBlank(promt))
                        promt = alignDocumentText;
                }

                // isShow doubles as the vibrate flag: false after a level crop, true when tilted.
                showHint(promt, debugMessage, isShow);
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                    }
                })
                .addOnCompleteListener(task -> textRecognizer.close());
    }

    /**
     * Picks the text block with the largest area and returns the angle of its top edge in degrees
     * from 0 to 360, or 0 when there are no blocks.
     */
    public static double getTextBlockAngle(final Text tb) {
        Text.TextBlock biggestTextBlock = null;
        double idAngle = 0;
        float blockArea = 0;
        List<Text.TextBlock> idTextBlock = tb.getTextBlocks();
        // No text blocks means no tilt can be measured; the 0 returned passes callers' level
        // check.
        if (idTextBlock.size() == 0) {
            return idAngle;
        }
        for (int i = 0; i < idTextBlock.size(); i++) {
            Point[] cornerPoints = idTextBlock.get(i).getCornerPoints();
            Log.d("ID DETECT:  ", "############### ID BLOCK CORNER POINT #################" + i);
            if (null != cornerPoints && cornerPoints.length > 0) {
                Log.d("ID DETECT:  ", "############### ID BLOCK CORNER POINT 0 ###############" + cornerPoints[0]);
                Log.d("ID DETECT:  ", "############### ID BLOCK CORNER POINT 1 ###############" + cornerPoints[1]);
                Log.d("ID DETECT:  ", "############### ID BLOCK CORNER POINT 2 ###############" + cornerPoints[2]);
                Log.d("ID DETECT:  ", "############### ID BLOCK CORNER POINT 3 ###############" + cornerPoints[3]);
                Point p0 = cornerPoints[0];
                Point p1 = cornerPoints[1];
                Point p2 = cornerPoints[2];

                // Area is the top-edge width times the right-edge height from the first three
                // corner points, e.g. corners (100,200), (300,200), (300,260) give 200 × 60 =
                // 12000; blocks with a non-positive area are never picked.
                float area = (float) (p1.x - p0.x) * (p2.y - p1.y);
                Log.d("ID DETECT:  ", "############### ID AREA OF BLOCK #################" + area);
                if (area > blockArea) {
                    blockArea = area;
                    biggestTextBlock = idTextBlock.get(i);
                }
            }
        }
        if (null != biggestTextBlock) {
            Point[] idTextCornerPoints = biggestTextBlock.getCornerPoints();
            if (idTextCornerPoints.length > 0) {
                Point p0 = idTextCornerPoints[0];
                Point p1 = idTextCornerPoints[1];
                Log.d("ID DETECT:  ", "############### ID BIGGEST BLOCK CORNER POINT 0 ###############" + idTextCornerPoints[0]);
                Log.d("ID DETECT:  ", "############### ID BIGGEST BLOCK CORNER POINT 1 ###############" + idTextCornerPoints[1]);
                Log.d("ID DETECT:  ", "############### ID BIGGEST BLOCK CORNER POINT 2 ###############" + idTextCornerPoints[2]);
                Log.d("ID DETECT:  ", "############### ID BIGGEST BLOCK CORNER POINT 3 ###############" + idTextCornerPoints[3]);
                // Only the first two corners, the top edge, set the angle.
                double angle = angleBetween(p0, p1);
                Log.d("ID DETECT:  ", "############### ID CALCULATE ANGLE ###############" + angle);
                if (angle > 0.0) {
                    if (angle <= 0.0) {
                        angle += (double) 360.0;
                    }
                    if (angle > idAngle) {
                        idAngle = angle;
                    }
                } else {
                    // Non-positive angles are moved into 0..360, e.g. a top edge dropping 10
                    // pixels over 200 gives about -2.86, which becomes 357.14 and so counts as
                    // level; a rise of 10 over 200 gives about 2.86.
                    if (angle <= 0.0) {
                        angle += (double) 360.0;
                    }
                    if (idAngle > angle || idAngle == 0.0) {
                        idAngle = angle;
                    }
                }
            }
        }
        return idAngle;
    }

    /**
     * Returns the direction from start to end in degrees, from -180 to 180; the y difference is
     * reversed because image y grows downward, so a rising edge gives a positive angle.
     */
    public static double angleBetween(Point start, Point end) {
        double dy = (double) (start.y - end.y);
        double dx = (double) (end.x - start.x);
        double radians = Math.atan2(dy, dx);
        double degrees = Math.toDegrees(radians);
        return degrees;
    }
}
