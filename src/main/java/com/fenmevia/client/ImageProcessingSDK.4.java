package com.fenmevia.client;

import android.app.Activity;
import android.graphics.Bitmap;
import com.fenmevia.core.CallbackContract;
import com.fenmevia.voicerecording.VoiceRecorder;

/**
 * Image Processing Software Development Kit (SDK), and this java class represents the interface of the SDK.
 */
public class ImageProcessingSDK implements CallbackContract.CompletionListener, VoiceRecorder.VoiceRecordingListener2 {
	private static Bitmap titleImageCaptureBitmap;

	public void autoCapture(Activity activity, ImageType imageType,
							int width, int height, boolean showAutoCapture, boolean showCameraGrid, int darkThreshold, boolean showDebugLog, int autoCaptureTimeout) {
		autoCapture(activity, imageType, showAutoCapture, 70, 12, 35, 25, darkThreshold, 500, width,
				height, null, new ColorCode("FFFFFF", 1),
				new ColorCode("6EB24C", 1), new ColorCode("FFFFFF", 1), new ColorCode("487D95", 1), titleImageCaptureBitmap,
				showDebugLog, autoCaptureTimeout, null, null, showCameraGrid);
	}

	public void autoCapture(final Activity activity, ImageType imageType,
							int screenWidth, int screenHeight, boolean showAutoCapture, boolean showCameraGrid, int darkThreshold, boolean showDebugLog, int autoCaptureTimeout,
							ColorCode autoCaptureBoxColor, ColorCode documentFillColor,
							ColorCode messageFontColor, ColorCode messageBoxColor, Bitmap titleImage) {
		autoCapture(activity, imageType, showAutoCapture, 70, 12, 35, 25, darkThreshold, 500,
				screenWidth, screenHeight, null, autoCaptureBoxColor, documentFillColor,
				messageFontColor, messageBoxColor, titleImage, showDebugLog, autoCaptureTimeout, null, null, showCameraGrid);
	}

}
