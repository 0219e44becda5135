/*
 * Runs a passive liveness capture screen. Fotoapparat streams camera frames into an
 * MlKitFaceProcessor, and a FaceProcessor scores liveness; this activity is the listener for both,
 * receiving frames in onFaceDetected and scores in onAnalysisResult. onFaceDetected turns
 * lighting, pose and distance checks into one hint and recolors the oval or custom outline.
 * onAnalysisResult compares scores with realThreshold and spoofThreshold to choose success or
 * failure. Every outcome, including timer timeouts, the done button and cancel, goes through
 * sendResponse, which may upload face data and then opens FaceImagePreviewActivity or gives images
 * and metadata to the SDK listener. Settings come from the FACE_DETECTION_BUNDLE extra, read in
 * onCreate before onResume builds the processors, and results travel through statics of
 * FaceDetectionActivity, FaceProcessor and TfLiteClassifier.
 */
package com.fenmevia.passivefacedetection;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.client.FaceDetectionListener;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.core.Logger2;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.SettingsPrefs;
import com.fenmevia.facedetection.FaceDetectionActivity;
import com.fenmevia.facedetection.FaceImagePreviewActivity;
import com.fenmevia.helpers.CameraUtils;
import com.fenmevia.helpers.PreferenceUtils;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.FormData;
import com.fenmevia.imageprocessing.R;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.selector.JpegQualitySelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.SensorSensitivitySelectorsKt;
import io.fotoapparat.view.CameraView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import static io.fotoapparat.log.LoggersKt.fileLogger;
import static io.fotoapparat.log.LoggersKt.logcat;
import static io.fotoapparat.log.LoggersKt.loggers;
import static io.fotoapparat.selector.AspectRatioSelectorsKt.standardRatio;
import static io.fotoapparat.selector.FlashSelectorsKt.off;
import static io.fotoapparat.selector.FlashSelectorsKt.torch;
import static io.fotoapparat.selector.FocusModeSelectorsKt.autoFocus;
import static io.fotoapparat.selector.FocusModeSelectorsKt.continuousFocusVideo;
import static io.fotoapparat.selector.FocusModeSelectorsKt.fixed;
import static io.fotoapparat.selector.ResolutionSelectorsKt.highestResolution;
import static io.fotoapparat.selector.SelectorsKt.firstAvailable;
import static java.lang.Math.abs;

/**
 * UI changes made from the two listener callbacks are posted with runOnUiThread, and the lambdas
 * read fields such as the thresholds when they run.
 */
public class PassiveFaceDetectionActivity extends AppCompatActivity implements FaceProcessor.ResultListener, MlKitFaceProcessor.FaceDetectionListener2 {


    /**
     * Holds only until readExtras replaces it with the APP_MODE intent extra. A missing extra
     * leaves it null, and then none of the LivenessPrediction checks match.
     */
    FaceProcessor.CaptureMode appMode = FaceProcessor.CaptureMode.DataCollection;

    private static final String TAG = "PassiveFaceDetection";
    Fotoapparat camera;
    CameraView cameraView;

    private ImageButton backButton;

    MlKitFaceProcessor frameProcessor;
    /**
     * Set in onResume and cleared in onPause; the presence-icon runnable reschedules itself only
     * while this is true.
     */
    boolean running = false;

    FaceProcessor detector;
    TextView modelTextView;
    TextView livenessView;
    TextView realOrSpoofView;

    ImageView presenceView;
    Handler handler = new Handler();
    /**
     * Time of the last frame that held a face; the once-a-second presence check shows the online
     * icon only if this is under 1000 ms old.
     */
    long startTime = System.currentTimeMillis();

    OvalView ovalView;
    private ImageButton cameraSwitchButton;

    int counter = 0;
    int permissionRequestCode = 1;
    String[] permissionsRequired = new String[] {
            Manifest.permission.CAMERA
    };

    /**
     * Static like the thresholds below, so a value set during one launch stays for later launches
     * in the same process.
     */
    public static boolean showRealOrSpoofText = false;

    public static float minThreshold = 0.05f;
    /**
     * A liveness score at or above this counts as real; readExtras may replace it from
     * PASSIVE_FACEDETECTION_THRESHOLD, given in whole percent.
     */
    public static float realThreshold = 0.9f;
    /**
     * A score below this fails the capture once the near-real grace is used up; readExtras may set
     * it from SPOOF_DETECTION_THRESHOLD in percent.
     */
    public static float spoofThreshold = 0.9f;
    public static int faceCountLimit = 8;

    private boolean showPreviewScreen = true;
    private boolean launchFrontCamera = true;
    private boolean allowBothCameras = false;
    private boolean enableCropping = false;
    private boolean doNotCapture = false;
    private int saturationValue = 5;
    private boolean uploadFaceData = false;
    private boolean enableBgr = false;
    private String tooMuchLightMessage;
    private String lookStraightMessage;
    private String modelDownloadMessage;
    private String frameFaceInsideMessage;
    private String tooDarkMessage;
    private String successMessage;
    private String moveCloserMessage;
    private String moveAwayMessage;
    private String headUpMessage;
    private String headDownMessage;

    private String loginId = "";
    private String password = "";
    private String applicationCode = "";
    private String idServerUrl = "";
    private String merchantId = "";
    private String productId = "";
    private String productName = "";
    private String additionalDataJson = "";
    private int cameraToggleIconId = -1;
    /**
     * The launch bundle; launchPreviewAndFinish adds flags to it and forwards it to the preview
     * screen.
     */
    private Bundle extras;
    // Theme Properties
    private String backButtonColor = "487D95";
    private String instructionBackgroundColor = "6EB24C";
    private String headerTextColor = "FFFFFF";
    private String headerTextSize = "";
    private String textSize = "";
    private String hintTextColor = "FFFFFF";
    private float backButtonAlpha = 1.0f;
    private float instructionBackgroundAlpha = 1.0f;
    private float headerTextAlpha = 1.0f;
    private float hintTextAlpha = 1.0f;
    /**
     * Consecutive frames with no face; any frame with a face resets it to zero.
     */
    private int noFaceCount;
    private boolean frontCameraActive;
    /**
     * Becomes true on the first frame where the detector is Running with more than one history
     * entry. That frame swaps the init timer for the face timer, and the flag is never reset in
     * this activity.
     */
    private boolean faceProcessingStarted = false;
    private float lastLeft = 0.0f;
    private float lastTop = 0.0f;
    private JSONObject metaDataJson = new JSONObject();
    /**
     * Display size in pixels from onCreate; cropWithOverlay uses it to map the camera frame onto
     * the screen.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    private RelativeLayout baseView;
    /**
     * Custom outline images replace the drawn oval only when this is on and outlineImageId is set.
     */
    private boolean customUi;
    private int outlineImageId = -1;
    private int outsideOutlineImageId = -1;
    private ArrayList<Integer> progressImageIds = new ArrayList<>();
    private int progressDelay = 500;
    private int turnArrowIdOne = -1;
    private int turnArrowIdTwo = -1;
    private int turnArrowIdThree = -1;
    private int turnArrowIdFour = -1;
    private int turnArrowSize;
    private ImageView customOutlineView;
    private ImageView customOutsideOutlineView;
    /**
     * Set by onCaptureSuccess. It stops onAnalysisResult from reporting success twice and is
     * passed to the offline upload task and the preview screen.
     */
    private boolean captureSucceeded = false;
    private boolean offlineBackgroundCall = false;
    /**
     * Keeps the failure and timeout branch of sendResponse from starting the offline upload more
     * than once.
     */
    private boolean offlineCallSent = false;
    /**
     * Percent of the base view's right and bottom edges used as inset for custom outline images;
     * zero gives a full-size overlay.
     */
    private static int paddingPercent = 0;
    private boolean yPaddingFromHeight = true;
    private AnimationDrawable progressAnimation;
    private CountDownTimer initTimer;
    private CountDownTimer faceTimer;
    /**
     * Counts near-real scores that were let through without failing; after eleven of them a low
     * score can fail the capture.
     */
    private int nearRealCount;
    private String autoCaptureState = "N";
    FaceImageAnalyzer analyzer = new FaceImageAnalyzer();
    private ProgressDialog progressDialog;
    private boolean modelDownloadPending;
    /**
     * Run length that drives the too-much-light hint; onFaceDetected shows how it rises and
     * resets.
     */
    private int frameCounter;
    /**
     * Set when sendResponse starts the face data upload, so the upload happens at most once;
     * onPause then skips detector.stop() because the upload task holds that detector.
     */
    private boolean responseSent;
    public static int retryLimit = 3;
    public static boolean useDefaultHistory = false;
    /**
     * Score stored with the uploaded outcome: the liveness value that triggered the result, or the
     * average from the done button.
     */
    private float lastScore;
    /**
     * Last score accepted as real together with an image path; manual capture writes it into the
     * metadata.
     */
    private float realScore;
    /**
     * Lets the manual capture button appear; it is set once the attempts pass
     * manualCaptureRetryCount.
     */
    private boolean captureReady = false;
    /**
     * Cleared by the manual capture button and reported as the Is_Auto_Capture flag, Y or N.
     */
    private boolean autoCapture = true;
    private ImageButton captureButton;
    private Button doneButton;
    private boolean manualCaptureEnabled = false;
    private int manualCaptureTime = 60;
    private int manualCaptureRetryCount = 2;
    /**
     * Attempts so far. It is seeded from the Retry_Count intent extra and sent to the preview
     * screen under the same key, so the count carries across relaunches.
     */
    private int retryCount = 0;
    /**
     * Frame kept while the manual capture button is visible; the button does nothing while this is
     * null.
     */
    private Bitmap lastFrame = null;
    private LinearLayout headerLayout;
    private TextView insideFaceTextView;
    /**
     * Set by the done button; from then on onFaceDetected ignores every frame.
     */
    private boolean submitRequested;
    /**
     * ENABLE shows the preview after any result, ENABLE_WHEN_FAILED only after a failure or
     * timeout, and any other value skips it. Comparisons ignore case.
     */
    private String previewScreenMode = "ENABLE";
    private int headerTypefaceStyle = Typeface.NORMAL;
    private int typefaceStyle = Typeface.NORMAL;
    private String headerTypefaceType = "DEFAULT";
    private String typefaceType = "DEFAULT";
    private String faceOutlineColor = "FF0000";
    private String detectedFaceOutlineColor = "6EB24C";
    private String outsideFaceOutlineColor = "FFFFFF";
    private String detectedOutsideFaceOutlineColor = "FFFFFF";
    private float faceOutlineAlpha = 1.0f;
    private float detectedFaceOutlineAlpha = 1.0f;
    private float outsideFaceOutlineAlpha = 1.0f;
    private float detectedOutsideFaceOutlineAlpha = 1.0f;
    private String uploadEnvironment = "DEMO";


