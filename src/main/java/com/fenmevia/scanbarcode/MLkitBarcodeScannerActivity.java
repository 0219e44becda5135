/*
 * Shows a live Fotoapparat camera preview and decodes barcodes from preview frames with
 * BarcodeDecoder, closing on the first readable code. Each resume checks the camera permission,
 * then builds and starts a fresh camera; pause stops it. FrameAnalyzer turns each frame into a
 * bitmap, rotated 90 degrees in portrait. On success it writes format and content into
 * BarcodeScannerActivity's statics and a size-limited Base64 image into FormData, so
 * BarcodeScannerActivity.buildXml works here too. Every outcome ends in notifyResult, which calls
 * the SDK listener on the UI thread and finishes.
 */
package com.fenmevia.scanbarcode;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;
import com.fenmevia.acquisitionapp.scan.BarcodeDecoder;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.core.Logger2;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.ScanBarcodeListener;
import com.fenmevia.helpers.CameraUtils;
import com.fenmevia.helpers.LocaleHelper;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.FormData;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.log.LoggersKt;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.selector.FocusModeSelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.SelectorsKt;
import io.fotoapparat.selector.SensorSensitivitySelectorsKt;
import io.fotoapparat.view.CameraView;

import java.util.HashMap;

import org.json.JSONObject;

public class MLkitBarcodeScannerActivity extends Activity {
    private CameraView cameraView;
    private ImageView backButton;
    private TextView messageView;
    private Fotoapparat camera;
    /**
     * Most recent frame bitmap; recycled when the next frame replaces it, so only one is held
     * here.
     */
    private Bitmap lastBitmap;
    private BarcodeDecoder barcodeDecoder;
    /**
     * Gate for FrameAnalyzer: true while a frame is decoded, and left true after a successful
     * decode, so later frames are dropped until the activity finishes.
     */
    private boolean processing;
    /**
     * Filled on success or on failure; non-success calls to notifyResult send a new empty map
     * instead.
     */
    private HashMap<String, String> scanResults = new HashMap<>();
    private boolean portraitMode;
    /**
     * Limit passed to ImageUtils.bitmapToBase64Limited.
     */
    private int maxImageSize = 500;
    private String footerText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on during the preview and hides the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle bundle = getIntent().getBundleExtra("BARCODE_SCAN_BUNDLE");
        portraitMode = bundle.getBoolean("BARCODE_CAPTURE_PORTRAIT");
        // Bundle.getInt returns 0 when the key is missing, which replaces the 500 default.
        maxImageSize = bundle.getInt("BARCODE_MAX_IMAGE_SIZE");

