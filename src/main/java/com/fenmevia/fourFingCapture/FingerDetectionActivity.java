/*
 * Runs a live four-finger capture screen: it opens the back camera with Fotoapparat, turns each
 * preview frame into an OpenCV Mat and scores it with a fresh FingerSegmenter, then shows distance
 * and hold-steady hints over an orange mask. When a frame scores above the threshold it goes to
 * FrameScanThread, which later calls back through ScanListener with finished sessions and frames
 * to save. A capture then takes one still photo, queues it on PhotoSaveThread and, once the saver
 * reports enough snaps, stores the Base64 finger images as fingerprint templates and hands them to
 * the SDK listener. Settings come from an intent bundle before any segmenter or view is built, and
 * temporary files under the four-finger directory are deleted on pause.
 */
package com.fenmevia.fourFingCapture;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.core.FileUtils;
import com.fenmevia.core.Logger2;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.config.Constants;
import com.fenmevia.fingerprintcapture.FingerprintRecord;
import com.fenmevia.helpers.CameraUtils;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.FormData;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.view.CameraView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import static io.fotoapparat.log.LoggersKt.fileLogger;
import static io.fotoapparat.log.LoggersKt.logcat;
import static io.fotoapparat.log.LoggersKt.loggers;
import static io.fotoapparat.selector.AspectRatioSelectorsKt.standardRatio;
import static io.fotoapparat.selector.FlashSelectorsKt.off;
import static io.fotoapparat.selector.FlashSelectorsKt.torch;
import static io.fotoapparat.selector.FocusModeSelectorsKt.autoFocus;
import static io.fotoapparat.selector.FocusModeSelectorsKt.continuousFocusVideo;
import static io.fotoapparat.selector.FocusModeSelectorsKt.fixed;
import static io.fotoapparat.selector.JpegQualitySelectorsKt.manualJpegQuality;
import static io.fotoapparat.selector.LensPositionSelectorsKt.back;
import static io.fotoapparat.selector.ResolutionSelectorsKt.highestResolution;
import static io.fotoapparat.selector.SelectorsKt.firstAvailable;
import static io.fotoapparat.selector.SensorSensitivitySelectorsKt.highestSensorSensitivity;
import static io.fotoapparat.selector.SensorSensitivitySelectorsKt.lowestSensorSensitivity;

/**
 * Plays both listener roles: the scan thread calls onCaptureFinished, showFingerMarkers,
 * onSaveFrame and createSession from its own thread, and the save thread calls onSnapCount, so any
 * UI work in those callbacks is posted with runOnUiThread.
 */
public class FingerDetectionActivity extends Activity implements PhotoSaveThread.PhotoSaveListener, FrameScanThread.ScanListener {

    // messages and labels for user feedback
    private String moveCloserText;
    private String moveAwayText;
    private String incorrectHandText;
    private String holdSteadyText;
    private String capturingDetailText;
    private String fingerTooCloseText;
    private String fingerTooFarText;

    /**
     * Colors are hex strings without the leading '#'; bindViews adds it before Color.parseColor,
     * so "FFAD36" becomes "#FFAD36".
     */
    private String backgroundColor = "FFAD36";
    private String backButtonColor = "FFAD36";

    /**
     * Alpha values run from 0 to 1; the mask alpha is scaled to 0..255 in bindViews, so 1.0 gives
     * 255.
     */
    private float backgroundAlpha =1.0f;
    private float backButtonAlpha =1.0f;

    /**
     * Per-finger thresholds passed straight to every FingerSegmenter; readExtras forces both
     * values of a finger to 0 when that finger is not processed.
     */
    private int indexFingerMinThreshold = 0;
    private int middleFingerMinThreshold = 0;
    private int ringFingerMinThreshold = 0;
    private int babyFingerMinThreshold = 0;
    private int indexFingerThreshold = 0;
    private int middleFingerThreshold = 0;
    private int ringFingerThreshold = 0;
    private int babyFingerThreshold = 0;
    /**
     * Enable flags in index, middle, ring, little order; the same order is used for fingerFlags
     * indexes 0 to 3 when deciding which saved images reach the result.
     */
    private boolean processIndexFinger = true;
    private boolean processMiddleFinger = true;
    private boolean processRingFinger = true;
    private boolean processBabyFinger = true;

    private boolean captureLeftHand = true;
    private boolean maskUnwantedPart = false;
    protected boolean processCapturedFinger = true;
    protected int initialFrameHeight = 0;

    /**
     * Compared against 100 times the contrast score of a frame, so the default 40 means a score
     * above 0.40 counts as strong and may be submitted for scanning.
     */
    private int fingerLengthThreshold = 40;
    private int sharpThreshold = 20;

    /**
     * Number of samples in each block of the running average of the first finger's width; when a
     * block is full, its average moves to previousAverage and a new block starts.
     */
    private int fingerCountForAverage =5;

    // reference to the camera view
    private CameraView cameraView;
    // reference to text view to show information
    private TextView infoTextView;
    // reference to a view to preview the face detected
    private ImageView detectedFaceView;
    private CustomView customView;
    // back/cancel button
    private ImageView backButton;

    // header as part of custom view
    private TextView fingerprintHeaderMessage;
    private TextView fingerCloseText;
    private TextView fingerFarText;

    private RelativeLayout fingerprintHeaderStripe;
    private ImageView closeFarImageView;

    private Fotoapparat fotoapparat;

    // a matrix to hold the current image; used on background thread.
    private Mat frameMat;
    /**
     * Rebuilt in onCreate, startCapture and on flash toggle; bindViews reads its trace count to
     * size the hand guide, so it has to exist before bindViews runs.
     */
    public FingerSegmenter fingerSession;
    // a handRect showing screen boundary for hand
    private Rect handRect;

    // the region of the hand shown proportionally in percentage size
    private int handMaskPercent;

    /**
     * Fotoapparat JPEG quality on the 0 to 100 scale used for the still photo.
     */
    private final int jpegQuality = 99;

    private String fileNamePrefix = "unknown";
    boolean flashEnabled = true;// turn the flash on

    private int saveImageWidth = 450;
    private float aggressivenessFactor = 1.5f;
    private float ridgeWidthFactor = 4.5f;