    /**
     * Camera settings used only by the lens switch button. They mirror createCamera but without
     * the lens position and logger. The sensitivity selector is picked from CameraUtils.isOpen
     * once, when the activity object is created.
     */
    private CameraConfiguration.Builder cameraConfigBuilder = CameraConfiguration.builder()
            .photoResolution(standardRatio(
                    highestResolution()
            ))
            .previewResolution(standardRatio(
                    new Function1<Iterable<? extends Resolution>, Resolution>() {

                        @NotNull
                        @Override
                        public Resolution invoke(Iterable<? extends Resolution> iterable) {
                            // Picks the size whose pixel area is closest to 640x480 (307200) and
                            // keeps the first one on ties. For example, 1280x720 is off by 614400
                            // and 640x480 by 0, so 640x480 wins. An empty list makes next() throw
                            // NoSuchElementException.
                            Resolution closest = iterable.iterator().next();
                            for (Resolution resolution : iterable) {
                                if (abs(resolution.getArea() - 640 * 480)
                                        < abs(closest.getArea() - 640 * 480)) {
                                    closest = resolution;
                                }
                            }
                            Log.d(TAG, "Setting preview resolution to: " + closest);
                            return closest;
                        }
                    }
            ))
            .focusMode(firstAvailable(
                    continuousFocusVideo(),
                    autoFocus(),
                    fixed()
            ))
            .flash(firstAvailable(
                    off(),
                    torch()
            ))
            .sensorSensitivity(
                    CameraUtils.isOpen ?
                            SensorSensitivitySelectorsKt.highestSensorSensitivity() : SensorSensitivitySelectorsKt.lowestSensorSensitivity()
            )
            .frameProcessor(frameProcessor)
            .jpegQuality(JpegQualitySelectorsKt.manualJpegQuality(99));

    /**
     * Frame counter that makes non-blank hints update only on every other frame.
     */
    int messageToggle;
    /**
     * Keeps launchPreviewAndFinish from starting the preview activity more than once.
     */
    boolean previewLaunched;

    /**
     * Returns false as soon as one permission is not granted. A null context, a null array or an
     * empty array all return true.
     */
    public static boolean hasPermissions(Context context, String... permissions)
    {
        if (context != null && permissions != null)
        {
            for (String permission : permissions)
            {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keeps the display on and hides the status bar while the camera runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.passive_face_detection);
        getSupportActionBar().hide();
        // Copies the saved model file name preference into the classifier's debug info, or empty
        // text if none is saved.
        TfLiteClassifier.debugInfo = PreferenceUtils.getPreference(this, ModelDownloadTask.MODEL_FILE_NAME_EXTRA, "");
        // readExtras and loadLabels must run before bindViews, which reads the colors, typefaces,
        // flags and hint texts they fill in.
        readExtras();
        loadLabels();

        // Only asks for camera permission; onCreate carries on without waiting for the answer.
        if (!hasPermissions(this, permissionsRequired))
        {
            ActivityCompat.requestPermissions(this, permissionsRequired, permissionRequestCode);
        }

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        // Stored in statics so that cropWithOverlay can scale frames to the screen.
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        bindViews();
        initListeners();
        // Starts the clock that SdkXmlUtils.getElapsedMillis reads for the metadata and event
        // records.
        SdkXmlUtils.startTimer();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindViews()
    {
        baseView = findViewById(R.id.face_detection_baseview);
        cameraView = findViewById(R.id.camera_view);
        modelTextView = findViewById(R.id.modelTextView);
        captureButton = findViewById(R.id.capture_btn);
        headerLayout = findViewById(R.id.linear_layout_header_messages);
        doneButton = findViewById(R.id.fd_done_button);
        // The done button exists only in doNotCapture sessions, where timers and automatic results
        // are off.
        doneButton.setVisibility(doNotCapture ? View.VISIBLE : View.GONE);
        captureButton.setColorFilter(Color.DKGRAY);
        livenessView = findViewById(R.id.liveness);
        // The raw liveness score is visible only in debug mode.
        if (ImageProcessingSDK.isEnableDebug())
        {
            livenessView.setVisibility(View.VISIBLE);
        }
        else
        {
            livenessView.setVisibility(View.GONE);
        }
        realOrSpoofView = findViewById(R.id.realOrSpoofView);
        presenceView = findViewById(R.id.presenceView);
        customOutlineView = new ImageView(this);
        customOutsideOutlineView = new ImageView(this);

        backButton = findViewById(R.id.back_img_button);
        backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        // Theme colors are stored as hex without the leading hash; Color.parseColor throws
        // IllegalArgumentException if an extra is not valid hex.
        backButton.setColorFilter(Color.parseColor("#" + backButtonColor));
        backButton.setAlpha(backButtonAlpha);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // On Cancel, finish the SDK request back to that callback
                onCancel();
            }
        });

