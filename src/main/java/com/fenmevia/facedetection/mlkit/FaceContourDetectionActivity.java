/*
 * Runs an active selfie capture. Camera frames go through ML Kit contour detection in the inner
 * FaceContourProcessor, which needs exactly one face. It checks that face for placement in an
 * on-screen outline, then for brightness, focus and glare using OpenCV. It then asks the user to
 * turn the head in a random direction and accepts once the head angles pass the configured delta.
 * On success, the frame taken when the test started is masked to an oval, overlaid with outlines
 * and stored in static fields of FaceDetectionActivity, then handed to a preview activity or
 * straight to the SDK listener. Settings arrive in the FACE_DETECTION_BUNDLE extra, and the test
 * state (counters, testStarted, start angles, frameBusy, faceCaptured) is shared by the frame
 * callbacks, the buttons and resetCounters.
 */
package com.fenmevia.facedetection.mlkit;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.annotation.KeepName;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.client.FaceDetectionListener;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.Logger2;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.facedetection.FaceDetectionActivity;
import com.fenmevia.facedetection.FaceImagePreviewActivity;
import com.fenmevia.facedetection.FaceView;
import com.fenmevia.helpers.CameraUtils;
import com.fenmevia.helpers.LocaleHelper;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.FormData;
import com.fenmevia.imageprocessing.R;

import io.fotoapparat.view.CameraView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Lifecycle order matters. onCreate loads extras, labels and views and builds the CameraSource.
 * onResume checks the camera permission and only then starts the preview through initOpenCv.
 * onPause stops the preview and the arrow loop, and onDestroy releases the camera source.
 */
@KeepName
public final class FaceContourDetectionActivity extends Activity {

    /**
     * Created in startCamera, which onCreate calls. restartCameraPreview sets it back to null
     * after a failed start, and while it is null restartCameraPreview does nothing.
     */
    private CameraSource cameraSource = null;
    /**
     * Looked up in onCreate and used for start and stop in every lifecycle method. drawOutlines
     * also reads its position to trim the result image.
     */
    private CameraSourcePreview preview;
    /**
     * Rebuilt on every analysed frame: the camera bitmap first, then the face graphic. The same
     * instance is given to CameraSource and to each preview start.
     */
    private GraphicOverlay graphicOverlay;

    /** Labels */
    // Guidance message Labels
    private String lightLabel;
    private String focusLabel;
    private String smileLabel;
    private String tooDarkLabel;
    private String outOfFocusLabel;
    private String moveCloserLabel;
    private String cameraMovementLabel;
    private String smilePleaseLabel;
    private String faceDetectedLabel;
    private String keepSteadyLabel;
    private String pageTitleLabel;
    private String cameraErrorLabel = "";
    private String turnLeftLabel;
    private String turnRightLabel;
    private String moveUpLabel;
    private String moveDownLabel;
    private String lookStraightLabel;
    private String tooMuchGlareLabel;

    private double screenSize = 0; //Screen Size
    private CameraView cameraView;
    private FaceView faceView; // face view
    private TextView headerText1, headerText2, headerText3, footerText1, footerText2, thresholdText, hintText, titleText; // labels
    private ImageView lightHintHeader, smileHintHeader, lightHintFooter, smileHintFooter, titleImageHeader, titleImageFooter, lightHintIcon, smileHintIcon, titleImage; // image view
    private ImageView testAnimation, leftArrow, rightArrow, upArrow, downArrow;// arrow image view
    private ImageButton backButton;// cancel button
    private RelativeLayout baseLayout;// base layout
    private ImageView outlineImage, outsideOutlineImage;
    private ImageButton cameraSwitchButton;
    /**
     * Shared by all four arrows. Each margin setter flips it, so the next animation step moves the
     * arrow to the other side.
     */
    private boolean arrowToggle = true;// toggles the arrow offset on each animation step
    private Mat cvMat;
    private Vector<Mat> channels = new Vector<Mat>();

    // Light and focus thresholds
    private int lightThreshold = 60;
    /**
     * The frame focus score, after the fixed +5 offset added in onDetectionSuccess, fails at or
     * below this value. It can be overridden with FOCUS_THRESHOLD.
     */
    private int focusThreshold = 20;
    // Maximum acceptable glare level
    private int glareThreshold = 5;
    private int smileThreshold = 15;

    /**
     * The requested facing. setupViews clears it when no front camera is found, and the switch
     * button flips it. At capture it selects the mirrored crop path, cropBitmapForFace, for the
     * thumbnail.
     */
    private boolean useFrontCamera = true, spareFlag = true;
    /**
     * Colours are hex strings without a leading '#'. setupViews adds the '#' and parses each one
     * into the matching *Int field. Blank size strings leave the layout's text sizes unchanged.
     */
    private String faceOutlineColor = "FFAD36", detectedFaceOutlineColor = "6EB24C", outsideFaceOutlineColor = "6EB24C", detectedOutsideFaceOutlineColor = "487D95", backButtonColor = "487D95", textLabelColor = "FFFFFF", headerTextLabelColor = "FFFFFF", headerTextLabelSize = "", textLabelSize = "", captureButtonColor = "";
    /**
     * Alpha values on a 0 to 1 scale, applied with View.setAlpha. drawOutlines multiplies the
     * outline alphas by 255 for Paint, so 0.5 becomes 127.
     */
    private float faceOutlineAlpha = 1.0F, detectedFaceOutlineAlpha = 1.0F, outsideFaceOutlineAlpha = 1.0F, detectedOutsideFaceOutlineAlpha = 1.0F, backButtonAlpha = 1.0F, textLabelAlpha = 1.0F, headerTextLabelAlpha = 1.0F, captureButtonAlpha = 1.0F;
    /**
     * Must be present in the launching intent, because loadExtras reads from it directly. On
     * success with preview enabled, finishWithStatus tags it with RETRY_ACTIVITY_TYPE and forwards
     * it to the preview activity.
     */
    private Bundle faceDetectionBundle;

    /**
     * lowLightCount counts consecutive dark frames and returns to 0 on a bright one. outsideCount
     * counts consecutive frames rejected for frame-level light or focus. When any counter passes
     * its limit, onDetectionSuccess calls resetCounters, which zeroes every counter here except
     * lowLightCount.
     */
    private int lowLightCount = 0, lowLightLimit = 5, outsideCount = 0, outsideLimit = 10, extraFailCount = 0, extraFailLimit = 3, otherFailCount = 0, otherFailLimit = 3;
    private double scoreTotal = 0, scoreDelta = 0;
    private float trackedX = 0, trackedY = 0;
    private int stableFrameCount = 0;
    private double detectionScore = 0, minScore = 0, maxScore = 0;
    /**
     * Counts consecutive frames that pass checkTestResult after the in-range stage. Capture fires
     * when it exceeds 2, that is on the third such frame, and any failing frame during a test sets
     * it back to 0.
     */
    private int goodFrameCount = 0;
    private double toleranceX = 4, toleranceY = 4;

    //Image Capture Variables
    private Bitmap capturedBitmap;
    /**
     * The face box in frame pixels, as an OpenCV Rect, stored when the head-turn test starts. Both
     * the thumbnail crop and the result image come from the frame saved at that same moment.
     */
    private Rect faceRect;

    /**
     * showDebug mirrors the debug label's visibility as settled in setupViews. resultSent is set
     * by finishWithStatus.
     */
    private boolean faceStable = false, resultSent = false, showDebug = false, allowBothCameras = false;

    //Rectangle Face Outline
    private static int outlinePaddingPercent = 0, safeZoneX = 5, safeZoneY = 10;

    /**
     * Percentages used with safeZoneX/Y by isFaceInOutline. They are static, so every instance of
     * this activity shares them.
     */
    private static int innerZoneX = 40, innerZoneY = 40;
    private int marginX = 0, marginY = 0;
    /**
     * When true, the vertical safe zone uses safeZoneY and the outline padding uses the layout
     * height. When false, both reuse the horizontal values.
     */
    private boolean keepAspectRatio = true; // Retain aspect ratio

    /**
     * Parsed from the hex strings in setupViews. A blank or unparsable string leaves the field at
     * 0, which as an ARGB colour int is fully transparent.
     */
    private int faceOutlineColorInt, detectedFaceOutlineColorInt, outsideFaceOutlineColorInt, detectedOutsideFaceOutlineColorInt;
    private int backButtonColorInt = 0, textLabelColorInt = 0, captureButtonColorInt = 0;

    /**
     * Filled by buildMetaData at capture and sent to the preview activity as the IMAGE_CONFIG_DATA
     * string.
     */
    private JSONObject imageConfigJson = new JSONObject();
    public int faceWidth = 0, faceHeight = 0;
    /**
     * Head-angle thresholds in the same units as FaceOutlineRegions.headAngleX/Y. checkTestInRange
     * uses 35 % to 70 % of them and checkTestResult uses the full value. loadExtras replaces each
     * one.
     */
    public int leftDelta = 30, rightDelta = 30, upDelta = 8, downDelta = 12;
    public int baseX = 0, baseY = 0;
    /**
     * Codes 1 to 4 match directionName, the two check methods, showArrow and startArrowAnimation.
     * Those methods compare against the literal numbers, not these fields. testDirection stays 0
     * until the first test picks a direction.
     */
    public int directionLeft = (1), directionRight = (2), directionUp = (3), directionDown = (4), testDirection = 0;
    /**
     * Head angles at the moment a test starts. Every turn check measures the change from these
     * values. The manual capture metadata also reports them, and they stay 0 if no test has
     * started.
     */
    public float startAngleX = 0;
    public float startAngleY = 0;
    private boolean faceOutside = false;
    private boolean isPaused = false;
    private boolean isStopped = false;
    private static boolean frameProcessing = false;
    /**
     * True from the fourth qualifying centred frame until capture, resetCounters, a camera switch,
     * or the HoldTimerTask running 15 s later. While it is true, the face counts as inside the
     * outline wherever its box is.
     */
    boolean testStarted = false;
    /**
     * insideFrameCount counts qualifying straight-on, centred frames before a test. A frame that
     * misses does not reset it; only no face, several faces or resetCounters do. hintFrameCount
     * counts single-face frames and throttles showHint.
     */
    int insideFrameCount = 0, hintFrameCount = 0;

    /**
     * These stay -1 until a face crop is measured. They keep their values between frames, so a
     * frame whose crop throws is judged on the previous frame's numbers.
     */
    private int faceLight = -1, faceFocus = -1, faceGlare = -1, focusScore = 0;

    /**
     * Display size in pixels, read in onCreate. Their ratio decides whether the preview resolution
     * is lowered.
     */
    public static int screenWidth = 0, screenHeight = 0;
    private boolean frontCameraActive = false; // front camera in use
    /**
     * frameBusy drops a callback that arrives while another frame is being analysed. faceCaptured
     * is set at success. Because frameBusy is set before the faceCaptured check and that path does
     * not clear it, every later callback stops at the frameBusy check.
     */
    private boolean faceCaptured, frameBusy;
    /**
     * Created with the thread that constructs the activity. hideArrows removes all of its
     * callbacks and messages, which ends the self-reposting arrow animation.
     */
    private Handler arrowHandler = new Handler();
    private Runnable arrowRunnable;
    private String hintTypefaceType = "DEFAULT",
            headerTypefaceType = "DEFAULT";
    private int hintTypefaceStyle = 0, headerTypefaceStyle = 0, headerTextLabelColorInt = 0;
    /**
     * Passed to FaceGraph for each detected face; loadExtras defaults it to "All".
     */
    private String faceContours;
    /**
     * Drives the two-stage turn check. It is false until checkTestInRange sees a partial turn,
     * then checkTestResult must see the full turn. It is reset each time a test starts.
     */
    private boolean inRangeReached;
    /**
     * Absolute angle change found by the most recent check; shown only in the debug label.
     */
    private float turnDifference;
    private boolean showCustomUi; // flag for showing custom ui
    private int outlineImageId = -1; // src drawable id for outline
    private int outsideOutlineImageId = -1; // src drawable id for outside outline
    /**
     * Drawable ids from FACE_PROGRESS_IMAGES. When the list is not empty, startProgressAnimation
     * replaces the outline image with them as animation frames, each shown for progressDelay ms.
     */
    private ArrayList<Integer> progressImages = new ArrayList<>();
    private int progressDelay = 500;
    /**
     * -1 means the built-in drawable is used. The arrows are set from FACE_TURN_ARROW_LIST in the
     * order left, up, right, down; the icon comes from FACE_TOGGLE_CAMERA_ICON.
     */
    private int leftArrowId = -1, upArrowId = -1, rightArrowId = -1, downArrowId = -1, toggleCameraIconId = -1;
    /**
     * Pixel size given to every custom arrow, taken from the left arrow's decoded height. It stays
     * 0 when no custom left arrow id was supplied.
     */
    private int arrowSize; // arrow size
    private boolean labelShadeEnabled = true;
    private boolean captureButtonEnabled = false; // capture button visibility
    /**
     * Cleared by the manual capture button and reported to the preview or listener as
     * Is_Auto_Capture "Y" or "N".
     */
    private boolean isAutoCapture = true; // is auto capture
    private CountDownTimer captureTimer;
    private ImageButton captureButton;
    /**
     * When set, onCreate starts a countdown of manualCaptureTime seconds. Only after it finishes
     * does captureButtonEnabled let frames with a face show the capture button.
     */
    private boolean manualCaptureEnabled = false;
    private int manualCaptureTime = 60;
    /**
     * The latest frame with a face and the first face's box. They are stored only while the manual
     * button is enabled, and the button crops its result from them.
     */
    private Bitmap lastFrame = null;
    private Rect lastFrameRect = null;
    /**
     * Lets onResume request the camera permission once. After that it asks again only when the
     * platform says a rationale should be shown; otherwise it finishes with
     * PERMISSION_NOT_GRANTED.
     */
    private boolean permissionRequested = false;
    /**
     * Whole-frame brightness copied on every frame that gets to the brightness check. The manual
     * capture metadata uses it because that path has no fresh measurement.
     */
    private double lightScore = 0;
    /**
     * "ENABLE", compared without regard to case, sends success through FaceImagePreviewActivity.
     * Any other value stores the images and calls the listener directly.
     */
    private String previewScreenSetting = "ENABLE";

