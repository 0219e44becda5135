/*
 * Runs a back-camera capture screen for a slanted document. Fotoapparat streams preview frames to
 * FrameAnalyzer, which turns each one into an OpenCV Mat, scores light, focus and glare, and runs
 * EdgeDetector against a projected skewed outline; when the found corners fall within fixed
 * tolerances, it passes the crop to onFrame. onFrame and the manual capture button both end in
 * openPreview, which hands the bitmap to the next screen, while notifyCaptureFailed reports exits
 * and denials to the SDK listeners. The analyzer, the button and the DocumentCaptureThread
 * callbacks share cropMat, cropRect, resultSent and overlayView. onResume starts the camera and
 * detector thread, which onPause stops and joins.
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
import android.hardware.Camera;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenmevia.acquisitionapp.views.OverlayView;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.client.AutoImageCaptureListener;
import com.fenmevia.client.BankStatementResultListener;
import com.fenmevia.client.BirthCertificateResultListener;
import com.fenmevia.client.GenericDocumentResultListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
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
import java.util.concurrent.atomic.AtomicBoolean;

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
 * Capture screen that also acts as the FrameCallback of its own DocumentCaptureThread, so detector
 * results arrive through the onFrame, onDocumentFound and quality methods below.
 */
public class SlantedIdCaptureLandscapeActivity extends AppCompatActivity
        implements DocumentCaptureThread.FrameCallback {

    private CameraView cameraView;
    private ImageView previewImage;
    private Fotoapparat camera;
    private Camera.Size previewSize = null;
    private OverlayView overlayView;
    private FrameBuffer frameBuffer = new FrameBuffer();
    private DocumentCaptureThread detector = null;
    /**
     * A detected side counts as good only when its EdgeDetector score is strictly above 0.70; the
     * same value is also passed into detectEdges.
     */
    double matchThreshold = 0.70;
    /**
     * Angle handed to projectRectangle when the expected tilted outline of the document is first
     * built.
     */
    private double skewAngle = 35;
    /**
     * Downscale factor for the scoring copies: a 1280x720 crop becomes 320x180 before the HSV
     * split. The same factor is given to EdgeDetector.
     */
    private double scanScale = 0.25;
    /**
     * Fraction of the projected document width used as the minimum side length: a document width
     * of 1536 gives (int)(1536 * 0.078125) = 120.
     */
    double borderRatio = 0.078125;
    /**
     * The projected document is 0.8 of the frame width, and its height is that width divided by
     * 1.6. A 1920-column frame gives 1536 x 960.
     */
    private double widthRatio = 0.8;
    private double aspectRatio = 1.6;
    /**
     * When true, FrameAnalyzer only shows the capture button and skips scoring and detection. When
     * false, the button appears after autoCaptureDelay seconds.
     */
    private boolean autoCaptureDisabled = false;
    /**
     * Set once a result or failure has been dispatched; FrameAnalyzer returns at once while it is
     * true. onFrame clears it again if building the result fails.
     */
    private boolean resultSent = false;
    private boolean frameReady = false;
    private String imageType;
    private Bundle skipBundle;
    /**
     * Defaults that the bundle can override in onCreate; the pair is copied into the SessionState
     * template, which sizes the on-screen outline and the scaled manual photo.
     */
    private int templateWidth = 1170;
    private int templateHeight = 830;
    /**
     * Delay in seconds before the capture button appears; it is multiplied by 1000 for
     * Timer.schedule, so 30 becomes 30000 ms.
     */
    private int autoCaptureDelay = 30;
    private SessionState template;
    /**
     * previewCropRect is the region of each raw frame kept as cropMat and is computed once, on the
     * first frame. cropRect lies inside that region, is recomputed every frame from the overlay
     * percentages, and viewRect is the outline in screen pixels.
     */
    private Rect cropRect, viewRect, previewCropRect;
    /**
     * processedMat holds the current raw frame and is released before the next one replaces it.
     * cropMat is an independent clone of the preview crop, so the capture button can still read it
     * after the frame is released.
     */
    private Mat sourceMat, previousMat, processedMat, cropMat;
    /**
     * Projected corners of the expected document. The Mat stays empty until the first scored frame
     * fills it, and it is reused for all later frames.
     */
    private MatOfPoint2f cornerPoints;
    private ProgressDialog progressDialog;
    private View processingLayout;
    private AtomicBoolean busy = new AtomicBoolean(false);
    private ImageView titleImage;
    private TextView debugLabel, hintText, titleText, bottomTextLandscape1, bottomTextLandscape2, centralTextLandscape, headerTextLandscape2, titleTextSecondary, hintTextSecondary;
    private TextView bottomTextPortrait1, bottomTextPortrait2, headerTextPortrait1, headerTextPortrait2, centerTextPortrait;
    private int frameCount = 0;
    private int attemptCount = 0;
    private int timeoutFrames = 60;
    /**
     * Released in onPause together with the other Mats.
     */
    private Vector<Mat> matList = new Vector<>();
    private Timer autoCaptureTimer;
    private float overlayOffset = 0;
    private ImageButton exitButton, exitPortraitButton, captureButton, outlineSizeButton;
    private String[] blockedModels = {
            "SM-T355Y", "KOB-L09"
    };
    /**
     * Edge parameters are read from the bundle in onCreate and passed unchanged to the
     * DocumentCaptureThread constructor in startCamera.
     */
    private int edgeBlurKernel = 15;
    private int edgeLowThreshold = 25;
    private int edgeHighThreshold = 5;
    // portrait mode
    private boolean portrait = true;
    /**
     * Colours are hex digits without a leading '#'. bindViews adds the prefix before parsing, and
     * a blank or unparsable value leaves the colour fully transparent.
     */
    private String idOutlineColor = "FFAD36";
    private String detectedOutlineColor = "6EB24C";
    private String outsideOutlineColor = "487D95";
    private String detectedOutsideOutlineColor = "487D95";
    private String backButtonColor = "487D95";
    private String textLabelColor = "FFFFFF";
    private String headerTextLabelColor = "FFFFFF";
    private String headerTextSize = "";
    private String textLabelSize = "";
    /**
     * Alphas range from 0 to 1 and are scaled to 0..255 for paints: 0.5 becomes (int)(255 * 0.5) =
     * 127.
     */
    private float idOutlineAlpha = 1.0f;
    private float detectedOutlineAlpha = 1.0f;
    private float outsideOutlineAlpha = 1.0f;
    private float detectedOutsideOutlineAlpha = 1.0f;
    private float backButtonAlpha = 1.0f;
    private float textLabelAlpha = 1.0f;
    private float headerTextAlpha = 1.0f;
    /**
     * Parsed form of detectedOutsideOutlineColor; onDocumentFound switches the outside paint to it
     * once a document is found.
     */
    private int detectedOutsideColor = 0;
    /**
     * Persisted under the preference ID_CAPTURE_OUTLINE_SIZE and toggled by outlineSizeButton. It
     * only selects the expand or compress icon in updateOutlineIcon.
     */
    private boolean outlineExpanded = true;
    private String typefaceType = "DEFAULT";
    private int typefaceStyle = Typeface.NORMAL;
    private String headerTypefaceType = "DEFAULT";
    private int headerTypefaceStyle = Typeface.NORMAL;
    /**
     * Holds the screen diagonal in inches. computeTemplateRectFit uses a smaller margin when it
     * exceeds 6 and the template is taller than it is wide.
     */
    private double screenAspect;
    private int screenWidth, screenHeight;
    private float previewScale;
    private JSONObject configJson = new JSONObject();

    /**
     * Stroke width for the overlay outline: 20 when borderType equals "Thick" ignoring case, 10
     * for any other value.
     */
    private float borderThickness = 0;
    private String borderType = "Thick";

    /**
     * Filled by loadLabels, with SDK-supplied labels taking precedence over string resources.
     */
    private String pageTitle;
    private String lightLabel;
    private String focusLabel;
    private String glareLabel;
    private String alignLabel;
    private String tooDarkLabel;
    private String outOfFocusLabel;
    private String tooMuchGlareLabel;

    /**
     * Reads the launch bundle into the configuration fields, builds the template, then sets up
     * labels, views and the outline, in that order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locale is applied before setContentView so the inflated layout and getString use the SDK
        // language.
        LocaleHelper.setLocale(getBaseContext(), ImageProcessingSDK.getLanguage());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.skip_image_processing_fotoapparat);
        getSupportActionBar().hide();
        // Stored as screenAspect, although the value is the diagonal size in inches.
        screenAspect = SdkXmlUtils.getScreenDiagonalInches(this);
        // Starts the timer whose elapsed milliseconds later go into configJson when a capture is
        // made.
        SdkXmlUtils.startTimer();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        previewScale = 0.8f;

        // The launching intent must carry this bundle; if it is missing, the next line
        // dereferences null and onCreate fails.
        skipBundle = getIntent().getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE");
        imageType = skipBundle.getString(SdkConfig.processedImageTypesKey);
        // Each getter keeps the field's current default when the key is absent.
        templateWidth = skipBundle.getInt(SdkConfig.highResImgHeightKey, templateWidth);
        templateHeight = skipBundle.getInt(SdkConfig.highResImgWidthKey, templateHeight);
        autoCaptureDisabled = skipBundle.getBoolean(SdkConfig.captureImageEnableKey, autoCaptureDisabled);
        autoCaptureDelay = skipBundle.getInt(SdkConfig.captureBtnEnableTimingKey, autoCaptureDelay);
        timeoutFrames = skipBundle.getInt(SdkConfig.minLightThresholdKey, timeoutFrames);
        edgeBlurKernel = skipBundle.getInt(SdkConfig.minFocusThresholdKey, edgeBlurKernel);
        edgeLowThreshold = skipBundle.getInt(SdkConfig.maxFocusThresholdKey, edgeLowThreshold);
        edgeHighThreshold = skipBundle.getInt(SdkConfig.glarePercentThresholdKey, edgeHighThreshold);
        portrait = skipBundle.getBoolean(SdkConfig.capturePortraitKey, portrait);
        idOutlineColor = skipBundle.getString("ID_OUTLINE_COLOR", idOutlineColor);
        idOutlineAlpha = skipBundle.getFloat("ID_OUTLINE_ALPHA", idOutlineAlpha);
        detectedOutlineColor = skipBundle.getString("DETECTED_ID_OUTLINE_COLOR", detectedOutlineColor);
        detectedOutlineAlpha = skipBundle.getFloat("DETECTED_ID_OUTLINE_ALPHA", detectedOutlineAlpha);
        outsideOutlineColor = skipBundle.getString("ID_OUTSIDE_OUTLINE_COLOR", outsideOutlineColor);
        outsideOutlineAlpha = skipBundle.getFloat("ID_OUTSIDE_OUTLINE_ALPHA", outsideOutlineAlpha);
        detectedOutsideOutlineColor = skipBundle.getString("DETECTED_ID_OUTSIDE_OUTLINE_COLOR", detectedOutsideOutlineColor);
        detectedOutsideOutlineAlpha = skipBundle.getFloat("DETECTED_ID_OUTSIDE_OUTLINE_ALPHA", detectedOutsideOutlineAlpha);

        typefaceType = skipBundle.getString("TYPEFACE_TYPE", typefaceType);
        typefaceStyle = skipBundle.getInt("TYPEFACE_STYLE", typefaceStyle);

        backButtonColor = skipBundle.getString("BACK_BUTTON_COLOR", backButtonColor);
        backButtonAlpha = skipBundle.getFloat("BACK_BUTTON_COLOR_ALPHA", backButtonAlpha);
        textLabelColor = skipBundle.getString("TEXT_LABEL_COLOR", textLabelColor);
        textLabelAlpha = skipBundle.getFloat("TEXT_LABEL_ALPHA", textLabelAlpha);

        headerTextLabelColor = skipBundle.getString("HEADER_TEXT_LABEL_COLOR", headerTextLabelColor);
        headerTextAlpha = skipBundle.getFloat("HEADER_TEXT_LABEL_ALPHA", headerTextAlpha);
        headerTextSize = skipBundle.getString("HEADER_TEXT_LABEL_SIZE", headerTextSize);
        textLabelSize = skipBundle.getString("TEXT_LABEL_SIZE", textLabelSize);

        headerTypefaceType = skipBundle.getString("HEADER_TYPEFACE_TYPE", headerTypefaceType);
        headerTypefaceStyle = skipBundle.getInt("HEADER_TYPEFACE_STYLE", headerTypefaceStyle);

        borderType = skipBundle.getString("ID_CAPTURE_BORDER", borderType);

        // totalCount and matchCount carry the template's two dimensions. The manual photo path
        // later scales its crop to matchCount wide by totalCount high, for example 830 x 1170 with
        // the defaults.
        template = new SessionState();
        template.totalCount = templateWidth;
        template.matchCount = templateHeight;

        // Recycles the bitmap left in the shared static slot by an earlier capture, before
        // openPreview stores a new one there.
        if (SkipImageProcessingActivity.capturedBitmap != null && !SkipImageProcessingActivity.capturedBitmap.isRecycled())
            SkipImageProcessingActivity.capturedBitmap.recycle();

        // loadLabels needs imageType, which is set above, and must run before bindViews, which
        // writes pageTitle into the title views. applyTemplate then needs the hint views bound by
        // bindViews.
        loadLabels();
        bindViews();
        applyTemplate(screenWidth, screenHeight, template, previewScale);

    }

    /**
     * Starts the camera only when the CAMERA permission is already granted; otherwise it requests
     * it with code 0, and onRequestPermissionsResult starts the camera later. Each resume creates
     * a fresh detector thread, matched by the join in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean permitted = (ContextCompat.checkSelfPermission(SlantedIdCaptureLandscapeActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        if (!permitted) {
            ActivityCompat.requestPermissions(SlantedIdCaptureLandscapeActivity.this, new String[]{Manifest.permission.CAMERA}, 0);
        } else {
            startCamera();
        }
    }

    /**
     * For request 0, a grant starts the camera and a denial reports PERMISSION_NOT_GRANTED and
     * finishes. An empty result array, as for a cancelled request, does neither.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                if (grantResults.length > 0) {
                    boolean allow = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (allow) {
                        startCamera();
                    } else {
                        notifyCaptureFailed(ResponseStatusCode.PERMISSION_NOT_GRANTED);
                    }
                }
                break;
            }
        }
    }

    /**
     * Creates and starts the DocumentCaptureThread before opening the camera. On the first resume
     * cropRect is still null here; FrameAnalyzer supplies the region through setRegion on every
     * frame.
     */
    private void startCamera() {
        detector = new DocumentCaptureThread(frameBuffer, this, cropRect, edgeBlurKernel, edgeLowThreshold, edgeHighThreshold, false, null, 0, false, false, 0, false, false);
        // The frame size and rotation flag are assigned after start(), so the thread may briefly
        // run with its constructor values.
        detector.setPriority(Thread.MAX_PRIORITY);
        detector.start();
        detector.frameHeight = screenHeight;
        detector.frameWidth = screenWidth;
        detector.rotated = false;
        try {
            // The Mats and the camera are created only when a back camera exists and OpenCV loads.
            // Otherwise camera stays null and start() is skipped.
            if (CameraUtils.findBackCameraId() > -1) {
                if (OpenCVLoader.initDebug()) {
                    sourceMat = new Mat();
                    cropMat = new Mat();
                    processedMat = new Mat();
                    cornerPoints = new MatOfPoint2f();
                    createCamera();
                }
            } else {
                Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
            }

            if (null != camera)
                camera.start();
        } catch (Throwable exc) {
            Logger2.logError("SKIP_FOTO", "SlantedIdCaptureLandscapeActivity.onResume exc : " + exc);
            Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops the preview, releases native Mat memory, empties the frame buffer, then signals the
     * detector to stop and blocks until it exits. An exception at any step skips the remaining
     * steps and is only logged.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (null != camera) {
                camera.stop();
            }

            ImageUtils.releaseMat(sourceMat);
            ImageUtils.releaseMat(previousMat);
            ImageUtils.releaseMats(matList);
            ImageUtils.releaseMat(cropMat);
            frameBuffer.clear();
            detector.running.set(false);
            // join() waits for the detector loop to see running == false, so no detector callback
            // runs after this method returns.
            detector.join();

            SdkXmlUtils.forceGarbageCollection();
        } catch (Throwable exc) {
            Logger2.logError("SKIP_FOTO", "SlantedIdCaptureLandscapeActivity.onPause exc : " + exc);

        }
    }

    /**
     * Cancelling the timer keeps the capture-button task from firing after the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        if (autoCaptureTimer != null) {
            autoCaptureTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Binds views and wires listeners and styling. The title, hint and title image are placed
     * according to the SDK alignment strings "Top", "Center" and "Bottom", compared ignoring case.
     */
    private void bindViews() {
        cameraView = (CameraView) findViewById(R.id.camera_view);
        previewImage = (ImageView) findViewById(R.id.camera_preview_image);
        overlayView = (OverlayView) findViewById(R.id.overlay_view);
        overlayView.hideCorners = true;
        // Default hint view; the hint alignment checks below may replace it with a header or
        // bottom view.
        hintText = (TextView) this.findViewById(R.id.center_textview_1);
        centralTextLandscape = (TextView) this.findViewById(R.id.center_textview_2);

        exitButton = (ImageButton) findViewById(R.id.exit);
        exitPortraitButton = (ImageButton) findViewById(R.id.exit_portrait);
        captureButton = (ImageButton) findViewById(R.id.capture_btn);

        processingLayout = findViewById(R.id.processingDocumentLayout);

        ImageView pageTitleImageHeader = findViewById(R.id.page_title_image_header);
        ImageView pageTitleImageHeader1 = findViewById(R.id.page_title_image_header1);
        ImageView pageTitleImageHeader2 = findViewById(R.id.page_title_image_header2);

        ImageView portraitPageTitleImageHeader1 = findViewById(R.id.portrait_page_title_image_header1);
        ImageView portraitPageTitleImageHeader2 = findViewById(R.id.portrait_page_title_image_header2);

        bottomTextPortrait1 = (TextView) this.findViewById(R.id.bottom_portrait_textview1);
        centerTextPortrait = (TextView) this.findViewById(R.id.center_portrait_textview1);
        bottomTextPortrait2 = (TextView) this.findViewById(R.id.bottom_portrait_textview2);
        headerTextPortrait2 = (TextView) this.findViewById(R.id.header_portrait_textview2);
        // Portrait title view by default; the landscape branch below replaces it with the
        // landscape header.
        titleText = (TextView) this.findViewById(R.id.header_portrait_textview1);

        bottomTextLandscape2 = (TextView) this.findViewById(R.id.bottom_landscape_txtview_2);
        bottomTextLandscape1 = (TextView) this.findViewById(R.id.bottom_landscape_txtview_1);
        headerTextLandscape2 = (TextView) this.findViewById(R.id.header_landscape_textview2);

        TextView poweredByLabelPortrait = (TextView) this.findViewById(R.id.powered_by_label_portrait);
        TextView poweredByLabelLandscape = (TextView) this.findViewById(R.id.powered_by_label_landscape);

        outlineSizeButton = (ImageButton) findViewById(R.id.resize_outline_window_button);
        outlineSizeButton.setVisibility(View.GONE);

        //portrait
        if (portrait) {
            poweredByLabelPortrait.setVisibility(View.VISIBLE);
        } else {
            //landscape
            poweredByLabelLandscape.setVisibility(View.VISIBLE);
        }

        // Portrait shows the portrait exit button and uses the portrait debug label; landscape
        // does the reverse.
        if (portrait) {
            exitButton.setVisibility(View.GONE);
            exitPortraitButton.setVisibility(View.VISIBLE);
            debugLabel = (TextView) findViewById(R.id.bottom_portrait_textview3);
        } else {
            exitButton.setVisibility(View.VISIBLE);
            exitPortraitButton.setVisibility(View.GONE);
            debugLabel = (TextView) findViewById(R.id.bottom_landscape_txtview_3);
            titleText = (TextView) this.findViewById(R.id.header_landscape_textview1);
        }

        // Dialog shown while a full-size photo is decoded; it cannot be cancelled by the user, and
        // its background is transparent so only the custom layout shows.
        progressDialog = new ProgressDialog(this);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // In portrait the title bitmap is rotated 270 degrees, because the layout itself stays
        // landscape and portrait text is turned the same way.
        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Top")) {
            Bitmap titlBitmap = null;
            if (portrait) {
                if (ImageProcessingSDK.getTitleImageCaptureBitmap() != null) {
                    titlBitmap = com.fenmevia.helpers.ImageUtils.rotateBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap(), 270);
                }
                titleImage = portraitPageTitleImageHeader1;
            } else {
                titlBitmap = ImageProcessingSDK.getTitleImageCaptureBitmap();
                titleImage = pageTitleImageHeader;
            }
            if (null != titlBitmap) {
                titleImage.setImageBitmap(titlBitmap);
            }
        }

        // The centre alignment uses one image view in both orientations and rotates the view
        // rather than the bitmap.
        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Center")) {
            titleImage = pageTitleImageHeader1;
            if (portrait) {
                titleImage.setRotation(270);
            }
            if (ImageProcessingSDK.getTitleImageCaptureBitmap() != null) {
                Bitmap src = ImageProcessingSDK.getTitleImageCaptureBitmap();
                titleImage.setImageBitmap(src);
            }
        }
        if (ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Bottom")) {
            Bitmap titlBitmap = null;
            if (portrait) {
                if (ImageProcessingSDK.getTitleImageCaptureBitmap() != null) {
                    titlBitmap = com.fenmevia.helpers.ImageUtils.rotateBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap(), 270);
                }
                titleImage = portraitPageTitleImageHeader2;
            } else {
                titlBitmap = ImageProcessingSDK.getTitleImageCaptureBitmap();
                titleImage = pageTitleImageHeader2;
            }
            if (null != titlBitmap) {
                titleImage.setImageBitmap(titlBitmap);
            }
        }

        // titleText serves portrait and titleTextSecondary serves landscape. With "Top", both
        // point at the header chosen above for the current orientation.
        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Top")) {
            titleTextSecondary = titleText;
            titleText = titleText;
        }
        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Center")) {
            titleTextSecondary = centralTextLandscape;
            titleText = centerTextPortrait;
        }
        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Bottom")) {
            titleTextSecondary = bottomTextLandscape1;
            titleText = bottomTextPortrait1;
        }

        Typeface typeface = FontUtils.getTypeface(headerTypefaceType);
        titleText.setTypeface(typeface, headerTypefaceStyle);
        titleTextSecondary.setTypeface(typeface, headerTypefaceStyle);

        // hintText is the portrait hint and hintTextSecondary is the landscape hint. With
        // "Center", both end up as the centre view bound earlier.
        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Top")) {
            hintTextSecondary = headerTextLandscape2;
            hintText = headerTextPortrait2;
        }
        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Center")) {
            hintTextSecondary = hintText;
        }
        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Bottom")) {
            hintTextSecondary = bottomTextLandscape2;
            hintText = bottomTextPortrait2;
        }
        Typeface typeface1 = FontUtils.getTypeface(typefaceType);
        hintText.setTypeface(typeface1, typefaceStyle);
        hintTextSecondary.setTypeface(typeface1, typefaceStyle);

        // The score line from showScores is visible only when SDK debug mode is on.
        if (!ImageProcessingSDK.isEnableDebug()) {
            debugLabel.setVisibility(View.GONE);
        }

        // Both exit buttons report IMAGE_NOT_CAPTURED, which also finishes the activity.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyCaptureFailed(ResponseStatusCode.IMAGE_NOT_CAPTURED);
            }
        });

        exitPortraitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyCaptureFailed(ResponseStatusCode.IMAGE_NOT_CAPTURED);
            }
        });

        // Restores the saved outline-size state; each click flips it, saves it back and swaps the
        // icon.
        outlineExpanded = PreferenceUtils.getBooleanPreference(SlantedIdCaptureLandscapeActivity.this, "ID_CAPTURE_OUTLINE_SIZE", outlineExpanded);
        outlineSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                outlineExpanded = !outlineExpanded;
                PreferenceUtils.putBooleanPreference(SlantedIdCaptureLandscapeActivity.this, "ID_CAPTURE_OUTLINE_SIZE", outlineExpanded);
                updateOutlineIcon();
            }
        });

        // Manual capture. It prefers the crop of the latest preview frame, and takes a full photo
        // only when no frame has been cropped yet or cropping throws.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Bitmap bitmap = null;
                    boolean takePhoto = false;
                    try {
                        // cropMat is the clone kept by FrameAnalyzer; cropRect lies inside it, so
                        // this is the same region auto-capture would send. Portrait rotates it 90
                        // degrees. The "N" in configJson marks the image as not auto-captured.
                        if (!cropMat.empty()) {
                            bitmap = ImageUtils.matToBitmap(cropMat.submat(cropRect));
                            if (portrait) {
                                bitmap = com.fenmevia.helpers.ImageUtils.rotateBitmap(bitmap, 90);
                            }
                            configJson = ImagePreviewActivity.buildAdditionalDataJson(null, null, null, "N", String.valueOf(SdkXmlUtils.getElapsedMillis()));
                            openPreview(bitmap);
                        } else {
                            takePhoto = true;
                        }
                    } catch (CvException cvE) {
                        Logger2.logDebug("SKIP_FOTO", "captureButton exc: " + cvE);
                        takePhoto = true;
                    }
                    // The photo path stops the preview before decoding, so no more frames are
                    // analysed while the dialog is shown.
                    if (takePhoto) {
                        showProgressDialog();
                        PhotoResult photoResult = camera.takePicture();
                        camera.stop();
                        photoResult.toBitmap().whenDone(new WhenDoneListener<BitmapPhoto>() {
                            @Override
                            public void whenDone(BitmapPhoto it) {
                                if (it != null && it.bitmap != null) {
                                    Bitmap bitmap = it.bitmap;
                                    // limit the resolution of the full-size photo before previewing it
                                    Bitmap limited = ImageUtils.base64ToBitmap(ImageUtils.bitmapToBase64Limited(SlantedIdCaptureLandscapeActivity.this, bitmap, ImageUtils.maxLevel));
                                    // The outline rectangle is computed in the photo's own pixels,
                                    // so the crop matches what the on-screen outline covered
                                    // relative to the frame.
                                    Rect rect = computeTemplateRect(limited.getWidth(), limited.getHeight(), template);
                                    bitmap = Bitmap.createBitmap(limited, rect.x, rect.y, rect.width, rect.height);
                                    bitmap = Bitmap.createScaledBitmap(bitmap, template.matchCount, template.totalCount, true);
                                    configJson = ImagePreviewActivity.buildAdditionalDataJson(null, null, null, "N", String.valueOf(SdkXmlUtils.getElapsedMillis()));
                                    openPreview(bitmap);
                                    hideProgressDialog();
                                } else {
                                    hideProgressDialog();
                                    Toast.makeText(SlantedIdCaptureLandscapeActivity.this, R.string.unable_to_capture_image, Toast.LENGTH_LONG).show();
                                }
                                hideProgressDialog();
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.d("SKIP_FOTO", "" + e);
                    Toast.makeText(SlantedIdCaptureLandscapeActivity.this, getString(R.string.unable_to_capture_image), Toast.LENGTH_LONG).show();
                }
            }
        });

        // TimerTask runs on the Timer's own thread, so showCaptureButton posts the visibility
        // change to the UI thread.
        if (!autoCaptureDisabled) {
            try {
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        showCaptureButton();
                    }
                };
                autoCaptureTimer = new Timer();
                autoCaptureTimer.schedule(timerTask, autoCaptureDelay * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Shows the missing-camera toast already during layout setup, independent of the check in
        // startCamera.
        if (CameraUtils.findBackCameraId() > -1) {
            if (OpenCVLoader.initDebug()) {
            }
        } else {
            Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
        }

        // Zero means fully transparent; each colour keeps this value if its string is blank or
        // fails to parse.
        int color = 0x00000000;
        int detectedColor = 0x00000000;
        int outsideColor = 0x00000000;
        int buttonColor = 0x00000000;
        int labelColor = 0x00000000;
        int headerColor = 0x00000000;

        try {
            // parseColor needs the '#' prefix, so "FFAD36" becomes "#FFAD36". Invalid text throws
            // IllegalArgumentException, which is logged.
            if (!SdkUtils.isBlank(idOutlineColor))
                color = android.graphics.Color.parseColor("#" + idOutlineColor);

        } catch (Exception exc) {
            Logger2.logDebug("SKIP_FOTO", "Unable to parse face_outline_color " + exc);
        }

        try {
            if (!SdkUtils.isBlank(detectedOutlineColor))
                detectedColor = android.graphics.Color.parseColor("#" + detectedOutlineColor);

        } catch (Exception exc) {
            Logger2.logDebug("SKIP_FOTO", "Unable to parse detected_id_outline_color " + exc);
        }

        try {
            if (!SdkUtils.isBlank(outsideOutlineColor))
                outsideColor = android.graphics.Color.parseColor("#" + outsideOutlineColor);

        } catch (Exception exc) {
            Logger2.logDebug("SKIP_FOTO", "Unable to parse id_outside_outline_color " + exc);
        }

        try {
            if (!SdkUtils.isBlank(detectedOutsideOutlineColor))
                detectedOutsideColor = android.graphics.Color.parseColor("#" + detectedOutsideOutlineColor);

        } catch (Exception exc) {
            Logger2.logDebug("SKIP_FOTO", "Unable to parse id_outside_outline_color " + exc);
        }

        try {
            if (!SdkUtils.isBlank(backButtonColor))
                buttonColor = android.graphics.Color.parseColor("#" + backButtonColor);
        } catch (Exception exc) {
            Logger2.logDebug("SKIP_FOTO", "Unable to parse back_button_color " + exc);
        }

        try {
            if (!SdkUtils.isBlank(textLabelColor))
                labelColor = android.graphics.Color.parseColor("#" + textLabelColor);
        } catch (Exception exc) {
            Logger2.logDebug("SKIP_FOTO", "Unable to parse text_label_color " + exc);
        }

        try {
            if (!SdkUtils.isBlank(headerTextLabelColor))
                headerColor = android.graphics.Color.parseColor("#" + headerTextLabelColor);
        } catch (Exception exc) {
            Logger2.logDebug("SKIP_FOTO", "Unable to parse text_label_color " + exc);
        }

        try {
            // Any value other than "Thick", ignoring case, gives the thinner 10 px border.
            if (!borderType.equalsIgnoreCase("Thick")) {
                borderThickness = 10.0f;
            } else {
                borderThickness = 20.0f;
            }
        } catch (Exception exc) {
            Logger2.logDebug("SKIP_FOTO", "Unable to get Border Type " + exc);
        }
        // setAlpha must follow setColor, since setColor replaces the alpha along with the RGB
        // channels.
        overlayView.cornerPaint.setColor(color);
        overlayView.cornerPaint.setAlpha((int) (255 * idOutlineAlpha));

        overlayView.cornerPaintAlt.setColor(detectedColor);
        overlayView.cornerPaintAlt.setAlpha((int) (255 * detectedOutlineAlpha));

        overlayView.backgroundPaint.setColor(outsideColor);
        overlayView.backgroundPaint.setAlpha((int) (255 * outsideOutlineAlpha));
        overlayView.drawDimMask = false;
        overlayView.strokeWidth = borderThickness;

        exitButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        exitButton.setColorFilter(buttonColor);
        exitButton.setAlpha((float) backButtonAlpha);

        exitPortraitButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow_portrait));
        // The portrait exit button takes the outline colour and alpha, not the back-button colour
        // used in landscape.
        exitPortraitButton.setColorFilter(color);
        exitPortraitButton.setAlpha((float) idOutlineAlpha);
        updateOutlineIcon();

        outlineSizeButton.setColorFilter(color);
        outlineSizeButton.setAlpha((float) idOutlineAlpha);

        titleText.setTextColor(headerColor);
        titleText.setAlpha((float) headerTextAlpha);

        titleTextSecondary.setTextColor(headerColor);
        titleTextSecondary.setAlpha((float) headerTextAlpha);

        hintText.setTextColor(labelColor);
        hintText.setAlpha((float) textLabelAlpha);

        hintTextSecondary.setTextColor(labelColor);
        hintTextSecondary.setAlpha((float) textLabelAlpha);

        // set header text size
        if (!SdkUtils.isBlank(headerTextSize)) {
            titleText.setTextSize(Float.valueOf(headerTextSize));
            titleTextSecondary.setTextSize(Float.valueOf(headerTextSize));
        }

        // set footer text size
        if (!SdkUtils.isBlank(textLabelSize)) {
            hintText.setTextSize(Float.valueOf(textLabelSize));
            hintTextSecondary.setTextSize(Float.valueOf(textLabelSize));
        }

        // Portrait shows the page title in titleText and landscape shows it in titleTextSecondary,
        // mirroring showHint.
        if (portrait) {
            titleText.setText(pageTitle);
        } else {
            titleTextSecondary.setText(pageTitle);
        }

        if (ImageProcessingSDK.hideIdCaptureTitle) {
            titleText.setVisibility(View.GONE);
            titleTextSecondary.setVisibility(View.GONE);
        } else {
            // When titles are not hidden and neither view is visible yet, both are made visible;
            // the alignment above decides which one carries text.
            if (titleText.getVisibility() != View.VISIBLE && titleTextSecondary.getVisibility() != View.VISIBLE) {
                titleText.setVisibility(View.VISIBLE);
                titleTextSecondary.setVisibility(View.VISIBLE);
            }
        }

        if (ImageProcessingSDK.hideIdCaptureHintMsg) {
            hintText.setVisibility(View.GONE);
            hintTextSecondary.setVisibility(View.GONE);
        } else {
            if (hintText.getVisibility() != View.VISIBLE && hintTextSecondary.getVisibility() != View.VISIBLE) {
                hintText.setVisibility(View.VISIBLE);
                hintTextSecondary.setVisibility(View.VISIBLE);
            }
        }
        // titleImage is the view picked by the title-image alignment above.
        if (ImageProcessingSDK.hideIdCaptureTitleImg) {
            titleImage.setVisibility(View.GONE);
        } else {
            if (titleImage.getVisibility() != View.VISIBLE) {
                titleImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Expanded shows the expand icon and collapsed shows the compress icon, each on a transparent
     * background.
     */
    private void updateOutlineIcon() {
        if (outlineExpanded) {
            outlineSizeButton.setBackgroundColor(Color.TRANSPARENT);
            outlineSizeButton.setImageDrawable(ContextCompat.getDrawable(SlantedIdCaptureLandscapeActivity.this,
                    R.drawable.expand));
        } else {
            outlineSizeButton.setBackgroundColor(Color.TRANSPARENT);
            outlineSizeButton.setImageDrawable(ContextCompat.getDrawable(SlantedIdCaptureLandscapeActivity.this,
                    R.drawable.compress));
        }
    }

    /**
     * Assigns the field used by startCamera, onPause and the photo path of the capture button.
     */
    private void createCamera() {
        camera = buildFotoapparat();
    }

    /**
     * Configures the back camera. The photo resolution is the highest 4:3 size when device memory
     * exceeds 1024 MB and the lowest otherwise. Focus mode falls back from continuous-video to
     * auto to fixed, and every preview frame goes to FrameAnalyzer.
     */
    private Fotoapparat buildFotoapparat() {
        return Fotoapparat
                .with(this)
                .into(cameraView)
                .previewScaleType(ScaleType.CenterCrop)
                .photoResolution(AspectRatioSelectorsKt.standardRatio(SdkXmlUtils.getMemoryMegabytes() > 1024d ?
                        ResolutionSelectorsKt.highestResolution() : ResolutionSelectorsKt.lowestResolution())) //4:3 aspect
                .lensPosition(LensPositionSelectorsKt.back())                   // and we want to use the back camera
                .focusMode(SelectorsKt.firstAvailable(                          // (optional) use the first focus mode which is supported by device
                        FocusModeSelectorsKt.continuousFocusVideo(),
                        FocusModeSelectorsKt.autoFocus(),
                        FocusModeSelectorsKt.fixed()
                ))
                .sensorSensitivity(CameraUtils.isOpen ? SensorSensitivitySelectorsKt.highestSensorSensitivity() :
                        SensorSensitivitySelectorsKt.lowestSensorSensitivity())
                .frameProcessor(new FrameAnalyzer())                   // (optional) receives each frame from preview stream
                .logger(LoggersKt.loggers(
                        LoggersKt.logcat(),
                        LoggersKt.fileLogger(this)
                ))
                .cameraErrorCallback(new CameraErrorListener() {
                    // Camera errors are only shown as a toast; the screen stays open.
                    @Override
                    public void onError(CameraException e) {
                        Toast.makeText(SlantedIdCaptureLandscapeActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                    }
                })
                .build();
    }

    /**
     * Per-frame pipeline. It converts the frame, keeps the preview crop, derives cropRect, scores
     * light, focus and glare on quarter-size HSV copies, and checks the EdgeDetector corners. UI
     * work is posted with runOnUiThread.
     */
    private class FrameAnalyzer implements FrameProcessor {
        public void process(Frame frame) {
            if (resultSent) return;
            try {
                // The previous frame's Mat is released before it is replaced, so at most one raw
                // frame is held here.
                ImageUtils.releaseMat(processedMat);
                SdkXmlUtils.forceGarbageCollection();

                processedMat = com.fenmevia.imageprocessing.slantimagecapture.ImageUtils.yuvFrameToMat(frame);
                // An empty conversion clears the overlay rectangles and skips this frame.
                if (processedMat.empty()) {
                    drawRects(new Vector<Rect>(), processedMat);
                    return;
                }

                // computeCropRect returns the whole frame, so for 1920x1080 the preview crop is
                // Rect(0, 0, 1920, 1080).
                if (previewCropRect == null) {
                    // first time, setup variables
                    previewCropRect = computeCropRect(processedMat.width(), processedMat.height());
                }

                // submat shares pixels with processedMat; cropMat is cloned so it survives the
                // next frame's release.
                Mat submat = new Mat();
                submat = processedMat.submat(previewCropRect);
                cropMat = submat.clone();
                overlayView.sourceWidth = processedMat.width();
                overlayView.sourceHeight = processedMat.height();

                // The insets come from the overlay's edge percentages. A 1920-wide crop with a 10%
                // left inset gives paddingLeft 192, and cropRect then spans x 192 to 1728.
                int paddingLeft = (int) ((submat.width() * overlayView.getLeftPercentage()) / 100);
                int paddingTop = (int) ((submat.height() * overlayView.getTopPercentage()) / 100);

                Point point1 = new Point(paddingLeft, paddingTop);
                Point point2 = new Point(submat.width() - paddingLeft, submat.height() - paddingTop);
                cropRect = new Rect(point1, point2);
                detector.setRegion(cropRect);

                // With auto-capture off, the button is shown and no scoring or detection runs.
                if (autoCaptureDisabled) {
                    showCaptureButton();
                    ImageUtils.releaseMat(submat);
                    return;
                }

                // Quarter-size copy of the whole crop converted to full-range HSV. Channel 2 is
                // the value (brightness) channel used for scoring.
                Mat gray = new Mat();
                Vector<Mat> rgb = new Vector<>();
                Imgproc.resize(submat, gray, new Size(), scanScale, scanScale, Imgproc.INTER_LINEAR);
                Imgproc.cvtColor(gray, gray, Imgproc.COLOR_RGBA2BGR);
                Imgproc.cvtColor(gray, gray, Imgproc.COLOR_BGR2HSV_FULL);
                Core.split(gray, rgb);

                // Same conversion for the outline region only, so focus and glare ignore the area
                // outside the outline.
                Mat smallCropRegion = submat.submat(cropRect);
                Mat smallCropSubmat = new Mat();
                Vector<Mat> smallCropSubmatRGB = new Vector<>();
                Imgproc.resize(smallCropRegion, smallCropSubmat, new Size(), scanScale, scanScale, Imgproc.INTER_LINEAR);
                Imgproc.cvtColor(smallCropSubmat, smallCropSubmat, Imgproc.COLOR_RGBA2BGR);
                Imgproc.cvtColor(smallCropSubmat, smallCropSubmat, Imgproc.COLOR_BGR2HSV_FULL);
                Core.split(smallCropSubmat, smallCropSubmatRGB);

                // Brightness is measured over the whole crop, while focus and glare use the
                // outline region. Glare also receives the brightness and focus results.
                int bright = ImageUtils.meanBrightness(rgb.get(2));
                int focus = ImageUtils.measureBlur(smallCropSubmatRGB.get(2));
                double glarePercent = measureGlare(smallCropSubmatRGB.get(2), true, bright, focus);

                Logger2.logDebug("SKIP_FOTO", "Light Score: " + bright);
                Logger2.logDebug("SKIP_FOTO", "Focus Score: " + focus);
                Logger2.logDebug("SKIP_FOTO", "Glare% Score: " + glarePercent);

                Log.d("SKIP_FOTO", "QUAD :::  Focus Score: " + focus);

                showScores(bright, focus, glarePercent);
                // The alignment hint is shown on every frame and cleared only when the slant check
                // below passes.
                showHint(alignLabel);

                // The projected document is sized from the full frame, not from the crop.
                int docWidth = (int) Math.round(processedMat.cols() * widthRatio);
                int docHeight = (int) Math.round(docWidth / aspectRatio);
                // If the document rectangle (including skew) has
                // not yet been seen, generate it now.
                if (cornerPoints.size().width * cornerPoints.size().height == 0) {
                    // Built once, from the first frame's size; later frames reuse the same four
                    // corners.
                    cornerPoints = com.fenmevia.imageprocessing.slantimagecapture.ImageUtils.projectRectangle(
                            new Size(docWidth, docHeight), processedMat.size(), skewAngle);
                }

                List<Point> points = new ArrayList<>();
                points = cornerPoints.toList();
                int minSideLength = (int) (docWidth * borderRatio);
                Mat colour = processedMat.clone();
                List<ScoredSegment> scoredSegments = new ArrayList<>();
                // Superimpose detected edges.
                EdgeDetector det = new EdgeDetector(scanScale);
                // Scores each side of the projected outline against the full frame. Side k runs
                // from point k to point (k + 1) modulo 4.
                List<ScoredSegment> scored = det.detectEdges(
                        processedMat, points, minSideLength, matchThreshold);
                boolean good = true;
                for (int k = 0; k < scored.size(); ++k) {
                    ScoredSegment ss = scored.get(k);
                    good = good && ss.score > matchThreshold;
                    boolean goodSide = ss.score > matchThreshold;
                    Candidate c = new Candidate(goodSide, points.get(k), points.get((k + 1) % points.size()), minSideLength);
                    overlayView.lines.add(c);
                    overlayView.points = det.corners;
                }
                // det.corners must hold four points in the order read below.
                List<Point> oriented = det.corners;
                Point TL = oriented.get(0);
                Point TR = oriented.get(1);
                Point BR = oriented.get(2);
                Point BL = oriented.get(3);
                // TL.y must lie strictly within 15 px of BL.y, and TR.y strictly within 15 px of
                // BR.y. With BL.y = 400, a TL.y of 410 passes, since 385 < 410 < 415.
                double uperY = BL.y - 15;
                double uperYU = BL.y + 15;
                double lowerY = BR.y - 15;
                double lowerYL = BR.y + 15;
                // Both horizontal spans must be positive, and the shorter must exceed 70% of the
                // longer. Spans of 500 and 380 pass (380 > 350); 500 and 340 fail.
                double rightWidth = BL.x - BR.x;
                double leftWidth = TR.x - TL.x;
                boolean isUpper = uperY < TL.y && uperYU > TL.y;
                boolean isLower = lowerY < TR.y && lowerYL > TR.y;
                boolean isRidleftWidth = false;
                if (rightWidth > 0 && leftWidth > 0) {
                    double width1 = 0, width2 = 0;
                    if (rightWidth > leftWidth) {
                        width1 = rightWidth;
                        width2 = leftWidth;
                    } else {
                        width1 = leftWidth;
                        width2 = rightWidth;
                    }
                    if (width2 > width1 * 0.70) {
                        isRidleftWidth = true;
                    }
                }
                Log.d("SLANT", "SLANT Upper: " + isUpper + " Lower: " + isLower + " RightLeft: " + isRidleftWidth);
                boolean flag = isUpper && isLower && isRidleftWidth;
                // When all three checks pass, the hint is cleared, the overlay switches to its
                // found colours, and the outline region of cropMat goes to onFrame as an
                // auto-capture.
                if (flag) {
                    showHint("");
                    onDocumentFound(true);
                    Mat detectedMat = cropMat.submat(cropRect);
                    onFrame(detectedMat, new ImageFrame(new Mat(), new Mat(), focus, bright, glarePercent));
                }

                // Releases native memory for this frame's temporaries; the Java wrappers alone
                // would not free it promptly.
                ImageUtils.releaseMat(gray);
                ImageUtils.releaseMats(rgb);
                ImageUtils.releaseMat(submat);
                ImageUtils.releaseMat(colour);

                ImageUtils.releaseMat(smallCropSubmat);
                ImageUtils.releaseMats(smallCropSubmatRGB);
                ImageUtils.releaseMat(smallCropRegion);
                drawRects(detector.getDetectedRects(), null);
            } catch (CvException cvE) {
                Logger2.logError("SKIP_FOTO", "SlantedIdCaptureLandscapeActivity.processFrame exc : " + cvE);
            } catch (Exception e) {
                Logger2.logError("SKIP_FOTO", "SlantedIdCaptureLandscapeActivity.processFrame exc : " + e);
            }
        }
    }

    /**
     * Overlay fields are replaced and redrawn on the UI thread, because this is called from the
     * frame thread.
     */
    private void drawRects(final Vector<Rect> rects, final Mat processedMat) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.rects = rects;
                overlayView.invalidate();
            }
        });
    }

    /**
     * Called from the timer thread and from FrameAnalyzer, so the change is posted to the UI
     * thread.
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
     * Builds the auto-capture result and opens the preview. resultSent is set first so
     * FrameAnalyzer stops feeding frames while the bitmap is prepared.
     */
    @Override
    public void onFrame(Mat mat, ImageFrame frame) {
        Log.d("SDK", ":::::::::::::::sendSuccessResult");
        try {
            // "#.00" always gives two decimals and drops a zero integer part: 3.5 becomes "3.50"
            // and 0.5 becomes ".50". The "Y" flag marks the image as auto-captured.
            DecimalFormat decimalFormat = new DecimalFormat("#.00");
            String finalQuality = decimalFormat.format(frame.threshold);
            configJson = ImagePreviewActivity.buildAdditionalDataJson(String.valueOf(frame.id), String.valueOf(frame.quality), finalQuality, "Y", String.valueOf(SdkXmlUtils.getElapsedMillis()));
            resultSent = true;
            Bitmap bitmap = ImageUtils.matToBitmap(mat);
            // The base64 round trip caps the bitmap at maxLevel resolution before it is stored for
            // the preview.
            String resultBase64 = ImageUtils.bitmapToBase64Limited(this, bitmap, ImageUtils.maxLevel);
            bitmap = ImageUtils.base64ToBitmap(resultBase64);

            if (portrait) {
                bitmap = ImageUtils.rotateBitmap(bitmap, 90);
            }
            openPreview(bitmap);

        } catch (Exception e) {
            Log.d("SDK", ":::::::::::::::sendSuccessResult Exception ::: " + e);
            Log.d("SDK", ":::::::::::::::sendSuccessResult Exception occurred continuing process");
            resultSent = false;
            onDocumentFound(false);
        }
    }

    @Override
    public void onCapture(Mat mat, ImageFrame frame, boolean face) {
    }

    /**
     * Marks the session done, reports the code to the client listener on the UI thread, and
     * finishes. The registered response listener is used when present; otherwise the general SDK
     * listener is cast to the interface for imageType.
     */
    public void notifyCaptureFailed(final ResponseStatusCode responseStatusCode) {
        resultSent = true;
        if (null != ImageProcessingSDK.getInstance()
                && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()
        ) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Slanted capture reports any code. Every other type reports only
                    // IMAGE_NOT_CAPTURED, so for them a permission denial sends nothing but still
                    // finishes.
                    if (imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(responseStatusCode));
                    } else if (responseStatusCode == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
                        HashMap extractedDataMap = new HashMap<>();
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureProofOfAddressResultAvailable(extractedDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBankStatementResultAvailable(extractedDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBirthCertificateResultAvailable(extractedDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(extractedDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(extractedDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onSnippetImageCaptureResultAvailable(extractedDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (imageType.equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                        ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(responseStatusCode));
                    } else if (responseStatusCode == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
                        HashMap extractedDataMap = new HashMap<>();
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ((ProofOfAddressResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureProofOfAddressResultAvailable(extractedDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ((BankStatementResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBankStatementResultAvailable(extractedDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(extractedDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(extractedDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ((GenericDocumentResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(extractedDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
                            ((SnippetCaptureResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onSnippetImageCaptureResultAvailable(extractedDataMap, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }
                    }
                }
            });
        }
        finish();
    }

    /**
     * Back does nothing on this screen; the exit buttons are the way out, and they report
     * IMAGE_NOT_CAPTURED.
     */
    public void onBackPressed() {
    }

    /**
     * Snippet capture passes the image as newline-free base64 through FormData. Every other type
     * stores the bitmap in the shared static slot and sends configJson as extra data. Both forward
     * the original bundle and finish.
     */
    private void openPreview(Bitmap bitmap) {
        if (imageType.equals(ImageType.SNIPPET_CAPTURE.toString())) {
            FormData.setProductId(ImageUtils.removeNewlines(ImageUtils.bitmapToBase64(bitmap)));
            Intent intent = new Intent(SlantedIdCaptureLandscapeActivity.this, SnippetCaptureActivity.class);
            intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", this.skipBundle);
            startActivity(intent);
            finish();
        } else {
            SkipImageProcessingActivity.capturedBitmap = bitmap;
            Intent intent = new Intent(SlantedIdCaptureLandscapeActivity.this, ImagePreviewActivity.class);
            intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", this.skipBundle);
            intent.putExtra("IMAGE_CONFIG_DATA", configJson.toString());
            startActivity(intent);
            finish();
        }
    }

    /**
     * On a find, the outside paint switches to the detected colour. The sides flag follows the
     * argument in both cases, and the redraw is posted to the UI thread.
     */
    @Override
    public void onDocumentFound(boolean yes) {
        if (yes) {
            // switch the outside outline to the detected colour
            overlayView.backgroundPaint.setColor(detectedOutsideColor);
            overlayView.backgroundPaint.setAlpha((int) (255 * detectedOutsideOutlineAlpha));
        }
        overlayView.setSidesOn(yes);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.invalidate();
            }
        });
    }

    @Override
    public void onGlareResult(boolean blurry, boolean dark, boolean bright, boolean tooosmallLandscape) {
        overlayView.showTopLeft = blurry;
        overlayView.showTopRight = dark;
        overlayView.showBottomLeft = bright;
        overlayView.showBottomRight = tooosmallLandscape;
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

    @Override
    public void onQualityResult(final boolean tooMuchGlare, final boolean outOfFocus) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tooMuchGlare) {
                    showHint(tooMuchGlareLabel);
                } else if (outOfFocus) {
                    showHint(outOfFocusLabel);
                }
            }
        });
    }

    /**
     * The inner rectangle equals the full frame, so both percentages and paddings are 0 and the
     * result is the whole frame: 1920x1080 gives Rect(0, 0, 1920, 1080). The result is OpenCV (x,
     * y, width, height).
     */
    private Rect computeCropRect(int width, int height) {
        android.graphics.Rect rect = new android.graphics.Rect(0, 0, width, height);
        android.graphics.Rect inner = new android.graphics.Rect(0, 0, width, height);

        int left = inner.left;
        int top = inner.top;
        int right = inner.right;
        int bottom = inner.bottom;

        final android.graphics.Rect frameRect = new android.graphics.Rect(0, 0, width, height);
        int previewWidth = frameRect.right;
        int previewHeight = frameRect.bottom;

        int percentageLeft = Math.abs(left) * 100 / previewWidth;
        int percentageTop = Math.abs(top) * 100 / previewHeight;

        int paddingLeft = rect.right * percentageLeft / 100;
        int paddingTop = rect.bottom * percentageTop / 100;

        int cropWidth = rect.right - (paddingLeft * 2);
        int cropHeight = rect.bottom - (paddingTop * 2);

        return new Rect(paddingLeft, paddingTop, cropWidth, cropHeight);
    }

    /**
     * Sizes the overlay on the UI thread. innerRect is the template outline moved to the origin
     * and outerRect is the whole screen. The hint width is capped at 95% of the outline side it
     * runs along, which is the height in portrait because the text is rotated 270 degrees.
     */
    private void applyTemplate(final int width, final int height, final SessionState template, float scale) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewRect = computeTemplateRect(width, height, template);
                overlayView.innerRect = new RectF(0f, 0f, viewRect.width, viewRect.height);
                overlayView.setTemplate(template);
                overlayView.drawTemplateItems = true;
                overlayView.drawRects = true;
                overlayView.outerRect = new RectF(0f, 0f, width, height);
                overlayView.invalidate();
                if (portrait) {
                    hintText.setRotation(270);
                    hintText.setWidth((int) (overlayView.innerRect.height() * 0.95f));
                } else {
                    hintTextSecondary.setWidth((int) (overlayView.innerRect.width() * 0.95f));
                }
            }
        });
    }

    /**
     * Fits to the width first; computeTemplateRectFit switches to the height when the width fit
     * does not fit vertically.
     */
    private Rect computeTemplateRect(int width, int height, SessionState template) {
        return computeTemplateRectFit(width, height, template, true);
    }

    /**
     * Centres a rectangle with the template ratio inside width x height at 93% size, or 85% on
     * large screens with tall templates. At 1920x1080 with ratio 1.5, the width fit gives 1785.6 x
     * 1190.4 and p1.y = -55.2. The height fit then gives 1506.6 x 1004.4 at (206.7, 37.8).
     */
    private Rect computeTemplateRectFit(int width, int height, SessionState template, boolean fitWidth) {
        double margin = 0.93;
        double aspect = template.getRatio();
        if (screenAspect > 6 && templateHeight > templateWidth) {
            margin = 0.85;
        }
        double w = fitWidth ? width * margin : height * margin * aspect;
        double h = fitWidth ? w / aspect : height * margin;
        Point p1 = new Point((width - w) / 2, (height - h) / 2);
        Point p2 = new Point(p1.x + w, p1.y + h);
        // With fitWidth false, h is below height, so p1.y cannot be negative and the recursion
        // stops after one level.
        if (p1.y < 0) {
            // if the height does not fit, fit the height instead
            return computeTemplateRectFit(width, height, template, false);
        }
        return new Rect(p1, p2);
    }

    /**
     * With benchmark true, the whole given Mat is measured; otherwise only its template rectangle.
     * FrameAnalyzer passes the focus score as the threshold argument.
     */
    private double measureGlare(Mat mat, boolean benchmark, int brightness, int threshold) {
        Mat submat = mat;
        if (!benchmark) {
            Rect rect = computeTemplateRect(mat.width(), mat.height(), template);
            submat = new Mat(mat, rect);
        }
        return ImageUtils.measureGlare(submat, brightness, threshold);
    }

    /**
     * Pads light and focus to three digits and glare to two: a light of 7 shows as "007". The line
     * is shown only in debug mode.
     */
    private void showScores(final int bright, final int focus, final double glare) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final DecimalFormat format = new DecimalFormat("000");
                final DecimalFormat format2 = new DecimalFormat("00");

                String brightness = format.format(bright);
                String f = format.format(focus);
                String g = format2.format(glare);
                debugLabel.setText(lightLabel + ": " + brightness + " " + focusLabel + ": " + f + " " + glareLabel + "%: " + g);
            }
        });
    }

    /**
     * Portrait writes to hintText and landscape to hintTextSecondary, posted to the UI thread
     * because callers run on the frame thread.
     */
    private void showHint(final String hint) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (portrait) {
                    hintText.setText(hint);
                } else {
                    hintTextSecondary.setText(hint);
                }
            }
        });
    }

    /**
     * The custom layout is set after show(), and failures are only logged, so the photo capture
     * continues without the dialog.
     */
    private void showProgressDialog() {
        try {
            progressDialog.show();
            progressDialog.setContentView(R.layout.custom_progress_dialog);
        } catch (Exception e) {
            Log.d("SKIP_FOTO", "" + e);
        }
    }

    private void hideProgressDialog() {
        try {
            if (progressDialog != null || progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.d("SKIP_FOTO", "" + e);
        }
    }

    /**
     * A non-blank SDK label for each key overrides the bundled string resource. The page title
     * falls back to an address-specific string for POA_IMAGE (compared ignoring case) and to a
     * general one otherwise.
     */
    private void loadLabels() {

        lightLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("light")) ? ImageProcessingSDK.getLabelForKey("light") : getString(R.string.light);
        focusLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("focus")) ? ImageProcessingSDK.getLabelForKey("focus") : getString(R.string.focus);
        glareLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("glare")) ? ImageProcessingSDK.getLabelForKey("glare") : getString(R.string.glare);
        alignLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("align_document_img_capture")) ? ImageProcessingSDK.getLabelForKey("align_document_img_capture") : getString(R.string.align_document_img_capture);
        tooDarkLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture")) ? ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture") : getString(R.string.subject_is_too_dark_img_capture);
        outOfFocusLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("out_of_focus_img_capture")) ? ImageProcessingSDK.getLabelForKey("out_of_focus_img_capture") : getString(R.string.out_of_focus_img_capture);
        tooMuchGlareLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture")) ? ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture") : getString(R.string.too_much_glare_img_capture);

        if (imageType.equalsIgnoreCase(ImageType.POA_IMAGE.toString())) {
            pageTitle = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("page_title_image_capture")) ? ImageProcessingSDK.getLabelForKey("page_title_image_capture") : getString(R.string.address_capturing_identification);
        } else {
            pageTitle = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("page_title_image_capture")) ? ImageProcessingSDK.getLabelForKey("page_title_image_capture") : getString(R.string.capturing_identification);
        }
    }
}
