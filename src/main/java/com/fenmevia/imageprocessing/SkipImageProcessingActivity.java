/*
 * Runs a live camera preview that grades each frame for light, focus and glare, looks for a
 * document edge box close to a centred template box, and hands a cropped image to
 * ImagePreviewActivity through the static capturedBitmap. onCreate reads thresholds, colours and
 * the output size from the intent bundle and builds the SessionState template; initViews wires the
 * views, a delayed capture button and the OpenCV camera view; onCameraViewStarted sizes the
 * template for the preview frame. onCameraFrame then runs per frame on the camera thread, posting
 * UI changes with runOnUiThread, and either sends the matched preview region on or asks for a
 * picture that onPictureTaken crops and rotates. The exit buttons report IMAGE_NOT_CAPTURED to the
 * SDK listener and close the screen.
 */
package com.fenmevia.imageprocessing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.acquisitionapp.views.OpenCVCameraView;
import com.fenmevia.acquisitionapp.views.OverlayView;
import com.fenmevia.client.AutoImageCaptureListener;
import com.fenmevia.client.BankStatementResultListener;
import com.fenmevia.client.BirthCertificateResultListener;
import com.fenmevia.client.GenericDocumentResultListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.ProofOfAddressResultListener;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.core.Logger2;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.helpers.CameraUtils;
import com.fenmevia.helpers.LocaleHelper;
import com.fenmevia.helpers.SdkXmlUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Captures a document image with the camera and opens the preview screen.
 *
 */