    /**
     * Parses a head-angle string that may use a locale decimal separator. For "my" it tries the
     * Burmese NumberFormat first, then Float.parseFloat. For other language codes the returned
     * value comes from Float.parseFloat, with the Spanish NumberFormat as fallback. A null or
     * unparsable string yields 0, because every exception is swallowed. Locale.forLanguageTag
     * needs API 21, hence the annotation.
     */
    @TargetApi(21)
    private float parseLocalizedFloat(String s) {
        float val = 0;
        if(ImageProcessingSDK.getLanguage().equals("es")) { // If current language is Spanish
            try {
                val = NumberFormat.getInstance(Locale.forLanguageTag("es")).parse(s).floatValue();
            }
            catch(Exception e) {
                try {
                    val = Float.parseFloat(s);
                }
                catch(Exception ex) {
                }
            }
        }
        if(ImageProcessingSDK.getLanguage().equals("my")) { // If current language is Burmese
            try {
                val = NumberFormat.getInstance(Locale.forLanguageTag("my")).parse(s).floatValue();
            }
            catch(Exception e) {
                try {
                    val = Float.parseFloat(s);
                }
                catch(Exception ex) {
                }
            }
        }
        else { // any other language
            try {
                val = Float.parseFloat(s);
            }
            catch(Exception e) {
                try {
                    // Fallback for comma decimals such as "12,5", which Float.parseFloat rejects
                    // but the Spanish format reads as 12.5.
                    val = NumberFormat.getInstance(Locale.forLanguageTag("es")).parse(s).floatValue();
                }
                catch(Exception ex) {
                }
            }
        }
        return val;
    }

    /**
     * Scales the input by wF and hF, converts RGB to full-range HSV and splits it into three
     * single-channel Mats, where index 2 is the value (brightness) channel. It releases inputMat
     * and the intermediate Mats itself. Callers must not use inputMat afterwards and must release
     * the returned Mats.
     */
    private Vector<Mat> extractChannels(final Mat inputMat, double wF, double hF) {
        Mat sample = new Mat();
        Mat hsv = new Mat();

        Vector<Mat> result = new Vector<Mat>();

        // An empty Size makes resize compute the output size from the factors; with 1D, 1D the
        // size is kept.
        Imgproc.resize(inputMat, sample, new Size(), wF, hF, Imgproc.INTER_LINEAR);
        ImageUtils.releaseMat(inputMat);
        Imgproc.cvtColor(sample, hsv, Imgproc.COLOR_RGB2HSV_FULL);
        ImageUtils.releaseMat(sample);
        Core.split(hsv, result);
        ImageUtils.releaseMat(hsv);

        return result;
    }

    /**
     * Converts the bounding box to whole-number percentages of the bitmap size, using integer
     * division before the float assignment. It then tests the box against an outer zone it must
     * stay inside and minimum sizes it must exceed. Testing in percentages makes the rule
     * independent of the preview resolution.
     */
    private boolean isFaceInOutline(Face face, Bitmap bmp) {
        /** Face bounds as percentages of the frame */
        float left = ((face.getBoundingBox().left) * 100) / bmp.getWidth();
        float top = ((face.getBoundingBox().top) * 100) / bmp.getHeight();
        float width = (face.getBoundingBox().width() * 100) / bmp.getWidth();
        float height = (face.getBoundingBox().height() * 100) / bmp.getHeight();
        float right= left + width;
        float bottom = top + height;

        /** -- Safety zone outlines. */
        int x = safeZoneX, y;

        // With keepAspectRatio false, the vertical margin equals the horizontal one, so with the
        // defaults it is 5 % instead of 10 %.
        if (keepAspectRatio)
            y = safeZoneY;
        else
            y = x;

        // Worked example with the defaults (safeZoneX 5, safeZoneY 10, inner zones 40): width_x
        // 90, height_y 80, x2 95, y2 90, x_x 45, y_y 50. The box must lie within 5 to 95 % across
        // and 10 to 90 % down, start left of 50 % and above 60 %, and be wider than 45 % and
        // taller than 30 % of the frame.
        int width_x = 100 - x * 2, height_y = 100 - y * 2, x2 = x + width_x, y2 = y + height_y,
                x_x = x + innerZoneX, y_y = y + innerZoneY;

        /** The face must stay inside the outer zone and reach beyond the inner zone. */
        if (left >= x && top >= y && right < x2 && bottom < y2 &&
                width <= width_x && height <= height_y &&
                left < x + x_x && top < y + y_y &&
                width > width_x - x_x && height > height_y - y_y)
            return true;
        else
            return false;
    }

    /**
     * Scheduled when a test starts. After 15 s it clears testStarted, so the next centred frames
     * begin a new test with a new random direction. The cancel() call stops its 100 ms repeat
     * after the first run.
     */
    class HoldTimerTask extends TimerTask {
        @Override
        public void run() {
            testStarted = false;
            this.cancel();
        }
    }

    /**
     * Turns a direction code into the text used in the capture metadata; 0 or any unknown code
     * gives an empty string.
     */
    private String directionName(int direction) {
        String name = "";
        if (1 == direction)
            name = "Left";
        else if (2 == direction)
            name = "Right";
        else if (3 == direction)
            name = "Up";
        else if (4 == direction)
            name = "Down";
        return name;
    }

    /**
     * nextInt(4) + 1 picks 1 to 4 with equal chance. showArrow then sets the matching hint and
     * starts that arrow's animation.
     */
    private void pickRandomDirection() {
        testDirection = new Random().nextInt(4) + 1;
        showArrow(testDirection);
    }

    /**
     * First stage of the turn test. It is true when the angle change from the start lies strictly
     * between 35 % and 70 % of that direction's delta, with the expected sign: negative for left
     * and down, positive for right and up. Example with leftDelta 30: the change must be below
     * -10.5 and above -21, so going from 2 to -10 (change -12) passes. It also records the
     * absolute change in turnDifference.
     */
    private boolean checkTestInRange(String sx, String sy) {
        float x = parseLocalizedFloat(sx);
        float y = parseLocalizedFloat(sy);
        boolean b = false;
        float df = 0, startFactor = 0.35F, endFactor = 0.70F;

        // Left and right compare the X angle; up and down compare the Y angle.
        if(1 == testDirection) {
            Logger2.logDebug("FaceContourDetectionActivity","FACE : checkTestResult : LEFT X "+ x + startAngleX);
            float diff = x - startAngleX;
            df = Math.abs(diff);
            if(diff < -leftDelta * startFactor && diff > -leftDelta * endFactor)
                b = true;
        }
        else if(2 == testDirection){
            Logger2.logDebug("FaceContourDetectionActivity","FACE : checkTestResult : RIGHT X "+ x + startAngleX);
            float diff = x - startAngleX;
            df = Math.abs(diff);
            if(diff > rightDelta * startFactor && diff < rightDelta * endFactor)
                b = true;
        }
        else if(3 == testDirection){
            Logger2.logDebug("FaceContourDetectionActivity","FACE : checkTestResult : UP Y "+ y + startAngleY);
            float diff = y - startAngleY;
            df = Math.abs(diff);
            if(diff > upDelta * startFactor && diff < upDelta * endFactor)
                b = true;
        }
        else if(4 == testDirection){
            Logger2.logDebug("FaceContourDetectionActivity","FACE : checkTestResult : DOWN Y "+ y + startAngleY);
            float diff = y - startAngleY;
            df = Math.abs(diff);
            if(diff < -downDelta * startFactor && diff > -downDelta * endFactor)
                b = true;
        }
        turnDifference = df;
        return b;
    }

    /**
     * Second stage. It passes once the change goes past the full delta with the expected sign and
     * has no upper bound. For example, with rightDelta 30 and a start of 1, X must exceed 31. It
     * updates turnDifference in the same way as the first stage.
     */
    private boolean checkTestResult(String sx, String sy) {
        float x = parseLocalizedFloat(sx);
        float y = parseLocalizedFloat(sy);
        boolean b = false;
        float df = 0;
        if(1 == testDirection) {
            Logger2.logDebug("FaceContourDetectionActivity","FACE : checkTestResult : LEFT X "+ x + startAngleX);
            float diff = x - startAngleX;
            df = Math.abs(diff);
            if(diff < -leftDelta)
                b = true;
        }
        else if(2 == testDirection){
            Logger2.logDebug("FaceContourDetectionActivity","FACE : checkTestResult : RIGHT X "+ x + startAngleX);
            float diff = x - startAngleX;
            df = Math.abs(diff);
            if(diff > rightDelta)
                b = true;
        }
        else if(3 == testDirection){
            Logger2.logDebug("FaceContourDetectionActivity","FACE : checkTestResult : UP Y "+ y + startAngleY);
            float diff = y - startAngleY;
            df = Math.abs(diff);
            if(diff > upDelta)
                b = true;
        }
        else if(4 == testDirection){
            Logger2.logDebug("FaceContourDetectionActivity","FACE : checkTestResult : DOWN Y "+ y + startAngleY);
            float diff = y - startAngleY;
            df = Math.abs(diff);
            if(diff < -downDelta)
                b = true;
        }
        turnDifference = df;
        return b;
    }

    /**
     * Frame processor attached to CameraSource. Detection runs through ML Kit in fast mode with
     * all contours, and the list of faces arrives in onDetectionSuccess, which drives the overlay,
     * the quality checks, the turn test and the final capture. frameMat and frameChannels are
     * reused across frames and released at the start of each analysed frame.
     */
    public class FaceContourProcessor extends BaseFrameProcessor<List<Face>> {
        private final FaceDetector faceDetector;
        private Mat frameMat;
        private Vector<Mat> frameChannels = new Vector<Mat>();

        private int frameStep = 1;
        private Bitmap previewBitmap = null;
        private double frameLight = 0, frameFocus = 0;
        private int frameIndex = 1;
        private boolean qualityOk = true;
        /**
         * The frame saved when a test starts, while the face is straight and centred. This frame,
         * not the one that passes the turn, becomes the result image.
         */
        private Bitmap capturedFrame = null;

        /**
         * Replaced whenever a test starts, with the previous timer cancelled first, so one hold
         * task at most is pending from this processor.
         */
        Timer holdTimer;

        /**
         * Classification is not requested, so the detector reports boxes, contours and head angles
         * but no smile or eye probabilities.
         */
        public FaceContourProcessor() {
            faceDetector = FaceDetection.getClient(
                    new FaceDetectorOptions.Builder()
                            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                            .build());
        }

        @Override
        public void release() {
            // Closing the detector frees its resources; process() should not be called on it
            // afterwards.
            faceDetector.close();
        }

        @Override
        protected Task<List<Face>> detectInImage(InputImage image) {
            return faceDetector.process(image);
        }

