/*
 * Implements PeripheralDevice for a Morpho scanner on top of MorphoDeviceManager. captureTemplate
 * either loops over captureImage, posting each result to the preview screen's static views until
 * the static capturing or cancelled flag is set, or takes a single capture when the stored timeout
 * is below 20. It then Base64-encodes the chosen Bitmap, writes model, serial, hash and NFIQ into
 * the WebTemp prefs, clears shared SdkConfig buffers and returns the string.
 */
package com.fenmevia.peripheral.impl.morpho;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.fenmevia.core.AppContext;
import com.fenmevia.core.FileUtils;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SettingsPrefs;
import com.fenmevia.config.Constants;
import com.fenmevia.helpers.ImageUtils;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.peripheral.PeripheralDevice;
import com.fenmevia.prefs.SecurePrefs;

public class MorphoPeripheral implements PeripheralDevice {

	/**
	 * Stays null if the constructor throws; captureTemplate re-creates it only on its
	 * single-capture path.
	 */
	MorphoDeviceManager device;
	public static boolean capturing = false;
	public static boolean cancelled = false;
	Bitmap currentBitmap;
	/**
	 * Starts at 1 and is not assigned again in this class, so the NFIQ checks below compare 1 with
	 * SdkConfig.maxRetries.
	 */
	int nfiqValue = 1;
	public static int nfiqTag = -1;
	
	public MorphoPeripheral(Context c){
		try {
			device = new MorphoDeviceManager(c);	
		} catch (Exception e) {
			Log.e("", String.valueOf(e.getMessage()));
		}
	}
	
	@Override
	public boolean isConnected() {
		return device.checkDevice();
	}

