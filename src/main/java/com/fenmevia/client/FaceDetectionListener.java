/*
 * Single-method callback that receives the face detection result map and a Response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface FaceDetectionListener extends IDMSDKCallBackListener {
	public void onFaceDetectionResultAvailable(Map<String,String> resultMap, Response response);
}
