/*
 * Runs a portrait camera screen that watches each preview frame with OpenCV for a document lined
 * up with a rectangle projected at a slant, then hands the captured image on to a preview or
 * snippet screen. onCreate reads every setting from the intent bundle, builds the views and lays
 * out the overlay. onResume gets camera permission, and startCaptureLoop then starts a
 * DocumentCaptureThread and a Fotoapparat camera. That camera's PreviewFrameProcessor scores
 * light, focus and glare and checks the four detected corners; on a match, onFrame turns the
 * region of interest into a bitmap and calls openPreview. A delayed capture button gives a manual
 * path, and the exit button reports IMAGE_NOT_CAPTURED through sendFailureResult.
 */
package com.fenmevia.imageprocessing.slantimagecapture;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenmevia.acquisitionapp.views.OverlayView;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.core.Logger2;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.client.AutoImageCaptureListener;
import com.fenmevia.client.BankStatementResultListener;
import com.fenmevia.client.BirthCertificateResultListener;
import com.fenmevia.client.GenericDocumentResultListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.ProofOfAddressResultListener;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.SnippetCaptureResultListener;
import com.fenmevia.helpers.CameraUtils;
import com.fenmevia.helpers.FontUtils;
import com.fenmevia.helpers.LocaleHelper;
import com.fenmevia.helpers.PreferenceUtils;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.DocumentCaptureThread;
import com.fenmevia.imageprocessing.FrameBuffer;
import com.fenmevia.imageprocessing.ImageFrame;
import com.fenmevia.imageprocessing.ImagePreviewActivity;
import com.fenmevia.imageprocessing.FormData;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.SkipImageProcessingActivity;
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
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Implements DocumentCaptureThread.FrameCallback, so onDocumentFound, onFrame and the glare, focus
 * and quality callbacks all report here. PreviewFrameProcessor.process also calls onDocumentFound
 * and onFrame from the camera's frame thread, which is why view changes are posted with
 * runOnUiThread.
 */
public class SlantedIdCapturePortraitActivity extends AppCompatActivity implements DocumentCaptureThread.FrameCallback {


    private static final String TAG = "SKIP_FOTO_PORTRAIT";
    /**
     * Overwritten in onCreate from minLightThresholdKey; 60 applies only when the bundle lacks the
     * key.
     */
    private int brightnessThreshold = 60;
    /**
     * edgeTolerance, cornerTolerance and lineThickness are read from the bundle's min-focus,
     * max-focus and glare-percent keys. Here they are only passed to the DocumentCaptureThread
     * constructor.
     */
    private int edgeTolerance = 15;
    private int cornerTolerance = 25;
    private int lineThickness = 5;
    /**
     * When true, each bitmap passed to openPreview is first turned 90 degrees. croppedMat is cut
     * before the frame is rotated to portrait, so it keeps the camera's own orientation.
     */
    private boolean rotateImage = true;
    /**
     * Output size for the manual photo path, copied into template.matchCount (width) and
     * template.totalCount (height). The process method declares locals with the same names for the
     * slant template, and those locals do not touch these fields.
     */
    private int templateWidth = 1170;
    private int templateHeight = 830;
    /**
     * Delay before the manual capture button appears. initViews schedules it as
     * captureDelaySeconds * 1000 ms, so 30 gives 30000 ms.
     */
    private int captureDelaySeconds = 30;
    /**
     * When true, no delay timer is started, and every frame shows the capture button and returns
     * before any scoring or edge check.
     */
    private boolean skipDetection = false;
    /**
     * Colours are six hex digits with no '#'. initViews adds the '#' before Color.parseColor, and
     * a value that fails to parse leaves its colour at 0.
     */
    private String idOutlineColor = "FFAD36";
    private String detectedIdOutlineColor = "6EB24C";
    private String idOutsideOutlineColor = "487D95";
    private String detectedIdOutsideOutlineColor = "487D95";
    private String backButtonColor = "487D95";
    private String textLabelColor = "FFFFFF";
    private String headerTextLabelColor = "FFFFFF";
    private String headerTextLabelSize = "";
    private String textLabelSize = "";
    /**
     * Alphas run from 0.0 to 1.0 and are turned into paint alpha as (int)(alpha * 255), so 0.5
     * gives 127.
     */
    private float idOutlineAlpha = 1.0f;
    private float detectedIdOutlineAlpha = 1.0f;
    private float idOutsideOutlineAlpha = 1.0f;
    private float detectedIdOutsideOutlineAlpha = 1.0f;
    private float backButtonAlpha = 1.0f;
    private float textLabelAlpha = 1.0f;
    private float headerTextLabelAlpha = 1.0f;
    /**
     * Filled by loadLabels from SDK labels, with string resources as the fallback; used by the
     * debug line, the hints and the title.
     */
    private String lightLabel;
    private String focusLabel;
    private String glareLabel;
    private String alignLabel;
    private String tooDarkLabel;
    private String outOfFocusLabel;
    private String tooMuchGlareLabel;
    private String titleLabel;
    /**
     * Rebuilt on every frame in process, in coordinates of the cropped frame (croppedMat). It can
     * still be null when startCaptureLoop first hands it to the capture thread;
     * captureThread.setRegion sends each new value later.
     */
    private org.opencv.core.Rect roiRect;
    /**
     * Overlay rectangle in screen pixels, set on the UI thread by applyTemplateLayout.
     */
    private Rect displayRect;
    /**
     * Display size from DisplayMetrics. It is used for the overlay layout and is also given to the
     * capture thread as its frame size.
     */
    private int screenWidth;
    private int screenHeight;
    private float layoutScale;

    private Fotoapparat camera;
    private CameraView cameraView;
    private ImageView previewImage;
    private OverlayView overlayView;
    private ImageButton resizeButton;
    private TextView hintView;
    private TextView titleView;
    private ImageView titleImageView;
    private ImageButton captureButton;
    private TextView debugView;
    /**
     * Parsed from detectedIdOutsideOutlineColor in initViews and painted by onDocumentFound(true)
     * once a match is found.
     */
    private int detectedOutsideColor = 0;
    /**
     * Shared with captureThread; onPause clears it after the camera stops.
     */
    private FrameBuffer frameBuffer = new FrameBuffer();
    private DocumentCaptureThread captureThread = null;
    /**
     * Its matchCount holds the template width and totalCount the height, as the createScaledBitmap
     * call in the photo path shows.
     */
    private SessionState template;
    private ProgressDialog progressDialog;
    /**
     * Rebuilt right before each openPreview call, with "N" for a manual capture and "Y" for an
     * automatic one, then sent as IMAGE_CONFIG_DATA.
     */
    private JSONObject imageConfig = new JSONObject();
    private String imageType;
    /**
     * Passed unchanged to the next activity under the same SKIP_IMAGE_PROCESSING_BUNDLE key.
     */
    private Bundle skipBundle;
    /**
     * Holds the value returned by SdkXmlUtils.getScreenDiagonalInches. computeFittedRect compares
     * it with 6.0.
     */
    private double deviceMemoryGb;
    private String typefaceType="DEFAULT";
    private String headerTypefaceType="DEFAULT";
    private int typefaceStyle = Typeface.NORMAL;
    private int headerTypefaceStyle = Typeface.NORMAL;
    /**
     * Overlay stroke width: 20 when idCaptureBorder is "Thick" (case ignored), 10 otherwise.
     */
    private float borderWidth;
    private String idCaptureBorder = "Thick";

    private Mat workMat;
    private Mat backupMat;
    /**
     * Computed once from the first frame's size and reused for every later frame, so it assumes
     * the preview size does not change.
     */
    private Rect cropRect;
    /**
     * Clone of the newest cropped preview frame, replaced on each frame. The capture button reads
     * it on the UI thread for its fast path.
     */
    private Mat croppedMat;
    private float scaleFactor = 1.0f;
    private Vector<Mat> matList = new Vector<Mat>();
    private boolean isProcessing = false;
    private Timer timer;
    /**
     * Set once a success or failure result goes out, so process drops every later frame. onFrame
     * sets it back to false if turning the capture into a bitmap fails.
     */
    private boolean resultSent = false;
    private int frameCount = 0;
    private int frameIndex = 0;
    private String[] excludedModels = {"SM-T355Y", "KOB-L09"};