    /**
     * Zoom in percent of the camera's zoom range; startCapture divides it by 100, so 10 becomes
     * 0.1, and 0 skips setZoom.
     */
    private int frameCounter = 0;

    private int zoomCamera = 10;

    private int ridgeWidth = 45;

    /**
     * Maps a finger code such as "LIFINGER" to the Base64 image of that finger; a later capture of
     * the same finger replaces the earlier one, and deliverResult turns every entry into a
     * template.
     */
    private HashMap<String, String> capturedImages = new HashMap<String,String>();

    private int captureIndex =0;

    // list of finger analysis data
    private ArrayList<FingerAnalysis> fingerResults = new ArrayList<FingerAnalysis>();

    private ProgressDialog progressDialog;

    private int redColor;
    private int greenColor;
    private int orangeColor;

    /**
     * Flags set by the frame processor for one frame; updateFeedback checks them in a fixed
     * priority order and the first one set decides the message, color and image.
     */
    private class FeedbackState {
        public boolean farHint;
        public boolean closeHint;
        public boolean farWarning;
        public boolean closeWarning;
        public boolean holdSteady;
        public boolean correctPosition;
        public boolean incorrectHand;
    }
    private FeedbackState feedback;

    /**
     * Kept as fields so that when a frame sets no flag, or only incorrectHand, the stripe keeps
     * the color and image of the last frame.
     */
    private int overlayImageRes =R.drawable.hand_position_default;
    private int overlayColor;

    private FrameScanThread scanThread;
    private PhotoSaveThread saveThread;

    /**
     * Number of still photos per capture; both onCaptureFinished and onSnapCount compare their
     * counts against it.
     */
    private static final int PHOTO_COUNT = 1;
    private int photoCount = 0;

    /**
     * Read by the camera frame thread and written by the scan callback, so both accessors are
     * synchronized; once false, frames are ignored and no more feedback is posted.
     */
    private boolean analysisEnabled = true;