public class SkipImageProcessingActivity extends AppCompatActivity implements Camera.AutoFocusCallback, Camera.PictureCallback,
        View.OnTouchListener, CameraBridgeViewBase.CvCameraViewListener2 {

    /**
     * Static handoff slot: openPreview stores the final image here just before starting
     * ImagePreviewActivity, and onCreate recycles whatever an earlier session left in it.
     */
    public static Bitmap capturedBitmap;
    private OpenCVCameraView cameraView;
    private OverlayView overlayView;
    private TextView debugTextView;
    private TextView portraitHintTextView;
    private TextView titleTextView;
    private TextView landscapeHeaderTextView;
    private TextView landscapeBottomTextView2;
    private TextView centerTextView2;
    private TextView landscapeBottomTextView1;
    private TextView alignedTitleTextView;
    private TextView landscapeHintTextView;
    private TextView portraitBottomTextView1;
    private TextView portraitBottomTextView2;
    private TextView portraitHeaderTextView2;
    private TextView portraitCenterTextView;
    private ImageButton exitButton;
    private ImageButton portraitExitButton;
    private ImageButton captureButton;
    private View processingLayout;
    private String imageType;
    private Camera.Size pictureSize = null;
    private Bundle intentBundle;

    /**
     * Output size defaults; onCreate may override them from the bundle and then copies cropWidth
     * into idTemplate.totalCount and cropHeight into idTemplate.matchCount.
     */
    private int cropWidth = 1170;
    private int cropHeight = 830;
    /**
     * Seconds before the manual capture button is shown; initViews multiplies it by 1000 for the
     * Timer, so 30 gives 30000 ms.
     */
    private int captureTimeoutSeconds = 30;

    private boolean mirrorPreview = false;
    /**
     * True while an autofocus request is outstanding, so touches made during focusing do not send
     * another request; onAutoFocus clears it.
     */
    private AtomicBoolean autoFocusPending = new AtomicBoolean(false);
    private SessionState idTemplate;
    /**
     * Template box in preview-frame pixels, set in onCameraViewStarted and used by every frame as
     * the target the detected document must match.
     */
    private Rect templateRect;

    /**
     * Per-frame OpenCV buffers: rgbaFrame is the frame returned for display, fullFrame an undrawn
     * clone used for cropping, capturedRegion the crop chosen to send, and colorChannels the H, S
     * and V planes of the downscaled frame. Each is released at the start of the next frame or
     * when the camera stops.
     */
    private Mat rgbaFrame;
    private Mat capturedRegion;
    private Mat fullFrame;
    private Vector<Mat> colorChannels = new Vector<>();
    /**
     * Set when the frame loop asks for a picture, so onPictureTaken applies its blur check; the
     * capture button clears it, so a manual shot skips that check.
     */
    private boolean captureRequested = false;
    private boolean useAutoCapture = false;
    /**
     * Set once a preview region has been handed on; later frames are only displayed, not analysed.
     * sendSuccessResult clears it again if building the bitmap fails.
     */
    private boolean resultSent = false;
    private final AtomicBoolean previewOpened = new AtomicBoolean(false);
    /**
     * Count of aligned frames that were not sharp enough for an immediate capture, and the best
     * focus score seen among them. Neither is reset in this class, so the count runs across the
     * whole session.
     */
    private int stableFrameCount = 0;
    private int bestFocusScore = 0;

    /**
     * Gate values: a frame is too dark when its light score is at most lightThreshold, out of
     * focus when its focus score is at most focusThreshold, glary when its glare percent exceeds
     * glareThreshold, and captured at once when its focus score exceeds sharpCaptureThreshold.
     */
    private int lightThreshold = 60;
    private int focusThreshold = 15;
    private int sharpCaptureThreshold = 25;
    private int glareThreshold = 2;

    private boolean isPortrait = true;
    /**
     * Colours are hex strings without a leading '#', parsed in initViews; the alphas are fractions
     * that are multiplied by 255 for the paints, so 1.0 gives 255.
     */
    private String idOutlineColor = "FFAD36";
    private String detectedIdOutlineColor = "6EB24C";
    private String idOutsideOutlineColor = "487D95";
    private String detectedIdOutsideOutlineColor = "487D95";
    private float idOutlineAlpha = 1.0F;
    private float detectedIdOutlineAlpha = 1.0F;
    private float idOutsideOutlineAlpha = 1.0F;
    private float detectedIdOutsideOutlineAlpha = 1.0F;

    private String lightLabel;
    private String focusLabel;
    private String glareLabel;
    private String alignDocumentMessage;
    private String tooDarkMessage;
    private String outOfFocusMessage;
    private String tooMuchGlareMessage;
    private String pageTitle;
    private Timer captureTimer;
    private ImageView titleImageView;
    /**
     * Parsed colour for the area outside the outline once a document is detected; updateOverlay
     * applies it to the background paint.
     */
    private int detectedOutsideColor = 0;

    /**
     * Reads every setting from the bundle passed under "SKIP_IMAGE_PROCESSING_BUNDLE", each
     * falling back to its field default when the key is absent, then builds the template, frees
     * the previous static image, loads texts and builds the views.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before the layout is inflated and before loadLabels reads string
        // resources.
        LocaleHelper.setLocale(this.getBaseContext(), ImageProcessingSDK.getLanguage());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.skip_image_processing_layout);
        getSupportActionBar().hide();

        intentBundle = getIntent().getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE");
        imageType = intentBundle.getString(SdkConfig.processedImageTypesKey);
        cropWidth = intentBundle.getInt(SdkConfig.highResImgHeightKey, cropWidth);
        cropHeight = intentBundle.getInt(SdkConfig.highResImgWidthKey, cropHeight);
        mirrorPreview = intentBundle.getBoolean(SdkConfig.captureImageEnableKey, mirrorPreview);
        captureTimeoutSeconds = intentBundle.getInt(SdkConfig.captureBtnEnableTimingKey, captureTimeoutSeconds);
        lightThreshold = intentBundle.getInt(SdkConfig.minLightThresholdKey, lightThreshold);
        focusThreshold = intentBundle.getInt(SdkConfig.minFocusThresholdKey, focusThreshold);
        sharpCaptureThreshold = intentBundle.getInt(SdkConfig.maxFocusThresholdKey, sharpCaptureThreshold);
        glareThreshold = intentBundle.getInt(SdkConfig.glarePercentThresholdKey, glareThreshold);
        isPortrait = intentBundle.getBoolean(SdkConfig.capturePortraitKey, isPortrait);
        idOutlineColor = intentBundle.getString("ID_OUTLINE_COLOR", idOutlineColor);
        idOutlineAlpha = intentBundle.getFloat("ID_OUTLINE_ALPHA", idOutlineAlpha);
        detectedIdOutlineColor = intentBundle.getString("DETECTED_ID_OUTLINE_COLOR", detectedIdOutlineColor);
        detectedIdOutlineAlpha = intentBundle.getFloat("DETECTED_ID_OUTLINE_ALPHA", detectedIdOutlineAlpha);
        idOutsideOutlineColor = intentBundle.getString("ID_OUTSIDE_OUTLINE_COLOR", idOutsideOutlineColor);
        idOutsideOutlineAlpha = intentBundle.getFloat("ID_OUTSIDE_OUTLINE_ALPHA", idOutsideOutlineAlpha);
        detectedIdOutsideOutlineColor = intentBundle.getString("DETECTED_ID_OUTSIDE_OUTLINE_COLOR", detectedIdOutsideOutlineColor);
        detectedIdOutsideOutlineAlpha = intentBundle.getFloat("DETECTED_ID_OUTSIDE_OUTLINE_ALPHA", detectedIdOutsideOutlineAlpha);
        // The template carries the output size: computeTemplateRect shapes the target box from it,
        // and onPictureTaken scales its crop to matchCount wide by totalCount tall.
        idTemplate = new SessionState();
        idTemplate.totalCount = cropWidth;
        idTemplate.matchCount = cropHeight;

        // A bitmap left by an earlier session is recycled before a new one can be stored; the
        // isRecycled check avoids recycling it twice.
        if (null != capturedBitmap && !capturedBitmap.isRecycled()) {
            capturedBitmap.recycle();
        }

        // loadLabels must run first, because initViews writes pageTitle into the title view.
        loadLabels();
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SdkXmlUtils.forceGarbageCollection();
    }

    @Override
    protected void onDestroy() {
        captureTimer.cancel();
        super.onDestroy();
    }

    /**
     * Looks up the views, chooses which text and image views serve as title, hint and title image
     * from the SDK alignment settings and the orientation, wires the buttons, the capture-button
     * timer and the camera, and finally applies colours and visibility. Later steps write to
     * whichever views were chosen earlier, so the order of these blocks matters.
     */
    private void initViews() {
        cameraView = (OpenCVCameraView) findViewById(R.id.camera_surface_view);
        cameraView.setCvCameraViewListener(this);
        overlayView = (OverlayView) findViewById(R.id.overlay_view);

        portraitHintTextView = (TextView) findViewById(R.id.center_textview_1);
        centerTextView2 = (TextView) findViewById(R.id.center_textview_2);

        exitButton = (ImageButton) findViewById(R.id.exit);
        portraitExitButton = (ImageButton) findViewById(R.id.exit_portrait);

        processingLayout = findViewById(R.id.processingDocumentLayout);

        ImageView landscapeTopTitleImage = findViewById(R.id.page_title_image_header);
        ImageView landscapeCenterTitleImage = findViewById(R.id.page_title_image_header1);
        ImageView landscapeBottomTitleImage = findViewById(R.id.page_title_image_header2);
        ImageView portraitTopTitleImage =  findViewById(R.id.portrait_page_title_image_header1);
        ImageView portraitBottomTitleImage =  findViewById(R.id.portrait_page_title_image_header2);

        portraitBottomTextView1 = (TextView) findViewById(R.id.bottom_portrait_textview1);
        portraitCenterTextView = (TextView) findViewById(R.id.center_portrait_textview1);
        portraitBottomTextView2 = (TextView) findViewById(R.id.bottom_portrait_textview2);
        portraitHeaderTextView2 = (TextView) findViewById(R.id.header_portrait_textview2);
        titleTextView = (TextView) findViewById(R.id.header_portrait_textview1);
        landscapeBottomTextView2 = (TextView) findViewById(R.id.bottom_landscape_txtview_2);
        landscapeBottomTextView1 = (TextView) findViewById(R.id.bottom_landscape_txtview_1);
        landscapeHeaderTextView = (TextView) findViewById(R.id.header_landscape_textview2);
        // Orientation decides which exit button shows and which view receives the debug scores;
        // landscape also moves titleTextView to the landscape header.
        if (isPortrait) {
            exitButton.setVisibility(View.GONE);
            portraitExitButton.setVisibility(View.VISIBLE);
            debugTextView = (TextView) findViewById(R.id.bottom_portrait_textview3);
        } else {
            exitButton.setVisibility(View.VISIBLE);
            portraitExitButton.setVisibility(View.GONE);
            debugTextView = (TextView) findViewById(R.id.bottom_landscape_txtview_3);
            titleTextView = (TextView) findViewById(R.id.header_landscape_textview1);
        }

        Bitmap titleImageCaptureBitmap = null;
        // Top and Bottom alignment pick the portrait or landscape image view and rotate the bitmap
        // itself by 270° for portrait, while Center below uses one view and rotates the view
        // instead.
        if(ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Top")) {
            if(isPortrait) {
                if (ImageProcessingSDK.getTitleImageCaptureBitmap() != null) {
                    titleImageCaptureBitmap = com.fenmevia.helpers.ImageUtils.rotateBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap(), 270);
                }
                titleImageView = portraitTopTitleImage;
            } else {
                titleImageCaptureBitmap = ImageProcessingSDK.getTitleImageCaptureBitmap();
                titleImageView = landscapeTopTitleImage;
            }
            if(null != titleImageCaptureBitmap) {
                titleImageView.setImageBitmap(titleImageCaptureBitmap);
            }
        }

        if(ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Center")) {
            titleImageView = landscapeCenterTitleImage;
            if(isPortrait) {
                    titleImageView.setRotation(270);
            }
            if (ImageProcessingSDK.getTitleImageCaptureBitmap() != null) {
                titleImageView.setImageBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap());
            }
        }

        if(ImageProcessingSDK.idTitleImgMsgAlignment.equalsIgnoreCase("Bottom")) {
            if(isPortrait) {
                if (ImageProcessingSDK.getTitleImageCaptureBitmap() != null) {
                    titleImageCaptureBitmap = com.fenmevia.helpers.ImageUtils.rotateBitmap(ImageProcessingSDK.getTitleImageCaptureBitmap(), 270);
                }
                titleImageView = portraitBottomTitleImage;
            } else {
                titleImageCaptureBitmap = ImageProcessingSDK.getTitleImageCaptureBitmap();
                titleImageView = landscapeBottomTitleImage;
            }
            if(null != titleImageCaptureBitmap) {
                titleImageView.setImageBitmap(titleImageCaptureBitmap);
            }
        }

        // For each alignment alignedTitleTextView is the view written in landscape and
        // titleTextView the one written in portrait; Top keeps the header views chosen above.
        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Top")) {
            alignedTitleTextView =  titleTextView;
            titleTextView = titleTextView;
        }
        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Center")) {
            alignedTitleTextView = centerTextView2;
            titleTextView =  portraitCenterTextView;
        }
        if (ImageProcessingSDK.idTitleAlignment.equalsIgnoreCase("Bottom")) {
            alignedTitleTextView = landscapeBottomTextView1;
            titleTextView = portraitBottomTextView1;
        }
        // Hint views per alignment; for Center both fields end up on center_textview_1, since
        // portraitHintTextView was already bound to it.
        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Top")) {
            landscapeHintTextView = landscapeHeaderTextView;
            portraitHintTextView = portraitHeaderTextView2;
        }
        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Center")) {
            landscapeHintTextView = portraitHintTextView;
        }
        if (ImageProcessingSDK.idHintMsgAlignment.equalsIgnoreCase("Bottom")) {
            landscapeHintTextView = landscapeBottomTextView2;
            portraitHintTextView = portraitBottomTextView2;
        }
        // Debug scores are shown only when the SDK runs in debug mode.
        if (!ImageProcessingSDK.isEnableDebug()) {
            debugTextView.setVisibility(View.GONE);
        }

        // Both exit buttons report IMAGE_NOT_CAPTURED and then close the screen.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendNotCapturedResult(ResponseStatusCode.IMAGE_NOT_CAPTURED);
            }
        });

        portraitExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendNotCapturedResult(ResponseStatusCode.IMAGE_NOT_CAPTURED);
            }
        });

        captureButton = (ImageButton) findViewById(R.id.capture_btn);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button blocks a second tap; clearing captureRequested marks this
                // as a manual shot, so onPictureTaken crops the picture to the template without a
                // blur check.
                captureButton.setEnabled(false);
                captureRequested = false;
                takePicture();
            }
        });

        try {
            // The task runs on the Timer's own background thread, which is why showCaptureButton
            // posts its change to the UI thread.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    showCaptureButton();
                }
            };
            captureTimer = new Timer();
            captureTimer.schedule(timerTask, captureTimeoutSeconds * 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Frames arrive only when a back camera exists and OpenCV loads; otherwise a toast is
        // shown and no frame is analysed.
        if (CameraUtils.findBackCameraId() > -1) {
            if (OpenCVLoader.initDebug()) {
                cameraView.enableView();
                cameraView.setOnTouchListener(this);
            }
        } else {
            Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
        }

        // Colour ints start at 0; a blank or unparsable string leaves 0, which the setAlpha calls
        // below turn into black at the configured alpha. Color.parseColor needs the '#' prefix the
        // stored strings lack, and its exceptions are only logged.
        int faceOutLineColorCode = 0x000000;
        int detectedFaceOutlineColorCode = 0x000000;
        int faceOutSideOutlineColorCode = 0x000000;

        try {
            if (!SdkUtils.isBlank(idOutlineColor)) {
                faceOutLineColorCode = Color.parseColor("#" + idOutlineColor);
            }
        } catch (Exception e) {
            Logger2.logDebug("SKIP_IMAGE", "Unable to parse face_outline_color " + e);
        }

        try {
            if (!SdkUtils.isBlank(detectedIdOutlineColor)) {
                detectedFaceOutlineColorCode = Color.parseColor("#" + detectedIdOutlineColor);
            }
        } catch (Exception e) {
            Logger2.logDebug("SKIP_IMAGE", "Unable to parse detected_id_outline_color " + e);
        }

        try {
            if (!SdkUtils.isBlank(idOutsideOutlineColor)) {
                faceOutSideOutlineColorCode = Color.parseColor("#" + idOutsideOutlineColor);
            }
        } catch (Exception e) {
            Logger2.logDebug("SKIP_IMAGE", "Unable to parse id_outside_outline_color " + e);
        }

        try {
            if (!SdkUtils.isBlank(detectedIdOutsideOutlineColor)) {
                detectedOutsideColor = Color.parseColor("#" + detectedIdOutsideOutlineColor);
            }
        } catch (Exception e) {
            Logger2.logDebug("SKIP_IMAGE", "Unable to parse id_outside_outline_color " + e);
        }

        // cornerPaint draws the outline, cornerPaintAlt the detected outline and backgroundPaint
        // the outside area; each alpha is its fraction times 255, truncated, so 0.5 gives 127.
        overlayView.cornerPaint.setColor(faceOutLineColorCode);
        overlayView.cornerPaint.setAlpha((int) (idOutlineAlpha * 255));
        overlayView.cornerPaintAlt.setColor(detectedFaceOutlineColorCode);
        overlayView.cornerPaintAlt.setAlpha((int) (detectedIdOutlineAlpha * 255));
        overlayView.backgroundPaint.setColor(faceOutSideOutlineColorCode);
        overlayView.backgroundPaint.setAlpha((int) (idOutsideOutlineAlpha * 255));
        overlayView.drawDimMask = false;

        // The exit arrows take the outline colour and alpha so they match the frame.
        exitButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        exitButton.setColorFilter(faceOutLineColorCode);
        exitButton.setAlpha(idOutlineAlpha);

        portraitExitButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow_portrait));
       portraitExitButton.setColorFilter(faceOutLineColorCode);
        portraitExitButton.setAlpha(idOutlineAlpha);

        // Portrait writes the page title to titleTextView and landscape to alignedTitleTextView,
        // matching the alignment choices above.
        if(isPortrait) {
            titleTextView.setText(pageTitle);
        } else {
            alignedTitleTextView.setText(pageTitle);
        }

        // A hide flag hides both orientation views; otherwise both are made visible only when
        // neither already is, so a layout that shows one of them is left as it is.
        if (ImageProcessingSDK.hideIdCaptureTitle) {
            titleTextView.setVisibility(View.GONE);
            alignedTitleTextView.setVisibility(View.GONE);
        } else if (titleTextView.getVisibility() != View.VISIBLE && alignedTitleTextView.getVisibility() != View.VISIBLE)  {
            titleTextView.setVisibility(View.VISIBLE);
            alignedTitleTextView.setVisibility(View.VISIBLE);
        }
        if (ImageProcessingSDK.hideIdCaptureHintMsg) {
            portraitHintTextView.setVisibility(View.GONE);
            landscapeHintTextView.setVisibility(View.GONE);
        } else if (portraitHintTextView.getVisibility() != View.VISIBLE && landscapeHintTextView.getVisibility() != View.VISIBLE) {
            portraitHintTextView.setVisibility(View.VISIBLE);
            landscapeHintTextView.setVisibility(View.VISIBLE);
        }
        if (ImageProcessingSDK.hideIdCaptureTitleImg) {
            titleImageView.setVisibility(View.GONE);
        } else if(titleImageView.getVisibility() != View.VISIBLE) {
            titleImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called once the preview runs, with the frame size; it fixes the template box in frame
     * pixels, sizes the overlay's inner box in view pixels through the camera view's scale, and
     * picks a picture resolution. With scale 1.5 and a 1080×670 template the inner box is
     * 1620×1005.
     */
    @Override
    public void onCameraViewStarted(int width, int height) {
        float previewScale = (float) cameraView.getScale();
        cameraView.setCameraDisplayOrientation(this, CameraUtils.findBackCameraId());
        cameraView.enableContinuousFocus();
        templateRect = computeTemplateRect(width, height, idTemplate);
        overlayView.innerRect = new RectF(0, 0, templateRect.width * previewScale, templateRect.height * previewScale);
        overlayView.setTemplate(idTemplate);
        overlayView.drawTemplateItems = true;
        overlayView.drawRects = true;
        overlayView.invalidate();

        List<Camera.Size> sizeList = cameraView.getPictureResolutionList();
        // A picture size is set only when the camera reports any; chooseOptimalSize picks one
        // against the default preview width and height.
        if (null != sizeList && sizeList.size() > 0) {
            pictureSize = CameraUtils.chooseOptimalSize(sizeList, CameraUtils.defaultPreviewWidth, CameraUtils.defaultPreviewHeight);
            Log.d("SDK", ":::getBestResolution mPictureSize Width " + pictureSize.width + " Height " + pictureSize.height);
            cameraView.setPictureResolution(pictureSize);
        }
        // The portrait hint is rotated 270°, so its width is limited by the inner box's height
        // rather than its width; 95% of 1005 gives 954.
        if(isPortrait) {
            portraitHintTextView.setRotation(270);
            portraitHintTextView.setWidth((int) (overlayView.innerRect.height() * 0.95f));
        } else {
            landscapeHintTextView.setWidth((int) (overlayView.innerRect.width() * 0.95f));
        }
    }

    /**
     * Frees the mats kept between frames; fullFrame is freed at the start of the next frame
     * instead.
     */
    @Override
    public void onCameraViewStopped() {
        ImageUtils.releaseMat(rgbaFrame);
        ImageUtils.releaseMat(capturedRegion);
        ImageUtils.releaseMats(colorChannels);
    }

    /**
     * Runs once per preview frame on the camera thread and returns the mat to display. It grades
     * the frame, shows one hint, searches each HSV channel for a document box, and when a box fits
     * the template either sends a crop at once, sends the sharpest crop after eleven aligned
     * frames, or asks for a picture.
     */
    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        // The previous frame's mats are released first, so only one set is alive at a time.
        ImageUtils.releaseMat(rgbaFrame);
        ImageUtils.releaseMat(fullFrame);
        ImageUtils.releaseMats(colorChannels);

        rgbaFrame = inputFrame.rgba();
        // On a mirrored camera the frame is rotated 180° in place, so analysis, drawing and
        // cropping all work on the rotated frame.
        if (cameraView.mirrored) {
            if (null != rgbaFrame) {
                Core.rotate(rgbaFrame, rgbaFrame, Core.ROTATE_180);
            }
        }
        // After a result is sent, frames are only shown until the screen closes.
        if (resultSent) {
            return rgbaFrame;
        }
        // Rectangles are drawn onto rgbaFrame, so crops are taken from this clone to keep the
        // drawings out of the output.
        fullFrame = rgbaFrame.clone();
        // Downscale to a quarter and convert to HSV; channel 2 holds the brightness
        Mat smallMat = new Mat();
        Imgproc.resize(rgbaFrame, smallMat, new Size(), 0.25f, 0.25f, Imgproc.INTER_LINEAR);
        Imgproc.cvtColor(smallMat, smallMat, Imgproc.COLOR_RGBA2BGR);
        Imgproc.cvtColor(smallMat, smallMat, Imgproc.COLOR_BGR2HSV_FULL);
        // Factors that map small-image coordinates back to the full frame; a 1280×720 frame
        // resized to 320×180 gives 4.0 on each axis.
        double scaleX = rgbaFrame.width() * 1d / smallMat.width();
        double scaleY = rgbaFrame.height() * 1d / smallMat.height();

        // After HSV_FULL conversion channel 0 is hue, 1 saturation and 2 value; all three scores
        // below are measured on the value channel.
        Core.split(smallMat, colorChannels);
        ImageUtils.releaseMat(smallMat);

        // All three scores are computed and shown, but the hint follows a fixed priority of dark,
        // then focus, then glare, and a frame failing any of them returns before the document
        // search.
        boolean isTooDark = false;
        boolean isOutOfFocus = false;
        boolean isGlare = false;

        int lightScore = ImageUtils.meanBrightness(colorChannels.get(2));
        Logger2.logDebug("SKIP_IMAGE", "Light Score: " + lightScore);
        if (lightScore <= lightThreshold) {
            isTooDark = true;
        }

        int focusScore = ImageUtils.measureBlur(colorChannels.get(2));
        Logger2.logDebug("SKIP_IMAGE", "Focus Score: " + focusScore);
        if (focusScore <= focusThreshold) {
            isOutOfFocus = true;
        }

        double glareScore = measureGlarePercent(colorChannels.get(2));
        Logger2.logDebug("SKIP_IMAGE", "Glare% Score: " + glareScore);
        if (glareScore > glareThreshold) {
            isGlare = true;
        }
        showScores(lightScore, focusScore, glareScore);

        if (isTooDark) {
            showHint(tooDarkMessage);
            return rgbaFrame;
        }
        if (isOutOfFocus) {
            showHint(outOfFocusMessage);
            return rgbaFrame;
        }
        if (isGlare) {
            showHint(tooMuchGlareMessage);
            return rgbaFrame;
        }
        showHint(alignDocumentMessage);
        List<Scalar> colors = createRectColors();

        // Hue, saturation and value are searched in turn, and each found box is drawn in red,
        // green or blue respectively, since the Scalars are in the frame's RGBA order. The first
        // channel whose box passes the tolerance test decides the frame.
        for (int i = 0; i <= 2; i++) {
            Mat im = colorChannels.get(i);
            Rect docRect = findDocumentRect(im, scaleX, scaleY, templateRect);
            // The channel is released straight after its search because nothing else reads it in
            // this frame.
            ImageUtils.releaseMat(im);

            if (null != docRect) {
                Imgproc.rectangle(rgbaFrame, new Point(docRect.tl().x, docRect.tl().y), new Point(docRect.br().x, docRect.br().y), colors.get(i), 2);
            }
            if (isRectWithinTolerance(templateRect, docRect)) {

                // The crop grows the box by 10% of its width left and right and 5% of its height
                // top and bottom, clamped to the frame; width and height hold the bottom-right
                // corner, not sizes. A box from (200, 100) to (1000, 600) becomes (120, 75) to
                // (1080, 625).
                double x = docRect.tl().x - (0.1 * docRect.width);
                if (x < 0)
                    x = 0;
                double y = docRect.tl().y - (0.05 * docRect.height);
                if (y < 0)
                    y = 0;
                double width = docRect.br().x + (0.1 * docRect.width);
                if (width > fullFrame.width())
                    width = fullFrame.width();
                double height = docRect.br().y + (0.05 * docRect.height);
                if (height > fullFrame.height())
                    height = fullFrame.height();

                Rect expandRect = new Rect(new Point(x, y), new Point(width, height));
                // A frame sharper than sharpCaptureThreshold is taken at once; otherwise it only
                // counts toward the stable-frame total.
                if (focusScore > sharpCaptureThreshold) {
                    Logger2.logDebug("SKIP_IMAGE", "Image Captured 1");
                    ImageUtils.releaseMat(capturedRegion);
                    capturedRegion = new Mat(fullFrame, expandRect);
                    ImageUtils.releaseMat(fullFrame);
                    updateOverlay(true);
                    // In auto-capture mode captureRequested makes sure only one picture is
                    // requested; otherwise the cropped preview region is handed on directly.
                    if (useAutoCapture) {
                        if (!captureRequested) {
                            captureRequested = true;
                            takePicture();
                        }
                    } else {
                        sendSuccessResult(capturedRegion);
                    }
                    return rgbaFrame;
                } else {
                    // capturedRegion is replaced only when focus improves, so it always holds the
                    // crop from the sharpest aligned frame so far. Because the count is not reset
                    // on failing frames, the eleven frames need not be consecutive.
                    stableFrameCount++;
                    if (bestFocusScore < focusScore) {
                        bestFocusScore = focusScore;
                        ImageUtils.releaseMat(capturedRegion);
                        capturedRegion = new Mat(fullFrame, expandRect);
                        ImageUtils.releaseMat(fullFrame);
                    }
                    // More than 10 means the eleventh aligned frame triggers the send of the best
                    // crop kept so far.
                    if (stableFrameCount > 10) {
                        Logger2.logDebug("SKIP_IMAGE", "Image Captured 2");
                        ImageUtils.releaseMat(fullFrame);
                        updateOverlay(true);
                        if (useAutoCapture) {
                            if (!captureRequested) {
                                captureRequested = true;
                                takePicture();
                            }
                        } else {
                            sendSuccessResult(capturedRegion);
                        }
                        return rgbaFrame;
                    }
                }
                return rgbaFrame;
            }
        }
        return rgbaFrame;
    }

    /**
     * Receives the JPEG bytes from takePicture, shows the processing overlay, decodes and
     * normalises the image, picks either a template crop of the picture or the preview region,
     * rotates it for orientation and mirroring, and opens the preview. If decoding fails, null
     * goes to openPreview.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        processingLayout.setVisibility(View.VISIBLE);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (null != bitmap) {
            bitmap = ImageUtils.base64ToBitmap(ImageUtils.bitmapToBase64Limited(this, bitmap, ImageUtils.maxLevel));
            boolean isValidImage = false;

            // Only pictures requested by the frame loop are checked: the picture is downscaled and
            // blur-scored on the value channel like a preview frame, and it passes at a score of
            // at least focusThreshold.
            if (captureRequested) {
                Mat mat = new Mat();
                Utils.bitmapToMat(bitmap, mat);
                Mat smallMat = new Mat();
                Imgproc.resize(mat, smallMat, new Size(), 0.25f, 0.25f, Imgproc.INTER_LINEAR);
                Imgproc.cvtColor(smallMat, smallMat, Imgproc.COLOR_RGBA2BGR);
                Imgproc.cvtColor(smallMat, smallMat, Imgproc.COLOR_BGR2HSV_FULL);
                Vector<Mat> vector = new Vector<>();
                Core.split(smallMat, vector);
                int blurScore = ImageUtils.measureBlur(vector.get(2));
                ImageUtils.releaseMat(mat);
                ImageUtils.releaseMat(smallMat);
                ImageUtils.releaseMats(vector);
                isValidImage = blurScore >= focusThreshold;
            }

            // A passing or manual picture is cropped to the template; a failing automatic one
            // falls back to the preview region chosen by the frame loop.
            if ((captureRequested && isValidImage) || !captureRequested) {
                if (null != bitmap) {
                    // The template box is recomputed for the picture's own size, and the crop is
                    // scaled to matchCount wide by totalCount tall, 830×1170 with the defaults.
                    Rect cropRect = computeTemplateRect(bitmap.getWidth(), bitmap.getHeight(), idTemplate);
                    Bitmap cropped = Bitmap.createBitmap(bitmap, cropRect.x, cropRect.y, cropRect.width, cropRect.height);
                    bitmap = Bitmap.createScaledBitmap(cropped, idTemplate.matchCount, idTemplate.totalCount, true);
                }
            } else {
                bitmap = ImageUtils.matToBitmap(capturedRegion);
            }

            // Portrait output is turned 90°, in the opposite direction when the camera is mirrored
            // because those frames were already turned 180°; landscape output is turned only when
            // mirrored.
            if (isPortrait) {
                if (cameraView.mirrored) {
                    bitmap = ImageUtils.rotateBitmapWithMat(bitmap, Core.ROTATE_90_COUNTERCLOCKWISE);
                } else {
                    bitmap = ImageUtils.rotateBitmapWithMat(bitmap, Core.ROTATE_90_CLOCKWISE);
                }
            } else {
                if (cameraView.mirrored) {
                    bitmap = ImageUtils.rotateBitmapWithMat(bitmap, Core.ROTATE_180);
                }
            }
        }
        openPreview(bitmap);
    }

    /**
     * A touch on the camera view asks for autofocus while the camera is open and enabled;
     * returning false leaves the event unconsumed in every case.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (getSupportActionBar().isShowing()) {
            return false;
        }
        if (!cameraView.isCameraOpen() || !cameraView.isEnabled()) {
            return false;
        }
        triggerAutoFocus();
        return false;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // The flag is cleared whatever the outcome, so the next touch can request focus again.
        autoFocusPending.set(false);
    }

    public void triggerAutoFocus() {
        // A new request is sent only when none is pending, and this activity is the callback that
        // clears the flag.
        if (!autoFocusPending.get()) {
            autoFocusPending.set(true);
            cameraView.requestAutoFocus(this);
        }
    }

    /**
     * This activity is the PictureCallback, so the result arrives in onPictureTaken.
     */
    public void takePicture() {
        cameraView.takePicture(this);
    }

    /**
     * Called from the Timer thread, so the visibility change is posted to the UI thread.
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
     * Template boxes always try the full-width fit first and fall back to fitting by height.
     */
    private Rect computeTemplateRect(int screenWidth, int screenHeight, SessionState idTemplate) {
        return computeCenteredRect(screenWidth, screenHeight, idTemplate, true);
    }

    /**
     * Centres a box of the template's ratio: width is 93% of the screen width and height follows
     * from the ratio; if that box is taller than the screen, it retries from height. With 1280×720
     * and a ratio of 1.5, the first try gives 1190.4×793.6 with top −36.8, so the retry gives
     * height 669.6 and width 669.6×1.5=1004.4 at (137.8, 25.2). The retry puts top at 3.5% of the screen
     * height, which is never negative, so it recurses at most once.
     */
    private Rect computeCenteredRect(int screenWidth, int screenHeight, SessionState idTemplate, boolean preferHorizontal) {
        double ratio = idTemplate.getRatio();
        double width;
        double height;
        if (preferHorizontal) {
            width = screenWidth * 0.93;
            height = width / ratio;
        } else {
            height = screenHeight * 0.93;
            width = height * ratio;
        }
        Point tl = new Point((screenWidth - width) / 2d, (screenHeight - height) / 2d);
        Point br = new Point(tl.x + width, tl.y + height);
        if (tl.y < 0) {
            return computeCenteredRect(screenWidth, screenHeight, idTemplate, false);
        }
        return new Rect(tl, br);
    }

    /**
     * Returns the share of the template area, in percent, covered by near-white spots on the given
     * channel. Pixels above 250 become 255, outer contours larger than 5 pixels of area are
     * summed, and the sum is divided by the template box's area. On a 320×180 channel whose box is
     * about 270×167, contours of 400 and 3 give 400×100/45090 ≈ 0.89%.
     */
    private double measureGlarePercent(Mat roi) {
        try {
            Mat mat = new Mat();
            Rect rect = computeTemplateRect(roi.width(), roi.height(), idTemplate);
            Mat mask = new Mat(roi, rect);
            Imgproc.threshold(mask, mat, 250, 255, Imgproc.THRESH_BINARY);
            Vector<MatOfPoint> contours = new Vector<>();
            Imgproc.findContours(mat, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            double glareArea = 0;
            for (MatOfPoint contour : contours) {
                double area = Imgproc.contourArea(contour);
                // Specks of 5 pixels of area or less are ignored so scattered noise does not count
                // as glare.
                if (area > 5) {
                    glareArea += area;
                }
                contour.release();
            }
            double percent = (glareArea * 100) / rect.area();
            ImageUtils.releaseMat(mat);
            ImageUtils.releaseMat(mask);
            return percent;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Formats the scores on the UI thread: light and focus padded to three digits and glare
     * rounded to two, so 7, 42 and 0.89 show as 007, 042 and 01.
     */
    private void showScores(final int light, final int focus, final double glare) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DecimalFormat decimalFormat = new DecimalFormat("000");
                String lightFormatted = decimalFormat.format(light);
                String focusFormatted = decimalFormat.format(focus);
                decimalFormat = new DecimalFormat("00");
                String glareFormatted = decimalFormat.format(glare);
                String scoreString = lightLabel + ": " + lightFormatted + " " + focusLabel + ": " + focusFormatted + " " + glareLabel + "%: " + glareFormatted;
                debugTextView.setText(scoreString);
            }
        });
    }

    /**
     * Posts the hint text to the hint view used by the current orientation.
     */
    private void showHint(final String hint) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isPortrait) {
                    portraitHintTextView.setText(hint);
                } else {
                    landscapeHintTextView.setText(hint);
                }
            }
        });
    }

    /**
     * Switches the outside area to the detected colour whatever isDetected is, and passes the flag
     * only to setSidesOn; the paint changes happen on the calling thread and only the redraw is
     * posted to the UI thread.
     */
    private void updateOverlay(boolean isDetected) {
        overlayView.backgroundPaint.setColor(detectedOutsideColor);
        overlayView.backgroundPaint.setAlpha((int) (detectedIdOutsideOutlineAlpha * 255));
        overlayView.setSidesOn(isDetected);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.invalidate();
            }
        });
    }

    /**
     * One colour per channel searched in onCameraFrame, indexed the same way.
     */
    private List<Scalar> createRectColors() {
        List<Scalar> scalars = new Vector<>();
        scalars.add(new Scalar(255, 0, 0));
        scalars.add(new Scalar(0, 255, 0));
        scalars.add(new Scalar(0, 0, 255));
        return scalars;
    }

    /**
     * Finds document edges on one downscaled channel by comparing mean brightness of adjacent
     * columns and rows inside a search window around the template, and returns the box in
     * full-frame pixels or null. The window is the template scaled down, enlarged 1.4 times,
     * shifted back by 20% of that size and clamped to the image. For a 1080×670 template at (100,
     * 25) and scale 4 on a 320×180 channel, it grows to 378×234 starting at (−50, −40) and is
     * clamped to the whole 320×180.
     */
    public Rect findDocumentRect(Mat grayMat, double scaleX, double scaleY, Rect searchRect) {
        Log.d("SDK", ":::searchRoi.width "+searchRect.width + " searchRoi.height: "+searchRect.height);
        int searchH = (int) ((searchRect.height / scaleY) * (1.4));
        int searchW = (int) ((searchRect.width / scaleX) * (1.4));
        int startX = (int) (searchRect.tl().x / scaleX) - (int) ((searchW) * (0.2));
        int startY =  (int) (searchRect.tl().y / scaleY) - (int) ((searchH) * (0.2));
        if (startX < 0)
            startX = 0;
        if (startY < 0)
            startY = 0;
        if (searchH > grayMat.height() - startY)
            searchH = grayMat.height() - startY;
        if (searchW > grayMat.width() - startX)
            searchW = grayMat.width() - startX;

        Log.d("SDK", ":::x "+startX + " y: "+startY);
        Log.d("SDK", ":::width "+searchW + " height: "+searchH);
        Log.d("SDK", ":::im.width "+grayMat.width() + " im.height: "+grayMat.height());

        // Each entry is the absolute difference between the mean of one column (or row) and the
        // next, so a document edge shows as a peak.
        double[] vertical = new double[searchW - 1];
        for (int i = 0; i < searchW - 1; i++) {
            Mat p1 = new Mat(grayMat, new org.opencv.core.Rect(i + startX, startY, 1, searchH));
            Mat p2 = new Mat(grayMat, new org.opencv.core.Rect(i+1 + startX, startY, 1, searchH));
            vertical[i] = Math.abs(Core.mean(p1).val[0] - Core.mean(p2).val[0]);
            p1.release();
            p2.release();
        }
        double[] horizontal = new double[searchH - 1];
        for (int i = 0; i < searchH - 1; i++) {
            Mat p1 = new Mat(grayMat, new org.opencv.core.Rect(startX, i + startY, searchW, 1));
            Mat p2 = new Mat(grayMat, new org.opencv.core.Rect(startX, i+1 + startY, searchW, 1));
            horizontal[i] = Math.abs(Core.mean(p1).val[0] - Core.mean(p2).val[0]);
            p1.release();
            p2.release();
        }
        int left = -1;
        int right = -1;
        int top = -1;
        int bottom = -1;
        // Left and top come from the first difference above 9 scanning forward, right and bottom
        // from the first above 9 scanning backward.
        for (int i = 0; i < vertical.length; i++) { // from left
            if (vertical[i] > 9) {
                left = i + startX;
                break;
            } else {
                if (left != -1) {
                    if (vertical[i] > 5) {
                        left = i + startX;
                    }
                }
            }
        }
        for (int i = vertical.length - 1; i >= 0; i--) {
            if (vertical[i] > 9) {
                right = i + startX;
                break;
            } else {
                if (right != -1) {
                    if (vertical[i] > 5) {
                        right = i + startX;
                    }
                }
            }
        }
        for (int i = 0; i < horizontal.length; i++) {
            if (horizontal[i] > 9) {
                top = i + startY;
                break;
            } else {
                if (top != -1) {
                    if (horizontal[i] > 5) {
                        top = i + startY;
                    }
                }
            }
        }
        for (int i = horizontal.length - 1; i >= 0; i--) {
            if (horizontal[i] > 9) {
                bottom = i + startY;
                break;
            } else {
                if (bottom != -1) {
                    if (horizontal[i] > 5) {
                        bottom = i + startY;
                    }
                }
            }
        }

        // All four edges are required; they are scaled back to the frame, so a left edge at column
        // 30 with scale 4 lands at x 120.
        if (left != -1 && right != -1 && top != -1 && bottom != -1) {
            return new Rect(new Point(left * scaleX, top * scaleY), new Point(right * scaleX, bottom * scaleY));
        }
        return null;
    }

    /**
     * Accepts the box when each edge lies at most 3% of the template size outside the template and
     * at most 10% inside it. For a template at x 100, width 1080, the left edge may lie between
     * 67.6 and 208 and the right between 1072 and 1212.4.
     */
    private boolean isRectWithinTolerance(Rect template, Rect docRect) {
        double higherTolerance = 0.1;
        double lowerTolerance = 0.03;
        // ADJUST DOCUMENT INSIDE BOX
        if (null == docRect) {
            return false; // Nothing detected
        }
        if (docRect.x < template.x - (lowerTolerance * template.width)) { // 3% Tolerance
            return false;
        }
        if (docRect.x > template.x + (higherTolerance * template.width)) { // 10% Tolerance
            return false;
        }
        if (docRect.br().x > template.br().x + (lowerTolerance * template.width)) {
            return false;
        }
        if (docRect.br().x < template.br().x - (higherTolerance * template.width)) {
            return false;
        }
        if (docRect.br().y > template.br().y + (lowerTolerance * template.height)) {
            return false;
        }
        if (docRect.br().y < template.br().y - (higherTolerance * template.height)) {
            return false;
        }
        if (docRect.y < template.y - (lowerTolerance * template.height)) {
            return false;
        }
        if (docRect.y > template.y + (higherTolerance * template.height)) {
            return false;
        }
        return true;
    }

    /**
     * Marks the result as sent, turns the region into a normalised bitmap, rotates it 90° in
     * portrait and opens the preview. On failure the flag is cleared so the frame loop keeps
     * searching.
     */
    private void sendSuccessResult(Mat capturedRect) {
        Log.d("SDK", ":::::::::::::::sendSuccessResult");
        try {
            resultSent = true;
            Bitmap bitmap = ImageUtils.matToBitmap(capturedRect);
            bitmap = ImageUtils.base64ToBitmap(ImageUtils.bitmapToBase64Limited(this, bitmap, ImageUtils.maxLevel));
            if (isPortrait) {
                bitmap = ImageUtils.rotateBitmap(bitmap, 90);
            }
            openPreview(bitmap);
        } catch (Exception e) {
            Log.d("SDK", ":::::::::::::::sendSuccessResult Exception ::: " + e);
            Log.d("SDK", ":::::::::::::::sendSuccessResult Exception occurred continuing process");
            resultSent = false;
            updateOverlay(false);
        }
    }

    /**
     * Reports IMAGE_NOT_CAPTURED with an empty property map through the callback that matches
     * imageType, preferring the image-processing response listener and otherwise casting the
     * general SDK listener to the matching interface. An unmatched type sends nothing, and the
     * activity finishes either way.
     */
    public void sendNotCapturedResult(final ResponseStatusCode responseStatusCode) {

        if(null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                /* Creating dummy map to send as param */
                    if (responseStatusCode == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
                        HashMap properties = new HashMap<>();
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureProofOfAddressResultAvailable(properties, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBankStatementResultAvailable(properties, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureBirthCertificateResultAvailable(properties, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onAutoImageCaptureResultAvailable(properties, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureGenericDocumentResultAvailable(properties, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }
                    }
                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                /* Creating dummy map to send as param */
                    if (responseStatusCode == ResponseStatusCode.IMAGE_NOT_CAPTURED) {
                        HashMap properties = new HashMap<>();
                        if (imageType.equals(ImageType.POA_IMAGE.toString())) {
                            ((ProofOfAddressResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener())
                                    .onCaptureProofOfAddressResultAvailable(properties, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BANK_STATEMENT.toString())) {
                            ((BankStatementResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener())
                                    .onCaptureBankStatementResultAvailable(properties, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.BIRTH_CERTIFICATE.toString())) {
                            ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener())
                                    .onCaptureBirthCertificateResultAvailable(properties, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.FRONT.toString()) || imageType.equals(ImageType.BACK.toString())) {
                            ((AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener())
                                    .onAutoImageCaptureResultAvailable(properties, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        } else if (imageType.equals(ImageType.GENERIC_DOCUMENT.toString())) {
                            ((GenericDocumentResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener())
                                    .onCaptureGenericDocumentResultAvailable(properties, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
                        }
                    }
                }
            });
        }
        finish();
    }

    /**
     * The image goes through the static field rather than the intent; the same settings bundle is
     * forwarded, and this screen closes.
     */
    private void openPreview(Bitmap bitmap) {
        if (!previewOpened.compareAndSet(false, true)) {
            return;
        }
        capturedBitmap = bitmap;
        Intent intent = new Intent(this, ImagePreviewActivity.class);
        intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", intentBundle);
        startActivity(intent);
        finish();
    }

    /**
     * Each text uses the SDK label for its key when that label is not blank, otherwise the app's
     * string resource.
     */
    private void loadLabels() {
        lightLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("light")) ? ImageProcessingSDK.getLabelForKey("light") : getString(R.string.light);
        focusLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("focus")) ? ImageProcessingSDK.getLabelForKey("focus") : getString(R.string.focus);
        glareLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("glare")) ? ImageProcessingSDK.getLabelForKey("glare") : getString(R.string.glare);
        alignDocumentMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("align_document_img_capture")) ? ImageProcessingSDK.getLabelForKey("align_document_img_capture") : getString(R.string.align_document_img_capture);
        tooDarkMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture")) ? ImageProcessingSDK.getLabelForKey("subject_is_too_dark_img_capture") : getString(R.string.subject_is_too_dark_img_capture);
        outOfFocusMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("out_of_focus_img_capture")) ? ImageProcessingSDK.getLabelForKey("out_of_focus_img_capture") : getString(R.string.out_of_focus_img_capture);
        tooMuchGlareMessage = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture")) ? ImageProcessingSDK.getLabelForKey("too_much_glare_img_capture") : getString(R.string.too_much_glare_img_capture);
        pageTitle = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("page_title_image_capture")) ? ImageProcessingSDK.getLabelForKey("page_title_image_capture") : getString(R.string.capturing_identification);
    }

    // Back button is disabled on this screen
    @Override
    public void onBackPressed() {

    }
}
