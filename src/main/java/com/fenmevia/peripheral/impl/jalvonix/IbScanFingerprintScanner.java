/*
 * Drives an IBScan USB fingerprint reader. It asks for USB permission, opens the first device and
 * runs one flat single-finger capture at 500 ppi, returning the image as a Base64 string in WSQ or
 * JPEG form. captureFingerprint starts the capture, registers this object as the device listener,
 * then polls every 100 ms until WatsonMiniFingerprintScanner.scanActive is set or the timeout
 * passes. Preview frames reach deviceImagePreviewAvailable, which scores each one with NFIQ and
 * stores the chosen bitmap and raw ImageData in fields that are read after the wait. The static
 * scan flags and the static widgets of WatsonMiniFingerprintPreviewImageActivity are shared
 * between the capture thread and the UI thread.
 */
package com.fenmevia.peripheral.impl.jalvonix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.fenmevia.prefs.SecurePrefs;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SettingsPrefs;
import com.fenmevia.config.Constants;
import com.fenmevia.helpers.ImageUtils;
import com.fenmevia.imageprocessing.R;
import com.jalvonix.ibscanultimate.IBScan;
import com.jalvonix.ibscanultimate.IBScanDevice;
import com.jalvonix.ibscanultimate.IBScanDeviceListener;
import com.jalvonix.ibscanultimate.IBScanException;
import com.jalvonix.ibscanultimate.IBScanListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressLint("NewApi")
public class IbScanFingerprintScanner implements IBScanDeviceListener, IBScanListener {	
	private Context context;	
	private IBScan ibScan;
	private IBScanDevice scanDevice;
	private Bitmap bitmap = null;
	private IBScanDevice.ImageData imageData = null;
	
	/**
	 * Score of the most recent preview frame. It is 0 when no score could be computed, because
	 * calculateNfiqScore returns 0 on a device exception.
	 */
	public static int nfiqScore = 0;
	/**
	 * Score of the frame currently kept and displayed. It stays -1 until a frame is accepted in
	 * preview mode.
	 */
	public static int shownNfiqScore = -1;
	
	public IbScanFingerprintScanner(Context context) {
		this.ibScan = IBScan.getInstance(context);
		ibScan.setScanListener(this);		
		this.context = context;
	}
	
	private enum ScanState {
		NO_SCANNER_ATTACHED, SCANNER_ATTACHED, REFRESH, INITIALIZING, INITIALIZED, CLOSING, STARTING_CAPTURE, CAPTURING, STOPPING_CAPTURE, IMAGE_CAPTURED, COMMUNICATION_BREAK
	}
	
	/**
	 * Holds the current stage name. The methods only write it; none of them branch on its value.
	 */
	private class ScanStateHolder {
		public ScanStateHolder() {
			state = ScanState.NO_SCANNER_ATTACHED;
		}
		public ScanState state;		
	}
	
	/**
	 * Played when the device reports that acquisition has completed.
	 */
	private ToneGenerator captureHandler = new ToneGenerator();
	
	private ScanStateHolder stateHolder = new ScanStateHolder();
	
	private void resetToNoScanner() {
		stateHolder.state = ScanState.NO_SCANNER_ATTACHED;
	}
	
	/**
	 * Both arguments are ignored; only the stage changes.
	 */
	private void onScannerAttached(String deviceString, final int nbDevices)
	{
		stateHolder.state = ScanState.SCANNER_ATTACHED;
		
	}
	
	/**
	 * Permission requests are asynchronous, so a scanner that lacks permission here is reported
	 * later through scanDevicePermissionGranted. Only device index 0 is ever described. Any error,
	 * or a count of zero, falls back to NO_SCANNER_ATTACHED.
	 */
	private void refreshScanners() {
		int nbDevicesFound = 0;

		Log.d("", ":::handleTransitionToRefresh");
		stateHolder.state = ScanState.REFRESH;

        UsbManager mUsbManager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);		

		// Ask for USB permission on every attached scanner that does not have it yet
		for (UsbDevice usbDevice : mUsbManager.getDeviceList().values()) {
            if( IBScan.isScanDevice(usbDevice) ){
                if( mUsbManager.hasPermission(usbDevice) == false ) {
                    ibScan.requestPermission(usbDevice.getDeviceId());
                }
            }
		}		