    private FingerSegmenter.Side handSide = FingerSegmenter.Side.Left;
    /**
     * Set on the UI thread by savePhoto's runnable and then read by the thread that called
     * savePhoto once the wait loop ends.
     */
    private PhotoResult pendingPhoto = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // keep the screen on and go fullscreen
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // retrieve the parameters passed to use from the extras
        readExtras(getIntent());
        // initialize opencv
        if(OpenCVLoader.initDebug()) {
            frameMat = new Mat();

            fingerSession = new FingerSegmenter(indexFingerMinThreshold,
                    middleFingerMinThreshold,
                    ringFingerMinThreshold,
                    babyFingerMinThreshold,
                    indexFingerThreshold,
                    middleFingerThreshold,
                    ringFingerThreshold,
                    babyFingerThreshold,
                    handSide
            );
            fingerSession.setFingerFlags(processIndexFinger,
                    processMiddleFinger,
                    processRingFinger,
                    processBabyFinger);

        }
        // The layout has to be set before bindViews, because findViewById returns null until the
        // content view exists.
        setContentView(R.layout.finger_detection_layout);
        loadLabels();// load labels for custom messages
        bindViews();// bind all views ui element

    }

    /**
     * Numeric settings arrive as strings and are parsed one by one; a missing key falls back to
     * the current default, and a value that fails to parse leaves the default in place, because
     * each parse sits in its own try block.
     */
    private void readExtras(Intent intent) {
        Bundle extras = intent.getBundleExtra("FINGER_CAPTURE_BUNDLE");

        try {
            indexFingerMinThreshold = Integer.parseInt(extras.getString("indexFingerMinThreshold", ""+indexFingerMinThreshold ));
        } catch (Exception e) {}
        try {
            middleFingerMinThreshold = Integer.parseInt(extras.getString("middleFingerMinThreshold", ""+middleFingerMinThreshold));
        } catch (Exception e) {}
        try {
            ringFingerMinThreshold = Integer.parseInt(extras.getString("ringFingerMinThreshold", ""+ringFingerMinThreshold ));
        } catch (Exception e) {}
        try {
            babyFingerMinThreshold = Integer.parseInt(extras.getString("babyFingerMinThreshold", ""+babyFingerMinThreshold ));
        } catch (Exception e) {}

        try {
            indexFingerThreshold = Integer.parseInt(extras.getString("indexFingerThreshold", ""+indexFingerThreshold ));
        } catch (Exception e) {}
        try {
            middleFingerThreshold = Integer.parseInt(extras.getString("middleFingerThreshold", ""+ middleFingerThreshold));
        } catch (Exception e) {}
        try {
            ringFingerThreshold = Integer.parseInt(extras.getString("ringFingerThreshold", ""+ringFingerThreshold ));
        } catch (Exception e) {}
        try {
            babyFingerThreshold = Integer.parseInt(extras.getString("babyFingerThreshold", ""+babyFingerThreshold ));
        } catch (Exception e) {}
        try {
            saveImageWidth = Integer.parseInt(extras.getString("saveImageWidth", ""+saveImageWidth ));
        } catch (Exception e) {}
        try {
            aggressivenessFactor = Float.parseFloat(extras.getString("aggressivenessFactor", ""+aggressivenessFactor ));
        } catch (Exception e) {}
        try {
            zoomCamera = Integer.parseInt(extras.getString("zoomCamera", ""+zoomCamera ));
        } catch (Exception e) {}
        try {
            ridgeWidth = Integer.parseInt(extras.getString("ridgeWidth", ""+ridgeWidth ));
            // Ridge width is given in tenths, so the default 45 gives a factor of 4.5.
            ridgeWidthFactor = ((float) ridgeWidth)/10;

        } catch (Exception e) {}

        try {
            fingerLengthThreshold = Integer.parseInt(extras.getString("fingerLengthThreshold", ""+fingerLengthThreshold ));
        } catch (Exception e) {}
        try {
            sharpThreshold = Integer.parseInt(extras.getString("sharpThreshold", ""+sharpThreshold ));
        } catch (Exception e) {}
        try {
            processIndexFinger = extras.getBoolean("PROCESS_INDEX_FINGER", processIndexFinger);
        } catch (Exception e) {}
        try {
            processMiddleFinger = extras.getBoolean("PROCESS_MIDDLE_FINGER", processMiddleFinger);
        } catch (Exception e) {}
        try {
            processRingFinger = extras.getBoolean("PROCESS_RING_FINGER", processRingFinger);
        } catch (Exception e) {}
        try {
            processBabyFinger = extras.getBoolean("PROCESS_BABY_FINGER", processBabyFinger);
        } catch (Exception e) {}
        try {
            processCapturedFinger = extras.getBoolean("PROCESS_CAPTURED_FINGER", processCapturedFinger);
        } catch (Exception e) {}
        try {
            initialFrameHeight = Integer.parseInt(extras.getString("INITIAL_FRAME_HEIGHT", ""+initialFrameHeight ));
        } catch (Exception e) {}

        try {
            captureLeftHand = extras.getBoolean("captureLeftHand", captureLeftHand);
        } catch (Exception e) {}

        try {
            maskUnwantedPart = extras.getBoolean("maskUnwantedPart", maskUnwantedPart);
        } catch (Exception e) {}

        try {
            fingerCountForAverage = Integer.parseInt(extras.getString("fingerCountForAverageThreshold", ""+fingerCountForAverage));
        } catch (Exception e) {}

        backgroundColor = extras.getString("BACKGROUND_COLOR", backgroundColor);
        backgroundAlpha = extras.getFloat("BACKGROUND_COLOR_ALPHA",backgroundAlpha);

        backButtonColor = extras.getString("BACK_BUTTON_COLOR", backButtonColor);
        backButtonAlpha = extras.getFloat("BACK_BUTTON_COLOR_ALPHA",backButtonAlpha);

        // A disabled finger gets zero thresholds so the segmenter applies no limit to it.
        if (!processIndexFinger) {
            indexFingerMinThreshold = 0;
            indexFingerThreshold = 0;
        }
        if (!processMiddleFinger) {
            middleFingerMinThreshold = 0;
            middleFingerThreshold = 0;
        }
        if (!processRingFinger) {
            ringFingerMinThreshold = 0;
            ringFingerThreshold = 0;
        }
        if (!processBabyFinger) {
            babyFingerMinThreshold = 0;
            babyFingerThreshold = 0;
        }

        // The boolean from the bundle becomes the segmenter's Side enum; true selects Left.
        handSide =  captureLeftHand ? FingerSegmenter.Side.Left : FingerSegmenter.Side.Right;

    }

    /**
     * Runs on every return to the screen, so capture restarts after onPause deleted the files and
     * stopped the threads.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // check the camera permission before starting capture
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // The permission is asked with request code 0; a refusal is reported as
            // PERMISSION_NOT_GRANTED in onRequestPermissionsResult.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        0);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        0);
            }
        } else {
            startCapture();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 0 is handled; an empty result array, which Android gives when the
        // request is cut short, leaves the screen open without starting or failing.
        switch (requestCode) {
            case 0: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startCapture();
                    } else {
                        deliverResult(ResponseStatusCode.PERMISSION_NOT_GRANTED);
                        finish();
                    }
                }
                return;
            }
        }
    }

    /**
     * Called from onResume or after the permission grant; it resets all capture state so that a
     * resumed screen starts clean.
     */
    private void startCapture() {
        // The directory is recreated because onPause deletes it together with every saved frame.
        FileUtils.createDirectory(SdkPaths.fourFingerDir);
        try {
            // initialize or reset the finger segmenter
            fingerSession = new FingerSegmenter(indexFingerMinThreshold,
                    middleFingerMinThreshold,
                    ringFingerMinThreshold,
                    babyFingerMinThreshold,
                    indexFingerThreshold,
                    middleFingerThreshold,
                    ringFingerThreshold,
                    babyFingerThreshold,
                    handSide
            );
            fingerSession.setFingerFlags(processIndexFinger,
                    processMiddleFinger,
                    processRingFinger,
                    processBabyFinger);
            // Rebuilt after the new segmenter so the list lines up with the current fingerFlags.
            buildFingerList();
            // startCamera
            startCamera();
            if(null!=fotoapparat) {
                fotoapparat.start();
                // Zoom is applied after start, so the camera is running when setZoom is called.
                if(zoomCamera!=0)
                {
                    float zoomlevel = (float) (zoomCamera/100.00);
                    fotoapparat.setZoom(zoomlevel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // prepare and start background thread for analysis
        scanThread = new FrameScanThread(this);
        scanThread.start();
        // prepare background tread for save
        saveThread = new PhotoSaveThread(this);
    }

    /**
     * Stops the camera before deleting the directory, so no new frames are saved into a removed
     * folder; failures are logged and do not stop the cleanup.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // stop the camera and background threads and delete the temp files
        try {
            if(null!=fotoapparat) {
                fotoapparat.stop();
            }
        } catch (Exception e) {
            Logger2.logDebug("FingerDetectionActivity","onPause exception: "+e.getMessage());
        }
        // delete the temp files if any
        try {
            FileUtils.deleteDirectory(SdkPaths.fourFingerDir);
        } catch (Exception e) {
        }
        // close the threads services
        if (scanThread != null) {
            scanThread.requestStop();
        }
        if (saveThread != null) {
            saveThread.requestStop();
        }
    }

    /**
     * Runs once from onCreate after the layout is set; it wires the buttons, sizes the hand guide
     * from the segmenter's trace count and applies the mask and label colors.
     */
    void bindViews() {
        // bind layout views
        infoTextView = findViewById(R.id.information);
        cameraView = findViewById(R.id.camera_view);
        backButton = findViewById(R.id.back_button);
        detectedFaceView = findViewById(R.id.detected_face);
        customView = findViewById(R.id.custom_view);
        Button flashButton = findViewById(R.id.toggle_flash);// flash button

        // custom view related views
        fingerprintHeaderMessage = findViewById(R.id.fingerprint_header_message);
        fingerprintHeaderStripe = findViewById(R.id.fingerprint_header_stripe);
        closeFarImageView = findViewById(R.id.close_far_imageview);
        fingerCloseText = findViewById(R.id.finger_close_txtview);
        fingerFarText = findViewById(R.id.finger_far_txtview);

        // progress dialog
        progressDialog = new ProgressDialog(this);
        // transparent dialog background
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        // The dialog cannot be dismissed by the user, so processing is not interrupted while
        // photos are saved.
        progressDialog.setCancelable(false);
        // flash button listener
        flashButton.setOnClickListener(new View.OnClickListener() {// turn flash on and off dynamically
            // Flash cannot change on a running Fotoapparat instance here, so the toggle stops the
            // camera, builds a new segmenter and a new camera with the other flash setting, and
            // starts it again.
            @Override
            public void onClick(View v) {
                if(flashEnabled ==true)
                    flashEnabled =false;
                else
                    flashEnabled =true;
                try {
                    if(null!=fotoapparat) {
                        fotoapparat.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    fingerSession = new FingerSegmenter(indexFingerMinThreshold,
                            middleFingerMinThreshold,
                            ringFingerMinThreshold,
                            babyFingerMinThreshold,
                            indexFingerThreshold,
                            middleFingerThreshold,
                            ringFingerThreshold,
                            babyFingerThreshold,
                            handSide
                    );
                    fingerSession.setFingerFlags(processIndexFinger,
                            processMiddleFinger,
                            processRingFinger,
                            processBabyFinger);
                    // startCamera
                    startCamera();
                    if(null!=fotoapparat) {
                        fotoapparat.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // back/cancel click listener
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithCancel();
            }
        });
        // show views based on debug config
        if(ImageProcessingSDK.isEnableDebug()) {
            infoTextView.setVisibility(View.VISIBLE);
            detectedFaceView.setVisibility(View.VISIBLE);
            flashButton.setVisibility(View.VISIBLE);// show flash button only in debug
        } else {
            infoTextView.setVisibility(View.GONE);
            detectedFaceView.setVisibility(View.GONE);
            flashButton.setVisibility(View.GONE);// show flash button only in debug
        }

        // based on hand value and how many fingers are attached in scan show margin to capture
        if(captureLeftHand) {
            if (fingerSession.fingerTraces.size()==1) {
                handRect = new Rect(0, 40, 80, 60);
            } else if (fingerSession.fingerTraces.size()==2) {
                handRect = new Rect(0, 30, 80, 70);
            } else{
                handRect = new Rect(0, 20, 80, 90);
            }
        } else {
            // The right-hand guide starts 20 percent from the left edge instead of at 0, mirroring
            // the left-hand position.
            if (fingerSession.fingerTraces.size()==1) {
                handRect = new Rect(20, 40, 100, 60);
            } else if (fingerSession.fingerTraces.size()==2) {
                handRect = new Rect(20, 30, 100, 70);
            } else{
                handRect = new Rect(20, 20, 100, 90);
            }
        }

        handMaskPercent = 70;

        customView.setLeftHand(captureLeftHand);
        customView.setHand(handRect);
        // The bottom 15 percent of the view is masked.
        customView.setBottomMaskPercentage(15);

        // tint the back button
        backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        backButton.setColorFilter(Color.parseColor("#"+backButtonColor));
        backButton.setAlpha(backButtonAlpha);


        // setting custom view related info
        // the color used for mask
        customView.maskPaint.setColor(Color.parseColor("#"+backgroundColor));
        // Paint alpha is an int from 0 to 255, so the 0..1 value is scaled: 0.5 gives 127.
        customView.maskPaint.setAlpha((int) (backgroundAlpha * 255));

        redColor = Color.parseColor("#FF0000");
        greenColor = Color.parseColor("#04d86e");
        orangeColor = Color.parseColor("#ff7f00");

        // pad the close/far labels to the same length
        if(fingerTooCloseText.length()>fingerTooFarText.length()) {
            fingerTooFarText = StringUtils.rightPad(fingerTooFarText, fingerTooCloseText.length());
        } else {
            fingerTooCloseText = StringUtils.leftPad(fingerTooCloseText, fingerTooFarText.length());
        }
        fingerCloseText.setText(fingerTooCloseText);
        fingerFarText.setText(fingerTooFarText);
        fingerCloseText.setTextColor(Color.parseColor("#FFFFFF"));
        fingerFarText.setTextColor(Color.parseColor("#FFFFFF"));
    }


    private void startCamera() {
        fotoapparat = buildCamera();
    }

    /**
     * Both branches build the same camera except for flash: the first tries torch and falls back
     * to off, the second allows only off. Each new build attaches a new PreviewFrameProcessor,
     * which Fotoapparat calls for every preview frame.
     */
    private Fotoapparat buildCamera() {
        // turn flash on and off dynamically
        if(flashEnabled ==true) {
            return Fotoapparat
                    .with(this)
                    .into(cameraView)
                    .photoResolution(standardRatio(highestResolution()))
                    .lensPosition(back())
                    .focusMode(firstAvailable(
                            continuousFocusVideo(), autoFocus(), fixed()))
                    .flash(firstAvailable(
                            torch(),
                            off()
                    ))
                    .sensorSensitivity(CameraUtils.isOpen?highestSensorSensitivity() : lowestSensorSensitivity())
                    .frameProcessor(new PreviewFrameProcessor())
                    .logger(loggers(
                            logcat(),
                            fileLogger(this)
                    ))
                    .jpegQuality(manualJpegQuality(jpegQuality))
                    .cameraErrorCallback(new CameraErrorListener() {
                        @Override
                        public void onError(CameraException e) {
                            // Camera errors are only shown as a toast; capture is not ended here.
                            Toast.makeText(FingerDetectionActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                        }
                    })
                    .build();
        } else {
            return Fotoapparat
                    .with(this)
                    .into(cameraView)
                    .photoResolution(standardRatio(highestResolution()))
                    .lensPosition(back())
                    .focusMode(firstAvailable(
                            continuousFocusVideo(), autoFocus(), fixed()))
                    .flash(firstAvailable(
                            off()
                    ))
                    .sensorSensitivity(CameraUtils.isOpen ? highestSensorSensitivity() : lowestSensorSensitivity())
                    .frameProcessor(new PreviewFrameProcessor())
                    .logger(loggers(
                            logcat(),
                            fileLogger(this)
                    ))
                    .jpegQuality(manualJpegQuality(jpegQuality))
                    .cameraErrorCallback(new CameraErrorListener() {
                        @Override
                        public void onError(CameraException e) {
                            Toast.makeText(FingerDetectionActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                        }
                    })
                    .build();
        }
    }

    // show debug info and the preview bitmap when debug is enabled
    private void showDebugFrame(String info, int color, Bitmap bitmap) {
        // Posts to the UI thread because the frame processor calls this from the camera frame
        // thread.
        if(ImageProcessingSDK.isEnableDebug()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    infoTextView.setTextColor(color);
                    infoTextView.setText(info);
                    detectedFaceView.setImageBitmap(bitmap);
                }
            });
        }
    }

    /**
     * Takes the flag set of one frame and updates the header text, stripe color and overlay image
     * on the UI thread; the checks are in priority order, so correctPosition overrides every hint.
     */
    private void updateFeedback(final FeedbackState feedback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String userMessage="";
                if(feedback.correctPosition){
                    userMessage = capturingDetailText;
                    overlayColor = greenColor;
                    overlayImageRes = R.drawable.hand_correct_position;
                } else if (feedback.incorrectHand){
                    userMessage = incorrectHandText;
                    overlayColor = redColor;
                } else if (feedback.holdSteady){
                    userMessage = holdSteadyText;
                    overlayColor = greenColor;
                    overlayImageRes = R.drawable.hand_correct_position;
                } else if (feedback.farWarning){
                    userMessage = moveAwayText;
                    overlayColor = redColor;
                    overlayImageRes = R.drawable.hand_too_close;
                } else if (feedback.closeWarning){
                    userMessage = moveAwayText;
                    overlayColor = orangeColor;
                    overlayImageRes = R.drawable.hand_close;
                } else if (feedback.farHint){
                    userMessage = moveCloserText;
                    overlayColor = redColor;
                    overlayImageRes = R.drawable.hand_too_far;
                } else if (feedback.closeHint){
                    userMessage = moveCloserText;
                    overlayColor = orangeColor;
                    overlayImageRes = R.drawable.hand_far;
                }

                // In debug mode the last single-finger percentage and the previous block average
                // are added, each with two decimals.
                if(ImageProcessingSDK.isEnableDebug()) {
                    if(lastSingleFingerPercent > 0) {
                        userMessage += " : " + String.format("%.2f", lastSingleFingerPercent);
                    }
                    if(previousAverage>0) {
                        userMessage += "\n"+String.format("%.2f", previousAverage);
                    }

                }
                fingerprintHeaderMessage.setText(userMessage);
                fingerprintHeaderStripe.setBackgroundColor(overlayColor);
                closeFarImageView.setImageResource(overlayImageRes);
            }
        });
    }

    /**
     * Written by the frame thread and read by updateFeedback's UI runnable.
     */
    private double lastSingleFingerPercent;
    private int sampleCount;
    private double runningAverage;
    private double previousAverage;

    /**
     * Called by Fotoapparat for every preview frame on its own thread; it scores the frame,
     * updates the running finger-width average, chooses a distance hint and submits strong frames
     * to the scan thread.
     */
    private class PreviewFrameProcessor implements FrameProcessor {
        @Override
        public void process(@NonNull Frame frame) {
            // Raises the priority of the frame thread so analysis keeps up with the preview.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);


            // Returns early after a capture has disabled analysis, so no frame is submitted once
            // photos are being taken.
            if(!isAnalysisEnabled()) {
                return;
            }

            // A new flag set per frame, so hints from the previous frame never carry over.
            feedback = new FeedbackState();

            String info = "";
            int color = Color.GREEN;
            Bitmap bf=null;

            // Turns the guide into the rectangle used for scoring; for the four-finger left-hand
            // guide (0, 20, 80, 90) this gives Y 20, X 100-80 = 20, height 90-20 = 70 and width
            // 80, passed as new Rect(20, 20, 70, 80).
            int extractedHandY=handRect.y;
            int extractedHandX=100-handRect.width;
            int extractedHandHeight=handRect.height-handRect.y;
            int extractedHandWidth=handRect.width;

            final Rect extractedHandRect = new Rect(extractedHandY, extractedHandX, extractedHandHeight, extractedHandWidth);

            // Each frame gets its own segmenter, so the frame held by the scan thread does not
            // share state with the next frame.
            FingerSegmenter session = createSession();

            Mat temp = new Mat();
            Mat temp1 = new Mat();

            try {
                if (null != frame && null != frame.getImage()) {
                    temp = ImageUtils.yuvFrameToMat(frame);
                    if(temp.empty()) {
                        return;
                    }
                    // Halves both dimensions before analysis, so all widths below are in the
                    // scaled frame.
                    Imgproc.resize(temp, temp1, new Size(), 0.5, 0.5, Imgproc.INTER_LINEAR);
                    Log.d("Finger", temp.cols() + "x" + temp.rows());

                    // expected width of a single finger in the scaled frame
                    double ringWidth = temp1.width() * handMaskPercent / 100 / 4.0;

                    info = String.format("No Hand");
                    color = Color.RED;
                    float score =0;
                    Mat mat = new Mat();
                    long start = System.currentTimeMillis();
                    // temp1 is released right after scoring, as only the mask and traces in the
                    // session are used from here on.
                    score = session.measureFingerSpan(temp1, extractedHandRect);
                    ImageUtils.releaseMat(temp1);
                    info += String.format(" %1.2f", 100 * score);
                    Log.i("Finger","FingerDetectionActivity.processFrame: score="+score*100);

                    // Strength is decided before the distance checks below, so the guide can still
                    // draw a strong hand even when the score is later zeroed.
                    final boolean strongScore = (100 * score > fingerLengthThreshold);
                    float fingerLength = 0;

                    // The mean difference of every trace is summed after dividing each by the
                    // trace count, which gives their average.
                    for(int i=0; i<session.fingerTraces.size(); i++) {
                        fingerLength += (float) (session.fingerTraces.get(i).getMeanDifference() / session.fingerTraces.size());
                    }

                    if(fingerLength == 0) {
                        Mat sum = new Mat();
                        Core.reduce(session.lastMask, sum, 1, Core.REDUCE_SUM, CvType.CV_32FC1);
                        Core.multiply(sum, new Scalar(1/255f), sum);
                    }


                    // The first finger's width as a percentage of the expected finger width; with
                    // 168 pixels expected, a mean difference of 30 gives about 17.9 percent.
                    double p = session.fingerTraces.get(0).getMeanDifference() * 100 / (double) ringWidth;

                    Log.d("FINGER", "Finger :::: single finger   : "+fingerLength);
                    Log.d("FINGER", "Finger ::::     roi width   : "+ringWidth);
                    Log.d("FINGER", "Finger :::: single finger % : "+p);


                    // Scales the session width by the rectangle's width percentage: with 960 and
                    // 70 this gives 672, used only to print the length ratio in the debug text.
                    double length = session.size.width * (extractedHandRect.width / 100f);

                    // With the default of 5, each sample adds one fifth of its width, so after
                    // five samples runningAverage is their mean; the sixth sample stores that mean
                    // in previousAverage and starts a new block.
                    if(p!=0) {
                        if(sampleCount==fingerCountForAverage) {
                            previousAverage = runningAverage;
                            sampleCount = 1;
                            runningAverage = ((double)session.fingerTraces.get(0).getMeanDifference()/((double) fingerCountForAverage));
                        } else {
                            sampleCount+=1;
                            runningAverage+=((double)session.fingerTraces.get(0).getMeanDifference()/((double) fingerCountForAverage));
                        }


                        lastSingleFingerPercent = p;
                        // Distance bands by percentage: below 10 far hint, 10 to under 17 close
                        // hint, 17 to 22 hold steady, above 22 move away. The score is zeroed in
                        // every band except 17 to 22, so only frames in that band, or with a
                        // percentage of 0, can pass the submit check.
                        if (p < 10) {
                            color = Color.YELLOW;
                            info = String.format("Move closer %1.2f", fingerLength / (double) length);
                            score = 0;
                            feedback.farHint = true;
                        } else if ( p < 17) {
                            color = Color.YELLOW;
                            info = String.format("Move closer %1.2f", fingerLength / (double) length);
                            score =0;
                            feedback.closeHint = true;
                        }

                        if ( p >= 17 && p <=22) {
                            color = Color.GREEN;
                            info = String.format(" %1.2f", fingerLength / (double) length);
                            feedback.holdSteady = true;
                        }

                        if (p > 22) {
                            color = Color.YELLOW;
                            info = String.format("Move away %1.2f", fingerLength / (double) length);
                            score = 0;
                            feedback.farWarning = true;
                        }

                    }
                    // Builds a 50 by 50 color thumbnail of the segmentation mask for the debug
                    // preview.
                    Imgproc.cvtColor(session.lastMask, mat, Imgproc.COLOR_GRAY2BGR);
                    Imgproc.resize(mat, mat, new org.opencv.core.Size(50,50));

                    Log.d("Finger","Detected in "+(System.currentTimeMillis()-start));
                    // Passing frames go to the scan thread with the full-size frame; others reset
                    // their segmenter and release the frame at once.
                    if(100 * score > fingerLengthThreshold) {
                        feedback.holdSteady = true;
                        scanThread.submit(session, temp);
                        info = "Lookin' Good "+fingerLength / (double) length;
                        color = Color.GREEN;
                    } else {
                        session.reset();
                        ImageUtils.releaseMat(temp);
                    }
                    final FingerSegmenter finalSession = session;
                    // A final copy of the session is needed for the anonymous runnable; the custom
                    // view draws the hand on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            customView.updateHand(finalSession,handRect,strongScore);
                            System.gc();
                        }
                    });
                    bf = SdkXmlUtils.toBitmap(mat);
                    ImageUtils.releaseMat(mat);
                }

            } catch (Exception ex) {
                color = Color.RED;
                info = "EXCEPTION";
                Log.d("Finger", "FingerDetectionActivity.processFrame"+ex);
            }

            if (temp != null) {
                ImageUtils.releaseMat(temp);
            }
            if (temp1 != null) {
                ImageUtils.releaseMat(temp1);
            }
            System.gc();


            // show the information and details
            if(isAnalysisEnabled()) {
                showDebugFrame(info, color, bf);
                updateFeedback(feedback);
            }
        }
    }

    // save the segmented finger images and keep the enabled fingers for the result
    private boolean saveFingerImages(String name, FingerSegmenter session) {
        int i;

        Mat m = new Mat();
        // The session's isFinished() flag picks the flip direction and the left or right labels
        // used in file names.
        boolean leftHand = session.isFinished();
        for (i = 0; i < session.fingerTraces.size(); i++) {
            String fingerName = session.fingerNames.get(i);
            if (!name.isEmpty()) {
                // The name suffix is appended after the finger name, so fingerCodeFor and the
                // contains checks below still find the finger word.
                fingerName += "_" + name;
            }

            int score = (int)session.fingerTraces.get(i).score;
            Mat buffer=new Mat();


            // aggressivenessFactor controls the preprocessing of the finger buffer before it is
            // saved.
            buffer = session.fingerTraces.get(i).preprocess(session.fingerTraces.get(i).buffer, aggressivenessFactor);

            Size bufSize = buffer.size(), mSize;
            // Empty buffers are skipped, so a finger that was never filled adds no processed file
            // or result entry.
            if ((bufSize.width*bufSize.height)>0) {
                // Flip code 1 mirrors around the vertical axis and 0 around the horizontal axis.
                if (leftHand) {
                    Core.flip(buffer, buffer, 1);
                } else {
                    Core.flip(buffer, buffer, 0);
                }
                bufSize = buffer.size();
                float aspectRatio = (float) (bufSize.width/bufSize.height);
                // Size takes width first, so saveImageWidth becomes the height and the width keeps
                // the aspect ratio: a 200 by 400 buffer gives aspect 0.5 and a 225 by 450 result.
                Imgproc.resize(buffer, m, new Size(saveImageWidth*aspectRatio, saveImageWidth), 1, 1, Imgproc.INTER_NEAREST);

                mSize = m.size();
                Log.d("HW", "H : "+mSize.height+" W: "+mSize.width);

                saveFingerprintImage(m, leftHand, fingerName, score);

                boolean flagg = false;

                // The finger word in the name selects the fingerFlags index, 0 for index to 3 for
                // pinky, so only enabled fingers are added to the result.
                if (fingerName.contains("index")) {
                    if(session.fingerFlags.get(0)) {
                        flagg = true;
                    }
                } else if (fingerName.contains("middle")) {
                    if(session.fingerFlags.get(1)) {
                        flagg = true;
                    }
                } else if (fingerName.contains("ring")) {
                    if(session.fingerFlags.get(2)) {
                        flagg = true;
                    }
                } else if (fingerName.contains("pinky")) {
                    if(session.fingerFlags.get(3)) {
                        flagg = true;
                    }
                }

            if(flagg) {
                // The key comes from the negated isFinished() flag passed as rightHand, and the
                // value is the Base64 image with newlines removed.
                capturedImages.put(fingerCodeFor(!session.isFinished(), fingerName), ImageUtils.removeNewlines(ImageUtils.matToBase64(m)));
            }
                ImageUtils.releaseMat(buffer);
                ImageUtils.releaseMat(m);
            }
            // A second, unprocessed copy of the buffer is flipped and saved, so each finger
            // produces a processed file and a raw one.
            m = session.fingerTraces.get(i).buffer.clone();

            if (leftHand) {
                Core.flip(m, m, 1);
            } else {
                Core.flip(m, m, 0);
            }

            saveFingerprintImage(m, leftHand, fingerName, score);

            ImageUtils.releaseMat(m);

            Log.d("Finger","FingerDetectionActivity.resizeAndSave: clearing finger");
            // Resets the trace after both files are written, so its buffer is not saved again.
            session.fingerTraces.get(i).reset();
        }
        return true;
    }

    // take a picture with the camera and save it on disk
    private String savePhoto(String name, String suffix) {
        File picturesDirectory=new File(SdkPaths.fourFingerDir+"/frames");
        boolean rc = true;
        if (!picturesDirectory.exists()) {
            rc = picturesDirectory.mkdirs();
        }
        // The atomic flag and the single-element array let the UI runnable change values read by
        // this thread.
        final AtomicBoolean embargo = new AtomicBoolean(true);
        final String[] path = {""};
        if (rc) {
            // The picture is requested on the UI thread; the calling thread polls every 500 ms
            // until the runnable has run and pendingPhoto is set.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pendingPhoto = fotoapparat.takePicture();
                    pendingPhoto.toBitmap();
                    embargo.set(false);
                }
            });
            while (embargo.get()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Date dt = new Date();
            // The name is prefix, underscore, name, an underscore with a 14-digit timestamp, then
            // an optional suffix and ".png".
            SimpleDateFormat format = new SimpleDateFormat("'_'yyyyMMddHHmmss");
            String dtString = format.format(dt);
            if (!suffix.isEmpty()) {
                dtString += "_" + suffix;
            }
            String drop = this.fileNamePrefix + "_" + name + dtString + ".png";

            File file = new File(picturesDirectory, drop);
            path[0] = file.getAbsolutePath();
            try {
                // await() blocks until Fotoapparat has written the file; a failure is logged and
                // the path is still returned.
                pendingPhoto.saveToFile(file).await();

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("Finger", String.valueOf(e.getMessage()));
            }
        }
        return path[0];
    }

    // save a fingerprint image as png on disk
    private boolean saveFingerprintImage(Mat matxxx, Boolean leftHand, String fingerName, int score) {
        boolean status = false;
        String TAG = "MyActivity"; // for logging
        String dir = "/fprints_raw";

        // Single-channel images are converted in place to BGR, which changes the caller's Mat, and
        // go to fprints_binary; color images go to fprints_raw.
        if (matxxx.channels()==1) {
            Imgproc.cvtColor(matxxx, matxxx, Imgproc.COLOR_GRAY2BGR);
            dir = "/fprints_binary";
        }

        FileOutputStream fos = null;
        Bitmap bmp = SdkXmlUtils.toBitmap(matxxx);
        String hand = leftHand ? "left" : "right";
        Date dt = new Date();
        SimpleDateFormat format = new SimpleDateFormat("'_'yyyyMMddHHmmss'_'");
        String dtString = format.format(dt);
        String baseName = fileNamePrefix+"_"+hand + "_" + fingerName;
        String drop = baseName + dtString + Integer.toString(score) +".png";
        File file = new File(SdkPaths.fourFingerDir+dir);
        boolean rc = true;
        if (!file.exists()) {
            rc = file.mkdirs();
        }
        if (rc) {
            file = new File(file, drop);
            try {
                fos = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, String.valueOf(e.getMessage()));
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                        // The media scanner broadcast is sent only after a successful close, so
                        // the file is complete when it is indexed.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(file)));
                        Log.d(TAG, "OK!!");
                        status = true;
                    }
                } catch (IOException e) {
                    Log.d(TAG, e.getMessage() + "Error");
                    e.printStackTrace();
                }
            }
        }
        // The bitmap is recycled in every path, as it is not used after compressing.
        bmp.recycle();
        return status;
    }

    private void finishWithSuccess() {
        deliverResult(ResponseStatusCode.SUCCESS);
        finish();
    }

    private void finishWithCancel() {
        deliverResult(ResponseStatusCode.OPERATION_CANCEL);
        finish();
    }

    /**
     * Reports the outcome on the UI thread; on success every captured image becomes a fingerprint
     * template and the whole map is sent, on any other status an empty map is sent with that
     * status.
     */
    public void deliverResult(final ResponseStatusCode status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(ResponseStatusCode.SUCCESS==status){
                    Iterator<Map.Entry<String, String>> iterator = capturedImages.entrySet().iterator();

                    while(iterator.hasNext()){
                        Map.Entry<String, String> e = iterator.next();
                        String code = e.getKey();
                        String templateString = e.getValue();
                        // Existing templates for the code are removed first, so each finger code
                        // ends with one record.
                        FormData.removeFingerprintTemplates(code);
                        FingerprintRecord fr = new FingerprintRecord(templateString,code,"0","4F","", Constants.imageFormat);
                        FormData.addFingerprintTemplate(code,fr);
                    }
                    // The image-processing listener is preferred; when it is missing, the general
                    // SDK listener is cast to FourFingerCaptureListener and used.
                    if(null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()){
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFourFingerCaptureFinished(capturedImages, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }else {
                        ((FourFingerCaptureListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onFourFingerCaptureFinished(capturedImages, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                } else {

                    if(null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()){
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFourFingerCaptureFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                    }else {
                        ((FourFingerCaptureListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onFourFingerCaptureFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                    }
                }
            }
        });
    }

    /**
     * Strips "_fr" and maps the first finger word found, checked in index, middle, ring, pinky
     * order, to a code with L or R in front; a name with "middle" and rightHand false gives
     * "LMFINGER", and a name with none of the words gives "".
     */
    private String fingerCodeFor(boolean rightHand, String fingerName) {
        fingerName = fingerName.replace("_fr", "");
        String result="";
        if (rightHand) {
            if (fingerName.contains("index")){
                result =  "RIFINGER";
            } else if (fingerName.contains("middle")){
                result =  "RMFINGER";
            } else if (fingerName.contains("ring")){
                result =  "RRFINGER";
            } else if (fingerName.contains("pinky")){
                result =  "RLFINGER";
            }
        } else {
            if (fingerName.contains("index")){
                result =  "LIFINGER";
            } else if (fingerName.contains("middle")){
                result =  "LMFINGER";
            } else if (fingerName.contains("ring")){
                result =  "LRFINGER";
            } else if (fingerName.contains("pinky")){
                result =  "LLFINGER";
            }
        }
        return result;
    }

    /**
     * Adds a FingerAnalysis for each enabled flag and null for each disabled one, keeping list
     * positions equal to flag positions.
     */
    private void buildFingerList() {
        fingerResults.clear();
        for(Boolean flag : fingerSession.fingerFlags) {
            if(flag) {
                fingerResults.add(new FingerAnalysis());
            } else {
                fingerResults.add(null);
            }
        }
    }

    /**
     * The custom layout is set after show(), replacing the default content the dialog creates when
     * shown; exceptions are ignored so a failed show does not stop saving.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialog.show();
                    progressDialog.setContentView(R.layout.custom_progress_dialog);
                }catch (Exception ex){

                }
            }
        });
    }

    /**
     * Dismissal runs on the UI thread because onSnapCount calls this from the save thread;
     * exceptions are ignored.
     */
    private void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(progressDialog!=null || progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }catch (Exception ex){

                }
            }
        });
    }

    /**
     * Each label uses the SDK's override for its key when that is not blank and otherwise the
     * string resource.
     */
    private void loadLabels(){
        // get messages and labels for user feedback
        moveCloserText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("move_closer"))? ImageProcessingSDK.getLabelForKey("move_closer") : getString(R.string.move_closer);
        moveAwayText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("move_away"))? ImageProcessingSDK.getLabelForKey("move_away") : getString(R.string.move_away);
        incorrectHandText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("incorrect_hand"))? ImageProcessingSDK.getLabelForKey("incorrect_hand") : getString(R.string.incorrect_hand);
        holdSteadyText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("hold_steady"))? ImageProcessingSDK.getLabelForKey("hold_steady") : getString(R.string.hold_steady);
        capturingDetailText = !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("capturing_detail"))? ImageProcessingSDK.getLabelForKey("capturing_detail") : getString(R.string.capturing_detail);
        fingerTooCloseText =  !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("finger_too_close"))? ImageProcessingSDK.getLabelForKey("finger_too_close") : getString(R.string.finger_too_close);
        fingerTooFarText =  !SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("finger_too_far"))? ImageProcessingSDK.getLabelForKey("finger_too_far") : getString(R.string.finger_too_far);
    }

    private synchronized void setAnalysisEnabled(boolean analysisEnabled) {
        this.analysisEnabled = analysisEnabled;
    }

    private synchronized boolean isAnalysisEnabled() {
        return analysisEnabled;
    }

    /**
     * Order matters here: analysis is disabled and the scan thread shut down before photos are
     * taken, so no new frames compete with the picture. savePhoto blocks until each photo is
     * saved, and each path is queued with -1 or 1 depending on isFinished().
     */
    @Override
    public void onCaptureFinished(FingerSegmenter session) {
        setAnalysisEnabled(false);
        scanThread.requestStop();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                infoTextView.setText("Snapping Photos ...");
            }
        });
        int i;
        for (i = 0; i < PHOTO_COUNT; ++ i) {
            saveThread.enqueue(savePhoto(session.isFinished() ? "left" : "right", Integer.toString(photoCount++)), session.isFinished() ? -1 : 1);
        }
        showProgress();
        // With PHOTO_COUNT 1, photoCount is at least 1 after the loop, so the camera is stopped on
        // the first call.
        if (photoCount >= PHOTO_COUNT) {
            fotoapparat.stop();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    infoTextView.setText("Processing Photos ...");
                    // The scan thread is joined before the save thread starts, so saving begins
                    // only after scanning has ended.
                    try {
                        scanThread.join();
                        scanThread = null;
                        fotoapparat = null;
                        System.gc();
                        saveThread.start();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            });

        }
    }

    /**
     * Hands the marker list to the custom view on the UI thread and redraws it.
     */
    @Override
    public void showFingerMarkers(List<FingerMarker> regions) {
        runOnUiThread(() -> {
            customView.regions = regions;
            customView.invalidate();
        });
    }

    /**
     * Called by the scan thread for each finished session; saveFingerImages fills capturedImages
     * before deliverResult reads it.
     */
    @Override
    public void onSaveFrame(FingerSegmenter session, String name) {
        saveFingerImages(name, session);
    }

    @Override
    public void onSnapCount(int snapCount) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.gc();
            }
        });
        Log.d("Finger", ""+snapCount+"/"+PHOTO_COUNT);
        // When the saver reports PHOTO_COUNT snaps, it is shut down, the progress dialog hidden,
        // and success delivered before the activity finishes.
        if (snapCount >= PHOTO_COUNT) {
            Log.d("Finger", "Stopping: finish()");
            saveThread.requestStop();
            hideProgress();
            finishWithSuccess();
        }
    }

    /**
     * Builds a segmenter from the current thresholds, hand side and finger flags; the frame
     * processor calls it for each frame and the scan thread can call it through the listener.
     */
    @Override
    public FingerSegmenter createSession() {
        FingerSegmenter session = new FingerSegmenter(indexFingerMinThreshold,
                middleFingerMinThreshold,
                ringFingerMinThreshold,
                babyFingerMinThreshold,
                indexFingerThreshold,
                middleFingerThreshold,
                ringFingerThreshold,
                babyFingerThreshold,
                handSide
        );
        session.setFingerFlags(processIndexFinger,
                processMiddleFinger,
                processRingFinger,
                processBabyFinger);
        return  session;
    }
}
