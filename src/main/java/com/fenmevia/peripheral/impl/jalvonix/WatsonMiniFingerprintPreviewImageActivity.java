/*
 * Runs one fingerprint capture on a Watson Mini reader and returns the outcome to the SDK's
 * listener. onCreate reads limits from the FINGERPRINT_CONFIG bundle and builds the device
 * settings. It then either starts capture on a ready peripheral or tries to connect, and offers a
 * reconnect dialog if that fails. A capture runs a blocking read on a single-thread executor
 * beside a once-per-second progress thread, and the two coordinate through the static scanActive
 * and scanCancelled flags on WatsonMiniFingerprintScanner. The accepted read, timeout or cancel
 * each calls deliverResult, which posts the listener callback to the UI thread and finishes the
 * activity.
 */
package com.fenmevia.peripheral.impl.jalvonix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.config.Constants;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SettingsPrefs;
import com.fenmevia.fingerprintcapture.FingerprintDevice;
import com.fenmevia.fingerprintcapture.FingerprintRecord;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.AppitApplication;
import com.fenmevia.imageprocessing.FormData;
import com.fenmevia.peripheral.PeripheralDevice;
import com.fenmevia.prefs.SecurePrefs;
import com.fenmevia.client.FingerprintCaptureListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.imageprocessing.R;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The WatsonMiniFingerprintPreviewImageActivity is used to provide the feature of fingerprint capture
 * for Integrated Biometrics Watson Mini Fingerprint scanner.
 */
public class WatsonMiniFingerprintPreviewImageActivity extends AppCompatActivity {
    /**
     * Static, so each onCreate replaces them; the tag on ifiqTextView is read as the NFIQ score
     * when Capture is pressed, and onDestroy recycles the bitmap shown in previewImage.
     */
    public static ImageView previewImage;
    public static TextView ifiqTextView, errorTextView;
    public static ImageButton captureFpButton, cancelFpButton;
    private ProgressBar progressBar;
    private int progress = 0;
    private Handler handler = new Handler();
    private Thread progressThread;
    private final String label = "Fingerprint Watson";
    private FingerprintDevice captureConfig;
    private AppitApplication app;
    private Activity activity;
    private Bundle configBundle;
    /**
     * These defaults are kept when the FINGERPRINT_CONFIG bundle lacks the matching key.
     */
    private int nfiqThreshold = 3;
    private int deviceTimeout = 50;
    private int minImageSize = 20;
    private String deviceLabel = "";
    private String fingerType = "";
    private int nfiqScore;
    /**
     * Filled by the background read in readFingerprint and read on the UI thread by deliverResult;
     * on success this same map is handed to the listener.
     */
    private HashMap<String, String> fingerprintData = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppContext.setActivity(this, false);
        setContentView(R.layout.fingerprint_preview_image_activity);

        this.setTitle(R.string.capture_fingerprint);
        // Starts the clock whose elapsed millis go into the analytics record sent on success.
        SdkXmlUtils.startTimer();

        // Get properties of the fingerprint device
        this.configBundle = getIntent().getBundleExtra("FINGERPRINT_CONFIG");
        this.fingerType = configBundle.getString("FINGER_TYPE", this.fingerType);
        this.nfiqThreshold = configBundle.getInt("FINGERPRINT_NFIQ", this.nfiqThreshold);
        this.deviceTimeout = configBundle.getInt("FINGERPRINT_DEVICE_TIMEOUT", this.deviceTimeout);
        this.minImageSize = configBundle.getInt("FINGERPRINT_MIN_IMAGESIZE", this.minImageSize);
        this.deviceLabel = Constants.imageFormat;
        this.activity = this;
        this.app = (AppitApplication) getApplicationContext();

        // Initialize the fingerprint reader properties
        this.captureConfig = new FingerprintDevice(FingerprintDevice.IB_WATSON_LABEL, this.deviceTimeout, this.minImageSize, this.nfiqThreshold, true, this.deviceLabel);
        // Set for the activity's lifetime; onDestroy clears it.
        SdkConfig.flagAg = true;