        if(portraitMode){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        LocaleHelper.setLocale(getBaseContext(), ImageProcessingSDK.getLanguage());
        setContentView(R.layout.mlkit_barcode_scanner);

        // Starts the clock whose elapsed time goes into the event record saved after a successful
        // scan.
        SdkXmlUtils.startTimer();

        barcodeDecoder = new BarcodeDecoder();
        bindViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume with the permission builds a new Fotoapparat instance. Request code 0 is
        // matched in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        } else {
            startCamera();
            if (null != camera) {
                camera.start();
            }
        }
    }

    /**
     * A grant builds and starts the camera as onResume does; a denial reports
     * PERMISSION_NOT_GRANTED and finishes. An empty grantResults array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                if (grantResults.length > 0) {
                    boolean canUseCamera = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    if (canUseCamera) {
                        startCamera();
                        if (null != camera) {
                            camera.start();
                        }
                    } else {
                        notifyResult(ResponseStatusCode.PERMISSION_NOT_GRANTED, new HashMap<String, String>());
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A failing stop is only logged, so it does not propagate out of onPause.
        try {
            if (null != camera) {
                camera.stop();
                camera = null;
            }
        } catch (Exception e) {
            Logger2.logDebug("MLkitBarcodeScannerActivity", "onPause exception: "+e.getMessage());
        }
    }

    void bindViews() {
        cameraView =  findViewById(R.id.camera_view);
        backButton = (ImageView) findViewById(R.id.back_button);
        messageView = findViewById(R.id.text_view_msg);
        // A non-blank SDK label for barcode_text_message_footer replaces the default barcode_scan
        // text.
        footerText = SdkUtils.isBlank(ImageProcessingSDK.getLabelForKey("barcode_text_message_footer"))
                ? getString(R.string.barcode_scan): ImageProcessingSDK.getLabelForKey("barcode_text_message_footer");
        messageView.setText(footerText);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back reports OPERATION_CANCEL, which finishes the activity.
                notifyResult(ResponseStatusCode.OPERATION_CANCEL, scanResults);
            }
        });
    }

    private void startCamera() {
        if (null != camera) {
            camera.stop();
        }
        camera = buildCamera();
    }

    /**
     * Uses the back lens and a center-cropped preview. Focus is the first mode the device
     * supports, in the order continuous video, auto, fixed. Sensitivity is the highest available
     * when CameraUtils.isOpen is true, else the lowest. Every preview frame goes to a new
     * FrameAnalyzer, and logs go to logcat and a file logger.
     */
    private Fotoapparat buildCamera() {
        return Fotoapparat
                .with(this)
                .into(cameraView)
                .previewScaleType(ScaleType.CenterCrop)
                .lensPosition(LensPositionSelectorsKt.back())
                .focusMode(
                        SelectorsKt.firstAvailable(
                                FocusModeSelectorsKt.continuousFocusVideo(),
                                FocusModeSelectorsKt.autoFocus(),
                                FocusModeSelectorsKt.fixed()
                        )
                )
                .sensorSensitivity(CameraUtils.isOpen ? SensorSensitivitySelectorsKt.highestSensorSensitivity() : SensorSensitivitySelectorsKt.lowestSensorSensitivity())
                .frameProcessor(new FrameAnalyzer())
                .logger(LoggersKt.loggers(
                        LoggersKt.logcat(),
                        LoggersKt.fileLogger(this)
                ))
                .cameraErrorCallback(new CameraErrorListener() {
                    @Override
                    public void onError(CameraException e) {
                        // camera errors report EMPTY_RESPONSE, which finishes the activity
                        notifyResult(ResponseStatusCode.EMPTY_RESPONSE, scanResults);
                    }
                })
                .build();
    }

    /**
     * Shares processing, lastBitmap and scanResults with the activity; each frame is converted,
     * decoded and, on success, reported.
     */
    private class FrameAnalyzer implements FrameProcessor  {
        @Override
        public void process(Frame frame) {
            // only one frame is decoded at a time
            if (processing) return;
            processing = true;

            Bitmap bitmap = ImageUtils.yuvFrameToBitmap(frame);

            if (portraitMode) {
                bitmap = ImageUtils.rotateBitmap(bitmap, 90);
            }
            // The previous frame's bitmap is released before the new one is kept; the processing
            // gate means it is no longer being decoded.
            if (lastBitmap != null) {
                lastBitmap.recycle();
            }
            lastBitmap = bitmap;
            Result result = barcodeDecoder.decode(bitmap);

            try {
                // A null result or blank text counts as no code and reopens the gate for the next
                // frame.
                if (null != result && !SdkUtils.isBlank(result.getText())) {
                    String format = result.getBarcodeFormat().name();
                    // The kept frame bitmap is encoded within maxImageSize and its newlines are
                    // removed, giving one continuous string.
                    String encoded = ImageUtils.bitmapToBase64Limited(
                            MLkitBarcodeScannerActivity.this, lastBitmap, maxImageSize);
                    encoded = ImageUtils.removeNewlines(encoded);
                    // These statics and the session image are what BarcodeScannerActivity.buildXml
                    // reads.
                    BarcodeScannerActivity.barcodeFormat = format;
                    BarcodeScannerActivity.barcodeContent = result.getText();
                    FormData.setBarcodeImage(encoded);

                    scanResults.put("content", result.getText());
                    scanResults.put("format", format);
                    scanResults.put("defaultBarcodeImage", encoded);

                    // notifyResult only posts to the UI thread, so the event record below is still
                    // built and saved on this thread.
                    notifyResult(ResponseStatusCode.SUCCESS, scanResults);
                    // Records the scan with the time elapsed since SdkXmlUtils.startTimer in
                    // onCreate and the current time formatted by SdkXmlUtils.
                    try {
                    JSONObject jObj = KinesisFirehose.getEventRecordJson(
                            "",
                            "Barcode",
                            "Barcode",
                            "Image",
                            "Camera",
                            String.valueOf(SdkXmlUtils.getElapsedMillis()),
                            SdkXmlUtils.formatTimestamp(System.currentTimeMillis())
                    );
                    KinesisFirehose.getInstance(MLkitBarcodeScannerActivity.this).saveKinesisRecords(MLkitBarcodeScannerActivity.this, jObj);
                    } catch (Exception recordException) {
                        Logger2.logDebug("MLkitBarcodeScannerActivity", "event record exception: " + recordException.getMessage());
                    }
                } else {
                    processing = false;
                }
            } catch (Exception e) {
                // Any exception while encoding reports EMPTY_RESPONSE, which finishes
                // the activity.
                scanResults.put("content", "");
                scanResults.put("format", "");
                scanResults.put("defaultBarcodeImage", "");
                notifyResult(ResponseStatusCode.EMPTY_RESPONSE, scanResults);
                processing = false;
            }
        }
    }

    /**
     * Callable from any thread, including the frame processor, because the work is posted with
     * runOnUiThread. SUCCESS passes the given map; every other status passes a new empty map and
     * ignores results. The image-processing listener is preferred, otherwise the SDK listener is
     * cast to ScanBarcodeListener. Afterwards the activity finishes and its requested orientation
     * is reset to portrait.
     */
    public void notifyResult(final ResponseStatusCode status, final HashMap<String, String> results) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (ResponseStatusCode.SUCCESS == status) {
                    if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onScanBarcodeFinished(results, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                    else {
                        ((ScanBarcodeListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onScanBarcodeFinished(results, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                }
                else {
                    if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onScanBarcodeFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                    } else {
                        ((ScanBarcodeListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onScanBarcodeFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                    }
                }
                finish();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });
    }
}