	@Override
	public String captureTemplate() {
		
		String finger = "";
		// The default "0" is below 20, so the single-capture path is taken when no timeout has
		// been stored.
		String timeout = SettingsPrefs.getPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", "0");
		SdkConfig.counterZ = 0;
		// Resetting both flags means a value left over from an earlier capture cannot end this
		// loop before it starts.
		capturing = false;
		cancelled = false;
		
		SdkConfig.compressionQuality = SecurePrefs.getMinImageSize();

		if (Integer.parseInt(timeout) >= 20) {
			if (SdkConfig.showFingerprintPreview) {
				while (!capturing && !cancelled) {
					try {
						try {
							// Each pass waits 200 ms and then does a full open, capture and close
							// in captureImage.
							Thread.sleep(200);
						} catch (Exception ex) {}
						
						currentBitmap = device.captureImage();
						// The runnable reads currentBitmap when it runs, which is after the
						// assignment above.
						AppContext.getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (null != currentBitmap && View.GONE == MorphoFingerprintPreviewImageActivity.captureButton.getVisibility() && nfiqValue > 0) {
									//valid image captured while the capture button is still hidden
									if (nfiqValue <= SdkConfig.maxRetries){
										MorphoFingerprintPreviewImageActivity.captureButton.setVisibility(View.VISIBLE);
									}
									nfiqTag = nfiqValue;
									showPreview();
								} else if (null != currentBitmap && nfiqValue > 0 && nfiqValue <= SdkConfig.maxRetries) {
									nfiqTag = nfiqValue;
									showPreview();
								}else if(null == currentBitmap){
									// With no image, the error text follows
									// SdkConfig.deviceUnavailable, which captureImage has just
									// set.
									updateErrorVisibility();
								}
							}
						});
					} catch (Exception e) {}
					
				}
				
			} else {
				// Without a preview, the loop sets capturing itself on the first accepted image
				// and does not pause between attempts.
				while (!capturing && !cancelled) {
					currentBitmap = device.captureImage();
					if (null != currentBitmap && nfiqValue > 0 && nfiqValue <= SdkConfig.maxRetries) {
						capturing = true;
					}
				}
			}
		}else{
			if(device == null){
				try {
					device = new MorphoDeviceManager(AppContext.getContext());
				} catch (Exception e) {
					Log.e("", "" + e.getMessage());
				}
			}
			currentBitmap = device != null ? device.captureImage() : null;
		}
		
		Bitmap capturedBitmap = currentBitmap;
		// In preview mode the returned image is the one last shown in previewImage, not
		// necessarily the latest capture.
		if (Integer.parseInt(timeout) >= 20 && SdkConfig.showFingerprintPreview
				&& MorphoFingerprintPreviewImageActivity.previewImage != null
				&& MorphoFingerprintPreviewImageActivity.previewImage.getDrawable() != null) {
			capturedBitmap = ((BitmapDrawable) MorphoFingerprintPreviewImageActivity.previewImage.getDrawable()).getBitmap();
		}
		String isoTemplate = ImageUtils.bitmapToBase64(capturedBitmap);
		
		if (4 != SdkConfig.counterZ) {
			// When indexY is greater than compressionQuality, the Base64 image is replaced by
			// SdkConfig.lastMessage and the format is set to "JPEG".
			if (SdkConfig.indexY > SdkConfig.compressionQuality){
				isoTemplate = SdkConfig.lastMessage;
				Constants.sdkCode = "JPEG";
			}

			// counterZ is 1 only when the activity's timeout thread or captureImage's -19 branch
			// set it, so the file is saved after either that or an explicit capture.
			if (!TextUtils.isEmpty(isoTemplate) && (capturing || (nfiqValue <= SdkConfig.maxRetries && SdkConfig.counterZ == 1))) {
				SdkConfig.counterZ = 0;
				if (SdkConfig.saveFingerprintImage) {
					FileUtils.saveBase64File(isoTemplate, "single_fingerprint", "jpg");
				}
				
			}
		}
		
		//Store the capture details in the WebTemp preferences
 		SecurePrefs.putValue("WebTemp", "WebFPModel", getDeviceModel(), AppContext.getContext());
 		SecurePrefs.putValue("WebTemp", "WebFPSN", getDeviceSerial(), AppContext.getContext());
 		SecurePrefs.putValue("WebTemp", "WebFPBC", "W", AppContext.getContext());
		SecurePrefs.putValue("WebTemp", "FingerprintPreview", "Y", AppContext.getContext());
		// The hash is taken over the string that is returned, after any replacement above.
		final String sha256 = com.fenmevia.acquisitionapp.scan.ImageUtils.sha256Hex(isoTemplate);
		SecurePrefs.putValue("WebTemp", "image_hash", sha256, AppContext.getContext());
		SecurePrefs.putValue("WebTemp", "nfiq", nfiqValue+"", AppContext.getContext());
				
		// These shared buffers are cleared and indexX is set to indexY so that the next capture
		// starts without them.
		SdkConfig.lastMessage = null;
		SdkConfig.imageBytes = null;
		
		currentBitmap = null;
		
		SdkConfig.indexX = SdkConfig.indexY;
		
		return isoTemplate;
	}
	
	/**
	 * Shows or hides the error text to match deviceUnavailable, but only switches between VISIBLE
	 * and INVISIBLE, so a view set to GONE stays GONE.
	 */
	public static void updateErrorVisibility(){
		
		if (SdkConfig.deviceUnavailable) {
			if ( View.INVISIBLE == MorphoFingerprintPreviewImageActivity.errorText.getVisibility()) {
				MorphoFingerprintPreviewImageActivity.errorText.setVisibility(View.VISIBLE);
			}
		} else {
			if (View.VISIBLE == MorphoFingerprintPreviewImageActivity.errorText.getVisibility()) {
				MorphoFingerprintPreviewImageActivity.errorText.setVisibility(View.INVISIBLE);
			}
		}

	}
	
	private void showPreview(){
		MorphoFingerprintPreviewImageActivity.previewImage.setImageBitmap(currentBitmap);
		MorphoFingerprintPreviewImageActivity.ifiqText.setText(AppContext.getContext().getResources().getString(R.string.nfiq) + nfiqValue);
		// The tag is what the capture button's click handler reads as the NFIQ score.
		MorphoFingerprintPreviewImageActivity.ifiqText.setTag(nfiqTag);
	}

	@Override
	public String getErrorMessage() {
		// Aborts a running live acquisition and always returns null.
		device.cancelAcquisition();
		return null;
	}

	@Override
	public boolean isReady() {
		// Same probe as isConnected: the scanner is opened and closed again, and the SdkPaths
		// values are refreshed.
		return device.checkDevice();
	}

	@Override
	public String getDeviceType() {
		return "JPEG";
	}

	@Override
	public String getDeviceModel() {
		return "Morpho MSO1300";
	}

	@Override
	public String getDeviceSerial() {
		// Holds the serial read during the last openDevice or checkDevice call, or an older value
		// if that read failed.
		return SdkPaths.lastRequestId;
	}
}