    /**
     * Stored under the ID_CAPTURE_OUTLINE_SIZE preference. In this class it only picks the resize
     * button's icon, and that button is hidden in initViews.
     */
    private boolean outlineExpanded = true;


    /**
     * Replaced and released on each frame, and rotated to portrait when it arrives as landscape;
     * the overlay size and the edge detector use it.
     */
    private Mat frameMat;
    /**
     * Empty until the first analysed frame, which projects it once. The check in process then
     * reuses it until onPause releases it and startCaptureLoop makes a new empty one.
     */
    private MatOfPoint2f templateContour;
    /**
     * Overwritten in onCreate as edgeThreshold / 100, so 70 gives 0.7. An edge score counts as
     * good only when it is strictly above this.
     */
    double matchThreshold = .7;
    /**
     * Angle handed to projectRectangle when the slanted template outline is built.
     */
    private double slantAngle=35.0;
    /**
     * Passed to the EdgeDetector constructor on each frame.
     */
    private double sampleRatio = .25;
    /**
     * The template width is widthRatio of the portrait frame's columns and its height is that
     * width / aspectRatio. For 720 columns: round(576.0) = 576 and round(320.0) = 320.
     */
    private double widthRatio = .80;
    private double aspectRatio = 1.8;
    /**
     * The edge search window is the template width times 5/64; for a 576-pixel template, (int)45.0
     * = 45 pixels.
     */
    double edgeRatio = 5.0 / 64.0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the locale on the base context before setContentView, so strings inflated
        // afterwards use the SDK language.
        super.onCreate(savedInstanceState);

        LocaleHelper.setLocale(getBaseContext(), ImageProcessingSDK.getLanguage());
        // Keeps the display awake and full screen while the user lines up the document.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.skip_image_processing_portrait_layout);

        ActionBar actionBar = getSupportActionBar();
        // Needs a theme that supplies a support action bar; getSupportActionBar returns null
        // otherwise, and this call would throw.
        actionBar.hide();

        deviceMemoryGb = SdkXmlUtils.getScreenDiagonalInches(this);
        // Starts the SDK timer; each imageConfig built later records getElapsedMillis, so capture
        // time counts from here.
        SdkXmlUtils.startTimer();


        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Passed to applyTemplateLayout as its scale argument.
        layoutScale = 0.6f;

        // The bundle is required; if the intent lacks it, reading imageType on the next line
        // throws a NullPointerException.
        skipBundle = getIntent().getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE");

        imageType = skipBundle.getString(SdkConfig.processedImageTypesKey);
        // Each read falls back to the default shown when the key is missing, so a partial bundle
        // still gives a working screen.
        templateWidth = skipBundle.getInt(SdkConfig.highResImgHeightKey, 1170);
        templateHeight = skipBundle.getInt(SdkConfig.highResImgWidthKey, 830);
        skipDetection = skipBundle.getBoolean(SdkConfig.captureImageEnableKey, false);
        captureDelaySeconds = skipBundle.getInt(SdkConfig.captureBtnEnableTimingKey, 30);
        brightnessThreshold = skipBundle.getInt(SdkConfig.minLightThresholdKey, 60);
        edgeTolerance = skipBundle.getInt(SdkConfig.minFocusThresholdKey, 15);
        cornerTolerance = skipBundle.getInt(SdkConfig.maxFocusThresholdKey, 25);
        lineThickness = skipBundle.getInt(SdkConfig.glarePercentThresholdKey, 5);
        // The bundle gives the edge threshold as a whole percentage; it is turned into the
        // fraction that edge scores are compared with.
        int edgeThreshold = skipBundle.getInt(SdkConfig.edgeThresholdKey, 70);
        matchThreshold = edgeThreshold / 100.0;

        rotateImage = skipBundle.getBoolean(SdkConfig.capturePortraitKey, true);
        // Each getString or getFloat falls back to the field's own starting value, so the trailing
        // comments show what applies when a key is absent.
        idOutlineColor = skipBundle.getString("ID_OUTLINE_COLOR", idOutlineColor);
        idOutlineAlpha = skipBundle.getFloat("ID_OUTLINE_ALPHA", idOutlineAlpha);//1.0
        detectedIdOutlineColor = skipBundle.getString("DETECTED_ID_OUTLINE_COLOR", detectedIdOutlineColor);//6EB24C
        detectedIdOutlineAlpha = skipBundle.getFloat("DETECTED_ID_OUTLINE_ALPHA", detectedIdOutlineAlpha);//1.0
        idOutsideOutlineColor = skipBundle.getString("ID_OUTSIDE_OUTLINE_COLOR", idOutsideOutlineColor);//487D95
        idOutsideOutlineAlpha = skipBundle.getFloat("ID_OUTSIDE_OUTLINE_ALPHA", idOutsideOutlineAlpha);//1.0
        detectedIdOutsideOutlineColor = skipBundle.getString("DETECTED_ID_OUTSIDE_OUTLINE_COLOR", detectedIdOutsideOutlineColor);//487D95
        detectedIdOutsideOutlineAlpha = skipBundle.getFloat("DETECTED_ID_OUTSIDE_OUTLINE_ALPHA", detectedIdOutsideOutlineAlpha);//1.0

        typefaceType = skipBundle.getString("TYPEFACE_TYPE", typefaceType);//DEFAULT
        typefaceStyle = skipBundle.getInt("TYPEFACE_STYLE", typefaceStyle);//0

        backButtonColor = skipBundle.getString("BACK_BUTTON_COLOR", backButtonColor);//487D95
        backButtonAlpha = skipBundle.getFloat("BACK_BUTTON_COLOR_ALPHA", backButtonAlpha);//1.0
        textLabelColor = skipBundle.getString("TEXT_LABEL_COLOR", textLabelColor);//FFFFFF
        textLabelAlpha = skipBundle.getFloat("TEXT_LABEL_ALPHA", textLabelAlpha);//1.0
        headerTextLabelColor = skipBundle.getString("HEADER_TEXT_LABEL_COLOR", headerTextLabelColor);//FFFFFF
        headerTextLabelAlpha = skipBundle.getFloat("HEADER_TEXT_LABEL_ALPHA", headerTextLabelAlpha);//1.0

        // Blank sizes leave the layout's text size; initViews parses a non-blank value with
        // Float.valueOf.
        headerTextLabelSize = skipBundle.getString("HEADER_TEXT_LABEL_SIZE", headerTextLabelSize);
        textLabelSize = skipBundle.getString("TEXT_LABEL_SIZE", textLabelSize);

        headerTypefaceType = skipBundle.getString("HEADER_TYPEFACE_TYPE", headerTypefaceType);//DEFAULT
        headerTypefaceStyle = skipBundle.getInt("HEADER_TYPEFACE_STYLE", headerTypefaceStyle);//0

        idCaptureBorder = skipBundle.getString("ID_CAPTURE_BORDER", idCaptureBorder);//THICK


        // Copies the bundle's output size into the SessionState that computeFittedRect and the
        // overlay read.
        template = new SessionState();
        template.totalCount = templateHeight;
        template.matchCount = templateWidth;

        // The static bitmap from an earlier capture is recycled here so that old image's memory is
        // freed before a new capture fills the field.
        if ((SkipImageProcessingActivity.capturedBitmap != null) && (!SkipImageProcessingActivity.capturedBitmap.isRecycled())) {
            SkipImageProcessingActivity.capturedBitmap.recycle();
        }

        // Order matters: loadLabels needs imageType (already read) and must fill titleLabel before
        // initViews uses it, and initViews must create hintView and overlayView before
        // applyTemplateLayout posts work that touches them.
        loadLabels();


        initViews();


