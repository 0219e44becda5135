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
import android.hardware.Camera;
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
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.acquisitionapp.mrz.MrzParser;
import com.fenmevia.acquisitionapp.mrz.MrzResult;
import com.fenmevia.acquisitionapp.mrz.Strings;
import com.fenmevia.acquisitionapp.templates.SessionState;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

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
 * Implements the canvas-size listener, so onSizeFound can size the outline once OverlayView is
 * laid out, and the frame-callback interface through which DocumentCaptureThread reports
 * detection, glare, focus and capture results. onFrame is also called directly from FrameAnalyzer
 * and from the barcode timer's own thread.
 */
public class SkipImageProcessingFotoapparat extends AppCompatActivity implements OverlayView.OnCanvasSizeListener, DocumentCaptureThread.FrameCallback {
    /**
     * Built once by loadCaptureConfig in onCreate. When no MRZ layout is found, its flags stay
     * false, its percentages stay 0 and scanMessage stays null; the percentages and scanMessage
     * are read only in the MRZ modes.
     */
    private CaptureConfig captureConfig;

    // Camera viewfinder.
    private CameraView cameraView;

    // Fotoapparat object for camera functions.
    private Fotoapparat fotoapparat;

    // If true, the screen is laid out for portrait mode.
    private boolean portraitMode = true;

    // Image view over the camera preview.
    private ImageView cameraPreviewImage;

    // Overlay drawn at top of camera view for rendering graphics.
    private OverlayView overlayView;

    // Hint text label (portrait mode).
    private TextView hintTextView;

    // Title text label (portrait mode).
    private TextView titleTextView;

    // Used to show diagnostic scores (for quality) in debugging mode.
    private TextView debugInfoText;

    // Text label shown at center of camera view (landscape mode).
    private TextView centerLandscapeText;

    // First text label shown at bottom (landscape mode).
    private TextView bottomLandscapeText1;

    // Second text label shown near top (landscape mode).
    private TextView headerLandscapeText;

    // Second text label shown at bottom (landscape mode).
    private TextView bottomLandscapeText2;

    // Title text label (landscape mode).
    private TextView titleAltTextView;

    // Hint text label (landscape mode).
    private TextView hintAltTextView;

    // Second text label shown near bottom (portrait mode).
    private TextView bottomPortraitText2;

    // Second text label shown near top (portrait mode).
    private TextView headerPortraitText2;

    // Text label shown in center (portrait mode).
    private TextView centerPortraitText;

    // First text label shown at bottom (portrait mode).
    private TextView bottomPortraitText1;

    // Button for toggling the outline size.
    private ImageButton resizeButton;

    // Manual capture button.
    private ImageButton captureButton;

    /**
     * Chosen in bindViews from ImageProcessingSDK.idTitleImgMsgAlignment: a portrait or landscape
     * header or footer view for Top or Bottom, and the landscape center view for Center.
     */
    private ImageView titleImageView;

    // Button displayed at top left (landscape mode) for user to cancel.
    private ImageButton exitButton;

    // Button displayed at top left (portrait mode) for user to cancel.
    private ImageButton exitPortraitButton;

    // Processing document layout.
    private View processingLayout;

    // Dialog shown while processing the captured image.
    private ProgressDialog progressDialog;

    // Type of image (ID, address). Included in result data.
    private String imageType;

    private Camera.Size previewSize = null;

    // SDK configuration bundle (passed in from client Activity).
    private Bundle launchBundle;

    // Width and height values of the returned ID/address image.
    private int idWidth = 1170;
    /**
     * Besides sizing the result, idHeight greater than idWidth on a display over 6 inches diagonal
     * shrinks the outline from 93% to 85% of the canvas in computeCenteredRect.
     */
    private int idHeight = 830;

    // Length of time (in seconds) before showing manual "CAPTURE" button.
    private int captureTimeoutSeconds = 30;

    // If true, the capture button is shown for every frame instead of checking quality.
    private boolean disableAutoCapture = false;

    // Flag used to synchronize camera processing with UI.
    private AtomicBoolean busy = new AtomicBoolean(false);

    // Dimensions and aspect ratio of crop rectangle (corresponding to outline on screen) at 100% scale
    private SessionState templateSize;

    // Rectangle indicating preview aspect ratio and location.
    private Rect templateRect;

    // Rectangle indicating crop area in camera picture.
    private Rect cropRect;

    /**
     * Target of the NV21-to-RGBA conversion for the current preview frame. FrameAnalyzer releases
     * and refills it on each frame, and onPause releases it again.
     */
    private Mat fullFrameMat;
    private Mat previousFrameMat;
    /**
     * Deep copy of the visible part of the latest frame, replaced on every frame. The capture
     * button crops it to cropRect for a manual capture and takes a new photo instead when it is
     * empty.
     */
    private Mat croppedMat;
    private Vector<Mat> matBuffer = new Vector<>();

    private boolean sending = false;

    // If true, result has been returned; additional frames will be ignored.
    private boolean resultSent = false;

    private int lastFrameCount = 0;

    private int lastValue = 0;

    // Scores required to accept image for uploading.
    private int lightThreshold = 60;
    /**
     * A frame passes the focus check only when its blur score is above this value; with 15, a
     * score of 15 is rejected and 16 accepted. Light works the same way against lightThreshold.
     */
    private int focusThreshold = 15;
    /**
     * Read from the bundle's maximum-focus key and passed to DocumentCaptureThread at
     * construction; this class does not compare scores with it.
     */
    private int outlineThreshold = 25;
    /**
     * Glare percentages above this value are rejected and equal ones pass, so 5.0 is accepted with
     * the default of 5.
     */
    private int glareThreshold = 5;

    private boolean useOutlineSize_placeholder_unused;

    // Color used for corner lines and text labels, expressed as RGB hex string.
    private String idOutlineColor = "FFAD36";
    /**
     * All colour strings are hex without a leading '#'. bindViews prepends '#' and parses them
     * with Color.parseColor, so six digits give an opaque RGB colour and eight digits carry alpha
     * first.
     */
    private String detectedIdOutlineColor = "6EB24C";
    private String idOutsideOutlineColor = "487D95";
    private String detectedIdOutsideOutlineColor = "487D95";
    private String backButtonColor = "487D95";
    private String textLabelColor = "FFFFFF";
    private String headerTextLabelColor = "FFFFFF";

    /**
     * Text sizes in sp, held as strings. A blank value keeps the layout's size; otherwise
     * bindViews parses it with Float.valueOf, so "18" becomes 18f.
     */
    private String headerTextLabelSize = "";
    private String textLabelSize = "";

    /**
     * Hex string for the capture button tint. bindViews declares a local int with the same name,
     * so it reads this field through this.captureButtonColor.
     */
    private String captureButtonColor = "";

    // Alpha value for corner lines and text labels.
    private float idOutlineAlpha = 1.0f;
    /**
     * Alphas are fractions from 0 to 1. Paints take (int)(alpha * 255), so 0.5 becomes 127, while
     * views take the fraction directly through setAlpha.
     */
    private float detectedIdOutlineAlpha = 1.0f;
    private float idOutsideOutlineAlpha = 1.0f;
    private float detectedIdOutsideOutlineAlpha = 1.0f;
    private float backButtonAlpha = 1.0f;
    private float textLabelAlpha = 1.0f;
    private float headerTextLabelAlpha = 1.0f;
    private float captureButtonAlpha = 1.0f;

    // Label strings for diagnostic values.
    private String lightLabel;
    private String focusLabel;
    private String glareLabel;

    // Label string for display while aligning the document.
    private String alignDocumentMessage;

    // Label strings for quality problems.
    private String tooDarkMessage;
    private String outOfFocusMessage;
    private String tooMuchGlareMessage;

    // Page title for ID Capture page
    private String pageTitle;

    // Scan barcode message
    private String scanBarcodeMessage;

    // Scan barcode hint message
    private String barcodeHintMessage;

    // Align Id And Mrz Message
    private String alignMrzMessage;

    // Align Barcode inside Rectangle Message
    private String alignBarcodeMessage;

    private String barcodeMrzNotFoundMessage;

    // Timer that shows the manual capture button.
    private Timer autoCaptureTimer;

    // Timer that finishes barcode scanning.
    private Timer barcodeTimer;

    private ImageView titleImageViewUnusedPlaceholder;

    // Color of the outside outline once a document is detected.
    private int detectedOutsideColor = 0;

    /**
     * Visible part of the preview frame in frame pixels. computeCropRect fills it from the first
     * frame that converts successfully, and every later frame reuses it.
     */
    private Rect frameRoi;

    /**
     * FrameAnalyzer compares these with the current canvas size and outline scale; a mismatch
     * stores the CAMERA_WIDTH, CAMERA_HEIGHT and CAMERA_ASPECT_RATION preferences.
     */
    private int lastFrameHeight;
    private int lastFrameWidth;
    private float lastAspectRatio = 0.0f;
    private String[] excludedDeviceModels = new String[]{"SM-T355Y", "KOB-L09"};

    // If true, the reduced outline size is used.
    private boolean useOutlineSize = true;

    // Overlay canvas dimensions.
    private int cameraWidth;
    /**
     * Set by onSizeFound and 0 until the overlay reports its canvas. computeCropRect cannot
     * produce a rectangle while cameraWidth is 0.
     */
    private int cameraHeight;

    // Scale factor for the reduced outline size.
    private float outlineScale;

    // A single thread will check frames from the queue and post results to the main thread for display.
    private FrameBuffer frameQueue = new FrameBuffer();
    /**
     * Created and started in startCamera, and stopped and joined in onPause. FrameAnalyzer feeds
     * it through frameQueue and reads its detected rectangles.
     */
    private DocumentCaptureThread cameraThread = null;

    // Additional metadata will be included in result data as JSON.
    private JSONObject imageConfigJson = new JSONObject();

    // Device display diagonal size.
    private double screenDiagonal;

    // Fonts
    private String typefaceType = "DEFAULT"; // default Type Face for label text
    private String headerTypefaceType = "DEFAULT"; // default Type Face for header text
    private int typefaceStyle = Typeface.NORMAL; // default style for label text (bold, italic...)
    private int headerTypefaceStyle = Typeface.NORMAL; // default style for header text (bold, italic...)

    /**
     * Outline stroke width for OverlayView: 20 for the "Thick" border setting and 10 for any other
     * value.
     */
    private float borderWidth;

    private String idCaptureBorder = "Thick";

    /**
     * Turned on in onCreate when a barcode XSLT node exists for the country, state and ID type.
     * loadCaptureConfig turns it off again when an MRZ layout also exists, and recognizeText turns
     * it back on in barcode-plus-MRZ mode.
     */
    private boolean barcodeScanEnabled = false;

    private String countryId;
    private String stateId;
    private String idType;
    private XsltFormat xsltFormat;

    // Allows barcode scanning of frames.
    public static boolean barcodeScanAllowed = true;

    /**
     * Allows one BarcodeScanTask at a time. It is set before FrameAnalyzer launches a task and
     * again in onPreExecute, and cleared in onPostExecute.
     */
    private boolean barcodeRunning;
    /**
     * Counts live-frame barcode scans started while a barcode result is already stored. At 5 the
     * stored result is cleared and counting restarts, so a stored result is rescanned after five
     * more accepted frames.
     */
    private int barcodeRetryCount;

    /**
     * Passed to DocumentCaptureThread at construction.
     */
    private int maxBarcodeScan = 5;
    /**
     * Bitmap of the latest accepted raw frame, handed to the live barcode scan.
     */
    private Bitmap barcodeBitmap;
    /**
     * Set from onCapture. Once it is true, FrameAnalyzer stops queueing frames and waits for
     * barcode data instead, showHint shows only the barcode hint, and the manual capture button is
     * no longer shown.
     */
    private boolean barcodeScanFinished = false;
    /**
     * Frame and result held by onCapture, so FrameAnalyzer can finish early through onFrame when
     * barcode data arrives before the 10-second timer fires.
     */
    private Mat pendingMat;
    private ImageFrame pendingResult;
    /**
     * When false, bindViews clears the shadow layer of the title and hint labels.
     */
    private boolean labelShadeEnabled = true;

    @Override
    public void onSizeFound(int width, int height) {
        // OverlayView reports its canvas size once it is known. The outline is redrawn at that
        // size, and the camera thread, if it exists, gets the same dimensions. startCamera also
        // copies them, so the thread receives the size whichever of the two runs first.
        this.cameraWidth = width;
        this.cameraHeight = height;
        drawTemplate(this.cameraWidth, this.cameraHeight, templateSize, outlineScale);
        if (null != cameraThread) {
            cameraThread.frameHeight = this.cameraHeight;
            cameraThread.frameWidth = this.cameraWidth;
        }
    }

