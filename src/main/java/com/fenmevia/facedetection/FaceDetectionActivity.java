/*
 * Runs a live face capture screen over an OpenCV camera preview. Each frame is transposed and
 * halved, scored for light and focus, then searched with cascade classifiers for a face and,
 * inside it, a mouth, both eyes and a nose. The third frame with all four features becomes the
 * reference; later such frames are compared with it for eye-to-nose height, nose x position and
 * nose-to-mouth gap. A gap inside the smile band with the head steady, met twice, ends the
 * capture. Counters and reference values are shared between onCameraFrame, resetCounters and the
 * detectors. finishWithStatus hands the static result bitmaps to a preview screen or to storage
 * and the SDK listener.
 */
package com.fenmevia.facedetection;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.acquisitionapp.views.CameraJavaView;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.FileUtils;
import com.fenmevia.core.Logger2;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.helpers.CameraUtils;
import com.fenmevia.helpers.LocaleHelper;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.client.FaceDetectionListener;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.imageprocessing.FormData;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.imageprocessing.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

/**
 * Serves as the frame listener for both camera views and as a Camera.PictureCallback. All
 * detection runs inside onCameraFrame, and its UI changes are posted through the runOnUiThread
 * helpers below.
 */
public class FaceDetectionActivity extends Activity implements Camera.PictureCallback, CameraBridgeViewBase.CvCameraViewListener2 {

    private static final String TAG = "FACE_DETECT";
    /**
     * Holds the unmasked reference frame once a smile is accepted. Being static, it outlives this
     * activity so the preview or storage code can read it, and onCreate recycles any bitmap left
     * from an earlier run.
     */
    public static Bitmap resultFaceImage;
    /**
     * Holds the masked RGB565 copy made by processBitmap from the same reference frame.
     */
    public static Bitmap resultFaceCopy;
    /**
     * Set to the very object held by resultFaceCopy, so recycling either one recycles both; the
     * isRecycled checks in finishWithStatus keep the second recycle from running.
     */
    public static Bitmap resultThumbnail;
    /**
     * Options passed in by the caller; finishWithStatus forwards the same bundle to the preview
     * activity.
     */
    private Bundle faceDetectionBundle;

    /**
     * A brightness score from ImageUtils.meanBrightness at or below this value marks the frame as
     * dark.
     */
    private int lightThreshold = 60;
    /**
     * A score from ImageUtils.measureBlur at or below this value marks the frame as blurry, which
     * skips detection for that frame.
     */
    private int focusThreshold = 20;
    /**
     * Lower edge of the accepted smile band; the upper edge is this value plus 25, so the default
     * accepts 15 up to but not including 40.
     */
    private int smileThreshold = 15;
    boolean launchFrontCamera = true;
    boolean showPreviewScreen = true;
    private double faceRatioMin = 1.5;
    /**
     * Largest allowed change, in percentage points of frame height, between the current
     * eye-to-nose height and the reference frame's.
     */
    private double heightChangeLimit = 2.0;

    /**
     * Largest allowed change, in percentage points of frame width, between the current nose centre
     * x and the reference frame's.
     */
    private double noseMoveLimit = 1.5;

    private int previewWidth = 1280;
    private int previewHeight = 720;

    private double faceAreaRatio = 0.4;

    private CameraJavaView frontCameraView;

    private CameraJavaView backCameraView;
    private ImageButton backImageButton;
    private ImageButton flashButton;
    private ImageButton switchCameraButton;
    private ImageButton rotateLeftButton;
    private ImageButton rotateRightButton;

    private ImageView lightHintView;
    private ImageView smileHintView;

    private TextView statusText;
    private TextView thresholdText;

    /**
     * Changed in steps of 90 by the rotate buttons with no bound or wrap, and set back to 0 when
     * the camera is switched.
     */
    private int rotation = 0;

    private int unusedAngle = 44;

    private String orientation = "portrait";
    /**
     * Picks which of the two views is shown, enabled and given its orientation in
     * onCameraViewStarted.
     */
    private boolean useBackCamera = true;
    /**
     * Chosen once per camera in onCameraViewStarted; the switch button clears it so the next
     * camera picks a size from its own supported list.
     */
    private Camera.Size pictureSize = null;

    //unused variable
    private boolean unusedFlag = false;

    /**
     * The transposed frame in portrait shape. While processing it is halved, overlays are drawn on
     * it, and it is then doubled and transposed back for display.
     */
    private Mat rgbaFrame;
    /**
     * Grey version of the halved frame. All feature detectors read it, so the overlays drawn on
     * rgbaFrame never disturb detection.
     */
    private Mat grayFrame;

    /**
     * Full-resolution transposed frame cloned before any scaling or drawing; the reference frame
     * is copied from it.
     */
    private Mat originalFrame;

    /**
     * The Mat returned to the camera view. It is released at the start of the next onCameraFrame
     * call, not straight after being returned.
     */
    private Mat outputFrame;

    /**
     * Halved frame saved before any overlay is drawn, used to wipe the overlays when the face is
     * too small.
     */
    private Mat scaledFrameCopy;

    /**
     * Loaded from the LBP cascade path; it is used both for live detection and again on the
     * full-resolution result in buildResultBitmap.
     */
    private CascadeClassifier faceCascade;
    private CascadeClassifier mouthCascade;
    /**
     * detectEyes uses this one once validFrameCount is above 3, and openEyeCascade before that.
     */
    private CascadeClassifier eyeCascade;
    private CascadeClassifier openEyeCascade;
    private CascadeClassifier noseCascade;

    /**
     * Minimum face size for detectMultiScale, set from the first processed frame to 20% of the
     * halved frame and never recomputed. For a 1280x720 preview, the transposed and halved frame
     * is 360x640, giving 72 wide by 128 high.
     */
    private int faceSearchHeight = 0;
    private int faceSearchWidth = 0;

    /**
     * Receives the H, S and V planes of the quarter-size HSV frame; index 2, the V plane, feeds
     * both the light and focus scores.
     */
    private Vector<Mat> colorChannels = new Vector<Mat>();

    /**
     * Full-resolution reference copy taken on the third valid frame; on success this frame, not
     * the current one, becomes the result image.
     */
    private Mat secondFrame;

    /**
     * Set by finishWithStatus; once true, onCameraFrame only transposes each frame back and forth
     * without detection.
     */
    private boolean finished = false;

    /**
     * Counts consecutive dark frames; a brighter frame sets it back to 0. resetCounters leaves it
     * alone, so once past darkFrameLimit every further dark frame shows the dark message and
     * resets again.
     */
    private int darkFrameCount = 0;
    private int darkFrameLimit = 5;

    /**
     * Frames that passed the light and focus checks but had no face; past noFaceLimit the counters
     * are reset.
     */
    private int noFaceCount = 0;
    private int noFaceLimit = 10;

    /**
     * Consecutive comparisons whose height change went over heightChangeLimit; past
     * heightChangeMax the counters are reset.
     */
    private int heightChangeCount = 0;
    private int heightChangeMax = 10;

    /**
     * Consecutive comparisons whose nose shift went over noseMoveLimit; past noseMoveMax the
     * counters are reset.
     */
    private int noseMoveCount = 0;
    private int noseMoveMax = 10;

    /**
     * Smile comparisons that passed since the last failing comparison. A second one ends the
     * capture, and resetCounters does not clear it.
     */
    private int stableFrameCount = 0;

    private double unusedValueA = 0;
    private double unusedValueB = 0;
    /**
     * The three reference measures saved on the third valid frame, against which every later valid
     * frame is compared; resetCounters zeroes them.
     */
    private double secondHeightPercent = 0;
    private double secondNoseMouthDiff = 0;
    private double secondNosePosition = 0;
    /**
     * Latest smile difference against the reference, scaled up for small faces; it is also shown
     * in the threshold text.
     */
    private double noseMouthDiffPercent = 0;

