/*
 * Runs a live camera screen that guides the user to place one hand's fingers inside an on-screen
 * outline, then captures, selects and encodes one image per finger. Configuration comes from an
 * intent bundle and is folded into a FingerSegmenter session, which fixes how many fingers are
 * expected and their sharpness thresholds. Each preview frame goes through FrameHandler: it is
 * converted to a Mat, fingers are found by a TensorFlow Lite detector, and their union box is
 * checked against a reference region and their sharpness over consecutive frames. Once both checks
 * pass, captureDone stops frame handling, still photos are taken and the sharpest detection per
 * finger is preprocessed into base64 entries of resultImages. reportResult then hands those
 * entries to the SDK listener before the activity finishes.
 */
package com.fenmevia.fourFingCapture;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.client.FourFingerCaptureListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.core.FileUtils;
import com.fenmevia.core.Logger2;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.config.Constants;
import com.fenmevia.fingerprintcapture.FingerprintRecord;
import com.fenmevia.fourFingCapture.detector.DetectorFactory;
import com.fenmevia.fourFingCapture.detector.FingerDetector;
import com.fenmevia.helpers.CameraUtils;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.FormData;
import com.fenmevia.imageprocessing.R;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.log.LoggersKt;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.selector.AspectRatioSelectorsKt;
import io.fotoapparat.selector.FlashSelectorsKt;
import io.fotoapparat.selector.FocusModeSelectorsKt;
import io.fotoapparat.selector.JpegQualitySelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import io.fotoapparat.selector.SelectorsKt;
import io.fotoapparat.selector.SensorSensitivitySelectorsKt;
import io.fotoapparat.view.CameraView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Range;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Frame callbacks run on the camera library's processing thread, so every view update is posted
 * with runOnUiThread, while detection, evaluation and the final photo processing stay on that
 * frame thread.
 */
public class FingerDetectionModelActivity extends Activity
{
    // Background parameters
    private String backgroundColor = "FFAD36";
    /**
     * Colours are stored as hex digits without a leading '#'; bindViews adds the '#' before
     * Color.parseColor, which throws on a value that does not parse.
     */
    private String backButtonColor = "FFAD36";

    /**
     * Alpha values are fractions from 0 to 1; bindViews scales the background one by 255 for the
     * mask paint, so 0.5 becomes 127.
     */
    private float backgroundAlpha = 1.0F;
    private float backButtonAlpha = 1.0F;

    // UI components
    private CameraView cameraView;
    private TextView informationView;
    private TextView headerMessageView;
    private TextView fingerCloseTextView;
    private TextView fingerFarTextView;
    private ImageView backButton;
    private ImageView detectedFaceView;
    private CustomView customView;
    private ImageView closeFarImageView;
    private RelativeLayout headerStripe;

    // Last picture taken by the camera
    private PhotoResult photoResult = null;

    /**
     * Built in bindViews from the bundled model asset; it stays null if loading throws
     * IOException, and detectFingers would then throw inside the frame handler's catch block.
     */
    private FingerDetector tfliteDetector;

    /**
     * Pixel rectangle in frame coordinates, computed once from the first non-empty frame by
     * computeHandRoi and reused for every later frame.
     */
    private Rect referenceRect;
    /**
     * Holds percentages of the view rather than pixels, and computeHandRoi reads its width and
     * height fields as far edges rather than sizes.
     */
    private Rect handRect;

    // Finger overlay position
    private int maskPercent;
    private int redColor;
    private int greenColor;
    private int orangeColor;
    private int headerColor;
    /**
     * Persists between hints: updateHint only changes it in some branches, so the previous hand
     * image stays on screen otherwise.
     */
    private int handImageResource = R.drawable.hand_position_default;

    // Labels for output messages
    private String moveCloserText;
    private String moveAwayText;
    private String incorrectHandText;
    private String holdSteadyText;
    private String capturingText;
    private String fingerTooCloseText;
    private String fingerTooFarText;

    // Values appended to the header message in debug mode
    private double leftDebugValue;
    private double rightDebugValue;

    private Fotoapparat fotoapparat;
    private ProgressDialog progressDialog;
    public FingerSegmenter captureSession;

    /**
     * Per-finger sharpness limits handed to the FingerSegmenter constructor; isFingerFocused
     * compares detected sharpness against the session's normal lists for the first 20 frames and
     * its minimum lists after that.
     */
    private int indexMinThreshold = 0;
    private int middleMinThreshold = 0;
    private int ringMinThreshold = 0;
    private int babyMinThreshold = 0;
    private int indexThreshold = 0;
    private int middleThreshold = 0;
    private int ringThreshold = 0;
    private int babyThreshold = 0;
    /**
     * Despite the name, processCapturedImages uses this as the output height: a 200 by 400
     * preprocessed finger has aspect 0.5 and is resized to 225 by 450.
     */
    private int saveImageWidth = 450;
    /**
     * Passed to each finger's preprocess call when the chosen finger images are prepared for
     * output.
     */
    private float aggressivenessFactor = 1.5F;

    private boolean processIndexFinger = true;
    private boolean processMiddleFinger = true;
    private boolean processRingFinger = true;
    private boolean processBabyFinger = true;
    private boolean keepIndexFinger = true;
    private boolean keepMiddleFinger = true;
    private boolean keepRingFinger = true;
    private boolean keepBabyFinger = true;
    /**
     * Chooses the outline layout, the reference region offsets, the flip direction of output
     * images and handSide.
     */
    private boolean captureLeftHand = true;
    private boolean maskUnwantedPart = false;
    private FingerSegmenter.Side handSide = FingerSegmenter.Side.Left;

    protected boolean processCapturedFinger = true;
    protected int initialFrameHeight = 0;

    /**
     * Zoom in percent; startCamera divides by 100, so 10 becomes 0.1 for setZoom, and 0 skips
     * zooming altogether.
     */
    private int zoomCamera = 10;
    /**
     * Both percentages are applied to the reference region width: with a width of 600, the summed
     * finger width must reach 300 to leave tooFar and 360 to be steady.
     */
    private int farPercentage = 60;
    private int tooFarPercentage = 50;
    private int fingerLengthThreshold = 40;
    private int sharpThreshold = 20;
    private int fingerCountForAverage = 5;