    /**
     * After loadCaptureConfig, at most one of barcodeMrzMode and mrzMode is on. An MRZ layout
     * alone sets mrzMode; an MRZ layout together with barcode scanning sets barcodeMrzMode
     * instead.
     */
    private boolean barcodeMrzMode = false;
    private boolean mrzMode = false;
    /**
     * Limit on text-recognition attempts. onFrame stops retrying once mrzScanCount exceeds it, and
     * recognizeText accepts whatever MRZ data it has once the count reaches it.
     */
    private int maxMrzScanCount = 15;

    private int maxBarcodeScanCount = 15;
    private int maxMrzBarcodeScanCount = 15;

    /**
     * Incremented only after a recognition run that succeeded but gave neither a final nor a
     * manual result; a failed recognition is not counted.
     */
    private int mrzScanCount;
    private int barcodeScanCount;
    private int mrzBarcodeScanCount;
    /**
     * Keeps recognizeText to one ML Kit run at a time. It is cleared on failure and on a non-final
     * result, and stays set after a final result.
     */
    private boolean textRecognitionRunning;

    /**
     * Best MRZ field map seen so far across attempts. A new map replaces it only when it has at
     * least as many entries.
     */
    private Map<String, String> mrzData;
    /**
     * JSON of the form {"IDData": {...}} with "_MRZ" appended to every MRZ field name.
     * sendResultToPreview copies or merges it into GenerateXsltTask.barcodeExtractData.
     */
    private String scanResultJson;
    /**
     * MRZ layout found by loadCaptureConfig. When it has an MRZ component, that component's format
     * masks the recognized text.
     */
    private OCRLayoutDefs ocrLayoutDefs;

    Map<String, String> extraData = new LinkedHashMap<>();