		try {
			nbDevicesFound = ibScan.getDeviceCount();
			if (nbDevicesFound > 0) {
				final IBScan.DeviceDesc deviceDesc;
				try {
					deviceDesc = ibScan.getDeviceDescription(0);
					onScannerAttached(deviceDesc.productName + " - " + deviceDesc.serialNumber, nbDevicesFound);
				} catch (IBScanException e) {
					Log.d("", "Received exception getting device description " + e.getType().toString());
					resetToNoScanner();
				}
			} else {
				resetToNoScanner();
			}
		} catch (IBScanException e) {
			Log.d("", "Received exception getting device count " + e.getType().toString());
			resetToNoScanner();
		}
	}
	
	/**
	 * A null device or an exception leads to closeScanner, which in turn rescans devices and may
	 * request permission again.
	 */
	private void openScanner(int deviceIndex) {

		stateHolder.state = ScanState.INITIALIZING;

		try {
			IBScanDevice deviceDesc = ibScan.openDevice(deviceIndex);
			if (deviceDesc != null) {				
				onScannerOpened(deviceDesc);
			} else {
				closeScanner();
			}
		} catch (IBScanException e) {			
			closeScanner();
		}
	}
	
	/**
	 * Callers pass null as an error path. In that case the stage becomes INITIALIZED but
	 * scanDevice keeps its previous value. A failure to enable power-save mode is ignored.
	 */
	private void onScannerOpened(IBScanDevice scannerDevice) {
		
		stateHolder.state = ScanState.INITIALIZED;
		if (scannerDevice != null)
		{		
			try {
				scannerDevice.setProperty(IBScanDevice.PropertyId.ENABLE_POWER_SAVE_MODE, "TRUE");
	        } catch(IBScanException e) {}	
			
			scanDevice = scannerDevice;
			if(scanDevice == null) {
				Log.d("WATSON", "WATSON ::: m_ibScanDevice null");
			}
			else {
				Log.d("WATSON", "WATSON ::: m_ibScanDevice NOT null");
			}
		}		
	}
	
	/**
	 * Always ends with refreshScanners, so closing also re-detects attached scanners.
	 */
	private void closeScanner() {

		stateHolder.state = ScanState.CLOSING;
		
		if (scanDevice != null) {
			try {
				scanDevice.close();
			} catch (IBScanException e) {
			}
			scanDevice = null;
			Log.d("WATSON", "WATSON ::: m_ibScanDevice setting null");
		}
		
		refreshScanners();
	}
	
	
	/**
	 * Requires openFirstScanner to have set scanDevice. Otherwise the device calls throw and are
	 * swallowed, no listener is registered, and the wait ends only on timeout. The call also
	 * blocks its thread for up to the timeout, so it must not run on the UI thread.
	 */
	public String captureFingerprint() {
		
		Log.d("", ":::handleTransitionToStartingCapture");
		stateHolder.state = ScanState.STARTING_CAPTURE;
		String imageStr1="";
		// The preference is stored in seconds. The default "20" gives 20 × 1000 = 20000 ms. A
		// non-numeric value throws NumberFormatException. The timeout is measured from
		// SdkConfig.startTimeMillis, which this method does not set.
		SdkConfig.timeoutMillis = Integer.valueOf(SettingsPrefs.getPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", "20"))*1000;
		SecurePrefs.checkWebFingerprint();
		
		// Clears the wait flag and any frame from a previous capture, so stale data is not
		// returned.
		WatsonMiniFingerprintScanner.scanActive = false;
		bitmap = null;
		imageData = null;
		
		try {
			scanDevice.beginCaptureImage(IBScanDevice.ImageType.FLAT_SINGLE_FINGER,
					IBScanDevice.ImageResolution.RESOLUTION_500, 1);
		
		} catch (IBScanException e) {
			Log.d("WATSON", "IBWatsonException " + e);
			onScannerOpened(null);
		
		} catch (Exception e) {
			Log.d("WATSON", "IBWatsonException " + e);
			onScannerOpened(null);
		}		
		// Registering the listener is what lets preview frames arrive and end the wait loop below.
		startCapture();
		
		// Wait until a usable image arrives or the capture times out
		while (!WatsonMiniFingerprintScanner.scanActive && !SecurePrefs.isTimedOut(SdkConfig.startTimeMillis, SdkConfig.timeoutMillis, "fp")){
			try {
	        	Thread.sleep(100);
	        }
	        catch(Exception e){}
		}
		
		// cancelCapture marks the scan active; it stays so only when the capture button ended the wait, not the timeout
		boolean taken = WatsonMiniFingerprintScanner.scanActive;
		cancelCapture();
		WatsonMiniFingerprintScanner.scanActive = taken;
		ImageUtils.bitmapToBase64(bitmap);
		// Encodes the kept raw ImageData at 500 ppi with bitrate 0.75 to a file in app storage,
		// then reads that file back. An encoding failure only sets scanCancelled.
		if ("WSQ".equals(Constants.sdkCode)) {
			
			ContextWrapper cw = new ContextWrapper(AppContext.getActivity());
			String path = cw.getFilesDir().getPath()+File.separator+"wsqTempImage.wsq";
				try {
					scanDevice.wsqEncodeToFile(path, imageData.buffer, imageData.width, imageData.height, imageData.pitch, imageData.bitsPerPixel,
							500, 0.75, "");
				} catch (Exception e) {
					WatsonMiniFingerprintScanner.scanCancelled = true;						
				}
			
			File file = new File(path);
			// If the file does not exist, its length is 0. The array is then empty, the
			// FileInputStream throws FileNotFoundException (caught), and the result encodes to an
			// empty string.
			byte[] b = new byte[(int) file.length()];
			try {
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
				bis.read(b, 0, b.length);
				bis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			imageStr1 = Base64.encodeToString(b, Base64.DEFAULT);
		} 
		
		else if(null != bitmap) {
			// Switching sdkCode to "JPEG" makes later calls take this branch as well. When neither
			// branch applies, the method returns "".
			imageStr1 = ImageUtils.bitmapToBase64(bitmap);
			Constants.sdkCode = "JPEG";
		} 
		
		if(null != imageStr1) {
			// Base64.DEFAULT wraps its output with line breaks; removing them yields a single-line
			// string.
			imageStr1 = imageStr1.replaceAll("[\r\n]+", "");
		}
		
		(AppContext.getActivity()).finish();
		
		return imageStr1; 
	}
		
	/**
	 * Extended results are not used; images come only from preview frames.
	 */
	@Override
	public void deviceImageResultExtendedAvailable(IBScanDevice arg0, IBScanException arg1, IBScanDevice.ImageData arg2,
			IBScanDevice.ImageType arg3, int arg4, IBScanDevice.ImageData[] arg5, IBScanDevice.SegmentPosition[] arg6) {}
	
	/**
	 * The state is set to CAPTURING even when no device is open and no listener gets registered.
	 */
	private void startCapture() {
		stateHolder.state = ScanState.CAPTURING;		

		if(null!=scanDevice)
		
		scanDevice.setScanDeviceListener(this);
	}
	
	
	/**
	 * Sets scanActive first, so any wait loop in captureFingerprint ends immediately. If no
	 * capture was active, or cancelling threw, onScannerOpened(null) resets the stage without
	 * touching the device.
	 */
	private void cancelCapture() {
		WatsonMiniFingerprintScanner.scanActive = true;
		boolean isCaptureCanceled = true;
		stateHolder.state = ScanState.STOPPING_CAPTURE;

		try {
			if (scanDevice.isCaptureActive()) {
				try {
					scanDevice.cancelCaptureImage();
				} catch (IBScanException e) {
					isCaptureCanceled = false;
				}
			} else {
				isCaptureCanceled = false;
			}
		} catch (Exception e) {
			isCaptureCanceled = false;
		}
		if (isCaptureCanceled == false) {
			onScannerOpened(null);
		}
	}
	
	private void handleCommunicationBreak() {
		stateHolder.state = ScanState.COMMUNICATION_BREAK;
	
		closeScanner();
	}
		
	
	/**
	 * After a broken link the device is closed and scanners are re-detected.
	 */
	@Override
	public void deviceCommunicationBroken(IBScanDevice arg0) {

		handleCommunicationBreak();
        Log.d("", ":::deviceCommunicationBroken");
	}

	@Override
	public void deviceWarningReceived(IBScanDevice arg0, IBScanException arg1) {
		Log.d("", ":::deviceWarningReceived");
	}
	
	/**
	 * Any change in attached scanners triggers a rescan, which may request permission for new
	 * devices.
	 */
	@Override
	public void scanDeviceCountChanged(int arg0) {
		refreshScanners();

	}

	/**
	 * The static button may not exist yet; the exception from that case is swallowed on the UI
	 * thread.
	 */
	@Override
	public void deviceAcquisitionCompleted(IBScanDevice arg0, IBScanDevice.ImageType arg1) {
		captureHandler.play();
		AppContext.getActivity().runOnUiThread(new Runnable() {
		    public void run() {
		    	try {
		    		WatsonMiniFingerprintPreviewImageActivity.captureFpButton.setEnabled(true);
		    	} catch (Exception e) {
		    	}
		    }
		});
	}

	@Override
	public void deviceAcquisitionBegun(IBScanDevice arg0, IBScanDevice.ImageType arg1) {

	}

	@Override
	public void deviceFingerCountChanged(IBScanDevice arg0, IBScanDevice.FingerCountState arg1) {

	}
	
	public void openFirstScanner() {
		openScanner(0);
	}
	
	public void stopCapture() {
		cancelCapture();;
	}
	
	public void requestRefresh() {		
		refreshScanners();;
	}
	
	/**
	 * This getter and the two below query device index 0 only. On a device exception they return
	 * null or false.
	 */
	public String getSerialNumber() {		
		try {
			return ibScan.getDeviceDescription(0).serialNumber;
		} catch (IBScanException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String getProductName() {		
		try {
			return ibScan.getDeviceDescription(0).productName;
		} catch (IBScanException e) {			
			e.printStackTrace();
		}
		return null;
	}
	
	public boolean isDeviceOpened() {		
		try {
			return ibScan.getDeviceDescription(0).isOpened;
		} catch (IBScanException e) {			
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void scanDeviceAttached(int arg0) {
		
	}

	/**
	 * Marks the scanner unavailable; with flagAg set, the capture screen shows its error text.
	 */
	@Override
	public void scanDeviceDetached(int arg0) {
		
		SdkConfig.deviceUnavailable = true;
		updatePreviewVisibility();
		
	}

	/**
	 * Clears deviceUnavailable even when permission was denied. A capture restarts only when
	 * flagAg is set and permission was granted.
	 */
	@Override
	public void scanDevicePermissionGranted(int arg0, boolean granted) {
		SdkConfig.deviceUnavailable = false;
		updatePreviewVisibility();
		// Resume capturing once the scanner is usable again on the capture screen
		if (SdkConfig.flagAg && granted) {
			openFirstScanner();
			WatsonMiniFingerprintScanner.scanActive = false;
			try {
				scanDevice.beginCaptureImage(IBScanDevice.ImageType.FLAT_SINGLE_FINGER,
						IBScanDevice.ImageResolution.RESOLUTION_500, 1);
			} catch (Exception e) {}
			startCapture();
		}
	}

	@Override
	public void scanDeviceInitProgress(int arg0, int arg1) {
		
	}

	@Override
	public void scanDeviceOpenComplete(int arg0, IBScanDevice arg1, IBScanException arg2) {
	}

	@Override
	public void deviceFingerQualityChanged(IBScanDevice arg0,
			IBScanDevice.FingerQualityState[] arg1) {
		
	}
	
	/**
	 * Called for each live frame. The frame is scaled to its own size, scored, and then handled in
	 * one of two modes depending on SdkConfig.showFingerprintPreview.
	 */
	@Override
	public void deviceImagePreviewAvailable(IBScanDevice arg0, final IBScanDevice.ImageData arg1) {
		Bitmap temp = null;
		try {
			temp = arg1.toBitmapScaled(arg1.width,arg1.height);			
			if(null == arg1){
				nfiqScore = 0;
			}else{
				nfiqScore = calculateNfiqScore(arg1);
			}
			if(temp != null) {				
				
				// In preview mode the decision runs on the UI thread and the user ends the wait.
				// Without preview, an acceptable frame ends the wait directly.
				if(SdkConfig.showFingerprintPreview) {
					
					final Bitmap scaledBitmap = temp;
					final int frameScore = nfiqScore;
					AppContext.getActivity().runOnUiThread(new Runnable() {
					    public void run() {						
					    	// A GONE capture button means no frame has been kept yet, so the first
					    	// frame with a positive score and enough size is taken.
					    	if(WatsonMiniFingerprintPreviewImageActivity.captureFpButton.getVisibility() == View.GONE) {
					    		if(frameScore > 0) {
									ByteArrayOutputStream baos = new ByteArrayOutputStream();  
									scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
									byte[] byteArrayImage = baos.toByteArray();  
							        String imageStr = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
									// Size in thousands of Base64 characters, using integer
									// division. For example, 45600 characters gives 45, and the
									// frame is kept only if 45 exceeds
									// SdkConfig.compressionQuality.
									int imagesize = imageStr.length()/1000;
									if(imagesize > SdkConfig.compressionQuality) {
										bitmap = scaledBitmap;
										IbScanFingerprintScanner.this.imageData = arg1;
										// Only frames scoring at most SdkConfig.maxRetries reveal
										// the button. A higher-scoring frame is still shown and
										// stored, but the button stays hidden.
										if(frameScore <= SdkConfig.maxRetries) {
											WatsonMiniFingerprintPreviewImageActivity.captureFpButton.setVisibility(View.VISIBLE);
										}
										shownNfiqScore = frameScore;
										WatsonMiniFingerprintPreviewImageActivity.previewImage.setImageBitmap(bitmap);
										WatsonMiniFingerprintPreviewImageActivity.ifiqTextView.setText(AppContext.getContext().getResources().getString(R.string.nfiq) + frameScore);
										// The tag carries the shown score as an Integer alongside
										// the display text.
										WatsonMiniFingerprintPreviewImageActivity.ifiqTextView.setTag(shownNfiqScore);
									}
					    		}
					    	} else {
					    		
					    		// Only replace the kept image with one of better or equal score
					    		if(null!=scaledBitmap && frameScore > 0 && frameScore <= SdkConfig.maxRetries) {
					    			// Reads the kept score back from the label text split on ':'.
					    			// For a label ending ":3", a new frame scoring 2 or 3 replaces
					    			// the kept one and a frame scoring 4 does not.
					    			String[] ui = WatsonMiniFingerprintPreviewImageActivity.ifiqTextView.getText().toString().split(":");
									if(ui.length == 2 && !TextUtils.isEmpty(ui[1].trim()) && frameScore <= Integer.parseInt(ui[1].trim())) {
										ByteArrayOutputStream baos = new ByteArrayOutputStream();  
										scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
										byte[] byteArrayImage = baos.toByteArray();  
								        String imageStr = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
										int imagesize = imageStr.length()/1000;
										if(imagesize > SdkConfig.compressionQuality) {
											bitmap = scaledBitmap;
											IbScanFingerprintScanner.this.imageData = arg1;
											shownNfiqScore = frameScore;
											WatsonMiniFingerprintPreviewImageActivity.previewImage.setImageBitmap(bitmap);
											WatsonMiniFingerprintPreviewImageActivity.ifiqTextView.setText(AppContext.getContext().getResources().getString(R.string.nfiq) + frameScore);
											WatsonMiniFingerprintPreviewImageActivity.ifiqTextView.setTag(shownNfiqScore);
										}
									}
					    		}
					    	}
					    	
					    	
				    
					    }
					});
					
				} else {
					
					// Without preview, the first frame with a score from 1 to maxRetries and a
					// size above compressionQuality is accepted.
					if(nfiqScore > 0 && nfiqScore <= SdkConfig.maxRetries) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();  
						temp.compress(Bitmap.CompressFormat.JPEG, 90, baos);
						byte[] byteArrayImage = baos.toByteArray();  
				        String imageStr = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
						int imagesize = imageStr.length()/1000;
						if(imagesize > SdkConfig.compressionQuality) {
							bitmap = temp;
							imageData = arg1;
							
							// Setting scanActive ends the polling loop in captureFingerprint.
							WatsonMiniFingerprintScanner.scanActive = true;
						}
					}
				}
				
			}
			
		} catch (IllegalArgumentException e) { 
			// Only IllegalArgumentException is caught here. Work posted to the UI thread runs
			// outside this try block.
			Log.e("Simple Scan", "failure gettin Exception line ");
		}
		
	}
	
	@Override
	public void deviceImageResultAvailable(IBScanDevice arg0, IBScanDevice.ImageData arg1, IBScanDevice.ImageType arg2, IBScanDevice.ImageData[] arg3) {
		
	}

	@Override
	public void devicePlatenStateChanged(IBScanDevice arg0, IBScanDevice.PlatenState arg1) {
		
	}

	@Override
	public void devicePressedKeyButtons(IBScanDevice arg0, int arg1) {
		
	}
	
	/**
	 * Acts only when flagAg is set. Capture restarts only on the change from hidden to shown error
	 * text, so repeated detach events do not restart it twice. The current activity must be a
	 * WatsonMiniFingerprintPreviewImageActivity for the cast to succeed.
	 */
	private void updatePreviewVisibility(){
		if(SdkConfig.flagAg){
			if(SdkConfig.deviceUnavailable) {
				if(View.INVISIBLE == WatsonMiniFingerprintPreviewImageActivity.errorTextView.getVisibility()) {
					WatsonMiniFingerprintPreviewImageActivity.errorTextView.setVisibility(View.VISIBLE);
					((WatsonMiniFingerprintPreviewImageActivity)AppContext.getActivity()).restartCapture();
				}
			}else{
				if(View.VISIBLE == WatsonMiniFingerprintPreviewImageActivity.errorTextView.getVisibility()){
					WatsonMiniFingerprintPreviewImageActivity.errorTextView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	/**
	 * Uses the open device to score the frame and returns 0 if the device throws IBScanException.
	 */
	public int calculateNfiqScore(IBScanDevice.ImageData imgData) {
		int score = 0;
		try {
			score = scanDevice.calculateNfiqScore(imgData);
		} catch (IBScanException e) {
			
		}
		return score;
		
	}

}