        ovalView = findViewById(R.id.oval);
        // The overlay paint colors the area outside the oval and strokeColor colors the oval line.
        // Alpha from 0 to 1 is scaled to 0..255, so 0.5 gives 127.
        ovalView.overlayPaint.setColor(Color.parseColor("#" + outsideFaceOutlineColor));
        ovalView.overlayPaint.setAlpha((int) (outsideFaceOutlineAlpha * 255));
        ovalView.strokeColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (faceOutlineAlpha * 255));

        cameraSwitchButton = findViewById(R.id.camera_switch);
        cameraSwitchButton.setVisibility(allowBothCameras ? View.VISIBLE : View.GONE);
        cameraSwitchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // Toggles the lens by rebuilding the shared config with the current frame
                    // processor, then tells the processor which lens is active so it can handle
                    // frames for that lens.
                    if (frontCameraActive)
                    {
                        frontCameraActive = false;
                        camera.switchTo(LensPositionSelectorsKt.back(), cameraConfigBuilder.frameProcessor(frameProcessor).build());
                    }
                    else
                    {
                        frontCameraActive = true;
                        camera.switchTo(LensPositionSelectorsKt.front(), cameraConfigBuilder.frameProcessor(frameProcessor).build());
                    }
                    frameProcessor.frontCamera = frontCameraActive;
                    // A custom icon id replaces both lens icons.
                    if(cameraToggleIconId > -1){
                        cameraSwitchButton.setImageResource(cameraToggleIconId);
                    }
                    else {
                        if (frontCameraActive) {
                            cameraSwitchButton.setImageResource(R.drawable.cam_switch_front);
                        } else {
                            cameraSwitchButton.setImageResource(R.drawable.cam_switch_back);
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.d(TAG, "Camera switch: " + e);
                }
            }
        });

        if(cameraToggleIconId > -1){
            cameraSwitchButton.setImageResource(cameraToggleIconId);
        }
        else {
            if (launchFrontCamera) {
                cameraSwitchButton.setImageResource(R.drawable.cam_switch_front);
            } else {
                cameraSwitchButton.setImageResource(R.drawable.cam_switch_back);
            }
        }
        // In data collection mode the real/spoof label stays hidden; onFaceDetected shows it only
        // in LivenessPrediction mode.
        if(FaceProcessor.CaptureMode.DataCollection == appMode) {
            if (ImageProcessingSDK.isEnableDebug()) {
                livenessView.setVisibility(View.VISIBLE);
            } else {
                livenessView.setVisibility(View.GONE);
            }

            realOrSpoofView.setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.envView).setVisibility(View.GONE);
        // Posted so the base view is laid out and its global rect is known before the custom
        // outline images are sized.
        baseView.post(new Runnable() {
            @Override
            public void run() {
                Rect faceDetectionBaseViewRect = new Rect();
                baseView.getGlobalVisibleRect(faceDetectionBaseViewRect);
                int left = faceDetectionBaseViewRect.left;
                int top = faceDetectionBaseViewRect.top;
                int right = faceDetectionBaseViewRect.right;
                int bottom = faceDetectionBaseViewRect.bottom;
                Logger2.logDebug(TAG, "FACE : faceDetectionBaseView : left: " + left + " top: " + top + " right: " + right + " bottom: " + bottom);
                // Insets treat right and bottom as the view's size. For example, paddingPercent 10
                // on a 1080x2160 view gives xPadding 108 and yPadding 216 (108 if
                // yPaddingFromHeight were false), leaving an 864x1728 overlay.
                int xPadding = right * paddingPercent / 100;
                int yPadding = xPadding;
                if (yPaddingFromHeight) {
                    yPadding = bottom * paddingPercent / 100;
                }
                Logger2.logDebug(TAG, "FACE : faceDetectionBaseView2 :  xPadding: " + xPadding + " yPadding: " + yPadding);
                //New Size
                int with = right - (xPadding * 2);
                int height = bottom - (yPadding * 2);
                RelativeLayout.LayoutParams faceDetectionBaseViewLayoutParams = new RelativeLayout.LayoutParams(with, height);
                int finalY = top + yPadding;
                int finalx = left + xPadding;
                faceDetectionBaseViewLayoutParams.setMargins(finalx, finalY, 0, 0);

                // A custom outline image replaces the drawn oval, and both image views share the
                // same bounds.
                if (customUi && outlineImageId > -1)
                {
                    customOutlineView.setImageDrawable(ContextCompat.getDrawable(PassiveFaceDetectionActivity.this, outlineImageId));
                    customOutlineView.setLayoutParams(faceDetectionBaseViewLayoutParams);
                    customOutlineView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    baseView.addView(customOutlineView);
                    ovalView.setVisibility(View.GONE);
                }
                else
                {
                    ovalView.setVisibility(View.VISIBLE);
                    customOutlineView.setVisibility(View.GONE);
                }
                if (customUi && outsideOutlineImageId > -1)
                {
                    customOutsideOutlineView.setImageDrawable(ContextCompat.getDrawable(PassiveFaceDetectionActivity.this, outsideOutlineImageId));
                    customOutsideOutlineView.setLayoutParams(faceDetectionBaseViewLayoutParams);
                    customOutsideOutlineView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    baseView.addView(customOutsideOutlineView);
                    ovalView.setVisibility(View.GONE);
                }
                else
                {
                    ovalView.setVisibility(View.VISIBLE);
                    customOutsideOutlineView.setVisibility(View.GONE);
                }
            }
        });
        insideFaceTextView = findViewById(R.id.frame_face_inside_txtview);
        Typeface headerLabelTypeface;
        // Unknown names fall back to Typeface.DEFAULT, and matching ignores case.
        if ("SANS_SERIF".equalsIgnoreCase(headerTypefaceType)) {
            headerLabelTypeface = Typeface.SANS_SERIF;
        }
        else if ("SERIF".equalsIgnoreCase(headerTypefaceType)) {
            headerLabelTypeface = Typeface.SERIF;
        }
        else if ("MONOSPACE".equalsIgnoreCase(headerTypefaceType)) {
            headerLabelTypeface = Typeface.MONOSPACE;
        }
        else if ("DEFAULT_BOLD".equalsIgnoreCase(headerTypefaceType)) {
            headerLabelTypeface = Typeface.DEFAULT_BOLD;
        }
        else {
            headerLabelTypeface = Typeface.DEFAULT;
        }
        insideFaceTextView.setText(frameFaceInsideMessage);
        insideFaceTextView.setTypeface(headerLabelTypeface, headerTypefaceStyle);
        insideFaceTextView.setTextColor(Color.parseColor("#" + headerTextColor));
        insideFaceTextView.setAlpha(headerTextAlpha);
        // Sizes arrive as text in sp. A blank value keeps the layout size, and non-numeric text
        // throws NumberFormatException.
        if (!SdkUtils.isBlank(headerTextSize)) {
            insideFaceTextView.setTextSize(Float.valueOf(headerTextSize));
        }
        captureButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Marks the result as manual before building it, so the preview reports
                // Is_Auto_Capture N.
                autoCapture = false;
                if (null != lastFrame) {
                    // The full frame becomes the face image and the oval-overlaid crop becomes the
                    // thumbnail and copy; if cropping gives null, the full frame is used for those
                    // as well.
                    Bitmap croppedBitmap = cropWithOverlay(lastFrame);
                    try {
                        FaceDetectionActivity.resultFaceImage = lastFrame;
                        if(null != croppedBitmap){
                            FaceDetectionActivity.resultThumbnail = croppedBitmap;
                            FaceDetectionActivity.resultFaceCopy = croppedBitmap;
                        } else {
                            FaceDetectionActivity.resultThumbnail = lastFrame;
                            FaceDetectionActivity.resultFaceCopy = lastFrame;
                        }
                        // The metadata holds the last accepted real score, the elapsed time and
                        // the model's debug info.
                        metaDataJson = buildMetaData(realScore + "", String.valueOf(SdkXmlUtils.getElapsedMillis()), detector.primaryModel.debugInfo);
                        JSONObject customEvent = KinesisFirehose.getEventRecordJson("", "Selfie Capture", "Capture Selfie", "Image", "Camera", SdkXmlUtils.getElapsedMillis()+"", SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
                        KinesisFirehose.getInstance(PassiveFaceDetectionActivity.this).saveKinesisRecords(PassiveFaceDetectionActivity.this, customEvent);
                    }catch (Exception ex){
                        Logger2.logDebug(TAG, "onCameraFrame captureButton Exc: " + ex.getMessage());
                    }
                    // Bypasses sendResponse and opens the preview directly; doNotCapture sessions
                    // only finish.
                    launchPreviewAndFinish(ResponseStatusCode.SUCCESS);
                }
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Freezes frame handling first, so no new frames are processed while the dialog is
                // open.
                submitRequested = true;
                // Keeps the vector instance taken now; the OK handler assigns it back before
                // averaging.
                Vector<FaceProcessor.FaceEvent> history = detector.recordings;
                AlertDialog.Builder builder = new AlertDialog.Builder(PassiveFaceDetectionActivity.this);
                builder.setMessage("Do you want to submit data for training?");
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                detector.recordings = history;
                                // Averages only positive liveness scores. For example, 0.8, 0 and
                                // 0.95 give 1.75 / 2 = 0.875, which fails against the default 0.9.
                                // With no positive scores the average is 0, which fails unless
                                // realThreshold is 0 or less.
                                float total = 0f;
                                float count = 0f;
                                if ((null != detector.recordings) && (detector.recordings.size() > 0)) {
                                    for (int i = 0; detector.recordings.size() > i; i++) {
                                        float score = detector.recordings.get(i).liveness;
                                        if(score > 0f){
                                            total += score;
                                            count += 1;
                                        }
                                    }
                                }
                                float avg = 0f;
                                if(count > 0){
                                    avg = total / count;
                                }
                                lastScore = avg;
                                if(isRealFace(avg)) {
                                    onCaptureSuccess();
                                } else {
                                    onCaptureFailed();
                                }
                            }
                        });
                builder.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Dismissing the question ends the whole session as a user cancel.
                                onCancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Hint text has its own typeface settings, chosen the same way as the header label.
        Typeface headerMessageTypeface;
        if ("SANS_SERIF".equalsIgnoreCase(typefaceType)) {
            headerMessageTypeface = Typeface.SANS_SERIF;
        }
        else if ("SERIF".equalsIgnoreCase(typefaceType)) {
            headerMessageTypeface = Typeface.SERIF;
        }
        else if ("MONOSPACE".equalsIgnoreCase(typefaceType)) {
            headerMessageTypeface = Typeface.MONOSPACE;
        }
        else if ("DEFAULT_BOLD".equalsIgnoreCase(typefaceType)) {
            headerMessageTypeface = Typeface.DEFAULT_BOLD;
        }
        else {
            headerMessageTypeface = Typeface.DEFAULT;
        }
        modelTextView.setTypeface(headerMessageTypeface, typefaceStyle);
        modelTextView.setTextColor(Color.parseColor("#" + hintTextColor));
        modelTextView.setAlpha(hintTextAlpha);
        if (!SdkUtils.isBlank(textSize)) {
            modelTextView.setTextSize(Float.valueOf(textSize));
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try {

            // Must be true before the presence runnable below first fires, or it stops after one
            // run.
            running = true;
            // Both processors are rebuilt on every resume because onPause drops the frame
            // processor. The frame processor must exist before createCamera, which writes its
            // frontCamera flag.
            frameProcessor = new MlKitFaceProcessor(this);
            detector = new FaceProcessor(this, appMode, "gs://faceid-app.example", "prd", this);

            // The eye-open threshold arrives in percent, so 60 becomes 0.6; -1 or any negative
            // value keeps FaceProcessor's own value.
            int eyeOpenThresholdExtra = extras.getInt("EYES_OPEN_THRESHOLD", -1);
            if (eyeOpenThresholdExtra >= 0) {
                detector.eyeOpenThreshold = eyeOpenThresholdExtra / 100f;
            }

            // Waits for layout so the oval view has a size.
            ovalView.post(new Runnable() {
                @Override
                public void run() {
                    // Top offset of the oval in percent of the view height, based on a 4:3 frame
                    float oneByOne = 4.0f / 3.0f;
                    // Example: for a 1080x2160 view and an ovalWidthScale of 0.15, the 4:3 band is
                    // 1440 tall with its top at 360. Adding 216 gives 576, or 26.67 percent, so
                    // the oval spans x 162..918 and y 576..1584.
                    float oneByOneWidth = ovalView.getWidth() * oneByOne;
                    float oneByOneHeightPercent = ((ovalView.getHeight() - oneByOneWidth) / 2.0f + oneByOneWidth * detector.ovalWidthScale) * 100.0f / ovalView.getHeight();
                    ovalView.ovalRect = new RectF(ovalView.getWidth() * detector.ovalWidthScale, ovalView.getHeight() * oneByOneHeightPercent / 100.0f, ovalView.getWidth() * (1.0f - detector.ovalWidthScale), ovalView.getHeight() * (1.0f - oneByOneHeightPercent / 100.0f));
                    ovalView.postInvalidate();
                    RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    newParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    if (ImageProcessingSDK.isEnableDebug()) {
                        newParams.topMargin = 20;
                        insideFaceTextView.setVisibility(View.INVISIBLE);
                    }
                    else {
                        // Places the hint a third of the way down the space above the oval, minus
                        // 10; with the example above that is 576 / 3 - 10 = 182. Debug mode
                        // instead pins the hint near the top and hides the inside-face label.
                        int remainingSpace = (int) (ovalView.getHeight() * oneByOneHeightPercent / 100.0f);
                        newParams.topMargin = (remainingSpace / 3) - 10;
                    }
                    newParams.leftMargin = 10;
                    newParams.rightMargin = 10;
                    headerLayout.setLayoutParams(newParams);
                }
            });
            // Opens the lens given by launchFrontCamera on every resume, because createCamera
            // resets frontCameraActive.
            camera = createCamera(launchFrontCamera);
            if (null != camera) {
                camera.start();
            }
            // Presence indicator: each second it shows online if a face frame arrived in the last
            // second and offline otherwise, and it reposts itself only while running is true.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    long timeElapsed = Math.abs(System.currentTimeMillis() - startTime);
                    Log.d("Timer", timeElapsed + "");
                    if (timeElapsed < 1000) {
                        presenceView.setImageResource(android.R.drawable.presence_online);
                    } else {
                        presenceView.setImageResource(android.R.drawable.presence_offline);
                    }

                    if (running == true) {
                        handler.postDelayed(this, 1000);
                    }
                }
            }, 1000);

            // Without a model, the download dialog is shown and the init timer waits for
            // retryAfterModelDownload. Otherwise a face has 15 seconds to start processing before
            // a timeout.
            if (!ImageProcessingSDK.isModelDownloaded) {
                modelDownloadPending = true;
                showModelDownloadDialog();
            } else {
                startInitTimer(15);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        try {
            // Ends the presence runnable's chain.
            running = false;
            camera.stop();
            // Skipped once the upload has started, because the upload task was given this
            // detector.
            if (!responseSent) {
                detector.stop();
            }
            // Dropped here and rebuilt in onResume.
            frameProcessor = null;
            cancelInitTimer();
            cancelFaceTimer();
            dismissProgressDialog();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private Fotoapparat createCamera(boolean frontCamera)
    {
        // Records the lens for the switch button and for the processor, so frameProcessor must be
        // non-null here.
        frontCameraActive = frontCamera;
        frameProcessor.frontCamera = frontCamera;
        // Uses the same resolution, focus, flash, sensitivity and JPEG settings as
        // cameraConfigBuilder, plus the lens position and logcat and file logging.
        return Fotoapparat
                .with(this)
                .into(cameraView)
                .photoResolution(standardRatio(
                        highestResolution()
                ))
                .previewResolution(standardRatio(
                        new Function1<Iterable<? extends Resolution>, Resolution>() {

                            @NotNull
                            @Override
                            public Resolution invoke(Iterable<? extends Resolution> iterable) {
                                // Same closest-to-640x480 rule as cameraConfigBuilder.
                                Resolution closest = iterable.iterator().next();
                                for (Resolution resolution : iterable) {
                                    if (abs(resolution.getArea() - 640 * 480)
                                            < abs(closest.getArea() - 640 * 480)) {
                                        closest = resolution;
                                    }
                                }
                                Log.d(TAG, "Setting preview resolution to: " + closest);
                                return closest;
                            }
                        }
                ))
                .lensPosition(frontCamera ? LensPositionSelectorsKt.front() : LensPositionSelectorsKt.back())
                .focusMode(firstAvailable(
                        continuousFocusVideo(),
                        autoFocus(),
                        fixed()
                ))
                .flash(firstAvailable(
                        off(),
                        torch()
                ))
                .sensorSensitivity(
                        CameraUtils.isOpen ?
                                SensorSensitivitySelectorsKt.highestSensorSensitivity() : SensorSensitivitySelectorsKt.lowestSensorSensitivity()
                )
                .frameProcessor(frameProcessor)
                .logger(loggers(
                        logcat(),
                        fileLogger(this)
                ))
                .jpegQuality(JpegQualitySelectorsKt.manualJpegQuality(99))
                .build();
    }

    /**
     * Called for every face frame once the model is present, but acts only once because the flag
     * is cleared first. It then closes the dialog, rebuilds the detector with the eye threshold,
     * and starts the init timer on the UI thread.
     */
    private void retryAfterModelDownload() {
        if (modelDownloadPending) {
            modelDownloadPending = false;
            dismissProgressDialog();
            try {
                // the detector was made before the model was there; make it again with the model
                detector.stop();
                detector = new FaceProcessor(this, appMode, "gs://faceid-app.example", "prd", this);
                int eyeOpenThresholdExtra = extras.getInt("EYES_OPEN_THRESHOLD", -1);
                if (eyeOpenThresholdExtra >= 0) {
                    detector.eyeOpenThreshold = eyeOpenThresholdExtra / 100f;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            runOnUiThread(() -> startInitTimer(15));
        }
    }
    @Override
    public void onFaceDetected(InputImage image, List<Face> faces, Bitmap bmp)
    {
        // After the done button, no more frames are processed.
        if (submitRequested) {
            return;
        }

        // Hidden on every frame; the UI block below shows it again only when manual capture is
        // ready and the face is inside the oval.
        captureButton.setVisibility(View.INVISIBLE);

        // Frames are dropped until the model has been downloaded.
        if (!ImageProcessingSDK.isModelDownloaded) {
            return;
        }
        retryAfterModelDownload();

        // Fills the analyzer from this frame and the saturation value set by readExtras; its
        // fields feed the hint choice and the debug text.
        analyzer.computeImageMetrics(bmp, 250, FaceProcessor.counter);
        boolean posePassed = analyzer.checkFacePose(faces);
        boolean tooDark = analyzer.analyzeFaceCrop(image, faces, bmp);
        boolean moveCloser, moveAway;

        // Counts frames where analyzer.isOverThreshold is false, and the too-much-light hint shows
        // above 5. On a frame where it is true, a count of 6 to 9 still rises and any other count
        // resets to 0. For example, from 6, frames where it is true give 7, 8, 9, 10 and then 0,
        // so the hint lasts a few more frames.
        if (!analyzer.isOverThreshold) {
            frameCounter++;
        }
        else {
            if(frameCounter > 5 && frameCounter < 10) {
                frameCounter++;
            }
            else {
                frameCounter = 0;
            }
        }

        // Enable high priority for face processing
        Thread.currentThread().setPriority(10);

        // Process face element
        if(!faces.isEmpty())
        {
            // A face frame resets the no-face run, feeds the detector (which sets the oval flags
            // read next), and refreshes the presence timestamp.
            noFaceCount = 0;
            detector.processFrame(image, faces, analyzer,bmp);
            startTime = System.currentTimeMillis();

            // Determine facial position
            moveAway = !detector.allPointsInOval && detector.largelyInOval;
            // Move away means largely but not wholly inside the oval, and move closer means not
            // mostly inside. Both can be true, and the hint then prefers move away.
            moveCloser = !detector.mostlyInOval;

        } else {
            // Empty frames give no distance hint. The second consecutive one clears the detector
            // history, once per run because it checks for exactly 2.
            noFaceCount++;
            moveCloser = false;
            moveAway = false;
            if(noFaceCount == 2) {
                if(null != detector && null != detector.recordings) {
                    Log.d(TAG, "FACE clear history : " + noFaceCount);
                    detector.clearHistory();
                }
            }
        }

        // UI work for this frame. Hint priority is too much light, then pose, then darkness, then
        // distance, and at most one message is used.
        runOnUiThread(() -> {

            String headerMessage = "";
            //Process other params
            if (frameCounter > 5) {
                headerMessage += tooMuchLightMessage;
            }
            else if (!posePassed) {
                // When the pose fails, a face above the target asks for head down, a face below
                // asks for head up, and otherwise the hint is to look straight.
                if (analyzer.isFaceAbove) {
                    headerMessage += headDownMessage;
                }
                else if (analyzer.isFaceBelow) {
                    headerMessage += headUpMessage;
                }
                else {
                    headerMessage += lookStraightMessage;
                }
            }
            else if (tooDark) {
                headerMessage += tooDarkMessage;
            } else {
                if (moveAway) {
                    headerMessage += moveAwayMessage;
                } else if (moveCloser) {
                    headerMessage += moveCloserMessage;
                }
            }

            // Non-blank hints refresh only on alternate frames: a toggle going from 0 to 1 updates
            // the text, and going from 1 to 2 resets it to 0 and skips. A blank hint always clears
            // the text at once.
            boolean messageChanged = true;
            messageToggle += 1;
            if (messageToggle == 2) {
                messageToggle = 0;
                messageChanged = false;
            }

            if (SdkUtils.isBlank(headerMessage)) {
                //No message
                messageChanged = true;
            }

            // Debug builds append the analyzer numbers to the hint; String.format uses the default
            // locale.
            if (ImageProcessingSDK.isEnableDebug()) {
                String result = "Mean: " + String.format("%.2f", analyzer.meanBrightness)
                        + "\n% Above: " + String.format("%.2f", analyzer.brightPercent) + "% Thresh: " + String.format("%.2f", analyzer.exposureScore)
                        + "\n Dark: " + String.format("%.2f", analyzer.darkPercent)
                        + "\n Y: " + String.format("%.2f", analyzer.headEulerY) + " Nose top%: " + String.format("%.2f", analyzer.faceVerticalPercent);
                if (!SdkUtils.isBlank(headerMessage)) {
                    headerMessage = headerMessage + "\n" + result;
                } else {
                    headerMessage = result;
                }
            }
            if (messageChanged) {
                modelTextView.setText(headerMessage);
            }
            headerLayout.setBackground(getDrawable(R.drawable.background_message_style));

            // The header box is shown only while the text view holds text.
            if (SdkUtils.isBlank(modelTextView.getText().toString())) {
                headerLayout.setVisibility(View.GONE);
            } else {
                headerLayout.setVisibility(View.VISIBLE);
            }

            try {
                Log.d(TAG, "onFaceProcessed");
                // Same 4:3 band math as in onResume; the result is stored on the detector as
                // ovalHeightScale, so its oval matches the one drawn.
                float oneByOne = 4.0f / 3.0f;
                float oneByOneWidth = ovalView.getWidth() * oneByOne;
                float oneByOneHeightPercent = ((ovalView.getHeight() - oneByOneWidth) / 2.0f + oneByOneWidth * detector.ovalWidthScale) * 100.0f / ovalView.getHeight();
                detector.ovalHeightScale = oneByOneHeightPercent / 100.0f;

                // Oval feedback starts once the detector is Running with more than one history
                // entry. The first such frame swaps the 15-second init timer for a 20-second face
                // timer.
                if (detector.getHistorySize() > 1 && null != detector.state && detector.state.phase == FaceProcessor.Phase.Running) {
                    ovalView.setVisibility(View.VISIBLE);

                    lastLeft = detector.ovalWidthScale;
                    lastTop = detector.ovalHeightScale;
                    ovalView.ovalRect = new RectF(ovalView.getWidth() * detector.ovalWidthScale, ovalView.getHeight() * detector.ovalHeightScale, ovalView.getWidth() * (1.0f - detector.ovalWidthScale), ovalView.getHeight() * (1.0f - detector.ovalHeightScale));
                    ovalView.postInvalidate();
                    if (!faceProcessingStarted) {
                        faceProcessingStarted = true;
                        cancelInitTimer();
                        startFaceTimer(20);
                    }

                    // check if eyes are open and face is in valid position
                    if (FaceProcessor.CaptureMode.LivenessPrediction == appMode && detector.allPointsInOval && detector.mostlyInOval) {
                        if (manualCaptureEnabled && captureReady) {
                            // The frame is kept only while the button is shown, so manual capture
                            // uses a frame that passed the oval check.
                            lastFrame = bmp;
                            captureButton.setVisibility(View.VISIBLE);
                        } else {
                            captureButton.setVisibility(View.INVISIBLE);
                        }
                        if (!detector.eyesOpen || !detector.faceValid || !detector.faceStable) {
                            // With custom UI only the outside image shows until the face
                            // qualifies. Because stop comes before start, the animation restarts
                            // from its first frame on each qualifying frame.
                            if (customUi && outlineImageId > -1) {
                                customOutlineView.setVisibility(View.GONE);
                                customOutsideOutlineView.setVisibility(View.VISIBLE);
                                ovalView.setVisibility(View.GONE);
                                stopFrameAnimation();
                            } else {
                                customOutlineView.setVisibility(View.GONE);
                                customOutsideOutlineView.setVisibility(View.GONE);
                                ovalView.setVisibility(View.VISIBLE);
                                ovalView.strokeColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (faceOutlineAlpha * 255));
                            }
                        } else {
                            if (customUi && outlineImageId > -1) {
                                customOutlineView.setVisibility(View.VISIBLE);
                                customOutsideOutlineView.setVisibility(View.VISIBLE);
                                ovalView.setVisibility(View.GONE);
                                stopFrameAnimation();
                                startFrameAnimation();
                            } else {
                                customOutlineView.setVisibility(View.GONE);
                                customOutsideOutlineView.setVisibility(View.GONE);
                                ovalView.setVisibility(View.VISIBLE);
                                ovalView.strokeColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + detectedFaceOutlineColor), (int) (detectedFaceOutlineAlpha * 255));
                            }
                        }
                    } else {
                        if (customUi && outlineImageId > -1) {
                            customOutlineView.setVisibility(View.GONE);
                            customOutsideOutlineView.setVisibility(View.VISIBLE);
                            ovalView.setVisibility(View.GONE);
                            stopFrameAnimation();
                        } else {
                            customOutlineView.setVisibility(View.GONE);
                            customOutsideOutlineView.setVisibility(View.GONE);
                            ovalView.setVisibility(View.VISIBLE);
                            ovalView.strokeColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (faceOutlineAlpha * 255));
                        }
                    }

                    // The real/spoof label appears only after more than five history entries and
                    // under the same mode and oval condition; onAnalysisResult decides only while
                    // it is visible.
                    if (detector.getHistorySize() > 5) {
                        if (FaceProcessor.CaptureMode.LivenessPrediction == appMode && detector.allPointsInOval && detector.mostlyInOval) {
                            realOrSpoofView.setVisibility(View.VISIBLE);
                        } else {
                            realOrSpoofView.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    // Once processing has begun, leaving the Running state shows the plain
                    // outline; the drawn oval stays visible only while the current frame has a
                    // face.
                    if (faceProcessingStarted) {
                        if (customUi && outlineImageId > -1) {
                            customOutlineView.setVisibility(View.GONE);
                            customOutsideOutlineView.setVisibility(View.VISIBLE);
                            ovalView.setVisibility(View.GONE);
                            stopFrameAnimation();
                        } else {
                            customOutlineView.setVisibility(View.GONE);
                            customOutsideOutlineView.setVisibility(View.GONE);
                            if(noFaceCount == 0) {
                                ovalView.setVisibility(View.VISIBLE);
                            } else {
                                ovalView.setVisibility(View.INVISIBLE);
                            }
                            ovalView.strokeColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (faceOutlineAlpha * 255));
                            realOrSpoofView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }catch (IndexOutOfBoundsException ex) {
                //ignore if no index available for the list
            }
        });
    }


    @Override
    public void onAnalysisResult(float time, float value, String path, Rect bounds, boolean liveReached)
    {
        // Every score goes to the debug label, but decisions are made only while realOrSpoofView
        // is visible.
        runOnUiThread(() ->
        {
            livenessView.setText(String.format("%.4f", value));

            if (realOrSpoofView.getVisibility() == View.VISIBLE) //was hidden at startup.
            {

                // A score at or above realThreshold counts as real only if an image path came with
                // it; without one it is relabeled Spoof and the outline is reset.
                String decision = resultLabel(value);
                int color = resultColor(value);
                boolean real = isRealFace(value);
                if(real) {
                    if(SdkUtils.isBlank(path)){
                        decision = "Spoof";
                        ovalView.strokeColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (faceOutlineAlpha * 255));
                        real = false;
                    } else {
                        real = true;
                        realScore = value;
                    }
                }

                // The label text is optional; the decision below is made either way.
                if(showRealOrSpoofText)
                {
                    realOrSpoofView.setText(decision);
                    realOrSpoofView.setTextColor(color);
                }
                else
                {
                    realOrSpoofView.setText("");
                }

                // Results act only when the detector reports liveReached; otherwise only the label
                // and outline change.
                if (liveReached)
                {
                    if(real)
                    {
                        if (customUi && outlineImageId > -1) {
                            customOutlineView.setVisibility(View.VISIBLE);
                            customOutsideOutlineView.setVisibility(View.VISIBLE);
                            ovalView.setVisibility(View.GONE);
                            stopFrameAnimation();
                            startFrameAnimation();
                        } else {
                            customOutlineView.setVisibility(View.GONE);
                            customOutsideOutlineView.setVisibility(View.GONE);
                            ovalView.setVisibility(View.VISIBLE);
                            ovalView.strokeColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + detectedFaceOutlineColor), (int) (detectedFaceOutlineAlpha * 255));
                        }
                        // Decodes the saved frame as ARGB_8888. A missing or unreadable file gives
                        // null, and nothing more happens for this score.
                        BitmapFactory.Options bitOption = new BitmapFactory.Options();
                        bitOption.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap mainImage = BitmapFactory.decodeFile(path, bitOption);
                        if(null != mainImage){
                            Bitmap croppedBitmap = cropWithOverlay(mainImage);
                            try {
                                FaceDetectionActivity.resultFaceImage = mainImage;
                                if(null != croppedBitmap){
                                    FaceDetectionActivity.resultThumbnail = croppedBitmap;
                                    FaceDetectionActivity.resultFaceCopy = croppedBitmap;
                                } else {
                                    FaceDetectionActivity.resultThumbnail = mainImage;
                                    FaceDetectionActivity.resultFaceCopy = mainImage;
                                }
                                metaDataJson = buildMetaData(value + "", String.valueOf(SdkXmlUtils.getElapsedMillis()), detector.primaryModel.debugInfo);
                                JSONObject customEvent = KinesisFirehose.getEventRecordJson("", "Selfie Capture", "Capture Selfie", "Image", "Camera", SdkXmlUtils.getElapsedMillis()+"", SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
                                KinesisFirehose.getInstance(PassiveFaceDetectionActivity.this).saveKinesisRecords(PassiveFaceDetectionActivity.this, customEvent);

                                // Success is reported once; doNotCapture sessions keep running so
                                // that the done button decides.
                                if(!captureSucceeded && !doNotCapture) {
                                    lastScore = value;
                                    onCaptureSuccess();
                                }
                            }catch (Exception ex){
                                Logger2.logDebug(TAG, "onCameraFrame storeResultImages Exc: " + ex.getMessage());
                                // Any failure while storing the result cancels the session.
                                onCancel();
                            }
                        }
                    }
                    else
                    {
                        // Scores within 0.1 below realThreshold get a grace: the first eleven are
                        // counted and ignored. For example, with both thresholds at 0.9, a score
                        // of 0.85 is ignored eleven times and then fails, while 0.5 fails at once.
                        if (value > realThreshold - 0.1 && (nearRealCount <= 10)) {
                            nearRealCount += 1;
                        }
                        else {
                            if(isBelowSpoofThreshold(value)) {
                                // Below spoofThreshold the session metadata is cleared. A score
                                // between spoofThreshold and realThreshold neither passes nor
                                // fails.
                                SessionState.metadata.clear();

                                if(!doNotCapture) {
                                    lastScore = value;
                                    onCaptureFailed();
                                }
                            }
                        }

                    }
                }
            }
        });
    }

    /**
     * Inclusive: a score equal to realThreshold is real.
     */
    private boolean isRealFace(float value) {
        return value >= realThreshold;
    }

    /**
     * Strict: a score equal to spoofThreshold is not below it.
     */
    private boolean isBelowSpoofThreshold(float value) {
        return value < spoofThreshold;
    }


    /**
     * Labels a score on its own; onAnalysisResult can still turn Real into Spoof when no image
     * path came with it.
     */
    private String resultLabel(float predictionValue)
    {

        if (isRealFace(predictionValue)) {
            return "Real";
        }
        else {
            return "Spoof";
        }
    }

    /**
     * Returns the detected outline color for real scores and the plain outline color otherwise,
     * each with its configured alpha.
     */
    private int resultColor(float predictionValue)
    {
        if (isRealFace(predictionValue)) {
            return ColorUtils.setAlphaComponent(Color.parseColor("#" + detectedFaceOutlineColor), (int) (detectedFaceOutlineAlpha * 255));
        }
        return ColorUtils.setAlphaComponent(Color.parseColor("#" + faceOutlineColor), (int) (faceOutlineAlpha * 255));
    }

    /**
     * Left empty; results come from onAnalysisResult, the buttons and the timers.
     */
    @Override
    public void onFinished()
    {

    }

    /**
     * Chooses the upload endpoint and account from uploadEnvironment (DEMO, UAT or KYC, ignoring
     * case); any other value leaves them blank. The local account variables shadow the fields with
     * the same names.
     */
    protected void uploadToServer(String outcome) {
        String urlToRequest = "";
        String userName = "";
        String password = "";
        String merchantId = "";
        String productId = "";
        if(uploadEnvironment.equalsIgnoreCase("DEMO")) {
            urlToRequest = "https://demo.server.example/IDS/service/integ/idm/thirdparty/upsert";
            userName = "sample_upload_user";
            password = "<PASSWORD>";
            merchantId = "<MERCHANT_ID>";
            productId = "<PRODUCT_ID>";
        } else if(uploadEnvironment.equalsIgnoreCase("UAT")) {
            urlToRequest = "https://uat.server.example/IDS/service/integ/idm/thirdparty/upsert";
            userName = "sample_uat_user";
            password = "<PASSWORD>";
            merchantId = "<MERCHANT_ID>";
            productId = "<PRODUCT_ID>";
        } else if(uploadEnvironment.equalsIgnoreCase("KYC")) {
            urlToRequest = "https://kyc.server.example/IDS/service/integ/idm/thirdparty/upsert";
            userName = "sample_upload_user";
            password = "<PASSWORD>";
            merchantId = "<MERCHANT_ID>";
            productId = "<PRODUCT_ID>";
        }
        // the setting FD_DATA_UPLOAD_URL sends the upload to another server (the one a run sets up)
        urlToRequest = SettingsPrefs.getPreferenceValue("FD_DATA_UPLOAD_URL", urlToRequest);
        UploadDataAsyncTask uploadFile = new UploadDataAsyncTask(this,
                urlToRequest,
                userName,
                password,
                merchantId,
                buildSessionId(),
                productId,
                outcome,
                detector);
        // Runs on the shared thread pool, with this detector's outcome, average score and history.
        uploadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The session id is the prefix and the current epoch milliseconds, plus an underscore and the
     * hardware id when the SDK has a non-blank one, for example IDMTPIAF_<millis>_<id>.
     */
    public static String buildSessionId() {
        String session = "IDMTPIAF_" + new Date().getTime();
        if (!SdkUtils.isBlank(ImageProcessingSDK.getHardwareId())) {
            session = session + "_" + ImageProcessingSDK.getHardwareId();
        }
        return session;
    }

    private void initListeners()
    {
    }

    /**
     * Counts the attempt when manual capture is on and reports success; captureSucceeded also
     * blocks a second success from onAnalysisResult.
     */
    private void onCaptureSuccess() {
        captureSucceeded = true;
        if(manualCaptureEnabled) {
            retryCount += 1;
        }
        sendResponse(ResponseStatusCode.SUCCESS);
    }

    /**
     * With manual capture, each failure counts, across relaunches through Retry_Count. Once the
     * count exceeds manualCaptureRetryCount, the session stays open and the manual button is
     * allowed. For example, with a limit of 2 the first and second failures report
     * LIVE_FACE_NOT_DETECTED and the third only sets captureReady.
     */
    private void onCaptureFailed() {
        if(manualCaptureEnabled) {
            retryCount += 1;
        }
        if(manualCaptureEnabled && retryCount > manualCaptureRetryCount) {
            captureReady = true;
        } else {
            captureButton.setVisibility(View.INVISIBLE);
            sendResponse(ResponseStatusCode.LIVE_FACE_NOT_DETECTED);
        }
    }

    /**
     * Same retry rule as onCaptureFailed, but reports OPERATION_TIMEOUT; either timer can call it.
     */
    private void onTimeout() {
        if(manualCaptureEnabled) {
            retryCount += 1;
        }
        if(manualCaptureEnabled && retryCount > manualCaptureRetryCount) {
            captureReady = true;
        } else {
            captureButton.setVisibility(View.INVISIBLE);
            sendResponse(ResponseStatusCode.OPERATION_TIMEOUT);
        }
    }
    /**
     * Logs a cancel event, resets the retry count and reports OPERATION_CANCEL. sendResponse does
     * not finish on cancel, so finish is called here.
     */
    private void onCancel() {
        JSONObject customEvent = KinesisFirehose.getEventRecordJson("", "Selfie Capture", "Capture Selfie", "Image", KinesisFirehose.getIdCaptureEventCount("Selfie"), SdkXmlUtils.getElapsedMillis()+"", SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
        KinesisFirehose.getInstance(this).saveKinesisRecords(this, customEvent);
        retryCount = 0;
        sendResponse(ResponseStatusCode.OPERATION_CANCEL);
        finish();
    }

    /**
     * Central exit for every outcome. It first stops the face timer and marks the detector
     * Finished, so onFaceDetected's Running check no longer passes. Unless the session was
     * cancelled, the face data upload runs at most once when enabled. The UI part then sends
     * success, failure and timeout to the preview or the listener, and any other status only to
     * the listener.
     */
    public void sendResponse(ResponseStatusCode statusCode)
    {
        // Stop processing
        cancelFaceTimer();
        detector.state.phase = FaceProcessor.Phase.Finished;
        if((ResponseStatusCode.OPERATION_CANCEL != statusCode) && (uploadFaceData) && !responseSent) {
            responseSent = true;
            Log.d(TAG, "sendResponseToCaller uploading face data");
            FaceProcessor.Outcome outcome = FaceProcessor.Outcome.Default;
            String result = "";
            if (ResponseStatusCode.SUCCESS == statusCode) {
                outcome = FaceProcessor.Outcome.Real;
                result = "Real";
            } else if (ResponseStatusCode.LIVE_FACE_NOT_DETECTED == statusCode) {
                outcome = FaceProcessor.Outcome.Spoof;
                result = "Spoof";
            } else if (ResponseStatusCode.OPERATION_TIMEOUT == statusCode) {
                outcome = FaceProcessor.Outcome.Timeout;
                result = "Timeout";
            }

            detector.setOutcome(outcome);
            detector.setLivenessAverage(lastScore);
            // Unless useDefaultHistory is set, the upload sends the recordings vector as its
            // history.
            if(!useDefaultHistory) {
                detector.history = detector.recordings;
            }
            uploadToServer(result);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Success shows the success message and recolors the outside area before leaving.
                if (ResponseStatusCode.SUCCESS == statusCode) {
                    headerLayout.setVisibility(View.VISIBLE);
                    headerLayout.setBackground(getDrawable(R.drawable.background_success_message_style));
                    modelTextView.setText(successMessage);
                    ovalView.overlayPaint.setColor(Color.parseColor("#" + detectedOutsideFaceOutlineColor));
                    ovalView.overlayPaint.setAlpha((int) (detectedOutsideFaceOutlineAlpha * 255));
                    if(previewScreenMode.equalsIgnoreCase("ENABLE")) {
                        launchPreviewAndFinish(statusCode);
                    } else {
                        // Without a preview, the result images are stored here; a storage error
                        // reports SOME_ERROR_OCCURRED and finishes.
                        try{
                            FaceImagePreviewActivity.storeResultImages(FaceDetectionActivity.resultFaceImage, FaceDetectionActivity.resultFaceCopy, FaceDetectionActivity.resultThumbnail, autoCapture ? "Y" : "N");
                        }catch (IOException ex) {
                            Logger2.logDebug(TAG, "confirmButton storeResultImages Exc: " + ex.getMessage());
                            // The image processing listener is preferred; otherwise the SDK
                            // response listener is cast to FaceDetectionListener. The same
                            // fallback repeats below.
                            if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                            } else {
                                ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                            }
                            finish();
                            return;
                        }
                        // The response map carries the face, processed face and oval face images
                        // from FormData, plus Is_Auto_Capture; device info is added with the
                        // metadata first.
                        Map<String, String> response = new HashMap<String, String>();
                        FormData.putDeviceInfo(FaceImageType.FACE.getFaceImageType(), metaDataJson);
                        response.put(FaceImageType.FACE.getFaceImageType(), FormData.getFaceImage());
                        response.put(FaceImageType.PROCESSED_FACE.getFaceImageType(), FormData.getProcessedFaceImage());
                        response.put(FaceImageType.OVAL_FACE.getFaceImageType(), FormData.getOvalFaceImage());
                        response.put("Is_Auto_Capture", autoCapture ? "Y" : "N");
                        // The offline upload starts here too when offlineBackgroundCall is set,
                        // passing captureSucceeded.
                        if(offlineBackgroundCall){
                            //Do Call from background
                            UploadOfflinePassiveFaceDetectionTask uploadOfflineFDTask = new UploadOfflinePassiveFaceDetectionTask(PassiveFaceDetectionActivity.this, loginId, applicationCode, password, merchantId, productId, productName, additionalDataJson, idServerUrl, captureSucceeded);
                            uploadOfflineFDTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        } else {
                            FaceDetectionListener fdListener = (FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                            fdListener.onFaceDetectionResultAvailable(response, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        }
                        finish();
                    }
                }
                else if (ResponseStatusCode.LIVE_FACE_NOT_DETECTED == statusCode || ResponseStatusCode.OPERATION_TIMEOUT == statusCode) {
                    // Runs the offline upload at most once across failures and timeouts.
                    if(offlineBackgroundCall && !offlineCallSent){
                        offlineCallSent = true;
                        //Do Call from background
                        UploadOfflinePassiveFaceDetectionTask uploadOfflineFDTask = new UploadOfflinePassiveFaceDetectionTask(PassiveFaceDetectionActivity.this, loginId, applicationCode, password, merchantId, productId, productName, additionalDataJson, idServerUrl, captureSucceeded);
                        uploadOfflineFDTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    if (previewScreenMode.equalsIgnoreCase("ENABLE") || previewScreenMode.equalsIgnoreCase("ENABLE_WHEN_FAILED")) {
                        // Releases the shared result bitmaps before the preview opens.
                        recycleBitmaps();
                        launchPreviewAndFinish(statusCode);
                    } else {
                        if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.LIVE_FACE_NOT_DETECTED));
                        } else {
                            FaceDetectionListener fdListener = (FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                            fdListener.onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.LIVE_FACE_NOT_DETECTED));
                        }
                        finish();
                    }
                }
                else {
                    // Cancel and every other status only notify the listener with an empty map;
                    // finishing is left to the caller, as onCancel does.
                    if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(statusCode));
                    } else {
                        FaceDetectionListener fdListener = (FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                        fdListener.onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(statusCode));
                    }
                }
            }
        });
    }

    /**
     * Starts the preview once, passing the bundle with retry flags added, the metadata JSON, the
     * retry count, the capture mode and the status. doNotCapture skips the preview but still
     * finishes.
     */
    private void launchPreviewAndFinish(ResponseStatusCode statusCode) {
        if(!doNotCapture) {
            if (!previewLaunched) {
                previewLaunched = true;
                Intent intent = new Intent(PassiveFaceDetectionActivity.this, FaceImagePreviewActivity.class);
                extras.putString("RETRY_ACTIVITY_TYPE", "NEW_FD_ACTIVITY");
                extras.putBoolean("IS_SUCCESS_CALL_BACK", captureSucceeded);
                extras.putBoolean("IS_PASSIVE_FACE_DETECTION", true);
                intent.putExtra("FACE_DETECTION_BUNDLE", extras);
                intent.putExtra("IMAGE_CONFIG_DATA", metaDataJson.toString());
                intent.putExtra("Retry_Count", retryCount);
                intent.putExtra("Is_Auto_Capture", autoCapture ? "Y" : "N");
                intent.putExtra("Response_Status_Code", statusCode);
                startActivity(intent);
            }
        }
        finish();
    }

    /**
     * The launching intent must carry FACE_DETECTION_BUNDLE, since extras is used without a null
     * check. Most values keep their field default when missing. ALLOW_BOTH_CAMERA,
     * ENABLE_CROPPING, UPLOAD_FACE_DATA, ENABLE_BGR and SATURATION_VALUE have no default given and
     * read as false or 0.
     */
    public void readExtras() {
        // A missing APP_MODE extra gives null here.
        appMode = (FaceProcessor.CaptureMode) getIntent().getSerializableExtra("APP_MODE");
        extras = getIntent().getBundleExtra("FACE_DETECTION_BUNDLE");
        loginId = extras.getString("loginId", "");
        password = extras.getString("password", "");
        applicationCode = extras.getString("applicationCode", "");
        merchantId = extras.getString("merchantId", "");
        productId = extras.getString("productId", "");
        productName = extras.getString("productName", "");
        idServerUrl = extras.getString("IDServerUrl", "");
        additionalDataJson = extras.getString("additionalDataJSON", "");
        offlineBackgroundCall = extras.getBoolean("OFFLINE_BACKGROUND_CALL", offlineBackgroundCall);
        manualCaptureEnabled = extras.getBoolean("enable_manual_capture_button", manualCaptureEnabled);
        manualCaptureTime = extras.getInt("manual_capture_time", manualCaptureTime);
        manualCaptureRetryCount = extras.getInt("manual_capture_retry_count", manualCaptureRetryCount);
        // Read from the intent itself rather than the bundle; launchPreviewAndFinish puts it on
        // the preview intent under the same key.
        retryCount = getIntent().getIntExtra("Retry_Count", retryCount);
        showPreviewScreen = extras.getBoolean("SHOW_PREVIEW_SCREEN", showPreviewScreen);
        launchFrontCamera = extras.getBoolean("LAUNCH_FRONT_CAMERA", launchFrontCamera);
        backButtonColor = extras.getString("BACK_BUTTON_COLOR", backButtonColor);
        backButtonAlpha = extras.getFloat("BACK_BUTTON_COLOR_ALPHA", backButtonAlpha);
        instructionBackgroundColor = extras.getString("INSTRUCTION_PREVIEW_BACKGROUND_COLOR", instructionBackgroundColor);
        instructionBackgroundAlpha = extras.getFloat("INSTRUCTION_PREVIEW_BACKGROUND_COLOR_ALPHA", instructionBackgroundAlpha);
        headerTextColor = extras.getString("HEADER_TEXT_LABEL_COLOR", headerTextColor);
        headerTextAlpha = extras.getFloat("HEADER_TEXT_LABEL_ALPHA", headerTextAlpha);
        headerTextSize = extras.getString("HEADER_TEXT_LABEL_SIZE", headerTextSize);
        headerTypefaceType = extras.getString("HEADER_TYPEFACE_TYPE", headerTypefaceType);
        headerTypefaceStyle = extras.getInt("HEADER_TYPEFACE_STYLE", headerTypefaceStyle);
        previewScreenMode = extras.getString("fd_preview_screen", previewScreenMode);
        hintTextColor = extras.getString("fd_passive_text_hint_label_color", hintTextColor);
        hintTextAlpha = extras.getFloat("fd_passive_text_hint_label_color_alpha", hintTextAlpha);
        textSize = extras.getString("TEXT_LABEL_SIZE", textSize);
        typefaceType = extras.getString("TYPEFACE_TYPE", typefaceType);
        typefaceStyle = extras.getInt("TYPEFACE_STYLE", typefaceStyle);
        faceOutlineColor = extras.getString("FACE_OUTLINE_COLOR", faceOutlineColor);
        faceOutlineAlpha = extras.getFloat("FACE_OUTLINE_COLOR_ALPHA", faceOutlineAlpha);
        detectedFaceOutlineColor = extras.getString("DETECTED_FACE_OUTLINE_COLOR", detectedFaceOutlineColor);
        detectedFaceOutlineAlpha = extras.getFloat("DETECTED_FACE_OUTLINE_COLOR_ALPHA", detectedFaceOutlineAlpha);
        outsideFaceOutlineColor = extras.getString("PASSIVE_OUTSIDE_FACE_OUTLINE_COLOR", outsideFaceOutlineColor);
        outsideFaceOutlineAlpha = extras.getFloat("PASSIVE_OUTSIDE_FACE_OUTLINE_COLOR_ALPHA", outsideFaceOutlineAlpha);
        detectedOutsideFaceOutlineColor = extras.getString("DETECTED_OUTSIDE_FACE_OUTLINE_COLOR", detectedOutsideFaceOutlineColor);
        detectedOutsideFaceOutlineAlpha = extras.getFloat("DETECTED_OUTSIDE_FACE_OUTLINE_COLOR_ALPHA", detectedOutsideFaceOutlineAlpha);
        uploadEnvironment = extras.getString("fd_data_upload_environment", uploadEnvironment);
        allowBothCameras = extras.getBoolean("ALLOW_BOTH_CAMERA");
        enableCropping = extras.getBoolean("ENABLE_CROPPING");
        saturationValue = extras.getInt("SATURATION_VALUE");
        uploadFaceData = extras.getBoolean("UPLOAD_FACE_DATA");
        // doNotCapture is honoured only in debug mode, and it then forces face data upload on.
        if(ImageProcessingSDK.isEnableDebug()) {
            doNotCapture = extras.getBoolean("ENABLE_DONOTCAPTURE");
            if(doNotCapture) {
                uploadFaceData = true;
            }
        }
        enableBgr = extras.getBoolean("ENABLE_BGR");
        // These statics configure FaceProcessor and the classifier for the whole process; they are
        // set here, before onResume builds the detector.
        FaceProcessor.cropToOval = enableCropping;
        FaceProcessor.counter = saturationValue;
        FaceProcessor.recordEvents = uploadFaceData;
        TfLiteClassifier.useBgrOrder = enableBgr;
        // Thresholds arrive as whole percents, so 85 becomes 0.85. A missing or negative value
        // keeps the current static value, which may come from an earlier launch.
        int spoofThresholdExtra = extras.getInt("PASSIVE_FACEDETECTION_THRESHOLD", -1);
        if (spoofThresholdExtra >= 0)
        {
            realThreshold = spoofThresholdExtra / 100f;
        }
        int spoofDetectionThresholdExtra = extras.getInt("SPOOF_DETECTION_THRESHOLD", -1);
        if(spoofDetectionThresholdExtra >= 0){
            spoofThreshold = spoofDetectionThresholdExtra / 100f;
        }

        String cameraToggleIconString = extras.getString("FACE_TOGGLE_CAMERA_ICON", "");
        if (!SdkUtils.isBlank(cameraToggleIconString))
        {
            // Resource ids arrive as decimal text, and a non-numeric value throws
            // NumberFormatException; the same holds for the outline ids and progress delay below.
            cameraToggleIconId = Integer.parseInt(cameraToggleIconString);
        }

        String sValue = extras.getString("SHOW_CUSTOM_UI", "");
        if (!SdkUtils.isBlank(sValue)) {
            // Only the exact, case-sensitive value Y turns custom UI on; any other non-blank value
            // turns it off.
            customUi = sValue.equals("Y");
        }

        String faceOutlineImageValue = extras.getString("FACE_OUTLINE_IMG_ID", "");
        if (!SdkUtils.isBlank(faceOutlineImageValue))
        {
            outlineImageId = Integer.parseInt(faceOutlineImageValue);
        }

        String outsideFaceOutlineImageValue = extras.getString("FACE_OUTSIDE_OUTLINE_IMG_ID", "");
        if (!SdkUtils.isBlank(outsideFaceOutlineImageValue))
        {
            outsideOutlineImageId = Integer.parseInt(outsideFaceOutlineImageValue);
        }

        String imageListString = extras.getString("FACE_PROGRESS_IMAGES", "");
        if (!SdkUtils.isBlank(imageListString))
        {
            // Comma-separated ids; entries that do not parse are skipped, so 12,abc,34 gives 12
            // and 34. Spaces are not trimmed, so " 34" is skipped too.
            String[] imageList = imageListString.split(",");
            if(null != imageList && imageList.length > 0)
            {
                for(int index = 0; index < imageList.length; index++)
                {
                    try
                    {
                        int imageId = Integer.parseInt(imageList[index]);
                        progressImageIds.add(imageId);
                    }catch (Exception ex){
                        //Do nothing
                    }
                }
            }
        }

        String progressDelayString = extras.getString("FACE_PROGRESS_BAR_DELAY", "");
        if (!SdkUtils.isBlank(progressDelayString))
        {
            progressDelay = Integer.parseInt(progressDelayString);
        }

        String turnableImageString = extras.getString("FACE_TURN_ARROW_LIST", "");
        if (!SdkUtils.isBlank(turnableImageString))
        {
            String[] turnableImageList = turnableImageString.split(",");
            // Exactly four ids are needed; any other count leaves all four arrow ids at -1.
            if(turnableImageList.length == 4)
            {
                turnArrowIdOne = SdkXmlUtils.parseIntOrDefault(turnableImageList[0], -1);
                turnArrowIdTwo = SdkXmlUtils.parseIntOrDefault(turnableImageList[1], -1);
                turnArrowIdThree = SdkXmlUtils.parseIntOrDefault(turnableImageList[2], -1);
                turnArrowIdFour = SdkXmlUtils.parseIntOrDefault(turnableImageList[3], -1);

                if(turnArrowIdOne > -1)
                {
                    // The bounds-only decode reads the image size without loading pixels. The
                    // height is then scaled by screen density, so 40 at density 3 gives 120.
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(getResources(), turnArrowIdOne, options);

                    final int imageHeight = options.outHeight;
                    final int imageWidth = options.outWidth;

                    turnArrowSize = (int)dpToPx(getApplicationContext(), imageHeight);
                }
            }
        }

        // A relaunch whose retry count has already reached the limit allows manual capture from
        // the start. This check uses >=, while onCaptureFailed and onTimeout use >, so with a
        // limit of 2 a count of 2 qualifies here.
        if (manualCaptureEnabled && retryCount >= manualCaptureRetryCount) {
            captureReady = true;
        }
    }

    /**
     * Back behaves exactly like the on-screen back button, which cancels the session.
     */
    @Override
    public void onBackPressed() {
        // Override back button
        backButton.performClick();
    }

    /**
     * Builds the capture metadata. Blank arguments are left out and face_detection_method is
     * always Passive; a JSON error is only logged, and whatever was added so far is returned.
     */
    public static JSONObject buildMetaData(String exposureVal, String elapsedTime, String debugInfo) {
        JSONObject obj = new JSONObject();
        try {
            if (!SdkUtils.isBlank(exposureVal)) {
                obj.put("avgLiveness", exposureVal);
            }
            if (!SdkUtils.isBlank(elapsedTime)) {
                obj.put("operationTime", elapsedTime);
            }
            if(!SdkUtils.isBlank(debugInfo)) {
                obj.put("faceModel", debugInfo);
            }
            obj.put("face_detection_method", "Passive");
        } catch (JSONException ex) {
            Log.d("MetaData JSON", "getAdditionalDataJSON Exc : " + ex);
        }
        return obj;
    }

    /**
     * Width and height pair returned by fitSize.
     */
    private class Size2 {
        int width;
        int height;

        public Size2(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Crops the camera frame to the part shown on screen and paints the oval overlay over it in
     * the instruction color. The frame is scaled to screen width, and the gap between scaled
     * height and screen height, as a percent of the crop rect, is cut from each side of the frame.
     * For example, a 1080x2340 screen and 480x640 frame give a scaled height of 1440, leftLimit
     * -450, src 450..1530 and 29 percent, so 139 pixels go from each side, leaving 202x640.
     */
    private Bitmap cropWithOverlay(Bitmap srcBitmap) {
        Size2 newSize = fitSize(screenWidth, screenHeight, srcBitmap.getWidth(), srcBitmap.getHeight());
        int newWidth = newSize.width;
        int newHeight = newSize.height;
        int leftLimit = (int) ((newHeight - screenHeight) / 2.0);
        // Crop out the valid bit
        Rect src = new Rect(-leftLimit, 0, newWidth - leftLimit, newHeight);

        // Snapshot of ovalView as it is now, so the view must already be laid out.
        Bitmap overlayBitmap = snapshotView(ovalView);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#" + instructionBackgroundColor));
        paint.setAlpha((int) (instructionBackgroundAlpha * 255));
        // SRC_ATOP paints the instruction color over every opaque overlay pixel, keeping only the
        // overlay's alpha shape.
        paint.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + instructionBackgroundColor), PorterDuff.Mode.SRC_ATOP));
        Rect src1 = new Rect(0,0,srcBitmap.getWidth(),srcBitmap.getHeight());
        Rect src2 = new Rect(0,0,overlayBitmap.getWidth(),overlayBitmap.getHeight());

        int width = src.right;
        int height = src.bottom;
        int lft = src.left;
        int top = src.top;
        int rht = src.right;
        int btm = src.bottom;
        int srcWdh = src1.right;
        int srcHgt = src1.bottom;
        int widthPercent = (Math.abs(lft) * 100) / rht;
        int heightPercent = (Math.abs(top) * 100) / btm;
        int lft2 = (srcWdh * widthPercent) / 100;
        int top2 = (srcHgt * heightPercent) / 100;

        // Crop out the valid bit
        Bitmap out = Bitmap.createBitmap(srcBitmap,lft2,top2, srcWdh - (2 * lft2), srcHgt - (2 * top2));
        Bitmap result = out.copy(Bitmap.Config.ARGB_8888, true);
        Rect rect = new Rect(0,0,out.getWidth(),out.getHeight());
        Canvas canvas = new Canvas(result);
        // Stretches the overlay to the cropped bitmap's full size.
        canvas.drawBitmap(overlayBitmap, src2, rect, paint);
        return result;
    }

    /**
     * The bitmap matches the view's current size, so a zero-sized, unlaid-out view makes
     * createBitmap throw IllegalArgumentException. Without a background, the snapshot starts
     * white.
     */
    public static Bitmap snapshotView(View v) {
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        Drawable bgDrawable = v.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        v.draw(canvas);
        return bm;
    }

    // Scales the original size to the target width, keeping its aspect ratio
    private Size2 fitSize(int newWidth, int newHeight, int originalWidth, int originalHeight) {
        // Example: a 480x640 frame fitted to width 1080 gives a ratio of 2.25 and a size of
        // 1080x1440.
        float ratio = newWidth / (float) originalWidth;
        return new Size2((int) (originalWidth * ratio), (int) (originalHeight * ratio));
    }

    /**
     * Builds a fresh animation from progressImageIds, showing each frame for progressDelay ms (500
     * by default), and sets it on the custom outline view; with no ids nothing changes.
     */
    private void startFrameAnimation() {
        if(!progressImageIds.isEmpty()) {
            if (progressImageIds.size() > 0) {
                progressAnimation = new AnimationDrawable();
                for (int imageId : progressImageIds) {
                    progressAnimation.addFrame(getResources().getDrawable(imageId), progressDelay);
                }
                customOutlineView.setImageDrawable(progressAnimation);
                progressAnimation.start();
            }
        }
    }

    /**
     * Stops the latest animation, and does nothing if none has been built yet.
     */
    private void stopFrameAnimation() {
        if(null != progressAnimation)
        {
            progressAnimation.stop();
        }
    }

    /**
     * Multiplies by display density, so 24 at density 2.0 gives 48.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return valueInDp * metrics.density;
    }

    /**
     * Counts down once per second and logs each tick; at the end it times out only if face
     * processing never started. It does not run in doNotCapture sessions and is cancelled when
     * processing starts or on pause.
     */
    private void startInitTimer(int initTimeoutSeconds) {
        if(!doNotCapture) {
            initTimer = new CountDownTimer(initTimeoutSeconds * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    Log.d(TAG, "Timer:: init seconds remaining: " + (millisUntilFinished / 1000));
                }
                public void onFinish() {
                    Log.d(TAG, "Timer:: init done!");
                    if (!faceProcessingStarted) {
                        onTimeout();
                    }
                }
            }.start();
        }
    }

    private void cancelInitTimer() {
        if (null != initTimer) {
            initTimer.cancel();
        }
    }

    /**
     * Started at the first Running frame and times out unconditionally when it ends, so the
     * session must pass or fail within that time. sendResponse and onPause cancel it; it does not
     * run in doNotCapture sessions.
     */
    private void startFaceTimer(int resultTimeoutSeconds) {
        if(!doNotCapture) {
            faceTimer = new CountDownTimer(resultTimeoutSeconds * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    Log.d(TAG, "Timer:: face processing seconds remaining: " + (millisUntilFinished / 1000));
                }

                public void onFinish() {
                    Log.d(TAG, "Timer:: processing done!");
                    onTimeout();
                }
            }.start();
        }
    }

    private void cancelFaceTimer() {
        if (null != faceTimer) {
            faceTimer.cancel();
        }
    }

    /**
     * A white dialog shown while the model downloads. The user cannot dismiss it;
     * retryAfterModelDownload or onPause closes it.
     */
    private void showModelDownloadDialog() {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialogStyle);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        progressDialog.setMessage(modelDownloadMessage);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Posted to the UI thread so callers on any thread can use it; errors during dismissal are
     * ignored.
     */
    private void dismissProgressDialog() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (null != progressDialog && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception exc) {

                }
            }
        });
    }

    /**
     * Each hint uses the SDK's label for its key when that label is non-blank, and the bundled
     * string resource otherwise.
     */
    private void loadLabels() {
        tooMuchLightMessage = (!SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("fd_too_much_ligth_error"))) ? ImageProcessingSDK.getLabelForKey("fd_too_much_ligth_error") : getString(R.string.fd_too_much_ligth_error);
        lookStraightMessage = (!SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("fd_look_straight_msg"))) ? ImageProcessingSDK.getLabelForKey("fd_look_straight_msg") : getString(R.string.fd_look_straight_msg);
        modelDownloadMessage = (!SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("fd_face_model_downloading"))) ? ImageProcessingSDK.getLabelForKey("fd_face_model_downloading") : getString(R.string.fd_face_model_downloading);
        frameFaceInsideMessage = (!SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("fd_frame_face_inside"))) ? ImageProcessingSDK.getLabelForKey("fd_frame_face_inside") : getString(R.string.fd_frame_face_inside);
        tooDarkMessage = (!SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("fd_too_dark_error"))) ? ImageProcessingSDK.getLabelForKey("fd_too_dark_error") : getString(R.string.fd_too_dark_error);
        successMessage = (!SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("face_capture_success_msg"))) ? ImageProcessingSDK.getLabelForKey("face_capture_success_msg") : getString(R.string.face_capture_success_msg);
        moveCloserMessage = (!SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("move_face_closer"))) ? ImageProcessingSDK.getLabelForKey("move_face_closer") : getString(R.string.move_face_closer);
        moveAwayMessage = (!SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("move_face_away"))) ? ImageProcessingSDK.getLabelForKey("move_face_away") : getString(R.string.move_face_away);
        headUpMessage = (!SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("move_head_up"))) ? ImageProcessingSDK.getLabelForKey("move_head_up") : getString(R.string.move_head_up);
        headDownMessage = (!SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("move_head_down"))) ? ImageProcessingSDK.getLabelForKey("move_head_down") : getString(R.string.move_head_down);
    }

    /**
     * Recycles and nulls the three shared result bitmaps, skipping any that are null or already
     * recycled. The thumbnail and copy are often the same bitmap, and the isRecycled check keeps
     * it from being recycled twice.
     */
    private void recycleBitmaps() {
        if(null != FaceDetectionActivity.resultFaceImage && !FaceDetectionActivity.resultFaceImage.isRecycled()){
            FaceDetectionActivity.resultFaceImage.recycle();
            FaceDetectionActivity.resultFaceImage = null;
        }
        if(null != FaceDetectionActivity.resultFaceCopy && !FaceDetectionActivity.resultFaceCopy.isRecycled()){
            FaceDetectionActivity.resultFaceCopy.recycle();
            FaceDetectionActivity.resultFaceCopy = null;
        }
        if(null != FaceDetectionActivity.resultThumbnail && !FaceDetectionActivity.resultThumbnail.isRecycled()){
            FaceDetectionActivity.resultThumbnail.recycle();
            FaceDetectionActivity.resultThumbnail = null;
        }
    }

}