    // This method will be called as soon as Activity loads.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before setContentView and loadLabels, so layouts and getString
        // resolve in the SDK language.
        LocaleHelper.setLocale(getBaseContext(), ImageProcessingSDK.getLanguage());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Hide status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.skip_image_processing_fotoapparat);
        getSupportActionBar().hide();

        // Get diagonal display size.
        screenDiagonal = SdkXmlUtils.getScreenDiagonalInches(this);

        // Starts the SDK timer from which the elapsed-millisecond values in the result metadata
        // and the analytics record are read.
        SdkXmlUtils.startTimer();

        // Scale for the reduced outline. FrameAnalyzer uses it when useOutlineSize is set and 1.0
        // otherwise.
        outlineScale = 0.8f;

        // Get settings passed from client Activity that launched SDK.
        launchBundle = getIntent().getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE");

        // Type of image being captured.
        imageType = launchBundle.getString(SdkConfig.processedImageTypesKey);

        // Set actual width and height of image that will be returned in SDK response.
        idWidth = launchBundle.getInt(SdkConfig.highResImgHeightKey, idWidth);
        idHeight = launchBundle.getInt(SdkConfig.highResImgWidthKey, idHeight);

        // When true, FrameAnalyzer shows the capture button on every frame and skips scoring, and
        // bindViews schedules no timeout.
        disableAutoCapture = launchBundle.getBoolean(SdkConfig.captureImageEnableKey, disableAutoCapture);

        // Get amount of time (in seconds) before showing manual capture button.
        captureTimeoutSeconds = launchBundle.getInt(SdkConfig.captureBtnEnableTimingKey, captureTimeoutSeconds);

        // Set minimum light threshold.
        lightThreshold = launchBundle.getInt(SdkConfig.minLightThresholdKey, lightThreshold);

        // Set minimum focus (sharpness) threshold.
        focusThreshold = launchBundle.getInt(SdkConfig.minFocusThresholdKey, focusThreshold);

        // Set maximum focus (sharpness) threshold.
        outlineThreshold = launchBundle.getInt(SdkConfig.maxFocusThresholdKey, outlineThreshold);

        // Get maximum percentage of brightness that will be accepted.
        glareThreshold = launchBundle.getInt(SdkConfig.glarePercentThresholdKey, glareThreshold);

        // Chooses between the portrait and landscape label sets in bindViews, and decides whether
        // captured bitmaps are rotated 90 degrees.
        portraitMode = launchBundle.getBoolean(SdkConfig.capturePortraitKey, portraitMode);

        // Each appearance setting below keeps its field default when the bundle lacks the key.
        idOutlineColor = launchBundle.getString("ID_OUTLINE_COLOR", idOutlineColor);

        idOutlineAlpha = launchBundle.getFloat("ID_OUTLINE_ALPHA", idOutlineAlpha);

        detectedIdOutlineColor = launchBundle.getString("DETECTED_ID_OUTLINE_COLOR", detectedIdOutlineColor);

        detectedIdOutlineAlpha = launchBundle.getFloat("DETECTED_ID_OUTLINE_ALPHA", detectedIdOutlineAlpha);

        idOutsideOutlineColor = launchBundle.getString("ID_OUTSIDE_OUTLINE_COLOR", idOutsideOutlineColor);

        idOutsideOutlineAlpha = launchBundle.getFloat("ID_OUTSIDE_OUTLINE_ALPHA", idOutsideOutlineAlpha);

        detectedIdOutsideOutlineColor = launchBundle.getString("DETECTED_ID_OUTSIDE_OUTLINE_COLOR", detectedIdOutsideOutlineColor);

        detectedIdOutsideOutlineAlpha = launchBundle.getFloat("DETECTED_ID_OUTSIDE_OUTLINE_ALPHA", detectedIdOutsideOutlineAlpha);

        //typeFace Type
        typefaceType = launchBundle.getString("TYPEFACE_TYPE", typefaceType);
        //typeFaceStyle
        typefaceStyle = launchBundle.getInt("TYPEFACE_STYLE", typefaceStyle);

        //back_button_color
        backButtonColor = launchBundle.getString("BACK_BUTTON_COLOR", backButtonColor);

        //back_button_color_alpha
        backButtonAlpha = launchBundle.getFloat("BACK_BUTTON_COLOR_ALPHA", backButtonAlpha);

        //text_label_color
        textLabelColor = launchBundle.getString("TEXT_LABEL_COLOR", textLabelColor);

        //text_label_alpha
        textLabelAlpha = launchBundle.getFloat("TEXT_LABEL_ALPHA", textLabelAlpha);

        //header_text_label_color
        headerTextLabelColor = launchBundle.getString("HEADER_TEXT_LABEL_COLOR", headerTextLabelColor);

        //header_text_label_color_alpha
        headerTextLabelAlpha = launchBundle.getFloat("HEADER_TEXT_LABEL_ALPHA", headerTextLabelAlpha);

        //header_text_label_size
        headerTextLabelSize = launchBundle.getString("HEADER_TEXT_LABEL_SIZE", headerTextLabelSize);

        //text_label_size
        textLabelSize = launchBundle.getString("TEXT_LABEL_SIZE", textLabelSize);

        //header_typeFace Type
        headerTypefaceType = launchBundle.getString("HEADER_TYPEFACE_TYPE", headerTypefaceType);
        //header_typeFaceStyle
        headerTypefaceStyle = launchBundle.getInt("HEADER_TYPEFACE_STYLE", headerTypefaceStyle);

        //borderWidth
        idCaptureBorder = launchBundle.getString("ID_CAPTURE_BORDER", idCaptureBorder);

        //country id
        countryId = launchBundle.getString("country_id", countryId);

        //state id
        stateId = launchBundle.getString("state_id", stateId);

        //id type id
        idType = launchBundle.getString("id_type", idType);

        //max count barcode scan
        maxBarcodeScan = launchBundle.getInt("maxBarcodeScan", maxBarcodeScan);

        //label shade enabled
        labelShadeEnabled = launchBundle.getBoolean("labelShadeEnable", labelShadeEnabled);

        //capture button color
        captureButtonColor = launchBundle.getString("idCaptureButtonColor", captureButtonColor);

        //capture button alpha
        captureButtonAlpha = launchBundle.getFloat("idCaptureButtonAlpha", captureButtonAlpha);

        //mrz scan count
        maxMrzScanCount = launchBundle.getInt("maxMRZScanCount", maxMrzScanCount);

        //barcode scan count
        maxBarcodeScanCount = launchBundle.getInt("maxBarcodeScanCount", maxBarcodeScanCount);

        //barcode mrz scan count
        maxMrzBarcodeScanCount = launchBundle.getInt("maxMRZBarcodeScanCount", maxMrzBarcodeScanCount);

        // A non-null barcode XSLT node turns barcode scanning on and clears the static barcode
        // result left by a previous capture. A null node leaves scanning off and the old result
        // untouched.
        xsltFormat = GenerateXsltTask.getXsltNodeForBarcode(countryId, stateId, idType, GenerateXsltTask.convertImageType(imageType));
        if (null != xsltFormat) {
            GenerateXsltTask.barcodeExtractData = "";
            barcodeScanEnabled = true;
        }

        // Runs after the XSLT lookup, because the barcode hint depends on the template's barcode
        // types, and before loadCaptureConfig, which copies alignMrzMessage into scanMessage.
        loadLabels();

        // Decides mrzMode and barcodeMrzMode, so it must run before templateSize, bindViews (guide
        // lines) and startCamera (thread flags) read them.
        captureConfig = loadCaptureConfig();

        // Both branches give the same size, because captureConfig copies idWidth and idHeight.
        // totalCount holds the width and matchCount the height.
        if (mrzMode) {
            templateSize = new SessionState();
            templateSize.totalCount = captureConfig.widthPx;
            templateSize.matchCount = captureConfig.heightPx;
        } else {
            templateSize = new SessionState();
            templateSize.totalCount = idWidth;
            templateSize.matchCount = idHeight;
        }

        // Recycles the bitmap that a previous capture left in the static field;
        // sendResultToPreview later stores the new one there.
        if (null != SkipImageProcessingActivity.capturedBitmap && !SkipImageProcessingActivity.capturedBitmap.isRecycled()) {
            SkipImageProcessingActivity.capturedBitmap.recycle();
        }

        // Views are bound last, after every setting that styles them has been read.
        bindViews();
    }

    /**
     * Request camera permission or start the camera when the activity resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Without the camera permission, the system dialog is shown with request code 0 and the
        // camera starts from onRequestPermissionsResult; with the permission, the camera starts
        // here.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        } else {
            startCamera();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0 is handled. An empty result array, as when the request is cancelled,
        // leaves the camera off and reports nothing.
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    boolean cameraGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (cameraGranted) {
                        startCamera();
                    } else {
                        // reportStatus sends PERMISSION_NOT_GRANTED to the listener and finishes
                        // the activity.
                        reportStatus(ResponseStatusCode.PERMISSION_NOT_GRANTED);
                    }
                }
            }
        }
    }

    private void startCamera() {
        // A resume that follows the permission callback finds the thread alive and returns here,
        // so no second thread or camera is started. onPause joins the thread, so the next resume
        // builds a new one.
        if (null != cameraThread && cameraThread.isAlive()) {
            return;
        }
        // cropRect is still null on the first start; FrameAnalyzer passes the real region through
        // setRegion on every frame.
        cameraThread = new DocumentCaptureThread(frameQueue, this, cropRect, focusThreshold, outlineThreshold, glareThreshold, barcodeScanEnabled, xsltFormat, maxBarcodeScan, mrzMode, false, maxMrzScanCount, barcodeMrzMode, false);
        cameraThread.setPriority(Thread.MAX_PRIORITY);
        cameraThread.start();
        // Copies the canvas size known so far. It is 0 until onSizeFound runs, and onSizeFound
        // then updates the thread itself.
        cameraThread.frameHeight = cameraHeight;
        cameraThread.frameWidth = cameraWidth;
        cameraThread.rotated = false;
        try {
            // A new Fotoapparat instance and the Mats are created only when a back camera exists
            // and OpenCV's native library loads. If loading fails, no new instance is built.
            if (CameraUtils.findBackCameraId() > -1) {
                if (OpenCVLoader.initDebug()) {
                    fullFrameMat = new Mat();
                    croppedMat = new Mat();
                    startPreview();
                }
            } else {
                Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
            }
            // Starts whichever instance exists, which is the one just built when the checks above
            // passed.
            if (null != fotoapparat) {
                fotoapparat.start();
            }
        } catch (Throwable exc) {
            // Any failure while building or starting the camera is logged and shown as the
            // missing-camera message.
            Logger2.logError("SKIP_FOTO", "SkipImageProcessingFotoapparat.onResume exc : " + exc);
            Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stops the preview first, then frees the Mats and pending frames, then stops the worker
        // and waits for it with join. All of this is one try block, so an exception in an earlier
        // step skips the later ones.
        try {
            if (null != fotoapparat) {
                fotoapparat.stop();
            }
            ImageUtils.releaseMat(fullFrameMat);
            ImageUtils.releaseMat(previousFrameMat);
            ImageUtils.releaseMats(matBuffer);
            ImageUtils.releaseMat(croppedMat);
            frameQueue.clear();
            cameraThread.running.set(false);
            cameraThread.join();
        } catch (Throwable exc) {
            Logger2.logError("SKIP_FOTO", "SkipImageProcessingFotoapparat.onPause exc : " + exc);
        }

        try {
            // A pending barcode timer would otherwise call onFrame after the activity has left the
            // foreground.
            if (barcodeTimer != null) {
                barcodeTimer.cancel();
            }
        } catch (Exception barcodeExtractionTimer) {
            Logger2.logError("SKIP_FOTO", "SkipImageProcessingFotoapparat.onPause barcodeExtractionTimer : " + barcodeExtractionTimer);
        }
        SdkXmlUtils.forceGarbageCollection();
    }

    @Override
    protected void onDestroy() {
        try {
            // Cancels the timer that would reveal the manual capture button.
            if (autoCaptureTimer != null) {
                autoCaptureTimer.cancel();
            }
        } catch (Exception myTimer) {
            Logger2.logError("SKIP_FOTO", "SkipImageProcessingFotoapparat.onDestroy myTimer : " + myTimer);
        }
        super.onDestroy();
    }


    private void bindViews() {
        cameraView = findViewById(R.id.camera_view);
        cameraPreviewImage = findViewById(R.id.camera_preview_image);

        // Overlay that draws the document outline.
        overlayView = findViewById(R.id.overlay_view);
        // Registers this activity, so onSizeFound runs once the overlay's canvas size is known.
        overlayView.setOnCanvasSizeFound(this);

        hintTextView = findViewById(R.id.center_textview_1);
        centerLandscapeText = findViewById(R.id.center_textview_2);
        exitButton = findViewById(R.id.exit);
        exitPortraitButton = findViewById(R.id.exit_portrait);
        processingLayout = findViewById(R.id.processingDocumentLayout);
        ImageView landscapeImageView = findViewById(R.id.page_title_image_header);
        ImageView landscapeCenterImageView = findViewById(R.id.page_title_image_header1);
        ImageView landscapeBottomImageView = findViewById(R.id.page_title_image_header2);
        ImageView portraitImageView = findViewById(R.id.portrait_page_title_image_header1);
        ImageView portraitBottomImageView = findViewById(R.id.portrait_page_title_image_header2);
        bottomPortraitText1 = findViewById(R.id.bottom_portrait_textview1);
        centerPortraitText = findViewById(R.id.center_portrait_textview1);
        bottomPortraitText2 = findViewById(R.id.bottom_portrait_textview2);
        headerPortraitText2 = findViewById(R.id.header_portrait_textview2);
        titleTextView = findViewById(R.id.header_portrait_textview1);
        bottomLandscapeText2 = findViewById(R.id.bottom_landscape_txtview_2);
        bottomLandscapeText1 = findViewById(R.id.bottom_landscape_txtview_1);
        headerLandscapeText = findViewById(R.id.header_landscape_textview2);
        TextView poweredByPortrait = findViewById(R.id.powered_by_label_portrait);
        TextView poweredByLandscape = findViewById(R.id.powered_by_label_landscape);
        resizeButton = findViewById(R.id.resize_outline_window_button);
        resizeButton.setVisibility(View.GONE);

        if (portraitMode) {
            // Show "Powered by" label at bottom
            poweredByPortrait.setVisibility(View.VISIBLE);
        } else {
            // show "Powered by" label at bottom
            poweredByLandscape.setVisibility(View.VISIBLE);
        }

        // Portrait uses the portrait exit button and debug label. Landscape swaps in the landscape
        // ones and takes the landscape header as the title view.
        if (portraitMode) {
            exitButton.setVisibility(View.GONE);
            exitPortraitButton.setVisibility(View.VISIBLE);
            debugInfoText = findViewById(R.id.bottom_portrait_textview3);
        } else {

            // Show close button during scanning.
            exitButton.setVisibility(View.VISIBLE);
            exitPortraitButton.setVisibility(View.GONE);
            debugInfoText = findViewById(R.id.bottom_landscape_txtview_3);
            titleTextView = findViewById(R.id.header_landscape_textview1);
        }

        // The dialog is non-cancelable and indeterminate, with a transparent window background;
        // showProgress fills it with the custom layout.
        progressDialog = new ProgressDialog(this);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // Top and Bottom put the title image in the orientation's header or footer view, with the
        // bitmap rotated 270 degrees in portrait. Center uses the landscape center view for both
        // orientations and rotates the view itself in portrait.
        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Top")) {
            Bitmap bitmap = null;
            if (portraitMode) {
                titleImageView = portraitImageView;
                if (null != ImageProcessingSDK.getTitleImageCaptureBitmap()) {
                    bitmap = com.fenmevia.helpers.ImageUtils.rotateBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap(), 270);
                }
            } else {
                titleImageView = landscapeImageView;
                bitmap = ImageProcessingSDK.getTitleImageCaptureBitmap();
            }
            if (null != bitmap) {
                titleImageView.setImageBitmap(bitmap);
            }
        }
        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Center")) {
            titleImageView = landscapeCenterImageView;
            if (portraitMode) {
                titleImageView.setRotation(270);
            }
            if (null != ImageProcessingSDK.getTitleImageCaptureBitmap()) {
                titleImageView.setImageBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap());
            }
        }
        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Bottom")) {
            Bitmap bitmap = null;
            if (portraitMode) {
                titleImageView = portraitBottomImageView;
                if (null != ImageProcessingSDK.getTitleImageCaptureBitmap()) {
                    bitmap = com.fenmevia.helpers.ImageUtils.rotateBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap(), 270);
                }
            } else {
                titleImageView = landscapeBottomImageView;
                bitmap = ImageProcessingSDK.getTitleImageCaptureBitmap();
            }
            if (null != bitmap) {
                titleImageView.setImageBitmap(bitmap);
            }
        }

        // Top uses the current header title view for both references. Center and Bottom split them
        // between the portrait and landscape center or bottom labels.
        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Top")) {
            titleAltTextView = titleTextView;
            titleTextView = titleTextView;
        }
        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Center")) {
            titleAltTextView = centerLandscapeText;
            titleTextView = centerPortraitText;
        }
        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Bottom")) {
            titleAltTextView = bottomLandscapeText1;
            titleTextView = bottomPortraitText1;
        }

        //set type face & style
        Typeface typeface;
        // Header typeface from FontUtils with the header style, applied to the title views of both
        // orientations.
        typeface = FontUtils.getTypeface(headerTypefaceType);
        titleTextView.setTypeface(typeface, headerTypefaceStyle);
        titleAltTextView.setTypeface(typeface, headerTypefaceStyle);


        // Set label visibility
        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Top")) {
            // Hint labels follow the same scheme: Top and Bottom pick header or footer labels, and
            // Center keeps center_textview_1 and uses it for both orientations.
            hintAltTextView = headerLandscapeText;
            hintTextView = headerPortraitText2;
        }
        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Center")) {
            hintAltTextView = hintTextView;
        }
        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Bottom")) {
            hintAltTextView = bottomLandscapeText2;
            hintTextView = bottomPortraitText2;
        }


        //typeFace setting
        Typeface typeFaceNew;
        typeFaceNew = FontUtils.getTypeface(typefaceType);
        hintTextView.setTypeface(typeFaceNew, typefaceStyle);
        hintAltTextView.setTypeface(typeFaceNew, typefaceStyle);

        // Debug scores are shown only when the SDK debug mode is on.
        if (!ImageProcessingSDK.isEnableDebug()) {
            debugInfoText.setVisibility(View.GONE);
        }

        // Add listener for user to press close button during scanning.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls on application activity that launched SDK.
                reportStatus(ResponseStatusCode.IMAGE_NOT_CAPTURED);
            }
        });

        exitPortraitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls on application activity that launched SDK.
                reportStatus(ResponseStatusCode.IMAGE_NOT_CAPTURED);
            }
        });


        // Add listener for user to press resizing button during scanning.

        useOutlineSize = PreferenceUtils.getBooleanPreference(this, "ID_CAPTURE_OUTLINE_SIZE", useOutlineSize);
        // The outline-size choice persists in preferences across captures, and FrameAnalyzer reads
        // useOutlineSize to pick the outline scale.
        resizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useOutlineSize = !useOutlineSize;
                PreferenceUtils.putBooleanPreference(SkipImageProcessingFotoapparat.this, "ID_CAPTURE_OUTLINE_SIZE", useOutlineSize);
                updateExpandButton();
            }
        });

        captureButton = findViewById(R.id.capture_btn);

        // Manual capture stops the camera thread, then uses the last visible frame cropped to the
        // outline. When that frame is empty or cropping throws a CvException, it takes a full
        // photo instead.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureButton.setVisibility(View.GONE);
                try {
                    cameraThread.running.set(false);
                    boolean takePicture = false;
                    try {
                        if (!croppedMat.empty()) {
                            // croppedMat is the visible region and cropRect is the outline within
                            // it, so the bitmap matches what the user saw inside the outline.
                            Bitmap originalBitmap = ImageUtils.matToBitmap(croppedMat.submat(cropRect));
                            Bitmap finalBitmap = originalBitmap;
                            if (portraitMode) {
                                // If app is in portrait mode, need to rotate captured image
                                finalBitmap = com.fenmevia.helpers.ImageUtils.rotateBitmap(originalBitmap, 90);
                            }
                            // Manual captures carry no frame scores; the metadata gets only the
                            // flag "N" and the elapsed time.
                            imageConfigJson = ImagePreviewActivity.buildAdditionalDataJson(null, null, null, "N", String.valueOf(SdkXmlUtils.getElapsedMillis()));
                            handleCapturedBitmap(finalBitmap, true);
                        } else {
                            takePicture = true;
                        }
                    } catch (CvException ex) {
                        Logger2.logDebug("SKIP_FOTO", "captureButton exc: " + ex);
                        takePicture = true;
                    }
                    if (takePicture) {
                        showProgress();
                        // The camera is stopped right after the request, and the bitmap arrives
                        // asynchronously in whenDone.
                        PhotoResult photoResult = fotoapparat.takePicture();
                        fotoapparat.stop();
                        photoResult.toBitmap().whenDone(new WhenDoneListener<BitmapPhoto>() {
                            @Override
                            public void whenDone(BitmapPhoto bitmapPhoto) {
                                // A null photo or a null bitmap means the capture failed, and only
                                // a toast is shown.
                                if (bitmapPhoto != null && bitmapPhoto.bitmap != null) {
                                    // A non-null value means success.
                                    Bitmap originalBitmap = bitmapPhoto.bitmap;
                                    Bitmap finalBitmap = originalBitmap;
                                    // Round-trips through the limited Base64 encoding at
                                    // ImageUtils.maxLevel, so the photo is decoded again from that
                                    // encoding before cropping.
                                    finalBitmap = ImageUtils.base64ToBitmap(ImageUtils.bitmapToBase64Limited(SkipImageProcessingFotoapparat.this, finalBitmap, ImageUtils.maxLevel));
                                    // Need to crop image to template aspect ratio.
                                    Rect rect = computeTemplateRect(finalBitmap.getWidth(), finalBitmap.getHeight(), templateSize);
                                    // Crops the photo to the centred template rectangle from
                                    // computeTemplateRect, then scales it to matchCount wide by
                                    // totalCount tall. With the field defaults idWidth 1170 and
                                    // idHeight 830, that gives an 830 by 1170 bitmap.
                                    Bitmap croppedBitmap = Bitmap.createBitmap(finalBitmap, rect.x, rect.y, rect.width, rect.height);
                                    // Scale to template size.
                                    finalBitmap = Bitmap.createScaledBitmap(croppedBitmap, templateSize.matchCount, templateSize.totalCount, true);
                                    imageConfigJson = ImagePreviewActivity.buildAdditionalDataJson(null, null, null, "N", String.valueOf(SdkXmlUtils.getElapsedMillis()));
                                    handleCapturedBitmap(finalBitmap, true);
                                    dismissProgress();
                                } else {
                                    dismissProgress();
                                    Toast.makeText(SkipImageProcessingFotoapparat.this, R.string.unable_to_capture_image, Toast.LENGTH_LONG).show();
                                }
                                // dismissProgress sets progressDialog to null, so this second call
                                // finds it null and does nothing.
                                dismissProgress();
                            }
                        });
                    }
                } catch (Exception exc) {
                    // Other failures are only logged and shown as a toast.
                    Log.d("SKIP_FOTO", "" + exc);
                    Toast.makeText(SkipImageProcessingFotoapparat.this, getString(R.string.unable_to_capture_image), Toast.LENGTH_LONG).show();
                    return;
                }
            }
        });

        // Schedules showCaptureButton after captureTimeoutSeconds; 30 seconds gives a 30000 ms
        // delay. The task runs on the Timer's own thread, and showCaptureButton posts to the UI
        // thread.
        if (!disableAutoCapture) {
            // Show capture button after set number of seconds.
            try {
                TimerTask myTask = new TimerTask() {
                    @Override
                    public void run() {
                        showCaptureButton();
                    }
                };
                autoCaptureTimer = new Timer();
                autoCaptureTimer.schedule(myTask, captureTimeoutSeconds * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Warns early when the device has no back camera.
        if (CameraUtils.findBackCameraId() > -1) {
            if (OpenCVLoader.initDebug()) {

            }
        } else {
            Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
        }

        // A colour int stays 0, which is fully transparent, when its string is blank or fails to
        // parse.
        int actionBarColor = 0;
        int actionBarExtColor = 0;
        int actionBarTextColor = 0;
        int actionBarButtonColor = 0;
        int labelTextColor = 0;
        int headerTextColor = 0;
        int captureButtonColor = 0;

        try {
            if (!SdkUtils.isBlank(idOutlineColor)) {
                // "FFAD36" becomes "#FFAD36" before parsing. Parse errors are logged and the
                // colour stays 0.
                actionBarColor = Color.parseColor("#" + idOutlineColor);
            }
        } catch (Exception ex) {
            Logger2.logDebug("SKIP_FOTO", "Unable to parse face_outline_color " + ex);
        }

        try {
            if (!SdkUtils.isBlank(detectedIdOutlineColor)) {
                actionBarExtColor = Color.parseColor("#" + detectedIdOutlineColor);
            }
        } catch (Exception ex) {
            Logger2.logDebug("SKIP_FOTO", "Unable to parse detected_id_outline_color " + ex);
        }


        try {
            if (!SdkUtils.isBlank(idOutsideOutlineColor)) {
                actionBarTextColor = Color.parseColor("#" + idOutsideOutlineColor);
            }
        } catch (Exception ex) {
            Logger2.logDebug("SKIP_FOTO", "Unable to parse id_outside_outline_color " + ex);
        }

        try {
            if (!SdkUtils.isBlank(detectedIdOutsideOutlineColor)) {
                detectedOutsideColor = Color.parseColor("#" + detectedIdOutsideOutlineColor);
            }
        } catch (Exception ex) {
            Logger2.logDebug("SKIP_FOTO", "Unable to parse id_outside_outline_color " + ex);
        }

        try {
            if (!SdkUtils.isBlank(backButtonColor)) {
                actionBarButtonColor = Color.parseColor("#" + backButtonColor);
            }
        } catch (Exception ex) {
            Logger2.logDebug("SKIP_FOTO", "Unable to parse back_button_color " + ex);
        }

        try {
            if (!SdkUtils.isBlank(textLabelColor)) {
                labelTextColor = Color.parseColor("#" + textLabelColor);
            }
        } catch (Exception ex) {
            Logger2.logDebug("SKIP_FOTO", "Unable to parse text_label_color " + ex);
        }

        try {
            if (!SdkUtils.isBlank(headerTextLabelColor)) {
                headerTextColor = Color.parseColor("#" + headerTextLabelColor);
            }
        } catch (Exception ex) {
            Logger2.logDebug("SKIP_FOTO", "Unable to parse text_label_color " + ex);
        }

        try {
            // this. selects the string field, because the local int declared above has the same
            // name.
            if (!SdkUtils.isBlank(this.captureButtonColor)) {
                captureButtonColor = Color.parseColor("#" + this.captureButtonColor);
            }
        } catch (Exception ex) {
            Logger2.logDebug("SKIP_FOTO", "Unable to parse capture_button_color " + ex);
        }


        try {
            if (!idCaptureBorder.equalsIgnoreCase("Thick")) {
                borderWidth = 10;
            } else {
                borderWidth = 20;
            }
        } catch (Exception ex) {
            Logger2.logDebug("SKIP_FOTO", "Unable to get Border Type " + ex);
        }

        // Set current default colors for the document outline
        overlayView.cornerPaint.setColor(actionBarColor);
        // Paint alpha runs from 0 to 255, so an idOutlineAlpha of 1.0 gives 255 and 0.4 gives 102.
        overlayView.cornerPaint.setAlpha((int) (idOutlineAlpha * 255));
        overlayView.cornerPaintAlt.setColor(actionBarExtColor);
        overlayView.cornerPaintAlt.setAlpha((int) (detectedIdOutlineAlpha * 255));
        overlayView.backgroundPaint.setColor(actionBarTextColor);
        overlayView.backgroundPaint.setAlpha((int) (idOutsideOutlineAlpha * 255));
        overlayView.drawDimMask = false;
        overlayView.strokeWidth = borderWidth;

        // The MRZ modes draw guide lines at the MRZ strip bounds, for example 72% and 100% for a
        // passport.
        if (mrzMode || barcodeMrzMode) {
            overlayView.showGuideLines = true;
            overlayView.guideTopPercent = captureConfig.leftPercent;
            overlayView.guideBottomPercent = captureConfig.rightPercent;
        }

        exitButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        exitButton.setColorFilter(actionBarButtonColor);
        exitButton.setAlpha(backButtonAlpha);

        exitPortraitButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow_portrait));
        // The portrait exit button takes the outline colour and alpha, not the back-button
        // settings.
        exitPortraitButton.setColorFilter(actionBarColor);
        exitPortraitButton.setAlpha(idOutlineAlpha);

        captureButton.setColorFilter(captureButtonColor);
        captureButton.setAlpha(captureButtonAlpha);

        // Sets the resize icon to match the stored outline-size choice.
        updateExpandButton();
        resizeButton.setColorFilter(actionBarColor);
        resizeButton.setAlpha(idOutlineAlpha);

        titleTextView.setTextColor(headerTextColor);
        titleTextView.setAlpha(headerTextLabelAlpha);

        titleAltTextView.setTextColor(headerTextColor);
        titleAltTextView.setAlpha(headerTextLabelAlpha);

        // Set default label text colors.
        hintTextView.setTextColor(labelTextColor);
        hintTextView.setAlpha(textLabelAlpha);
        hintAltTextView.setTextColor(labelTextColor);
        hintAltTextView.setAlpha(textLabelAlpha);

        //disable label shade
        if (!labelShadeEnabled) {
            // A zero radius removes the shadow from all four labels.
            titleTextView.setShadowLayer(0, 0, 0, 0);
            titleAltTextView.setShadowLayer(0, 0, 0, 0);
            hintTextView.setShadowLayer(0, 0, 0, 0);
            hintAltTextView.setShadowLayer(0, 0, 0, 0);
        }


        // TextView.setTextSize(float) takes sp, so "18" gives 18sp.
        if (!SdkUtils.isBlank(headerTextLabelSize)) {
            titleTextView.setTextSize(Float.valueOf(headerTextLabelSize));
            titleAltTextView.setTextSize(Float.valueOf(headerTextLabelSize));
        }

        if (!SdkUtils.isBlank(textLabelSize)) {
            hintTextView.setTextSize(Float.valueOf(textLabelSize));
            hintAltTextView.setTextSize(Float.valueOf(textLabelSize));

        }

        // Set title text
        if (portraitMode) {
            // Only the label for the current orientation gets the title text.
            titleTextView.setText(pageTitle);
        } else {
            titleAltTextView.setText(pageTitle);
        }

        // The hide flags win. Otherwise both views are made visible, but only when neither of them
        // is visible already.
        if (ImageProcessingSDK.hideIdCaptureTitle) {
            titleTextView.setVisibility(View.GONE);
            titleAltTextView.setVisibility(View.GONE);
        } else if ((titleTextView.getVisibility() != View.VISIBLE) && (titleAltTextView.getVisibility() != View.VISIBLE)) {
            titleTextView.setVisibility(View.VISIBLE);
            titleAltTextView.setVisibility(View.VISIBLE);
        }

        // Hide label for rejection message
        if (ImageProcessingSDK.hideIdCaptureHintMsg) {
            hintTextView.setVisibility(View.GONE);
            hintAltTextView.setVisibility(View.GONE);
        } else if ((hintTextView.getVisibility() != View.VISIBLE) && (hintAltTextView.getVisibility() != View.VISIBLE)) {
            hintTextView.setVisibility(View.VISIBLE);
            hintAltTextView.setVisibility(View.VISIBLE);
        }

        if (ImageProcessingSDK.hideIdCaptureTitleImg) {
            titleImageView.setVisibility(View.GONE);
        } else if ((titleImageView.getVisibility() != View.VISIBLE)) {
            titleImageView.setVisibility(View.VISIBLE);
        }
    }

    private void updateExpandButton() {
        // Shows the expand icon while the reduced outline is active and the compress icon
        // otherwise.
        if (useOutlineSize) {
            resizeButton.setBackgroundColor(Color.TRANSPARENT);
            resizeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.expand));
        } else {
            resizeButton.setBackgroundColor(Color.TRANSPARENT);
            resizeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.compress));
        }

    }

    private void startPreview() {
        // Builds a new Fotoapparat instance on each call; startCamera starts it afterwards.
        fotoapparat = buildFotoapparat();
    }

    private Fotoapparat buildFotoapparat() {
        // The preview fills the view by cropping, which is why computeCropRect works out the
        // visible part of each frame. Photo resolution is the highest in the standard ratio when
        // getMemoryMegabytes reports more than 1024, and the lowest otherwise. Focus uses the
        // first supported mode among continuous video, auto and fixed, and FrameAnalyzer receives
        // the preview frames.
        return Fotoapparat
                .with(this)
                .into(cameraView)           // view which will draw the camera preview
                .previewScaleType(ScaleType.CenterCrop)  // we want the preview to fill the view

                .photoResolution(AspectRatioSelectorsKt.standardRatio(SdkXmlUtils.getMemoryMegabytes() > 1024.0 ? ResolutionSelectorsKt.highestResolution() : ResolutionSelectorsKt.lowestResolution()))   // highest resolution only with enough memory
                .lensPosition(LensPositionSelectorsKt.back())       // we want back camera
                .focusMode(SelectorsKt.firstAvailable(              // use the first focus mode which is supported by device
                        FocusModeSelectorsKt.continuousFocusVideo(),
                        FocusModeSelectorsKt.autoFocus(),
                        FocusModeSelectorsKt.fixed()
                ))
                .sensorSensitivity(CameraUtils.isOpen ? SensorSensitivitySelectorsKt.highestSensorSensitivity() : SensorSensitivitySelectorsKt.lowestSensorSensitivity())
                .frameProcessor(new FrameAnalyzer())
                .logger(LoggersKt.loggers(          // log camera events in 2 places at once
                        LoggersKt.logcat(),         // ... in system logcat
                        LoggersKt.fileLogger(this)  // ... and to file
                ))
                .cameraErrorCallback(new CameraErrorListener() {    // we want to know when camera error happens
                    @Override
                    public void onError(CameraException e) {
                        // Camera errors are only shown as a toast, and the activity stays open.
                        Toast.makeText(SkipImageProcessingFotoapparat.this, e.toString(), Toast.LENGTH_LONG).show();
                    }
                })
                .build();
    }

    // Converts camera frames to OpenCV mats, scores light, focus and glare, and queues acceptable frames.
    private class FrameAnalyzer implements FrameProcessor {
        /**
         * Each preview frame is converted to RGBA, cropped to the visible region and given its
         * outline rectangle for the worker. It is then scored, and either queued for
         * DocumentCaptureThread or, after onCapture, held while waiting for barcode data. The Mats
         * made for scoring are released before drawing, and view updates are posted to the UI
         * thread.
         */
        @Override
        public void process(Frame frame) {
            // Once a result is sent or a status reported, frames are dropped until recognizeText
            // or onFrame clears the flag for another attempt.
            if (resultSent) {
                return;
            }

            try {
                // The previous frame's Mat is released before cvtColor fills it again.
                ImageUtils.releaseMat(fullFrameMat);
                SdkXmlUtils.forceGarbageCollection();
                // NV21 stores a full-size Y plane followed by interleaved V and U samples that
                // take half as many bytes, so the single-channel buffer needs height * 1.5 rows. A
                // 1280 by 720 frame becomes 1080 rows of 1280 bytes.
                Mat yuvMat = new Mat(frame.getSize().height + frame.getSize().height / 2, frame.getSize().width, CvType.CV_8UC1);
                yuvMat.put(0, 0, frame.getImage());
                Imgproc.cvtColor(yuvMat, fullFrameMat, Imgproc.COLOR_YUV2RGBA_NV21, 4);
                ImageUtils.releaseMat(yuvMat);
                // An empty conversion clears the drawn rectangles and skips the frame.
                if (fullFrameMat.empty()) {
                    drawRects(new Vector<Rect>(), fullFrameMat);
                    return;
                }

                // Computed once, and later frames reuse it. While cameraWidth is 0,
                // computeCropRect divides by zero; the exception is caught below and the next
                // frame tries again.
                if (frameRoi == null) {
                    frameRoi = computeCropRect(fullFrameMat.width(), fullFrameMat.height());
                }
                float tempScale = 1.0f;
                if (useOutlineSize) {
                    tempScale = outlineScale;
                }
                if (lastFrameWidth != cameraWidth || lastFrameHeight != cameraHeight || lastAspectRatio != tempScale) {
                    PreferenceUtils.putPreference(SkipImageProcessingFotoapparat.this, "CAMERA_WIDTH", "" + cameraWidth);
                    PreferenceUtils.putPreference(SkipImageProcessingFotoapparat.this, "CAMERA_HEIGHT", "" + cameraHeight);
                    PreferenceUtils.putPreference(SkipImageProcessingFotoapparat.this, "CAMERA_ASPECT_RATION", "" + tempScale);
                }

                // focusMat shares pixels with fullFrameMat. croppedMat is a clone, so the capture
                // button still has the frame after fullFrameMat is released on the next one.
                Mat focusMat = fullFrameMat.submat(frameRoi);
                ImageUtils.releaseMat(croppedMat);
                croppedMat = focusMat.clone();
                // The outline rectangle inside the visible region comes from the overlay's margin
                // percentages, applied on both sides. A width of 1000 with 10% gives x from 100 to
                // 900.
                int leftMargin = (int) (focusMat.width() * overlayView.getLeftPercentage() / 100.0f);
                int topMargin = (int) (focusMat.height() * overlayView.getTopPercentage() / 100.0f);
                Point startPoint = new Point(leftMargin, topMargin);
                Point endPoint = new Point(focusMat.width() - leftMargin, focusMat.height() - topMargin);
                cropRect = new Rect(startPoint, endPoint);

                // Keeps the worker's region in step with the outline on every frame.
                cameraThread.setRegion(cropRect);
                // Without auto capture, the button is shown and no scoring or queueing happens.
                if (disableAutoCapture) {
                    showCaptureButton();
                    ImageUtils.releaseMat(focusMat);
                    return;
                }
                Mat smallMat = new Mat();
                Vector<Mat> lightChannels = new Vector<>();
                // Quality is scored at a quarter of the size in each dimension, so 1000 by 600
                // becomes 250 by 150. The split channels are picked by index below.
                Imgproc.resize(focusMat, smallMat, new Size(), 0.25, 0.25, Imgproc.INTER_LINEAR);
                Imgproc.cvtColor(smallMat, smallMat, 3);
                Imgproc.cvtColor(smallMat, smallMat, 66);
                Core.split(smallMat, lightChannels);

                // The outline region alone gets the same scaling. Brightness is measured on the
                // whole visible region, and sharpness and glare only inside the outline.
                Mat croppedFocusMat = focusMat.submat(cropRect);
                Mat croppedSmallMat = new Mat();
                Vector<Mat> focusChannels = new Vector<>();
                Imgproc.resize(croppedFocusMat, croppedSmallMat, new Size(), 0.25, 0.25, Imgproc.INTER_LINEAR);
                Imgproc.cvtColor(croppedSmallMat, croppedSmallMat, 3);
                Imgproc.cvtColor(croppedSmallMat, croppedSmallMat, 66);
                Core.split(croppedSmallMat, focusChannels);

                int light = ImageUtils.meanBrightness(lightChannels.get(2));
                int focus = ImageUtils.measureBlur(focusChannels.get(2));
                // Glare is measured on the channel that is already scaled, so measureGlare does
                // not crop it to the template.
                double glare = measureGlare(focusChannels.get(2), true, light, focus);

                Logger2.logDebug("SKIP_FOTO", "Light Score: " + light);
                Logger2.logDebug("SKIP_FOTO", "Focus Score: " + focus);
                Logger2.logDebug("SKIP_FOTO", "Glare% Score: " + glare);
                Log.d("SKIP_FOTO", "QUAD :::  Focus Score: " + focus);
                showScores(light, focus, glare);
                // The checks run in order, and the first failure sets the hint: light at or below
                // its threshold, then focus at or below its threshold, then glare above its
                // threshold. With the defaults, a frame needs light above 60, focus above 15 and
                // glare of at most 5 to be accepted.
                if (light <= lightThreshold) {
                    showHint(tooDarkMessage);
                } else if (focus <= focusThreshold) {
                    showHint(outOfFocusMessage);
                } else if (glare > glareThreshold) {
                    showHint(tooMuchGlareMessage);
                } else {
                    showHint(alignDocumentMessage);
                    // Accepted frames also drive the live barcode scan, one task at a time, on a
                    // bitmap of the raw frame.
                    if (barcodeScanEnabled && barcodeScanAllowed && !barcodeRunning) {
                        barcodeBitmap = ImageUtils.yuvFrameToBitmap(frame);
                        if (barcodeRetryCount == 5) {
                            Logger2.logDebug("SKIP_FOTO", "SkipImageProcessingFotoapparat BARCODE : RESET THE PREVIOUS RESULT");
                            GenerateXsltTask.barcodeExtractData = "";
                            barcodeRetryCount = 0;
                        }
                        // Counts scans started while a result is already stored; the reset just
                        // above acts on this count.
                        if (!SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData)) {
                            barcodeRetryCount++;
                        }
                        // Set here as well as in onPreExecute, so the next frame cannot start a
                        // second task before the first one is scheduled.
                        barcodeRunning = true; // barcode scan in progress
                        new SkipImageProcessingFotoapparat.BarcodeScanTask(barcodeBitmap, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    // After onCapture has marked the barcode step finished, frames are no longer
                    // queued. The first frame processed after barcode data is stored cancels the
                    // timer and sends the held frame through onFrame, which sets resultSent and so
                    // ends frame processing.
                    if (barcodeScanFinished) {
                        if (!SdkUtils.isBlank(GenerateXsltTask.barcodeExtractData)) {
                            try {
                                barcodeTimer.cancel();
                            } catch (Exception ex) {
                            }

                            onFrame(pendingMat, pendingResult);
                        }
                    } else {
                        // Clones are queued because the originals are released just below; the
                        // queued frame keeps its own copies.
                        frameQueue.offer(new ImageFrame(focusMat.clone(), smallMat.clone(), focus, light, glare));
                    }
                }
                ImageUtils.releaseMat(smallMat);
                ImageUtils.releaseMats(lightChannels);
                ImageUtils.releaseMat(focusMat);
                ImageUtils.releaseMat(croppedSmallMat);
                ImageUtils.releaseMats(focusChannels);
                ImageUtils.releaseMat(croppedFocusMat);

                // Draws the rectangles the worker currently reports.
                drawRects(cameraThread.getDetectedRects(), null);

            } catch (CvException exc) {
                // A failing frame is only logged, and the next frame starts over.
                Logger2.logError("SKIP_FOTO", "SkipImageProcessingFotoapparat.processFrame exc : " + exc);
            } catch (Exception exc) {
                Logger2.logError("SKIP_FOTO", "SkipImageProcessingFotoapparat.processFrame exc : " + exc);
            }


        }

    }

    private void drawRects(final Vector<Rect> rects, Mat frameMat) {
        // The overlay fields are replaced and redrawn on the UI thread, because FrameAnalyzer
        // calls this from the frame callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.rects = rects;
                overlayView.invalidate();
            }
        });


    }

    // Shows the manual capture button unless barcode scanning has finished.
    private void showCaptureButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Once the barcode step has finished, the button stays hidden because the held
                // frame is sent automatically.
                if (!barcodeScanFinished) {
                    captureButton.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    // Called with an accepted frame; builds metadata for the image and passes it on for MRZ reading or preview.
    @Override
    public void onFrame(Mat outputMat, ImageFrame result) {
        // Reached from DocumentCaptureThread, from FrameAnalyzer when barcode data arrives, or
        // from the barcode timer's thread. It records the frame scores in the metadata, blocks
        // further frames and normalizes the bitmap, then either runs an MRZ text pass or hands the
        // bitmap on.
        Log.d("SDK", ":::::::::::::::sendSuccessResult");
        try {
            DecimalFormat myFormatter = new DecimalFormat("#.00");
            // Two decimals with no forced leading digit, so 3.5 gives "3.50" and 0.5 gives ".50".
            String tweaked = myFormatter.format(result.threshold);
            imageConfigJson = ImagePreviewActivity.buildAdditionalDataJson(String.valueOf(result.id), String.valueOf(result.quality), tweaked, "Y", String.valueOf(SdkXmlUtils.getElapsedMillis()));
            // Set before the heavy work, so FrameAnalyzer drops frames in the meantime; the catch
            // below clears it to resume scanning.
            resultSent = true;

            Bitmap finalBitmap = ImageUtils.matToBitmap(outputMat);
            // The same limited Base64 round trip as the manual path, followed by a 90-degree turn
            // in portrait.
            finalBitmap = ImageUtils.base64ToBitmap(ImageUtils.bitmapToBase64Limited(this, finalBitmap, ImageUtils.maxLevel));
            if (portraitMode) {
                // If app is in portrait mode, need to rotate captured image
                finalBitmap = ImageUtils.rotateBitmap(finalBitmap, 90);
            }

            // Text recognition runs only in an MRZ mode with a passport or MRZ template, and only
            // while mrzScanCount is at most maxMrzScanCount. With a limit of 15, counts 0 through
            // 15 retry and count 16 goes straight on.
            boolean retryMrz = false;
            if ((mrzMode || barcodeMrzMode) && (captureConfig.isPassport || captureConfig.isMrzTemplate)) {
                if (mrzScanCount > maxMrzScanCount) {
                    retryMrz = false;
                } else {
                    retryMrz = true;
                }
            }

            // recognizeText sets this static after a successful pass in barcode-plus-MRZ mode. The
            // next accepted frame then skips OCR, clears the flag and goes to
            // handleCapturedBitmap, which ends in sendResultToPreview.
            if (SkipImageProcessingPortraitActivity.retryAfterMrzFailure) {
                retryMrz = false;
                SkipImageProcessingPortraitActivity.retryAfterMrzFailure = false;
            }


            if (retryMrz) {
                // The MRZ strip is cut from the image turned 270 degrees. It starts at leftPercent
                // of the width and is (rightPercent - leftPercent) percent wide, so right_x is a
                // width. A width of 1000 with 72 and 100 gives x 720 and width 280, and the strip
                // is turned back 90 degrees before OCR.
                Bitmap tmpBitmap = ImageUtils.rotateBitmap(finalBitmap, 270);
                Mat rotatedMat = new Mat();
                Utils.bitmapToMat(tmpBitmap, rotatedMat);
                int width = rotatedMat.width();
                int height = rotatedMat.height();
                int left_x = (int) (width * (captureConfig.leftPercent / 100.0f));
                int right_x = (int) (width * (captureConfig.rightPercent - captureConfig.leftPercent) / 100.0f);
                Mat croppedMat = new Mat(rotatedMat, new Rect(left_x, 0, right_x, height));
                tmpBitmap = ImageUtils.matToBitmap(croppedMat);
                tmpBitmap = ImageUtils.rotateBitmap(tmpBitmap, 90);
                // finalAttempt and autoGrabbedSnippet are both false here, so a weak MRZ result
                // leads to another attempt.
                recognizeText(tmpBitmap, finalBitmap, false, false);
            } else {
                handleCapturedBitmap(finalBitmap, false);
            }
        } catch (Exception exc) {
            // Any failure re-enables frame processing and resets the outline, so scanning
            // continues.
            Log.d("SDK", ":::::::::::::::sendSuccessResult Exception ::: " + exc);
            Log.d("SDK", ":::::::::::::::sendSuccessResult Exception occurred continuing process");
            resultSent = false;
            onDocumentFound(false);
        }

    }

    /**
     * Reports a status with an empty data map to the listener for the current imageType. The
     * generic response listener is used when one is registered; otherwise the SDK response
     * listener is cast to the type-specific interface. Only IMAGE_NOT_CAPTURED and
     * PERMISSION_NOT_GRANTED send a callback, and an imageType outside the listed values sends
     * none.
     */
    public void reportStatus(final ResponseStatusCode status) {
        // Stops frame processing before the activity closes.
        resultSent = true;
        if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (status == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
                        HashMap<String, String> docList = new HashMap<>();
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureProofOfAddressResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBankStatementResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBirthCertificateResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }
                    } else if (status == ResponseStatusCode.PERMISSION_NOT_GRANTED) {
                        HashMap<String, String> docList = new HashMap<>();
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureProofOfAddressResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBankStatementResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBirthCertificateResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (status == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
                        HashMap<String, String> docList = new HashMap<>();
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ((ProofOfAddressResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureProofOfAddressResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ((BankStatementResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBankStatementResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ((GenericDocumentResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ((SnippetCaptureResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onSnippetImageCaptureResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }
                    } else if (status == ResponseStatusCode.PERMISSION_NOT_GRANTED) {
                        HashMap<String, String> docList = new HashMap<>();
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ((ProofOfAddressResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureProofOfAddressResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ((BankStatementResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBankStatementResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ((GenericDocumentResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ((SnippetCaptureResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onSnippetImageCaptureResultAvailable(docList, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }
                    }
                }
            });

        }
        // Callers here are click and permission callbacks on the UI thread, where runOnUiThread
        // runs the action at once, so the listener is notified before finish.
        finish();
    }

    /**
     * Routes a captured bitmap: the manual capture button passes autoGrabbedSnippet as true and
     * onFrame passes false. Snippet captures go to SnippetCaptureActivity. The barcode branch,
     * then the MRZ branch, apply only to manual captures, and everything else goes to the preview.
     */
    private void handleCapturedBitmap(Bitmap originalBitmap, boolean autoGrabbedSnippet) {
        if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
            String snippetImageData = ImageUtils.bitmapToBase64(originalBitmap);
            snippetImageData = ImageUtils.removeNewlines(snippetImageData);
            // The snippet is stored as one Base64 line, with newlines removed.
            FormData.setProductId(snippetImageData);
            ImageProcessingSDK.getInstance();
            ImageProcessingSDK.clearSnippetData();
            Intent intent = new Intent(this, SnippetCaptureActivity.class);
            intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", launchBundle);
            startActivity(intent);
            finish();
        } else if (barcodeScanEnabled && autoGrabbedSnippet) {
            // The final scan stops the camera, shows progress and opens the preview once the scan
            // completes.
            if (barcodeScanAllowed) {
                new SkipImageProcessingFotoapparat.BarcodeScanTask(originalBitmap, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if ((mrzMode && autoGrabbedSnippet) || (barcodeMrzMode && autoGrabbedSnippet)) {
            // The same strip crop as in onFrame. With autoGrabbedSnippet true, recognizeText
            // accepts any parsed MRZ data and sends the preview.
            Bitmap tmpBitmap = ImageUtils.rotateBitmap(originalBitmap, 270);
            Mat rotatedMat = new Mat();
            Utils.bitmapToMat(tmpBitmap, rotatedMat);
            int width = rotatedMat.width();
            int height = rotatedMat.height();
            int left_x = (int) (width * (captureConfig.leftPercent / 100.0f));
            int right_x = (int) (width * (captureConfig.rightPercent - captureConfig.leftPercent) / 100.0f);
            Mat croppedMat = new Mat(rotatedMat, new Rect(left_x, 0, right_x, height));
            tmpBitmap = ImageUtils.matToBitmap(croppedMat);
            tmpBitmap = ImageUtils.rotateBitmap(tmpBitmap, 90);
            recognizeText(tmpBitmap, originalBitmap, false, autoGrabbedSnippet);
        } else {
            sendResultToPreview(originalBitmap);
        }
    }

    /**
     * Folds MRZ text results into GenerateXsltTask.barcodeExtractData, saves an analytics record
     * and parks the bitmap in a static field. It then opens ImagePreviewActivity with the
     * settings, metadata and scan flags, and finishes.
     */
    private void sendResultToPreview(Bitmap finalBitmap) {
        // In barcode-plus-MRZ mode, the MRZ JSON and the barcode data are merged, and an empty
        // merge "{}" becomes an empty string. barcodeScanEnabled is cleared first, so the intent's
        // barcode flag below is false in this mode.
        if (barcodeMrzMode) {
            barcodeScanEnabled = false;
            JSONObject mergedJson = SkipImageProcessingPortraitActivity.buildIdDataJson(SkipImageProcessingPortraitActivity.parseIdDataJson(scanResultJson), SkipImageProcessingPortraitActivity.parseIdData(GenerateXsltTask.barcodeExtractData));
            if (mergedJson.toString().equalsIgnoreCase("{}")) {
                GenerateXsltTask.barcodeExtractData = "";
            } else {
                GenerateXsltTask.barcodeExtractData = mergedJson.toString();
            }
        } else if (mrzMode) {
            // In MRZ-only mode, the MRZ JSON replaces the barcode data field.
            GenerateXsltTask.barcodeExtractData = scanResultJson;
        }


        // An event record for an image from the camera, with the elapsed time and the current
        // timestamp, saved through the KinesisFirehose class.
        JSONObject jsonObject = KinesisFirehose.getEventRecordJson("",
                "ID Capture",
                KinesisFirehose.convertImageTypeFieldName(imageType),
                "Image", "Camera",
                String.valueOf(SdkXmlUtils.getElapsedMillis()),
                SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
        KinesisFirehose.getInstance(this).saveKinesisRecords(this, jsonObject);
        // ImagePreviewActivity gets the bitmap from this static field, not from the intent; the
        // next onCreate recycles it.
        SkipImageProcessingActivity.capturedBitmap = finalBitmap;

        Intent intent = new Intent(this, ImagePreviewActivity.class);
        intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", launchBundle);
        intent.putExtra("IMAGE_CONFIG_DATA", imageConfigJson.toString());
        intent.putExtra("BARCODE_ERROR_MESSAGE", GenerateXsltTask.barcodeScanErrorMessage(barcodeScanEnabled));
        intent.putExtra("MRZ_ERROR_MESSAGE", GenerateXsltTask.mrzScanErrorMessage(mrzMode, GenerateXsltTask.barcodeExtractData));
        intent.putExtra("BARCODE_MRZ_ERROR_MESSAGE", GenerateXsltTask.mrzScanErrorMessage(barcodeMrzMode, GenerateXsltTask.barcodeExtractData));
        intent.putExtra("SCAN_BARCODE_DATA", barcodeScanEnabled);
        intent.putExtra("SCAN_MRZ_DATA", mrzMode);
        intent.putExtra("SCAN_BARCODE_MRZ_DATA", barcodeMrzMode);
        startActivity(intent);
        finish();
    }


    /**
     * Back presses are ignored; the exit buttons are the way out and report IMAGE_NOT_CAPTURED.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onDocumentFound(final boolean found) {
        // A detected document switches the outside paint to the detected colour and alpha. Both
        // values of found set the side highlighting, and the redraw is posted to the UI thread.
        if (found) {
            overlayView.backgroundPaint.setColor(detectedOutsideColor);
            overlayView.backgroundPaint.setAlpha((int) (detectedIdOutsideOutlineAlpha * 255));
        }
        overlayView.setSidesOn(found);
        runOnUiThread(new Runnable() {
            public void run() {
                overlayView.invalidate();
            }
        });
    }

    @Override
    public void onGlareResult(boolean topLeftGlare, boolean topRightGlare, boolean bottomLeftGlare, boolean bottomRightGlare) {
        // Only the overlay fields change here; the next invalidate, which drawRects posts for each
        // processed frame, redraws them.
        overlayView.showTopLeft = topLeftGlare;
        overlayView.showTopRight = topRightGlare;
        overlayView.showBottomLeft = bottomLeftGlare;
        overlayView.showBottomRight = bottomRightGlare;
    }

    @Override
    public void onFocusValues(int topLeftFocus, int topRightFocus, int bottomLeftFocus, int bottomRightFocus) {
        // Stored for the overlay to draw on its next redraw.
        overlayView.topLeftFocus = topLeftFocus;
        overlayView.topRightFocus = topRightFocus;
        overlayView.bottomLeftFocus = bottomLeftFocus;
        overlayView.bottomRightFocus = bottomRightFocus;

    }

    @Override
    public void onGlareValues(int topLeftGlare, int topRightGlare, int bottomLeftGlare, int bottomRightGlare) {
        // Stored for the overlay to draw on its next redraw.
        overlayView.topLeftGlare = topLeftGlare;
        overlayView.topRightGlare = topRightGlare;
        overlayView.bottomLeftGlare = bottomLeftGlare;
        overlayView.bottomRightGlare = bottomRightGlare;
    }

    @Override
    public void onQualityResult(final boolean tooMuchGlare, final boolean outOfFocus) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Glare takes precedence over focus, and with neither flag set the hint stays as
                // it is.
                if (tooMuchGlare) {
                    showHint(tooMuchGlareMessage);
                } else if (outOfFocus) {
                    showHint(outOfFocusMessage);
                }
            }
        });

    }

    @Override
    public void onCapture(final Mat mat, final ImageFrame result, boolean isBarcodeFinished) {
        // With the capture button hidden, the capture starts the barcode step. The frame is held,
        // the UI switches to the barcode title, hint and a narrow outline, and a 10-second timer
        // sends the held frame in any case. With the button visible, the worker is unpaused and
        // barcode scanning is re-enabled instead.
        if (captureButton.getVisibility() != View.VISIBLE) {
            pendingMat = mat;
            pendingResult = result;
            barcodeScanFinished = isBarcodeFinished;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    overlayView.showGuideLines = false;
                    titleTextView.setText(scanBarcodeMessage);
                    showHint(barcodeHintMessage);

                    SessionState template = new SessionState();
                    // The narrow outline keeps the shorter side of the template and uses a third
                    // of it as the other side. For 1170 by 830, that gives matchCount 830 and
                    // totalCount 276.
                    if (templateSize.matchCount > templateSize.totalCount) {
                        template.matchCount = templateSize.totalCount;
                        template.totalCount = templateSize.totalCount / 3;
                    } else {
                        template.matchCount = templateSize.matchCount;
                        template.totalCount = templateSize.matchCount / 3;
                    }
                    drawTemplate(cameraWidth, cameraHeight, template, outlineScale);
                }
            });

            try {
                TimerTask myTask = new TimerTask() {
                    @Override
                    public void run() {
                        Log.d("BARCODE", "BARCODE timer ends");
                        onFrame(mat, result);
                    }
                };
                // Fires onFrame on the Timer thread after 10000 ms, unless FrameAnalyzer cancels
                // it after barcode data is stored or onPause cancels it.
                barcodeTimer = new Timer();
                barcodeTimer.schedule(myTask, 10000); //10 * 1000
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            cameraThread.paused.set(false);
            cameraThread.scanBarcodes = true; //Re-enable barcode scanning
        }
    }

    /**
     * Compute the rectangle of the full frame that is visible in the overlay canvas.
     *
     * @param rotatedHeight frame width
     * @param rotatedWidth frame height
     * @return visible frame rectangle
     */
    private Rect computeCropRect(int rotatedHeight, int rotatedWidth) {
        // The first argument is the frame width and the second the frame height. The frame is
        // scaled so its width equals the canvas width, and the overflow above and below the
        // canvas, as a whole percentage of the scaled height, is cut from the top and bottom of
        // the frame. With a 1000 by 500 canvas and a 1280 by 720 frame: scaled height 562,
        // overflow 31, 31*100/562 = 5%, 720*5/100 = 36, giving x 0, y 36, width 1280 and height
        // 648.
        Size textureSize = computeScaledSize(cameraWidth, cameraHeight, rotatedHeight, rotatedWidth);

        int topMargin = (int) ((textureSize.height - cameraHeight) / 2.0);
        android.graphics.Rect frameRect = new android.graphics.Rect(0, 0, rotatedHeight, rotatedWidth);
        android.graphics.Rect textureRect = new android.graphics.Rect(0, -topMargin, (int) textureSize.width, (int) (textureSize.height - topMargin));

        int left = textureRect.left;
        int top = textureRect.top;
        int right = textureRect.right;
        int bottom = textureRect.bottom;

        android.graphics.Rect visibleRect = new android.graphics.Rect(0, 0, (int) textureSize.width, (int) textureSize.height);
        int visibleRight = visibleRect.right;
        int visibleBottom = visibleRect.bottom;

        // textureRect starts at x 0, so leftGap and leftMargin are 0 and the rectangle spans the
        // full frame width.
        int leftGap = Math.abs(left);
        int topGap = Math.abs(top);

        // Integer division truncates, so 5.5% becomes 5%. A cameraWidth of 0 makes visibleRight 0,
        // and this line then throws ArithmeticException.
        int leftMarginPercent = (leftGap * 100) / visibleRight;
        int topMarginPercent = (topGap * 100) / visibleBottom;

        int leftMargin = (frameRect.right * leftMarginPercent) / 100;
        int topMargin1 = (frameRect.bottom * topMarginPercent) / 100;

        int width = frameRect.right - (leftMargin * 2);
        int height = frameRect.bottom - (topMargin1 * 2);

        Rect rect = new Rect(leftMargin, topMargin1, width, height);
        return rect;
    }

    private void drawTemplate(int width, int height, SessionState template, float scale) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // templateRect is computed from the canvas size. The inner rectangle is given at
                // the origin with the template's size, and the outer rectangle covers the whole
                // canvas.
                templateRect = computeTemplateRect(width, height, template);
                overlayView.innerRect = new RectF(0, 0, templateRect.width, templateRect.height);
                overlayView.setTemplate(template);
                overlayView.drawTemplateItems = true;
                overlayView.drawRects = true;
                overlayView.outerRect = new RectF(0, 0, width, height);
                overlayView.invalidate();
                // In portrait the hint is turned 270 degrees, so its width is set from the
                // outline's height; both orientations use 95% of the relevant side.
                if (portraitMode) {
                    hintTextView.setRotation(270);
                    hintTextView.setWidth((int) (overlayView.innerRect.height() * 0.95f));
                } else {
                    hintAltTextView.setWidth((int) (overlayView.innerRect.width() * 0.95f));

                }
            }
        });
    }


    /**
     * Scale the full size by the ratio of the visible width to the full width.
     *
     * @param visibleWidth visible width
     * @param visibleHeight visible height
     * @param fullWidth full width
     * @param fullHeight full height
     * @return scaled size
     */
    private Size computeScaledSize(int visibleWidth, int visibleHeight, int fullWidth, int fullHeight) {
        // Only the width ratio is used, and it is applied to both dimensions, which keeps the
        // aspect ratio. 1000 visible against 1280 full gives 0.78125, so 1280 by 720 becomes 1000
        // by 562.
        float sw = (float) visibleWidth / fullWidth; // scaled width
        float scale = sw;
        Size scaledSize = new Size((int) (scale * fullWidth), (int) (scale * fullHeight));
        return scaledSize;
    }

    private Rect computeTemplateRect(int fullWidth, int fullHeight, SessionState template) {
        // Width-first attempt; computeCenteredRect falls back to height-first when the result is
        // too tall.
        return computeCenteredRect(fullWidth, fullHeight, template, true);
    }

    /**
     * Compute a rectangle with the template's aspect ratio centered in the given size.
     *
     * @param fullWidth full-resolution image width
     * @param fullHeight full-resolution image height
     * @param firstAttempt true to fit the width first, false to fit the height
     * @return centered rectangle
     */
    private Rect computeCenteredRect(int fullWidth, int fullHeight, SessionState template, boolean firstAttempt) {
        Rect rect;
        double rectWidth, rectHeight;

        // Used below as width over height: height = width / aspect.
        double aspect = template.getRatio();
        double percentage = 0.93;
        // The rectangle takes 93% of the fitting side normally, and 85% on displays over 6 inches
        // when the result is taller than it is wide.
        if (screenDiagonal > 6 && idHeight > idWidth) {
            percentage = 0.85;
        }
        if (firstAttempt) {
            rectWidth = fullWidth * percentage;
            rectHeight = rectWidth / aspect;
        } else {
            rectHeight = fullHeight * percentage;
            rectWidth = rectHeight * aspect;
        }

        Point topLeft = new Point((fullWidth - rectWidth) / 2, (fullHeight - rectHeight) / 2);
        Point bottomRight = new Point(topLeft.x + rectWidth, topLeft.y + rectHeight);

        // For 1000 by 500 with aspect 1.41, width-first gives 930 by 659.6 with top y -79.8, so
        // height-first runs and gives 655.6 by 465 at x 172.2, y 17.5. The height-first call does
        // not check again, so the recursion stops after one level.
        if (topLeft.y < 0) {
            // Try centering with first and second dimensions reversed.
            rect = computeCenteredRect(fullWidth, fullHeight, template, false);
        } else {
            rect = new Rect(topLeft, bottomRight);
        }
        return rect;
    }

    /**
     * Measure glare in the given channel.
     *
     * @param mat image channel
     * @param scaled If false, the channel is first cropped to the template rectangle.
     * @return glare percentage
     */

    private double measureGlare(Mat mat, boolean scaled, int light, int focus) {
        // FrameAnalyzer passes scaled as true, so the channel is scored as given; false crops it
        // to the template rectangle first. The score comes from ImageUtils.measureGlare, which
        // also receives the light and focus scores.
        Mat glareMat = mat;
        if (!scaled) {
            Rect rect = computeTemplateRect(mat.width(), mat.height(), templateSize);
            glareMat = new Mat(mat, rect);
        }
        double score = ImageUtils.measureGlare(glareMat, light, focus);
        return score;
    }

    private void showScores(final int light, final int focus, final double glare) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Light and focus are zero-padded to three digits, so 7 becomes "007". Glare is
                // rounded to a whole number shown with two digits, so 3.6 becomes "04".
                DecimalFormat df = new DecimalFormat("000");
                String lightResult = df.format(light);
                String focusResult = df.format(focus);
                df = new DecimalFormat("00");
                String glareResult = df.format(glare);
                String output = lightLabel + ": " + lightResult + " " + focusLabel + ": " + focusResult + " " + glareLabel + "%: " + glareResult;
                debugInfoText.setText(output);
            }
        });

    }

    /**
     * Display instructions for user in the hint label.
     *
     * @param text
     */
    private void showHint(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Order of precedence: after the barcode step, the barcode hint replaces any text;
                // when DocumentCaptureThread.portraitSkipped is set, the given text is shown; in
                // the MRZ modes, the MRZ alignment message replaces it; otherwise the given text
                // is shown. The text goes to the portrait or the landscape hint label.
                if (barcodeScanFinished) {
                    if (portraitMode) {
                        hintTextView.setText(barcodeHintMessage);
                    } else {
                        hintAltTextView.setText(barcodeHintMessage);
                    }
                } else if (DocumentCaptureThread.portraitSkipped) {
                    if (portraitMode) {
                        hintTextView.setText(text);
                    } else {
                        hintAltTextView.setText(text);
                    }
                } else if (mrzMode || barcodeMrzMode) {
                    if (portraitMode) {
                        hintTextView.setText(captureConfig.scanMessage);
                    } else {
                        hintAltTextView.setText(captureConfig.scanMessage);
                    }
                } else {
                    if (portraitMode) {
                        hintTextView.setText(text);
                    } else {
                        hintAltTextView.setText(text);
                    }
                }
            }
        });
    }

    private void showProgress() {
        try {
            // The custom layout is set after show, so it replaces the content the dialog builds
            // when shown; failures are only logged.
            progressDialog.show();
            progressDialog.setContentView(R.layout.custom_progress_dialog);
        } catch (Exception exc) {
            Log.d("SKIP_FOTO", "" + exc);
        }

    }

    private void dismissProgress() {
        try {
            // Hide processing dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException iaexc) {
            Log.d("SKIP_FOTO", "IllegalArgumentException: " + iaexc);
        } catch (Exception exc) {
            Log.d("SKIP_FOTO", "Exception: " + exc);
        } finally {
            // progressDialog is set to null even when dismissal throws, so later calls see null.
            progressDialog = null;
        }
    }

    // Labels for additional screen text and error messages can be overriden by client.
    private void loadLabels() {
        // Use bundle label if available; use default value if not available (or blank).
        lightLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("light")) ? ImageProcessingSDK.getLabelForKey("light") : getString(R.string.light);
        // Each label uses the SDK override when that is not blank, and the string resource
        // otherwise.
        focusLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("focus")) ? ImageProcessingSDK.getLabelForKey("focus") : getString(R.string.focus);
        glareLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("glare")) ? ImageProcessingSDK.getLabelForKey("glare") : getString(R.string.glare);
        alignDocumentMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("align_document_img_capture")) ? ImageProcessingSDK.getLabelForKey("align_document_img_capture") : getString(R.string.align_document_img_capture);
        tooDarkMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture")) ? ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture") : getString(R.string.subject_is_too_dark_img_capture);
        outOfFocusMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("out_of_focus_img_capture")) ? ImageProcessingSDK.getLabelForKey("out_of_focus_img_capture") : getString(R.string.out_of_focus_img_capture);
        tooMuchGlareMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture")) ? ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture") : getString(R.string.too_much_glare_img_capture);
        alignMrzMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("align_id_and_mrz_inside_rectangle")) ? ImageProcessingSDK.getLabelForKey("align_id_and_mrz_inside_rectangle") : getString(R.string.align_id_and_mrz_inside_rectangle);
        alignBarcodeMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle")) ? ImageProcessingSDK.getLabelForKey("align_barcode_inside_rectangle") : getString(R.string.align_barcode_inside_rectangle);
        barcodeMrzNotFoundMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("barcode_mrz_not_found")) ? ImageProcessingSDK.getLabelForKey("barcode_mrz_not_found") : getString(R.string.barcode_mrz_not_found);

        // Set page title label based on image type
        if (imageType.equalsIgnoreCase(ImageType.POA_IMAGE.toString())) {
            // Proof-of-address captures get their own default title, while an override applies to
            // both kinds.
            pageTitle = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("page_title_image_capture")) ? ImageProcessingSDK.getLabelForKey("page_title_image_capture") : getString(R.string.address_capturing_identification);
        } else {
            pageTitle = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("page_title_image_capture")) ? ImageProcessingSDK.getLabelForKey("page_title_image_capture") : getString(R.string.capturing_identification);
        }

        scanBarcodeMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("capturing_id_scanbarcode")) ? ImageProcessingSDK.getLabelForKey("capturing_id_scanbarcode") : getString(R.string.capturing_id_scanbarcode);

        // Templates whose barcode types include PDF 417 get the PDF 417 hint; any other template,
        // or no template, gets the generic barcode hint.
        if (null != xsltFormat && null != xsltFormat.getBarcodeTypeFromTemplate() && xsltFormat.getBarcodeTypeFromTemplate().size() > 0 && xsltFormat.getBarcodeTypeFromTemplate().contains(GenerateTemplateTask.PDF_417_Format)) {
            barcodeHintMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("capturing_id_scanbarcode_pdf_417_msg")) ? ImageProcessingSDK.getLabelForKey("capturing_id_scanbarcode_pdf_417_msg") : getString(R.string.capturing_id_scanbarcode_pdf_417_msg);
        } else {
            barcodeHintMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("capturing_id_scanbarcode_msg")) ? ImageProcessingSDK.getLabelForKey("capturing_id_scanbarcode_msg") : getString(R.string.capturing_id_scanbarcode_msg);
        }
    }

    /**
     * Runs GenerateXsltTask.scanAndStoreBarcodeData on a bitmap in the background. The result
     * lives in the static GenerateXsltTask.barcodeExtractData, not in the task's return value,
     * which is null. A live-frame scan only clears barcodeRunning when done; a final scan also
     * stops the camera behind a progress dialog and opens the preview.
     */
    class BarcodeScanTask extends AsyncTask<String, String, String> {
        private Bitmap bitmap;
        private boolean finalCapture;

        public BarcodeScanTask(Bitmap bitmap, boolean finalCapture) {
            this.bitmap = bitmap;
            this.finalCapture = finalCapture;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before the background work starts.
            barcodeRunning = true;
            if (finalCapture) {
                showProgress();
                try {
                    fotoapparat.stop();
                } catch (Exception exc) {

                }
            }

        }

        protected String scanBarcodeInBackground(String... strings) {
            GenerateXsltTask.scanAndStoreBarcodeData(bitmap, xsltFormat);
            Logger2.logDebug("SKIP_FOTO", "SkipImageProcessingFotoapparat BarcodeExtractionTask BARCODE data: " + GenerateXsltTask.barcodeExtractData);
            return null;
        }

        protected void onBarcodeScanDone(String s) {
            super.onPostExecute(s);
            barcodeRunning = false;
            // A final scan opens the preview with the scanned bitmap whether or not data was
            // found; sendResultToPreview reads whatever barcode data is stored.
            if (finalCapture) {
                dismissProgress();
                sendResultToPreview(bitmap);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            onBarcodeScanDone(s);
        }

        @Override
        protected String doInBackground(String... strings) {
            return scanBarcodeInBackground(strings);
        }
    }


    /**
     * Runs ML Kit text recognition on the MRZ strip and keeps the best parsed MRZ map. A result is
     * final when the MRZ is valid, the attempt limit is reached, finalAttempt is set, or the
     * capture was manual (autoGrabbedSnippet). A non-final result or a failure re-enables frame
     * processing for another attempt. A final result stores scanResultJson and either opens the
     * preview or, in barcode-plus-MRZ mode from a live frame, resumes scanning for the barcode.
     */
    private void recognizeText(final Bitmap bitmap, final Bitmap finalBitmap, final boolean finalAttempt, final boolean autoGrabbedSnippet) {
        // A second call while a run is in flight is ignored.
        if (textRecognitionRunning) {
            return;
        }
        textRecognitionRunning = true;
        // Rotation 0, because the caller has already turned the strip upright.
        final InputImage firebaseVisionImage = InputImage.fromBitmap(bitmap, 0);
        TextRecognizer detector = TextRecognition.getClient();
        Task<Text> result = detector.process(firebaseVisionImage)
                .addOnSuccessListener(new OnSuccessListener<Text>() {
                    @Override
                    public void onSuccess(Text text) {
                        // The recognizer is closed in both listeners, so each call gets and
                        // releases its own client.
                        detector.close();
                        String plain = extractText(text);
                        String parsed = "";
                        boolean mrzScanDone = false;
                        if (!SdkUtils.isBlank(plain)) {
                            Log.d("SKIP_FOTO", "extractTextFromImage ##### original: " + plain);
                            // The format mask of the layout's MRZ component is applied before the
                            // cleanup below.
                            Component mrzComponent = ocrLayoutDefs.getMrzComponent();
                            if (mrzComponent != null) {
                                plain = Strings.applyMask(plain, mrzComponent.getFormat());
                            }
                            // Drops ; ' , : . - ! and ?, then uppercases the text and turns « into
                            // the < filler character.
                            plain = plain.replaceAll("[;',:\\.\\-\\!\\?]", "");
                            plain = plain.trim().toUpperCase().replaceAll("\u00ab", "<");

                            // Passport fix
                            if (captureConfig.isPassport) {
                                // For a passport, three OCR lines become two. If the third line
                                // ends in a digit it is appended to the second, so "A\nB\n7"
                                // becomes "A\nB7"; otherwise the third line is dropped.
                                String[] lines = plain.split("\n");
                                if (lines.length == 3) {
                                    Log.d("SKIP_FOTO", "extractTextFromImage PP correction : before TEXT: " + plain);
                                    String lastChar = lines[2].charAt(lines[2].length() - 1) + "";
                                    try {
                                        Integer.parseInt(lastChar);
                                        plain = lines[0] + "\n" + lines[1] + lines[2];
                                    } catch (NumberFormatException nfExc) {
                                        plain = lines[0] + "\n" + lines[1];
                                    }
                                    Log.d("SKIP_FOTO", "extractTextFromImage PP correction : after TEXT: " + plain);
                                }
                            }
                            Log.d("SKIP_FOTO", "extractTextFromImage ##### processed: " + plain);

                        }

                        JSONObject json = new JSONObject();
                        try {
                            MrzResult mrzResult = null;
                            try {
                                // Blank or unparsable text leaves mrzResult null, which counts as
                                // a non-final attempt.
                                mrzResult = MrzParser.parse(plain);
                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }
                            if (mrzResult != null) {
                                parsed = mrzResult.toString();
                                Map<String, String> dataMap = null;
                                try {
                                    dataMap = MrzParser.toMap(mrzResult);
                                } catch (Exception exc) {
                                    exc.printStackTrace();
                                }
                                if (dataMap != null && dataMap.size() > 0) {
                                    Log.d("SKIP_FOTO", "extractTextFromImage   count size: " + dataMap.size());
                                    // The map is replaced only by one at least as large, so a
                                    // later read with fewer fields does not overwrite a fuller
                                    // one.
                                    if (mrzData == null) {
                                        mrzData = dataMap;
                                    } else if (dataMap.size() >= mrzData.size()) {
                                        mrzData = dataMap;
                                    }

                                    // Final when the parser marks the MRZ valid, when mrzScanCount
                                    // has reached maxMrzScanCount, or on a final attempt. Each
                                    // field goes into IDData with "_MRZ" appended, so MRZValid
                                    // becomes MRZValid_MRZ.
                                    if (mrzData.get("MRZValid").equalsIgnoreCase("Y") || mrzScanCount >= maxMrzScanCount || finalAttempt) {
                                        Log.d("SKIP_FOTO", "extractTextFromImage   count final: " + mrzData.size());
                                        mrzScanDone = true;

                                        JSONObject idData = new JSONObject();
                                        for (String key : mrzData.keySet()) {
                                            String myValue = mrzData.get(key);
                                            idData.put(key + "_MRZ", myValue);
                                        }
                                        json.put("IDData", idData);
                                    } else if (autoGrabbedSnippet) {
                                        // A manual capture accepts the data even when it is not
                                        // valid.
                                        Log.d("SKIP_FOTO", "extractTextFromImage   count final: " + mrzData.size());
                                        mrzScanDone = true;
                                        JSONObject idData = new JSONObject();
                                        for (String key : mrzData.keySet()) {
                                            String myValue = mrzData.get(key);
                                            idData.put(key + "_MRZ", myValue);
                                        }

                                        json.put("IDData", idData);
                                    } else {
                                        Log.d("SKIP_FOTO", "extractTextFromImage   count: " + mrzScanCount);
                                    }
                                }
                            }
                        } catch (Exception exc) {
                            exc.printStackTrace();
                            Log.d("SKIP_FOTO", "extractTextFromImage ##### exception: " + exc);
                        }
                        Log.d("SKIP_FOTO", "extractTextFromImage   plain: " + plain);
                        Log.d("SKIP_FOTO", "extractTextFromImage  parsed: " + parsed);
                        // Not final and not manual: count the attempt, clear the guards and
                        // resultSent so the next accepted frame tries again, and restore barcode
                        // scanning in barcode-plus-MRZ mode.
                        if (!mrzScanDone && !finalAttempt && !autoGrabbedSnippet) {
                            textRecognitionRunning = false;
                            mrzScanCount++;
                            resultSent = false;
                            onDocumentFound(false);
                            SkipImageProcessingPortraitActivity.retryAfterMrzFailure = false;
                            if (barcodeMrzMode) {
                                barcodeScanEnabled = true;
                            }
                        } else {
                            scanResultJson = json.toString();
                            // Unescapes XML entities in the serialized JSON.
                            scanResultJson = StringEscapeUtils.unescapeXml(scanResultJson);
                            // In barcode-plus-MRZ mode from a live frame, the MRZ result is kept
                            // and scanning resumes for the barcode; the next onFrame sees
                            // retryAfterMrzFailure and skips OCR. Otherwise the preview opens now.
                            if (barcodeMrzMode && !autoGrabbedSnippet) {
                                SkipImageProcessingPortraitActivity.retryAfterMrzFailure = true;
                                barcodeScanEnabled = true;
                                onDocumentFound(false);
                                resultSent = false;
                            } else {
                                sendResultToPreview(finalBitmap);
                                SkipImageProcessingPortraitActivity.retryAfterMrzFailure = false;
                            }
                        }
                    }
                })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // On failure, release the recognizer and resume frame processing
                                // without counting an attempt; a final attempt also clears
                                // scanResultJson.
                                detector.close();
                                e.printStackTrace();
                                textRecognitionRunning = false;
                                resultSent = false;
                                onDocumentFound(false);
                                if (finalAttempt) {
                                    scanResultJson = "";
                                }
                            }
                        });

    }

    private String extractText(Text firebaseVisionText) {
        // Joins the lines of all blocks with "\n" and concatenates each line's words with no
        // separator and spaces removed, so the words "AB" and "C D" give "ABCD". A newline is
        // added only once the builder holds text, so the result has no leading newline.
        StringBuilder builder = new StringBuilder();
        List<Text.TextBlock> blocks = firebaseVisionText.getTextBlocks();
        if (blocks.size() == 0) {
            return builder.toString();
        }
        for (int i = 0; i < blocks.size(); i++) {
            List<Text.Line> lines = blocks.get(i).getLines();
            for (int j = 0; j < lines.size(); j++) {
                if (!SdkUtils.isBlank(builder.toString())) {
                    builder.append("\n");
                }
                List<Text.Element> elements = lines.get(j).getElements();
                for (int k = 0; k < elements.size(); k++) {
                    Text.Element word = elements.get(k);
                    if (word != null && !SdkUtils.isBlank(word.getText())) {
                        String text = word.getText().trim().replaceAll(" ", "");
                        if ((SdkUtils.isBlank(builder.toString()))) {
                            builder.append(text);
                            continue;
                        } else {
                            builder.append(text);
                        }
                    }
                }
            }
        }
        return builder.toString();
    }

    private CaptureConfig loadCaptureConfig() {
        // Looks up an MRZ layout only when at least one of country, state or ID type is set. A
        // passport with a layout uses the strip from 72% to 100% of the rotated width, and any
        // other layout uses 63% to 100%. Both enable mrzMode and copy the ID size and
        // alignMrzMessage.
        CaptureConfig captureConfig = new CaptureConfig();
        if (!SdkUtils.isBlank(countryId) || !SdkUtils.isBlank(stateId) || !SdkUtils.isBlank(idType)) {
            ocrLayoutDefs = GetTemplateInfoTask.isTemplateFoundForMRZ(countryId, stateId, idType, GenerateXsltTask.convertImageType(imageType));
        }
        if (IdType.PASSPORT.getIdType().equalsIgnoreCase(idType) && ocrLayoutDefs != null) {
            captureConfig.isPassport = true;
            captureConfig.leftPercent = 72.0f;
            captureConfig.rightPercent = 100.0f;
            captureConfig.widthPx = idWidth;
            captureConfig.heightPx = idHeight;
            captureConfig.scanMessage = alignMrzMessage;
            mrzMode = true;
        } else if (ocrLayoutDefs != null) {
            captureConfig.isMrzTemplate = true;
            captureConfig.leftPercent = 63.0f;
            captureConfig.rightPercent = 100.0f;
            captureConfig.widthPx = idWidth;
            captureConfig.heightPx = idHeight;
            captureConfig.scanMessage = alignMrzMessage;
            mrzMode = true;
        }
        // The snippet flow turns MRZ mode off and leaves captureConfig filled.
        if (SkipImageProcessingPortraitActivity.skipImageForSnippet) {
            mrzMode = false;
        }

        // Barcode plus MRZ becomes barcodeMrzMode. The plain MRZ and barcode flags go off, so the
        // worker starts without barcode scanning, and the static retry and portrait-skip flags are
        // reset for this session.
        if (barcodeScanEnabled && mrzMode) {
            barcodeMrzMode = true;
            mrzMode = false;
            barcodeScanEnabled = false;
            SkipImageProcessingPortraitActivity.retryAfterMrzFailure = false;
            DocumentCaptureThread.portraitSkipped = false;
        }
        return captureConfig;
    }


    /**
     * MRZ capture layout for the session: which kind of template matched, the strip bounds as
     * percentages of the image width after a 270-degree turn (also the overlay guide line
     * positions), the result size, and the hint shown in the MRZ modes.
     */
    private class CaptureConfig {
        public boolean isPassport;
        public boolean isMrzTemplate;
        public float leftPercent;
        public float rightPercent;
        public int heightPx;
        public int widthPx;
        public String scanMessage;
    }
}
