/*
 * Single-method callback that receives the four-finger capture result map and a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface FourFingerCaptureListener extends IDMSDKCallBackListener {
	public void onFourFingerCaptureFinished(Map<String,String> resultMap, Response response);
}