    /**
     * Frames with face, mouth, both eyes and nose found. At 1 and 2 the move-closer message stays,
     * at 3 the reference is captured, and above 3 frames are compared. It also selects the eye
     * cascade.
     */
    private int validFrameCount = 0;

    //unused
    private double unusedValueC = 0;
    private int unusedCountA = 0;
    private int unusedCountB = 0;

    /**
     * Screen diagonal in inches. Above 5 the minimum face height drops to 8.0%, and above 5.5
     * wrapText puts four words per line instead of three.
     */
    private double screenSize = 0;

    /**
     * Labels used only to build the debug threshold text.
     */
    private String lightLabel;
    private String focusLabel;
    private String smileLabel;

    //messages
    private String tooDarkMessage;
    /**
     * Status messages resolved once in loadLabels and already wrapped by wrapText.
     */
    private String outOfFocusMessage;
    private String moveCloserMessage;
    private String cameraMovementMessage;
    private String smilePleaseMessage;
    private String faceDetectedMessage;

    /**
     * Filled on success with light, focus, smile and elapsed time, then sent to the preview screen
     * as a JSON string.
     */
    private JSONObject imageConfigData = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Screen size must be read before loadLabels, because wrapText picks its words-per-line
        // from it. The bundle must be read before initViews, which depends on useBackCamera.
        super.onCreate(savedInstanceState);
        AppContext.setActivity(this, true);
        LocaleHelper.setLocale(getBaseContext(), ImageProcessingSDK.getLanguage());
        // Keeps the display on and hides the status bar for the life of this window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.face_detect_surface_view);

        //Diagonal screen call
        screenSize = SdkXmlUtils.getScreenDiagonalInches(this);
        Logger2.logDebug(TAG, "Screen Size : " + screenSize);

        // The static result bitmaps may still hold an earlier capture, so they are recycled before
        // this run can set new ones.
        if (resultFaceImage != null && !resultFaceImage.isRecycled()) resultFaceImage.recycle();
        if (resultFaceCopy != null && !resultFaceCopy.isRecycled()) resultFaceCopy.recycle();

        // The launching intent must carry FACE_DETECTION_BUNDLE, since the getInt and getBoolean
        // calls dereference it. Keys missing from the bundle keep the field defaults.
        faceDetectionBundle = getIntent().getBundleExtra("FACE_DETECTION_BUNDLE");
        lightThreshold = faceDetectionBundle.getInt("LIGHT_THRESHOLD", lightThreshold);
        focusThreshold = faceDetectionBundle.getInt("FOCUS_THRESHOLD", focusThreshold);
        smileThreshold = faceDetectionBundle.getInt("SMILE_THRESHOLD", smileThreshold);
        launchFrontCamera = faceDetectionBundle.getBoolean("LAUNCH_FRONT_CAMERA", launchFrontCamera);
        showPreviewScreen = faceDetectionBundle.getBoolean("SHOW_PREVIEW_SCREEN", showPreviewScreen);

        // The front-camera flag decides which view initViews shows and which one onResume
        // re-enables.
        if (launchFrontCamera) {
            useBackCamera = false;
        } else {
            useBackCamera = true;
        }

        loadLabels();

