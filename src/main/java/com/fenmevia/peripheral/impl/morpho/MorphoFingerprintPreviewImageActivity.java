/*
 * Screen that runs one Morpho fingerprint capture from a config bundle in the intent and reports
 * the outcome to the SDK listener. onCreate stores the settings, then reuses a ready
 * MorphoPeripheral or connects a new one, and startCapture starts two background threads. One runs
 * the blocking captureTemplate and the other counts down the timeout. They and the buttons
 * coordinate only through the static MorphoPeripheral.capturing and cancelled flags: the capture
 * button sets capturing, while cancel and timeout set cancelled. The static view fields let
 * MorphoPeripheral update the preview and show the capture button from its own loop.
 */
package com.fenmevia.peripheral.impl.morpho;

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
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MorphoFingerprintPreviewImageActivity extends AppCompatActivity {

	/**
	 * Static so MorphoPeripheral can reach the views; they refer to whichever instance of this
	 * screen ran onCreate last.
	 */
	public static ImageView previewImage;
	public static ImageButton captureButton, cancelButton;
	public static TextView ifiqText, errorText;
	private ProgressBar progressBar;
	/**
	 * Seconds counted by the timeout thread; the runnables posted to the UI thread read it when
	 * they run.
	 */
	private int progress = 0; 
	private Handler handler = new Handler();
	private Thread scanThread;
	private final String deviceName = "Fingerprint Morpho";
	private AppitApplication app;
	private Activity activity;
	/**
	 * Filled by the capture thread and read by finishCapture on the UI thread.
	 */
	private HashMap<String, String> fingerprintData;
	private int nfiqThreshold=3;
	private int nfiqScore;
	private int deviceTimeout = 50;
	private int minImageSize = 20;
	private String deviceType = "";
	private String fingerType = "";
	private FingerprintDevice captureSettings;
	private Bundle configBundle;
	
	
	public MorphoFingerprintPreviewImageActivity() {
		fingerprintData = new HashMap<String, String>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.setActivity(this,false);
		setContentView(R.layout.fingerprint_preview_image_activity);
		setTitle(R.string.capture_fingerprint);
		SdkXmlUtils.startTimer();
		
		// The intent must carry this bundle; without it configBundle is null and the next line
		// throws.
		configBundle = getIntent().getBundleExtra("FINGERPRINT_CONFIG");
		
		fingerType = configBundle.getString("FINGER_TYPE",fingerType);
		nfiqThreshold = configBundle.getInt("FINGERPRINT_NFIQ",nfiqThreshold); 
		deviceTimeout = configBundle.getInt("FINGERPRINT_DEVICE_TIMEOUT",deviceTimeout);
		minImageSize = configBundle.getInt("FINGERPRINT_MIN_IMAGESIZE",minImageSize);
		deviceType = Constants.imageFormat;
		
		activity = this;
		
		app = (AppitApplication) getApplicationContext();
		
		captureSettings = new FingerprintDevice(FingerprintDevice.MORPHO_LABEL, deviceTimeout, minImageSize, nfiqThreshold, true, deviceType);
		
		SdkConfig.flagAg = true;
		
		previewImage = (ImageView) findViewById(R.id.preview_image);
		captureButton = (ImageButton) findViewById(R.id.captureFpBtn);
		cancelButton = (ImageButton) findViewById(R.id.cancleFpBtn);
		ifiqText = (TextView) findViewById(R.id.ifiqTv);
		errorText = (TextView) findViewById(R.id.errorTv);
		// Stays hidden until MorphoPeripheral has shown a preview whose NFIQ value passes its
		// check.
		captureButton.setVisibility(View.GONE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is set by MorphoPeripheral.showPreview in the same UI step that makes
				// the button visible, so it holds an Integer by the time a click is possible.
				nfiqScore = (Integer) ifiqText.getTag();
				// Setting capturing ends both the preview loop in captureTemplate and the timeout
				// loop; the capture thread then sees capturing still true and reports success.
				MorphoPeripheral.capturing = true;
				MorphoPeripheral.cancelled = false;
				sendCancelScanLog(AppContext.getActivity());
			}
		});
		

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				cancelCapture();
				finishCapture(ResponseStatusCode.OPERATION_CANCEL);
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// A non-numeric stored value makes Integer.valueOf throw here.
		int timeout = Integer.valueOf(SettingsPrefs.getPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", "50"));
		progressBar.setMax(timeout);
		
		PeripheralDevice peripheral = app.getPeripheral();
		// isReady opens and closes the scanner once, so this check also refreshes the serial and
		// device indexes.
		if(peripheral != null && peripheral.isReady() && peripheral instanceof MorphoPeripheral){
			//do not connect, already connected, use this instance
			startCapture(peripheral);
		}else{
			connectDevice();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SdkConfig.flagAg = false;
		// The preview bitmap is recycled here, once the screen is being destroyed.
		Drawable d = previewImage.getDrawable();
        if (d instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable)d).getBitmap();
            b.recycle();
        }
	}
	
	/**
	 * The back key is ignored, so the screen closes only through cancel, success or timeout.
	 */
	@Override
	public void onBackPressed() {
		//do nothing
	}
	
	private void connectDevice(){
		applyCaptureSettings();
		//scanner is not connected, connect and prepare to capture
		boolean ok = app.initPeripheral(captureSettings.getName(), captureSettings.getSerial());
		PeripheralDevice peripheral = app.getPeripheral();
		// On failure the dialog either retries this method or cancels through the cancel button.
		if(ok && peripheral != null && peripheral.isReady()){
			Toast.makeText(activity, getResources().getString(R.string.device_connected), Toast.LENGTH_LONG).show();
			startCapture(peripheral);
		}else{
			showReconnectDialog();
		}
	}
	
	private void startCapture(PeripheralDevice peripheral){
		applyCaptureSettings();
		// the timeout thread reads these before the capture thread resets them: a previous capture's must not end it
		MorphoPeripheral.capturing = false;
		MorphoPeripheral.cancelled = false;
		
		// Replaces the driver value just written by applyCaptureSettings with the peripheral's own
		// type.
		Constants.sdkCode = peripheral.getDeviceType();
		
		// Returns at once because the blocking capture runs on an executor thread, so the timeout
		// thread starts right after.
		this.readFingerprint(peripheral);
		startTimeoutThread();
	}
	
	/**
	 * Copies the capture settings into shared prefs and static fields that captureTemplate and
	 * startTimeoutThread read later, and clears the WebCancelScan flag set by earlier captures.
	 */
	private void applyCaptureSettings(){
		SecurePrefs.putBoolean("WebTemp", "WebCancelScan", false, AppContext.getContext());
		SettingsPrefs.setPreferenceValue("deviceType", captureSettings.getName());
		Constants.fallbackValue = captureSettings.getName();
		Constants.debugEnabled = captureSettings.isUsbDevice();
		Constants.sdkCode = captureSettings.getSdkDriver();
		
		SdkConfig.maxRetries = captureSettings.getFingerprintCount();
		SdkConfig.flagD = true;
		SdkConfig.indexX = 0;
		SdkConfig.indexY = 0;
		// With the default timeout of 50 this stores "50", which is at least 20 and so selects the
		// looping capture mode in MorphoPeripheral.captureTemplate.
		SettingsPrefs.setPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", ""+captureSettings.getTimeout());
		SettingsPrefs.setMinImageSize(""+captureSettings.getImageSize());
	}
	
	private void startTimeoutThread(){
		final int timeout = Integer.valueOf(SettingsPrefs.getPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", "50"));
		progress = 0;
		progressBar.setMax(timeout);
		scanThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Each pass waits about one second. With a timeout of 50, progress reaches 50
				// after 50 passes unless either flag is set first.
				while (progress < timeout) {
					if (MorphoPeripheral.capturing || MorphoPeripheral.cancelled) {
						break;
					}
					progress = progress + 1;
					handler.post(new Runnable() {
						public void run() {
							progressBar.setProgress(progress);
						}
					});
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// An interrupt is only logged, and the loop keeps counting.
						e.printStackTrace();
					}
				}
				// An early exit because of the flags leaves progress below the timeout, so only a
				// real timeout reaches this block.
				if(progress >= timeout){
					SdkConfig.counterZ = 1;
					MorphoPeripheral.capturing = false;
					// Setting cancelled stops the capture loop in MorphoPeripheral, which then
					// finds capturing false and reports nothing itself.
					MorphoPeripheral.cancelled = true;
					finishCapture(ResponseStatusCode.OPERATION_CANCEL);
				}
			}
		});
		scanThread.start();
	}

	public void readFingerprint(final PeripheralDevice peripheral) {
		AtomicBoolean result = new AtomicBoolean();
		// Each call gets its own single-thread executor; shutdown lets the submitted task finish
		// and then lets the thread end.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		final PeripheralDevice pd = peripheral;
		executor.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				
				// Blocks until the capture loop ends through the capture button, cancel, timeout
				// or a single capture.
				String isoTemplate = pd.captureTemplate();
				SecurePrefs.getMinImageSize();
				
				// Success needs both a non-blank template and the capturing flag; after cancel or
				// timeout, capturing is false and those paths report the result themselves.
				if (!SdkUtils.isBlank(isoTemplate) && MorphoPeripheral.capturing) {
					
					fingerprintData.put("Fingerprint", isoTemplate);
					fingerprintData.put("FingerType", fingerType);
					fingerprintData.put("Finger_NFIQ", nfiqScore+"");
					fingerprintData.put("Device_Model", pd.getDeviceModel());
					fingerprintData.put("Device_Serial", pd.getDeviceSerial());
					fingerprintData.put("Fingerprint_Format", captureSettings.getSdkDriver());
					finishCapture(ResponseStatusCode.SUCCESS);
				}
				return result.get();
			}
		});
		executor.shutdown();
	}
	
	private void showReconnectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.reconnect))
		.setMessage(getResources().getString(R.string.connect_device_message))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.continue_title),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						connectDevice();
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						cancelButton.performClick();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void sendCancelScanLog(Context context) {
        SecurePrefs.putBoolean("WebTemp", "WebCancelScan", true, context);
    }

    public void cancelCapture() {
    	// Both flags are set so that the preview loop and the timeout loop end on their next
    	// check.
    	MorphoPeripheral.cancelled = true;
    	MorphoPeripheral.capturing = false;
    	sendCancelScanLog(AppContext.getActivity());
    	SdkConfig.counterZ = 12;
    }

	/**
	 * Can be called from the capture thread, the timeout thread or the UI thread. The listener
	 * callback is posted to the UI thread, and finish() is called right after posting, before that
	 * runnable runs.
	 */
	public void finishCapture(final ResponseStatusCode status) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if(ResponseStatusCode.SUCCESS == status){
					
					FingerprintRecord fr = new FingerprintRecord(
							fingerprintData.get("Fingerprint"), 
							fingerprintData.get("FingerType"), 
							fingerprintData.get("Finger_NFIQ"), 
							fingerprintData.get("Device_Model"), 
							fingerprintData.get("Device_Serial"), 
							fingerprintData.get("Fingerprint_Format"));
					// The count returned for this finger type is added to the map the listener
					// receives and used in the event label, for example "Finger(2)".
					int count = FormData.addFingerprintTemplate(fingerType, fr);
					fingerprintData.put("Fingerprint_Count", count+"");
					//kinesis
					JSONObject json = KinesisFirehose.getEventRecordJson("", "Fingerprint Capture_Morpho", "Fingerprint Capture_Morpho", "Finger("+count+")", "click", String.valueOf(SdkXmlUtils.getElapsedMillis()), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
	        		KinesisFirehose.getInstance(MorphoFingerprintPreviewImageActivity.this).saveKinesisRecords(MorphoFingerprintPreviewImageActivity.this, json);
					// The image-processing listener is used when it is set; otherwise the general
					// SDK listener is cast to FingerprintCaptureListener.
					if(null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()){
						ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFingerprintCaptureFinished(fingerprintData,ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
					}else{
						((FingerprintCaptureListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintCaptureFinished(fingerprintData,ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
					}
				}else{
					if(null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()){
						// Non-success results send an empty map, so the listener sees only the
						// status.
						ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFingerprintCaptureFinished(new HashMap<String, String>(),ResponseStatusCode.getResponse(status));
					}else{
						((FingerprintCaptureListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintCaptureFinished(new HashMap<String, String>(),ResponseStatusCode.getResponse(status));
					}
				}
			}
		});
		finish();
	}
}
