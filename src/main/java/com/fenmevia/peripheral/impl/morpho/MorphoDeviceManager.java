/*
 * Finds a supported Morpho scanner among the attached USB devices, gets USB permission for it, and
 * opens it through the vendor MorphoDevice. openDevice and checkDevice run countUsbDevices, then
 * readSerialNumber, then the open call, so the serial, bus numbers and file descriptor in the
 * static SdkPaths fields are refreshed on every call. captureImage opens the scanner, takes one
 * acquisition, turns the grey image into a Bitmap with toBitmap and closes the device again.
 * Failures show up as a null Bitmap plus static flags in SdkConfig.
 */
package com.fenmevia.peripheral.impl.morpho;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.fenmevia.core.AppContext;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.imageprocessing.AppitApplication;
import com.morpho.morphosmart.sdk.Coder;
import com.morpho.morphosmart.sdk.CompressionAlgorithm;
import com.morpho.morphosmart.sdk.EnrollmentType;
import com.morpho.morphosmart.sdk.LatentDetection;
import com.morpho.morphosmart.sdk.MorphoDevice;
import com.morpho.morphosmart.sdk.MorphoWakeUpMode;
import com.morpho.morphosmart.sdk.TemplateFVPType;
import com.morpho.morphosmart.sdk.TemplateList;
import com.morpho.morphosmart.sdk.TemplateType;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class MorphoDeviceManager {

	Context context;
	MorphoDevice device;
	
	public MorphoDeviceManager(Context c){
		this.context = c;
		device = new MorphoDevice();
	}
	
	public boolean openDevice(){
		if(countUsbDevices()>0){
			try{
				// An exception leaves lastRequestId at its previous value, and that older value is
				// what the blank check below then tests.
				SdkPaths.lastRequestId = readSerialNumber();
			}catch(Exception e){
				
			}
			
			if(!SdkUtils.isBlank(SdkPaths.lastRequestId)){
				int ret = 0;
				// The open call is made only when all three values are positive; otherwise ret
				// stays 0 and the method returns true without calling openUsbDeviceFD.
				if(SdkPaths.cameraIndex > 0 && SdkPaths.imageIndex > 0 && SdkPaths.templateIndex > 0){
					ret = device.openUsbDeviceFD(SdkPaths.cameraIndex, SdkPaths.imageIndex, SdkPaths.templateIndex, 0);
				}
				if(ret == 0){
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean checkDevice(){
		if(countUsbDevices()>0){
			try{
				SdkPaths.lastRequestId = readSerialNumber();
			}catch(Exception e){
				
			}
			
			if(!SdkUtils.isBlank(SdkPaths.lastRequestId)){
				int ret = 0;
				if(SdkPaths.cameraIndex > 0 && SdkPaths.imageIndex > 0 && SdkPaths.templateIndex > 0){
					ret = device.openUsbDeviceFD(SdkPaths.cameraIndex, SdkPaths.imageIndex, SdkPaths.templateIndex, 0);
				}
				if(ret == 0){
					// Closing right after a successful open makes this a probe: the scanner ends
					// up closed, but SdkPaths still holds the refreshed serial, bus numbers and
					// descriptor.
					device.closeDevice();
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Counts attached devices whose vendor and product IDs are in MorphoModelRegistry, using
	 * SdkPaths.isTestMode as a one-shot latch so permission is requested once per pass.
	 */
	synchronized int countUsbDevices(){
		int result = 0;
		UsbManager usbmanager = (UsbManager) AppContext.getActivity().getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbmanager.getDeviceList();
		for (UsbDevice device : deviceList.values()) {
			boolean modelFound = MorphoModelRegistry.isKnownModel(device.getVendorId(), device.getProductId());
			if (modelFound) {
				// The else branch runs for a permitted device and also for an unpermitted one seen
				// while the latch is already set; either way it clears the latch and counts the
				// device.
				if (!usbmanager.hasPermission(device) && !SdkPaths.isTestMode) {
					// ask for permission only once until a permitted device is seen
					SdkPaths.isTestMode = true;
					PendingIntent detachedIntent = PendingIntent.getBroadcast(
                            (AppitApplication) AppContext.getContext().getApplicationContext(), 0, new Intent("com.morpho.android.usb.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE);
					usbmanager.requestPermission(device, detachedIntent);
				} else {
					SdkPaths.isTestMode = false;
					result++;
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the serial of a permitted known device, or an empty string if none opens. The
	 * connection is left open because its file descriptor, stored in templateIndex, is what
	 * openDevice later passes to openUsbDeviceFD.
	 */
	synchronized String readSerialNumber() throws Exception{
		String serial = "";
		UsbManager usbmanager = (UsbManager) AppContext.getActivity().getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbmanager.getDeviceList();
		for (UsbDevice device : deviceList.values()) {
			
			boolean modelFound = MorphoModelRegistry.isKnownModel(device.getVendorId(), device.getProductId());
			if (!modelFound) {
				continue;
			}
			
			if (usbmanager.hasPermission(device)) {
				UsbDeviceConnection usbDeviceConnection;
				usbDeviceConnection = usbmanager.openDevice(device);
				if (null != usbDeviceConnection) {
					serial = usbDeviceConnection.getSerial();
					SdkPaths.templateIndex = usbDeviceConnection.getFileDescriptor();
					// Android device names look like /dev/bus/usb/001/002, and splitting on "/"
					// gives six parts with an empty first one. Parts 4 and 5 then set cameraIndex
					// to 1 and imageIndex to 2.
					String[] deviceNameData = device.getDeviceName().split("/");
					if (deviceNameData.length >= 6) {
						SdkPaths.cameraIndex = Integer.parseInt(deviceNameData[4].toString());
						SdkPaths.imageIndex  = Integer.parseInt(deviceNameData[5].toString());
						break;
					}
				} 
			}
			
		}
		return serial;
	}
	
	public void cancelAcquisition(){
		device.cancelLiveAcquisition();
	}
	
	/**
	 * Returns the image from one capture, or null when the scanner does not open, the capture
	 * returns non-zero, or reading the image throws.
	 */
	public Bitmap captureImage(){
		Bitmap result = null;
		if(openDevice()){
			SdkConfig.deviceUnavailable = false;
			TemplateList template = new TemplateList();
			int acquisitionThreshold = 1;
			int acquisitionThreshold2 = 20;
			int advancedSecurityLevelsRequired = 255;
			int detectFinger = 1;
			boolean fullImg = true;
			template.setActivateFullImageRetrieving(fullImg);
			TemplateType templateType = TemplateType.MORPHO_PK_ISO_FMR;
    		TemplateFVPType templateFVPType = TemplateFVPType.MORPHO_NO_PK_FVP;
    		int detectModeChoice = 1;
    		EnrollmentType enrollType = EnrollmentType.ONE_ACQUISITIONS;
    		LatentDetection latentDetection = LatentDetection.LATENT_DETECT_DISABLE;
    		Coder coderChoice = Coder.MORPHO_DEFAULT_CODER;
    		int ret = MorphoWakeUpMode.MORPHO_WAKEUP_LED_ON.getCode();
    		int exportMinutiaeType = 0;
			int captureResult = device.capture(acquisitionThreshold, acquisitionThreshold2, advancedSecurityLevelsRequired, detectFinger, templateType, templateFVPType, detectModeChoice, enrollType, latentDetection, coderChoice, ret, CompressionAlgorithm.MORPHO_NO_COMPRESS, exportMinutiaeType, template, 0, null);
			fullImg = template.isActivateFullImageRetrieving();
			
			try {

				if (captureResult == 0) {
					final int nbTemplate = template.getNbTemplate();
					for (int i = 0; i < nbTemplate; i++) {
						String isoTemplate = "";
						template.getTemplate(i).getData();
						if (fullImg) {
							byte[] image = template.getImage(i).getImage();
							Bitmap bitmap = toBitmap(image);
							result = bitmap;
						}
					}
								
				} else{
					// The code -19 is recorded as counterZ = 1, which
					// MorphoPeripheral.captureTemplate checks before saving the image.
					if (captureResult == -19){
						SdkConfig.counterZ = 1;
					}
				}
				
			} catch (Exception e) {
				Log.e("MorphoDeviceManager", "Failed to read captured image", e);
			} finally {
				device.closeDevice();
			}
		} else {
			SdkConfig.deviceUnavailable = true;
		}

		return result;
	}
	
	/**
	 * Expands one grey byte per pixel into the four-byte RGBA layout that copyPixelsFromBuffer
	 * reads for ARGB_8888. The size is fixed at 256 by 400, so 102400 input bytes give 409600
	 * output bytes, exactly 256 × 400 × 4.
	 */
	public Bitmap toBitmap(byte[] imageArray) {
		if (null != imageArray) {
			final int depth = 4;
			byte[] data = new byte[imageArray.length * depth];
			// grey value copied into the three colour channels, alpha fully opaque
			for (int i = 0; i < data.length; i++) {
				// For i = 5, i % 4 is 1 and i / 4 is 1, so the second grey byte fills the green
				// channel of the second pixel.
				if ((i % depth) == 3) {
					data[i] = (byte) 0xFF;
				} else {
					data[i] = imageArray[i / depth];
				}

			}
			Bitmap bm = Bitmap.createBitmap(256, 400, Bitmap.Config.ARGB_8888);
			bm.copyPixelsFromBuffer(ByteBuffer.wrap(data));

			return bm;
		} else {
			return null;
		}
	}
}
