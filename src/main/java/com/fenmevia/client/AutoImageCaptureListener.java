/*
 * Single-method callback that receives the automatic image capture result map and a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface AutoImageCaptureListener extends IDMSDKCallBackListener {
	public void onAutoImageCaptureResultAvailable(Map<String,String> resultMap, Response response);
}