        initViews();
        // The elapsed time since this timer started goes into imageConfigData when a smile is
        // accepted.
        SdkXmlUtils.startTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onPause, which disables both views. Only the view matching useBackCamera is
        // enabled again, and only when CameraUtils reports an id above -1 for that camera.
        if (useBackCamera && CameraUtils.findBackCameraId() > -1) {
            backCameraView.enableView();
        } else if (!useBackCamera && CameraUtils.findFrontCameraId() > -1) {
            frontCameraView.enableView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (frontCameraView != null)
            frontCameraView.disableView();
        if (backCameraView != null)
            backCameraView.disableView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds the widgets, shows one camera view and, only when the OpenCV native library loads,
     * starts that camera and loads the five cascades. The button listeners are set whether or not
     * loading worked. If initDebug fails the cascades stay null, and every detector then returns
     * null, so no face is ever found.
     */
    public void initViews() {
        backCameraView = (CameraJavaView) findViewById(R.id.back_camera_view);
        frontCameraView = (CameraJavaView) findViewById(R.id.front_camera_view);

        flashButton = (ImageButton) findViewById(R.id.flash_toggle);
        switchCameraButton = (ImageButton) findViewById(R.id.camera_switch);
        rotateLeftButton = (ImageButton) findViewById(R.id.rot_left);
        rotateRightButton = (ImageButton) findViewById(R.id.rot_right);

        backImageButton = (ImageButton) findViewById(R.id.back_img_button);

        statusText = (TextView) findViewById(R.id.status);
        thresholdText = (TextView) findViewById(R.id.threshold_values);

        lightHintView = (ImageView) findViewById(R.id.light_hint_imgview);
        smileHintView = (ImageView) findViewById(R.id.smile_hint_imgview);

        // Only the front view is given an explicit camera index here.
        frontCameraView.setCameraIndex(Camera.CameraInfo.CAMERA_FACING_FRONT);

        if (useBackCamera) {
            backCameraView.setVisibility(View.VISIBLE);
            frontCameraView.setVisibility(View.GONE);
        } else {
            backCameraView.setVisibility(View.GONE);
            frontCameraView.setVisibility(View.VISIBLE);
        }

        // Both views report to this activity; frames come from whichever one is enabled.
        backCameraView.setCvCameraViewListener(this);
        frontCameraView.setCvCameraViewListener(this);

        // initDebug loads OpenCV from the app's packaged native libraries and returns false when
        // that fails.
        if (OpenCVLoader.initDebug()) {
            Logger2.logDebug(TAG, "OpenCV initialized successfully");
            if (useBackCamera) {
                int backCameraId = CameraUtils.findBackCameraId();
                if (backCameraId > -1) {
                    Logger2.logDebug(TAG, "Enabling back camera view");
                    backCameraView.enableView();
                    switchCameraButton.setImageResource(R.drawable.cam_switch_back);
                } else {

                    Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
                }
            } else {
                if (CameraUtils.findFrontCameraId() > -1) {
                    Logger2.logDebug(TAG, "Enabling front camera view");
                    frontCameraView.enableView();
                    switchCameraButton.setImageResource(R.drawable.cam_switch_front);
                } else {

                    Toast.makeText(this, getString(R.string.front_camera_not_found), Toast.LENGTH_LONG).show();
                }
            }

            flashButton.setImageResource(R.drawable.cam_flash_off);
            rotateLeftButton.setImageResource(R.drawable.cam_rot_left);
            rotateRightButton.setImageResource(R.drawable.cam_rot_right);

            // the cascade files ship in the assets folder "Cascade"; each is deleted once loaded
            FileUtils.copyAssetsDirectory("Cascade", SdkPaths.cascadeDir, this);
            faceCascade = new CascadeClassifier(SdkPaths.lbpCascadePath);
            if (null == faceCascade) {
                Logger2.logDebug(TAG, "faceCascade not initialized");
            } else {
                Logger2.logDebug(TAG, "faceCascade initialized successfully");
            }
            // The classifier reads its file in the constructor, so the copied file can be deleted
            // straight after loading.
            FileUtils.deleteFile(new File(SdkPaths.lbpCascadePath));

            // Loaded from eyeXmlPath and used for eyes only once a reference frame exists.
            eyeCascade = new CascadeClassifier(SdkPaths.eyeXmlPath);
            if (null == eyeCascade) {
                Logger2.logDebug(TAG, "eyeCascade not initialized");
            }
            FileUtils.deleteFile(new File(SdkPaths.eyeXmlPath));

            // Loaded from eyeCascadePath and used for eyes until the reference frame is taken.
            openEyeCascade = new CascadeClassifier(SdkPaths.eyeCascadePath);
            if (null == openEyeCascade) {
                Logger2.logDebug(TAG, "openEyeCascade not initialized");
            }
            FileUtils.deleteFile(new File(SdkPaths.eyeCascadePath));

            mouthCascade = new CascadeClassifier(SdkPaths.mouthCascadePath);
            if (null == mouthCascade) {
                Logger2.logDebug(TAG, "mouthCascade not initialized");
            }
            FileUtils.deleteFile(new File(SdkPaths.mouthCascadePath));

            noseCascade = new CascadeClassifier(SdkPaths.noseCascadePath);
            if (null == noseCascade) {
                Logger2.logDebug(TAG, "noseCascade not initialized");
            }
            FileUtils.deleteFile(new File(SdkPaths.noseCascadePath));
        }

        // The on-screen back button is the only way to cancel, because onBackPressed is empty; it
        // reports LIVE_FACE_NOT_DETECTED.
        backImageButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finishWithCancel();
            }
        });

        // The sign is reversed between cameras: left subtracts 90 for the front camera and adds 90
        // for the back one, and the right button does the opposite.
        rotateLeftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!useBackCamera) {
                    rotation -= 90;
                } else {
                    rotation += 90;
                }
            }
        });

        rotateRightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!useBackCamera) {
                    rotation += 90;
                } else {
                    rotation -= 90;
                }
            }
        });

        // Cycles the back camera's flash: off goes to torch, torch goes to off, and any other mode
        // goes to torch. The front view's flash is never touched.
        flashButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if ("off".equalsIgnoreCase(backCameraView.getFlash())) {
                    backCameraView.setFlash("torch");
                    flashButton.setImageResource(R.drawable.cam_flash_on);
                } else if ("torch".equalsIgnoreCase(backCameraView.getFlash())) {
                    backCameraView.setFlash("off");
                    flashButton.setImageResource(R.drawable.cam_flash_off);
                } else {
                    backCameraView.setFlash("torch");
                    flashButton.setImageResource(R.drawable.cam_flash_on);
                }
            }
        });

        // The old view is disabled before the new one is enabled, so only one holds the camera.
        // pictureSize is cleared so onCameraViewStarted chooses a size for the new camera, and
        // flash is hidden for the front one.
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rotation = 0;
                if (useBackCamera) {
                    flashButton.setVisibility(View.GONE);
                    backCameraView.setVisibility(View.GONE);
                    backCameraView.disableView();
                    pictureSize = null;
                    frontCameraView.setCvCameraViewListener(FaceDetectionActivity.this);
                    frontCameraView.setVisibility(View.VISIBLE);
                    frontCameraView.enableView();
                    useBackCamera = false;
                    switchCameraButton.setImageResource(R.drawable.cam_switch_front);
                } else {
                    flashButton.setVisibility(View.VISIBLE);
                    frontCameraView.setVisibility(View.GONE);
                    frontCameraView.disableView();
                    pictureSize = null;
                    backCameraView.setCvCameraViewListener(FaceDetectionActivity.this);
                    backCameraView.setVisibility(View.VISIBLE);
                    backCameraView.enableView();
                    useBackCamera = true;
                    switchCameraButton.setImageResource(R.drawable.cam_switch_back);
                }
            }
        });

        // Hidden right after setup; onCameraViewStarted only ever hides it again, and nothing in
        // this class sets it back to visible.
        switchCameraButton.setVisibility(View.GONE);

        // The scores still update every frame; outside SDK debug mode they are simply not shown.
        if (!ImageProcessingSDK.isEnableDebug()) {
            thresholdText.setVisibility(View.GONE);
        }

    }

    /**
     * Runs when a view's camera starts; the width and height arguments are not read. It sets the
     * display orientation and continuous focus, and picks the picture size once per camera from
     * CameraUtils' default preview size. Any exception is logged and swallowed, so a failure
     * leaves the camera with whatever settings it already had.
     */
    @Override
    public void onCameraViewStarted(int width, int height) {
        try {
            if (useBackCamera) {
                backCameraView.setCameraDisplayOrientation(this, CameraUtils.findBackCameraId());
                backCameraView.enableContinuousFocus();
                if (!backCameraView.isFlashSupported()) {
                    flashButton.setVisibility(View.GONE);
                }
                if (!backCameraView.areMultipleCameraSupported()) {
                    switchCameraButton.setVisibility(View.GONE);
                }
                if (null == pictureSize) {
                    List<Camera.Size> supportedPicSizes = backCameraView.getPictureResolutionList();
                    pictureSize = CameraUtils.chooseOptimalSize(supportedPicSizes, CameraUtils.defaultPreviewWidth, CameraUtils.defaultPreviewHeight);
                }
                backCameraView.setPictureResolution(pictureSize);
            } else {
                frontCameraView.setCameraDisplayOrientation(this, CameraUtils.findFrontCameraId());
                frontCameraView.enableContinuousFocus();
                if (!frontCameraView.isFlashSupported()) {
                    flashButton.setVisibility(View.GONE);
                }
                if (null == pictureSize) {
                    List<Camera.Size> supportedPicSizes = frontCameraView.getPictureResolutionList();
                    pictureSize = CameraUtils.chooseOptimalSize(supportedPicSizes, CameraUtils.defaultPreviewWidth, CameraUtils.defaultPreviewHeight);
                }
                frontCameraView.setPictureResolution(pictureSize);
            }

            Log.d("SDK", ":::getClosestCameraSize mPictureSize Width " + (pictureSize).width + " Height " + pictureSize.height);
        } catch (Exception exc1) {
            Logger2.logError(TAG, "Exception : onCameraViewStarted : " + exc1.getMessage());
        }
    }

    /**
     * Does all the per-frame work: scoring, detection, the four-feature check, the reference
     * capture and the smile comparison. It always returns the frame in the camera's orientation.
     * Overlays drawn while processing appear in the returned image.
     */
    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        boolean isDarkFrame = false;
        boolean isBlurryFrame = false;
        // The fields keep the previous frame's native mats alive, so they are freed here before
        // being replaced, including the output handed to the view one call earlier.
        ImageUtils.releaseMat(rgbaFrame);
        ImageUtils.releaseMat(grayFrame);
        ImageUtils.releaseMat(originalFrame);
        ImageUtils.releaseMat(outputFrame);
        ImageUtils.releaseMat(scaledFrameCopy);
        ImageUtils.releaseMats(colorChannels);

        rgbaFrame = new Mat();
        grayFrame = new Mat();

        // Transposing swaps width and height, so a 1280x720 landscape frame becomes 720x1280 for
        // detection. The final transpose turns it back for the view.
        Core.transpose(inputFrame.rgba(), rgbaFrame);
        if (!useBackCamera) {
            // A vertical flip of the transposed image reverses the original columns. After the
            // closing transpose, the front preview is therefore mirrored left to right whenever
            // the view does not mirror it itself.
            if (!frontCameraView.mirrored) {
                Core.flip(rgbaFrame, rgbaFrame, 0);
            }
        }

        if (!finished) {
            // Cloned before the halving and before any overlay, so the saved reference frame is
            // full size and clean.
            originalFrame = rgbaFrame.clone();

            // Detection works at half size; 720x1280 becomes 360x640. All rects and percentages
            // below are in this halved space, and the frame is doubled again before it is
            // returned.
            Imgproc.resize(rgbaFrame, rgbaFrame, new Size(), 0.5, 0.5, Imgproc.INTER_LINEAR);
            scaledFrameCopy = rgbaFrame.clone();

            //Convert from RGBA to GRAY
            Imgproc.cvtColor(rgbaFrame, grayFrame, Imgproc.COLOR_RGBA2GRAY);

            //light and focus scores are taken from the HSV value channel of a small copy
            Mat scaledFrame = new Mat();
            // A further quarter of the halved frame, for example 90x160 from 360x640, keeps the
            // light and focus scoring cheap.
            Imgproc.resize(rgbaFrame, scaledFrame, new Size(), 0.25, 0.25, Imgproc.INTER_LINEAR);
            // HSV conversion needs three channels, so alpha is dropped first. BGR2HSV_FULL then
            // reads the channels in the order RGBA2BGR left them.
            Imgproc.cvtColor(scaledFrame, scaledFrame, Imgproc.COLOR_RGBA2BGR);
            Imgproc.cvtColor(scaledFrame, scaledFrame, Imgproc.COLOR_BGR2HSV_FULL);

            Core.split(scaledFrame, colorChannels);
            ImageUtils.releaseMat(scaledFrame);

            // Dark frames only add to the consecutive count here; the too-dark message waits until
            // that count passes darkFrameLimit.
            int frame_brightness = ImageUtils.meanBrightness(colorChannels.get(2));
            Logger2.logDebug(TAG, "Reset: Light Score: " + frame_brightness);
            if (frame_brightness <= lightThreshold) {
                darkFrameCount++;
                isDarkFrame = true;
            } else {
                darkFrameCount = 0;
                isDarkFrame = false;
            }

            // Unlike darkness, blur has no counter: a single blurry frame skips detection and
            // shows the focus message.
            int frame_blurryRaw = ImageUtils.measureBlur(colorChannels.get(2));
            Logger2.logDebug(TAG, "Reset: Focus Score: " + frame_blurryRaw);

            if (frame_blurryRaw <= focusThreshold) {
                isBlurryFrame = true;
            } else {
                isBlurryFrame = false;
            }

            // The dark message wins only from the sixth consecutive dark frame on. An earlier dark
            // frame falls through to the blur or move-closer branch, even though it still skips
            // detection.
            if (darkFrameCount > darkFrameLimit) {
                Logger2.logDebug(TAG, "Reset: too dark");
                setStatusText(tooDarkMessage);
                setHintBackgrounds(R.drawable.light_gray, R.drawable.smile_gray);

            } else if (isBlurryFrame) {
                setStatusText(outOfFocusMessage);
                setHintBackgrounds(R.drawable.light_gray, R.drawable.smile_gray);
            } else if (validFrameCount < 3) {
                setStatusText(moveCloserMessage);
                setHintBackgrounds(R.drawable.light_green, R.drawable.smile_orange);
            }

            // Any counter past its limit throws away the progress, including the reference values,
            // so the user starts again from the first valid frame.
            if (darkFrameCount > darkFrameLimit || noFaceCount > noFaceLimit || heightChangeCount > heightChangeMax || noseMoveCount > noseMoveMax) {
                resetCounters();
            }

            // Dark or blurry frames skip detection entirely, so they add nothing to noFaceCount or
            // validFrameCount.
            if (!isDarkFrame && !isBlurryFrame) {
                Logger2.logDebug(TAG, "Face: processing frames");
                // The minimum face size is fixed from the first processed frame and kept for the
                // rest of the session.
                if (faceSearchWidth <= 0) {
                    faceSearchWidth = (int) (rgbaFrame.width() * 0.2);
                }
                if (faceSearchHeight <= 0) {
                    faceSearchHeight = (int) (rgbaFrame.height() * 0.2);
                }
                Rect face = null;

                boolean bFace = false;
                boolean bMouth = false;
                boolean bEyes = false;
                boolean bNose = false;

                // Returns the largest face found, in halved-frame coordinates, or null.
                face = detectFace(grayFrame, faceSearchWidth, faceSearchHeight);

                if (null != face) {
                    Logger2.logDebug(TAG, "Face: Face detected");
                    bFace = true;
                    // The oval is painted on rgbaFrame only; grayFrame, which the feature
                    // detectors read, is left untouched.
                    drawFaceOval(face);
                    noFaceCount = 0;

                    // A view into grayFrame's data, with coordinates relative to the face's
                    // top-left corner.
                    Mat croppedImg2 = grayFrame.submat(face);

                    int mouthOffsetX = 0;
                    // The mouth is searched in the lower half of the face. For a 150x150 face the
                    // offset is 75 and the region is 150x75.
                    int mouthOffsetY = (int) Math.round(face.height * 0.5);
                    Mat mouthFace = new Mat(croppedImg2, new Rect(mouthOffsetX, mouthOffsetY, (face.width - mouthOffsetX), (face.height - mouthOffsetY)));

                    // The returned rect is relative to mouthFace, and drawMouthInFrame adds the
                    // face corner and both offsets to place it in the frame.
                    Rect mouthRaw = detectMouth(mouthFace);
                    // Stays an empty rect when no mouth is found, but then bMouth is false and it
                    // is never read.
                    Rect mouthRect = new Rect();
                    ImageUtils.releaseMat(mouthFace);
                    if (null != mouthRaw) {
                        mouthRect = drawMouthInFrame(face, mouthRaw, mouthOffsetX, mouthOffsetY);
                        Logger2.logDebug(TAG, "Face: Mouth detected");
                        bMouth = true;
                    }

                    // Two side-by-side eye regions are built in frame coordinates. For a 160x160
                    // face: leftEyeOffset 10, eyeWidth (160-20)/2 = 70, eyeHeight 53 and
                    // eyeTopOffset (int)35.5 = 35. The left region then covers x+10 to x+80 and
                    // the right one x+80 to x+150, both from y+35.
                    int eyeWidth = (face.width - 2 * face.width / 16) / 2;
                    int eyeHeight = (int) (face.height / 3);
                    int eyeTopOffset = (int) (face.height / 4.5);
                    int leftEyeOffset = (int) (face.width / 16);

                    Rect leftEyeArea = new Rect((face.x) + leftEyeOffset, (int) (face.y + eyeTopOffset), eyeWidth, eyeHeight);
                    Rect rightEyeArea = new Rect((face.x + leftEyeOffset + eyeWidth), (int) (face.y + eyeTopOffset), eyeWidth, eyeHeight);

                    // These are views into grayFrame rather than into the face crop, which is why
                    // drawEyeInFrame takes the regions' own x and y instead of face offsets.
                    Mat leftEye = new Mat(grayFrame, leftEyeArea);
                    Mat rightEye = new Mat(grayFrame, rightEyeArea);

                    Rect leftEyeRaw = detectEyes(leftEye);
                    Rect rightEyeRaw = detectEyes(rightEye);
                    Rect rightEyeRect = new Rect();
                    Rect leftEyeRect = new Rect();

                    // Both regions must yield an eye; a single eye counts as no eyes. The height
                    // measure below uses rightEyeRect's centre.
                    if (leftEyeRaw != null && rightEyeRaw != null) {
                        rightEyeRect = drawEyeInFrame(face, leftEyeRaw, leftEyeArea.x, leftEyeArea.y);
                        leftEyeRect = drawEyeInFrame(face, rightEyeRaw, rightEyeArea.x, rightEyeArea.y);
                        Logger2.logDebug(TAG, "Face: Eyes detected");
                        bEyes = true;
                    }
                    ImageUtils.releaseMat(leftEye);
                    ImageUtils.releaseMat(rightEye);

                    int noseOffsetX = 0;
                    // The nose band starts 40% down the face and is half the face high. For a
                    // 160-high face that is rows 64 to 144 of the face.
                    int noseOffsetY = (int) Math.round(face.height * 0.4);
                    Mat noseFace = new Mat(croppedImg2, new Rect(noseOffsetX, noseOffsetY, (face.width - noseOffsetX), (int) (face.height * 0.5)));

                    Rect noseRaw = detectNose(noseFace);
                    Rect noseRect = new Rect();
                    ImageUtils.releaseMat(noseFace);
                    if (null != noseRaw) {
                        Logger2.logDebug(TAG, "Face: Nose Detected");
                        noseRect = drawNoseInFrame(face, noseRaw, noseOffsetX, noseOffsetY);
                        bNose = true;
                    }

                    // Freed only after mouthFace and noseFace, the views taken from it, were
                    // released.
                    ImageUtils.releaseMat(croppedImg2);
                    // A frame counts as valid only with all four features. A missing feature
                    // leaves validFrameCount, the drift counters and stableFrameCount unchanged.
                    if (bFace && bMouth && bEyes && bNose) {
                        validFrameCount++;

                        //get right eye center Y coordinate
                        double currentFrameRightEyeCenterY = rightEyeRect.tl().y + rightEyeRect.height / 2;
                        // The eye and nose centres use integer halving of the rect heights before
                        // they are added to the double top y.
                        Logger2.logDebug(TAG, "Current Frame: rightEyeCenter : " + currentFrameRightEyeCenterY);

                        //get nose center Y coordinate
                        double currentFrameNoseCenterY = noseRect.tl().y + noseRect.height / 2;
                        Logger2.logDebug(TAG, "Current Frame: noseCenter : " + currentFrameNoseCenterY);

                        //get the distance between face eye and nose and convert it to percentage
                        double currentFrameFaceHeightPercent = ((currentFrameNoseCenterY - currentFrameRightEyeCenterY) / rgbaFrame.height()) * 100;

                        // Eye-to-nose height as a share of the halved frame height. With a
                        // 640-high frame, eye centre y 200 and nose centre y 260: 60 / 640 × 100 =
                        // 9.375.
                        Logger2.logDebug(TAG, "Current Frame: nose_eye_dif : " + (currentFrameNoseCenterY - currentFrameRightEyeCenterY) + " mRgba.height() : " + rgbaFrame.height());
                        Logger2.logDebug(TAG, "Current Frame: current_Frame_Face_Height_Percentage : " + currentFrameFaceHeightPercent);

                        //get the nose horizontal x coordinate and convert it to percentage
                        double currentFrameNosePosition = ((noseRect.tl().x + noseRect.width / 2) / rgbaFrame.width()) * 100;

                        // Nose centre x as a share of frame width. A centre at x 180 in a 360-wide
                        // frame gives 50.
                        Logger2.logDebug(TAG, "Current Frame: noseRect.tl().x : " + noseRect.tl().x + " mRgba.width() : " + rgbaFrame.width());
                        Logger2.logDebug(TAG, "Current Frame: currentFrameNosePosition : " + currentFrameNosePosition);

                        //get the nose mouth distance difference and convert it to percentage
                        double currentFrameNoseMouthDiffPercent = ((mouthRect.tl().y - noseRect.tl().y) / (currentFrameNoseCenterY - currentFrameRightEyeCenterY)) * 100;

                        // The mouth-top minus nose-top gap, as a percentage of the eye-to-nose
                        // distance, so it does not depend on face size. Mouth top 300, nose top
                        // 240 and an eye-nose gap of 60 give 100. This is double division, so a
                        // zero eye-nose gap gives Infinity or NaN instead of throwing.
                        Logger2.logDebug(TAG, "Current Frame: Nose : mouthRectInFrame.tl().y : " + mouthRect.tl().y + " noseRectInFrame.tl().y : " + noseRect.tl().y);

                        Logger2.logDebug(TAG, "Current Frame: Nose : current_Frame_Nose_Mouth_Dif_Percentage: " + currentFrameNoseMouthDiffPercent);

                        // Minimum eye-to-nose height in percent: 8.5, or 8.0 on screens over 5
                        // inches. A 60 px gap in a 640-high frame (9.375) passes; a 50 px gap
                        // (7.8) fails.
                        double currentRatio = 8.5;
                        if (screenSize > 5) {
                            currentRatio = 8.0;
                        }

                        //if face too small, drop the drawn overlays and start over
                        if (currentFrameFaceHeightPercent < currentRatio) {
                            // The clean halved copy replaces the frame with overlays.
                            // resetCounters sets validFrameCount to 0 after it was just
                            // incremented, so this frame is neither captured as the reference nor
                            // compared.
                            ImageUtils.releaseMat(rgbaFrame);
                            rgbaFrame = scaledFrameCopy.clone();
                            resetCounters();
                        }

                        // Only the third consecutive valid frame, counted since the last reset,
                        // becomes the reference; the full-resolution clean frame is kept, and its
                        // measures are stored for comparison.
                        if (validFrameCount == 3) {
                            setStatusText(smilePleaseMessage);
                            setHintBackgrounds(R.drawable.light_green, R.drawable.face_smile_orange);

                            ImageUtils.releaseMat(secondFrame);
                            secondFrame = originalFrame.clone();

                            secondHeightPercent = currentFrameFaceHeightPercent;
                            Logger2.logDebug(TAG, "Frame 2nd: faceRect.height : " + face.height + " mRgba.height() : " + rgbaFrame.height());
                            Logger2.logDebug(TAG, "Frame 2nd: second_Frame_Face_Height_Percentage : " + secondHeightPercent);
                            secondNosePosition = currentFrameNosePosition;
                            Logger2.logDebug(TAG, "Frame 2nd: noseRect.tl().x : " + noseRect.tl().x + " mRgba.width() : " + rgbaFrame.width());
                            Logger2.logDebug(TAG, "Frame 2nd: secondFrameNosePosition : " + secondNosePosition);
                            secondNoseMouthDiff = currentFrameNoseMouthDiffPercent;
                            Logger2.logDebug(TAG, "Frame 2nd: Nose : mouthRectInFrame.tl().y : " + mouthRect.tl().y + " noseRectInFrame.tl().y : " + noseRect.tl().y + " faceRect.height : " + face.height);
                            Logger2.logDebug(TAG, "Frame 2nd: Nose : second_Frame_Nose_Mouth_Dif_Percentage: " + secondNoseMouthDiff);
                        }

                        if (validFrameCount > 3) {
                            // Every frame after the reference is measured against it. Reference
                            // height 9.4 and current 10.0 give a change of 0.6, within the 2.0
                            // limit.
                            double absHeightDifBetWeenFrames = Math.abs(currentFrameFaceHeightPercent - secondHeightPercent);
                            Logger2.logDebug(TAG, "Current Frame: Height_Percentage_Absolute_Difference : " + absHeightDifBetWeenFrames);

                            double noseXMovement = Math.abs(currentFrameNosePosition - secondNosePosition);
                            Logger2.logDebug(TAG, "Current Frame: nose_X_Movement_Percentage : " + noseXMovement);

                            noseMouthDiffPercent = Math.abs(currentFrameNoseMouthDiffPercent - secondNoseMouthDiff);
                            Logger2.logDebug(TAG, "Current Frame: Nose : Nose_Mouth_Absolute_Diff_Percentage Between Frames: " + noseMouthDiffPercent);

                            double sizeRatio = 0;

                            //small faces get their smile difference scaled up, by at most 1.4
                            if (currentFrameFaceHeightPercent < 14) {
                                double faceRatio = 0;
                                // A face at 10% gives 14 / 10 = 1.4 and one at 12% gives about
                                // 1.17. Anything below 10% is held at 1.4, and faces at 14% or
                                // more are left unscaled.
                                faceRatio = 14 / currentFrameFaceHeightPercent;
                                if (faceRatio > 1.4) {
                                    sizeRatio = 1.4;
                                } else {
                                    sizeRatio = faceRatio;
                                }
                                noseMouthDiffPercent = noseMouthDiffPercent * sizeRatio;
                            }

                            // Only consecutive breaches count toward the reset limits; a single
                            // steady comparison zeroes the count.
                            if (absHeightDifBetWeenFrames > heightChangeLimit) {
                                heightChangeCount++;
                            } else {
                                heightChangeCount = 0;
                            }

                            if (noseXMovement > noseMoveLimit) {
                                noseMoveCount++;
                            } else {
                                noseMoveCount = 0;
                            }

                            // With the default threshold, a scaled smile difference of 15 up to
                            // but not including 40 passes, provided the height change is at most
                            // 2.0 and the nose shift at most 1.5.
                            if (noseMouthDiffPercent >= smileThreshold && noseMouthDiffPercent < (smileThreshold + 25) && absHeightDifBetWeenFrames <= heightChangeLimit && noseXMovement <= noseMoveLimit) {
                                stableFrameCount += 1;

                                // A second passing comparison, with no failing one in between,
                                // accepts the smile; invalid frames in between do not break the
                                // run.
                                if (stableFrameCount > 1) {
                                    Logger2.logDebug(TAG, "Face detected");

                                    updateThresholdText(frame_brightness, frame_blurryRaw, noseMouthDiffPercent);

                                    setStatusText(faceDetectedMessage);
                                    setHintBackgrounds(R.drawable.light_green, R.drawable.smile_green);

                                    // The smile score is kept with at most two decimal places.
                                    String smileDegree = new DecimalFormat("#.##").format(noseMouthDiffPercent);
                                    imageConfigData = FaceDetectionNewActivity.buildAdditionalDataJson(String.valueOf(frame_brightness),
                                            String.valueOf(frame_blurryRaw), smileDegree, String.valueOf(SdkXmlUtils.getElapsedMillis()));

                                    // The bitmaps are made from the reference frame saved at
                                    // validFrameCount 3, so the accepted image is the neutral-face
                                    // frame, not the smiling one.
                                    Bitmap inputBMP = ImageUtils.matToBitmap(secondFrame);
                                    Bitmap processedBMP = this.processBitmap(inputBMP);
                                    try {
                                        resultFaceImage = inputBMP;
                                        resultFaceCopy = processedBMP;
                                        resultThumbnail = processedBMP;
                                    } catch (Exception e) {
                                        Logger2.logDebug(TAG, "onCameraFrame storeResultImages Exc: " + e.getMessage());
                                    }

                                    // finishWithStatus sets finished, so any frames still arriving
                                    // are passed through without detection.
                                    finishWithSuccess();
                                }
                            } else {
                                // Any failing comparison restarts the run of passing ones.
                                stableFrameCount = 0;

                                if (absHeightDifBetWeenFrames > heightChangeLimit || noseXMovement > noseMoveLimit) {
                                    // Movement zeroes the shown smile score, so the threshold text
                                    // reads 00 alongside the movement message.
                                    noseMouthDiffPercent = 0;
                                    setStatusText(cameraMovementMessage);
                                    setHintBackgrounds(R.drawable.light_green, R.drawable.smile_orange);
                                } else {
                                    setStatusText(smilePleaseMessage);
                                    setHintBackgrounds(R.drawable.light_green, R.drawable.face_smile_orange);
                                }
                            }
                        }
                    }
                } else {
                    noFaceCount++;
                }
            }

            // Runs for every processed frame, including dark and blurry ones, showing the latest
            // smile value.
            updateThresholdText(frame_brightness, frame_blurryRaw, noseMouthDiffPercent);

            // Restores the transposed size, for example 360x640 back to 720x1280, scaling the
            // drawn overlays with it.
            Imgproc.resize(rgbaFrame, rgbaFrame, new Size(), 2, 2, Imgproc.INTER_LINEAR);
        }

        // Transposed back to the camera's width-by-height layout, for example 720x1280 to
        // 1280x720.
        outputFrame = new Mat();
        Core.transpose(rgbaFrame, outputFrame);
        return outputFrame;
    }

    @Override
    public void onCameraViewStopped() {
        // Frees the native memory of the working mats and the reference frame when the camera
        // stops. The counters are left as they are.
        ImageUtils.releaseMat(rgbaFrame);
        ImageUtils.releaseMat(grayFrame);
        ImageUtils.releaseMat(originalFrame);
        ImageUtils.releaseMat(secondFrame);
        ImageUtils.releaseMat(scaledFrameCopy);
        ImageUtils.releaseMats(colorChannels);
    }

    /**
     * Ignores the captured JPEG data and only resumes the active view's camera.
     */
    public void onPictureTaken(byte[] data, Camera camera) {
        takePicture();
    }

    /**
     * Resumes the camera of whichever view is active; no picture is requested here.
     */
    public void takePicture() {
        if (useBackCamera) {
            backCameraView.resumeCamera();
        } else {
            frontCameraView.resumeCamera();
        }
    }

    /**
     * Converts the bitmap to a Mat, masks everything outside the face oval through
     * buildResultBitmap, and frees the temporary Mat.
     */
    private Bitmap processBitmap(Bitmap inputBitmap) {
        Bitmap output = null;
        Mat inputImage = new Mat();
        Utils.bitmapToMat(inputBitmap, inputImage);
        output = buildResultBitmap(inputImage);
        ImageUtils.releaseMat(inputImage);
        return output;
    }

    /**
     * Detects the face again on the full-resolution image. The minimum size is 20% of its
     * dimensions, for example 144x256 for a 720x1280 frame. If no face is found, maskOutsideFace
     * gets null, its NullPointerException is caught inside it, and the image is returned unmasked
     * as RGB565.
     */
    private Bitmap buildResultBitmap(Mat mat) {
        int myWidth = (int) (mat.width() * 0.2);
        int myHeight = (int) (mat.height() * 0.2);
        Rect face = detectFace(mat, myWidth, myHeight);
        mat = maskOutsideFace(mat, face);
        return ImageUtils.matToRgb565Bitmap(mat);
    }

    /**
     * Called for nearly every frame from the camera callback, so the text change is queued onto
     * the UI thread. setText is skipped when the text already matches.
     */
    private void setStatusText(final String _statusText) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!statusText.getText().equals(_statusText)) {
                    statusText.setText(_statusText);
                }
            }
        });
    }

    /**
     * Queues one runnable per call that sets both hint images.
     */
    private void setHintBackgrounds(final int _lightBg, final int _smileBg) {
        runOnUiThread(new Runnable() {
            public void run() {
                lightHintView.setBackgroundResource(_lightBg);
                smileHintView.setBackgroundResource(_smileBg);
            }
        });
    }

    /**
     * Pads light and focus to three digits and rounds smile to two. For example, light 72, focus 9
     * and smile 23.6 give "…: 072 …: 009 …%: 24" with the loaded labels.
     */
    private void updateThresholdText(final int lightScore, final int focusScore, final double smileScore) {
        runOnUiThread(new Runnable() {
            public void run() {
                DecimalFormat df = new DecimalFormat("000");
                String lightStr = df.format(lightScore);
                String focusStr = df.format(focusScore);
                DecimalFormat nf = new DecimalFormat("00");
                String smileStr = nf.format(smileScore);
                String thresholdTxt = lightLabel + ": " + lightStr + " " + focusLabel + ": " + focusStr + " " + smileLabel + "%: " + smileStr;
                thresholdText.setText(thresholdTxt);
            }
        });
    }

    /**
     * Returns the largest detection by area, keeping the first on ties, or null when the
     * classifier is missing, the image is empty or nothing is found. A scale factor of 1.1 and at
     * least 2 neighbours are used, with no upper size bound.
     */
    private Rect detectFace(Mat mat, int myWidth, int myHeight) {
        Rect maxRect = null;
        Rect[] faceList;

        if (faceCascade == null || mat.empty()) {
            return null;
        }

        MatOfRect faceMats = new MatOfRect();

        faceCascade.detectMultiScale(mat, faceMats, 1.1, 2, 2, new Size((myWidth), (myHeight)), new Size());
        faceList = faceMats.toArray();
        for (int i = 0; i < faceList.length; i++) {
            Rect newRect = faceList[i];
            if (null == maxRect) {
                maxRect = newRect;
                continue;
            }
            if (maxRect.area() < newRect.area()) {
                maxRect = newRect;
            }
        }
        faceMats.release();

        return maxRect;
    }

    /**
     * Paints everything outside an oval around the face with 247, in place, and returns the same
     * Mat. The mask starts non-zero everywhere and the filled ellipse zeroes the face oval, so
     * copyTo writes only outside it. The half-axes are 0.52 of the width and 0.7 of the height: a
     * 200x240 face gets 104 by 168, reaching past the rect's top and bottom.
     */
    private Mat maskOutsideFace(Mat rgba, Rect face) {
        try {
            double centerX = (face.x) + (face.width / 2);
            double centerY = (face.y) + (face.height / 2);
            Point faceCenter = new Point(centerX, centerY);

            Mat frameColorCopy = new Mat(rgba.size(), rgba.type());
            Imgproc.rectangle(frameColorCopy,
                    new Point(0, 0),
                    new Point(rgba.width(), rgba.height()),
                    new Scalar(247, 247, 247),
                    -1);

            Mat nMat = Mat.ones(rgba.size(), rgba.type());
            Core.bitwise_not(nMat, nMat);
            Imgproc.ellipse(nMat,
                    faceCenter,
                    new Size(face.width * 0.52, face.height * 0.7),
                    0,
                    0,
                    360,
                    new Scalar(0, 0, 0),
                    -1, -1,
                    0);
            frameColorCopy.copyTo(rgba, nMat);

            ImageUtils.releaseMat(nMat);
            ImageUtils.releaseMat(frameColorCopy);
        } catch (Exception exc1) {
            Logger2.logError(TAG, "Exception : drawFace: " + exc1.getMessage());
        }
        return rgba;
    }

    /**
     * Same oval masking as maskOutsideFace, but applied to rgbaFrame, so the live preview shows
     * only the face oval. Exceptions are logged and the frame is left as it was.
     */
    private void drawFaceOval(Rect face) {
        try {
            double centerX = (face.x) + (face.width / 2);
            double centerY = (face.y) + (face.height / 2);
            Point faceCenter = new Point(centerX, centerY);

            Mat frameColorCopy = new Mat(rgbaFrame.size(), rgbaFrame.type());
            Imgproc.rectangle(frameColorCopy,
                    new Point(0, 0),
                    new Point(rgbaFrame.width(), rgbaFrame.height()),
                    new Scalar(247, 247, 247),
                    -1);

            Mat nMat = Mat.ones(rgbaFrame.size(), rgbaFrame.type());
            Core.bitwise_not(nMat, nMat);
            Imgproc.ellipse(nMat,
                    faceCenter,
                    new Size(face.width * 0.52, face.height * 0.7),
                    0,
                    0,
                    360,
                    new Scalar(0, 0, 0),
                    -1, -1,
                    0);

            frameColorCopy.copyTo(rgbaFrame, nMat);

            ImageUtils.releaseMat(nMat);
            ImageUtils.releaseMat(frameColorCopy);
        } catch (Exception exc1) {
            Logger2.logError(TAG, "Exception : drawFace: " + exc1.getMessage());
        }
    }

    /**
     * Moves a rect found in the mouth region into frame coordinates by adding the face corner and
     * offsets. With face corner (100,200), offsetY 75 and a raw rect at (40,20) sized 70x30, the
     * result runs from (140,295) to (210,325). It draws a 0–180 degree half ellipse and returns an
     * empty rect if drawing throws.
     */
    public Rect drawMouthInFrame(Rect face, Rect nose, int offsetX, int offsetY) {
        Rect mouthRect = new Rect();
        try {
            Point mouthTL = new Point((face.tl().x + offsetX + nose.x), (face.tl().y + offsetY + nose.y));
            Point mouthCenter = new Point(mouthTL.x + nose.width / 2, mouthTL.y + nose.height / 2);

            //new mouth overlay
            Imgproc.ellipse(rgbaFrame,
                    mouthCenter,
                    new Size(nose.width * 0.6, nose.height * 0.4),
                    0,
                    0,
                    180,
                    new Scalar(0, 250, 0, 80),
                    2, Imgproc.LINE_AA,
                    0);

            Point mouthBR = new Point((face.tl().x + offsetX + nose.br().x), (face.tl().y + offsetY + nose.br().y));
            mouthRect = new Rect(mouthTL, mouthBR);
        } catch (Exception e) {
            Logger2.logError(TAG, "Exception : drawMouth: " + e.getMessage());
        }
        return mouthRect;
    }

    /**
     * The offsets passed here are the eye region's frame position, so the face rect plays no part
     * in the position. Region (110,235) with a raw rect at (12,10) sized 40x40 gives a rect from
     * (122,245) to (162,285).
     */
    public Rect drawEyeInFrame(Rect face, Rect nose, int leftEyeOffsetX, int leftEyeOffsetY) {
        Rect faceLeftEyeRect = new Rect();
        try {
            Point eyeLeftTL = new Point(((leftEyeOffsetX + nose.x)), ((leftEyeOffsetY + nose.y)));
            Point eyeLeftCenter = new Point(eyeLeftTL.x + nose.width / 2, eyeLeftTL.y + nose.height / 2);

            Imgproc.ellipse(rgbaFrame,
                    eyeLeftCenter,
                    new Size(nose.width * 0.7, nose.height * 0.4),
                    0,
                    0,
                    180,
                    new Scalar(0, 250, 0, 80),
                    2, Imgproc.LINE_AA,
                    0);

            Point eyeLeftBR = new Point((leftEyeOffsetX + nose.br().x), (leftEyeOffsetY + nose.br().y));
            faceLeftEyeRect = new Rect(eyeLeftTL, eyeLeftBR);
        } catch (Exception e) {
            Logger2.logError(TAG, "Exception : drawMouth: " + e.getMessage());
        }
        return faceLeftEyeRect;
    }

    /**
     * Same translation as the mouth, using the nose band's offsets, with a smaller half ellipse of
     * 0.4 by 0.3 of the rect.
     */
    private Rect drawNoseInFrame(Rect face, Rect nose, int offsetX, int offsetY) {
        Rect noseRect = new Rect();
        try {
            Point noseTL = new Point((face.tl().x + offsetX + nose.x), (face.tl().y + offsetY + nose.y));
            Point noseCenter = new Point(noseTL.x + nose.width / 2, noseTL.y + nose.height / 2);
            Imgproc.ellipse(rgbaFrame,
                    noseCenter,
                    new Size(nose.width * 0.4, nose.height * 0.3),
                    0,
                    0,
                    180,
                    new Scalar(0, 250, 0, 80),
                    2, Imgproc.LINE_AA,
                    0);

            Point noseBR = new Point((face.tl().x + offsetX + nose.br().x), (face.tl().y + offsetY + nose.br().y));
            noseRect = new Rect(noseTL, noseBR);
        } catch (Exception e) {
            Logger2.logError(TAG, "Exception : drawMouth: " + e.getMessage());
        }
        return noseRect;
    }

    /**
     * Clears the valid-frame and drift counters and the reference measures, so the next two valid
     * frames show move-closer and the third recaptures the reference. darkFrameCount,
     * stableFrameCount, noseMouthDiffPercent and secondFrame are left unchanged.
     */
    private void resetCounters() {
        validFrameCount = 0;
        noFaceCount = 0;
        heightChangeCount = 0;
        noseMoveCount = 0;
        secondHeightPercent = 0;
        secondNoseMouthDiff = 0;
        secondNosePosition = 0;
    }

    /**
     * Left empty so the hardware back key does nothing; only the on-screen back button cancels.
     */
    public void onBackPressed() {

    }

    /**
     * runOnUiThread inside finishWithStatus runs at once when called on the UI thread. From the
     * camera callback it is queued instead, so its work can run after finish() has been requested.
     */
    private void finishWithSuccess() {
        finishWithStatus(ResponseStatusCode.SUCCESS);
        finish();
    }

    /**
     * Called from the button listener on the UI thread, so the listener is notified before
     * finish().
     */
    private void finishWithCancel() {
        finishWithStatus(ResponseStatusCode.LIVE_FACE_NOT_DETECTED);
        finish();
    }

    /**
     * Sets finished first so frame processing stops, then reports on the UI thread. On success it
     * either opens the preview screen with the static bitmaps or stores them itself and calls the
     * listener. Any other status sends an empty map. The image processing response listener is
     * preferred; otherwise the SDK response listener is cast to FaceDetectionListener.
     */
    public void finishWithStatus(final ResponseStatusCode status) {
        finished = true;
        resetCounters();
        runOnUiThread(new Runnable() {
            public void run() {
                if(ResponseStatusCode.SUCCESS == status) {
                        if(showPreviewScreen) {
                            // The preview receives the bitmaps through the static fields, with the
                            // caller's bundle and the config JSON as extras.
                            Intent i = new Intent (FaceDetectionActivity.this, FaceImagePreviewActivity.class);
                            i.putExtra("FACE_DETECTION_BUNDLE", faceDetectionBundle);
                            i.putExtra("IMAGE_CONFIG_DATA", imageConfigData.toString());
                            startActivity(i);
                        } else {
                            //store image on disk
                            try {
                                // On an IOException the nested call reports SOME_ERROR_OCCURRED
                                // through the non-success branch and returns. The finally block
                                // recycles the three bitmaps on both the success and the error
                                // path.
                                FaceImagePreviewActivity.storeResultImages(resultFaceImage, resultFaceCopy, resultThumbnail, "N");
                            } catch (IOException e) {
                                Logger2.logDebug(TAG, "confirmButton storeResultImages Exc: " + e.getMessage());
                                finishWithStatus(ResponseStatusCode.SOME_ERROR_OCCURRED);
                                return;
                            } finally {

                                if (resultFaceImage != null && !resultFaceImage.isRecycled()) resultFaceImage.recycle();
                                if (resultFaceCopy != null && !resultFaceCopy.isRecycled()) resultFaceCopy.recycle();
                                if (resultThumbnail != null && !resultThumbnail.isRecycled()) resultThumbnail.recycle();
                            }

                            //notify the listener with the stored images, as the preview's confirm does
                            HashMap<String, String> result = new HashMap<>();
                            // The map is filled from FormData after storeResultImages has run,
                            // with auto capture marked "N".
                            result.put(FaceImageType.FACE.getFaceImageType(), FormData.getFaceImage());
                            result.put(FaceImageType.PROCESSED_FACE.getFaceImageType(), FormData.getProcessedFaceImage());
                            result.put(FaceImageType.OVAL_FACE.getFaceImageType(), FormData.getOvalFaceImage());
                            result.put("Is_Auto_Capture", "N");
                            if(null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(result, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                            } else {
                                ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(result, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                            }
                        }

                } else {
                    //notify the listener
                    if(null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(status));
                    } else {
                        ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(status));
                    }
                }
            }
        });
    }

    /**
     * Accepts only strong matches, with at least 10 neighbours and a scale step of 1.2. A mouth
     * must be at least 30% of the region's width and 10% of its height, and may fill the whole
     * region. For a 150x75 region the minimum is 45 by 7.5. The largest match is returned, or
     * null.
     */
    private Rect detectMouth(Mat mat) {
        Rect maxRect =null;
        Rect [] faceList;

        if (mouthCascade == null || mat.empty()) {
            return null;
        }

        MatOfRect faceMats = new MatOfRect();

        mouthCascade.detectMultiScale(mat, faceMats,
                1.2, 10,
                0,
                new Size((mat.width()*0.3), (mat.height()*0.1)),
                new Size( mat.width() ,  mat.height() ));

        faceList = faceMats.toArray();
        for (int i = 0; i < faceList.length; i++) {
            Rect newRect = faceList[i];
            if(null == maxRect) {
                maxRect = newRect;
                continue;
            }
            if(maxRect.area() < newRect.area()) {
                maxRect = newRect;
            }
        }
        faceMats.release();
        return maxRect;
    }

    /**
     * Both eye cascades must be loaded even though each call uses one. The 30x30 minimum means an
     * eye region under 30 px high never yields a match. Since the region is a third of the face
     * height, faces under 90 px high in the halved frame can never become valid.
     */
    private Rect detectEyes(Mat mat) {
        Rect maxRect =null;
        Rect[] eyeList;

        if (eyeCascade == null || openEyeCascade == null || mat.empty()) {
            return null;
        }

        MatOfRect eyeMats = new MatOfRect();

        if (validFrameCount > 3) {
            eyeCascade.detectMultiScale(mat, eyeMats, 1.15, 2, 6, new Size(30, 30), new Size());
        } else {
            openEyeCascade.detectMultiScale(mat, eyeMats, 1.15, 2, 6, new Size(30, 30), new Size());
        }

        eyeList = eyeMats.toArray();

        for (int i = 0; i < eyeList.length; i++) {
            Rect newRect = eyeList[i];
            if(null == maxRect) {
                maxRect = newRect;
                continue;
            }
            if(maxRect.area() < newRect.area()) {
                maxRect = newRect;
            }
        }
        eyeMats.release();
        return maxRect;
    }

    private Rect detectNose(Mat mat) {
        Rect maxRect =null;
        Rect[] noseList;

        if(noseCascade == null || mat.empty()) {
            return null;
        }

        MatOfRect noseMats = new MatOfRect();

        // scale factor 1.13, at least 2 neighbours, minimum object size 15x15, no maximum size
        noseCascade.detectMultiScale(mat, noseMats, 1.13, 2, 6, new Size(15, 15), new Size());

        // As in the other detectors, the largest match by area is kept, or null when none is
        // found.
        noseList = noseMats.toArray();
        for (int i = 0; i < noseList.length; i++) {
            Rect newRect = noseList[i];
            if(null == maxRect) {
                maxRect = newRect;
                continue;
            }
            if(maxRect.area() < newRect.area()) {
                maxRect = newRect;
            }
        }
        noseMats.release();
        return maxRect;
    }

    /**
     * Each text uses the SDK label for its key when that label is not blank, and otherwise the
     * string resource. Only the six status messages are then wrapped; the three score labels are
     * left as they are.
     */
    private void loadLabels() {

        lightLabel = SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("light")) ? getString(R.string.light) : ImageProcessingSDK.getLabelForKey("light");
        focusLabel = SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("focus")) ? getString(R.string.focus) : ImageProcessingSDK.getLabelForKey("focus");
        smileLabel = SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("smile")) ? getString(R.string.smile) : ImageProcessingSDK.getLabelForKey("smile");

        outOfFocusMessage = SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("out_of_focus_fc_detect")) ? getString(R.string.out_of_focus_fc_detect) : ImageProcessingSDK.getLabelForKey("out_of_focus_fc_detect");
        tooDarkMessage = SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("subject_is_too_dark_fc_detect")) ? getString(R.string.subject_is_too_dark_fc_detect) : ImageProcessingSDK.getLabelForKey("subject_is_too_dark_fc_detect");
        moveCloserMessage = SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("move_camera_closer_to_your_face")) ? getString(R.string.move_camera_closer_to_your_face) : ImageProcessingSDK.getLabelForKey("move_camera_closer_to_your_face");
        cameraMovementMessage = SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("camera_movement_fc_detect")) ? getString(R.string.camera_movement_fc_detect) : ImageProcessingSDK.getLabelForKey("camera_movement_fc_detect");
        smilePleaseMessage = SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("smile_please")) ? getString(R.string.smile_please) : ImageProcessingSDK.getLabelForKey("smile_please");
        faceDetectedMessage = SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("face_detected")) ? getString(R.string.face_detected) : ImageProcessingSDK.getLabelForKey("face_detected");

        //wrap messages
        outOfFocusMessage = wrapText(outOfFocusMessage);
        tooDarkMessage = wrapText(tooDarkMessage);
        moveCloserMessage = wrapText(moveCloserMessage);
        cameraMovementMessage = wrapText(cameraMovementMessage);
        smilePleaseMessage = wrapText(smilePleaseMessage);
        faceDetectedMessage = wrapText(faceDetectedMessage);
    }

    /**
     * Splits on single spaces and ends every wrapLimit-th word with a newline, all others with a
     * space. With a limit of 3, "Move camera closer to your face" becomes "Move camera closer\nto
     * your face\n". The last word always keeps a trailing space or newline.
     */
    private String wrapText(final String _text) {
        if(SdkUtils.isBlank(_text)) {
            return _text;
        }

        StringBuilder stringBuilder = new StringBuilder();
        String[] wordsList = _text.split(" ");
        int wrapLimit = 3;
        if(screenSize > 5.5) {
            wrapLimit = 4;
        }
        for(int index=0; index<wordsList.length; index++) {
            if(index != 0 && ((index+1) % wrapLimit) == 0) {
                stringBuilder.append(wordsList[index] + "\n");
            } else {
                stringBuilder.append(wordsList[index] + " ");
            }
        }
        return stringBuilder.toString();
    }
}