        // Lays out the overlay from the screen size, not the camera frame size, since the camera
        // has not started yet.
        applyTemplateLayout(screenWidth, screenHeight, template, layoutScale);


    }

    @Override
    protected void onResume() {
        super.onResume();


        // Checked on every resume, so revoking the permission while away triggers a new request.
        // Request code 0 is the one onRequestPermissionsResult handles.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Request the permission. The result will be received in onRequestPermissionResult().
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        } else {
            // Permission is already granted, so the thread and the camera start at once.
            startCaptureLoop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0, sent from onResume, is handled; any other code is ignored.
        switch (requestCode) {
            case 0: {
                // An empty result array, as when the request is interrupted, does nothing: no
                // camera starts and no result is sent.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startCaptureLoop();
                    } else {
                        // The request was denied. Disabling functionality that depends on this permission.
                        sendFailureResult(ResponseStatusCode.PERMISSION_NOT_GRANTED);
                    }
                }
                return;
            }
        }
    }

    /**
     * Creates and starts the capture thread, then, if a back camera exists and OpenCV loads,
     * allocates the working Mats and builds the camera before starting it. onResume calls it each
     * time while permission is held, and onPause undoes it.
     */
    private void startCaptureLoop() {

        // roiRect is null on the first start, before any frame exists; process updates it each
        // frame through setRegion.
        captureThread = new DocumentCaptureThread(
                frameBuffer,
                this,
                roiRect,
                edgeTolerance,
                cornerTolerance,
                lineThickness,
                false,
                null,
                0,
                false,
                false,
                0,
                false,
                false
        );

        // Runs the analysis thread at top priority so it keeps pace with the preview.
        captureThread.setPriority(Thread.MAX_PRIORITY);
        captureThread.start();
        // The thread gets the screen size and the rotated flag as its frame settings, not the
        // camera's native frame size.
        captureThread.frameHeight = screenHeight;
        captureThread.frameWidth = screenWidth;
        captureThread.rotated = true;

        try {
            // findBackCameraId returns -1 when there is no back camera; then only a toast is shown
            // and no camera is built.
            if (CameraUtils.findBackCameraId() > -1) {

                // OpenCV must load before any Mat is made. If initDebug fails, nothing is
                // allocated, no camera is built here, and camera keeps whatever value it already
                // had.
                if (!OpenCVLoader.initDebug()) {
                } else {
                    workMat = new Mat();
                    croppedMat = new Mat();
                    frameMat = new Mat();
                    templateContour = new MatOfPoint2f();
                    // Builds the Fotoapparat instance; it is started below.
                    bindCamera();
                }
            } else {
                Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
            }

            // camera stays null if no back camera was found or OpenCV never loaded, so the start
            // is skipped.
            if (null != camera) {
                camera.start();
            }

        } catch (Throwable e) {
            Logger2.logError(TAG, "SkipImageProcessingFotoapparat.onResume exc : " + e);
            Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();

        }

    }

    @Override
    protected void onPause() {
        // The camera is stopped first so no new frames reach the processor while its Mats are
        // released below.
        super.onPause();
        try {
            if (null != camera) {
                camera.stop();
            }
            // Frees the native memory of every working Mat; startCaptureLoop allocates fresh ones
            // on the next resume.
            ImageUtils.releaseMat(workMat);
            ImageUtils.releaseMat(backupMat);
            ImageUtils.releaseMats(matList);
            ImageUtils.releaseMat(croppedMat);
            ImageUtils.releaseMat(frameMat);
            ImageUtils.releaseMat(templateContour);

            frameBuffer.clear();

            // Clears the thread's running flag and then blocks on join until its loop ends, so no
            // thread from this session overlaps the next resume.
            captureThread.running.set(false);
            captureThread.join();
            // Asks for a garbage collection once the camera's Mats and frames have been let go.
            SdkXmlUtils.forceGarbageCollection();
        } catch (Throwable e) {
            Logger2.logError(TAG, "SkipImageProcessingFotoapparat.onPause exc : " + e);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending timer so showCaptureButton does not fire for a destroyed activity.
        if (timer != null) {
            timer.cancel();
        }
    }




    /**
     * Leaving it empty turns off the back key; the exit button, which reports IMAGE_NOT_CAPTURED,
     * is the way out.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Finds the views, places the title, title image and hint in the header, centre or bottom slot
     * chosen by the SDK alignment settings, and wires the exit, resize and capture buttons. It
     * then starts the delay timer and applies the configured colours, alphas, fonts and visibility
     * to the overlay and labels.
     */
    private void initViews() {

        cameraView = (CameraView) findViewById(R.id.camera_view);
        previewImage = (ImageView) findViewById(R.id.camera_preview_image);
        overlayView = (OverlayView) findViewById(R.id.overlay_view);
        // Corner markers and the resize button are hidden on this slanted-capture screen.
        overlayView.hideCorners = true;
        ImageButton exitImageButton = (ImageButton) findViewById(R.id.exit_img_button);
        resizeButton = (ImageButton) findViewById(R.id.resize_outline_window_button);
        resizeButton.setVisibility(View.GONE);
        captureButton = (ImageButton) findViewById(R.id.capture_btn);
        TextView headerText1 = (TextView) findViewById(R.id.header_textview_1);
        TextView headerText2 = (TextView) findViewById(R.id.header_textview_2);
        ImageView headerTitleImage = (ImageView) findViewById(R.id.page_title_image_header);
        TextView centerText1 = (TextView) findViewById(R.id.center_textview_1);

        TextView centerText2 = (TextView) findViewById(R.id.center_textview_2);
        ImageView centerTitleImage = (ImageView) findViewById(R.id.page_title_image_center);
        TextView bottomText1 = (TextView) findViewById(R.id.bottom_textview_1);
        TextView bottomText2 = (TextView) findViewById(R.id.bottom_textview_2);
        ImageView bottomTitleImage = (ImageView) findViewById(R.id.page_title_image_bottom);
        debugView = (TextView) findViewById(R.id.bottom_portrait_textview3);

        // A transparent, non-cancelable spinner shown while the manual photo path runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);


        // The three checks are separate ifs. The alignment must be Top, Center or Bottom (case
        // ignored) for titleImageView to be set before its visibility is changed at the end of
        // this method.
        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Top")) {
            titleImageView = headerTitleImage;
            if (null != ImageProcessingSDK.getTitleImageCaptureBitmap()) {
                titleImageView.setImageBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap());
            }
        }
        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Center")) {
            titleImageView = centerTitleImage;
            if (null != ImageProcessingSDK.getTitleImageCaptureBitmap()) {
                titleImageView.setImageBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap());
            }
        }
        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Bottom")) {
            titleImageView = bottomTitleImage;
            if (null != ImageProcessingSDK.getTitleImageCaptureBitmap()) {
                titleImageView.setImageBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap());
            }
        }

        // Likewise, titleView stays null unless idTitleAlignment is one of the three values, and
        // the next lines dereference it.
        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Top")) {
            titleView = headerText1;
        }
        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Center")) {
            titleView = centerText1;
        }
        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Bottom")) {
            titleView = bottomText1;
        }

        Typeface headerTypeface = FontUtils.getTypeface(headerTypefaceType);
        titleView.setTypeface(headerTypeface, headerTypefaceStyle);
        // setTextSize(float) takes scaled pixels; a size string that is not a number throws
        // NumberFormatException, which nothing here catches.
        if (!SdkUtils.isBlank(headerTextLabelSize)) {
            titleView.setTextSize(Float.valueOf(headerTextLabelSize));
        }
        // The hint goes into the second text view of the chosen slot, so the title and hint can
        // share a slot.
        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Top")) {
            hintView = headerText2;
        }
        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Center")) {
            hintView = centerText2;
        }
        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Bottom")) {
            hintView = bottomText2;
        }

      Typeface typeface=FontUtils.getTypeface(typefaceType);
        hintView.setTypeface(typeface,typefaceStyle);
        if (!SdkUtils.isBlank(textLabelSize)) {
            hintView.setTextSize(Float.valueOf(textLabelSize));
        }

        // The light/focus/glare line is visible only when SDK debug is on.
        if (!ImageProcessingSDK.isEnableDebug()) {
            debugView.setVisibility(View.GONE);
        }


        // Leaving by the exit button is reported as a failed capture, and the activity finishes.
        exitImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFailureResult(ResponseStatusCode.IMAGE_NOT_CAPTURED);
            }
        });

        // Restores the outline size choice saved from an earlier session; it defaults to expanded.
        outlineExpanded = PreferenceUtils.getBooleanPreference(this, "ID_CAPTURE_OUTLINE_SIZE", outlineExpanded);

        resizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips and saves the choice at once, so the next session starts with the same
                // icon.
                outlineExpanded = !outlineExpanded;
                PreferenceUtils.putBooleanPreference(
                        SlantedIdCapturePortraitActivity.this,
                        "ID_CAPTURE_OUTLINE_SIZE",
                        outlineExpanded);
                updateOutlineIcon();
            }
        });

        // Manual capture has two paths: it cuts the region of interest from the newest preview
        // crop, or, if there is none, takes a full photo and crops it to the overlay rectangle.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                try {
                    boolean useCamera = true;
                    try {
                        // Fast path: the latest preview crop is already in memory, so no new photo
                        // is needed.
                        if (!croppedMat.empty()) {
                            // submat shares memory with croppedMat, which process replaces on the
                            // next frame, so it is turned into a bitmap right away.
                            Mat clone = croppedMat.submat(roiRect);
                            Bitmap bitmap = ImageUtils.matToBitmap(clone);

                            if (rotateImage) {
                                bitmap = com.fenmevia.helpers.ImageUtils.rotateBitmap(bitmap, 90);
                            }
                            // "N" marks a manual capture; the three nulls leave out the
                            // automatic-capture details.
                            imageConfig = ImagePreviewActivity.buildAdditionalDataJson(null, null, null, "N", String.valueOf(SdkXmlUtils.getElapsedMillis()));
                            openPreview(bitmap);
                            // A bitmap was produced, so the photo fallback below is skipped.
                            useCamera = false;
                        }
                    } catch (CvException e) {
                        Logger2.logDebug(TAG, "captureButton exc: " + e);
                    }

                    // no usable preview frame: take a full photo instead
                    if (useCamera) {
                        // The spinner stays up until the asynchronous bitmap callback runs.
                        showProgress();
                        PhotoResult photoResult = camera.takePicture();
                        // Stops the preview after the shot, so no more frames come in. If the
                        // photo fails, the camera stays stopped until the next resume.
                        camera.stop();

                        // whenDone receives the decoded photo in a callback; the rest of the
                        // manual path runs there.
                        photoResult.toBitmap()
                                .whenDone(new WhenDoneListener<BitmapPhoto>() {
                                    @Override
                                    public void whenDone(BitmapPhoto bitmapPhoto) {

                                        // A missing photo or bitmap shows the unable-to-capture
                                        // toast instead of opening the preview.
                                        if (bitmapPhoto != null && bitmapPhoto.bitmap != null) {

                                            Bitmap bitmap = bitmapPhoto.bitmap;

                                            // Encodes to base64 with the size limit
                                            // ImageUtils.maxLevel and decodes it back, so the crop
                                            // below works on the reduced image.
                                            Bitmap croppedCapture = ImageUtils.base64ToBitmap(ImageUtils.bitmapToBase64Limited(SlantedIdCapturePortraitActivity.this, bitmap, ImageUtils.maxLevel));
                                            if (rotateImage) {
                                                croppedCapture = com.fenmevia.helpers.ImageUtils.rotateBitmap(croppedCapture, 90);
                                            }
                                            // Uses the same fitting as the on-screen overlay, now
                                            // on the photo's size, so the crop covers the matching
                                            // part of the picture. For a 3000×4000 photo, the
                                            // width fit gives 2790 pixels wide, centred with a
                                            // 105-pixel margin on each side.
                                            Rect displayRect = computeOverlayRect(croppedCapture.getWidth(), croppedCapture.getHeight(), template);
                                            croppedCapture = Bitmap.createBitmap(croppedCapture, (int) displayRect.x, (int) displayRect.y,
                                                    (int) displayRect.width,
                                                    (int) displayRect.height
                                            );

                                            // Scales to the configured output size, matchCount
                                            // wide and totalCount tall; the defaults give
                                            // 1170×830.
                                            croppedCapture = Bitmap.createScaledBitmap(croppedCapture, (int) template.matchCount, (int) template.totalCount, true);
                                            imageConfig = ImagePreviewActivity.buildAdditionalDataJson(null, null, null, "N", String.valueOf(SdkXmlUtils.getElapsedMillis()));
                                            openPreview(croppedCapture);
                                            hideProgress();

                                        } else {
                                            hideProgress();
                                            Toast.makeText(SlantedIdCapturePortraitActivity.this, R.string.unable_to_capture_image, Toast.LENGTH_LONG).show();

                                        }
                                        hideProgress();

                                    }
                                });
                    }
                } catch (Exception e) {
                    // Any other failure, including a null pointer before the first frame, only
                    // logs and shows the unable-to-capture toast.
                    Log.d(TAG, "" + e);
                    Toast.makeText(SlantedIdCapturePortraitActivity.this, getString(R.string.unable_to_capture_image), Toast.LENGTH_LONG).show();
                }

           }
        });

        // With detection on, the manual button appears only after the delay; with it off, process
        // shows the button on every frame instead.
        if (!skipDetection) {
            try {
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        showCaptureButton();
                    }
                };


                timer = new Timer();
                // Timer runs the task on its own thread, so showCaptureButton posts the view
                // change to the UI thread.
                timer.schedule(timerTask, captureDelaySeconds * 1000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }


        }

        // Shows the missing-back-camera toast as soon as the screen is built, before any
        // permission request.
        if (CameraUtils.findBackCameraId() > -1) {
            if (!OpenCVLoader.initDebug()) {
            } else {
            }
        } else {
            Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
        }

        // Each colour starts at 0 (transparent black) and keeps that value when its string is
        // blank or fails to parse.
        int idOutlineIntColor = 0;
        int detectedIdOutlineIntColor = 0;
        int idOutsideOutlineIntColor = 0;
        int backButtonIntColor = 0;
        int textLabelIntColor = 0;
        int headerTextLabelIntColor = 0;

        // Each colour is parsed in its own try, so one bad value leaves the others intact;
        // "FFAD36" becomes "#FFAD36", a fully opaque colour.
        try {
            if (!SdkUtils.isBlank(idOutlineColor)) {
                idOutlineIntColor = Color.parseColor("#" + idOutlineColor);
            }
        } catch (Exception ex) {
            Logger2.logDebug(TAG, "Unable to parse face_outline_color " + ex);
        }
        try {
            if (!SdkUtils.isBlank(detectedIdOutlineColor)) {
                detectedIdOutlineIntColor = Color.parseColor("#" + detectedIdOutlineColor);

            }
        } catch (Exception ex) {
            Logger2.logDebug(TAG, "Unable to parse detected_id_outline_color " + ex);
        }
        try {
            if (!SdkUtils.isBlank(idOutsideOutlineColor)) {
                idOutsideOutlineIntColor = Color.parseColor("#" + idOutsideOutlineColor);
            }
        } catch (Exception ex) {
            Logger2.logDebug(TAG, "Unable to parse id_outside_outline_color " + ex);
        }
        try {
            if (!SdkUtils.isBlank(detectedIdOutsideOutlineColor)) {
                detectedOutsideColor = Color.parseColor("#" + detectedIdOutsideOutlineColor);
            }
        } catch (Exception ex) {
            Logger2.logDebug(TAG, "Unable to parse id_outside_outline_color " + ex);
        }

        try {
            if (!SdkUtils.isBlank(backButtonColor)) {
                backButtonIntColor = Color.parseColor("#" + backButtonColor);
            }
        } catch (Exception ex) {
            Logger2.logDebug(TAG, "Unable to parse back_button_color " + ex);
        }
        try {
            if (!SdkUtils.isBlank(textLabelColor)) {
                textLabelIntColor = Color.parseColor("#" + textLabelColor);
            }
        } catch (Exception ex) {
            Logger2.logDebug(TAG, "Unable to parse text_label_color " + ex);
        }
        try {
            if (!SdkUtils.isBlank(headerTextLabelColor)) {
                headerTextLabelIntColor = Color.parseColor("#" + headerTextLabelColor);
            }
        } catch (Exception ex) {
            Logger2.logDebug(TAG, "Unable to parse text_label_color " + ex);
        }
        try {
            // Any value other than "Thick", case ignored, gives the thinner 10-pixel border.
            if (idCaptureBorder.equalsIgnoreCase("Thick")) {
                borderWidth = 20.0f;
            } else {
                borderWidth = 10.0f;
            }
        } catch (Exception ex) {
            Logger2.logDebug(TAG, "Unable to get Border Type " + ex);
        }

        // Alpha is set after each setColor because Paint.setColor also replaces the alpha with the
        // colour's own, which would undo a configured alpha set first.
        overlayView.cornerPaint.setColor(idOutlineIntColor);
        overlayView.cornerPaint.setAlpha((int) (idOutlineAlpha * 255));
        overlayView.cornerPaintAlt.setColor(detectedIdOutlineIntColor);
        overlayView.cornerPaintAlt.setAlpha((int) (detectedIdOutlineAlpha * 255));
        overlayView.backgroundPaint.setColor(idOutsideOutlineIntColor);
        overlayView.backgroundPaint.setAlpha((int) (idOutsideOutlineAlpha * 255));
        // The dimmed mask outside the outline is turned off; the background paint set above still
        // applies.
        overlayView.drawDimMask = false;
        overlayView.strokeWidth = borderWidth;
        exitImageButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        exitImageButton.setColorFilter(backButtonIntColor);
        exitImageButton.setAlpha(backButtonAlpha);
        updateOutlineIcon();
        resizeButton.setColorFilter(idOutlineIntColor);
        resizeButton.setAlpha(idOutlineAlpha);
        // titleLabel was filled by loadLabels, which onCreate calls before initViews.
        titleView.setText(titleLabel);
        titleView.setTextColor(headerTextLabelIntColor);
        titleView.setAlpha(headerTextLabelAlpha);
        hintView.setTextColor(textLabelIntColor);
        hintView.setAlpha(textLabelAlpha);

        // SDK flags hide the title, hint or title image; otherwise each is made visible
        // explicitly.
        if (ImageProcessingSDK.hideIdCaptureTitle) {
            titleView.setVisibility(View.GONE);

        } else {
            titleView.setVisibility(View.VISIBLE);
        }

        if (ImageProcessingSDK.hideIdCaptureHintMsg) {
            hintView.setVisibility(View.GONE);

        } else {
            hintView.setVisibility(View.VISIBLE);
        }

        if (ImageProcessingSDK.hideIdCaptureTitleImg) {
            titleImageView.setVisibility(View.GONE);

        } else {
            titleImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the expand icon while the outline is expanded and the compress icon otherwise, on a
     * transparent background.
     */
    private void updateOutlineIcon() {
        if (outlineExpanded) {
            resizeButton.setBackgroundColor(Color.TRANSPARENT);
            resizeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.expand));
        } else {
            resizeButton.setBackgroundColor(Color.TRANSPARENT);
            resizeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.compress));
        }
    }

    /**
     * Keeps the built camera in the field so onResume can start it and onPause can stop it.
     */
    private void bindCamera() {
        camera = buildFotoapparat();
    }


    /**
     * Configures the back camera for the preview view and attaches PreviewFrameProcessor, so each
     * preview frame goes through the slant check.
     */
    private Fotoapparat buildFotoapparat() {
        // Photo resolution is limited to the standard aspect ratio. It uses the highest size when
        // getMemoryMegabytes exceeds 1024 and the lowest otherwise. Sensor sensitivity is highest
        // when CameraUtils.isOpen is true and lowest otherwise, and logs go to both logcat and a
        // file.
        return Fotoapparat
                .with(this)
                .into(cameraView)// view which will draw the camera preview
                .previewScaleType(ScaleType.CenterCrop) // we want the preview to fill the view
                .photoResolution(AspectRatioSelectorsKt.standardRatio(

                        SdkXmlUtils.getMemoryMegabytes() > 1024 ? ResolutionSelectorsKt.highestResolution() : ResolutionSelectorsKt.lowestResolution()

                ))
                .lensPosition(LensPositionSelectorsKt.back()) // we want back camera
                .focusMode(SelectorsKt.firstAvailable(new Function1[]{    // use the first focus mode which is supported by device
                        FocusModeSelectorsKt.continuousFocusVideo(),
                        FocusModeSelectorsKt.autoFocus(),        // in case if continuous focus is not available on device, auto focus will be used
                        FocusModeSelectorsKt.fixed()             // if even auto focus is not available - fixed focus mode will be used
                }))
                .sensorSensitivity(CameraUtils.isOpen ? SensorSensitivitySelectorsKt.highestSensorSensitivity() : SensorSensitivitySelectorsKt.lowestSensorSensitivity())

                .frameProcessor(new PreviewFrameProcessor())
                .logger(LoggersKt.loggers(
                        LoggersKt.logcat(),
                        LoggersKt.fileLogger(this)
                ))
                .cameraErrorCallback(new CameraErrorListener() {
                    @Override
                    public void onError(CameraException e) {
                        // Camera errors are only shown as a toast; the screen stays open.
                        Toast.makeText(SlantedIdCapturePortraitActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                    }
                })
                .build();
    }

    /**
     * Handles each preview frame on Fotoapparat's processing thread. It crops the frame, rebuilds
     * the region of interest, scores light, focus and glare, then checks the four corners found
     * along the projected slanted template. A match triggers onDocumentFound and onFrame, which
     * opens the preview.
     */
    private class PreviewFrameProcessor implements FrameProcessor {

        @Override
        public void process(Frame p) {
            // Once a result has gone out, later frames are dropped so only one result is produced.
            if (resultSent) {
                return;
            }
            try {

                // The previous frame's native memory is freed before the next frame takes its
                // place.
                ImageUtils.releaseMat(frameMat);
                SdkXmlUtils.forceGarbageCollection();
                // convert frame to mat
                frameMat = com.fenmevia.imageprocessing.slantimagecapture.ImageUtils.yuvFrameToMat(p);

                // An empty frame clears the detected rectangles on the overlay and is skipped.
                if (frameMat.empty()) {
                    showDetectedRects(new Vector<Rect>(), frameMat);
                    return;
                }

                // computeDisplayRect runs only on the first frame; later frames reuse its
                // rectangle.
                if (cropRect == null) {
                    cropRect = computeDisplayRect(frameMat.width(), frameMat.height());
                }

                Mat fMat = new Mat();
                // Both submat and the croppedMat clone are taken before the rotation below, so
                // they keep the camera's orientation; rotateImage turns the output later.
                Mat submat = frameMat.submat(cropRect);
                ImageUtils.releaseMat(croppedMat);
                croppedMat = submat.clone();

                // Landscape frames are rotated to portrait; the rotation produces a new buffer for
                // frameMat, and submat keeps pointing at the unrotated data.
                if (frameMat.cols() > frameMat.rows()) {
                    Core.rotate(frameMat, frameMat, Core.ROTATE_90_CLOCKWISE);
                }

                // The overlay receives the portrait frame size to map frame coordinates onto the
                // screen.
                overlayView.sourceWidth = frameMat.width();
                overlayView.sourceHeight = frameMat.height();
                // The ROI is inset by the overlay's percentages: x by width × topPercentage, y by
                // height × leftPercentage. For a 640×480 crop with 10% and 5%, the ROI runs from
                // (64, 24) to (576, 456).
                int topPercent = (int) ((submat.width() * overlayView.getTopPercentage()) / 100.0f);
                int leftPercent = (int) ((submat.height() * overlayView.getLeftPercentage()) / 100.0f);

                //put roi rectangular
                org.opencv.core.Point roiTopLeftPoint = new org.opencv.core.Point(topPercent, leftPercent);
                org.opencv.core.Point roiBottomRightPoint = new org.opencv.core.Point(submat.width() - topPercent, submat.height() - leftPercent);
                roiRect = new org.opencv.core.Rect(roiTopLeftPoint, roiBottomRightPoint);
                // Sends the new ROI to the capture thread on every frame.
                captureThread.setRegion(roiRect);


                // Detection off: the capture button is shown and the frame is freed without any
                // scoring.
                if (skipDetection) {
                    showCaptureButton();
                    ImageUtils.releaseMat(submat);
                    return;
                }

                Mat smallMat = new Mat();
                Vector<Mat> rgbChannels = new Vector<Mat>();

                // The whole crop is shrunk to a quarter in each direction (1/16 of the pixels) and
                // turned into HSV with hue over the full 0–255 range before scoring.
                Imgproc.resize(submat, smallMat, new Size(), 0.25, 0.25, Imgproc.INTER_LINEAR);
                Imgproc.cvtColor(smallMat, smallMat, Imgproc.COLOR_RGBA2BGR);
                Imgproc.cvtColor(smallMat, smallMat, Imgproc.COLOR_BGR2HSV_FULL);
                Core.split(smallMat, rgbChannels);

                //crop out specified roi

                Mat roiMat = submat.submat(roiRect);
                // The ROI gets the same shrink and HSV conversion; channel 2 of each split is the
                // value (brightness) channel.
                Mat roiSmall = new Mat();
                Vector<Mat> roiRgb = new Vector<Mat>();

                Imgproc.resize(roiMat, roiSmall, new Size(), 0.25, 0.25, Imgproc.INTER_LINEAR);
                Imgproc.cvtColor(roiSmall, roiSmall, Imgproc.COLOR_RGBA2BGR);
                Imgproc.cvtColor(roiSmall, roiSmall, Imgproc.COLOR_BGR2HSV_FULL);
                Core.split(roiSmall, roiRgb);

                // Light is measured on the whole crop, while blur and glare are measured only on
                // the ROI.
                int light = ImageUtils.meanBrightness(rgbChannels.get(2));

                int blurScore = ImageUtils.measureBlur(roiRgb.get(2));
                double glarePercent = computeGlareScore(roiRgb.get(2), true, light, blurScore);

                // Scores are logged each frame, and the debug line shows them when debug is on.
                Logger2.logDebug(TAG, "Threshold Light Score: " + light);
                Logger2.logDebug(TAG, "Threshold Focus Score: " + blurScore);
                Logger2.logDebug(TAG, "Threshold Glare% Score: " + glarePercent);

                Log.d("SKIP_FOTO", "QUAD :::  Focus Score: " + blurScore);

                //show dashboard informations
                showScores(light, blurScore, glarePercent);

                // The hint is cleared on each frame.
                showHint("");

                //For SLANTWISE EDGE CHECK

                int templateWidth = (int) Math.round(frameMat.cols() * widthRatio);
                // Worked sizes: 480 portrait columns give round(384.0) = 384 wide and round(213.3)
                // = 213 tall.
                int templateHeight = (int) Math.round(templateWidth / aspectRatio);


                // A width times height of zero means the contour has not been built yet, so the
                // projection runs only once per camera session.
                if (templateContour.size().width*templateContour.size().height == 0.0) {
                    templateContour = com.fenmevia.imageprocessing.slantimagecapture.ImageUtils.projectRectangle(new Size((double)templateWidth, (double)templateHeight), frameMat.size(), slantAngle);
                }
                List<Candidate> lines = new ArrayList<>();
                List<Point> polygon = templateContour.toList();
                // Search window is (int)(templateWidth × 5/64); 384 gives 30 pixels.
                int searchWindowSize = (int)((double)templateWidth * edgeRatio);
                lines = new ArrayList<>();
                // detectEdges returns one score per polygon edge and fills detector.corners with
                // the corners it finds.
                EdgeDetector detector = new EdgeDetector(sampleRatio);
                ArrayList<ScoredSegment> scored = detector.detectEdges(frameMat,polygon, searchWindowSize, matchThreshold);

                boolean full = true;
                // Edge l runs from polygon point l to point l+1, wrapping, so four points give
                // edges 0-1, 1-2, 2-3 and 3-0.
                for(int l=0;l<scored.size();l++){
                    ScoredSegment sg=scored.get(l);
                    full = full && sg.score > matchThreshold;
                    // goodEdge is true only when the score is strictly above matchThreshold, so it
                    // draws in the detected style.
                    boolean goodEdge = !(sg.score <= matchThreshold);

                    overlayView.lines.add(new Candidate(goodEdge,polygon.get(l),polygon.get((l + 1) % polygon.size()),searchWindowSize));
                    overlayView.points = detector.corners;
                }

                // At least four corners are needed; fewer make get throw, the generic handler logs
                // it, and the frame is dropped.
                Point p1 = detector.corners.get(0);
                Point p2 = detector.corners.get(1);
                Point p3 = detector.corners.get(2);
                Point p4 = detector.corners.get(3);

                // corners on each edge must lie within 15 px of each other vertically
                double upperHigh=p4.y-15;
                double upperLow=p4.y+15;
                // Example: p4.y = 100 gives the open range (85, 115); p1.y = 110 matches and p1.y
                // = 115 does not.
                boolean upperMatch = upperHigh<p1.y && upperLow>p1.y;

                double lowerHigh=p3.y-15;
                double lowerLow=p3.y+15;
                boolean lowerMatch = lowerHigh<p2.y && lowerLow>p2.y;

               boolean rightLeft=false;
               double rightWidth=0.0,leftWidth=0.0;
               // Each width is the x difference between the two corners paired on one side; a
               // width of zero or less fails the check.
               rightWidth=p4.x-p3.x;
                leftWidth=p2.x-p1.x;

                double largeone=0.0,smallone=0.0;

                // the shorter side must be more than 70% of the longer one
                if(rightWidth>0 && leftWidth>0){
                    if(rightWidth>leftWidth){
                        largeone=rightWidth;
                        smallone=leftWidth;
                    }else {
                        largeone=leftWidth;
                        smallone=rightWidth;
                    }
                    // Example: widths 200 and 150 pass (150 > 140); 200 and 130 fail.
                    if(smallone>largeone*.7){
                        rightLeft=true;
                    }
                }

                Log.d("SLANT","SLANT Upper: "+upperMatch +" Lower: "+lowerMatch+" RightLeft: "+rightLeft);

                // A match needs both vertical pairings and the width balance to hold together.
                boolean isMatchFound = upperMatch && lowerMatch && rightLeft;



                // On a match, the overlay switches to its detected colours and the ROI of the
                // current crop goes straight to onFrame, with empty Mats and this frame's three
                // scores packed into the ImageFrame.
                if (isMatchFound) {
                    onDocumentFound(true);
                    Mat cvtMat = croppedMat.submat(roiRect);
                    onFrame(cvtMat, new ImageFrame(new Mat(), new Mat(), blurScore, light, glarePercent));
                }
                    // Frees this frame's temporary Mats; croppedMat and frameMat are kept for the
                    // capture button and the next frame.
                    ImageUtils.releaseMat(smallMat);
                ImageUtils.releaseMats(rgbChannels);
                ImageUtils.releaseMat(submat);
                ImageUtils.releaseMat(roiSmall);
                ImageUtils.releaseMats(roiRgb);
                ImageUtils.releaseMat(roiMat);
                // Draws whatever rectangles the capture thread reports; the Mat argument is null
                // here.
                showDetectedRects(captureThread.getDetectedRects(), null);

            } catch (CvException e) {
                // OpenCV and other failures are logged and the frame is skipped; the next frame
                // tries again.
                Logger2.logError(TAG, "SlantedIdCapturePortraitActivity.processFrame exc : " + e);
            } catch (Exception ex) {
                Logger2.logError(TAG, "SlantedIdCapturePortraitActivity.processFrame exc : " + ex);
            }


        }
    }

    /**
     * Each offset rectangle starts at (0, 0), so both percentages are 0 and the result covers the
     * whole frame; 640×480 gives Rect(0, 0, 640, 480). A zero width or height makes the integer
     * division throw ArithmeticException.
     */
    private Rect computeDisplayRect(int frameWidth, int frameHeight) {

        android.graphics.Rect rect = new android.graphics.Rect(0, 0, frameWidth, frameHeight);

        android.graphics.Rect innerRectOffset = new android.graphics.Rect(0, 0, frameWidth, frameHeight);
        int innerTop = innerRectOffset.top;
        int innerLeft = innerRectOffset.left;
        int innerBottom = innerRectOffset.bottom;
        int innerRight = innerRectOffset.right;

        android.graphics.Rect outerRectOffset = new android.graphics.Rect(0, 0, frameWidth, frameHeight);
        int outerBottom = outerRectOffset.bottom;
        int outerRight = outerRectOffset.right;

        // Inset as a whole percentage of the outer size, truncated by integer division.
        int topPercent = Math.abs(innerTop) * 100 / outerBottom;
        int leftPercent = Math.abs(innerLeft) * 100 / outerRight;

        int left, top, right, bottom;
        left = (int) rect.right * topPercent / 100;
        top = (int) rect.bottom * leftPercent / 100;

        // Rect takes x, y, width, height here, so the width is the full width minus the inset on
        // both sides.
        right = ((int) rect.right - (left*2));
        bottom = ((int) rect.bottom - (top*2));

        Rect displayRect = new Rect(left, top, right,
                bottom
        );

        return displayRect;

    }

    /**
     * Runs on the UI thread because it changes views. The overlay's inner rectangle is sized like
     * the fitted template rectangle at the origin, and the outer rectangle covers the whole frame;
     * the hint width is set to 95% of the inner width.
     */
    private void applyTemplateLayout(final int frameWidth, final int frameHeight, final SessionState template, final float scale) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayRect = computeOverlayRect(frameWidth, frameHeight, template);
                overlayView.innerRect = new RectF(0, 0, displayRect.width, displayRect.height);
                overlayView.setTemplate(template);
                overlayView.drawTemplateItems = true;
                overlayView.drawRects = true;
                overlayView.outerRect = new RectF(0, 0, frameWidth, frameHeight);
                overlayView.invalidate();
                hintView.setWidth((int) (overlayView.innerRect.width() * 0.95f));
            }
        });


    }

    /**
     * Tries a width fit first; computeFittedRect moves to a height fit when the width fit would be
     * too tall.
     */
    private Rect computeOverlayRect(int frameWidth, int frameHeight, SessionState sess) {
        return computeFittedRect(frameWidth, frameHeight, sess, true);
    }

    /**
     * Centres a rectangle whose width/height equals sess.getRatio(), sized at factor times the
     * frame width or height. Example: 1080×1920 with a ratio of 1.41 gives 1004.4×712.3 at (37.8,
     * 603.9).
     */
    private Rect computeFittedRect(int frameWidth, int frameHeight, SessionState sess, boolean fitByWidth) {
        double factor = 0.93;

        if (deviceMemoryGb > 6.0) {
            // Uses a smaller 0.85 fill only when deviceMemoryGb exceeds 6.0 and the template is
            // taller than it is wide; otherwise 0.93 applies.
            factor = templateHeight > templateWidth ? 0.85 : factor;
        }
        double ratio = sess.getRatio();
        double sessWidth;
        double sessHeight;
        if (fitByWidth) {
            sessWidth = (double) frameWidth * factor;
            sessHeight = sessWidth / ratio;
        } else {
            sessHeight = (double) frameHeight * factor;
            sessWidth = sessHeight * ratio;
        }
        // Centres the rectangle: each margin is half the unused space on that axis.
        Point topLeft = new Point((double) (frameWidth - sessWidth) / 2.0, (double) (frameHeight - sessHeight) / 2.0);

        Point bottomRight = new Point(topLeft.x + sessWidth, topLeft.y + sessHeight);

        // does not fit vertically: fit by height instead
        if (topLeft.y < 0) {
            // Fitting by height gives a top of frameHeight × (1 − factor) / 2, which is not
            // negative, so the recursion happens at most once.
            return computeFittedRect(frameWidth, frameHeight, sess, false);
        }

        return new Rect(topLeft, bottomRight);
    }

    /**
     * Scores glare on a copy of the channel, turned by two quarter turns. When isRoi is false it
     * is cropped to the overlay rectangle first. The copy is freed before returning.
     */
    private double computeGlareScore(Mat frameMat, boolean isRoi, int light, int blur) {
        Mat clone = frameMat.clone();
        // The turned Mat is kept in rotated so it can still be freed after mat is replaced by the
        // crop.
        Mat mat = ImageUtils.rotateMatQuarterTurns(clone, 2);
        Mat rotated = mat;

        if (!isRoi) {
            //display ROI
            Rect rect = computeOverlayRect(mat.width(), mat.height(), template);
            mat = new Mat(mat, rect);
        }

        // light and blur are passed in with the Mat, so the glare measure can take the frame's
        // other scores into account.
        double glare = ImageUtils.measureGlare(mat, light, blur);
        ImageUtils.releaseMat(mat);
        ImageUtils.releaseMat(rotated);
        ImageUtils.releaseMat(clone);
        return glare;
    }

    /**
     * Called from the timer thread and the frame thread, so the visibility change is posted to the
     * UI thread.
     */
    private void showCaptureButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                captureButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The overlay keeps the vector as given and redraws on the UI thread.
     */
    private void showDetectedRects(Vector<Rect> detectedRects, final Mat mat) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.rects = detectedRects;
                overlayView.invalidate();
            }
        });
    }

    private void showScores(int light, int focus, double glare) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // "000" pads to three digits (7 becomes "007"). "00" rounds glare half-even to a
                // whole number, so 12.6 gives "13" and 12.5 gives "12".
                DecimalFormat dfLight = new DecimalFormat("000");
                String lightText = dfLight.format(light);
                String focusText = dfLight.format(focus);
                DecimalFormat dfGlare = new DecimalFormat("00");
                String glareText = dfGlare.format(glare);
                String strText = lightLabel + ": " + lightText + " " + focusLabel + ": " + focusText + " " + glareLabel + "%: " + glareText;
                debugView.setText(strText);
            }
        });
    }

    private void showHint(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread, so any thread can call showHint.
                hintView.setText(text);
            }
        });
    }








    /**
     * Snippet captures go to SnippetCaptureActivity with the image in FormData; every other type
     * goes to ImagePreviewActivity through the static capturedBitmap. Either way the bundle is
     * forwarded and this activity finishes.
     */
    private void openPreview(Bitmap bitmap) {
        if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
            // The bitmap is sent as base64 with line breaks removed.
            FormData.setProductId(ImageUtils.removeNewlines(ImageUtils.bitmapToBase64(bitmap)));
            Intent snippetActivityIntent = new Intent(this, SnippetCaptureActivity.class);
            snippetActivityIntent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", skipBundle);
            startActivity(snippetActivityIntent);
            finish();
        } else {
            // Handed over through a static field instead of the intent; onCreate recycles it the
            // next time this screen opens.
            SkipImageProcessingActivity.capturedBitmap = bitmap;
            Intent previewIntent = new Intent(this, ImagePreviewActivity.class);
            previewIntent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", skipBundle);
            previewIntent.putExtra("IMAGE_CONFIG_DATA", imageConfig.toString());
            startActivity(previewIntent);
            finish();
        }
    }


    /**
     * Called from the frame thread: the paint changes happen on the caller's thread and only the
     * redraw is posted. With false, only setSidesOn changes and the background keeps its current
     * colour.
     */
    @Override
    public void onDocumentFound(boolean sidesOn) {
        if (sidesOn) {
            overlayView.backgroundPaint.setColor(detectedOutsideColor);
            overlayView.backgroundPaint.setAlpha((int) (detectedIdOutsideOutlineAlpha * 255));
        }
        overlayView.setSidesOn(sidesOn);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.invalidate();
            }
        });
    }

    /**
     * Left empty; automatic capture goes through onFrame.
     */
    @Override
    public void onCapture(Mat capture, ImageFrame frame, boolean fromServer) {
    }

    @Override
    public void onGlareResult(boolean tl, boolean tr, boolean bl, boolean br) {
        // Stored on the overlay without a redraw; they appear at the next invalidate.
        overlayView.showTopLeft = tl;
        overlayView.showTopRight = tr;
        overlayView.showBottomLeft = bl;
        overlayView.showBottomRight = br;
    }

    @Override
    public void onFocusValues(int tl, int tr, int bl, int br) {
        // Per-corner focus values for the overlay, stored without a redraw.
        overlayView.topLeftFocus = tl;
        overlayView.topRightFocus = tr;
        overlayView.bottomLeftFocus = bl;
        overlayView.bottomRightFocus = br;
    }

    @Override
    public void onGlareValues(int tl, int tr, int bl, int br) {
        // Per-corner glare values for the overlay, stored without a redraw.
        overlayView.topLeftGlare = tl;
        overlayView.topRightGlare = tr;
        overlayView.bottomLeftGlare = bl;
        overlayView.bottomRightGlare = br;
    }

    @Override
    public void onQualityResult(final boolean tooMuchGlare, final boolean outOfFocus) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Glare takes priority over focus; with neither problem the hint asks the user to
                // align the document.
                if (tooMuchGlare) {
                    showHint(tooMuchGlareLabel);
                } else if (outOfFocus) {
                    showHint(outOfFocusLabel);
                } else {
                    showHint(alignLabel);
                }
            }
        });
    }

    /**
     * Called from process on the frame thread with the ROI of croppedMat. It records the frame's
     * values in imageConfig with "Y" for automatic capture and then opens the preview.
     */
    @Override
    public void onFrame(Mat capture, ImageFrame frame) {
        Log.d("SDK", ":::::::::::::::sendSuccessResult");

        try {
            //capture threshold Values conversion to String
            DecimalFormat df = new DecimalFormat("#.00");
            // "#.00" always keeps two decimals and drops a zero integer part, so 0.5 becomes ".50"
            // and 3.14159 becomes "3.14".
            String threshold = df.format(frame.threshold);

            imageConfig = ImagePreviewActivity.buildAdditionalDataJson(
                    String.valueOf(frame.id),
                    String.valueOf(frame.quality),
                    threshold,
                    "Y",
                    String.valueOf(SdkXmlUtils.getElapsedMillis()));

            // Set before the slow bitmap work so frames arriving meanwhile are dropped by process.
            resultSent = true;
            // The Mat goes to a bitmap, then through a size-limited base64 round trip at
            // ImageUtils.maxLevel.
            final Bitmap bitmap = ImageUtils.base64ToBitmap(ImageUtils.bitmapToBase64Limited(this, ImageUtils.matToBitmap(capture), ImageUtils.maxLevel));

            // Turns the bitmap 90 degrees when rotateImage is set, matching the manual capture
            // path.
            Bitmap finalBitmap = rotateImage ? ImageUtils.rotateBitmap(bitmap, 90) : bitmap;
            openPreview(finalBitmap);

        } catch (Exception ex) {
            // On failure, detection restarts: resultSent is cleared and the overlay is told no
            // document is shown.
            Log.d("SDK", ":::::::::::::::sendSuccessResult Exception ::: " + ex);
            Log.d("SDK", ":::::::::::::::sendSuccessResult Exception occurred continuing process");
            resultSent = false;
            onDocumentFound(false);
        }
    }

    /**
     * Reports a failure status for the current imageType and finishes the activity. It handles
     * only IMAGE_NOT_CAPTURED and PERMISSION_NOT_GRANTED; any other status, or an unmatched
     * imageType, finishes without a callback.
     */
    public void sendFailureResult(final ResponseStatusCode status) {
        // Stops frame processing before the result is posted.
        resultSent = true;
        // The image processing response listener is used when one is registered; otherwise the
        // result goes to the general SDK listener.
        if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (status == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
                        // Failures always send an empty results map along with the status
                        // response.
                        HashMap resultsMap = new HashMap<>();
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureProofOfAddressResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBankStatementResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBirthCertificateResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString()) || imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString()) || imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }
                    } else if (status == ResponseStatusCode.PERMISSION_NOT_GRANTED) {
                        HashMap resultsMap = new HashMap<>();
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureProofOfAddressResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBankStatementResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBirthCertificateResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString()) || imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString()) || imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }
                    }
                }
            });

        } else {
            // no image processing listener: report to the SDK response listener
            runOnUiThread(new Runnable() {
                // The SDK listener is cast to the interface for the image type, so it must
                // implement that interface or the cast throws.
                @Override
                public void run() {
                    if (status == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
                        HashMap resultsMap = new HashMap<>();
                        // Types are tried in order, and the first matching branch sends the
                        // callback.
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ((ProofOfAddressResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureProofOfAddressResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ((BankStatementResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBankStatementResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString()) || imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString()) || imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ((GenericDocumentResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ((SnippetCaptureResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onSnippetImageCaptureResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }
                    } else if (status == ResponseStatusCode.PERMISSION_NOT_GRANTED) {
                        HashMap resultsMap = new HashMap<>();
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ((ProofOfAddressResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureProofOfAddressResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ((BankStatementResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBankStatementResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString()) || imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.FRONT_SECONDARY.toString()) || imageType.equals(ImageType.BACK_SECONDARY.toString()) || imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ((GenericDocumentResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ((SnippetCaptureResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onSnippetImageCaptureResultAvailable(resultsMap, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }
                    }
                }
            });
        }
        // Runs right after the callback is posted, so the callback runs on the UI thread while the
        // activity is finishing.
        finish();
    }

    /**
     * The custom layout is applied after show, replacing the dialog's default content; failures
     * are only logged.
     */
    private void showProgress() {
        try {
            progressDialog.show();

            progressDialog.setContentView(R.layout.custom_progress_dialog);

        } catch (Exception ex) {
            Log.d(TAG, "" + ex);
        }
    }

    /**
     * Closes the spinner; the photo callback calls this on every outcome, and any exception is
     * only logged.
     */
    private void hideProgress() {
        try {
            // closing progress dialog
            if (progressDialog != null || progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            Log.d(TAG, "" + ex);
        }
    }

    /**
     * Each label uses the SDK's text for its key when that text is not blank, and the bundled
     * string resource otherwise. imageType must already be set.
     */
    private void loadLabels() {
        lightLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("light")) ? ImageProcessingSDK.getLabelForKey("light") : getString(R.string.light);
        focusLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("focus")) ? ImageProcessingSDK.getLabelForKey("focus") : getString(R.string.focus);
        glareLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("glare")) ? ImageProcessingSDK.getLabelForKey("glare") : getString(R.string.glare);
        alignLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("align_document_img_capture")) ? ImageProcessingSDK.getLabelForKey("align_document_img_capture") : getString(R.string.align_document_img_capture);
        tooDarkLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture")) ? ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture") : getString(R.string.subject_is_too_dark_img_capture);
        outOfFocusLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("out_of_focus_img_capture")) ? ImageProcessingSDK.getLabelForKey("out_of_focus_img_capture") : getString(R.string.out_of_focus_img_capture);
        tooMuchGlareLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture")) ? ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture") : getString(R.string.too_much_glare_img_capture);
        // Proof-of-address captures fall back to a different default title; other types use the
        // general identification title.
        if (imageType.equalsIgnoreCase(ImageType.POA_IMAGE.toString())) {
            titleLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("page_title_image_capture")) ? ImageProcessingSDK.getLabelForKey("page_title_image_capture") : getString(R.string.address_capturing_identification);
        } else {
            titleLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("page_title_image_capture")) ? ImageProcessingSDK.getLabelForKey("page_title_image_capture") : getString(R.string.capturing_identification);
        }
    }


}