        /**
         * Per frame, it first updates the manual capture button, then drops the frame if another
         * is in progress or a face was already captured. It redraws the overlay and goes on only
         * when exactly one face is found. Frame light and focus are measured on a quarter-size HSV
         * copy, and if both pass, face light and glare are measured on the face crop. A face that
         * passes all checks either starts a test, moves the two-stage turn check forward, or on
         * the third passing frame builds the result images and finishes.
         */
        @Override
        protected void onDetectionSuccess(
                @Nullable final Bitmap bitmap,
                @NonNull final List<Face> results,
                @NonNull FrameMetadata frameMetadata,
                @NonNull final GraphicOverlay graphicOverlay) {
            // This runs before the frameBusy check, so the button follows every callback,
            // including frames that are dropped below.
            if(manualCaptureEnabled && captureButtonEnabled && !results.isEmpty() && results.size() > 0) {
                lastFrame = bitmap;
                lastFrameRect = new Rect(new Point(results.get(0).getBoundingBox().left, results.get(0).getBoundingBox().top),
                        new Point(results.get(0).getBoundingBox().right, results.get(0).getBoundingBox().bottom));
                captureButton.setVisibility(View.VISIBLE);
            }
            else
                captureButton.setVisibility(View.INVISIBLE);

            // Every early return after this point clears frameBusy again, except the faceCaptured
            // return just below.
            if(frameBusy)
                return;

            frameBusy = true;

            if(faceCaptured)
                return;

            // The overlay is cleared and refilled on every frame that is not dropped; the face
            // graphic is added after the camera image so it draws on top.
            graphicOverlay.clear();
            if (bitmap != null) {
                graphicOverlay.add(new OverlayImageGraphic(graphicOverlay, bitmap));
            }

            Face face;
            int faces = 0, maxCount = 0;

            // With several faces the loop keeps the index of the largest box by area. For example,
            // 200x250 (50000) wins over 120x150 (18000).
            if(results.size() > 1) {
                for(int i = 0; i < results.size(); i++) {
                    int cnt = results.get(i).getBoundingBox().width() * results.get(i).getBoundingBox().height();
                    if(cnt > maxCount) {
                        faces = i;
                        maxCount = cnt;
                    }
                }
            }

            // Exactly one face is needed to continue. No face or several faces go to the final
            // else branch, which abandons any running test.
            if (!results.isEmpty() && results.size() == 1) {
                hintFrameCount++;

                face = results.get(faces);

                // While a test runs, the face is treated as inside even when the turn moves its
                // box. FaceGraph receives the same flag.
                boolean isFaceInside = isFaceInOutline(face, bitmap);
                if(isFaceInside || testStarted)
                    isFaceInside = true;
                else
                    isFaceInside = false;

                graphicOverlay.add(new FaceGraph(graphicOverlay, face, isFaceInside, faceContours));
                faceOutside = false;

                Logger2.logDebug("FaceContourDetectorProc", "FACE : frame : processFrame-start" );
                // Mats from the previous frame are released here, at the start of the next
                // analysed frame. frameChannels therefore stays valid after this method returns,
                // until the next frame arrives.
                ImageUtils.releaseMat(frameMat);
                ImageUtils.releaseMats(frameChannels);
                frameMat = new Mat();
                Utils.bitmapToMat(bitmap, frameMat);
                // An empty Mat means the bitmap could not be converted, so the frame is skipped
                // and frameBusy cleared.
                if(frameMat.empty()) {
                    frameBusy = false;
                    return;
                }
                try {
                    final Mat sample = new Mat();
                    // Analysis runs on a quarter-size copy, for example 1280x720 becomes 320x180.
                    // Converting RGBA to BGR and then to full-range HSV leaves channel 2 as
                    // brightness on a 0 to 255 scale.
                    Imgproc.resize(frameMat, sample, new Size(), 0.25, 0.25, Imgproc.INTER_LINEAR);
                    Imgproc.cvtColor(sample, sample, Imgproc.COLOR_RGBA2BGR);
                    Imgproc.cvtColor(sample, sample, Imgproc.COLOR_BGR2HSV_FULL);
                    Core.split(sample, frameChannels);
                    ImageUtils.releaseMat(sample);
                }
                catch (CvException cvException) {
                    Logger2.logDebug("FaceContourDetectorProc", "FACE : CvException " + cvException);
                    frameBusy = false;
                    return;
                }

                // Brightness score of the whole frame from the V channel. It is compared with
                // lightThreshold, which defaults to 60.
                frameLight = ImageUtils.meanBrightness(frameChannels.get(2));
                Logger2.logDebug("FaceContourDetectorProc", "FACE : Light Score  : "+ frameLight);
                lightScore = frameLight;
                boolean isLowLight = false;
                // At or below the threshold counts as dark. Only consecutive dark frames build
                // lowLightCount, so the "too dark" hint here needs more than 5 in a row
                // (lowLightLimit).
                if (frameLight <= lightThreshold) {
                    isLowLight = true;
                    lowLightCount = lowLightCount + 1;
                } else {
                    isLowLight = false;
                    lowLightCount = 0;
                }

                focusScore = ImageUtils.measureBlur(frameChannels.get(2));

                Logger2.logDebug("FaceContourDetectorProc", "FACE : Focus Score: " + focusScore);

                // A fixed +5 is added before comparing with focusThreshold. With the default 20, a
                // raw score of 15 or less fails (15 + 5 = 20, which is not above 20). The adjusted
                // value is also what the debug label and the metadata show.
                focusScore = focusScore + 5;

                Logger2.logDebug("FaceContourDetectorProc", "FACE : Focus Score Updated: " + focusScore);

                boolean isLowFocus = false;
                if (focusScore <= focusThreshold) {
                    isLowFocus = true;
                } else {
                    isLowFocus = false;
                }

                // When both conditions apply, the light hint takes precedence. These lines set
                // only the text; rejection of the frame is decided by isLowLight and isLowFocus
                // below.
                if (lowLightCount > lowLightLimit) {
                    Logger2.logDebug("FaceContourDetectorProc", "FACE : low light");
                    showHint(tooDarkLabel);
                } else if(isLowFocus) {
                    Logger2.logDebug("FaceContourDetectorProc", "FACE : low focus");
                    showHint(outOfFocusLabel);
                }

                // Any counter over its limit resets the test state. lowLightCount is not cleared
                // by resetCounters, so this reset repeats on each frame while the run of dark
                // frames lasts.
                if (lowLightCount > lowLightLimit || outsideCount > outsideLimit || extraFailCount > extraFailLimit || otherFailCount > otherFailLimit) {
                    Logger2.logDebug("FaceContourDetectorProc", "FACE : reset all counter");
                    resetCounters();
                }

                // Only frames passing frame-level light and focus reach the face checks; the rest
                // increment outsideCount in the else branch.
                if (!isLowLight && !isLowFocus) {

                    Logger2.logDebug("FaceContourDetectorProc", "FACE : frame : processing frames for face-detect" );
                    Bitmap croppedBitmap = null;
                    Vector<Mat> faceChannels = null;
                    try {
                        // Crops the face box from the full-size bitmap. If the box reaches outside
                        // the bitmap, createBitmap throws, the empty catch leaves croppedBitmap
                        // null, and the previous face measurements are kept.
                        croppedBitmap = Bitmap.createBitmap(bitmap, face.getBoundingBox().left, face.getBoundingBox().top, face.getBoundingBox().width(), face.getBoundingBox().height());

                        Mat faceMat = new Mat();

                        Utils.bitmapToMat(croppedBitmap, faceMat);

                        // Factors of 1D keep the crop's full size; channel 2 of the result is the
                        // face brightness.
                        faceChannels = extractChannels(faceMat, 1D, 1D);
                        ImageUtils.releaseMat(faceMat);
                    }
                    catch(Exception exc) {

                    }

                    if(null != croppedBitmap) {
                        faceLight = ImageUtils.meanBrightness(faceChannels.get(2));
                        faceFocus = ImageUtils.measureBlur(faceChannels.get(2));
                        faceGlare = (int) ImageUtils.measureGlare(faceChannels.get(2), faceLight, faceFocus);
                        ImageUtils.releaseMats(faceChannels);
                    }

                    Logger2.logDebug("FaceContourDetectorProc", "FACE : Face Focus lightScore " + frameLight + " faceLight "+ faceLight);
                    Logger2.logDebug("FaceContourDetectorProc", "FACE : Face Focus faceFocus " + faceFocus);
                    Logger2.logDebug("FaceContourDetectorProc", "FACE : Face Focus faceGlare " + faceGlare);

                    // A face brightness of -1 (never measured) or 0 drops the face for this frame.
                    if(faceLight == -1 || faceLight == 0)
                        face = null;

                    // The face crop is tested with a strict < against the same threshold that the
                    // whole frame met with <=. A bright background therefore does not hide a dark
                    // face.
                    if (faceLight < lightThreshold) {
                        Logger2.logDebug("FaceContourDetectorProc", "FACE : Face Focus Fail");
                        showHint(tooDarkLabel);
                        face = null;
                    }
                    // A glare score above glareThreshold (default 5) rejects the frame and shows
                    // the glare hint.
                    if (faceGlare > glareThreshold) {
                        Logger2.logDebug("FaceContourDetectorProc", "FACE : Face Glare Fail");
                        showHint(tooMuchGlareLabel);
                        face = null;
                    }

                    // Reset whenever a frame passes the frame-level checks, so outsideCount counts
                    // only consecutive light or focus failures.
                    outsideCount = 0;
                    if (face != null) {
                        Logger2.logDebug("FaceContourDetectorProc", "FACE : Face not null");
                        float theta = 0, phi = 0;
                        // Head angles are read from FaceOutlineRegions as strings and parsed in a
                        // locale-aware way: theta is the X (left and right) angle, phi the Y (up
                        // and down) angle.
                        theta = parseLocalizedFloat(FaceOutlineRegions.headAngleX);
                        phi = parseLocalizedFloat(FaceOutlineRegions.headAngleY);

                        // A test can start only from a near-frontal pose, with both angles within
                        // ±10 and the face inside the outline.
                        if(!testStarted &&
                            Math.abs(theta) < 10 &&
                            Math.abs(phi) < 10
                            && isFaceInside) {
                            Logger2.logDebug("FaceContourDetectorProc", "FACE : Face Inside Outline Area");
                            showHint(lookStraightLabel);
                            insideFrameCount++;
                            // On the fourth qualifying frame (count above 3) the test begins. The
                            // frame and box are saved as the result, the start angles recorded, a
                            // random direction shown and a 15 s hold timer armed.
                            if(insideFrameCount > 3) {
                                testStarted = true;
                                inRangeReached = false;
                                // Capture image
                                capturedFrame = bitmap;
                                Point p1 = new Point(face.getBoundingBox().left, face.getBoundingBox().top);
                                Point p2 = new Point(face.getBoundingBox().right, face.getBoundingBox().bottom);
                                faceRect = new Rect(p1, p2);

                                faceWidth = face.getBoundingBox().width();
                                faceHeight = face.getBoundingBox().height();
                                startAngleX = theta;
                                startAngleY = phi;

                                /**Generate random direction for testing*/
                                pickRandomDirection();
                                HoldTimerTask holdTimerTask = new HoldTimerTask();
                                if (null != holdTimer)
                                    holdTimer.cancel();
                                holdTimer = new Timer();
                                // The task runs after 15000 ms; its 100 ms repeat ends because the
                                // task cancels itself on its first run.
                                holdTimer.schedule(holdTimerTask, 15000, 100);
                            }
                        }
                        else if(testStarted && !FaceOutlineRegions.busy) {
                            showArrow(testDirection);

                            Logger2.logDebug("FaceContourDetectorProc", "FACE : All component DETECTED");
                            boolean testResults = false;
                            // The second stage is evaluated only after the first has been met. On
                            // the frame where the first stage is met, testResults stays false, so
                            // goodFrameCount restarts from 0 there.
                            if(!inRangeReached)
                                inRangeReached = checkTestInRange(FaceOutlineRegions.headAngleX, FaceOutlineRegions.headAngleY);
                            else
                                testResults = checkTestResult(FaceOutlineRegions.headAngleX, FaceOutlineRegions.headAngleY);
                            Logger2.logDebug("FaceContourDetectorProc", "FACE : Current Frame: testResults : "+ testResults);
                            if (testResults && inRangeReached) {
                                goodFrameCount++;
                                // Three passing frames in a row are needed (count above 2); a
                                // failing frame returns the count to 0 through the else branch.
                                if (goodFrameCount > 2) {
                                    // Face detected
                                    Logger2.logDebug("FaceContourDetectorProc", "FACE : Face detected");
                                    // Cancelling the hold task stops it from clearing testStarted
                                    // after the capture.
                                    holdTimer.cancel();

                                    testAnimation.setVisibility(View.GONE);
                                    leftArrow.setVisibility(View.GONE);
                                    rightArrow.setVisibility(View.GONE);
                                    upArrow.setVisibility(View.GONE);
                                    downArrow.setVisibility(View.GONE);

                                    showHint(faceDetectedLabel);
                                    // Set before the result is built, so callbacks that arrive
                                    // meanwhile return early.
                                    faceCaptured = true;

                                    // Switches both outline views to the detected colours and
                                    // alphas on the UI thread.
                                    setOutlineStyle(R.drawable.light_green, R.drawable.smile_green, detectedFaceOutlineColorInt, detectedFaceOutlineAlpha, detectedOutsideFaceOutlineColorInt, detectedOutsideFaceOutlineAlpha);

                                    DecimalFormat decimalFormat = new DecimalFormat("#.##");
                                    decimalFormat.format(detectionScore);

                                    // The metadata holds frame light, the adjusted focus and a
                                    // string such as "Left- X: -31.2 Y: 1.5". Here theta and phi
                                    // are the angles at the passing frame, while the image comes
                                    // from the start of the test.
                                    imageConfigJson = buildMetaData(String.valueOf(frameLight), String.valueOf(focusScore), directionName(testDirection) + "- X: " + theta + " Y: " + phi, String.valueOf(SdkXmlUtils.getElapsedMillis()));

                                    // Builds a "Selfie Capture" event record with SdkXmlUtils'
                                    // elapsed-time value and the formatted current time, then
                                    // stores it through the KinesisFirehose helper.
                                    JSONObject event = KinesisFirehose.getEventRecordJson("", "Selfie Capture", "Capture Selfie", "Image", "Camera",
                                            String.valueOf(SdkXmlUtils.getElapsedMillis()), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));

                                    KinesisFirehose.getInstance(FaceContourDetectionActivity.this).saveKinesisRecords(FaceContourDetectionActivity.this, event);

                                    capturedBitmap = capturedFrame;
                                    Bitmap crop = null;
                                    // Front-camera frames are mirrored, masked and mirrored back.
                                    // The oval therefore ends up at the horizontally mirrored
                                    // position of faceRect in the returned thumbnail.
                                    if(useFrontCamera)
                                        crop = cropBitmapForFace(capturedBitmap, faceRect);
                                    else
                                        crop = cropToFace(capturedBitmap, faceRect);
                                    // The copy with outlines is trimmed and drawn from the full
                                    // captured frame, not from the crop.
                                    Bitmap resize = drawOutlines(capturedBitmap);

                                    try {
                                        // Images are kept in static fields to avoid passing large bitmaps between activities
                                        FaceDetectionActivity.resultFaceImage = capturedBitmap;
                                        FaceDetectionActivity.resultFaceCopy = resize;
                                        FaceDetectionActivity.resultThumbnail = crop;
                                    } catch(Exception ex) {
                                        Logger2.logDebug("FaceContourDetectorProc", "onCameraFrame storeResultImages Exc: "+ex.getMessage());
                                    }

                                    // Reports SUCCESS and closes this activity. The images are
                                    // already in the static fields that the preview activity or
                                    // storeResultImages reads.
                                    finishWithSuccess();
                                }
                            }
                            else {
                                // reset good image detected counter
                                Logger2.logDebug("FaceContourDetectorProc", "FACE : Reset good image detected counter");
                                // Any frame in a running test that does not pass both stages
                                // restarts the count of good frames.
                                goodFrameCount = 0;
                            }
                        }
                        else
                            showHint(lookStraightLabel);
                    }
                } else {
                    // Counted so that more than 10 consecutive frame-level failures (outsideLimit)
                    // trigger resetCounters on a later frame.
                    outsideCount++;
                    qualityOk = false;
                    Logger2.logDebug("FaceContourDetectorProc", "FACE : Face OUTSIDE Outline Area");
                }

            } else {
                // Reset all counters
                insideFrameCount = 0;
                // No face or several faces abandon the test and hide the arrows; a new centred,
                // straight pose is needed to start again.
                hideArrows();
                resetCounters();
            }