        previewImage = (ImageView) findViewById(R.id.preview_image);
        captureFpButton = (ImageButton) findViewById(R.id.captureFpBtn);
        cancelFpButton = (ImageButton) findViewById(R.id.cancleFpBtn);
        ifiqTextView = (TextView) findViewById(R.id.ifiqTv);
        errorTextView = (TextView) findViewById(R.id.errorTv);
        captureFpButton.setVisibility(View.GONE);
        captureFpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /**onClick event to Capture the fingerprint image.*/
                nfiqScore = (int) ifiqTextView.getTag();
                // Setting scanActive before stopping the device marks the stop as an accept:
                // readScan keeps a non-empty template only while scanActive is true, and the
                // progress loop ends on it without timing out.
                WatsonMiniFingerprintScanner.scanActive = true;
                WatsonMiniFingerprintScanner.scanCancelled = false;
                cancelScan(AppContext.getActivity());
            }
        });

        cancelFpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /**onClick event to Cancel the fingerprint capture activity, if fingerprint reader is
                 * not connected or in case user intend to cancel the capture process*/
                abortCapture();
                // abortCapture stops the device and flags the scan cancelled before
                // OPERATION_CANCEL is reported and the activity finishes.
                deliverResult(ResponseStatusCode.OPERATION_CANCEL);
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Reads the stored timeout, or 50 if none is stored; startProgressTimer reads it again
        // after the settings for this capture have been written.
        int timeout = Integer.valueOf(SettingsPrefs.getPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", "50"));
        progressBar.setMax(timeout);

        /** Check the connection with the fingerprint reader*/
        PeripheralDevice peripheral = app.getPeripheral();
        // An existing peripheral is reused only when it is ready and is a Watson Mini scanner;
        // otherwise a new one is set up.
        if (peripheral != null && peripheral.isReady() && peripheral instanceof WatsonMiniFingerprintScanner) {
            beginCapture(peripheral);
        } else {
            ensureDeviceConnected();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        /**Release the preview bitmap when the activity is getting destroyed.*/
        SdkConfig.flagAg = false;
        // previewImage is static, so this recycles whatever bitmap it holds at destroy time.
        Drawable drawable = previewImage.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null)
                bitmap.recycle();
        }
    }

    /**
     * Back is ignored, so the activity ends only through Cancel, a delivered result or the
     * timeout.
     */
    public void onBackPressed() {

    }

    /**
     * This method check if the fingerprint reader is connected.
     */
    private void ensureDeviceConnected() {
        // Settings are applied before asking the application to initialise the peripheral by name
        // and serial; on failure the reconnect dialog's Continue calls this method again, so it
        // repeats until a device is ready or the user cancels.
        applyCaptureSettings();
        boolean initSuccess = app.initPeripheral(captureConfig.getName(), captureConfig.getSerial());

        PeripheralDevice peripheral = app.getPeripheral();
        if (initSuccess && peripheral != null && peripheral.isReady()) {
            Toast.makeText(activity, getResources().getString(R.string.device_connected), Toast.LENGTH_LONG).show();
            beginCapture(peripheral);
            return;
        }

        showReconnectDialog();
    }

    /**
     * This method starts the fingerprint capturing process.
     *
     * @param peripheral
     */
    private void beginCapture(PeripheralDevice peripheral) {
        applyCaptureSettings();
        // the progress timer reads these before the capture thread resets them: a previous capture's must not end it
        WatsonMiniFingerprintScanner.scanActive = false;
        WatsonMiniFingerprintScanner.scanCancelled = false;
        // applyCaptureSettings has just set sdkCode to the driver name; getDeviceType on the
        // Watson Mini returns that same value, and returns "JPEG" only if it is null.
        Constants.sdkCode = peripheral.getDeviceType();
        /**
         * Calls the ReadFingerPrint method to detect fingerprint image on the fingerprint reader.
         * */
        readFingerprint(peripheral);
        // readFingerprint returns at once because the read runs on its own thread, so the timer
        // starts alongside the capture.
        startProgressTimer();
    }

    /**
     * Writes the shared settings the capture path depends on: the timeout string that
     * startProgressTimer parses, the fallbackValue that cancelScan compares, maxRetries that
     * captureTemplate compares the NFIQ score against, and a false WebCancelScan that cancelScan
     * later sets true.
     */
    private void applyCaptureSettings() {
        /** Initialize SecurePrefs value*/
        SecurePrefs.putBoolean("WebTemp", "WebCancelScan", Boolean.valueOf(false), AppContext.getContext());
        SettingsPrefs.setPreferenceValue("deviceType", captureConfig.getName());
        Constants.fallbackValue = captureConfig.getName();
        Constants.debugEnabled = captureConfig.isUsbDevice();
        Constants.sdkCode = captureConfig.getSdkDriver();
        SdkConfig.maxRetries = captureConfig.getFingerprintCount();
        SdkConfig.flagD = true;
        SdkConfig.indexX = 0;
        SdkConfig.indexY = 0;
        SettingsPrefs.setPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", ""+captureConfig.getTimeout());
        SettingsPrefs.setMinImageSize(""+captureConfig.getImageSize());
    }

    private void startProgressTimer() {
        /**start the progress bar*/
        final int timeout = Integer.valueOf(SettingsPrefs.getPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", "50"));
        // timeout equals captureConfig.getTimeout() as written by applyCaptureSettings; with one
        // step per second, the default of 50 gives about 50 seconds before timeout.
        progress = 0;
        progressBar.setMax(timeout);

        progressThread = new Thread(new Runnable() {
            public void run() {
                // Ends on timeout, on an accepted scan or on cancel; progress is a field, so each
                // posted update shows whatever value it holds when it runs on the UI thread.
                while (progress < timeout && !WatsonMiniFingerprintScanner.scanActive && !WatsonMiniFingerprintScanner.scanCancelled) {
                    progress += 1;
                    // Update the progress bar
                    handler.post(new Runnable() {
                        public void run() {
                            progressBar.setProgress(progress);
                        }
                    });
                    // An interrupt from restartCapture only cuts the sleep short; the loop still
                    // exits because abortCapture has already set scanCancelled.
                    try {
                        // Sleep for one second per progress step
                        Thread.sleep(1 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                /**stop the progress bar and call cancel scan*/
                if (progress >= timeout) {
                    // Only the timeout path reports from here; an accept or cancel leaves progress
                    // below timeout and lets its own path report.
                    SdkConfig.counterZ = 1;
                    WatsonMiniFingerprintScanner.scanActive = false;
                    WatsonMiniFingerprintScanner.scanCancelled = true;
                    deliverResult(ResponseStatusCode.OPERATION_CANCEL);
                }
            }
        });
        progressThread.start();
    }

    /**
     * This method is used to read the fingerprint image
     * from Watson Mini Fingerprint Scanner
     * @param device
     */
    public void readFingerprint(final PeripheralDevice device) {
        java.util.concurrent.atomic.AtomicBoolean flag = new java.util.concurrent.atomic.AtomicBoolean();
        // A single-thread executor runs the blocking read; calling shutdown right after submit
        // still lets the submitted task finish, then ends the thread.
        java.util.concurrent.ExecutorService exec = java.util.concurrent.Executors.newSingleThreadExecutor();
        exec.submit(new java.util.concurrent.Callable() {
            public Boolean readScan() {
                // Blocks until the scanner returns; captureTemplate clears both flags at its
                // start, so only a Capture press during the read leaves scanActive true.
                String fingerprint = device.captureTemplate();
                SecurePrefs.resetWebTimer();
                // A blank template, or a scan ended by cancel or timeout, reports nothing here;
                // those paths deliver their own status.
                if (!SdkUtils.isBlank(fingerprint) && WatsonMiniFingerprintScanner.scanActive) {
                    fingerprintData.put("Fingerprint", fingerprint);
                    fingerprintData.put("FingerType", fingerType);
                    // nfiqScore was taken from the tag on ifiqTextView when Capture was pressed.
                    fingerprintData.put("Finger_NFIQ", Integer.toString(nfiqScore));
                    fingerprintData.put("Device_Model", device.getDeviceModel());
                    fingerprintData.put("Device_Serial", device.getDeviceSerial());
                    fingerprintData.put("Fingerprint_Format", captureConfig.getSdkDriver());
                    // Called from the executor thread; deliverResult moves the callback onto the
                    // UI thread.
                    deliverResult(ResponseStatusCode.SUCCESS);
                }
                return flag.get();
            }

            @Override
            public Object call() throws Exception {
                return this.readScan();
            }
        });
        exec.shutdown();
    }

    private void showReconnectDialog() {
        // Not cancelable: Continue retries ensureDeviceConnected, and Cancel reuses the Cancel
        // button's handler to abort and report OPERATION_CANCEL.
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.reconnect))
                .setMessage(getResources().getString(R.string.connect_device_message)).setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.continue_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ensureDeviceConnected();
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                cancelFpButton.performClick();
            }
        }).create().show();
    }


    /**
     * Marks the scan as cancelled and stops the capture on the connected Watson Mini device,
     * connecting to it first if needed.
     */
    public void cancelScan(Context context) {
        // Marks the cancel in WebTemp, and creates the peripheral if none exists so there is a
        // device to stop.
        SecurePrefs.putBoolean("WebTemp", "WebCancelScan", Boolean.valueOf(true), context);
        PeripheralDevice peripheral = app.getPeripheral();
        if (peripheral == null) {
            app.initPeripheral(captureConfig.getName(), captureConfig.getSerial());
            peripheral = app.getPeripheral();
        }
        // fallbackValue comes from captureConfig.getName() in applyCaptureSettings, and only this
        // exact name triggers the stop; on the Watson Mini, getErrorMessage stops capture and
        // returns null, which is ignored.
        if (peripheral != null && Constants.fallbackValue.equals("IB Watson Mini")) {
            peripheral.getErrorMessage();
        }
    }

    public void restartCapture() {
        // Aborts the current scan, waits for the progress thread to exit, then reconnects and
        // starts a new capture.
        abortCapture();
        if (progressThread != null) {
            progressThread.interrupt();
            try {
                progressThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        ensureDeviceConnected();
    }

    private void abortCapture() {
        //let our device sdk know that it is supposed to stop the process
        WatsonMiniFingerprintScanner.scanCancelled = true;
        // Both flags are set before the device is stopped, so the read thread and the progress
        // loop see a cancel when the capture returns.
        WatsonMiniFingerprintScanner.scanActive = false;

        cancelScan(AppContext.getActivity());

        // 12 is the same value captureTemplate assigns when a read is rejected.
        SdkConfig.counterZ = 12;

        if (app.getPeripheral() != null) { //stop the device if it was capturing
            app.getPeripheral().getErrorMessage();
        }
    }

    public void deliverResult(final ResponseStatusCode status) {
        // The read thread, the timer thread or the UI handlers may call this; the listener always
        // runs on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ResponseStatusCode.SUCCESS == status) {
                    FingerprintRecord fingerprintRecord = new FingerprintRecord(fingerprintData.get("Fingerprint"),
                            fingerprintData.get("FingerType"), fingerprintData.get("Finger_NFIQ"),
                            fingerprintData.get("Device_Model"), fingerprintData.get("Device_Serial"),
                            fingerprintData.get("Fingerprint_Format"));
                    // The count returned by FormData is added to the map as Fingerprint_Count and
                    // also labels the analytics event, for example Finger(2).
                    int fingerCount = FormData.addFingerprintTemplate(fingerType, fingerprintRecord);
                    fingerprintData.put("Fingerprint_Count", "" + fingerCount);

                    JSONObject jsonObject = KinesisFirehose.getEventRecordJson("", "Fingerprint Capture_WatsonMini", "Fingerprint Capture_WatsonMini", "Finger(" + fingerCount + ")",
                            "click", String.valueOf(SdkXmlUtils.getElapsedMillis()), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
                    // Records the capture together with the time elapsed since startTimer was
                    // called in onCreate.
                    KinesisFirehose.getInstance(WatsonMiniFingerprintPreviewImageActivity.this).saveKinesisRecords(WatsonMiniFingerprintPreviewImageActivity.this, jsonObject);

                    // The image-processing listener is preferred; otherwise the SDK response
                    // listener is cast to FingerprintCaptureListener.
                    if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFingerprintCaptureFinished(fingerprintData,
                                ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    } else {
                        ((FingerprintCaptureListener) (ImageProcessingSDK.getInstance().getSDKResponseListener())).onFingerprintCaptureFinished(fingerprintData,
                                ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                } else {
                    if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                        // Any status other than success sends an empty map along with that status.
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFingerprintCaptureFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                    } else {
                        ((FingerprintCaptureListener) (ImageProcessingSDK.getInstance().getSDKResponseListener())).onFingerprintCaptureFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                    }
                }
            }
        });
        // Runs on the caller's thread right after posting, so finishing does not wait for the
        // listener callback to run.
        finish();
    }
}
