/*
 * Runs a portrait camera screen that captures a document image, scores each preview frame for
 * light, focus and glare, and then opens a preview or snippet screen, or reports a cancel or
 * permission failure to the SDK listener. Fotoapparat passes each frame to FrameAnalyzer, which
 * crops it with OpenCV, scores it and queues good frames in frameBuffer for the
 * DocumentCaptureThread worker. The worker reports back through the FrameCallback methods, and
 * both onFrame and the capture button end in handleCapturedBitmap. Flags that onCreate sets from
 * the bundle and from template lookups send a capture through barcode scanning, ML Kit MRZ
 * reading, per-component text OCR, or none of these. resultSent, finalCapturePending and the
 * static GenerateXsltTask.barcodeExtractData are shared by the frame callback, the worker, the
 * timers, the AsyncTasks and the UI thread.
 */
package com.fenmevia.imageprocessing;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.CalveRia.Component;
import com.CalveRia.GenerateTemplateTask;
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
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.acquisitionapp.mrz.MrzParser;
import com.fenmevia.acquisitionapp.mrz.MrzResult;
import com.fenmevia.acquisitionapp.mrz.Strings;
import com.fenmevia.acquisitionapp.views.OverlayView;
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
import com.fenmevia.helpers.CameraUtils;
import com.fenmevia.helpers.FontUtils;
import com.fenmevia.helpers.LocaleHelper;
import com.fenmevia.helpers.PreferenceUtils;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.snippet.SnippetCaptureActivity;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.log.LoggersKt;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.BitmapPhoto;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.result.WhenDoneListener;
import io.fotoapparat.selector.AspectRatioSelectorsKt;
import io.fotoapparat.selector.FocusModeSelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import io.fotoapparat.selector.SelectorsKt;
import io.fotoapparat.selector.SensorSensitivitySelectorsKt;
import io.fotoapparat.view.CameraView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Implements OverlayView.OnCanvasSizeListener so onSizeFound learns the drawn view size. It
 * implements DocumentCaptureThread.FrameCallback so the worker built in startCamera, which
 * receives this activity, can report detection, quality and capture events back here.
 */