    /**
     * Set on the frame thread just before processCapturedImages so that later frames return at
     * once; nothing in this class clears it, so one activity instance captures at most once.
     */
    boolean captureDone;
    /**
     * Counts calls to isFingerFocused that saw the expected finger count; the frame handler resets
     * it only when a frame yields no detections.
     */
    private int consecutiveFrames;
    /**
     * Counts consecutive passing minimum-threshold checks once consecutiveFrames exceeds 20; any
     * failing finger resets it to 0.
     */
    private int minCheckCounter;
    /**
     * Maps a finger code to a base64 image; filled by processCapturedImages and read by
     * reportResult on success.
     */
    private HashMap<String, String> resultImages = new HashMap<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        // Keeps the display awake and full screen for the whole capture, since the user holds the
        // hand still without touching the screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Must run before the session is built, because the constructor and the flag setters take
        // the parsed thresholds and flags.
        readIntentExtras(getIntent());

        // The native OpenCV library has to load before any Mat work; captureSession is only
        // created when loading succeeds.
        if (OpenCVLoader.initDebug())
        {
            Log.d("FingerDetectionModel", "OpenCV init");
            captureSession = new FingerSegmenter(
                    indexMinThreshold,
                    middleMinThreshold,
                    ringMinThreshold,
                    babyMinThreshold,
                    indexThreshold,
                    middleThreshold,
                    ringThreshold,
                    babyThreshold,
                    handSide
                    );

            // The process flags select which fingers are checked for focus and stored; the keep
            // flags are handed to the session as masks.
            captureSession.setFingerFlags(processIndexFinger, processMiddleFinger, processRingFinger, processBabyFinger);
            captureSession.setFingerMasks(keepIndexFinger, keepMiddleFinger, keepRingFinger, keepBabyFinger);
        }

        setContentView(R.layout.finger_detection_layout);
        // Starts the elapsed timer that processCapturedImages later reads for the event record.
        SdkXmlUtils.startTimer();