            // Refreshes the debug label with the values measured on this frame when debug display
            // is on.
            updateDebugText();

            Logger2.logDebug("FaceContourDetectorProc","FACE : frame : processFrame-end");

            frameProcessing = false;
            // postInvalidate can be called from any thread and schedules the overlay redraw with
            // the graphics added above.
            graphicOverlay.postInvalidate();
            // Cleared last, so a new frame is accepted only after this one's overlay update has
            // been queued.
            frameBusy = false;
        }

        @Override
        protected void onDetectionFailure(@NonNull Exception e) {
            // A failed detection is only logged; frameBusy is not touched, because it is set only
            // inside onDetectionSuccess.
            Logger2.logError("FaceContourDetectorProc","Face detection failed " + e);
        }
    }

    /**
     * loadExtras must run before setupViews, because setupViews parses the colours and flags that
     * loadExtras sets. setupViews must run before startCamera, which sets the switch button icon.
     * The preview starts later, in onResume, after the permission check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.setActivity(this, true);
        LocaleHelper.setLocale(getBaseContext(), ImageProcessingSDK.getLanguage());

        // Keeps the display awake during capture and hides the status bar for a full-screen
        // preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.face_contour_detection_activity_layout);

        loadExtras();
        screenSize = SdkXmlUtils.getScreenDiagonalInches(this);
        Logger2.logDebug(FaceContourDetectionActivity.class.getSimpleName(), "Screen Size : " + screenSize);

        /**Load Dimensions */
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // A height/width ratio below 1.6 lowers the preview to 640x480: 1024x768 gives 1.33 and is
        // lowered, while 1280x800 gives exactly 1.6 and is not. These are static fields of
        // CameraSource, so the change lasts for later sources in the same process.
        if ((float)screenHeight / (float)screenWidth < 1.6) {
            // Lower preview resolution for shorter screens
            CameraSource.previewWidth = 640;
            CameraSource.previewHeight = 480;
        }

        loadLabels();
        setupViews();

        SdkXmlUtils.startTimer();

        preview = (CameraSourcePreview) findViewById(R.id.firePreview);

        if (preview == null) {
            Logger2.logDebug(FaceContourDetectionActivity.class.getSimpleName(), "Preview is null");
        }

        graphicOverlay = (GraphicOverlay) findViewById(R.id.fireFaceOverlay);
        if (graphicOverlay == null) {
            Logger2.logDebug(FaceContourDetectionActivity.class.getSimpleName(), "graphicOverlay is null");
        }

        // graphicOverlay must be looked up first, because startCamera passes it to the new
        // CameraSource.
        startCamera();

        /**-- Enable disable capture button */
        if(manualCaptureEnabled) {
            // The countdown starts once, when the activity is created; the button appears only
            // after it ends.
            startManualCaptureCountdown(manualCaptureTime);
        }

        // Manual capture uses the last stored frame with a face and does nothing until one exists.
        // The result image is that frame itself. The metadata uses the stored lightScore and
        // focusScore with the start angles, and isAutoCapture is cleared so the result is flagged
        // "N".
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null != lastFrame) {
                    isAutoCapture = false;
                    Bitmap target = null;
                    if(useFrontCamera)
                        target = cropBitmapForFace(lastFrame, lastFrameRect);
                    else
                        target = cropToFace(lastFrame, lastFrameRect);

                    Bitmap resize = drawOutlines(lastFrame);

                    try {
                        // Images are kept in static fields to avoid passing large bitmaps between activities
                        FaceDetectionActivity.resultFaceImage = lastFrame;
                        FaceDetectionActivity.resultFaceCopy = resize;
                        FaceDetectionActivity.resultThumbnail = target;
                    } catch(Exception ex) {
                        Logger2.logDebug(FaceContourDetectionActivity.class.getSimpleName(), "onCameraFrame storeResultImages Exc: "+ex.getMessage());
                    }

                    // startAngleX/Y are 0 here when no test has started yet.
                    imageConfigJson = buildMetaData(String.valueOf(lightScore), String.valueOf(focusScore),
                            directionName(testDirection) + "- X: " + startAngleX + " Y: " + startAngleY, String.valueOf(SdkXmlUtils.getElapsedMillis()));
                    JSONObject event = KinesisFirehose.getEventRecordJson("", "Selfie Capture", "Capture Selfie", "Image", "Camera",
                            String.valueOf(SdkXmlUtils.getElapsedMillis()), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));

                    KinesisFirehose.getInstance(FaceContourDetectionActivity.this).saveKinesisRecords(FaceContourDetectionActivity.this, event);
                    finishWithSuccess();
                }
            }
        });
    }

    /**
     * Builds the CameraSource only when none exists, passing 1 to setFacing for the front camera
     * and 0 for the back. It sets the switch icon and frontCameraActive to match, then attaches a
     * new FaceContourProcessor.
     */
    private void startCamera() {
        if (cameraSource == null) {
            cameraSource = new CameraSource(this, (GraphicOverlay) graphicOverlay);
            if (useFrontCamera) {
                cameraSource.setFacing(1);
                if(toggleCameraIconId > -1)
                    cameraSwitchButton.setImageResource(toggleCameraIconId);
                else
                    cameraSwitchButton.setImageResource(R.drawable.cam_switch_front);
                frontCameraActive = true;
            } else {
                cameraSource.setFacing(0);
                if(toggleCameraIconId > -1)
                    cameraSwitchButton.setImageResource(toggleCameraIconId);
                else
                    cameraSwitchButton.setImageResource(R.drawable.cam_switch_back);
                frontCameraActive = false;
            }
        }
        try {
            // An exception while attaching the processor is only logged.
            cameraSource.setFrameProcessor(new FaceContourProcessor());
        } catch (Exception e) {
            Logger2.logError("FaceContourDetectionActivity", "can not create camera source");
        }
    }

    /**
     * Starts the preview with the existing CameraSource and overlay, and does nothing while
     * cameraSource is null. If start throws IOException, the source is released and set to null.
     */
    private void restartCameraPreview() {
        if (cameraSource != null) {
            try {
                if (preview == null) {
                    Logger2.logDebug("FaceContourDetectionActivity", "resume: Preview is null");
                }
                if (graphicOverlay == null) {
                    Logger2.logDebug("FaceContourDetectionActivity", "resume: graphOverlay is null");
                }
                preview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                Logger2.logError("FaceContourDetectionActivity", "Unable to start camera source.");
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    /**
     * The preview starts only once CAMERA is granted. Without the permission, the first resume
     * requests it. Later resumes request it again only if the platform says a rationale should be
     * shown; otherwise the activity finishes with PERMISSION_NOT_GRANTED.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is false after the user denies and asks not to
            // be asked again, which leads to the finish branch.
            if (!permissionRequested || shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                permissionRequested = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
            } else {
                finishWithStatus(ResponseStatusCode.PERMISSION_NOT_GRANTED);
                finish();
            }
        } else {
            initOpenCv();
        }
    }

    /**
     * Request code 0 matches the request made in onResume. An empty result array, as with a
     * cancelled request, leads to no action here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        initOpenCv();
                    } else {
                        finishWithStatus(ResponseStatusCode.PERMISSION_NOT_GRANTED);
                        finish();
                    }
                }

                return;
            }
        }
    }

    /**
     * Starts the preview first, then loads OpenCV's native library through initDebug. A Throwable
     * from loading is logged and shown as the camera error toast. The Mats used during frame
     * analysis depend on this library being loaded.
     */
    private void initOpenCv() {
        restartCameraPreview();
        try {
            if (OpenCVLoader.initDebug()) {
                cvMat = new Mat();
            }
        } catch (Throwable e) {
            Logger2.logError("FaceContourDetectionActivity", "FaceContourDetectionActivity.onResume exc : " + e);
            Toast.makeText(this, cameraErrorLabel, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops the preview and the arrow loop but keeps the CameraSource, so onResume can start it
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        preview.stop();
        hideArrows();
    }

    /**
     * Releases the camera source when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (cameraSource != null) {
            cameraSource.release();
        }
    }

    /**
     * Checks which cameras exist, parses the configured colours, binds the views and picks header
     * or footer variants from SDK placement flags. It applies typefaces, sizes, visibility and
     * colours, and wires the back and camera-switch buttons. The outline images are added in a
     * posted Runnable because the base layout's screen bounds are known only after layout.
     */
    public void setupViews() {
        // findFrontCameraId returns -1 when there is no front camera, and the back camera is then
        // used. The switch button stays enabled only when both cameras exist.
        if(useFrontCamera && CameraUtils.findFrontCameraId() == -1)
            useFrontCamera = false;

        if(allowBothCameras && (CameraUtils.findFrontCameraId() == -1 || CameraUtils.findBackCameraId() == -1))
            allowBothCameras = false;

        /**Parse custom color values*/
        try {
            // Each colour is parsed in its own try, so one bad value only logs and leaves its
            // field at its previous value (0 by default) while the others still apply. For
            // example, "FFAD36" becomes "#FFAD36" for Color.parseColor.
            if (!SdkUtils.isBlank(faceOutlineColor))
                faceOutlineColorInt = Color.parseColor("#" + faceOutlineColor);
        } catch (Exception ex) {
            Logger2.logDebug("FaceContourDetectionActivity", "Unable to parse face_outline_color " + ex);
        }

        try {
            if (!SdkUtils.isBlank(detectedFaceOutlineColor))
                detectedFaceOutlineColorInt = Color.parseColor("#" + detectedFaceOutlineColor);
        } catch (Exception ex) {
            Logger2.logDebug("FaceContourDetectionActivity", "Unable to parse detected_face_outline_color " + ex);
        }

        try {
            if (!SdkUtils.isBlank(outsideFaceOutlineColor))
                outsideFaceOutlineColorInt = Color.parseColor("#" + outsideFaceOutlineColor);
        } catch (Exception ex) {
            Logger2.logDebug("FaceContourDetectionActivity", "Unable to parse outside_face_outline_color " + ex);
        }

        try {
            if (!SdkUtils.isBlank(detectedOutsideFaceOutlineColor))
                detectedOutsideFaceOutlineColorInt = Color.parseColor("#" + detectedOutsideFaceOutlineColor);
        } catch (Exception ex) {
            Logger2.logDebug("FaceContourDetectionActivity", "Unable to parse detected_outside_face_outline_color " + ex);
        }

        try {
            if (!SdkUtils.isBlank(backButtonColor))
                backButtonColorInt = Color.parseColor("#" + backButtonColor);
        } catch (Exception ex) {
            Logger2.logDebug("FaceContourDetectionActivity", "Unable to parse back_button_color " + ex);
        }

        try {
            if (!SdkUtils.isBlank(textLabelColor))
                textLabelColorInt = Color.parseColor("#" + textLabelColor);
        } catch (Exception ex) {
            Logger2.logDebug("FaceContourDetectionActivity", "Unable to parse text_label_color " + ex);
        }

        try {
            if (!SdkUtils.isBlank(headerTextLabelColor))
                headerTextLabelColorInt = Color.parseColor("#" + headerTextLabelColor);
        } catch (Exception ex) {
            Logger2.logDebug("FaceContourDetectionActivity", "Unable to parse text_label_color " + ex);
        }

        try {
            if (!SdkUtils.isBlank(captureButtonColor))
                captureButtonColorInt = Color.parseColor("#" + captureButtonColor);
        } catch (Exception ex) {
            Logger2.logDebug("FaceContourDetectionActivity", "Unable to parse capture_button_color " + ex);
        }

        baseLayout = (RelativeLayout) findViewById(R.id.face_detection_baseview);
        cameraView = (CameraView) findViewById(R.id.camera_view);
        faceView = (FaceView) findViewById(R.id.faceView);
        thresholdText = (TextView) findViewById(R.id.threshold);
        lightHintHeader = (ImageView) findViewById(R.id.light_hint_imgview);
        smileHintHeader = (ImageView) findViewById(R.id.smile_hint_imgview);
        lightHintFooter = (ImageView) findViewById(R.id.light_hint_imgview_footer);
        smileHintFooter = (ImageView) findViewById(R.id.smile_hint_imgview_footer);
        backButton = (ImageButton) findViewById(R.id.back_img_button);
        cameraSwitchButton = (ImageButton) findViewById(R.id.camera_switch);
        outlineImage = new ImageView(this);
        outsideOutlineImage = new ImageView(this);
        headerText1 = (TextView) findViewById(R.id.header_text_1);
        headerText2 = (TextView) findViewById(R.id.header_text_2);
        headerText3 = (TextView) findViewById(R.id.header_text_3);
        footerText1 = (TextView) findViewById(R.id.footer_text_1);
        footerText2 = (TextView) findViewById(R.id.footer_text_2);
        titleImageHeader = (ImageView) findViewById(R.id.page_title_image_header);
        titleImageFooter = (ImageView) findViewById(R.id.page_title_image_footer);
        testAnimation = (ImageView) findViewById(R.id.test_animation);
        leftArrow = (ImageView) findViewById(R.id.test_animation_l);
        rightArrow = (ImageView) findViewById(R.id.test_animation_r);
        upArrow = (ImageView) findViewById(R.id.test_animation_u);
        downArrow = (ImageView) findViewById(R.id.test_animation_d);

        captureButton = (ImageButton) findViewById(R.id.capture_btn);

        // Each line picks the header or footer view according to an SDK placement flag. All later
        // styling applies only to the chosen view.
        titleText = ImageProcessingSDK.isFdTitleOnTop()? headerText1: footerText1;
        hintText = ImageProcessingSDK.isFdHintOnTop()? headerText2: footerText2;
        lightHintIcon = ImageProcessingSDK.isFdHintIconOnTop()? lightHintHeader: lightHintFooter;
        smileHintIcon = ImageProcessingSDK.isFdHintIconOnTop()? smileHintHeader: smileHintFooter;
        titleImage = ImageProcessingSDK.isFdTitleImageOnTop()? titleImageHeader: titleImageFooter;

        // Set capture button color
        captureButton.setColorFilter(captureButtonColorInt);
        captureButton.setAlpha(captureButtonAlpha);

        if (ImageProcessingSDK.hideFaceTitle)
            titleText.setVisibility(View.GONE);
        else if (titleText.getVisibility() != View.VISIBLE)
            titleText.setVisibility(View.VISIBLE);
        if (ImageProcessingSDK.hideFacehintMsg)
            hintText.setVisibility(View.GONE);
        else if (hintText.getVisibility() != View.VISIBLE)
            hintText.setVisibility(View.VISIBLE);

        // Names are matched without regard to case; any unknown name, including "DEFAULT", gives
        // Typeface.DEFAULT.
        Typeface textTypeFace, headerTypeFace;
        if ("SANS_SERIF".equalsIgnoreCase(hintTypefaceType))
            textTypeFace = Typeface.SANS_SERIF;
        else if ("SERIF".equalsIgnoreCase(hintTypefaceType))
            textTypeFace = Typeface.SERIF;
        else if ("MONOSPACE".equalsIgnoreCase(hintTypefaceType))
            textTypeFace = Typeface.MONOSPACE;
        else if ("DEFAULT_BOLD".equalsIgnoreCase(hintTypefaceType))
            textTypeFace = Typeface.DEFAULT_BOLD;
        else
            textTypeFace = Typeface.DEFAULT;

        if ("SANS_SERIF".equalsIgnoreCase(headerTypefaceType))
            headerTypeFace = Typeface.SANS_SERIF;
        else if ("SERIF".equalsIgnoreCase(headerTypefaceType))
            headerTypeFace = Typeface.SERIF;
        else if ("MONOSPACE".equalsIgnoreCase(headerTypefaceType))
            headerTypeFace = Typeface.MONOSPACE;
        else if ("DEFAULT_BOLD".equalsIgnoreCase(headerTypefaceType))
            headerTypeFace = Typeface.DEFAULT_BOLD;
        else
            headerTypeFace = Typeface.DEFAULT;

        titleText.setTypeface(headerTypeFace, headerTypefaceStyle);
        hintText.setTypeface(textTypeFace, hintTypefaceStyle);

        // Sizes are strings passed to Float.valueOf and applied in TextView's default unit (sp). A
        // value that is not numeric throws NumberFormatException here.
        if(!SdkUtils.isBlank(headerTextLabelSize))
            titleText.setTextSize(Float.valueOf(headerTextLabelSize));
        if(!SdkUtils.isBlank(textLabelSize))
            hintText.setTextSize(Float.valueOf(textLabelSize));

        // The two icons are made visible only when neither is visible yet.
        if (ImageProcessingSDK.hideFacehintIcon) {
            lightHintIcon.setVisibility(View.GONE);
            smileHintIcon.setVisibility(View.GONE);
        } else if (lightHintIcon.getVisibility() != View.VISIBLE && smileHintIcon.getVisibility() != View.VISIBLE) {
            lightHintIcon.setVisibility(View.VISIBLE);
            smileHintIcon.setVisibility(View.VISIBLE);
        }

        if (ImageProcessingSDK.hideFacetitleImage)
            titleImage.setVisibility(View.GONE);
        else if (titleImage.getVisibility() != View.VISIBLE)
            titleImage.setVisibility(View.VISIBLE);

        titleText.setText(pageTitleLabel); // Page title
        if (null != ImageProcessingSDK.getFdTitleImageBitmap())
            titleImage.setImageBitmap(ImageProcessingSDK.getFdTitleImageBitmap());

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithFailure();
            }
        });

        // Show debug parameters only in debug mode
        if (!ImageProcessingSDK.isEnableDebug())
            thresholdText.setVisibility(View.GONE);

        // showDebug follows the label's final visibility. It is hidden when SDK debug is off;
        // otherwise it keeps whatever visibility the layout gives it.
        showDebug = thresholdText.getVisibility() == View.VISIBLE;

        // Posted so it runs after the first layout pass, when getGlobalVisibleRect returns real
        // screen bounds.
        baseLayout.post(new Runnable() {
            @Override
            public void run() {
                android.graphics.Rect scrBounds = new android.graphics.Rect();
                baseLayout.getGlobalVisibleRect(scrBounds);

                int left = scrBounds.left;
                int top = scrBounds.top;
                int right = scrBounds.right;
                int bottom = scrBounds.bottom;
                Logger2.logDebug("FaceContourDetectionActivity", "FACE : faceDetectionBaseView : left: "+left+" top: "+top+" right: "+right+" bottom: "+bottom);

                // Padding is a percentage of the right and bottom edges. For example, with right
                // 1080, bottom 1920 and outlinePaddingPercent 10, xPadding is 108 and yPadding
                // 192, giving an 864x1536 outline offset by left+108 and top+192. With the default
                // of 0, the outline fills the bounds.
                int xPadding = (right * outlinePaddingPercent) / 100;
                int yPadding = xPadding;
                if (keepAspectRatio)
                    yPadding = (bottom * outlinePaddingPercent) / 100;

                Logger2.logDebug("FaceContourDetectionActivity", "FACE : faceDetectionBaseView2 :  xPadding: "+xPadding+" yPadding: "+yPadding);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(right - xPadding * 2,
                        bottom - yPadding * 2);

                params.setMargins(left + xPadding, top + yPadding, 0, 0);
                // A custom outline drawable is shown as supplied. The built-in one is tinted and
                // faded with the configured outline colour and alpha.
                if(showCustomUi && outlineImageId > -1)
                    outlineImage.setImageDrawable(ContextCompat.getDrawable(FaceContourDetectionActivity.this, outlineImageId));
                else {
                    outlineImage.setImageDrawable(ContextCompat.getDrawable(FaceContourDetectionActivity.this, R.drawable.face_outline_black));
                    outlineImage.setColorFilter(faceOutlineColorInt);
                    outlineImage.setAlpha(faceOutlineAlpha);
                }
                outlineImage.setLayoutParams(params);
                outlineImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The inner outline is added first and the border image second, so the border
                // draws above it; both share the same layout params.
                baseLayout.addView(outlineImage);

                if(showCustomUi && outsideOutlineImageId > -1)
                    outsideOutlineImage.setImageDrawable(ContextCompat.getDrawable(FaceContourDetectionActivity.this, outsideOutlineImageId));
                else {
                    outsideOutlineImage.setImageDrawable(ContextCompat.getDrawable(FaceContourDetectionActivity.this, R.drawable.face_outline_border_white));
                    outsideOutlineImage.setColorFilter(outsideFaceOutlineColorInt);
                    outsideOutlineImage.setAlpha(outsideFaceOutlineAlpha);
                }
                outsideOutlineImage.setLayoutParams(params);
                outsideOutlineImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                baseLayout.addView(outsideOutlineImage);

                /**Start outline progress animation*/
                startProgressAnimation();
            }
        });

        backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        backButton.setColorFilter(backButtonColorInt);
        backButton.setAlpha(backButtonAlpha);

        hintText.setTextColor(textLabelColorInt);

        hintText.setAlpha(textLabelAlpha);

        titleText.setTextColor(headerTextLabelColorInt);
        titleText.setAlpha(headerTextLabelAlpha);

        // With shading disabled, any shadow the layout gives the two labels is removed.
        if(!labelShadeEnabled) {
            titleText.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
            hintText.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
        }

        // Flips the facing, updates the icon and flags, stops the preview, clears the test state
        // and restarts the preview. Only insideFrameCount, testStarted and goodFrameCount are
        // cleared here, so the failure counters carry over.
        cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The capture button is set to the current manual-capture state at once; frames
                // update it again after the restart.
                if (manualCaptureEnabled && captureButtonEnabled)
                    captureButton.setVisibility(View.VISIBLE);
                else
                    captureButton.setVisibility(View.INVISIBLE);

                hideArrows();
                if (cameraSource != null) {
                    if (frontCameraActive) {
                        cameraSource.setFacing(0);
                        if(toggleCameraIconId > -1)
                            cameraSwitchButton.setImageResource(toggleCameraIconId);
                        else
                            cameraSwitchButton.setImageResource(R.drawable.cam_switch_front);
                        useFrontCamera = false;
                        frontCameraActive = false;
                    } else {
                        cameraSource.setFacing(1);
                        if(toggleCameraIconId > -1)
                            cameraSwitchButton.setImageResource(toggleCameraIconId);
                        else
                            cameraSwitchButton.setImageResource(R.drawable.cam_switch_back);
                        useFrontCamera = true;
                        frontCameraActive = true;
                    }
                }

                // The preview is stopped before the counters are reset and the preview restarted,
                // so the new facing takes effect when restartCameraPreview starts it.
                preview.stop();
                // Reset position counter
                insideFrameCount = 0;
                testStarted = false;
                goodFrameCount = 0;

                restartCameraPreview();
            }
        });

        // Offered only when both cameras exist, as checked at the top of this method.
        if(allowBothCameras)
            cameraSwitchButton.setVisibility(View.VISIBLE);
        else
            cameraSwitchButton.setVisibility(View.GONE);
    }

    /**
     * Posts a runnable that shifts the visible arrow's margin, first after 50 ms and then every
     * second. It reposts itself until hideArrows clears the handler. On the front camera, left and
     * right use the arrows of the same name; on the back camera they swap, matching the view that
     * showArrow made visible.
     */
    private void startArrowAnimation(final int direction) {
        arrowRunnable = new Runnable() {
            @Override
            public void run() {

                // Each step calls the Start or Top setter when arrowToggle is true and the other
                // setter otherwise. Each setter flips the flag, so successive steps alternate.
                if (direction == 1) {
                    if (frontCameraActive) {
                        if (arrowToggle)
                            setLeftArrowMarginStart();
                        else
                            setLeftArrowMarginEnd();
                    } else {
                        if (arrowToggle)
                            setRightArrowMarginStart();
                        else
                            setRightArrowMarginEnd();
                    }
                } else if (direction == 2) {
                    if (frontCameraActive) {
                        if (arrowToggle)
                            setRightArrowMarginStart();
                        else
                            setRightArrowMarginEnd();
                    } else {
                        if (arrowToggle)
                            setLeftArrowMarginStart();
                        else
                            setLeftArrowMarginEnd();
                    }
                } else if (direction == 3) {
                    if (arrowToggle)
                        setUpArrowMarginTop();
                    else
                        setUpArrowMarginBottom();
                } else if (direction == 4) {
                    if (arrowToggle)
                        setDownArrowMarginTop();
                    else
                        setDownArrowMarginBottom();
                }

                // Reposting the same runnable keeps the loop going at 1 s intervals.
                arrowHandler.postDelayed(this, 1000);
            }
        };
        // Only the newest runnable is kept in arrowRunnable, but hideArrows removes every pending
        // callback on the handler.
        arrowHandler.postDelayed(arrowRunnable, 50);
    }

    /**
     * Hides any arrow, sets the matching hint and shows one arrow view. With the front camera,
     * direction 1 shows leftArrow and direction 2 rightArrow; with the back camera they swap. A
     * custom drawable is sized to arrowSize and shown untinted, while the built-in arrow takes the
     * outline colour and alpha.
     */
    private void showArrow(int direction) {
        hideArrows();
        /**Convert 25dp to pixels*/
        int size = (int) (25 * getApplicationContext().getResources().getDisplayMetrics().density);
        if (1 == direction) {
            showHint(turnLeftLabel);
            if (frontCameraActive) {
                if(leftArrowId > -1) {
                    leftArrow.getLayoutParams().height = arrowSize;
                    leftArrow.getLayoutParams().width = arrowSize;
                    leftArrow.setImageDrawable(ContextCompat.getDrawable(this, leftArrowId));
                }
                else {
                    leftArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.arrow_left));
                    leftArrow.setColorFilter(faceOutlineColorInt);
                    leftArrow.setAlpha(faceOutlineAlpha);
                }
                leftArrow.setVisibility(View.VISIBLE);
            } else {
                if(rightArrowId > -1) {
                    rightArrow.getLayoutParams().height = arrowSize;
                    rightArrow.getLayoutParams().width = arrowSize;
                    rightArrow.setImageDrawable(ContextCompat.getDrawable(this, rightArrowId));
                }
                else {
                    rightArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.arrow_right));
                    rightArrow.setColorFilter(faceOutlineColorInt);
                    rightArrow.setAlpha(faceOutlineAlpha);
                }
                rightArrow.setVisibility(View.VISIBLE);
            }
        } else if (2 == direction) {
            showHint(turnRightLabel);
            if (frontCameraActive) {
                if(rightArrowId > -1) {
                    rightArrow.getLayoutParams().height = arrowSize;
                    rightArrow.getLayoutParams().width = arrowSize;
                    rightArrow.setImageDrawable(ContextCompat.getDrawable(this, rightArrowId));
                }
                else {
                    rightArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.arrow_right));
                    rightArrow.setColorFilter(faceOutlineColorInt);
                    rightArrow.setAlpha(faceOutlineAlpha);
                }
                rightArrow.setVisibility(View.VISIBLE);
            } else {
                if(leftArrowId > -1) {
                    leftArrow.getLayoutParams().height = arrowSize;
                    leftArrow.getLayoutParams().width = arrowSize;
                    leftArrow.setImageDrawable(ContextCompat.getDrawable(this, leftArrowId));
                }
                else {
                    leftArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.arrow_left));
                    leftArrow.setColorFilter(faceOutlineColorInt);
                    leftArrow.setAlpha(faceOutlineAlpha);
                }
                leftArrow.setVisibility(View.VISIBLE);
            }
        } else if (3 == direction) {
            showHint(moveUpLabel);
            if(upArrowId > -1) {
                upArrow.getLayoutParams().height = arrowSize;
                upArrow.getLayoutParams().width = arrowSize;
                upArrow.setImageDrawable(ContextCompat.getDrawable(this, upArrowId));
            }
            else {
                upArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.arrow_up));
                upArrow.setColorFilter(faceOutlineColorInt);
                upArrow.setAlpha(faceOutlineAlpha);
            }
            upArrow.setVisibility(View.VISIBLE);
        } else if (4 == direction) {
            showHint(moveDownLabel);
            if(downArrowId > -1) {
                downArrow.getLayoutParams().height = arrowSize;
                downArrow.getLayoutParams().width = arrowSize;
                downArrow.setImageDrawable(ContextCompat.getDrawable(this, downArrowId));
            }
            else {
                downArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.arrow_down));
                downArrow.setColorFilter(faceOutlineColorInt);
                downArrow.setAlpha(faceOutlineAlpha);
            }
            downArrow.setVisibility(View.VISIBLE);
        }
        startArrowAnimation(direction);
    }

    /**
     * Moves its arrow with a 20 px margin on one side and records the side in arrowToggle. The
     * Start and Top variants set it false, the End and Bottom variants true. The cast requires the
     * arrow's parent to be a FrameLayout.
     */
    private void setRightArrowMarginEnd() {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)rightArrow.getLayoutParams();
        p.setMargins(0, 0, 20, 0);
        rightArrow.setLayoutParams(p);
        arrowToggle = true;
    }

    private void setRightArrowMarginStart() {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)rightArrow.getLayoutParams();
        p.setMargins(20, 0, 0, 0);
        rightArrow.setLayoutParams(p);
        arrowToggle = false;
    }

    private void setLeftArrowMarginEnd() {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)leftArrow.getLayoutParams();
        p.setMargins(0, 0, 20, 0);
        leftArrow.setLayoutParams(p);
        arrowToggle = true;
    }

    private void setLeftArrowMarginStart() {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)leftArrow.getLayoutParams();
        p.setMargins(20, 0, 0, 0);
        leftArrow.setLayoutParams(p);
        arrowToggle = false;
    }

    private void setUpArrowMarginBottom() {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)upArrow.getLayoutParams();
        p.setMargins(0, 0, 0, 20);
        upArrow.setLayoutParams(p);
        arrowToggle = true;
    }

    private void setUpArrowMarginTop() {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)upArrow.getLayoutParams();
        p.setMargins(0, 20, 0, 0);
        upArrow.setLayoutParams(p);
        arrowToggle = false;
    }

    private void setDownArrowMarginBottom() {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)downArrow.getLayoutParams();
        p.setMargins(0, 0, 0, 20);
        downArrow.setLayoutParams(p);
        arrowToggle = true;
    }

    private void setDownArrowMarginTop() {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)downArrow.getLayoutParams();
        p.setMargins(0, 20, 0, 0);
        downArrow.setLayoutParams(p);
        arrowToggle = false;
    }

    /**
     * Hides the four arrow views and removes all pending callbacks and messages on arrowHandler,
     * which ends the animation loop. testAnimation is left as it is.
     */
    private void hideArrows() {
        leftArrow.setVisibility(View.GONE);
        rightArrow.setVisibility(View.GONE);
        upArrow.setVisibility(View.GONE);
        downArrow.setVisibility(View.GONE);
        arrowHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Used by both the automatic path and the manual capture button once the result images are in
     * place.
     */
    private void finishWithSuccess() {
        finishWithStatus(ResponseStatusCode.SUCCESS);
        finish();
    }

    /**
     * Reached from the back button and the system back key, and reports LIVE_FACE_NOT_DETECTED.
     */
    private void finishWithFailure() {
        finishWithStatus(ResponseStatusCode.LIVE_FACE_NOT_DETECTED);
        finish();
    }

    /**
     * Marks the result as sent, resets the test state and handles the outcome on the UI thread.
     * SUCCESS with preview enabled starts FaceImagePreviewActivity with the bundle, the metadata
     * JSON and the auto-capture flag; the images travel in FaceDetectionActivity's static fields.
     * SUCCESS without preview stores the images and passes the FormData encodings to the listener.
     * Any other status sends an empty map with that status.
     */
    public void finishWithStatus(final ResponseStatusCode status) {
        resultSent = true;

        resetCounters();

        runOnUiThread(new Runnable() {
            public void run() {
                // Status codes are compared by identity, which works because they are passed as
                // the same constants.
                if (ResponseStatusCode.SUCCESS == status) {
                    if(previewScreenSetting.equalsIgnoreCase("ENABLE")) {
                        Intent intent = new Intent(FaceContourDetectionActivity.this, FaceImagePreviewActivity.class);
                        faceDetectionBundle.putString("RETRY_ACTIVITY_TYPE","NEW_FD_ACTIVITY");
                        intent.putExtra("FACE_DETECTION_BUNDLE", faceDetectionBundle);
                        intent.putExtra("IMAGE_CONFIG_DATA", imageConfigJson.toString());
                        intent.putExtra("Is_Auto_Capture", isAutoCapture?"Y":"N");
                        startActivity(intent);
                    }
                    else {
                        // If storing fails, a nested call reports SOME_ERROR_OCCURRED to the
                        // listener and this activity finishes without sending SUCCESS.
                        try {
                            FaceImagePreviewActivity.storeResultImages(FaceDetectionActivity.resultFaceImage, FaceDetectionActivity.resultFaceCopy, FaceDetectionActivity.resultThumbnail, isAutoCapture?"Y":"N");
                        } catch(IOException e) {
                            Logger2.logDebug(FaceContourDetectionActivity.class.getSimpleName(), "confirmButton storeResultImages Exc: "+e.getMessage());
                            finishWithStatus(ResponseStatusCode.SOME_ERROR_OCCURRED);
                            finish();
                            return;
                        }

                        // if user opt for no preview then just return the captured image with responseHandler.
                        final HashMap<String, String> imageFormatMap = new HashMap<String, String>();
                        imageFormatMap.put(FaceImageType.FACE.getFaceImageType(), FormData.getFaceImage());
                        imageFormatMap.put(FaceImageType.PROCESSED_FACE.getFaceImageType(), FormData.getProcessedFaceImage());
                        imageFormatMap.put(FaceImageType.OVAL_FACE.getFaceImageType(), FormData.getOvalFaceImage());
                        imageFormatMap.put("Is_Auto_Capture", isAutoCapture ? "Y" : "N");
                        // The image-processing response listener takes precedence. Otherwise the
                        // general SDK listener is cast, so it must implement
                        // FaceDetectionListener.
                        if(null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener())
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(imageFormatMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        else
                            ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(imageFormatMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        finish();
                    }
                }
                else {
                    // Failures follow the same choice of listener and send an empty image map.
                    if(null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener())
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                    else
                        ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                }
            }
        });
    }

    /**
     * Clears the test and failure state, so a new test must start from a centred, straight pose.
     * lowLightCount, goodFrameCount and inRangeReached are left alone: goodFrameCount is zeroed on
     * the first non-passing frame of the next test, and inRangeReached is reset when a test
     * starts.
     */
    private void resetCounters() {
        stableFrameCount = 0;
        outsideCount = 0;
        extraFailCount = 0;
        otherFailCount = 0;
        scoreTotal = 0;
        scoreDelta = 0;

        faceStable = false;
        trackedX = 0;

        insideFrameCount = 0;
        testStarted = false;
    }

    /**
     * Hint changes are throttled. The UI runnable updates the text only when more than 3
     * single-face frames have passed since the last change, then restarts that count. For the four
     * direction labels it also hides the test animation and all arrow views before setting the
     * text.
     */
    private void showHint(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                // hintFrameCount is read and reset on the UI thread, while the frame callback
                // increments it.
                if (hintFrameCount > 3) {
                    /**Hide */
                    if(text.equals(turnLeftLabel) || text.equals(turnRightLabel) || text.equals(moveUpLabel) || text.equals(moveDownLabel)) {
                        testAnimation.setVisibility(View.GONE);
                        leftArrow.setVisibility(View.GONE);
                        rightArrow.setVisibility(View.GONE);
                        upArrow.setVisibility(View.GONE);
                        downArrow.setVisibility(View.GONE);
                    }

                    hintFrameCount = 0;
                    if(!hintText.getText().equals(text))
                        hintText.setText(text);
                }
            }
        });
    }

    /**
     * Reads configuration from FACE_DETECTION_BUNDLE, with each value falling back to the field's
     * current default. Drawable ids, delays and the icon come as strings, and Integer.parseInt
     * throws on text that is not numeric for FACE_OUTLINE_IMG_ID, FACE_OUTSIDE_OUTLINE_IMG_ID,
     * FACE_PROGRESS_BAR_DELAY and FACE_TOGGLE_CAMERA_ICON. The progress and arrow lists skip bad
     * entries instead.
     */
    public void loadExtras() {
        faceDetectionBundle = getIntent().getBundleExtra("FACE_DETECTION_BUNDLE");

        int deltas = faceDetectionBundle.getInt("LEFT_DELTA", 0);
        Logger2.logDebug("FaceContourDetectionActivity", "FACE : leftDeltaI " + deltas);

        // A bundle value of 0 means not set: the same key is then read as a plain intent extra
        // with the field default. For example, with LEFT_DELTA absent from both, leftDelta stays
        // 30. A delta of 0 therefore cannot come from the bundle.
        if (0 == deltas) {
            deltas = getIntent().getIntExtra("LEFT_DELTA", leftDelta);
            Logger2.logDebug("FaceContourDetectionActivity", "FACE : leftDeltaI2 " + deltas);
        }
        leftDelta = deltas;

        deltas = faceDetectionBundle.getInt("RIGHT_DELTA", 0);
        if (0 == deltas)
            deltas = getIntent().getIntExtra("RIGHT_DELTA", rightDelta);
        rightDelta = deltas;

        deltas = faceDetectionBundle.getInt("UP_DELTA", 0);
        if (0 == deltas)
            deltas = getIntent().getIntExtra("UP_DELTA", upDelta);
        upDelta = deltas;

        deltas = faceDetectionBundle.getInt("DOWN_DELTA", 0);
        if (0 == deltas)
            deltas = getIntent().getIntExtra("DOWN_DELTA", downDelta);
        downDelta = deltas;

        // Thresholds use the same scales as the frame analysis: light and focus against the
        // brightness and adjusted focus scores, glare against the face glare score.
        lightThreshold = faceDetectionBundle.getInt("LIGHT_THRESHOLD", lightThreshold);
        glareThreshold = faceDetectionBundle.getInt("GLARE_THRESHOLD", glareThreshold);
        focusThreshold = faceDetectionBundle.getInt("FOCUS_THRESHOLD", focusThreshold);
        smileThreshold = faceDetectionBundle.getInt("SMILE_THRESHOLD", smileThreshold);
        // Only a request; setupViews still turns it off when the device has no front camera.
        useFrontCamera = faceDetectionBundle.getBoolean("LAUNCH_FRONT_CAMERA", useFrontCamera);

        faceOutlineColor = faceDetectionBundle.getString("FACE_OUTLINE_COLOR", faceOutlineColor);
        faceOutlineAlpha = faceDetectionBundle.getFloat("FACE_OUTLINE_COLOR_ALPHA", faceOutlineAlpha);
        detectedFaceOutlineColor = faceDetectionBundle.getString("DETECTED_FACE_OUTLINE_COLOR", detectedFaceOutlineColor);
        detectedFaceOutlineAlpha = faceDetectionBundle.getFloat("DETECTED_FACE_OUTLINE_COLOR_ALPHA", detectedFaceOutlineAlpha);
        outsideFaceOutlineColor = faceDetectionBundle.getString("OUTSIDE_FACE_OUTLINE_COLOR", outsideFaceOutlineColor);
        outsideFaceOutlineAlpha = faceDetectionBundle.getFloat("OUTSIDE_FACE_OUTLINE_COLOR_ALPHA", outsideFaceOutlineAlpha);
        detectedOutsideFaceOutlineColor = faceDetectionBundle.getString("DETECTED_OUTSIDE_FACE_OUTLINE_COLOR", detectedOutsideFaceOutlineColor);
        detectedOutsideFaceOutlineAlpha = faceDetectionBundle.getFloat("DETECTED_OUTSIDE_FACE_OUTLINE_COLOR_ALPHA", detectedOutsideFaceOutlineAlpha);

        /** Allow dual camera capture **/
        allowBothCameras = faceDetectionBundle.getBoolean("ALLOW_BOTH_CAMERA");

        // Font and back button customization
        hintTypefaceType = faceDetectionBundle.getString("TYPEFACE_TYPE", hintTypefaceType);
        hintTypefaceStyle = faceDetectionBundle.getInt("TYPEFACE_STYLE", hintTypefaceStyle);
        backButtonColor = faceDetectionBundle.getString("BACK_BUTTON_COLOR", backButtonColor);
        backButtonAlpha = faceDetectionBundle.getFloat("BACK_BUTTON_COLOR_ALPHA", backButtonAlpha);
        textLabelColor = faceDetectionBundle.getString("TEXT_LABEL_COLOR", textLabelColor);
        textLabelAlpha = faceDetectionBundle.getFloat("TEXT_LABEL_ALPHA", textLabelAlpha);
        // Passed to FaceGraph to choose which contours are drawn.
        faceContours = faceDetectionBundle.getString("FACE_CONTOURS", "All");

        headerTextLabelColor = faceDetectionBundle.getString("HEADER_TEXT_LABEL_COLOR", headerTextLabelColor);
        headerTextLabelAlpha = faceDetectionBundle.getFloat("HEADER_TEXT_LABEL_ALPHA", headerTextLabelAlpha);
        headerTextLabelSize = faceDetectionBundle.getString("HEADER_TEXT_LABEL_SIZE", headerTextLabelSize);
        textLabelSize = faceDetectionBundle.getString("TEXT_LABEL_SIZE", textLabelSize);
        headerTypefaceType = faceDetectionBundle.getString("HEADER_TYPEFACE_TYPE", headerTypefaceType);
        headerTypefaceStyle = faceDetectionBundle.getInt("HEADER_TYPEFACE_STYLE", headerTypefaceStyle);

        // false removes the label shadows in setupViews.
        labelShadeEnabled = faceDetectionBundle.getBoolean("fdLabelShadeEnable", labelShadeEnabled);

        // Face capture button customization
        captureButtonColor = faceDetectionBundle.getString("idCaptureButtonColor", captureButtonColor);
        captureButtonAlpha = faceDetectionBundle.getFloat("idCaptureButtonAlpha", captureButtonAlpha);

        // Manual capture button
        manualCaptureEnabled = faceDetectionBundle.getBoolean("enable_manual_capture_button", manualCaptureEnabled);
        // Length of the manual capture countdown in seconds; the default 60 gives 60000 ms.
        manualCaptureTime = faceDetectionBundle.getInt("manual_capture_time", manualCaptureTime);

        // FD preview screen (the active capture's detectFace gives it as SHOW_PREVIEW_SCREEN)
        previewScreenSetting = faceDetectionBundle.getString("fd_preview_screen",
                faceDetectionBundle.getBoolean("SHOW_PREVIEW_SCREEN", true) ? previewScreenSetting : "DISABLE");

        // Custom UI handling
        String temp;

        // "Y" enables the custom outline drawables, any other non-blank value disables them, and a
        // blank value leaves them off.
        temp = faceDetectionBundle.getString("SHOW_CUSTOM_UI", "");
        if(!SdkUtils.isBlank(temp))
            showCustomUi = temp.equals("Y");

        // Custom drawables apply only when showCustomUi is also on.
        temp = faceDetectionBundle.getString("FACE_OUTLINE_IMG_ID", "");
        if(!SdkUtils.isBlank(temp))
            outlineImageId = Integer.parseInt(temp);

        temp = faceDetectionBundle.getString("FACE_OUTSIDE_OUTLINE_IMG_ID", "");
        if(!SdkUtils.isBlank(temp))
            outsideOutlineImageId = Integer.parseInt(temp);

        // Comma-separated drawable ids. For example, "12,x,34" gives the frames [12, 34], because
        // items that cannot be parsed are skipped.
        temp = faceDetectionBundle.getString("FACE_PROGRESS_IMAGES", "");
        if(!SdkUtils.isBlank(temp)) {
            String[] items = temp.split(",");
            if(null != items && items.length > 0) {
                for (int i = 0; i < items.length; i++) {
                    try {
                        temp = items[i];
                        int d = Integer.parseInt(temp);
                        progressImages.add(d);
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Duration in ms of each progress frame, default 500.
        temp = faceDetectionBundle.getString("FACE_PROGRESS_BAR_DELAY", "");
        if(!SdkUtils.isBlank(temp))
            progressDelay = Integer.parseInt(temp);

        // Needs exactly four ids in the order left, up, right, down. Any other count keeps every
        // built-in arrow, and an item that cannot be parsed leaves that arrow at -1.
        temp = faceDetectionBundle.getString("FACE_TURN_ARROW_LIST", "");
        if(!SdkUtils.isBlank(temp)) {
            String[] arrows = temp.split(",");
            if(arrows.length == 4) {
                leftArrowId = SdkXmlUtils.parseIntOrDefault(arrows[0], -1);
                upArrowId = SdkXmlUtils.parseIntOrDefault(arrows[1], -1);
                rightArrowId = SdkXmlUtils.parseIntOrDefault(arrows[2], -1);
                downArrowId = SdkXmlUtils.parseIntOrDefault(arrows[3], -1);

                // Get image width & height
                if(leftArrowId > -1) {
                    // inJustDecodeBounds reads only the size, without allocating pixels. The left
                    // arrow's height goes through dpToPx to become arrowSize: a height of 48 on a
                    // screen of density 2.0 gives 96.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(this.getResources(), leftArrowId, options);
                    int imageHeight = options.outHeight;
                    int imageWidth = options.outWidth;
                    arrowSize = (int) dpToPx(getApplicationContext(), imageHeight);
                }
            }
        }

        // A custom icon replaces both the front and back switch icons.
        temp = faceDetectionBundle.getString("FACE_TOGGLE_CAMERA_ICON", "");
        if(!SdkUtils.isBlank(temp))
            toggleCameraIconId = Integer.parseInt(temp);
    }

    /**
     * Each label uses a non-blank override from getLabelForKey if there is one, and otherwise the
     * app string resource. The page title key page_title_face_detection falls back to
     * R.string.detecting_face.
     */
    private void loadLabels() {
        /**Guide Message Labels */
        tooMuchGlareLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("too_much_glare_face_capture")) ? ImageProcessingSDK.getLabelForKey("too_much_glare_face_capture") :
                getString(R.string.too_much_glare_face_capture);
        lightLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("light")) ?
                ImageProcessingSDK.getLabelForKey("light") : getString(R.string.light);
        focusLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("focus")) ?
                ImageProcessingSDK.getLabelForKey("focus") : getString(R.string.focus);
        smileLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("smile")) ?
                ImageProcessingSDK.getLabelForKey("smile") : getString(R.string.smile);
        outOfFocusLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("out_of_focus_fc_detect")) ?
                ImageProcessingSDK.getLabelForKey("out_of_focus_fc_detect") : getString(R.string.out_of_focus_fc_detect);
        tooDarkLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("subject_is_too_dark_fc_detect")) ?
                ImageProcessingSDK.getLabelForKey("subject_is_too_dark_fc_detect") : getString(R.string.subject_is_too_dark_fc_detect);
        moveCloserLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("move_camera_closer_to_your_face")) ?
                ImageProcessingSDK.getLabelForKey("move_camera_closer_to_your_face") : getString(R.string.move_camera_closer_to_your_face);
        cameraMovementLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("camera_movement_fc_detect")) ?
                ImageProcessingSDK.getLabelForKey("camera_movement_fc_detect") : getString(R.string.camera_movement_fc_detect);
        smilePleaseLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("smile_please")) ?
                ImageProcessingSDK.getLabelForKey("smile_please") : getString(R.string.smile_please);
        faceDetectedLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("face_detected")) ?
                ImageProcessingSDK.getLabelForKey("face_detected") : getString(R.string.face_detected);
        keepSteadyLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("keep_face_steady")) ?
                ImageProcessingSDK.getLabelForKey("keep_face_steady") : getString(R.string.keep_face_steady);
        pageTitleLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("page_title_face_detection")) ?
                ImageProcessingSDK.getLabelForKey("page_title_face_detection") : getString(R.string.detecting_face);
        cameraErrorLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("camera_error")) ?
                ImageProcessingSDK.getLabelForKey("camera_error") : getString(R.string.camera_error);
        turnLeftLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("turn_left")) ?
                ImageProcessingSDK.getLabelForKey("turn_left") : getString(R.string.turn_left);
        turnRightLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("turn_right")) ?
                ImageProcessingSDK.getLabelForKey("turn_right") : getString(R.string.turn_right);
        moveUpLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("move_up")) ?
                ImageProcessingSDK.getLabelForKey("move_up") : getString(R.string.move_up);
        moveDownLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("move_down")) ?
                ImageProcessingSDK.getLabelForKey("move_down") : getString(R.string.move_down);
        lookStraightLabel = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("look_straight")) ?
                ImageProcessingSDK.getLabelForKey("look_straight") : getString(R.string.look_straight);

        tooMuchGlareLabel = normalizeLabel(tooMuchGlareLabel);
        outOfFocusLabel = normalizeLabel(outOfFocusLabel);
        tooDarkLabel = normalizeLabel(tooDarkLabel);
        moveCloserLabel = normalizeLabel(moveCloserLabel);
        cameraMovementLabel = normalizeLabel(cameraMovementLabel);
        smilePleaseLabel = normalizeLabel(smilePleaseLabel);
        faceDetectedLabel = normalizeLabel(faceDetectedLabel);
        keepSteadyLabel = normalizeLabel(keepSteadyLabel);
    }

    private String normalizeLabel(String str) {
        String newString = str;
        return newString;
    }

    /**
     * Copies the bitmap into a Mat and fills everything outside an oval around bb with a fixed
     * colour. It converts the result back through ImageUtils.matToRgb565Bitmap and releases the
     * Mat. The source bitmap's pixels are not changed, because bitmapToMat copies them.
     */
    private Bitmap cropToFace(Bitmap source, Rect bb) {
        Bitmap result = null;

        Mat mat = new Mat();
        Utils.bitmapToMat(source, mat);

        // maskOutsideFace works in place on mat and returns the same Mat.
        Mat processed = FaceContourDetectionActivity.this.maskOutsideFace(mat, bb);
        result = ImageUtils.matToRgb565Bitmap(processed);
        ImageUtils.releaseMat(processed);

        return result;
    }

    /**
     * Mirrors the frame, masks around rect and mirrors back, so rect is applied to the mirrored
     * image and the oval lands at its mirror position in the result.
     */
    private Bitmap cropBitmapForFace(Bitmap originalBitmap, Rect rect) {
        Bitmap mirrorImage = com.fenmevia.helpers.ImageUtils.mirrorBitmap(originalBitmap);
        Bitmap result1 = cropToFace(mirrorImage, rect);
        Bitmap result = com.fenmevia.helpers.ImageUtils.mirrorBitmap(result1);

        return result;
    }

    /**
     * Builds the image with outlines. It trims the source by the same fraction that the preview
     * view is offset from its parent, then stretches both outline drawables over the whole result,
     * tinted with the outside and detected colours.
     */
    private Bitmap drawOutlines(Bitmap source) {
        Bitmap whiteOutline = BitmapFactory.decodeResource(getResources(), R.drawable.face_outline_border_white);
        Bitmap blackOutline = BitmapFactory.decodeResource(getResources(), R.drawable.face_outline_black);

        // Prepare a Paint and ColorFilter
        Paint paint1 = new Paint();
        paint1.setColor(outsideFaceOutlineColorInt);
        paint1.setAlpha((int) (outsideFaceOutlineAlpha * 255.0f));
        // SRC_ATOP replaces the drawable's colours with the tint while keeping its alpha shape;
        // the Paint alpha then fades it.
        paint1.setColorFilter(new PorterDuffColorFilter(outsideFaceOutlineColorInt, PorterDuff.Mode.SRC_ATOP));

        Paint paint2 = new Paint();
        paint2.setColor(detectedFaceOutlineColorInt);
        paint2.setAlpha((int) (detectedFaceOutlineAlpha * 255.0f));
        paint2.setColorFilter(new PorterDuffColorFilter(detectedFaceOutlineColorInt, PorterDuff.Mode.SRC_ATOP));

        // Put source dimensions to a Rect
        android.graphics.Rect sourceRect = new android.graphics.Rect(0, 0, source.getWidth() , source.getHeight());

        // Put borderImage dimensions to a Rect
        android.graphics.Rect borderImageRect1 = new android.graphics.Rect(0, 0, whiteOutline.getWidth(), whiteOutline.getHeight());

        android.graphics.Rect borderImageRect2 = new android.graphics.Rect(0, 0, blackOutline.getWidth(), blackOutline.getHeight());

        // Example: preview left -60 and right 1140 give viewWidth 1140 and leftPer 6000/1140 = 5
        // after integer division. On a 1280-wide source, leftPx is 64 and the trimmed width is
        // 1280 - 128 = 1152.
        int left = preview.getLeft();
        int top = preview.getTop();
        int right = preview.getRight();
        int bottom = preview.getBottom();
        int viewWidth = preview.getRight();
        int viewHeight = preview.getBottom();
        int leftPer = (Math.abs(left) * 100) / viewWidth;
        int topPer = (Math.abs(top) * 100) / viewHeight;

        int leftPx = (sourceRect.right * leftPer) / 100;
        int topPx = (sourceRect.bottom * topPer) / 100;

        // The crop is symmetric: the same leftPx and topPx are removed from both sides.
        Bitmap resultImage = Bitmap.createBitmap(source, leftPx, topPx, sourceRect.right-leftPx*2, sourceRect.bottom-topPx*2);

        // Put resultImage dimensions to a Rect
        android.graphics.Rect resultImageRect = new android.graphics.Rect(0, 0, resultImage.getWidth(), resultImage.getHeight());

        // Prepare a canvas with resultImage as the bitmap to draw into
        Canvas canvas = new Canvas(resultImage);

        // Draw the overlay `whiteOutline` onto the `resultImage` using the `paint`
        canvas.drawBitmap(whiteOutline, borderImageRect1, resultImageRect, paint1);

        // Draw the overlay `blackOutline` onto the `resultImage` using the `paint`
        canvas.drawBitmap(blackOutline, borderImageRect2, resultImageRect, paint2);

        return resultImage;
    }

    /**
     * Works in place on frame and returns it. Any exception is logged and the frame returned as it
     * stands.
     */
    private Mat maskOutsideFace(Mat frame, Rect bb) {
        try {
            int x = bb.x + bb.width / 2;
            int y = bb.y + bb.height / 2;
            org.opencv.core.Point center = new org.opencv.core.Point(x, y);

            // A frame-sized Mat filled with one colour, copied onto the pixels outside the
            // ellipse.
            Mat polyMask = new Mat(frame.size(), frame.type());
            Imgproc.rectangle(polyMask, new org.opencv.core.Point(0, 0), new org.opencv.core.Point(frame.width(), frame.height()), new Scalar(247, 247, 247), Imgproc.FILLED);
            // After bitwise_not, the mask is non-zero everywhere except inside the filled ellipse
            // drawn next. copyTo then overwrites only pixels outside the ellipse. The half-axes
            // are 52 % of the box width and 55 % of its height, so a 200x240 box gives 104 by 132
            // around the box centre.
            Mat ovalMask = Mat.ones(frame.size(), frame.type());
            Core.bitwise_not(ovalMask, ovalMask);

            // Keep an elliptical area around the face
            Imgproc.ellipse(ovalMask, center, new Size(bb.width * 0.52, bb.height * 0.55), 0.0D, 0.0D,
                    360.0D, new Scalar(0.0D, 0.0D, 0.0D), Imgproc.FILLED, -1, 0);

            // Paint everything outside the ellipse with the background colour
            polyMask.copyTo(frame, ovalMask);
            ImageUtils.releaseMat(ovalMask);
            ImageUtils.releaseMat(polyMask);
        } catch (Exception e) {
            Logger2.logError(FaceContourDetectionActivity.class.getSimpleName(), "Exception : drawFace: " + e.getMessage());
        }
        return frame;
    }

    /**
     * Routes the system back key through the back button's handler, so both report
     * LIVE_FACE_NOT_DETECTED and finish.
     */
    @Override
    public void onBackPressed() {
        backButton.performClick();
    }

    /**
     * Builds the JSON given to the preview screen. The keys focus, light, smilePercentage (which
     * holds the direction-and-angle text) and operationTime are added only when their values are
     * not blank, and face_detection_method is set to "Active". A JSONException is logged and the
     * partly filled object returned.
     */
    public static JSONObject buildMetaData(String lightScore, String blurScore, String face, String totalTime) {
        JSONObject jsonObject = new JSONObject();
        try {
            if(!SdkUtils.isBlank(blurScore))
                jsonObject.put("focus", blurScore);

            if(!SdkUtils.isBlank(lightScore))
                jsonObject.put("light", lightScore);

            if(!SdkUtils.isBlank(face))
                jsonObject.put("smilePercentage", face);

            if(!SdkUtils.isBlank(totalTime))
                jsonObject.put("operationTime", totalTime);

            // Marks the result as coming from this active, head-turn capture.
            jsonObject.put("face_detection_method", "Active");
        } catch (JSONException ex) {
            Log.d("MetaData JSON", "getAdditionalDataJSON Exc : " + ex);
        }
        return jsonObject;
    }

    /**
     * Does nothing unless debug is shown. Otherwise it posts the latest turn difference, face
     * light, glare and adjusted focus to the threshold label on the UI thread.
     */
    private void updateDebugText() {
        if (showDebug) {
            this.runOnUiThread(new Runnable() {  /* interact with UI components */
                @Override
                public void run() {
                    String text = "Turn Difference :  " + turnDifference + "\n" + "Face Light " + faceLight + " | Face Glare " + faceGlare
                            + " || Focus " + focusScore;
                    thresholdText.setText(text);
                }
            });
        }
    }

    /**
     * Applies tint and alpha to the inner and border outline views on the UI thread, so it can be
     * called from the frame callback.
     */
    private void setOutlineStyle(final int outlineWhite, final int outlineBlack, final int insideColor, final float alpha1,
                                 final int outsideColor, final float alpha2) {
        runOnUiThread(new Runnable() {
            public void run() {
                outlineImage.setColorFilter(insideColor);
                outlineImage.setAlpha(alpha1);
                outsideOutlineImage.setColorFilter(outsideColor);
                outsideOutlineImage.setAlpha(alpha2);
            }
        });
    }

    /**
     * Replaces the outline image with a frame animation of the configured drawables, each shown
     * for progressDelay ms. An AnimationDrawable loops by default. With no images the static
     * outline stays.
     */
    private void startProgressAnimation() {
        if(!progressImages.isEmpty() && progressImages.size() > 0) {
            AnimationDrawable frameAnimation = new AnimationDrawable();
            for (int item : progressImages)
                frameAnimation.addFrame(getResources().getDrawable(item), progressDelay);
            outlineImage.setImageDrawable(frameAnimation);
            frameAnimation.start();
        }
    }

    /**
     * Multiplies by the display density; for example, 25 dp at density 3.0 gives 75 px.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return valueInDp * metrics.density;
    }

    // Enables the manual capture button once the countdown ends
    private void startManualCaptureCountdown(int seconds) {
        // Counts down for seconds × 1000 ms with 1 s ticks that only log. The onFinish callback
        // sets captureButtonEnabled, after which frames with a face make the button visible.
        captureTimer = new CountDownTimer(seconds * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                Log.d("FACE_DETECT", "Timer:: init seconds remaining: " + millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                Log.d("FACE_DETECT", "Timer:: init done!");
                captureButtonEnabled = true;
                cancelCaptureTimer();
            }
        }.start();
    }

    /**
     * Does nothing when no countdown was started.
     */
    private void cancelCaptureTimer() {
        if(null != captureTimer)
            captureTimer.cancel();
    }
}