public class SkipImageProcessingPortraitActivity extends AppCompatActivity implements
        OverlayView.OnCanvasSizeListener, DocumentCaptureThread.FrameCallback {

    // Configuration variables with defaults (set from Bundle in onCreate)
    private int lightThreshold = 60;
    /**
     * Quality gates used by FrameAnalyzer. A frame passes only when its mean brightness is above
     * lightThreshold, its blur score is above focusThreshold and its glare percent is at most
     * glareThreshold. maxFocusThreshold is only handed on to the worker.
     */
    private int focusThreshold = 15;
    private int maxFocusThreshold = 25;
    private int glareThreshold = 5;
    private boolean capturePortrait = true;
    /**
     * Output size of a capture. The bundle can override it. buildCaptureSettings lowers a width
     * still at 1170 to 1100 for passports, and onCreate copies both values into sessionState as
     * matchCount and totalCount.
     */
    private int maxCaptureWidth = 1170;
    private int maxCaptureHeight = 830;
    /**
     * Seconds before the capture button appears. bindViews multiplies the value by 1000, so 30
     * becomes a 30000 ms Timer delay.
     */
    private int autoCaptureDelaySeconds = 30;
    /**
     * When true, every analysed frame shows the capture button, and FrameAnalyzer skips scoring
     * and never queues frames for the worker.
     */
    private boolean manualCaptureOnly = false;

    // Color/style configuration
    private String idOutlineColor = "FFAD36";
    /**
     * Colors are hex strings without the leading '#'. bindViews adds the '#' and parses each one
     * with Color.parseColor, and a blank or unparsable value leaves that element transparent.
     */
    private String detectedIdOutlineColor = "6EB24C";
    private String idOutsideOutlineColor = "487D95";
    private String detectedIdOutsideOutlineColor = "487D95";
    private String backButtonColor = "487D95";
    private String textLabelColor = "FFFFFF";
    private String headerTextLabelColor = "FFFFFF";
    /**
     * Text sizes are held as strings. A blank value keeps the layout size; any other value goes
     * through Float.valueOf to setTextSize, so it must be numeric.
     */
    private String headerTextLabelSize = "";
    private String textLabelSize = "";
    private String captureButtonColor = "";
    /**
     * Opacities run from 0 to 1. View alphas use them directly, and paint alphas multiply them by
     * 255, so 0.5 becomes 127.
     */
    private float idOutlineAlpha = 1;
    private float detectedIdOutlineAlpha = 1;
    private float idOutsideOutlineAlpha = 1;
    private float detectedIdOutsideOutlineAlpha = 1;
    private float backButtonAlpha = 1;
    private float textLabelAlpha = 1;
    private float headerTextLabelAlpha = 1;
    private float captureButtonAlpha = 1;
    /**
     * The value "Thick", in any case, gives a 20 px overlay stroke; any other value gives 10 px.
     */
    private String idCaptureBorder = "Thick";
    /**
     * Parsed in bindViews from detectedIdOutsideOutlineColor. onDocumentFound paints the area
     * outside the outline with this color once a document is found.
     */
    private int faceOutlineOutsideColor = Color.TRANSPARENT;
    /**
     * Region of the converted camera frame that matches the visible preview. It is computed from
     * the first frame that converts and is then reused for every later frame.
     */
    private Rect cropRect;
    /**
     * Compared in FrameAnalyzer with the current view size and preferred aspect ratio to decide
     * whether to write the current values to preferences.
     */
    private int lastCameraWidth, lastCameraHeight;
    private float lastAspectRatio = 1f;

    private float borderWidth;

    /**
     * Static, so the value outlives this screen. When true, buildCaptureSettings turns mrzMode off
     * again after a layout was found.
     */
    public static boolean skipImageForSnippet =false;
    /**
     * Static flag that makes the next onFrame skip one MRZ attempt. It is cleared when onFrame
     * consumes it, and runMrzOcr sets it after reading an MRZ in barcodeMrzMode so that the next
     * capture goes to the barcode instead.
     */
    public static boolean retryAfterMrzFailure =false;

    // Label variables
    private String lightLabel;
    /**
     * Screen texts that loadLabels fills, each from the SDK's custom labels or from a string
     * resource.
     */
    private String focusLabel;
    private String glareLabel;
    private String alignDocumentMessage;
    private String tooDarkMessage;
    private String outOfFocusMessage;
    private String tooMuchGlareMessage;
    private String pageTitle;
    private String scanBarcodeTitle;
    private String scanBarcodeMessage;

    private String alignMrzMessage;
    private String alignBarcodeMessage;
    private String barcodeMrzNotFoundMessage;

    // Layout views
    private CameraView cameraView;
    private ImageView cameraPreviewImage;
    private OverlayView overlayView;

    private ImageButton resizeOutlineButton;

    private TextView titleTextView;
    private TextView hintTextView;
    private ImageView titleImageView;
    private ImageButton captureButton;
    /**
     * Shows the light, focus and glare scores. bindViews hides it unless SDK debug is enabled.
     */
    private TextView debugTextView;
    private ProgressDialog progressDialog;
    /**
     * Allocated in startCamera, refilled with each RGBA-converted frame and released in onPause.
     */
    private Mat rawFrameMat;
    private Mat scratchMat;

    /**
     * Clone of the most recent cropped frame. The capture button cuts guideRect out of it so it
     * does not have to take a new photo.
     */
    private Mat previewMat;
    private Vector<Mat> matPool = new Vector<Mat>();
    private boolean frameBusy = false;
    /**
     * Once true, FrameAnalyzer ignores all frames. It is set when a capture or cancel is sent, and
     * reset when an MRZ read or onFrame fails so that scanning resumes.
     */
    private boolean resultSent = false;
    private Timer autoCaptureTimer;
    /**
     * Delivers a capture held by onCapture after 10 s even if no barcode was read. It is cancelled
     * when a barcode arrives or when the screen pauses.
     */
    private Timer barcodeTimer;
    /**
     * Outline rect in view pixels, set by applyTemplate.
     */
    private Rect templateRect;
    /**
     * Guide area in the coordinates of the cropped frame. It is recomputed on every frame and
     * handed to the worker, and it is null until the first frame is processed.
     */
    private Rect guideRect;
    private int frameCount = 0;
    private int frameSkipCount = 0;
    private String[] devicesWithoutFlash = {"SM-T355Y",
            "KOB-L09"};

    private boolean outlineSizeLarge = true; // whether to show large outline or small outline

    /**
     * Size of the overlay canvas from onSizeFound. Both values are 0 until that callback runs.
     */
    private int cameraWidth, cameraHeight;
    /**
     * matchCount and totalCount serve as the capture width and height. Manual photos are scaled to
     * exactly that size, and computeCenteredRect takes the outline shape from this object.
     */
    private SessionState sessionState;
    private float previewAspectRatio;
    /**
     * Queue shared with cameraWorker. FrameAnalyzer offers good frames to it, and onPause clears
     * it.
     */
    private FrameBuffer frameBuffer = new FrameBuffer();
    private DocumentCaptureThread cameraWorker = null;
    /**
     * Extra capture data sent to the preview as IMAGE_CONFIG_DATA. Each capture path rebuilds it.
     */
    private JSONObject imageConfig = new JSONObject();
    private Bundle skipBundle;
    /**
     * Screen diagonal in inches. A value above 6, together with a capture size taller than it is
     * wide, shrinks the outline fill from 93 % to 85 %.
     */
    private double deviceScore;
    private String typefaceType = "DEFAULT";
    private String headerTypeface = "DEFAULT";
    private int typefaceStyle = Typeface.NORMAL;
    private int headerTypefaceStyle = Typeface.NORMAL;


    private String imageType;


    private String countryId;
    private String stateId;
    private String idType;

    /**
     * True when a barcode template node exists for this document. buildCaptureSettings folds it
     * into barcodeMrzMode when an MRZ layout is also found.
     */
    private boolean barcodeMode = false;

    /**
     * Left empty so the system back key does nothing. The on-screen back button is the only way to
     * cancel, and it reports IMAGE_NOT_CAPTURED.
     */
    public void onBackPressed() {
    }

    /**
     * Barcode template node, or null when none matches. It is used for every barcode scan and for
     * choosing the barcode hint text in loadLabels.
     */
    private XsltFormat calveRia;
    /**
     * Allows only one live-frame BarcodeScanTask at a time; the flag is cleared in onPostExecute.
     */
    private boolean barcodeScanning = false;
    /**
     * Counts live scans started while barcode data was already stored. When it reaches 5, the
     * stored data is cleared so that a fresh read is forced.
     */
    private int barcodeScanCount = 0;
    /**
     * Only passed on to the worker; the live-scan reset in FrameAnalyzer uses the fixed count of
     * 5.
     */
    private int maxBarcodeScan = 5;


    private Bitmap barcodeBitmap;

    /**
     * Set by onCapture when a capture should wait for a barcode. While it is true, frames are not
     * queued, the hint shows the barcode message and the capture button stays hidden.
     */
    private boolean finalCapturePending = false;
    /**
     * The capture held back until a barcode is read or barcodeTimer fires; both paths pass it to
     * onFrame.
     */
    private Mat pendingMat;
    private ImageFrame pendingResult;

    private boolean labelShadeEnabled = true;

    private CaptureSettings captureSettings;

    private boolean mrzMode = false;
    /**
     * After buildCaptureSettings, barcodeMrzMode excludes both mrzMode and barcodeMode. runMrzOcr
     * later turns barcodeMode back on while the combined mode waits for the barcode.
     */
    private boolean barcodeMrzMode = false;
    private int maxBarcodeScanCount = 15;
    /**
     * Limit on failed MRZ reads. onFrame stops attempting MRZ once mrzScanCount exceeds it, and
     * runMrzOcr accepts an invalid MRZ once the count reaches it.
     */
    private int maxMrzScanCount = 15;
    private int maxMrzBarcodeScanCount = 15;
    private int mrzScanCount = 0;
    private int barcodeScanCountValue = 0;
    private int mrzBarcodeScanCount = 0;
    /**
     * Ensures only one ML Kit MRZ recognition runs at a time; it is reset on failure or when no
     * usable MRZ was found.
     */
    private boolean textScanInProgress = false;
    /**
     * Largest MRZ field map seen across attempts. A new map replaces it when it has at least as
     * many entries.
     */
    private Map<String, String> bestMrzMap;
    /**
     * JSON of the form {"IDData":{...}} holding MRZ fields with the suffix _MRZ, XML-unescaped. It
     * is set to an empty string when OCR fails on a card image.
     */
    private String mrzText;
    /**
     * OCR layout found for this document. It supplies the MRZ component's format in runMrzOcr, and
     * the component rects and target size for ComponentOcrTask.
     */
    private OCRLayoutDefs mrzLayout;
    Map<String, String> labelMap = new LinkedHashMap<>();
    private boolean textComponentMode = false;
    /**
     * Maps each component name to its recognised text. It is filled when every ComponentOcrTask
     * recognition has finished.
     */
    private HashMap<String, String> ocrResults = new HashMap<>();
    /**
     * Static switch. When false, no barcode scan starts, including the capture-button path in
     * handleCapturedBitmap.
     */
    public static boolean barcodeEnabled = true;

    /**
     * Filled by buildCaptureSettings. When no MRZ layout is found, its fields stay 0, false or
     * null.
     */
    private class CaptureSettings {
        public boolean isPassport;
        public boolean hasTemplate;
        /**
         * Band of the capture read for MRZ, in percent of the mat width: 72 to 100 for passports
         * and 63 to 100 for other templates. For example, a 1100-wide mat with 72 to 100 gives x
         * 792 and width 308.
         */
        public float cropStartPercent;
        public float cropEndPercent;
        public int maxCaptureWidth;
        public int maxCaptureHeight;
        public String hint;
    }

    /**
     * The order of steps matters. calveRia must be known before loadLabels picks the barcode hint,
     * and labels must be loaded before buildCaptureSettings copies alignMrzMessage.
     * buildCaptureSettings must also settle the scan modes before checkTemplateForMrz and
     * sessionState use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.setLocale(getBaseContext(), ImageProcessingSDK.getLanguage());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.skip_image_processing_portrait_layout);
        getSupportActionBar().hide();
        deviceScore = SdkXmlUtils.getScreenDiagonalInches(this);
        // Starts the clock whose getElapsedMillis value goes into imageConfig and the event
        // records.
        SdkXmlUtils.startTimer();
        previewAspectRatio = .60f;

        // The intent must carry this bundle; every configuration read below depends on it.
        skipBundle = getIntent().getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE");
        imageType = skipBundle.getString(SdkConfig.processedImageTypesKey);


        // Read configuration values from the Bundle
        maxCaptureWidth = skipBundle.getInt(SdkConfig.highResImgHeightKey, maxCaptureWidth);
        maxCaptureHeight = skipBundle.getInt(SdkConfig.highResImgWidthKey, maxCaptureHeight);
        manualCaptureOnly = skipBundle.getBoolean(SdkConfig.captureImageEnableKey, manualCaptureOnly);
        autoCaptureDelaySeconds = skipBundle.getInt(SdkConfig.captureBtnEnableTimingKey, autoCaptureDelaySeconds);
        lightThreshold = skipBundle.getInt(SdkConfig.minLightThresholdKey, lightThreshold);
        focusThreshold = skipBundle.getInt(SdkConfig.minFocusThresholdKey, focusThreshold);
        maxFocusThreshold = skipBundle.getInt(SdkConfig.maxFocusThresholdKey, maxFocusThreshold);
        glareThreshold = skipBundle.getInt(SdkConfig.glarePercentThresholdKey, glareThreshold);
        capturePortrait = skipBundle.getBoolean(SdkConfig.capturePortraitKey, capturePortrait);
        idOutlineColor = skipBundle.getString("ID_OUTLINE_COLOR", idOutlineColor);
        idOutlineAlpha = skipBundle.getFloat("ID_OUTLINE_ALPHA", idOutlineAlpha);
        detectedIdOutlineColor = skipBundle.getString("DETECTED_ID_OUTLINE_COLOR", detectedIdOutlineColor);
        detectedIdOutlineAlpha = skipBundle.getFloat("DETECTED_ID_OUTLINE_ALPHA", detectedIdOutlineAlpha);
        idOutsideOutlineColor = skipBundle.getString("ID_OUTSIDE_OUTLINE_COLOR", idOutsideOutlineColor);
        idOutsideOutlineAlpha = skipBundle.getFloat("ID_OUTSIDE_OUTLINE_ALPHA", idOutsideOutlineAlpha);
        detectedIdOutsideOutlineColor = skipBundle.getString("DETECTED_ID_OUTSIDE_OUTLINE_COLOR", detectedIdOutsideOutlineColor);
        detectedIdOutsideOutlineAlpha = skipBundle.getFloat("DETECTED_ID_OUTSIDE_OUTLINE_ALPHA", detectedIdOutsideOutlineAlpha);
        typefaceType = skipBundle.getString("TYPEFACE_TYPE", typefaceType);
        typefaceStyle = skipBundle.getInt("TYPEFACE_STYLE", typefaceStyle);
        backButtonColor = skipBundle.getString("BACK_BUTTON_COLOR", backButtonColor);
        backButtonAlpha = skipBundle.getFloat("BACK_BUTTON_COLOR_ALPHA", backButtonAlpha);
        textLabelColor = skipBundle.getString("TEXT_LABEL_COLOR", textLabelColor);
        textLabelAlpha = skipBundle.getFloat("TEXT_LABEL_ALPHA", textLabelAlpha);
        headerTextLabelColor = skipBundle.getString("HEADER_TEXT_LABEL_COLOR", headerTextLabelColor);
        headerTextLabelAlpha = skipBundle.getFloat("HEADER_TEXT_LABEL_ALPHA", headerTextLabelAlpha);
        headerTextLabelSize = skipBundle.getString("HEADER_TEXT_LABEL_SIZE", headerTextLabelSize);
        textLabelSize = skipBundle.getString("TEXT_LABEL_SIZE", textLabelSize);
        headerTypeface = skipBundle.getString("HEADER_TYPEFACE_TYPE", headerTypeface);
        headerTypefaceStyle = skipBundle.getInt("HEADER_TYPEFACE_STYLE", headerTypefaceStyle);
        idCaptureBorder = skipBundle.getString("ID_CAPTURE_BORDER", idCaptureBorder);
        countryId = skipBundle.getString("country_id", countryId);
        stateId = skipBundle.getString("state_id", stateId);
        idType = skipBundle.getString("id_type", idType);
        maxBarcodeScan = skipBundle.getInt("maxBarcodeScan", maxBarcodeScan);
        labelShadeEnabled = skipBundle.getBoolean("labelShadeEnable", labelShadeEnabled);
        captureButtonColor = skipBundle.getString("idCaptureButtonColor", captureButtonColor);
        captureButtonAlpha = skipBundle.getFloat("idCaptureButtonAlpha", captureButtonAlpha);
        maxMrzScanCount = skipBundle.getInt("maxMRZScanCount", maxMrzScanCount);
        maxBarcodeScanCount = skipBundle.getInt("maxBarcodeScanCount", maxBarcodeScanCount);
        maxMrzBarcodeScanCount = skipBundle.getInt("maxMRZBarcodeScanCount", maxMrzBarcodeScanCount);

        String cardSide = GenerateXsltTask.convertImageType(imageType);
        calveRia = GenerateXsltTask.getXsltNodeForBarcode(countryId, stateId, idType, cardSide);

        // A matching barcode template turns barcodeMode on. It also clears barcode text that an
        // earlier capture left in the static GenerateXsltTask.barcodeExtractData.
        if (calveRia != null) {
            GenerateXsltTask.barcodeExtractData = "";
            barcodeMode = true;
        }

        // Load the screen labels
        loadLabels();

        captureSettings = buildCaptureSettings();


        textComponentMode = checkTemplateForMrz();
        if (textComponentMode) {
            GenerateXsltTask.barcodeExtractData = "";
        }

        // In mrzMode the size comes from captureSettings. Those fields were copied from the same
        // fields after buildCaptureSettings lowered a default width to 1100.
        if (mrzMode) {
            sessionState = new SessionState();
            sessionState.totalCount = captureSettings.maxCaptureHeight;
            sessionState.matchCount = captureSettings.maxCaptureWidth;
        } else {

            sessionState = new SessionState();
            sessionState.totalCount = maxCaptureHeight;
            sessionState.matchCount = maxCaptureWidth;
        }
        // Recycles the bitmap that a previous capture left in the static
        // SkipImageProcessingActivity.capturedBitmap, because sendImagePreview will store the new
        // capture there.
        if (null != SkipImageProcessingActivity.capturedBitmap) {
            if (!SkipImageProcessingActivity.capturedBitmap.isRecycled()) {
                SkipImageProcessingActivity.capturedBitmap.recycle();
            }
        }
        bindViews();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Request code 0 is the one that onRequestPermissionsResult matches.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        } else {
            startCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, which happens when the request is interrupted, does nothing. A
        // denial reports PERMISSION_NOT_GRANTED, which also finishes the screen.
        switch (requestCode) {
            case 0: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startCamera();
                    } else {
                        sendCaptureResult(ResponseStatusCode.PERMISSION_NOT_GRANTED);
                    }
                }
            }
        }
    }

    /**
     * Returns early while a worker is still alive. A Java Thread cannot be restarted, so after
     * onPause has joined the old worker, each resume builds and starts a new one.
     */
    private void startCamera() {
        if (cameraWorker != null && cameraWorker.isAlive()) {
            return;
        }

        // guideRect is still null on the first start. FrameAnalyzer passes the real region through
        // setRegion on each frame.
        cameraWorker = new DocumentCaptureThread(frameBuffer, this, guideRect, focusThreshold, maxFocusThreshold, glareThreshold, barcodeMode, calveRia, maxBarcodeScan, mrzMode, false, maxMrzScanCount, barcodeMrzMode, textComponentMode);
        cameraWorker.setPriority(Thread.MAX_PRIORITY);

        cameraWorker.start();
        // These are set after start(), and cameraWidth and cameraHeight may still be 0 here.
        // onSizeFound writes them again once the overlay size is known.
        cameraWorker.frameHeight = cameraHeight;
        cameraWorker.frameWidth = cameraWidth;
        cameraWorker.rotated = true;

        try {
            // Fotoapparat is built only when a back camera exists and OpenCV's native code loads.
            // Otherwise fotoapparat stays null and no preview starts.
            if (CameraUtils.findBackCameraId() > -1) {
                boolean status = OpenCVLoader.initDebug();
                if (status) {
                    rawFrameMat = new Mat();
                    previewMat = new Mat();

                    startFotoapparat();
                }
            } else {
                Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
            }

            if (null != fotoapparat) {
                fotoapparat.start();
            }
        } catch (Throwable exc) {
            Logger2.logError("SKIP_FOTO_PORTRAIT", "SkipImageProcessingFotoapparat.onResume exc : " + exc);
            Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * The camera stops before the Mats are released so that no frame arrives during the release.
     * Then the worker's running flag is cleared and join waits for the worker to exit. Any
     * throwable is logged, and the barcode timer cancel below still runs.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {

            if (null != fotoapparat) {
                fotoapparat.stop();
            }

            //Release mats correctly
            ImageUtils.releaseMat(rawFrameMat);
            ImageUtils.releaseMat(scratchMat);
            //For MatPool
            ImageUtils.releaseMats(matPool);

            ImageUtils.releaseMat(previewMat);

            frameBuffer.clear();
            cameraWorker.running.set(false);
            cameraWorker.join();
        } catch (Throwable exc) {
            Logger2.logError("SKIP_FOTO_PORTRAIT", "SkipImageProcessingFotoapparat.onPause exc : " + exc);
        }

        try {
            if(null !=barcodeTimer) {
                barcodeTimer.cancel();
            }
        }catch(Exception e){
            Logger2.logError("SKIP_FOTO_PORTRAIT", "SkipImageProcessingFotoapparat.onPause barcodeExtractionTimer : " + e);
        }

        SdkXmlUtils.forceGarbageCollection();
    }

    /**
     * Cancels the pending auto-capture task so that showCaptureButton cannot run after the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
         try {
              if(null !=autoCaptureTimer) {
               autoCaptureTimer.cancel();
             }
         }catch(Exception e){
             Logger2.logError("SKIP_FOTO_PORTRAIT", "SkipImageProcessingFotoapparat.onDestroy myTimer : " + e);
         }
        super.onDestroy();
    }

    private void bindViews() {
        cameraView = findViewById(R.id.camera_view);
        cameraPreviewImage = findViewById(R.id.camera_preview_image);
        overlayView = findViewById(R.id.overlay_view);
        overlayView.setOnCanvasSizeFound(this);
        ImageButton backButton = findViewById(R.id.exit_img_button);
        resizeOutlineButton = findViewById(R.id.resize_outline_window_button);
        resizeOutlineButton.setVisibility(View.GONE); //hide this button
        captureButton = findViewById(R.id.capture_btn);

        TextView headerTextView1 = findViewById(R.id.header_textview_1);
        TextView headerTextView2 = findViewById(R.id.header_textview_2);
        ImageView headerImageView = findViewById(R.id.page_title_image_header);

        TextView centerTextView1 = findViewById(R.id.center_textview_1);
        TextView centerTextView2 = findViewById(R.id.center_textview_2);
        ImageView centerImageView = findViewById(R.id.page_title_image_center);

        TextView bottomTextView1 = findViewById(R.id.bottom_textview_1);
        TextView bottomTextView2 = findViewById(R.id.bottom_textview_2);
        ImageView bottomImageView = findViewById(R.id.page_title_image_bottom);
        debugTextView = findViewById(R.id.bottom_portrait_textview3);
        // Made non-cancelable so the user cannot dismiss it during a scan or photo decode. The
        // transparent window background leaves only the custom layout that showProgressDialog
        // sets.
        progressDialog = new ProgressDialog(this);
        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);


        // The title image, the title and the hint each follow their own SDK alignment value. Only
        // Top, Center or Bottom, in any case, assign a view; with any other value the field stays
        // null and the first call on it throws.
        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Top")) {
            titleImageView = headerImageView;
            if (null != ImageProcessingSDK.getTitleImageCaptureBitmap()) {
                titleImageView.setImageBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap());
            }
        }
        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Center")) {
            titleImageView = centerImageView;
            if (null != ImageProcessingSDK.getTitleImageCaptureBitmap()) {
                titleImageView.setImageBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap());
            }
        }
        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Bottom")) {
            titleImageView = bottomImageView;
            if (null != ImageProcessingSDK.getTitleImageCaptureBitmap()) {
                titleImageView.setImageBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap());
            }
        }


        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Top")) {
            titleTextView = headerTextView1;
        }
        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Center")) {
            titleTextView = centerTextView1;
        }
        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Bottom")) {
            titleTextView = bottomTextView1;
        }
        Typeface typefaceFamily = FontUtils.getTypeface(headerTypeface);
        titleTextView.setTypeface(typefaceFamily, headerTypefaceStyle);
        //code for set the header text Size
        if (!SdkUtils.isBlank(headerTextLabelSize)) {
            titleTextView.setTextSize(Float.valueOf(headerTextLabelSize));
        }

        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Top")) {
            hintTextView = headerTextView2;
        }
        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Center")) {
            hintTextView = centerTextView2;
        }
        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Bottom")) {
            hintTextView = bottomTextView2;
        }

        Typeface typefaceFamily2 = FontUtils.getTypeface(typefaceType);
        hintTextView.setTypeface(typefaceFamily2, typefaceStyle);
        //code for set the text Size
        if (!SdkUtils.isBlank(textLabelSize)) {
            hintTextView.setTextSize(Float.valueOf(textLabelSize));
        }
        if (!ImageProcessingSDK.isEnableDebug()) {
            debugTextView.setVisibility(View.GONE);
        }

        // Reports IMAGE_NOT_CAPTURED; sendCaptureResult also finishes the screen.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCaptureResult(ResponseStatusCode.IMAGE_NOT_CAPTURED);
            }
        });

        // The outline size choice persists in preferences under ID_CAPTURE_OUTLINE_SIZE, and the
        // toggle below writes it back.
        outlineSizeLarge = PreferenceUtils.getBooleanPreference(this, "ID_CAPTURE_OUTLINE_SIZE", outlineSizeLarge);
        resizeOutlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                outlineSizeLarge = !outlineSizeLarge;
                PreferenceUtils.putBooleanPreference(SkipImageProcessingPortraitActivity.this, "ID_CAPTURE_OUTLINE_SIZE", outlineSizeLarge);
                updateResizeButtonIcon();
            }
        });

        // Hides itself and stops the worker loop so that an auto capture cannot race the manual
        // one. It prefers the already cropped preview frame and takes a full photo only when that
        // frame is empty or cannot be cropped.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureButton.setVisibility(View.GONE);
                try {
                    cameraWorker.running.set(false);

                    // Crop the last preview frame; take a picture if that is not possible
                    boolean needsManualCapture = false;
                    try {
                        if (!previewMat.empty()) {
                            // guideRect is relative to the cropped frame that previewMat holds, so
                            // this submat is exactly the area inside the guide.
                            Mat croppedMat = previewMat.submat(guideRect);
                            Bitmap croppedBitmap = ImageUtils.matToBitmap(croppedMat);
                            if (capturePortrait) {
                                croppedBitmap = com.fenmevia.helpers.ImageUtils.rotateBitmap(croppedBitmap, 90);
                            }
                            // Builds the additional data with null ids and scores and "N", whereas
                            // onFrame passes the worker's values and "Y".
                            imageConfig = ImagePreviewActivity.buildAdditionalDataJson(null, null, null, "N", String.valueOf(SdkXmlUtils.getElapsedMillis()));
                            // Passing true sends the bitmap down the final barcode or MRZ paths of
                            // handleCapturedBitmap rather than the live ones.
                            handleCapturedBitmap(croppedBitmap, true);
                        } else {
                            needsManualCapture = true;
                        }
                    } catch (CvException e) {
                        Logger2.logDebug("SKIP_FOTO_PORTRAIT", "captureButton exc: " + e);
                        needsManualCapture = true;
                    }

                    if (needsManualCapture) {
                        showProgressDialog();
                        // Stops the camera right after the shot so that no more frames are
                        // analysed while the photo decodes.
                        PhotoResult photoResult = fotoapparat.takePicture();
                        fotoapparat.stop();
                        photoResult
                                .toBitmap().
                                whenDone(new WhenDoneListener<BitmapPhoto>() {

                            @Override
                            public void whenDone(@Nullable BitmapPhoto bitmapPhoto) {
                                if (bitmapPhoto != null && bitmapPhoto.bitmap != null) {

                                    Bitmap bitmap = bitmapPhoto.bitmap;

                                    // Encoding to base64 with bitmapToBase64Limited and decoding
                                    // again limits the image before it is cropped; onFrame uses
                                    // the same round trip.
                                    Bitmap base64Bitmap = ImageUtils.base64ToBitmap(ImageUtils.bitmapToBase64Limited(SkipImageProcessingPortraitActivity.this, bitmap, ImageUtils.maxLevel));

                                    if (capturePortrait) {
                                        base64Bitmap = com.fenmevia.helpers.ImageUtils.rotateBitmap(base64Bitmap, 90);
                                    }

                                    // Crops the photo to the outline rect computed for its own
                                    // size, then scales it to sessionState's matchCount by
                                    // totalCount, for example 1170 by 830 with the defaults.
                                    Rect templateRect = computeTemplateRect(base64Bitmap.getWidth(), base64Bitmap.getHeight(), sessionState);
                                    Bitmap croppedBitmap = Bitmap.createBitmap(base64Bitmap, templateRect.x, templateRect.y, templateRect.width, templateRect.height);
                                    base64Bitmap = Bitmap.createScaledBitmap(croppedBitmap, sessionState.matchCount, sessionState.totalCount, true);

                                    imageConfig = ImagePreviewActivity.buildAdditionalDataJson(null, null, null, "N", String.valueOf(SdkXmlUtils.getElapsedMillis()));
                                    hideProgressDialog();
                                    handleCapturedBitmap(base64Bitmap, true);

                                } else {
                                    hideProgressDialog();
                                    Toast.makeText(SkipImageProcessingPortraitActivity.this, R.string.unable_to_capture_image, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    Log.d("SKIP_FOTO_PORTRAIT", "" + e);
                    Toast.makeText(SkipImageProcessingPortraitActivity.this, getString(R.string.unable_to_capture_image), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Show the capture button after the configured delay
        if (!manualCaptureOnly) {
          try {
                // Unless capture is manual-only, the button appears after autoCaptureDelaySeconds.
                // showCaptureButton does nothing while a barcode-pending capture is waiting.
                TimerTask myTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        showCaptureButton();
                    }
                };
                autoCaptureTimer = new Timer();
                autoCaptureTimer.schedule(myTimerTask, (autoCaptureDelaySeconds) * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (CameraUtils.findBackCameraId() > -1) {
            boolean status = OpenCVLoader.initDebug();
            if (status) {

            }
        } else {
            Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
        }

        // Apply customization colors from Bundle
        int colorIdOutline = Color.TRANSPARENT;
        int detectedColorIdOutline = Color.TRANSPARENT;
        int colorIdOutsideOutline = Color.TRANSPARENT;
        int colorBackButton = Color.TRANSPARENT;
        int colorTextLabel = Color.TRANSPARENT;
        int colorHeaderTextLabel = Color.TRANSPARENT;
        int captureBtnColor = Color.TRANSPARENT;
        // Each color is parsed in its own try block, so one bad value leaves only that element
        // transparent.
        try {
            if (!SdkUtils.isBlank(idOutlineColor)) {
                colorIdOutline = Color.parseColor("#" + idOutlineColor);
            }
        } catch (Exception ex) {
            Logger2.logDebug("SKIP_FOTO_PORTRAIT", "Unable to parse face_outline_color " + ex);
        }
        try {
            if (!SdkUtils.isBlank(detectedIdOutlineColor)) {
                detectedColorIdOutline = Color.parseColor("#" + detectedIdOutlineColor);
            }
        } catch (Exception ex) {
            Logger2.logDebug("SKIP_FOTO_PORTRAIT", "Unable to parse detected_id_outline_color " + ex);
        }
        try {
            if (!SdkUtils.isBlank(idOutsideOutlineColor)) {
                colorIdOutsideOutline = Color.parseColor("#" + idOutsideOutlineColor);
            }
        } catch (Exception ex) {
            Logger2.logDebug("SKIP_FOTO_PORTRAIT", "Unable to parse id_outside_outline_color " + ex);
        }
        try {
            if (!SdkUtils.isBlank(detectedIdOutsideOutlineColor)) {
                faceOutlineOutsideColor = Color.parseColor("#" + detectedIdOutsideOutlineColor);
            }
        } catch (Exception ex) {
            Logger2.logDebug("SKIP_FOTO_PORTRAIT", "Unable to parse id_outside_outline_color " + ex);
        }
        try {
            if (!SdkUtils.isBlank(backButtonColor)) {
                colorBackButton = Color.parseColor("#" + backButtonColor);
            }
        } catch (Exception ex) {
            Logger2.logDebug("SKIP_FOTO_PORTRAIT", "Unable to parse back_button_color " + ex);
        }
        try {
            if (!SdkUtils.isBlank(textLabelColor)) {
                colorTextLabel = Color.parseColor("#" + textLabelColor);
            }
        } catch (Exception ex) {
            Logger2.logDebug("SKIP_FOTO_PORTRAIT", "Unable to parse text_label_color " + ex);
        }

        try {
            if (!SdkUtils.isBlank(headerTextLabelColor)) {
                colorHeaderTextLabel = Color.parseColor("#" + headerTextLabelColor);
            }
        } catch (Exception ex) {
            Logger2.logDebug("SKIP_FOTO_PORTRAIT", "Unable to parse text_label_color " + ex);
        }

        try {
            if (!SdkUtils.isBlank(captureButtonColor)) {
                captureBtnColor = Color.parseColor("#" + captureButtonColor);
            }
        } catch (Exception ex) {
            Logger2.logDebug("SKIP_FOTO_PORTRAIT", "Unable to parse capture_button_color " + ex);
        }

        try {
            if (!idCaptureBorder.equalsIgnoreCase("Thick")) {
                borderWidth = 10.0f;
            } else {
                borderWidth = 20.0f;
            }
        } catch (Exception ex) {
            Logger2.logDebug("SKIP_FOTO_PORTRAIT", "Unable to get Border Type " + ex);
        }

        // cornerPaint gets the outline color and cornerPaintAlt gets the detected-outline color.
        // Alphas from 0 to 1 become 0 to 255, so 0.5 gives 127.
        overlayView.cornerPaint.setColor(colorIdOutline);
        overlayView.cornerPaint.setAlpha((int) (idOutlineAlpha * 255));
        overlayView.cornerPaintAlt.setColor(detectedColorIdOutline);
        overlayView.cornerPaintAlt.setAlpha((int) (detectedIdOutlineAlpha * 255));
        overlayView.backgroundPaint.setColor(colorIdOutsideOutline);
        overlayView.backgroundPaint.setAlpha((int) (idOutsideOutlineAlpha * 255));
        overlayView.drawDimMask = false;
        overlayView.swapGlareBoxes = false;
        overlayView.strokeWidth = borderWidth;


        // In the MRZ modes, guide lines mark the MRZ band with the same percents that the MRZ crop
        // in onFrame uses.
        if (mrzMode || barcodeMrzMode) {
            overlayView.showGuideLines = true;
            overlayView.guideTopPercent = captureSettings.cropStartPercent;
            overlayView.guideBottomPercent = captureSettings.cropEndPercent;
        }

        backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        backButton.setColorFilter(colorBackButton);
        backButton.setAlpha(backButtonAlpha);
        updateResizeButtonIcon();
        resizeOutlineButton.setColorFilter(colorIdOutline);
        resizeOutlineButton.setAlpha(idOutlineAlpha);
        titleTextView.setText(pageTitle);
        titleTextView.setTextColor(colorHeaderTextLabel);
        titleTextView.setAlpha(headerTextLabelAlpha);
        hintTextView.setTextColor(colorTextLabel);
        hintTextView.setAlpha(textLabelAlpha);
        captureButton.setColorFilter(captureBtnColor);
        captureButton.setAlpha(captureButtonAlpha);

        if (ImageProcessingSDK.hideIdCaptureTitle) {
            titleTextView.setVisibility(View.GONE);
        } else {
            titleTextView.setVisibility(View.VISIBLE);
        }
        if (ImageProcessingSDK.hideIdCaptureHintMsg) {
            hintTextView.setVisibility(View.GONE);
        } else {
            hintTextView.setVisibility(View.VISIBLE);
        }
        if (ImageProcessingSDK.hideIdCaptureTitleImg) {
            titleImageView.setVisibility(View.GONE);
        } else {
            titleImageView.setVisibility(View.VISIBLE);
        }


        // Removing the shadow layer draws the labels flat when label shading is turned off.
        if (!labelShadeEnabled) {

            titleTextView.setShadowLayer(0, 0, 0, 0);
            hintTextView.setShadowLayer(0, 0, 0, 0);
        }
    }

    private void updateResizeButtonIcon() {
        if (outlineSizeLarge) {
            resizeOutlineButton.setBackgroundColor(Color.TRANSPARENT);
            resizeOutlineButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.expand));
        } else {
            resizeOutlineButton.setBackgroundColor(Color.TRANSPARENT);
            resizeOutlineButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.compress));
        }
    }

    private void startFotoapparat() {
        fotoapparat = buildFotoapparat();
    }

    private Fotoapparat fotoapparat;

    /**
     * Uses the highest standard-ratio photo resolution when getMemoryMegabytes reports more than
     * 1024, otherwise the lowest. Focus uses the first supported mode among continuous video, auto
     * and fixed, and every preview frame goes to FrameAnalyzer.
     */
    private Fotoapparat buildFotoapparat() {
        return Fotoapparat
                .with(this)
                .into(cameraView)
                .previewScaleType(ScaleType.CenterCrop)
                .photoResolution(AspectRatioSelectorsKt.standardRatio(
                        SdkXmlUtils.getMemoryMegabytes() > 1024 ? ResolutionSelectorsKt.highestResolution() : ResolutionSelectorsKt.lowestResolution()
                ))
                .lensPosition(LensPositionSelectorsKt.back())
                .focusMode(SelectorsKt.firstAvailable(
                        FocusModeSelectorsKt.continuousFocusVideo(),
                        FocusModeSelectorsKt.autoFocus(),
                        FocusModeSelectorsKt.fixed()
                ))
                .sensorSensitivity(CameraUtils.isOpen ? SensorSensitivitySelectorsKt.highestSensorSensitivity() : SensorSensitivitySelectorsKt.lowestSensorSensitivity())
                .frameProcessor(new FrameAnalyzer())
                .logger(LoggersKt.loggers(
                        LoggersKt.logcat(),
                        LoggersKt.fileLogger(this)
                ))
                .cameraErrorCallback(new CameraErrorListener() {
                    @Override
                    public void onError(CameraException e) {
                        Toast.makeText(SkipImageProcessingPortraitActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                    }
                })
                .build();
    }

    /**
     * Called for each preview frame. All view changes go through runOnUiThread helpers so that
     * they reach the UI thread from this callback.
     */
    private class FrameAnalyzer implements FrameProcessor {
        @Override
        public void process(@NonNull Frame frame) {
            // Stops analysing frames once a result or cancel has been sent.
            if (resultSent) return;

            try {
                ImageUtils.releaseMat(rawFrameMat);
                SdkXmlUtils.forceGarbageCollection();

                // NV21 stores a full-size Y plane followed by interleaved chroma at half height,
                // so the byte Mat has 1.5 times the height in rows. For example, a 1280x720 frame
                // gives 1080 rows of 1280.
                Mat yuvMat = new Mat(frame.getSize().height + frame.getSize().height / 2, frame.getSize().width, CvType.CV_8UC1);
                yuvMat.put(0, 0, frame.getImage());
                Imgproc.cvtColor(yuvMat, rawFrameMat, Imgproc.COLOR_YUV2RGBA_NV21, 4);
                ImageUtils.releaseMat(yuvMat);

                // An empty conversion clears the overlay rects and skips the rest of the frame.
                if (rawFrameMat.empty()) {
                    showRects(new Vector<Rect>(), rawFrameMat);
                    return;
                }

                // While cameraHeight is still 0, createCropRect divides by zero. The
                // ArithmeticException is caught below, cropRect stays null, and the next frame
                // tries again.
                if (cropRect == null) {
                    cropRect = createCropRect(rawFrameMat.width(), rawFrameMat.height());
                }

                float preferredAspectRatio = 1f;
                if(outlineSizeLarge) {
                    preferredAspectRatio = previewAspectRatio;
                }

                if (lastCameraWidth != cameraWidth || lastCameraHeight != cameraHeight || lastAspectRatio != preferredAspectRatio) {
                    //New configuration setttings found, so write them to preference manager
                    PreferenceUtils.putPreference(SkipImageProcessingPortraitActivity.this, "CAMERA_WIDTH", cameraWidth + "");
                    PreferenceUtils.putPreference(SkipImageProcessingPortraitActivity.this, "CAMERA_HEIGHT", cameraHeight + "");
                    PreferenceUtils.putPreference(SkipImageProcessingPortraitActivity.this, "CAMERA_ASPECT_RATION", preferredAspectRatio + "");
                }

                Mat adjustedMat = new Mat();
                Mat cropMatPortion = rawFrameMat.submat(cropRect);
                // A clone, because cropMatPortion is released at the end of this frame while the
                // capture button still needs previewMat.
                previewMat = cropMatPortion.clone();
                // The guide is inset by the overlay percentages, with top applied to x and left
                // applied to y. For example, a 1000x600 crop with 10 % and 5 % gives topX 100 and
                // topY 30, so the guide runs from (100,30) to (900,570).
                int topX = (int) (cropMatPortion.width() * overlayView.getTopPercentage() / 100.0F);
                int topY = (int) (cropMatPortion.height() * overlayView.getLeftPercentage() / 100.0F);
                Point topPoint = new Point(topX, topY);
                Point bottomPoint = new Point(cropMatPortion.width() - topX, cropMatPortion.height() - topY);
                guideRect = new Rect(topPoint, bottomPoint);

                cameraWorker.setRegion(guideRect);


                // In manual-only mode the frame is used only for the preview crop and the guide;
                // nothing is scored or queued.
                if (manualCaptureOnly) {
                    showCaptureButton();

                    ImageUtils.releaseMat(cropMatPortion);

                    return;
                }
                Mat smallAdjustedMat = new Mat();
                Vector<Mat> adjustedMats = new Vector<>();

                // Scaling to a quarter on each axis (1/16 of the pixels) keeps scoring cheap.
                // HSV_FULL puts brightness in channel 2, which is the channel all three scores
                // read.
                Imgproc.resize(cropMatPortion, smallAdjustedMat, new Size(), 0.25, 0.25, Imgproc.INTER_LINEAR);
                Imgproc.cvtColor(smallAdjustedMat, smallAdjustedMat, Imgproc.COLOR_RGBA2BGR);
                Imgproc.cvtColor(smallAdjustedMat, smallAdjustedMat, Imgproc.COLOR_BGR2HSV_FULL);
                Core.split(smallAdjustedMat, adjustedMats);

                //Get guideRect portion of mat

                Mat guideRectMat = cropMatPortion.submat(guideRect);

                Mat adjustedCroppedMat = new Mat();
                Vector<Mat> adjustedCroppedMats = new Vector<>();

                Imgproc.resize(guideRectMat, adjustedCroppedMat, new Size(), 0.25, 0.25, Imgproc.INTER_LINEAR);
                Imgproc.cvtColor(adjustedCroppedMat, adjustedCroppedMat, Imgproc.COLOR_RGBA2BGR);
                Imgproc.cvtColor(adjustedCroppedMat, adjustedCroppedMat, Imgproc.COLOR_BGR2HSV_FULL);
                Core.split(adjustedCroppedMat, adjustedCroppedMats);

                // Scores are taken from the V channel of the HSV images
                int lightScore = ImageUtils.meanBrightness(adjustedMats.get(2));
                // Light is measured over the whole cropped frame, while focus and glare use only
                // the guide area.
                int focusScore = ImageUtils.measureBlur(adjustedCroppedMats.get(2));
                double glarePercent = measureGlare(adjustedCroppedMats.get(2), true, lightScore, focusScore);

                Logger2.logDebug("SKIP_FOTO_PORTRAIT", "Threshold Light Score: " + lightScore);
                Logger2.logDebug("SKIP_FOTO_PORTRAIT", "Threshold Focus Score: " + focusScore);
                Logger2.logDebug("SKIP_FOTO_PORTRAIT", "Threshold Glare% Score: " + glarePercent);

                Log.d("SKIP_FOTO", "QUAD :::  Focus Score: " + focusScore);
                showScores(lightScore, focusScore, glarePercent);

                // The checks run in order, so only the first failing one shows. For example, light
                // 55 against the default threshold 60 shows the dark hint whatever the focus is.
                if (lightScore <= lightThreshold) {
                    showHint(tooDarkMessage);
                } else if (focusScore <= focusThreshold) {
                    showHint(outOfFocusMessage);
                } else if (glarePercent > glareThreshold) {
                    showHint(tooMuchGlareMessage);
                } else {

                    // Scan the barcode on a rotated, cropped copy of the frame
                    if (barcodeMode && barcodeEnabled && !barcodeScanning) {
                        // Live barcode read on the raw frame. The frame is turned 90 degrees and
                        // trimmed top and bottom by the overlay's top percentage; for example,
                        // height 1280 at 10 % trims 128 rows from each side and keeps 1024.
                        barcodeBitmap = ImageUtils.yuvFrameToBitmap(frame);
                        barcodeBitmap = ImageUtils.rotateBitmap(barcodeBitmap, 90);
                        int top = (int) (barcodeBitmap.getHeight() * overlayView.getTopPercentage() / 100.0F);
                        barcodeBitmap = Bitmap.createBitmap(barcodeBitmap, 0, top, barcodeBitmap.getWidth(), barcodeBitmap.getHeight() - (top * 2));
                        // After 5 scans that found data already stored, the data is dropped, so a
                        // stale read cannot satisfy a pending capture.
                        if (barcodeScanCount == 5) {
                            Logger2.logDebug("SKIP_FOTO_PORTRAIT", "SkipImageProcessingPortraitActivity BARCODE : RESET THE PREVIOUS RESULT");
                            GenerateXsltTask.barcodeExtractData = "";
                            barcodeScanCount = 0;
                        }
                        if (!SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData)) {
                            barcodeScanCount++;
                        }
                        barcodeScanning = true;
                        new BarcodeScanTask(barcodeBitmap, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    // A capture held by onCapture is delivered on the first good frame after a
                    // barcode is stored. The timer is cancelled first so that onFrame does not run
                    // a second time.
                    if (finalCapturePending) {
                        if (!SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData)) {
                            try {
                                barcodeTimer.cancel();
                            } catch (Exception e) {
                            }
                            onFrame(pendingMat, pendingResult);
                        }
                    } else {
                        // The frame is cloned because the originals are released below; the worker
                        // owns the clones from here on.
                        frameBuffer.offer(new ImageFrame(cropMatPortion.clone(), smallAdjustedMat.clone(), focusScore, lightScore, glarePercent));
                    }
                }

                ImageUtils.releaseMat(smallAdjustedMat);
                ImageUtils.releaseMats(adjustedMats);
                ImageUtils.releaseMat(cropMatPortion);
                ImageUtils.releaseMat(adjustedCroppedMat);
                ImageUtils.releaseMats(adjustedCroppedMats);
                ImageUtils.releaseMat(guideRectMat);

                // The overlay draws whatever rects the worker detected most recently, even for
                // frames that failed the quality checks.
                showRects(cameraWorker.getDetectedRects(), null);

            } catch (CvException exc) {
                Logger2.logError("SKIP_FOTO_PORTRAIT", "SkipImageProcessingFotoapparat.processFrame exc : " + exc);
            } catch (Exception exc) {
                Logger2.logError("SKIP_FOTO_PORTRAIT", "SkipImageProcessingFotoapparat.processFrame exc : " + exc);
            }
        }
    }

    /**
     * Maps the view onto the frame. scaleSize scales the frame so its width equals cameraHeight,
     * and squareLocal is half the amount by which its scaled height exceeds cameraWidth. That
     * overflow, as a whole percent of the scaled width, trims rows from the top and bottom. For
     * example, view 1080x2160 and frame 1920x1080 give a scale of 1.125 and a size of 2160x1215,
     * squareLocal 67, a margin of 3 % and cropy 32, so the rect is x 0, y 32, 1920 by 1016. sy is
     * always 0, so cropx is 0.
     */
    private Rect createCropRect(int cameraFrameWidth, int cameraFrameHeight) {
        Size scaledLocal = scaleSize(cameraHeight, cameraWidth, cameraFrameWidth, cameraFrameHeight);
        int squareLocal = (int) ((scaledLocal.height - cameraWidth) / 2.0);

        android.graphics.Rect frameRect = new android.graphics.Rect(0, 0, cameraFrameWidth, cameraFrameHeight);
        android.graphics.Rect scaledRect = new android.graphics.Rect((-squareLocal), 0, (int) (scaledLocal.width - squareLocal), (int) scaledLocal.height);
        int sy = scaledRect.top;
        int sx = scaledRect.left;
        int by = scaledRect.bottom;
        int bx = scaledRect.right;

        android.graphics.Rect bounds = new android.graphics.Rect(0, 0, (int) scaledLocal.width, (int) scaledLocal.height);
        int bby = bounds.bottom;
        int bbx = bounds.right;
        int imtx = frameRect.right;
        int imty = frameRect.bottom;
        int margintop = Math.abs(sy) * 100 / bby;
        int marginleft = Math.abs(sx) * 100 / bbx;
        int cropx = (imtx * margintop / 100);
        int cropy = (imty * marginleft / 100);
        int newWidth = imtx - (cropx * 2);
        int newHeight = imty - (cropy * 2);
        return new Rect(cropx, cropy, newWidth, newHeight);
    }

    /**
     * Runs on the UI thread because it changes views. innerRect starts at 0,0 with the outline
     * size, outerRect covers the whole view, and the hint is sized to 95 % of the outline width.
     */
    private void applyTemplate(int width, int height, SessionState tpl,float aspectRatio) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Compute the inner rect for this template inside the preview frame
                templateRect = computeTemplateRect(width, height, tpl);
                overlayView.innerRect = new RectF(0, 0, templateRect.width, templateRect.height);
                overlayView.setTemplate(tpl);
                overlayView.drawTemplateItems = true;
                overlayView.drawRects = true;
                overlayView.outerRect = new RectF(0, 0, width, height);
                overlayView.invalidate();
                hintTextView.setWidth((int)(overlayView.innerRect.width() *
                        0.95f));
            }
        });
    }

    private Rect computeTemplateRect(int width, int height, SessionState tpl) {
        return computeCenteredRect(width, height, tpl, true);
    }

    /**
     * Treats getRatio as width over height and centres a rect that fills 93 % of the width. For
     * example, 1080x1920 with ratio 1.41 gives 1004.4 by 712.3 at (37.8, 603.85).
     */
    private Rect computeCenteredRect(int width, int height, SessionState tpl, boolean fillWidth) {
        double aspectRatio = tpl.getRatio();
        double fillPercent = 0.93;
        if (deviceScore > 6 && maxCaptureHeight > maxCaptureWidth) {
            fillPercent = 0.85;
        }
        double targetWidth;
        double targetHeight;

        if (fillWidth) {
            targetWidth = width * fillPercent;
            targetHeight = targetWidth / aspectRatio;
        } else {
            targetHeight = height * fillPercent;
            targetWidth = targetHeight * aspectRatio;
        }

        Point c1 = new Point((width - targetWidth) / 2.0, (height - targetHeight) / 2.0);
        Point c2 = new Point(c1.x + targetWidth, c1.y + targetHeight);
        // If filling the width makes the rect taller than the view, the rect is refitted by height
        // instead. With fillWidth false, c1.y is height*(1-fill)/2, which is never negative, so
        // the recursion happens at most once.
        if (c1.y < 0) {
            return computeCenteredRect(width, height, tpl, false);
        } else {
            return new Rect(c1, c2);
        }
    }

    /**
     * Works on a clone so the caller's channel is left unchanged. It turns the clone 180 degrees
     * and, only when useCenter is false, crops it to the template rect. FrameAnalyzer always
     * passes true.
     */
    private double measureGlare(Mat rgbMat, boolean useCenter, int lightScore, int blurScore) {
        Mat frame = rgbMat.clone();
        frame = ImageUtils.rotateMatQuarterTurns(frame, 2);

        if (!useCenter) {
            Rect roiRect = computeTemplateRect(frame.width(), frame.height(), sessionState);
            frame = new Mat(frame, roiRect);
        }
        return ImageUtils.measureGlare(frame, lightScore, blurScore);
    }

    private void showCaptureButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Keeps the button hidden while a capture is waiting for a barcode.
                if (!finalCapturePending) {
                    captureButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void showRects(final Vector<Rect> rects, final Mat mat) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.rects = rects;
                overlayView.invalidate();
            }
        });
    }

    private void showScores(final int lightScore, final int focusScore, final double glareScore) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Light and focus are padded to three digits and glare to two, rounded half-even.
                // For example, light 7 shows as "007" and glare 3.6 as "04".
                DecimalFormat decimalFormat1 = new DecimalFormat("000");
                final String lightText = decimalFormat1.format(lightScore);
                final String focusText = decimalFormat1.format(focusScore);
                DecimalFormat decimalFormat2 = new DecimalFormat("00");
                final String glareText = decimalFormat2.format(glareScore);

                final String text = lightLabel + ": " + lightText + " " + focusLabel +
                        ": " + focusText + " " + glareLabel + "%: " + glareText;

                debugTextView.setText(text);
            }
        });
    }

    private void showHint(final String hintMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The barcode message overrides every quality hint while a capture is pending. In
                // the MRZ modes the MRZ alignment hint replaces quality messages unless the static
                // DocumentCaptureThread.portraitSkipped is set.
                if (finalCapturePending) {
                    hintTextView.setText(scanBarcodeMessage);
                } else {

                    if (DocumentCaptureThread.portraitSkipped) {
                        hintTextView.setText(hintMessage);
                    } else {
                        if (mrzMode || barcodeMrzMode) {
                            hintTextView.setText(captureSettings.hint);
                        } else {
                            hintTextView.setText(hintMessage);
                        }
                    }
                }
            }
        });
    }

    /**
     * The overlay reports its canvas size here. The size becomes the view size for cropping and
     * outlines and is pushed to the worker if one exists.
     */
    @Override
    public void onSizeFound(int width, int height) {
        cameraWidth = width;
        cameraHeight = height;
        applyTemplate(cameraWidth, cameraHeight, sessionState, previewAspectRatio);

        if (null != cameraWorker) {
            cameraWorker.frameHeight = cameraHeight;
            cameraWorker.frameWidth = cameraWidth;
        }
    }

    /**
     * Only found=true changes the outside paint, to the detected color and alpha. The redraw is
     * posted to the UI thread because callers include the worker and the ML Kit listeners.
     */
    @Override
    public void onDocumentFound(boolean found) {
        if (found) {
            overlayView.backgroundPaint.setColor(faceOutlineOutsideColor);
            overlayView.backgroundPaint.setAlpha((int) (detectedIdOutsideOutlineAlpha * 255));
        }
        overlayView.setSidesOn(found);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.invalidate();
            }
        });
    }

    /**
     * Only stores the flags; the overlay shows them at its next invalidate.
     */
    @Override
    public void onGlareResult(boolean topLeft, boolean topRight, boolean bottomLeft, boolean bottomRight) {
        overlayView.showTopLeft = topLeft;
        overlayView.showTopRight = topRight;
        overlayView.showBottomLeft = bottomLeft;
        overlayView.showBottomRight = bottomRight;
    }

    @Override
    public void onFocusValues(int topLeft, int topRight, int bottomLeft, int bottomRight) {
        overlayView.topLeftFocus = topLeft;
        overlayView.topRightFocus = topRight;
        overlayView.bottomLeftFocus = bottomLeft;
        overlayView.bottomRightFocus = bottomRight;
    }

    @Override
    public void onGlareValues(int topLeft, int topRight, int bottomLeft, int bottomRight) {
        overlayView.topLeftGlare = topLeft;
        overlayView.topRightGlare = topRight;
        overlayView.bottomLeftGlare = bottomLeft;
        overlayView.bottomRightGlare = bottomRight;
    }

    /**
     * blurry is checked before dark, so blurry decides the hint when both are set.
     */
    @Override
    public void onQualityResult(final boolean blurry, final boolean dark) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (blurry) {
                    showHint(tooMuchGlareMessage);
                } else if (dark) {
                    showHint(outOfFocusMessage);
                } else {
                    showHint(alignDocumentMessage);
                }
            }
        });
    }

    /**
     * While the capture button is hidden, the worker's capture is held for a barcode. The screen
     * switches to the barcode title, hint and a half-height outline, and a 10 s timer delivers the
     * capture whatever happens. When the button is visible, the worker is unpaused with barcode
     * scanning turned on instead.
     */
    @Override
    public void onCapture(Mat mat, ImageFrame result, boolean barcode) {
        if (captureButton.getVisibility() != View.VISIBLE) {
            pendingMat = mat;
            pendingResult = result;
            finalCapturePending = barcode;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    overlayView.showGuideLines = false;
                    titleTextView.setText(scanBarcodeTitle);
                    showHint(scanBarcodeMessage);
                    SessionState tpl = new SessionState();
                    // The half-height outline uses the shorter side of the capture size. For
                    // example, 1170 by 830 gives an 830 by 415 outline.
                    if (sessionState.matchCount > sessionState.totalCount) {
                        tpl.matchCount = sessionState.totalCount;
                        tpl.totalCount = sessionState.totalCount / 2;
                    } else {
                        tpl.matchCount = sessionState.matchCount;
                        tpl.totalCount = sessionState.matchCount / 2;
                    }
                    applyTemplate(cameraWidth, cameraHeight, tpl,previewAspectRatio);
                }
            });
            try {
                TimerTask myTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Log.d("BARCODE", "BARCODE timer ends");
                        onFrame(mat, result);
                    }
                };
                barcodeTimer = new Timer();
                // The fallback runs after 10000 ms on the Timer's thread, not on the UI thread.
                barcodeTimer.schedule(myTimerTask, 10000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            cameraWorker.paused.set(false);
            cameraWorker.scanBarcodes = true;
        }
    }

    @Override
    public void onFrame(Mat mat, ImageFrame result) {

        Log.d("SDK", ":::::::::::::::sendSuccessResult");
        try {
            // The pattern "#.00" drops a leading zero, so a threshold of 0.5 becomes ".50".
            DecimalFormat decimalScore = new DecimalFormat("#.00");
            String score = decimalScore.format(result.threshold);

            imageConfig = ImagePreviewActivity.buildAdditionalDataJson(String.valueOf(result.id), String.valueOf(result.quality), score, "Y", String.valueOf(SdkXmlUtils.getElapsedMillis()));

            // Set before the heavy work so that FrameAnalyzer stops feeding frames; the catch
            // below resets it.
            resultSent = true;

            Bitmap bitmap = ImageUtils.matToBitmap(mat);
            Bitmap base64Bitmap = ImageUtils.base64ToBitmap(ImageUtils.bitmapToBase64Limited(SkipImageProcessingPortraitActivity.this, bitmap, ImageUtils.maxLevel));

            if (capturePortrait) {
                base64Bitmap = ImageUtils.rotateBitmap(base64Bitmap, 90);
            }

            // MRZ is attempted only in an MRZ mode, for a passport or a template, and while
            // mrzScanCount has not exceeded maxMrzScanCount.
            boolean attemptMrz = false;
            if(mrzMode || barcodeMrzMode) {
                if (captureSettings.isPassport || captureSettings.hasTemplate) {
                    attemptMrz = true;
                    if (mrzScanCount > maxMrzScanCount) {
                        attemptMrz = false;
                    }
                }
            }
            // Consumes the one-shot skip that runMrzOcr sets after reading an MRZ in
            // barcodeMrzMode.
            if(retryAfterMrzFailure){
                attemptMrz =false;
                retryAfterMrzFailure=false;
            }
            if(attemptMrz){
                int imageWidth = mat.width();
                int imageHeight = mat.height();
                // Cuts the MRZ band from the mat using width percents over the full height, then
                // turns it 90 degrees for OCR.
                Bitmap mrzBitmap = ImageUtils.matToBitmap(new Mat(mat, new Rect((int) (imageWidth * (captureSettings.cropStartPercent / 100.0F)), 0, (int) (imageWidth * (captureSettings.cropEndPercent - captureSettings.cropStartPercent) / 100.0F), imageHeight)));
                mrzBitmap = ImageUtils.rotateBitmap(mrzBitmap, 90);
                runMrzOcr(mrzBitmap, base64Bitmap, false, false);
            } else if(textComponentMode){
                ImageUtils.rotateMatQuarterTurns(mat, 2);
                Mat captureMat = new Mat();
                // The mat is resized to the layout's size so that the component rects line up.
                Imgproc.resize(mat, captureMat, mrzLayout.getSize());
                new ComponentOcrTask(captureMat, mrzLayout, base64Bitmap)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                handleCapturedBitmap(base64Bitmap, false);
            }
        } catch (Exception exception) {
            Log.d("SDK", ":::::::::::::::sendSuccessResult Exception ::: " + exception);
            Log.d("SDK", ":::::::::::::::sendSuccessResult Exception occurred continuing process");
            resultSent = false;
            onDocumentFound(false);
        }
    }

    /**
     * Shows the progress dialog, then starts one ML Kit recognition per layout component.
     * doInBackground returns at once, and completion is signalled through onComponentOcrDone from
     * the recognition listeners.
     */
    class ComponentOcrTask extends AsyncTask<String, String, String> {

        private Mat mat;
        private OCRLayoutDefs layout;
        private Bitmap bitmap;

        private ComponentOcrTask(Mat mat, OCRLayoutDefs layout, Bitmap bitmap) {
            this.mat = mat;
            this.layout = layout;
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog();
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            ArrayList<Component> componentArrayList = layout.getComponents();

            // Every name starts as false so that completion waits for all components. Names are
            // keys, so components that share a name count as one.
            final HashMap<String, Boolean> resultsMap = new HashMap<>();
            final HashMap<String, String> valueMap = new HashMap<>();
            for (Component component : componentArrayList) {
                resultsMap.put(component.getName(), false);
            }
            for (final Component component : componentArrayList) {
                final String name = component.getName();
                Log.d("TEXT", "TEXT::: text: name: " + name);
                InputImage image = InputImage.fromBitmap(ImageUtils.matToBitmap(mat.submat(component.getComponentRect())), 0);
                final TextRecognizer recognizer = TextRecognition.getClient();
                // Play services Task listeners added without an executor run on the main thread,
                // so both maps are only updated there.
                recognizer.process(image)
                        .addOnSuccessListener(new OnSuccessListener<Text>() {
                            @Override
                            public void onSuccess(Text text) {
                                recognizer.close();
                                String value = joinTextWithSpaces(text);
                                Log.d("TEXT", "TEXT::: text: name: " + name + " value: " + value);
                                resultsMap.put(name, true);
                                valueMap.put(name, value);
                                onComponentOcrDone(bitmap, resultsMap, valueMap);
                            }
                        })
                        .addOnFailureListener(
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        // A failed component is marked done with no value, so it
                                        // is left out of ocrResults.
                                        recognizer.close();
                                        resultsMap.put(name, true);
                                        onComponentOcrDone(bitmap, resultsMap, valueMap);
                                    }
                                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Called once per finished component. It acts only when no entry is false, which means after
     * the last recognition, and then stores the values and continues on the UI thread.
     */
    private void onComponentOcrDone(final Bitmap bitmap, final HashMap<String, Boolean> resultsMap, final HashMap<String, String> valueMap) {
        if (!resultsMap.values().contains(false)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ocrResults = valueMap;
                    hideProgressDialog();
                    handleCapturedBitmap(bitmap, false);
                }
            });
        }
    }

    /**
     * passport is true only on the capture-button paths. Snippet capture takes priority over
     * everything else. The manual path then runs a barcode scan, or a final MRZ read in the MRZ
     * modes, and all other cases go straight to the preview.
     */
    private void handleCapturedBitmap(Bitmap bitmap, boolean passport) {
        if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
            // The capture is stored as base64 with newlines removed, an event is recorded, and the
            // snippet screen receives the same bundle before this one finishes.
            FormData.setProductId(ImageUtils.removeNewlines(ImageUtils.bitmapToBase64(bitmap)));

            ImageProcessingSDK.getInstance().clearSnippetData();
            JSONObject object = KinesisFirehose.getEventRecordJson("", "ID Capture", KinesisFirehose.convertImageTypeFieldName(imageType), "Image", "Camera", String.valueOf(SdkXmlUtils.getElapsedMillis()),
                    SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
            KinesisFirehose.getInstance(this).saveKinesisRecords(this, object);
            Intent snippetIntent =  new
                    Intent(this, SnippetCaptureActivity.class);
            snippetIntent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", skipBundle);
            startActivity(snippetIntent);

            finish();
        } else if (barcodeMode && passport) {
            // The scan shows progress and stops the camera. Its onPostExecute opens the preview
            // whether or not a barcode was read.
            if(barcodeEnabled) {
                new BarcodeScanTask(bitmap, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if (mrzMode && passport || barcodeMrzMode && passport) {
            // Read the MRZ strip of the captured image
            Bitmap rotatedBitmap = ImageUtils.rotateBitmap(bitmap, 270);
            // The bitmap was turned 90 degrees for portrait, so 270 turns it back to the
            // orientation onFrame crops in. The same band is cut and read with finalCapture true,
            // so a successful recognition reaches the preview even without a valid MRZ.
            Mat mat = new Mat();
            Utils.bitmapToMat(rotatedBitmap, mat);
            int imageWidth = mat.width();
            int imageHeight = mat.height();
            Bitmap mrzBitmap = ImageUtils.matToBitmap(new Mat(mat, new Rect((int) (imageWidth * (captureSettings.cropStartPercent / 100.0F)), 0, (int) (imageWidth * (captureSettings.cropEndPercent - captureSettings.cropStartPercent) / 100.0F), imageHeight)));
            runMrzOcr(ImageUtils.rotateBitmap(mrzBitmap, 90), bitmap, false, passport);
        } else {
            sendImagePreview(bitmap);
        }
    }

    /**
     * With showProgress false, used for live frames, the result is only stored in the static
     * barcodeExtractData for FrameAnalyzer to see. With showProgress true, used for the final
     * capture, the task also stops the camera and opens the preview.
     */
    class BarcodeScanTask extends AsyncTask<String, String, String> {

        private Bitmap bitmap;
        private boolean showProgress;

        public BarcodeScanTask(Bitmap bitmap, boolean showProgress) {
            this.bitmap = bitmap;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            barcodeScanning = true;
            if (showProgress) {
                showProgressDialog();
                try {
                    fotoapparat.stop();
                } catch(Exception e){}
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // When the first read finds nothing, it retries at double size; for example, 800x500
            // becomes 1600x1000.
            GenerateXsltTask.scanAndStoreBarcodeData(bitmap, calveRia);
            if (SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData)) {
                Logger2.logDebug("SKIP_FOTO_PORTRAIT", "SkipImageProcessingFotoapparat BarcodeExtractionTask : RESIZE AND TRY ");
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2, bitmap.getHeight() * 2, true);
                GenerateXsltTask.scanAndStoreBarcodeData(scaledBitmap, calveRia);
            }
            Logger2.logDebug("SKIP_FOTO_PORTRAIT", "SkipImageProcessingFotoapparat BarcodeExtractionTask BARCODE data: " + GenerateXsltTask.barcodeExtractData);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            barcodeScanning = false;
            if (showProgress) {
                hideProgressDialog();
                sendImagePreview(bitmap);
            }
        }
    }

    /**
     * Only IMAGE_NOT_CAPTURED and PERMISSION_NOT_GRANTED call a listener, each with an empty data
     * map; other statuses and unlisted image types just finish. Called on the UI thread,
     * runOnUiThread runs the runnable at once, so the listener is called before finish().
     */
    public void sendCaptureResult(final ResponseStatusCode status) {
        resultSent = true;

        // Prefers the image-processing response listener. Without one, the generic SDK listener is
        // cast to the interface that matches the image type.
        if (null != ImageProcessingSDK.getInstance() && ((null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()))) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (status == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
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
                    } else if (status == ResponseStatusCode.PERMISSION_NOT_GRANTED) {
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

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (status == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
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
                    } else if (status == ResponseStatusCode.PERMISSION_NOT_GRANTED) {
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
        finish();
    }

    /**
     * Stores the scan result in the static barcodeExtractData, records an event, and hands the
     * bitmap and all mode flags to the preview screen before finishing.
     */
    private void sendImagePreview(Bitmap bitmap) {
        // Store the scanned MRZ, barcode or text component data for the preview screen
        if (barcodeMrzMode) {
            barcodeMode = false;
            // Merges the MRZ fields and the barcode fields into one IDData object. barcodeMode is
            // turned off first, so the preview treats the result as combined data. An empty merge
            // stores an empty string instead of "{}".
            JSONObject object = buildIdDataJson(parseIdDataJson(mrzText), parseIdData(GenerateXsltTask.barcodeExtractData));
            if (object.toString().equalsIgnoreCase("{}")) {
                GenerateXsltTask.barcodeExtractData = "";
            } else {
                GenerateXsltTask.barcodeExtractData = object.toString();
            }
        } else if (mrzMode) {
            GenerateXsltTask.barcodeExtractData = mrzText;
        } else if (textComponentMode) {
            GenerateXsltTask.barcodeExtractData = buildIdDataJson(ocrResults, null).toString();
        }
        JSONObject object = KinesisFirehose.getEventRecordJson("", "ID Capture", KinesisFirehose.convertImageTypeFieldName(imageType), "Image", "Camera", String.valueOf(SdkXmlUtils.getElapsedMillis()),
                SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
        KinesisFirehose.getInstance(this).saveKinesisRecords(this, object);
        // Shared with the preview through a static field; the next onCreate recycles it.
        SkipImageProcessingActivity.capturedBitmap = bitmap;
        Intent previewIntent = new Intent(this, ImagePreviewActivity.class);
        previewIntent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", skipBundle);
        previewIntent.putExtra("IMAGE_CONFIG_DATA", imageConfig.toString());
        // Each error message is chosen from the mode flags and the final barcodeExtractData.
        previewIntent.putExtra("BARCODE_ERROR_MESSAGE", GenerateXsltTask.barcodeScanErrorMessage(barcodeMode));
        previewIntent.putExtra("MRZ_ERROR_MESSAGE",
                GenerateXsltTask.mrzScanErrorMessage(mrzMode, GenerateXsltTask.barcodeExtractData));
        previewIntent.putExtra("BARCODE_MRZ_ERROR_MESSAGE",
                GenerateXsltTask.mrzScanErrorMessage(barcodeMrzMode, GenerateXsltTask.barcodeExtractData));
        previewIntent.putExtra("SCAN_BARCODE_DATA", barcodeMode);
        previewIntent.putExtra("SCAN_MRZ_DATA", mrzMode);
        previewIntent.putExtra("SCAN_BARCODE_MRZ_DATA", barcodeMrzMode);
        previewIntent.putExtra("SCAN_TEXT_COMPONENT_DATA", textComponentMode);
        startActivity(previewIntent);
        finish();
    }

    /**
     * The custom layout is set after show() so that it replaces the dialog's default content.
     * Failures, such as showing while the screen is finishing, are only logged.
     */
    private void showProgressDialog() {
        try {
            progressDialog.show();
            progressDialog.setContentView(R.layout.custom_progress_dialog);
        } catch(Exception exc) {
            Log.d("SKIP_FOTO_PORTRAIT", ""+exc);
        }
    }

    private void hideProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException ex) {
            Log.d("SKIP_FOTO_PORTRAIT", "IllegalArgumentException: " + ex);
        } catch (Exception ex) {
            Log.d("SKIP_FOTO_PORTRAIT", "Exception: " + ex);
        }
    }

    /**
     * Loads the screen labels from the SDK's custom labels, falling back to the string resources.
     */
    private void loadLabels() {

        lightLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("light")) ? ImageProcessingSDK.getLabelForKey("light") : getString(R.string.light);
        focusLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("focus")) ? ImageProcessingSDK.getLabelForKey("focus") : getString(R.string.focus);
        glareLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("glare")) ? ImageProcessingSDK.getLabelForKey("glare") : getString(R.string.glare);
        alignDocumentMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("align_document_img_capture")) ? ImageProcessingSDK.getLabelForKey("align_document_img_capture") : getString(R.string.align_document_img_capture);
        tooDarkMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture")) ? ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture") : getString(R.string.subject_is_too_dark_img_capture);
        outOfFocusMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("out_of_focus_img_capture")) ? ImageProcessingSDK.getLabelForKey("out_of_focus_img_capture") : getString(R.string.out_of_focus_img_capture);
        tooMuchGlareMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture")) ? ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture") : getString(R.string.too_much_glare_img_capture);

        alignMrzMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("align_id_and_mrz_inside_rectangle")) ? ImageProcessingSDK.getLabelForKey("align_id_and_mrz_inside_rectangle")
                : getString(R.string.align_id_and_mrz_inside_rectangle);
        alignBarcodeMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle")) ? ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle")
                : getString(R.string.align_barcode_inside_rectangle);

        barcodeMrzNotFoundMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("barcode_mrz_not_found")) ? ImageProcessingSDK.getLabelForKey("barcode_mrz_not_found")
                : getString(R.string.barcode_mrz_not_found);

        // Proof-of-address captures get their own default title; the SDK label still wins when it
        // is set.
        if (imageType.equalsIgnoreCase(ImageType.POA_IMAGE.toString())) {
            pageTitle = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("page_title_image_capture")) ? ImageProcessingSDK.getLabelForKey("page_title_image_capture")
                    : getString(R.string.address_capturing_identification);
        } else {
            pageTitle = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("page_title_image_capture")) ? ImageProcessingSDK.getLabelForKey("page_title_image_capture")
                    : getString(R.string.capturing_identification);
        }
        scanBarcodeTitle = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("capturing_id_scanbarcode")) ? ImageProcessingSDK.getLabelForKey("capturing_id_scanbarcode")
                : getString(R.string.capturing_id_scanbarcode);
        // The PDF417 wording is used only when the barcode template lists that format.
        if (null != calveRia && null != calveRia.getBarcodeTypeFromTemplate() && calveRia.getBarcodeTypeFromTemplate().size() > 0 && calveRia.getBarcodeTypeFromTemplate().contains(GenerateTemplateTask.PDF_417_Format)) {
            scanBarcodeMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("capturing_id_scanbarcode_pdf_417_msg")) ? ImageProcessingSDK.getLabelForKey("capturing_id_scanbarcode_pdf_417_msg")
                    : getString(R.string.capturing_id_scanbarcode_pdf_417_msg);
        } else {
            scanBarcodeMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("capturing_id_scanbarcode_msg")) ? ImageProcessingSDK.getLabelForKey("capturing_id_scanbarcode_msg")
                    : getString(R.string.capturing_id_scanbarcode_msg);
        }

    }


    /**
     * The compound assignments convert back to int, so the scaled size is truncated. For example,
     * 1080*1.125 gives 1215 exactly, while fractional results lose their decimals.
     */
    private Size scaleSize(int baseWidth, int baseHeight, int targetWidth, int targetHeight) {
        float scale = (float) baseWidth / (float) targetWidth;
        targetWidth *= scale;
        targetHeight *= scale;
        return new Size(targetWidth, targetHeight);
    }

    /**
     * Reads an MRZ with ML Kit and either keeps scanning or accepts the best map found so far.
     * cardImage and finalCapture force acceptance. In barcodeMrzMode, an accepted live read
     * resumes scanning for the barcode instead of opening the preview.
     */
    private void runMrzOcr(Bitmap bitmap, Bitmap imageBitmap, boolean cardImage, boolean finalCapture) {

        // A call while a recognition is running is dropped. The guard is reset only on failure or
        // on a no-match retry.
        if (!textScanInProgress) {
            textScanInProgress = true;

            InputImage image = InputImage.fromBitmap(
                    bitmap, 0);
            TextRecognizer recognizer = TextRecognition.getClient();
            recognizer.process(image)
                    .addOnSuccessListener(new OnSuccessListener<Text>() {
                        @Override
                        public void onSuccess(Text text) {
                            recognizer.close();
                            String scannedPlainText = joinTextWithNewlines(text);

                            if (!SdkUtils.isBlank(scannedPlainText)) {
                                Log.d("SKIP_FOTO_PORTRAIT", "extractTextFromImage ##### original: " + scannedPlainText);
                                Component mrzComponent = mrzLayout.getMrzComponent();
                                if (mrzComponent != null) {
                                    // The MRZ component's format is applied through
                                    // Strings.applyMask before cleanup.
                                    scannedPlainText = Strings.applyMask(scannedPlainText, mrzComponent.getFormat());
                                }
                                // Removes punctuation that OCR adds. The text is then uppercased,
                                // and « is turned into the filler character '<'.
                                scannedPlainText = scannedPlainText.replaceAll("[;',:\\.\\-\\!\\?]", "");
                                scannedPlainText = scannedPlainText.trim().toUpperCase().replaceAll("\u00ab","<");
                                // A passport MRZ has two lines, so a third OCR line is either a
                                // wrapped end of line two or noise. If it ends in a digit it is
                                // appended to line two; otherwise it is dropped.
                                if(captureSettings.isPassport) { // special case for passport
                                    String[] lines = scannedPlainText.split("\n");
                                    if(lines.length == 3) {
                                        Log.d("SKIP_FOTO_PORTRAIT", "extractTextFromImage PP correction : before TEXT: " + scannedPlainText);
                                        String lastNumber = lines[2].charAt((lines[2].length() - 1)) + "";
                                        try {
                                            Integer.parseInt(lastNumber);
                                            scannedPlainText = lines[0] + "\n" + lines[1] + lines[2];
                                        } catch(NumberFormatException nfExc) {
                                            scannedPlainText = lines[0] + "\n" + lines[1];
                                        }
                                        Log.d("SKIP_FOTO_PORTRAIT", "extractTextFromImage PP correction : after TEXT: " + scannedPlainText);
                                    }
                                }
                                Log.d("SKIP_FOTO_PORTRAIT", "extractTextFromImage ##### processed: " + scannedPlainText);
                            }
                            String parsedResultText = "";
                            boolean matchFound = false;
                            JSONObject jsonObject = new JSONObject();
                            try {
                                MrzResult mrzResult = null;
                                try { // parse failures are logged and treated as no result
                                    // Parse and extraction failures are printed and treated as no
                                    // result.
                                    mrzResult = MrzParser.parse(scannedPlainText);
                                } catch(Exception exc){
                                    exc.printStackTrace();
                                }

                                if(mrzResult != null) {
                                    parsedResultText = mrzResult.toString();
                                    Map<String, String> map = null;
                                    try { // extraction failures are logged and treated as no fields
                                        map = MrzParser.toMap(mrzResult);
                                    } catch(Exception exc){
                                        exc.printStackTrace();
                                    }
                                    if (map != null && map.size() > 0) {
                                        Log.d("SKIP_FOTO_PORTRAIT", "extractTextFromImage   count size: " + map.size());
                                        // Keeps the larger map, with ties going to the newer one,
                                        // so repeated partial reads can only improve the result.
                                        if (bestMrzMap == null) {
                                            bestMrzMap = map;
                                        } else {
                                            if (map.size() >= bestMrzMap.size()) {
                                                bestMrzMap = map;
                                            }
                                        }
                                        // Keeps scanning while the best map is not valid, attempts
                                        // remain, and the read is not final. A map without
                                        // MRZValid throws here, and the outer catch counts it as
                                        // no match.
                                        if (!bestMrzMap.get("MRZValid").equalsIgnoreCase("Y") && mrzScanCount < maxMrzScanCount && !cardImage && !finalCapture) {
                                            Log.d("SKIP_FOTO_PORTRAIT", "extractTextFromImage   count: " + mrzScanCount);
                                        } else {
                                            Log.d("SKIP_FOTO_PORTRAIT", "extractTextFromImage   count final: " + bestMrzMap.size());
                                            matchFound = true;
                                            JSONObject idDataJson = new JSONObject();
                                            // Each field gets the suffix _MRZ, which keeps it
                                            // apart from barcode fields when sendImagePreview
                                            // merges them.
                                            for (String key : bestMrzMap.keySet()) {
                                                String value = bestMrzMap.get(key);
                                                idDataJson.put(key + "_MRZ", value);
                                            }
                                            jsonObject.put("IDData", idDataJson);
                                        }
                                    }
                                }
                            } catch (Exception exc) {
                                exc.printStackTrace();
                                Log.d("SKIP_FOTO_PORTRAIT", "extractTextFromImage ##### exception: " + exc);
                            }

                            Log.d("SKIP_FOTO_PORTRAIT", "extractTextFromImage   plain: " + scannedPlainText);
                            Log.d("SKIP_FOTO_PORTRAIT", "extractTextFromImage  parsed: " + parsedResultText);

                            // No usable MRZ on a live read: the attempt is counted and scanning
                            // resumes. In barcodeMrzMode, barcode scanning is turned back on.
                            if (!matchFound && !cardImage && !finalCapture) {
                                // no usable MRZ yet, restart the document scan
                                textScanInProgress = false;
                                mrzScanCount++;
                                resultSent = false;
                                onDocumentFound(false);
                                retryAfterMrzFailure =false;
                                if (barcodeMrzMode) {
                                    barcodeMode =true;
                                }
                            } else {
                                // Unescaped here because buildIdDataJson escapes the values again
                                // when they are merged.
                                mrzText = jsonObject.toString();

                                mrzText = StringEscapeUtils.unescapeXml(mrzText);
                                // In the combined mode, the MRZ is kept and the next capture skips
                                // MRZ so that the barcode can be read.
                                if (barcodeMrzMode && !finalCapture) {
                                    retryAfterMrzFailure =true;
                                    barcodeMode = true;
                                    onDocumentFound(false);
                                    resultSent = false;
                                } else {
                                    sendImagePreview(imageBitmap);
                                    retryAfterMrzFailure =false;
                                }
                            }
                        }
                    })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                // On failure the guard is reset and scanning resumes; a card-image
                                // read also clears mrzText.
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    recognizer.close();
                                    // Task failed with an exception
                                    e.printStackTrace();
                                    textScanInProgress = false;
                                    resultSent = false;
                                    onDocumentFound(false);
                                    retryAfterMrzFailure =false;
                                    if (cardImage) {
                                        mrzText = "";
                                    }
                                }
                            });
        }
    }

    /**
     * Joins OCR lines with "\n" and removes spaces inside elements, which suits MRZ lines. The
     * newline is added only once text exists, so leading empty lines are skipped.
     */
    private String joinTextWithNewlines(Text result) {
        StringBuilder sb = new StringBuilder();

        List<Text.TextBlock> blocks = result.getTextBlocks();
        if (blocks.size() == 0) {
            return sb.toString();
        }

        for (int i = 0; i < blocks.size(); i++) {
            List<Text.Line> lines = blocks.get(i).getLines();
            for (int j = 0; j < lines.size(); j++) {
                if (!SdkUtils.isBlank(sb.toString())) {
                    sb.append("\n");
                }
                List<Text.Element> elements = lines.get(j).getElements();
                for (int k = 0; k < elements.size(); k++) {
                    Text.Element element = elements.get(k);
                    if (element != null && !SdkUtils.isBlank(element.getText())) {
                        String text = element.getText().trim().replaceAll(" ", "");
                        if (SdkUtils.isBlank(sb.toString())) {
                            sb.append(text);
                        } else {
                            sb.append(text);
                        }
                    }
                }
            }
        }

        return sb.toString();
    }


    /**
     * Joins every element across blocks and lines with single spaces into one line for component
     * values.
     */
    private String joinTextWithSpaces(Text result) {
        StringBuilder sb = new StringBuilder();

        List<Text.TextBlock> blocks = result.getTextBlocks();
        if (blocks.size() == 0) {
            return sb.toString();
        }

        for (int i = 0; i < blocks.size(); i++) {
            List<Text.Line> lines = blocks.get(i).getLines();
            for (int j = 0; j < lines.size(); j++) {
                List<Text.Element> elements = lines.get(j).getElements();
                for (int k = 0; k < elements.size(); k++) {
                    Text.Element element = elements.get(k);
                    if (element != null && !SdkUtils.isBlank(element.getText())) {
                        String text = element.getText().trim();
                        if (SdkUtils.isBlank(sb.toString())) {
                            sb.append(text);
                        } else {
                            sb.append(" ");
                            sb.append(text);
                        }
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * Looks up an MRZ layout when any of country, state or id type is set. A passport with a
     * layout, or any other layout, turns on mrzMode with its band and hint. skipImageForSnippet
     * then cancels mrzMode, and an existing barcodeMode combines with MRZ into barcodeMrzMode.
     */
    private CaptureSettings buildCaptureSettings() {
        CaptureSettings captureSettings = new CaptureSettings();
        if (!SdkUtils.isBlank(countryId) || !SdkUtils.isBlank(stateId) || !SdkUtils.isBlank(idType)) {
           mrzLayout = GetTemplateInfoTask.isTemplateFoundForMRZ(countryId, stateId, idType, GenerateXsltTask.convertImageType(imageType));
        }
        if (idType != null && idType.equalsIgnoreCase(IdType.PASSPORT.getIdType()) && mrzLayout != null) {
            // Only a width still at 1170, whether the default or set to that value, becomes 1100;
            // any other width is kept.
            if(maxCaptureWidth == 1170) {
                maxCaptureWidth = 1100;
            }
            captureSettings.isPassport = true;
            captureSettings.cropStartPercent = 72;
            captureSettings.cropEndPercent = 100;
            captureSettings.maxCaptureWidth = maxCaptureWidth;
            captureSettings.maxCaptureHeight = maxCaptureHeight;
            captureSettings.hint = alignMrzMessage;
            mrzMode = true;
        } else if (mrzLayout != null) {
            captureSettings.hasTemplate = true;
            captureSettings.cropStartPercent = 63;
            captureSettings.cropEndPercent = 100;
            captureSettings.maxCaptureWidth = maxCaptureWidth;
            captureSettings.maxCaptureHeight = maxCaptureHeight;
            captureSettings.hint = alignMrzMessage;
            mrzMode = true;
        }

        if(skipImageForSnippet){

            mrzMode =false;
        }
        if (barcodeMode) {
            if (mrzMode) {
                barcodeMrzMode = true;
                mrzMode = false;
                barcodeMode = false;
                retryAfterMrzFailure =false;
                // Resets the static flags so that the combined mode starts clean for this screen.
                DocumentCaptureThread.portraitSkipped =false;
            }
        }
        return captureSettings;
    }

    /**
     * Reads the string entries of the "IDData" object. A blank input gives an empty map, and a
     * parse error is printed and returns the entries read so far.
     */
    public static HashMap<String, String> parseIdData(String idDataJson) {
        HashMap<String, String> map = new HashMap<>();
        if (!SdkUtils.isBlank(idDataJson)) {
            try {
                JSONObject json = new JSONObject(idDataJson).getJSONObject("IDData");
                Iterator<?> iterator = json.keys();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    String value = json.getString(key);
                    map.put(key, value);
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Parses the same way as parseIdData; sendImagePreview uses it for the MRZ text.
     */
    public static HashMap<String, String> parseIdDataJson(String idDataJson) {
        HashMap<String, String> map = new HashMap<>();
        if (!SdkUtils.isBlank(idDataJson)) {
            try {

                JSONObject json = new JSONObject(idDataJson).getJSONObject("IDData");
                Iterator<?> iterator = json.keys();

                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    String value = json.getString(key);
                    map.put(key, value);
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Values from map are XML-escaped, while labelMap values are copied as they are and overwrite
     * equal keys. The outer object gets "IDData" only when at least one entry exists, otherwise it
     * stays "{}".
     */
    public static JSONObject buildIdDataJson(HashMap<String, String> map, HashMap<String, String> labelMap) {
        JSONObject outerJson = new JSONObject();
        JSONObject json = new JSONObject();
        try {
            if (map != null && map.size() > 0) {
                for (String key : map.keySet()) {
                    String value = map.get(key);
                    String valueWithoutEscape = value;
                    json.put(key, StringEscapeUtils.escapeXml10(valueWithoutEscape));
                }
            }

            if (labelMap != null && labelMap.size() > 0) {
                for (String key : labelMap.keySet()) {
                    json.put(key, labelMap.get(key));
                }
            }

            if (json != null && json.length() > 0) {
                outerJson.put("IDData", json);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return outerJson;
    }

    /**
     * Runs the same layout lookup as buildCaptureSettings, but only while no scan mode is active.
     * A found layout switches the screen to per-component text OCR.
     */
    private boolean checkTemplateForMrz() {
        OCRLayoutDefs templateLayout = null;
        if (!mrzMode && !barcodeMode && !barcodeMrzMode) {
            // no MRZ or barcode scan is active, so look for a text template
            if (!SdkUtils.isBlank(countryId) || !SdkUtils.isBlank(stateId) || !SdkUtils.isBlank(idType)) {
                templateLayout = GetTemplateInfoTask.isTemplateFoundForMRZ(countryId, stateId, idType, GenerateXsltTask.convertImageType(imageType));
            }
        }
        if (templateLayout != null) {
            mrzLayout = templateLayout;
            return true;
        } else {
            return false;
        }
    }

}