        // Labels are loaded before bindViews because bindViews pads the close and far texts to
        // equal length.
        loadLabels();
        bindViews();
    }

    private void readIntentExtras(Intent intent)
    {
        // Numeric settings arrive as strings and are parsed; each read sits in its own try so that
        // a missing or malformed value keeps the field's default.
        Bundle extras = intent.getBundleExtra("FINGER_CAPTURE_BUNDLE");

        try{indexMinThreshold = Integer.parseInt(extras.getString("indexFingerMinThreshold", ""+indexMinThreshold));}catch(Exception ex){}
        try{middleMinThreshold = Integer.parseInt(extras.getString("middleFingerMinThreshold", ""+middleMinThreshold));}catch(Exception ex){}
        try{ringMinThreshold = Integer.parseInt(extras.getString("ringFingerMinThreshold", ""+ringMinThreshold));}catch(Exception ex){}
        try{babyMinThreshold = Integer.parseInt(extras.getString("babyFingerMinThreshold", ""+babyMinThreshold));}catch(Exception ex){}

        try{indexThreshold = Integer.parseInt(extras.getString("indexFingerThreshold", ""+indexThreshold));}catch(Exception ex){}
        try{middleThreshold = Integer.parseInt(extras.getString("middleFingerThreshold", ""+middleThreshold));}catch(Exception ex){}
        try{ringThreshold = Integer.parseInt(extras.getString("ringFingerThreshold", ""+ringThreshold));}catch(Exception ex){}
        try{babyThreshold = Integer.parseInt(extras.getString("babyFingerThreshold", ""+babyThreshold));}catch(Exception ex){}

        try{saveImageWidth = Integer.parseInt(extras.getString("saveImageWidth", ""+saveImageWidth));}catch(Exception ex){}
        try{aggressivenessFactor = Float.parseFloat(extras.getString("aggressivenessFactor", ""+aggressivenessFactor));}catch(Exception ex){}
        try{zoomCamera = Integer.parseInt(extras.getString("zoomCamera", ""+zoomCamera));}catch(Exception ex){}
        try{farPercentage = Integer.parseInt(extras.getString("farPercentage", ""+farPercentage));}catch(Exception ex){}
        try{tooFarPercentage = Integer.parseInt(extras.getString("tooFarPercentage", ""+tooFarPercentage));}catch(Exception ex){}
        try{fingerLengthThreshold = Integer.parseInt(extras.getString("fingerLengthThreshold", ""+fingerLengthThreshold));}catch(Exception ex){}
        try{sharpThreshold = Integer.parseInt(extras.getString("sharpThreshold", ""+sharpThreshold));}catch(Exception ex){}

        try{processIndexFinger = extras.getBoolean("PROCESS_INDEX_FINGER", processIndexFinger);}catch(Exception ex){}
        try{processMiddleFinger = extras.getBoolean("PROCESS_MIDDLE_FINGER", processMiddleFinger);}catch(Exception ex){}
        try{processRingFinger = extras.getBoolean("PROCESS_RING_FINGER", processRingFinger);}catch(Exception ex){}
        try{processBabyFinger = extras.getBoolean("PROCESS_BABY_FINGER", processBabyFinger);}catch(Exception ex){}

        try{keepIndexFinger = extras.getBoolean("KEEP_INDEX_FINGER", keepIndexFinger);}catch(Exception ex){}
        try{keepMiddleFinger = extras.getBoolean("KEEP_MIDDLE_FINGER", keepMiddleFinger);}catch(Exception ex){}
        try{keepRingFinger = extras.getBoolean("KEEP_RING_FINGER", keepRingFinger);}catch(Exception ex){}
        try{keepBabyFinger = extras.getBoolean("KEEP_BABY_FINGER", keepBabyFinger);}catch(Exception ex){}

        try{processCapturedFinger = extras.getBoolean("PROCESS_CAPTURED_FINGER", processCapturedFinger);}catch(Exception ex){}
        try{initialFrameHeight = Integer.parseInt(extras.getString("INITIAL_FRAME_HEIGHT", ""+initialFrameHeight));}catch(Exception ex){}
        try{captureLeftHand = extras.getBoolean("captureLeftHand", captureLeftHand);}catch(Exception ex){}
        try{maskUnwantedPart = extras.getBoolean("maskUnwantedPart", maskUnwantedPart);}catch(Exception ex){}

        try{fingerCountForAverage = Integer.parseInt(extras.getString("fingerCountForAverageThreshold", ""+fingerCountForAverage));}catch(Exception ex){}

        // Background parameters
        backgroundColor = extras.getString("BACKGROUND_COLOR", backgroundColor);
        // Unlike the reads above, these four are not wrapped in try blocks, so they need the
        // bundle to be present.
        backgroundAlpha = extras.getFloat("BACKGROUND_COLOR_ALPHA", backgroundAlpha);
        backButtonColor = extras.getString("BACK_BUTTON_COLOR", backButtonColor);
        backButtonAlpha = extras.getFloat("BACK_BUTTON_COLOR_ALPHA", backButtonAlpha);


        // Zero thresholds for fingers that are not processed; a zero limit can never exceed a
        // non-negative sharpness, so such fingers never block a capture.
        if(!processIndexFinger)
        {
            indexMinThreshold = 0;
            indexThreshold = 0;
        }

        if(!processMiddleFinger)
        {
            middleMinThreshold = 0;
            middleThreshold = 0;
        }

        if(!processRingFinger)
        {
            ringMinThreshold = 0;
            ringThreshold = 0;
        }

        if(!processBabyFinger)
        {
            babyMinThreshold = 0;
            babyThreshold = 0;
        }

        // Derived last so it reflects the parsed captureLeftHand value.
        handSide = captureLeftHand ? FingerSegmenter.Side.Left : FingerSegmenter.Side.Right;
    }

    void bindViews()
    {
        informationView = findViewById(R.id.information);
        cameraView = findViewById(R.id.camera_view);
        backButton = findViewById(R.id.back_button);
        detectedFaceView = findViewById(R.id.detected_face);

        customView = findViewById(R.id.custom_view);

        Button toggleButton = findViewById(R.id.toggle_flash);

        headerMessageView = findViewById(R.id.fingerprint_header_message);
        headerStripe = findViewById(R.id.fingerprint_header_stripe);
        closeFarImageView = findViewById(R.id.close_far_imageview);
        fingerCloseTextView = findViewById(R.id.finger_close_txtview);
        fingerFarTextView = findViewById(R.id.finger_far_txtview);

        // Transparent, indeterminate and not cancelable, so the user cannot dismiss it while the
        // captured photos are processed.
        progressDialog = new ProgressDialog(this);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // Going back reports OPERATION_CANCEL to the listener and closes the screen.
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                cancelCapture();
            }
        });

        // Debug mode shows the information text and the detection preview; otherwise both are
        // removed from layout.
        if (ImageProcessingSDK.isEnableDebug())
        {
            informationView.setVisibility(View.VISIBLE);
            detectedFaceView.setVisibility(View.VISIBLE);
        }
        else
        {
            informationView.setVisibility(View.GONE);
            detectedFaceView.setVisibility(View.GONE);
        }

        // The outline band depends on how many fingers the session expects: one finger gives a
        // narrow vertical band of 40 to 60, two give 30 to 70, more give 20 to 90; the right hand
        // moves the band 20 percent to the right.
        if(captureLeftHand)
        {
            if(captureSession.fingerTraces.size() == 1)
                this.handRect = new Rect(0, 40, 80, 60);
            else if(captureSession.fingerTraces.size() == 2)
                this.handRect = new Rect(0, 30, 80, 70);
            else
                this.handRect = new Rect(0, 20, 80, 90);
        }
        else
        {
            if(captureSession.fingerTraces.size() == 1)
                this.handRect = new Rect(20, 40, 100, 60);
            else if(captureSession.fingerTraces.size() == 2)
                this.handRect = new Rect(20, 30, 100, 70);
            else
                this.handRect = new Rect(20, 20, 100, 90);
        }

        this.maskPercent = 70;

        customView.setLeftHand(captureLeftHand);
        customView.setHand(this.handRect);
        // Masks the bottom 15 percent of the overlay.
        customView.setBottomMaskPercentage(15);

        backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        backButton.setColorFilter(Color.parseColor("#" + backButtonColor));
        backButton.setAlpha(backButtonAlpha);

        customView.maskPaint.setColor(Color.parseColor("#" + backgroundColor));
        // Paint alpha takes an integer from 0 to 255, hence the scaling and truncation.
        customView.maskPaint.setAlpha((int)(backgroundAlpha * 255));

        // Header colours used by updateHint: red for bad positions, orange for near misses and
        // green when the hand is in place.
        redColor = Color.parseColor("#FF0000");
        greenColor = Color.parseColor("#04d86e");
        orangeColor = Color.parseColor("#ff7f00");

        // Pads the shorter label with spaces to the longer one's length, the far text on its right
        // and the close text on its left; with lengths 12 and 8 the far text gets four trailing
        // spaces, and equal lengths leave both unchanged.
        if(fingerTooCloseText.length() > fingerTooFarText.length())
            fingerTooFarText = StringUtils.rightPad(fingerTooFarText, fingerTooCloseText.length());
        else fingerTooCloseText = StringUtils.leftPad(fingerTooCloseText, fingerTooFarText.length());

        fingerCloseTextView.setText(fingerTooCloseText);
        fingerFarTextView.setText(fingerTooFarText);
        fingerCloseTextView.setTextColor(Color.parseColor("#FFFFFF"));
        fingerFarTextView.setTextColor(Color.parseColor("#FFFFFF"));

        // The model works on a 300 by 300 input, which is why detectFingers resizes frames to that
        // size and scales boxes back by 300.
        try {
            tfliteDetector = DetectorFactory.create(
                    getAssets(),
                    "detect.tflite",
                    "file:///android_asset/export_dict.txt",
                    300,
                    true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Request code 0 is the one onRequestPermissionsResult waits for; the camera only starts
        // once permission is held.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 0);
        } else {
            startCamera();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        try {
            // Stops the camera so it is released while the activity is in the background; failures
            // are only logged.
            if (null != fotoapparat) fotoapparat.stop();
        } catch(Exception e) {
            Logger2.logDebug("FingerDetectionModel", "onPause exception: " + e.getMessage());
        }

        try {
            // Removes the capture directory with any saved frames; startCamera recreates it on the
            // next resume.
            FileUtils.deleteDirectory(SdkPaths.fourFingerDir);
        } catch (Exception e) { }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // An empty result array, as for an interrupted request, leaves the screen waiting
                // without starting the camera or reporting.
                if (grantResults.length > 0) {
                    boolean allowed = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (allowed) {
                        startCamera();
                    } else {
                        // A denial ends the flow with PERMISSION_NOT_GRANTED instead of asking
                        // again.
                        reportResult(ResponseStatusCode.PERMISSION_NOT_GRANTED);
                        finish();
                    }
                }
            }
        }
    }

    private void startCamera()
    {
        // saveFrame writes into a subfolder of this directory, which onPause may have deleted.
        FileUtils.createDirectory(SdkPaths.fourFingerDir);

        try {
            // A new camera instance is built on every resume, so settings and the frame handler
            // are attached afresh.
            initCamera();
            if (null != fotoapparat) {
                fotoapparat.start();
                if(zoomCamera != 0)
                {
                    // Example: zoomCamera 25 yields 0.25f; zero leaves the camera unzoomed.
                    float zoomCameraVal = (float)(zoomCamera/100.0);
                    fotoapparat.setZoom(zoomCameraVal);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initCamera()
    {
        fotoapparat = buildFotoapparat();
    }

    private Fotoapparat buildFotoapparat()
    {
        // Takes the highest standard-ratio resolution from the back lens, prefers continuous video
        // focus, then auto, then fixed, keeps the torch on when available, and sends every preview
        // frame to FrameHandler.
        return Fotoapparat.with(this)
                .into(cameraView)
                .photoResolution(AspectRatioSelectorsKt.standardRatio(ResolutionSelectorsKt.highestResolution()))
                .lensPosition(LensPositionSelectorsKt.back())
                .focusMode(SelectorsKt.firstAvailable(FocusModeSelectorsKt.continuousFocusVideo(), FocusModeSelectorsKt.autoFocus(), FocusModeSelectorsKt.fixed()))
                .flash(SelectorsKt.firstAvailable(FlashSelectorsKt.torch(), FlashSelectorsKt.off()))
                .sensorSensitivity(CameraUtils.isOpen ? SensorSensitivitySelectorsKt.highestSensorSensitivity() : SensorSensitivitySelectorsKt.lowestSensorSensitivity())
                .frameProcessor(new FrameHandler())
                .logger(LoggersKt.loggers(LoggersKt.logcat(), LoggersKt.fileLogger(this)))
                .jpegQuality(JpegQualitySelectorsKt.manualJpegQuality(99))
                .cameraErrorCallback(new CameraErrorListener()
                {
                    @Override
                    public void onError(CameraException e)
                    {
                        // Camera errors only show a toast; capture is neither cancelled nor
                        // reported.
                        Toast.makeText(FingerDetectionModelActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                    }
                })
                .build();
    }

    /**
     * Turns one preview frame into a hint, an overlay update and, when the hand is placed and
     * sharp, the final capture.
     */
    private class FrameHandler implements FrameProcessor
    {
        @Override
        public void process(Frame frame)
        {
            // Raises the priority of the camera library's frame thread so detection keeps up with
            // the preview.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            // Once capture has begun, remaining frames are dropped without touching the UI.
            if (captureDone) return;

            List<FingerMarker> regions = new Vector<>();
            // Starts with every flag false, so a frame without a usable evaluation produces an
            // empty message and keeps the previous colour and image.
            DetectionResult frameEval = new DetectionResult();

            try
            {
                if ((frame != null) && (frame.getImage() != null))
                {
                    Mat currentFrame = ImageUtils.yuvFrameToMat(frame);
                    if (currentFrame.empty()) return;

                    // The region is sized from the first frame, which assumes later frames keep
                    // the same dimensions.
                    if(null == referenceRect)
                        referenceRect = computeHandRoi(currentFrame);

                    regions = detectFingers(currentFrame);

                    try
                    {
                    if(regions.size() > 0)
                    {
                        // The frame check guards the position check; evaluateFrame returns
                        // wrongHand true for no input, since its fields start out false.
                        frameEval = evaluateFrame(regions);

                        if (!frameEval.wrongHand)
                        {
                            frameEval = evaluatePosition(regions, referenceRect, currentFrame);

                            // Position is judged first; sharpness is only counted for frames where
                            // the hand already sits steady in the region.
                            if (frameEval.steady &&  isFingerFocused(regions))
                            {
                                // The flag is set before the slow capture so frames arriving
                                // meanwhile return at the top.
                                captureDone = true;
                                processCapturedImages();
                            }
                        }
                    }
                    else
                    {
                        // Losing the hand restarts the strict-threshold phase of isFingerFocused.
                        consecutiveFrames = 0;
                    }
                    }
                    finally
                    {
                        currentFrame.release();
                    }
                }
            }
            catch(Exception ex)
            {
                Log.d("FingerDetectionModel", "process frame exception: " + ex);
                if (captureDone)
                {
                    hideProgress();
                    cancelCapture();
                }
            }

            // Runs even after an exception, showing whatever result and regions were reached
            // before it.
            updateHint(frameEval);
            drawOverlay(regions);
        }
    }

    /**
     * Runs the detector on a rotated 300 by 300 copy and maps each box back to frame pixels,
     * returning markers sorted by vertical centre.
     */
    private List<FingerMarker> detectFingers(Mat currentFrame)
    {
        List<FingerMarker> results = new Vector<>();

        if(currentFrame != null)
        {
            // Works on a clone so that resizing and rotation never change the caller's Mat.
            Mat frame = currentFrame.clone();
            Mat dnnMat = new Mat();

            Imgproc.resize(frame, dnnMat, new Size(300.0, 300.0));
            Core.rotate(dnnMat, dnnMat, Core.ROTATE_90_CLOCKWISE);

            // Detections come back in the coordinates of the rotated 300 by 300 image, in model
            // pixels.
            final List<FingerDetector.Detection> detections = tfliteDetector.detect(dnnMat, 0.3f);

            for (final FingerDetector.Detection result : detections)
            {
                if(result.getConfidence() > 0.3) {
                    final RectF location = result.getLocation();
                    RectF regionRect = location;

                    // Because the model saw the image turned clockwise, box top and bottom map to
                    // frame columns and left and right map to frame rows counted from the bottom.
                    // Example: a 1280 by 720 frame with box left 30, top 60, right 90, bottom 120
                    // gives x 256, w 512, y 648, z 504, so the region starts at column 256, row
                    // 504 and is 256 wide and 144 tall.
                    float xFactor =  1.f * frame.rows() / 300.0f;
                    float yFactor = 1.f * frame.cols() / 300.0f;

                    int x = (int)(result.getLocation().top * yFactor);
                    int y = frame.rows() - (int)(result.getLocation().left * xFactor);
                    int w = (int)(result.getLocation().bottom * yFactor);
                    int z = frame.rows() - (int)(result.getLocation().right * xFactor);

                    Mat croppedRegion = new Mat();
                    Mat fingerRegion;
                    Rect region;

                    try {
                        region = new Rect(x, z, w - x, y - z);
                        // Selects rows z to y and columns x to w; a box reaching outside the frame
                        // makes OpenCV throw, and that detection is skipped.
                        croppedRegion = new Mat(frame, new Range(z, y), new Range(x, w));
                        // The clone keeps the crop in frame orientation and colour order; it is
                        // what processCapturedImages later preprocesses.
                        fingerRegion = croppedRegion.clone();

                        Core.rotate(croppedRegion, croppedRegion, Core.ROTATE_90_CLOCKWISE);
                        Imgproc.cvtColor(croppedRegion, croppedRegion, Imgproc.COLOR_BGR2RGB);
                    } catch(CvException e) {
                        e.printStackTrace();
                        continue;
                    }

                    // Normalises the box to 0 to 1 in the model's rotated coordinates; it is the
                    // rectangle the overlay is given.
                    regionRect = new RectF((1.f * location.left) / 300.0f,
                            (1.f * location.top) / 300.0f,
                            (1.f * location.right) / 300.0f,
                            (1.f * location.bottom) / 300.0f);

                    // Sharpness is measured on the rotated RGB crop; the crop is then released
                    // because only the clone is kept.
                    double sharpness = FrameScanThread.computeSharpness(croppedRegion);
                    croppedRegion.release();

                    results.add(new FingerMarker(
                            String.format("%.2f", sharpness) + ", " + result.getConfidence(),
                            result.getConfidence(),
                            sharpness,
                            regionRect,
                            fingerRegion,
                            region));
                }
            }

            // Native Mat memory is not managed by the Java collector, so the working copies are
            // released here; each fingerRegion belongs to its marker.
            dnnMat.release();
            frame.release();
        }

        // Later code pairs marker i with session finger i for thresholds, enable flags and labels,
        // so this ordering is what matches them.
        Collections.sort(results, new FingerRegion.CenterYComparator());
        return results;
    }

    private DetectionResult evaluateFrame(List<FingerMarker> fingerMarkers)
    {
        DetectionResult result = new DetectionResult();

        if((fingerMarkers != null) && (fingerMarkers.size() > 0))
        {
            result.wrongHand = false;
            return result;
        }
        else return result;
    }

    /**
     * Joins all finger boxes into one rectangle and grades it against the reference region; only
     * one flag is set, and a detected count different from the session's yields an all-false
     * result.
     */
    private DetectionResult evaluatePosition(List<FingerMarker> fingerMarkers, Rect referenceRect, Mat currentFrame)
    {
        DetectionResult result = new DetectionResult();

        if((fingerMarkers == null) || (fingerMarkers.size() == 0)) return result;

        if(fingerMarkers.size() == captureSession.fingerTraces.size())
        {
            Rect boundedRect = new Rect();
            // Seeds the union bounds with the first box, then widens them with every box.
            Rect boundingRect = fingerMarkers.get(0).bounds2;

            double minX = boundingRect.tl().x;
            double minY = boundingRect.tl().y;
            double maxX = boundingRect.br().x;
            double maxY = boundingRect.br().y;
            // Sums individual widths rather than taking the union width, so gaps between fingers
            // do not count towards the size checks.
            int fingerSumWidth = 0;

            for( FingerMarker rect : fingerMarkers)
            {
                fingerSumWidth += rect.bounds2.width;

                if(minX > rect.bounds2.tl().x)minX = rect.bounds2.tl().x;
                if(minY > rect.bounds2.tl().y)minY = rect.bounds2.tl().y;
                if(maxX < rect.bounds2.br().x)maxX = rect.bounds2.br().x;
                if(maxY < rect.bounds2.br().y)maxY = rect.bounds2.br().y;
            }

            boundedRect = new Rect((int)minX, (int)minY, (int)(maxX-minX), (int)(maxY-minY));

            Point tl = new Point(boundedRect.tl().x, boundedRect.tl().y); // top left point
            Point br = new Point(boundedRect.br().x, boundedRect.br().y); // bottom right point

            // Neither corner inside the region means tooClose, exactly one corner inside means
            // moveCloser, and both inside leads to the size checks. OpenCV's contains treats the
            // right and bottom edges as outside, so a box ending exactly on the edge counts as
            // outside.
            if (referenceRect.contains(tl) || referenceRect.contains(br))
            {
                if (!referenceRect.contains(tl) || !referenceRect.contains(br))
                {
                    result.moveCloser = true;
                }
                else
                {
                    // Too far when the fingers cover less than tooFarPercentage of the reference width.
                    if((referenceRect.width * (tooFarPercentage/100.0)) > fingerSumWidth)
                        result.tooFar = true;
                    else
                    {
                        // Far when the fingers cover less than farPercentage of the reference width.
                        if((referenceRect.width * (farPercentage/100.0)) > fingerSumWidth)
                        {
                            // Example with a 600-pixel region and the defaults: a summed width of
                            // 250 is tooFar, 320 is moveFar and 400 is steady.
                            result.moveFar = true;
                        }
                        else
                            result.steady = true;
                    }
                }
            }
            else
            {
                result.tooClose = true;
            }
        }

        return result;
    }

    /**
     * Decides whether every enabled finger is sharp enough: strict thresholds for the first 20
     * counted frames, then minimum thresholds that must pass five checks in a row.
     */
    private boolean isFingerFocused(List<FingerMarker> fingerMarkers)
    {
        if ((fingerMarkers == null) || (fingerMarkers.size() == 0))
            return false;

        if (fingerMarkers.size() == captureSession.fingerTraces.size())
        {
            boolean atLeastOnFingureCaptureEnabled = false;
            // Counts every call with the expected finger count, pass or fail, so after 20 such
            // frames the relaxed branch is used until the hand is lost.
            consecutiveFrames ++;

            for(int i = 0; i < captureSession.fingerTraces.size(); i++)
            {
                if(captureSession.fingerFlags.get(i))
                {
                    atLeastOnFingureCaptureEnabled = true;

                    if(consecutiveFrames <= 20)
                    {
                        // Any enabled finger below its strict limit rejects the frame at once.
                        if (captureSession.fingerOffsets.get(i) > fingerMarkers.get(i).weight)
                            return false;
                    }
                    else
                    {
                        if (captureSession.fingerWidths.get(i) > fingerMarkers.get(i).weight)
                        {
                            minCheckCounter = 0;
                            return false;
                        }
                        else
                        {
                            // The counter rises once per passing finger, not per frame. Example
                            // with four enabled fingers: frames 21 to 24 each return after the
                            // first finger with counts 1 to 4; on frame 25 the count reaches 5 and
                            // the other three fingers raise it to 8 before the check succeeds.
                            minCheckCounter ++;

                            if(minCheckCounter < 5)
                            {
                                Log.d("FingerDetectionModel", "Finger focus: min check counter " + minCheckCounter);
                                return false;
                            }
                        }
                    }
                }
            }

            for(int i = 0; i < captureSession.fingerTraces.size(); i++)
                Log.d("FingerDetectionModel", "Finger focus: " + fingerMarkers.get(i).weight);

            // True only if at least one finger is enabled; with every finger disabled nothing is
            // ever captured.
            return atLeastOnFingureCaptureEnabled;
        }
        else
            return false;
    }

    /**
     * Runs on the frame thread: saves still photos, picks per finger the sharpest detection among
     * them, then preprocesses, encodes and reports the result.
     */
    private void processCapturedImages()
    {
        //1. Frame capture
        ArrayList<String> localPaths = new ArrayList<>();

        // The loop saves three photos with attempt suffixes 0 to 2. The file name part depends on
        // captureSession.isFinished().
        for(int i = 0; i < 3; i++)
        {
            localPaths.add(saveFrame(
                                        captureSession.isFinished() ? "left" : "right",
                                        Integer.toString(i)));
        }

        // The preview stops before the slow processing, so no more frames reach FrameHandler.
        fotoapparat.stop();
        FingerDetectionModelActivity.this.showProgress();

        //2. Select the best image based on sharpness measure of each finger
        List<FingerMarker> finalFingerMarkers = new Vector<>();

        for(String path : localPaths)
        {
            // Each saved photo is read back, converted to RGB and turned counter-clockwise before
            // running through the same detector as the preview frames.
            Mat originalImage = Imgcodecs.imread(path);
            Imgproc.cvtColor(originalImage, originalImage, Imgproc.COLOR_BGR2RGB);
            Core.rotate(originalImage, originalImage, Core.ROTATE_90_COUNTERCLOCKWISE);
            List<FingerMarker> fingerMarkers = detectFingers(originalImage);

            // Only photos with the full finger count take part; the first seeds the list, and
            // later ones replace a finger's marker when theirs is sharper, e.g. sharpness 30
            // replaces 25 for the same index.
            if((fingerMarkers != null) && (fingerMarkers.size() > 0) && (fingerMarkers.size() == captureSession.fingerTraces.size()))
            {
                if(finalFingerMarkers.size() == 0)
                {
                    finalFingerMarkers.addAll(fingerMarkers);
                }
                else
                {
                    for(int i = 0; i < fingerMarkers.size(); i ++)
                    {
                        FingerMarker fingerMarker = fingerMarkers.get(i);
                        FingerMarker finalFingerMarker = finalFingerMarkers.get(i);

                        if (fingerMarker.weight > finalFingerMarker.weight)
                            finalFingerMarkers.set(i, fingerMarker);
                    }
                }
            }
        }


        //3. Preprocess and encode the selected finger images
        if(finalFingerMarkers != null && finalFingerMarkers.size() > 0 && finalFingerMarkers.size() == captureSession.fingerTraces.size())
        {
            // One destination Mat is reused for every finger; resize reallocates it after each
            // release.
            Mat resizedImage = new Mat();

            for(int i = 0; i < captureSession.fingerTraces.size(); i++)
            {
                String fingerLabel = captureSession.fingerNames.get(i);
                Mat preprocessedImage = captureSession.fingerTraces.get(i).preprocess(finalFingerMarkers.get(i).crop, aggressivenessFactor);

                // A preprocess result with no pixels is skipped, so that finger gets no entry.
                int imageSize = preprocessedImage.cols() * preprocessedImage.rows();

                if(imageSize > 0)
                {
                    // Flip code 1 mirrors left-hand images horizontally; code 0 flips right-hand
                    // images vertically.
                    if(captureLeftHand) Core.flip(preprocessedImage, preprocessedImage, 1); //Horizontal
                    else Core.flip(preprocessedImage, preprocessedImage, 0);

                    Size s = preprocessedImage.size();
                    float ar = (float) (s.width / s.height);
                    float imgWidth = saveImageWidth;

                    // The last argument 0 selects nearest-neighbour interpolation; the scale
                    // factors are ignored because an explicit size is given.
                    Imgproc.resize(preprocessedImage, resizedImage, new Size(imgWidth * ar, imgWidth), 1, 1, 0);

                    boolean fingerToBeInserted = false;

                    // Maps the label to the session's enable flag: index to 0, middle to 1, ring
                    // to 2, pinky to 3; a label matching none stays false and is not stored.
                    if (fingerLabel.contains("index"))
                    {
                        fingerToBeInserted =  captureSession.fingerFlags.get(0);
                    }
                    else if (fingerLabel.contains("middle"))
                    {
                        fingerToBeInserted =  captureSession.fingerFlags.get(1);
                    }
                    else if (fingerLabel.contains("ring"))
                    {
                        fingerToBeInserted =  captureSession.fingerFlags.get(2);
                    }
                    else if (fingerLabel.contains("pinky"))
                    {
                        fingerToBeInserted =  captureSession.fingerFlags.get(3);
                    }

                    if(fingerToBeInserted)
                    {
                        // The hand letter comes from !captureSession.isFinished(), so an
                        // unfinished session yields right-hand codes; the base64 text has its line
                        // breaks removed.
                        resultImages.put(
                                getFingerCode(!captureSession.isFinished(), fingerLabel),
                                ImageUtils.removeNewlines(ImageUtils.matToBase64(resizedImage))
                                );
                    }

                    ImageUtils.releaseMat(preprocessedImage);
                    ImageUtils.releaseMat(resizedImage);
                }
            }

            // Builds an analytics event naming the hand side and how many images were stored, plus
            // the time since the timer started.
            JSONObject jsonObject = KinesisFirehose.getEventRecordJson(
                    "",
                    "Fingerprint Capture (4F)",
                    "Fingerprint Capture (4F)",
                    handSide + "Hand(" + resultImages.size() + ")",
                    "click",
                    String.valueOf(SdkXmlUtils.getElapsedMillis()),
                    SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));

            KinesisFirehose.getInstance(this).saveKinesisRecords(this, jsonObject);
            FingerDetectionModelActivity.this.hideProgress();
            finishSuccess();
        }
        else
        {
            FingerDetectionModelActivity.this.hideProgress();
            cancelCapture();
        }
    }

    /**
     * Takes one photo on the UI thread, waits for it, writes it under the frames folder and
     * returns the absolute path, or an empty string when the folder cannot be created.
     */
    private String saveFrame(String palm, String attempts) {
        File dir = new File(SdkPaths.fourFingerDir + "/frames");
        boolean createdDir = true;
        if (!dir.exists()) createdDir = dir.mkdirs();
        // Single-element arrays let the anonymous Runnable change values the enclosing method
        // reads.
        final String[] captureStatus = {""};

        if (createdDir) {
            final AtomicBoolean status = new AtomicBoolean(true);

            // takePicture is called on the UI thread; the flag only says the call returned, not
            // that the image has been produced.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    photoResult = fotoapparat.takePicture();
                    photoResult.toBitmap();
                    status.set(false);
                }
            });

            // Busy-waits on the calling thread in 500 ms steps; it must never run on the UI
            // thread, which would then never execute the Runnable.
            while(status.get())
            {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The name has the form 4F_, the palm text, an underscore with fourteen timestamp
            // digits, an underscore with the attempt, then .png, e.g. 4F_right_ then the digits
            // and _0.png.
            DateFormat df = new SimpleDateFormat("'_'yyyyMMddHHmmss");
            String timestamp = df.format(new Date());
            if(!attempts.isEmpty()) timestamp += "_" + attempts;
            timestamp =  "4F_" + palm + "" + timestamp + ".png";
            File file = new File (dir, timestamp);
            captureStatus[0] =  file.getAbsolutePath();

            try
            {
                // await blocks until the file is written; a failure is logged and the path is
                // still returned, so the caller may read a missing file.
                photoResult.saveToFile(file).await();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.d("FingerDetectionModel", String.valueOf(e.getMessage()));
            }
        }

        return captureStatus[0];
    }

    /**
     * Converts the percentage outline into a pixel rectangle of the frame, crossing axes:
     * handRect's vertical values become column offsets and its horizontal values row offsets.
     */
    private Rect computeHandRoi(Mat mat)
    {
        int left, top, h, right;
        // Example for a left hand with four fingers, handRect (0, 20, 80, 90): top 20, left 20, h
        // 70, right 80; the region becomes (20, 20, 70, 65) in percent.
        top = handRect.y; left = 100 - handRect.width; h = handRect.height - handRect.y; right = 100 - left - handRect.x;
        Rect handRoiRegion;

        if (captureLeftHand)
            handRoiRegion = new Rect(top, left, h, right - 15);
        else handRoiRegion = new Rect(top, left + 15, h, right - 15);

        // Integer arithmetic truncates: on a 1280 by 720 frame the example gives x 256, y 144,
        // width 896 and height 468.
        Rect roi = new Rect(
                mat.cols() * handRoiRegion.x / 100,
                mat.rows() * handRoiRegion.y / 100,
                mat.cols() * handRoiRegion.width / 100,
                mat.rows() * handRoiRegion.height / 100);

        return roi;
    }

    /**
     * Maps a result to message, header colour and hand image on the UI thread; the first set flag
     * wins in the order shown, and an all-false result empties the message but keeps the previous
     * colour and image.
     */
    private void updateHint(DetectionResult result)
    {
        this.runOnUiThread(new Runnable()
        {
            public void run() {
            String message = "";

            if (result.capturing) {
                message = capturingText;
                headerColor = greenColor;
                handImageResource = R.drawable.hand_correct_position;
            } else if (result.wrongHand) {
                message = incorrectHandText;
                headerColor = redColor;
            } else if (result.steady) {
                message = holdSteadyText;
                headerColor = greenColor;
                handImageResource = R.drawable.hand_correct_position;
            } else if (result.tooClose) {
                message = moveAwayText;
                headerColor = redColor;
                handImageResource = R.drawable.hand_too_close;
            } else if (result.moveCloser) {
                message = moveAwayText;
                headerColor = orangeColor;
                handImageResource = R.drawable.hand_close;
            } else if (result.tooFar) {
                message = moveCloserText;
                headerColor = redColor;
                handImageResource = R.drawable.hand_too_far;
            } else if (result.moveFar) {
                message = moveCloserText;
                headerColor = orangeColor;
                handImageResource = R.drawable.hand_far;
            }

            // Add debug values to text
            if (ImageProcessingSDK.isEnableDebug())
            {
                // Debug values are appended only when positive, the right value on its own line.
                if (leftDebugValue > 0) {
                    message += " : " + String.format("%.2f", leftDebugValue);
                }

                if (rightDebugValue > 0) {
                    message += "\n" + String.format("%.2f", rightDebugValue);
                }
            }

            headerMessageView.setText(message);
            headerStripe.setBackgroundColor(headerColor);
            closeFarImageView.setImageResource(handImageResource);
            }
        });
    }

    /**
     * reportResult posts its work to the UI thread, so the listener may run after finish has been
     * requested.
     */
    private void finishSuccess()
    {
        reportResult(ResponseStatusCode.SUCCESS);
        finish();
    }

    private void cancelCapture()
    {
        reportResult(ResponseStatusCode.OPERATION_CANCEL);
        finish();
    }

    /**
     * Delivers the outcome to whichever listener the SDK exposes; on success the images are also
     * stored in the session, on failure an empty map is sent.
     */
    public void reportResult(ResponseStatusCode status)
    {
        this.runOnUiThread(new Runnable()
        {
            public void run() {
                if(ResponseStatusCode.SUCCESS == status)
                {
                    for( Map.Entry<String,String> record : resultImages.entrySet())
                    {
                        String key = record.getKey();
                        String value = record.getValue();

                        // Removing before adding leaves exactly one template per finger code when
                        // a finger is captured again.
                        FormData.removeFingerprintTemplates(key);
                        FormData.addFingerprintTemplate(key, new FingerprintRecord(value, key, "0", "4F", "", Constants.imageFormat));
                    }

                    // Prefers the image processing listener; otherwise the general SDK listener is
                    // cast to FourFingerCaptureListener, which throws ClassCastException if it
                    // does not implement it.
                    if(null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener())
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFourFingerCaptureFinished(
                                resultImages, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    else ((FourFingerCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFourFingerCaptureFinished(
                            resultImages, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                }
                else
                {
                    if(null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener())
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFourFingerCaptureFinished(
                                new HashMap<>(), ResponseStatusCode.getResponse(status));
                    else ((FourFingerCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFourFingerCaptureFinished(
                            new HashMap<>(), ResponseStatusCode.getResponse(status));
                }
            }
        });
    }

    private void showProgress()
    {
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    progressDialog.show();
                    // The dialog's custom layout is set after show(), since show() builds the
                    // dialog's default content.
                    progressDialog.setContentView(R.layout.custom_progress_dialog);
                }
                catch(Exception ex)
                {
                    // To suppress output
                }
            }
        });
    }

    private void hideProgress()
    {
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    if(progressDialog != null || progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }
                }
                catch(Exception ex)
                {
                    // To suppress output
                }
            }
        });
    }

    /**
     * Hands the current markers to the overlay and forces a redraw on the UI thread; an empty list
     * is passed as well.
     */
    private void drawOverlay(List<FingerMarker> border)
    {
        runOnUiThread(() ->
        {
            customView.regions = border;
            customView.invalidate();
        });
    }

    /**
     * Builds the storage key from hand and finger label; the first matching word decides, and a
     * label matching none returns an empty string.
     */
    private String getFingerCode(boolean rightHand, String label)
    {
        String fingerCode = "";
        label = label.replace("_fr", ""); // Drop the "_fr" suffix from the label.

        if(rightHand)
        {
            if(label.contains("index"))
            fingerCode = "RIFINGER";
            else if(label.contains("middle"))
                fingerCode = "RMFINGER";
            else if(label.contains("ring"))
                fingerCode = "RRFINGER";
            else if(label.contains("pinky"))
                fingerCode = "RLFINGER";
        }
        else
        {
            if(label.contains("index"))
                fingerCode = "LIFINGER";
            else if(label.contains("middle"))
                fingerCode = "LMFINGER";
            else if(label.contains("ring"))
                fingerCode = "LRFINGER";
            else if(label.contains("pinky"))
                fingerCode = "LLFINGER";
        }

        return fingerCode;
    }

    /**
     * Each text prefers a non-blank SDK label and falls back to the bundled string resource.
     */
    private void loadLabels()
    {
        moveCloserText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("move_closer"))
                ? ImageProcessingSDK.getLabelForKey("move_closer") : getString(R.string.move_closer);
        moveAwayText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("move_away"))
                ? ImageProcessingSDK.getLabelForKey("move_away") : getString(R.string.move_away);
        incorrectHandText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("incorrect_hand"))
                ? ImageProcessingSDK.getLabelForKey("incorrect_hand") : getString(R.string.incorrect_hand);
        holdSteadyText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("hold_steady"))
                ? ImageProcessingSDK.getLabelForKey("hold_steady") : getString(R.string.hold_steady);
        capturingText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("capturing_detail"))
                ? ImageProcessingSDK.getLabelForKey("capturing_detail") : getString(R.string.capturing_detail);
        fingerTooCloseText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("finger_too_close"))
                ? ImageProcessingSDK.getLabelForKey("finger_too_close") : getString(R.string.finger_too_close);
        fingerTooFarText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("finger_too_far"))
                ? ImageProcessingSDK.getLabelForKey("finger_too_far") : getString(R.string.finger_too_far);
    }

    /**
     * Outcome of one frame's checks; all flags start false, and evaluatePosition sets at most one
     * of them.
     */
    private class DetectionResult
    {
        public boolean steady;
        public boolean capturing;
        public boolean moveCloser;
        public boolean moveFar;
        public boolean tooFar;
        public boolean tooClose;
        public boolean wrongHand;
    }
}
