/*
 * Runs a fingerprint-scanner capture screen. onCreate reads the finger type, quality floor,
 * timeout and minimum image size from the FINGERPRINT_CONFIG bundle, wires up the buttons, and
 * either starts capture on an already connected device or tries to connect one. Capture runs on a
 * single-thread executor calling captureTemplate, while a separate thread advances the progress
 * bar each second until the timeout or until the peripheral class's static captured or cancelled
 * flag is set. The capture button sets captured; the cancel button and the timeout set cancelled
 * and finish with OPERATION_CANCEL. finishWithStatus posts to the UI thread, reports to whichever
 * SDK listener is registered, and finishes the activity.
 */
package com.fenmevia.peripheral.impl.futronic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.client.FingerprintCaptureListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.SettingsPrefs;
import com.fenmevia.config.Constants;
import com.fenmevia.fingerprintcapture.FingerprintDevice;
import com.fenmevia.fingerprintcapture.FingerprintRecord;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.AppitApplication;
import com.fenmevia.imageprocessing.FormData;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.peripheral.PeripheralDevice;
import com.fenmevia.prefs.SecurePrefs;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class FutronicFingerprintPreviewImageActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    /**
     * Seconds elapsed on the progress bar; written by the timeout thread and read by the runnables
     * it posts to the UI thread.
     */
    private int progress = 0;
    private Handler handler = new Handler();
    private Thread scanThread;
    private final String logTag = "Fingerprint Futronic";
    private AppitApplication appContext;
    private Activity activity;
    /**
     * These views are static, so they are shared across instances and reassigned on each onCreate.
     */
    public static ImageView previewImageView;
    public static ImageButton captureButton, cancelButton;
    private FingerprintDevice captureConfig;
    public static TextView ifiqTextView, errorTextView;
    private Bundle configBundle;
    /**
     * These defaults apply when the config bundle lacks a key: NFIQ 3, timeout 50 and minimum
     * image size 20.
     */
    private int minNfiq = 3;
    private int deviceTimeout = 50;
    private int minImageSize = 20;
    private String deviceKey = "";
    private String fingerType = "";
    /**
     * Copied from the IFIQ text view's tag when the capture button is tapped, then stored as
     * Finger_NFIQ.
     */
    private int nfiqScore;


    /**
     * Filled by the capture thread and read on the UI thread by finishWithStatus; on success its
     * entries become the listener's result map.
     */
    private HashMap<String, String> resultData = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.setActivity(this, false);
        setContentView(R.layout.fingerprint_preview_image_activity);
        setTitle(R.string.capture_fingerprint);

        SdkXmlUtils.startTimer();

        // The bundle is required: if the FINGERPRINT_CONFIG extra is missing, the getString call
        // below fails.
        configBundle = getIntent().getBundleExtra("FINGERPRINT_CONFIG");
        fingerType = configBundle.getString("FINGER_TYPE", fingerType);
        minNfiq = configBundle.getInt("FINGERPRINT_NFIQ", minNfiq);
        deviceTimeout = configBundle.getInt("FINGERPRINT_DEVICE_TIMEOUT", deviceTimeout);
        minImageSize = configBundle.getInt("FINGERPRINT_MIN_IMAGESIZE", minImageSize);
        // deviceKey comes from a global constant, not from the bundle.
        deviceKey = Constants.imageFormat;

        activity = this;
        appContext = ((AppitApplication) getApplicationContext());
        // Fixes the device label, timeout, size and quality settings that configureScan and
        // connectDevice read.
        captureConfig = new FingerprintDevice(FingerprintDevice.FUTRONIC_LABEL, deviceTimeout, minImageSize, minNfiq, true, deviceKey);
        SdkConfig.flagAg = true;

        previewImageView = (ImageView) findViewById(R.id.preview_image);
        captureButton = (ImageButton) findViewById(R.id.captureFpBtn);
        cancelButton = (ImageButton) findViewById(R.id.cancleFpBtn);
        ifiqTextView = (TextView) findViewById(R.id.ifiqTv);
        errorTextView = (TextView) findViewById(R.id.errorTv);
        captureButton.setVisibility(View.GONE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FutronicPeripheral.cancelled = false;
                // The IFIQ text view must carry an Integer tag before this tap; the cast unboxes
                // it.
                nfiqScore = (int) ifiqTextView.getTag();
                // Setting captured ends the timeout thread's loop and lets the capture thread
                // accept the template it gets back.
                FutronicPeripheral.captured  = true;
                notifyWebCancel(AppContext.getActivity());

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flags cancellation first, so the timeout thread leaves its loop before the
                // activity finishes.
                stopCapture();
                finishWithStatus(ResponseStatusCode.OPERATION_CANCEL);
            }
        });


        progressBar = findViewById(R.id.progressBar);



        PeripheralDevice device = appContext.getPeripheral();
        // An existing peripheral is reused only if it is ready, connected and of the expected
        // class; otherwise connectDevice initialises one.
        if (device != null  && device.isReady() && device.isConnected() && device instanceof FutronicPeripheral) {
            startCapture(device);
        } else {
            connectDevice();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SdkConfig.flagAg = false;
        // Recycles the preview bitmap so its pixel memory is released when the screen goes away.
        Drawable d = previewImageView.getDrawable();
        if (d instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable)d).getBitmap();
            b.recycle();
        }
    }

    /**
     * Overrides without calling super, so the screen closes only through cancel, timeout or a
     * finished capture.
     */
    public void onBackPressed() {
        //disabled back button
    }

    private void connectDevice() {
        configureScan();
        // Initialises the peripheral by label and serial. Capture starts only if initialisation
        // succeeds, the device is non-null, connected and ready, and checkDeviceReady passes; any
        // other result shows the reconnect dialog.
        boolean deviceInitialized = appContext.initPeripheral(captureConfig.getName(), captureConfig.getSerial());
        PeripheralDevice device = appContext.getPeripheral();
        if (deviceInitialized && device != null && device.isConnected()) {
            // checkDeviceReady blocks this thread until its short probe capture returns.
            if (device.isReady() && checkDeviceReady(device)) {
                Toast.makeText(activity,getResources().getString(R.string.device_connected),Toast.LENGTH_LONG).show();
                startCapture(device);
            } else {
                showReconnectDialog();
            }
        } else {
            showReconnectDialog();
        }
    }

    private void startCapture(PeripheralDevice device) {
        // configureScan runs again here because onCreate can reach startCapture without going
        // through connectDevice.
        configureScan();
        // the timeout thread reads these before the capture thread resets them: a previous capture's must not end it
        FutronicPeripheral.captured = false;
        FutronicPeripheral.cancelled = false;
        // Replaces the sdkCode that configureScan just set with the device's own type.
        Constants.sdkCode = device.getDeviceType();
        // The capture is submitted before the timeout thread starts, and both then run alongside
        // the UI thread.
        readFingerprint(device);
        startTimeoutThread();
    }

    private void configureScan() {
        // Clears the web-cancel flag that notifyWebCancel sets, so an earlier cancel or capture
        // does not carry into this scan.
        SecurePrefs.putBoolean("WebTemp", "WebCancelScan", false, AppContext.getContext());
        SettingsPrefs.setPreferenceValue("deviceType", captureConfig.getName());
        Constants.fallbackValue = captureConfig.getName();
        Constants.debugEnabled = captureConfig.isUsbDevice();
        Constants.sdkCode = captureConfig.getSdkDriver();
        SdkConfig.maxRetries = captureConfig.getFingerprintCount();
        SdkConfig.flagD = true;
        SdkConfig.indexX = 0;
        SdkConfig.indexY = 0;
        // Stores the timeout as text; startTimeoutThread parses it back, using 50 when no value is
        // stored.
        SettingsPrefs.setPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", "" + captureConfig.getTimeout());
        SettingsPrefs.setMinImageSize("" + captureConfig.getImageSize());
    }

    private void startTimeoutThread() {
        // With the default of 50, the bar runs from 0 to 50, one step per second.
        final int timeout = Integer.valueOf(SettingsPrefs.getPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", "50")).intValue();
        progress = 0;
        progressBar.setMax(timeout);
        scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ticks once per second; with a timeout of 50 and neither flag set,
                // progress reaches 50 after about 50 seconds and the loop ends.
                while (progress < timeout && FutronicPeripheral.captured == false && FutronicPeripheral.cancelled == false) {
                    progress += 1;
                    // Progress updates go through the handler, which was created with the activity
                    // on the UI thread, because views may only be touched there.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(progress);
                        }
                    });
                    try {
                        Thread.sleep(1000);   // 1000 millisecond
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Only a true timeout reaches this branch; a loop ended by captured or cancelled
                // leaves progress below the timeout and does nothing further here.
                if (progress >= timeout) {
                    // Timed out: mark the capture as cancelled and close the activity
                    SdkConfig.counterZ = 1;
                    FutronicPeripheral.captured = false;
                    FutronicPeripheral.cancelled = true;
                    finishWithStatus(ResponseStatusCode.OPERATION_CANCEL);
                }
            }
        });
        scanThread.start();
    }

    /**
     * Runs one capture with the device timeout set to 1 to check that the device responds,
     * then restores the previous timeout value.
     */
    public Boolean checkDeviceReady(final PeripheralDevice device) {
        // Stays false unless the probe capture completes with counterZ at 0 or 1.
        final AtomicBoolean supported = new AtomicBoolean();
        ExecutorService checker = Executors.newSingleThreadExecutor();
        Future<Boolean> captureFuture = checker.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return checkReady();
            }

            public Boolean checkReady() {
                String originalTimeout = "";
                try {
                    // A blank stored timeout is first set to 50, so the value restored afterwards
                    // is never blank.
                    if (SdkUtils.isBlank(SettingsPrefs.getPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", ""))) {
                        SettingsPrefs.setPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", "50");
                        originalTimeout = "50";
                    } else {
                        originalTimeout = SettingsPrefs.getPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", "");
                    }
                    // Temporarily lowers the timeout so the probe returns quickly; the restore
                    // below still runs if captureTemplate throws, because the catch does not
                    // return.
                    SettingsPrefs.setPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", "1");
                    if(device != null) {
                        device.captureTemplate();
                        if ((SdkConfig.counterZ == 1) || (SdkConfig.counterZ == 0)) {
                            supported.set(true);
                        }
                    }
                } catch (Exception exc) {

                    Log.e(logTag, String.valueOf(exc.getMessage()));
                }
                SettingsPrefs.setPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", originalTimeout);
                return supported.get();
            }
        });
        // shutdown lets the submitted probe finish before the thread ends. get then blocks the
        // caller until the probe is done, and any execution error or interrupt counts as not
        // ready.
        checker.shutdown();
        try {
            return captureFuture.get();
        } catch (Exception exc) {
            return false;
        }
    }

    /**
     * Captures a fingerprint on a background thread and finishes with success once it was captured
     */
    public void readFingerprint(final PeripheralDevice device) {
        final AtomicBoolean supported = new AtomicBoolean();
        ExecutorService recorder = Executors.newSingleThreadExecutor();
        recorder.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return captureAndStore();
            }

            public Boolean captureAndStore() {
                // Blocks until the peripheral returns. The template is kept only if it is
                // non-blank and the capture button has set captured; otherwise nothing is
                // reported, and the timeout or cancel path ends the screen.
                String template = device.captureTemplate();
                SecurePrefs.resetWebTimer();
                if (!SdkUtils.isBlank(template) && FutronicPeripheral.captured) {
                    resultData.put("Fingerprint", template);
                    resultData.put("FingerType", fingerType);
                    resultData.put("Finger_NFIQ", "" + nfiqScore);
                    resultData.put("Device_Model", device.getDeviceModel());
                    resultData.put("Device_Serial", device.getDeviceSerial());
                    resultData.put("Fingerprint_Format", captureConfig.getSdkDriver());
                    finishWithStatus(ResponseStatusCode.SUCCESS);
                }
                return supported.get();
            }
        });
        // The executor ends after this one capture, and no Future is kept, so readFingerprint
        // returns at once.
        recorder.shutdown();
    }

    private void showReconnectDialog() {
        // Ask the user to reconnect the device or cancel
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed by touch or back. Continue runs connectDevice again,
        // which can show this dialog once more, and Cancel goes through the cancel button's
        // handler.
        dialogBuilder
                .setTitle(getResources().getString(R.string.reconnect))
                .setMessage(getResources().getString(R.string.connect_device_message))
                .setCancelable(false).setPositiveButton(getResources().getString(R.string.continue_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                connectDevice();
            }
        }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelButton.performClick();
            }
        }).create().show();
    }

    /**
     * Sets the same preference flag that configureScan clears; both the capture button and
     * stopCapture set it.
     */
    public void notifyWebCancel(Context context) {
        SecurePrefs.putBoolean("WebTemp", "WebCancelScan", true, context);
    }

    public void retryCapture() {
        // stopCapture sets cancelled first, so after the interrupt cuts the one-second sleep the
        // loop condition fails and join returns promptly.
        stopCapture();
        if (scanThread != null) {
            scanThread.interrupt();
            try {
                scanThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        connectDevice();
    }

    private void stopCapture() {
        FutronicPeripheral.cancelled = true;
        FutronicPeripheral.captured = false;
        notifyWebCancel(AppContext.getActivity());
        SdkConfig.counterZ = 12;
    }

    public void finishWithStatus(final ResponseStatusCode status) {
        // Listener calls and FormData changes run on the UI thread, because this method is called
        // from the capture and timeout threads as well as from button handlers.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ResponseStatusCode.SUCCESS == status) {
                    FingerprintRecord fpRecord = new FingerprintRecord(resultData.get("Fingerprint"), resultData.get("FingerType"), resultData.get("Finger_NFIQ"), resultData.get("Device_Model"), resultData.get("Device_Serial"), resultData.get("Fingerprint_Format"));
                    // Adds the record under the finger type and returns a count, used both as
                    // Fingerprint_Count and in the event label; e.g. a count of 2 gives
                    // 'Finger(2)'.
                    int fingerCount = FormData.addFingerprintTemplate(fingerType, fpRecord);
                    resultData.put("Fingerprint_Count", fingerCount +"");
                    JSONObject eventRecordFinger = KinesisFirehose.getEventRecordJson("", "Fingerprint Capture_Futronic", "Fingerprint Capture_Futronic", "Finger(" + fingerCount + ")", "click", String.valueOf(SdkXmlUtils.getElapsedMillis()), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
                    KinesisFirehose kinesisFirehose = KinesisFirehose.getInstance(FutronicFingerprintPreviewImageActivity.this);
                    kinesisFirehose.saveKinesisRecords(FutronicFingerprintPreviewImageActivity.this, eventRecordFinger);
                    // The image-processing listener is preferred when one is registered; otherwise
                    // the general SDK listener is cast to FingerprintCaptureListener, so it must
                    // implement that interface.
                    if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFingerprintCaptureFinished(resultData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    } else {
                        FingerprintCaptureListener listener = (FingerprintCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                        listener.onFingerprintCaptureFinished(resultData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                } else {
                    if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                        // A failure reports an empty map with the given status, not whatever
                        // resultData holds.
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFingerprintCaptureFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                    } else {
                        FingerprintCaptureListener listener = (FingerprintCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                        listener.onFingerprintCaptureFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                    }
                }
            }
        });
        // finish is requested on the calling thread right after posting, so the listener may be
        // called after the activity has begun finishing.
        finish();
    }
}
